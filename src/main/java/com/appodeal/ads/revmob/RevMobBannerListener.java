/*
 * Each RevMob callback passes the request id fixed at construction and the holder to BannerEvents.
 * Only the received event also carries the ad position. No failure or close callback is overridden
 * here.
 */
package com.appodeal.ads.revmob;

import com.appodeal.ads.BannerAdapterHolder;
import com.appodeal.ads.BannerEvents;
import com.revmob.RevMobAdsListener;

/**
 * Forwards a RevMob banner's load, display and clicks to BannerEvents for a single request and ad
 * position.
 */
class RevMobBannerListener extends RevMobAdsListener {

    private final BannerAdapterHolder holder;
    private final int requestId;
    private final int adPosition;

    RevMobBannerListener(BannerAdapterHolder holder, int requestId, int adPosition) {
        this.holder = holder;
        this.requestId = requestId;
        this.adPosition = adPosition;
    }

    @Override
    public void onRevMobAdReceived() {
        BannerEvents.onLoaded(requestId, adPosition, holder);
    }

    @Override
    public void onRevMobAdDisplayed() {
        BannerEvents.onShown(requestId, holder);
    }

    @Override
    public void onRevMobAdClicked() {
        BannerEvents.onClicked(requestId, holder);
    }
}
