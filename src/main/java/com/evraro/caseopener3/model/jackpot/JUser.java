/*
 * Holds a participant's key, username, icon path and finished flag, and flattens them into a
 * string-keyed map through toMap. IS_FINISHED names the map key for the flag.
 */
package com.evraro.caseopener3.model.jackpot;

import java.util.HashMap;
import java.util.Map;

public class JUser {

    public static final String IS_FINISHED = "isFinished";
    public String key;
    public String username;
    public String iconPath;
    public boolean isFinished;

    public JUser() {
    }

    public JUser(String key, String username, String iconPath) {
        this.key = key;
        this.username = username;
        this.iconPath = iconPath;
    }

    public JUser(JUser oldUser) {
        // isFinished is not copied, so the new user starts with it false whatever the old one
        // held.
        this(oldUser.key, oldUser.username, oldUser.iconPath);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("username", username);
        result.put("iconPath", iconPath);
        result.put(IS_FINISHED, isFinished);
        return result;
    }

}
