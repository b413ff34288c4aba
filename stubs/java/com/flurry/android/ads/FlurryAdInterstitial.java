// Stand-in for Flurry's interstitial ad: a fetch answers on the main thread with a placeholder ad,
// shown in a plain dialog that reports its display, clicks and close.
package com.flurry.android.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class FlurryAdInterstitial {

    private final Context context;
    private FlurryAdInterstitialListener listener;
    private boolean ready;

    // The stand-in has one placeholder ad for every ad space
    public FlurryAdInterstitial(Context context, String adSpace) {
        this.context = context;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    // The placeholder is the same for every audience
    public void setTargeting(FlurryAdTargeting targeting) {
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            listener.onFetched(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void displayAd() {
        ready = false;
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF3F51B5);
        ad.setMinHeight(480);
        ad.setOnClickListener(v -> listener.onClicked(this));
        AlertDialog dialog = new AlertDialog.Builder(context).setView(ad).setNegativeButton("Close", null).create();
        dialog.setOnDismissListener(d -> listener.onClose(this));
        dialog.show();
        listener.onDisplay(this);
    }
}
