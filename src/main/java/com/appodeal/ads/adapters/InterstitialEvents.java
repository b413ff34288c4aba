/*
 * Each Flurry callback ignores the ad object it receives and reports to AdEvents using only the
 * request id, ad position and callback fixed at construction.
 */
package com.appodeal.ads.adapters;

import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdEvents;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

/**
 * Forwards a Flurry interstitial's fetch, display, click and close to AdEvents for a single
 * request and ad position.
 */
class InterstitialEvents implements FlurryAdInterstitialListener {

    /**
     * Passed to every AdEvents call; this class never calls it directly.
     */
    private final AdCallback callback;
    private final int requestId;
    private final int adPosition;

    InterstitialEvents(AdCallback adCallback, int requestId, int adPosition) {
        callback = adCallback;
        this.requestId = requestId;
        this.adPosition = adPosition;
    }

    @Override
    public void onFetched(FlurryAdInterstitial ad) {
        // Only the load report carries the ad position; shown, clicked and closed are keyed by
        // request id alone.
        AdEvents.onLoaded(requestId, adPosition, callback);
    }

    @Override
    public void onDisplay(FlurryAdInterstitial ad) {
        AdEvents.onShown(requestId, callback);
    }

    @Override
    public void onClicked(FlurryAdInterstitial ad) {
        AdEvents.onClicked(requestId, callback);
    }

    @Override
    public void onClose(FlurryAdInterstitial ad) {
        AdEvents.onClosed(requestId, callback);
    }
}
