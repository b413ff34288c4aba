/*
 * Wraps Flurry interstitials. loadAd reads the app and placement keys from the request params,
 * starts a Flurry session and fetches an interstitial whose events go to InterstitialEvents.
 * showAd later displays it only if it is ready and the loading activity still exists. loadAd must
 * run before showAd, because showAd uses the interstitial and activity reference that loadAd sets.
 * One shared AdCallback holds the adapter only when the named classes exist.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.os.Build;

import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdEvents;
import com.appodeal.ads.AdRegistry;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.DeviceUtils;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.networks.TargetingHelper;
import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdInterstitial;

import org.json.JSONException;

import java.lang.ref.WeakReference;

public class FlurryInterstitialAdapter extends InterstitialAdapter {

    private static AdCallback instance;

    private FlurryAdInterstitial interstitial;

    /**
     * Held weakly so the adapter does not keep the loading activity alive. showAd treats a cleared
     * reference as a gone activity.
     */
    WeakReference<Activity> activityRef;

    public static AdCallback getInstance(String name, String[] classNames) {
        if (instance == null) {
            InterstitialAdapter interstitialAdapter = null;
            if (DeviceUtils.classesExist(classNames)) {
                interstitialAdapter = new FlurryInterstitialAdapter();
            }
            // Lists Flurry's fullscreen activity as required, in the slot where other adapters
            // pass required classes.
            instance = new AdCallback(name, getRequiredActivities(), interstitialAdapter);
        }
        return instance;
    }

    private static String[] getRequiredActivities() {
        return new String[]{"com.flurry.android.FlurryFullscreenTakeoverActivity"};
    }

    @Override
    public boolean isReusable() {
        return true;
    }

    @Override
    public void showAd(Activity activity, int requestId) {
        try {
            // If loadAd never ran, the null field throws here. The catch below reports that as a
            // failed show.
            Activity currentActivity = activityRef.get();
            boolean activityGone = false;
            // isDestroyed is only consulted on JELLY_BEAN_MR2 and later. On older versions only a
            // cleared reference counts as gone.
            if (currentActivity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && currentActivity.isDestroyed())) {
                activityGone = true;
            }
            if (interstitial.isReady() && !activityGone) {
                interstitial.displayAd();
            } else {
                AdEvents.onShowFailed(true);
            }
        } catch (Exception e) {
            Appodeal.logException(e);
            AdEvents.onShowFailed(true);
        }
    }

    @Override
    public void loadAd(Activity activity, int requestId, int adPosition) throws JSONException {
        // getString throws JSONException when a key is missing, and that exception propagates out
        // of loadAd.
        String appKey = AdRegistry.adRequests.get(requestId).params.getString("app_key");
        String placementKey = AdRegistry.adRequests.get(requestId).params.getString("placement_key");
        // Flurry is initialised and its session started before the interstitial is created.
        FlurryAgent.init(activity, appKey);
        FlurryAgent.onStartSession(activity);
        this.activityRef = new WeakReference<>(activity);
        this.interstitial = new FlurryAdInterstitial(activity, placementKey);
        this.interstitial.setListener(new InterstitialEvents(instance, requestId, adPosition));
        this.interstitial.setTargeting(TargetingHelper.getTargeting(activity));
        this.interstitial.fetchAd();
    }

    @Override
    public void setLogging(boolean enabled) {
        FlurryAgent.setLogEnabled(enabled);
    }
}
