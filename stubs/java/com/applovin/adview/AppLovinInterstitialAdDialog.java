// Stand-in for AppLovin's interstitial: shows an ad in a plain dialog that reports its display,
// clicks and close.
package com.applovin.adview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * Renders no real ad: showAndRender shows an AlertDialog reading Ad, then reports adDisplayed at
 * once, adClicked on a tap and adHidden on dismiss.
 */
public class AppLovinInterstitialAdDialog {

    private final Context context;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog(Context context) {
        this.context = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF3F51B5);
        view.setMinHeight(480);
        view.setOnClickListener(v -> clickListener.adClicked(ad));
        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).setNegativeButton("Close", null).create();
        dialog.setOnDismissListener(d -> displayListener.adHidden(ad));
        dialog.show();
        displayListener.adDisplayed(ad);
    }
}
