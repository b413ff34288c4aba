/*
 * Loads and shows RevMob banners. loadAd reads media_id from the banner config, reuses an existing
 * RevMob session or starts one, and then has initBanner preload a banner sized for the screen. The
 * banner's events go to RevMobBannerListener. showAd shows and returns the banner from the last
 * load, and destroyView hides and releases a RevMob banner view. One shared BannerAdapterHolder
 * holds the adapter only when the named classes exist.
 */
package com.appodeal.ads.revmob;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.appodeal.ads.BannerAdapterHolder;
import com.appodeal.ads.BannerEvents;
import com.appodeal.ads.DeviceUtils;
import com.appodeal.ads.NetworkAdapter;
import com.appodeal.ads.SdkConfig;
import com.appodeal.ads.networks.RevMobSessionHelper;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.banner.RevMobBanner;

import org.json.JSONException;

public class RevMobBannerAdapter extends NetworkAdapter {

    private static BannerAdapterHolder instance;

    public static BannerAdapterHolder getInstance(String name, String[] classNames) {
        if (instance == null) {
            RevMobBannerAdapter bannerAdapter = null;
            if (DeviceUtils.classesExist(classNames)) {
                bannerAdapter = new RevMobBannerAdapter();
            }
            instance = new BannerAdapterHolder(name, bannerAdapter).initialize();
        }
        return instance;
    }

    /**
     * Replaced on every initBanner call, so showAd needs a completed load first.
     */
    private RevMobBanner banner;

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public ViewGroup showAd() {
        banner.show();
        return banner;
    }

    @Override
    public void destroyView(View view) {
        // Views that are not RevMob banners are left untouched.
        if (view instanceof RevMobBanner) {
            RevMobBanner revMobBanner = (RevMobBanner) view;
            revMobBanner.hide();
            revMobBanner.release();
        }
    }

    @Override
    public void loadAd(final Activity activity, final int requestId, final int adPosition) {
        String mediaId;
        try {
            // A missing media_id throws JSONException. sneakyThrow rethrows it even though loadAd
            // does not declare it.
            mediaId = SdkConfig.bannerConfigs.get(requestId).settings.getString("media_id");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        // An existing session is reused as is. RevMobSessionHelper settings are applied only when
        // this code starts the session.
        if (RevMob.session() != null) {
            initBanner(activity, requestId, adPosition);
            return;
        }
        RevMob.startWithListener(activity, new RevMobAdsListener() {
            public void onRevMobSessionNotStarted(String message) {
                BannerEvents.onFailedToLoad(requestId, adPosition, instance);
            }

            @Override
            public void onRevMobSessionStarted() {
                RevMobSessionHelper.applySettings(activity, RevMob.session());
                initBanner(activity, requestId, adPosition);
            }
        }, mediaId);
    }

    private void initBanner(Activity activity, int requestId, int adPosition) {
        boolean useLargeBanner = false;
        banner = RevMob.session().preLoadBanner(activity, new RevMobBannerListener(instance, requestId, adPosition));
        // Auto-reload is off, so a new ad comes only from another loadAd.
        banner.setAutoReload(false);
        banner.determineDefaultDimensions();
        float screenWidth = DeviceUtils.getScreenWidthDp(activity);
        float screenHeight = DeviceUtils.getScreenHeightDp(activity);
        float defaultHeight = RevMobBanner.DEFAULT_HEIGHT_IN_DIP;
        int width = 320;
        // bannerHeight is a field outside this class and defaults to 50 unless the SDK's default
        // height is 90.
        bannerHeight = 50;
        // A 90dp default means the SDK offers leaderboard banners; use them only when the screen fits 728x90
        if (defaultHeight == 90.0f) {
            // With tablet banners enabled on an 800x1280dp screen, both checks pass and the banner
            // is 728x90. A 360x640dp phone gets 320x39 instead.
            if (SdkConfig.tabletBannersEnabled && screenWidth >= 728.0f && screenHeight > 720.0f) {
                useLargeBanner = true;
            }
            if (useLargeBanner) {
                width = 728;
                bannerHeight = 90;
            } else {
                bannerHeight = 39;
            }
        }
        // Sizes are in dp and converted to pixels by the density, then rounded. At density 2.0,
        // 320x50 becomes 640x100.
        banner.setLayoutParams(new ViewGroup.LayoutParams(Math.round(width * DeviceUtils.getDensity(activity)), Math.round(bannerHeight * DeviceUtils.getDensity(activity))));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked because of erasure, so the checked exception
        // escapes as is. The RuntimeException return type only lets callers write throw, and the
        // method never returns normally.
        throw (T) thrown;
    }
}
