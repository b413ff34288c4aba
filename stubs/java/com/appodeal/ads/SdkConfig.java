// Stand-in for the Appodeal SDK's configuration: each banner request's network settings.
package com.appodeal.ads;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SdkConfig {

    public static final Map<Integer, BannerConfig> bannerConfigs = new HashMap<>();
    public static boolean tabletBannersEnabled;

    public static class BannerConfig {

        public final JSONObject settings;

        public BannerConfig(JSONObject settings) {
            this.settings = settings;
        }
    }
}
