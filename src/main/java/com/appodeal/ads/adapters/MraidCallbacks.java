package com.appodeal.ads.adapters;

import android.content.Intent;
import android.net.Uri;

import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdEvents;
import com.appodeal.ads.Appodeal;

import org.nexage.sourcekit.mraid.MRAIDInterstitial;
import org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;

/**
 * Forwards an MRAID interstitial's load, close and link clicks to AdEvents for a single request
 * and ad position. A clicked link opens in the browser.
 */
class MraidCallbacks implements MRAIDInterstitialListener, MRAIDNativeFeatureListener {

    private final AdCallback callback;
    private final int requestId;
    private final int adPosition;

    MraidCallbacks(AdCallback adCallback, int requestId, int adPosition) {
        callback = adCallback;
        this.requestId = requestId;
        this.adPosition = adPosition;
    }

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial interstitial) {
        AdEvents.onLoaded(requestId, adPosition, callback);
    }

    @Override
    public void mraidInterstitialNoFill(MRAIDInterstitial interstitial) {
        AdEvents.onFailedToLoad(requestId, adPosition, callback);
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial interstitial) {
        // MraidInterstitialAdapter reports the show itself once show returns
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial interstitial) {
        AdEvents.onClosed(requestId, callback);
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        AdEvents.onClicked(requestId, callback);
        Appodeal.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
