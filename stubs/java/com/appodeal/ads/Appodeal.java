// Stand-in for the Appodeal ads SDK's public API: plain placeholder ads (a banner view put into the
// banner container, a full-screen ad in InterstitialActivity) for the types it was initialized with.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Appodeal {

    private static final int BANNER_VIEW = 64;
    private static final String BANNER_TAG = "appodeal";

    // The application context, set by initialize
    public static Context context;

    /** Test hook: the ad type of each show that returned true, in order. */
    public static final List<Integer> shown = new ArrayList<>();

    static boolean testing;
    static final Set<String> disabledNetworks = new HashSet<>();
    private static int initializedTypes;
    private static int loadedTypes;
    private static int autoCacheTypes;
    private static int bannerViewId;

    /** Test hook: forgets every setting, cached ad and show. */
    public static void reset() {
        context = null;
        shown.clear();
        testing = false;
        disabledNetworks.clear();
        initializedTypes = loadedTypes = autoCacheTypes = bannerViewId = 0;
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        context = activity.getApplicationContext();
        initializedTypes |= adTypes;
        cache(adTypes & autoCacheTypes);
    }

    // The placeholder full-screen ads are ready on a later turn of the main loop
    private static void cache(final int adTypes) {
        new Handler(Looper.getMainLooper()).post(() -> loadedTypes |= adTypes);
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
        autoCacheTypes = autoCache ? autoCacheTypes | adTypes : autoCacheTypes & ~adTypes;
    }

    // A disabled network is loaded only when forced (AdRegistry)
    public static void disableNetwork(Context context, String network) {
        disabledNetworks.add(network);
    }

    // The placeholders need no location
    public static void disableLocationPermissionCheck() {
    }

    public static void setTesting(boolean testing) {
        Appodeal.testing = testing;
    }

    // The placeholder banner is not animated
    public static void setBannerAnimation(boolean animate) {
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    // The placeholders need no consent for any type
    public static void confirm(int adTypes) {
    }

    // The app's code calls no callback method, so none is kept
    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
    }

    public static boolean show(Activity activity, int adType) {
        if (adType == BANNER_VIEW) {
            View container = activity.findViewById(bannerViewId);
            if ((initializedTypes & BANNER_VIEW) == 0 || !(container instanceof ViewGroup)) {
                return false;
            }
            if (container.findViewWithTag(BANNER_TAG) == null) {
                TextView banner = placeholder(activity);
                banner.setTag(BANNER_TAG);
                float density = activity.getResources().getDisplayMetrics().density;
                ((ViewGroup) container).addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * density));
            }
        } else {
            if (!isLoaded(adType)) {
                return false;
            }
            loadedTypes &= ~adType;
            if ((autoCacheTypes & adType) == adType) {
                cache(adType);
            }
            activity.startActivity(new Intent(activity, InterstitialActivity.class));
        }
        shown.add(adType);
        return true;
    }

    public static void hide(Activity activity, int adType) {
        View container = activity.findViewById(bannerViewId);
        View banner = container == null ? null : container.findViewWithTag(BANNER_TAG);
        if (adType == BANNER_VIEW && banner != null) {
            ((ViewGroup) container).removeView(banner);
        }
    }

    public static boolean isLoaded(int adType) {
        return (loadedTypes & adType) == adType;
    }

    public static void logException(Exception e) {
        Log.w("Appodeal", e);
    }

    static TextView placeholder(Context context) {
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF3F51B5);
        return ad;
    }
}
