/*
 * Forwards AppLovin click, display, hide and load callbacks for one ad request to AdEvents, tagged
 * with the request id and, for load outcomes, the ad position. A received ad is stored on the
 * adapter held by the callback so it can be shown later, while video ads are reported as failed
 * loads.
 */
package com.appodeal.ads.adapters;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdEvents;

class AppLovinAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {

    private final AdCallback callback;
    private final int requestId;
    private final int adPosition;

    AppLovinAdListener(AdCallback adCallback, int requestId, int adPosition) {
        callback = adCallback;
        this.requestId = requestId;
        this.adPosition = adPosition;
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        AdEvents.onClicked(requestId, callback);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        AdEvents.onShown(requestId, callback);
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        AdEvents.onClosed(requestId, callback);
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        // A video ad counts as a failed load and is never stored on the wrapper.
        if (appLovinAd.isVideoAd()) {
            AdEvents.onFailedToLoad(requestId, adPosition, this.callback);
        } else {
            // The cast assumes the callback's adapter is an AppLovinAdWrapper. The ad is stored
            // before onLoaded fires, so anything reacting to that event finds it already in place.
            AppLovinAdWrapper adWrapper = (AppLovinAdWrapper) callback.getAdapter();
            adWrapper.loadedAd = appLovinAd;
            AdEvents.onLoaded(requestId, adPosition, this.callback);
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // The error code is ignored, so every failure is reported the same way.
        AdEvents.onFailedToLoad(requestId, adPosition, this.callback);
    }
}
