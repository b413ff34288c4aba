/*
 * Maps a case configuration id to bands of chance, where each band gives a quality id together
 * with float from and to bounds.
 */
package com.evraro.caseopener3.model;

public class CaseConfig {
    public long id;
    public ConfigRange[] chances;

    public static class ConfigRange {
        public long qualityId;
        public float from;
        public float to;

        public ConfigRange() {
        }

        public ConfigRange(long qualityId, float from, float to) {
            this.qualityId = qualityId;
            this.from = from;
            this.to = to;
        }
    }
}
