/*
 * Builds one shared AdCallback around this adapter, then loads and shows AppLovin interstitials.
 * loadAd clears the previous ad and gives AppLovin a new listener for the request; showAd renders
 * whatever ad that listener stored, or reports a failed show.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdEvents;
import com.appodeal.ads.DeviceUtils;
import com.appodeal.ads.InterstitialAdapter;

public class AppLovinAdWrapper extends InterstitialAdapter {

    private static AdCallback instance;

    // Set by AppLovinAdListener when a non-video ad arrives
    AppLovinAd loadedAd;

    private AppLovinAdListener listener;

    public static AdCallback getInstance(String name, String[] classNames) {
        if (instance == null) {
            InterstitialAdapter interstitialAdapter = null;
            if (DeviceUtils.classesExist(classNames)) {
                interstitialAdapter = new AppLovinAdWrapper();
            }
            // Without the AppLovin classes the callback still exists with a null adapter; later
            // calls return this same callback, whatever name is passed.
            instance = new AdCallback(name, new String[0], interstitialAdapter);
        }
        return instance;
    }

    @Override
    public void loadAd(Activity activity, int requestId, int adPosition) {
        // Cleared first, so showAd can't show an earlier request's ad while this load is pending.
        loadedAd = null;
        // Reads the static instance, so getInstance must run before any load.
        listener = new AppLovinAdListener(instance, requestId, adPosition);
        AppLovinSdk.getInstance(activity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, listener);
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        if (loadedAd == null) {
            AdEvents.onShowFailed(true);
            return;
        }
        // The listener reports display, click and hide for the request it was loaded for
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
        dialog.setAdDisplayListener(listener);
        dialog.setAdClickListener(listener);
        dialog.showAndRender(loadedAd);
    }
}
