/*
 * Pairs a file name with its MD5 string, and the Firebase annotation lets records that have extra
 * fields still map onto it.
 */
package com.evraro.caseopener3.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class FileConfig {
    public String file;
    public String md5;

    public FileConfig() {}

    public FileConfig(String file, String md5) {
        this.file = file;
        this.md5 = md5;
    }
}
