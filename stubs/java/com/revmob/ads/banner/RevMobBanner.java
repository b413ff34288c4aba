// Stand-in for RevMob's banner: a placeholder view, loaded on the main thread, that reports its
// display and clicks.
package com.revmob.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.revmob.RevMobAdsListener;

public class RevMobBanner extends FrameLayout {

    // 90 when the screen is wide enough for a 728 dp banner, else 50 (set by determineDefaultDimensions)
    public static float DEFAULT_HEIGHT_IN_DIP = 50;

    private final RevMobAdsListener listener;

    public RevMobBanner(Activity activity, RevMobAdsListener listener) {
        super(activity);
        this.listener = listener;
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF3F51B5);
        ad.setOnClickListener(v -> listener.onRevMobAdClicked());
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
        new Handler(Looper.getMainLooper()).post(listener::onRevMobAdReceived);
    }

    public void show() {
        setVisibility(VISIBLE);
        listener.onRevMobAdDisplayed();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void release() {
        removeAllViews();
    }

    // The stand-in never reloads by itself
    public void setAutoReload(boolean autoReload) {
    }

    public void determineDefaultDimensions() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DEFAULT_HEIGHT_IN_DIP = metrics.widthPixels / metrics.density >= 728 ? 90 : 50;
    }
}
