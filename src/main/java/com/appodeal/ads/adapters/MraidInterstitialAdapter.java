/*
 * Serves MRAID interstitials built from RTB markup. loadAd fetches markup from the request's url
 * through RtbLoader. On success, RtbLoadListener builds an MRAIDInterstitial; on any failure it
 * reports a failed load. Showing takes two steps: showAd(Activity) starts InterstitialActivity
 * through DeviceUtils, and showAd(InterstitialActivity) displays the interstitial inside it. That
 * activity is kept so getActivity can return it.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;

import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdEvents;
import com.appodeal.ads.AdRegistry;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.DeviceUtils;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.networks.RtbLoader;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;
import org.nexage.sourcekit.mraid.rtb.RtbInfo;

public class MraidInterstitialAdapter extends InterstitialAdapter {

    private static AdCallback instance;
    private MRAIDInterstitial mraidInterstitial;
    private InterstitialActivity activity;

    private static String[] getRequiredClasses() {
        return new String[0];
    }

    public static AdCallback getInstance(String name, String[] classNames) {
        if (instance == null) {
            InterstitialAdapter interstitialAdapter = null;
            if (DeviceUtils.classesExist(classNames)) {
                interstitialAdapter = new MraidInterstitialAdapter();
            }
            instance = new AdCallback(name, getRequiredClasses(), interstitialAdapter);
        }
        return instance;
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }

    @Override
    public void showAd(InterstitialActivity interstitialActivity, int requestId) {
        // Kept so getActivity returns the hosting activity. The activity is prepared before the
        // interstitial is shown into it, and the shown event fires right after.
        activity = interstitialActivity;
        ActivityHelper.prepare(interstitialActivity);
        mraidInterstitial.show(interstitialActivity);
        AdEvents.onShown(requestId, instance);
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        DeviceUtils.startInterstitialActivity(activity, instance, requestId);
    }

    @Override
    public void loadAd(Activity activity, int requestId, int adPosition) throws JSONException {
        // Cleared first, so an interstitial from an earlier load is not reused if this load fails.
        mraidInterstitial = null;
        String url = AdRegistry.adRequests.get(requestId).params.getString("url");
        // A missing speed_limit defaults to 100, so only an explicit -1 depends on the connection.
        int speedLimit = AdRegistry.adRequests.get(requestId).params.optInt("speed_limit", 100);
        // A speed limit of -1 restricts loading to fast connections
        if (speedLimit != -1 || DeviceUtils.getConnectionInfo(activity).isFast) {
            // The loader is not kept. Results arrive only through RtbLoadListener.
            new RtbLoader(activity, new RtbLoadListener(), requestId, adPosition, url, speedLimit);
        } else {
            // A slow connection with a limit of -1 fails at once, without any network request.
            AdEvents.onFailedToLoad(requestId, adPosition, instance);
        }
    }

    private class RtbLoadListener implements RtbLoader.RtbLoadCallback {

        RtbLoadListener() {
        }

        @Override
        public void onLoadSuccess(String adMarkup, int requestId, int adPosition) {
            try {
                MraidCallbacks mraidCallbacks = new MraidCallbacks(instance, requestId, adPosition);
                // markup is a field outside this class, so the loaded markup stays on the adapter.
                markup = adMarkup;
                RtbInfo rtbInfo = getRtbInfo(instance.getName(), requestId);
                // The interstitial uses the application context and a fixed 320x480 size. The same
                // MraidCallbacks object fills both listener slots.
                mraidInterstitial = new MRAIDInterstitial(
                        Appodeal.context,
                        null, markup, null, 320, 480,
                        mraidCallbacks, mraidCallbacks, rtbInfo, false
                );
            } catch (Exception e) {
                // Any exception while building the interstitial is reported as a failed load for
                // this request.
                Appodeal.logException(e);
                AdEvents.onFailedToLoad(requestId, adPosition, instance);
            }
        }

        @Override
        public void onLoadFailed(int requestId, int adPosition) {
            AdEvents.onFailedToLoad(requestId, adPosition, instance);
        }
    }
}
