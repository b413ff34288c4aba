// Stand-in for the Appodeal SDK's interstitial adapter base.
package com.appodeal.ads;

import android.app.Activity;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.rtb.RtbInfo;

public abstract class InterstitialAdapter {

    // The loaded ad's HTML, for adapters that show markup
    protected String markup;

    public boolean isReusable() {
        return false;
    }

    public abstract void loadAd(Activity activity, int requestId, int adPosition) throws JSONException;

    public abstract void showAd(Activity activity, int requestId);

    // Called by InterstitialActivity for adapters that show their ad in it
    public void showAd(InterstitialActivity activity, int requestId) {
    }

    public InterstitialActivity getActivity() {
        return null;
    }

    public void setLogging(boolean enabled) {
    }

    protected RtbInfo getRtbInfo(String networkName, int requestId) {
        return new RtbInfo();
    }
}
