// Stand-in for AppLovin's SDK entry point.
package com.applovin.sdk;

import android.content.Context;

/**
 * One shared instance; getInstance ignores its context.
 */
public class AppLovinSdk {

    private static AppLovinSdk instance;

    private final AppLovinAdService adService = new AppLovinAdService();

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
