// Stand-in for the Appodeal SDK's banner adapter base.
package com.appodeal.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class NetworkAdapter {

    // The loaded banner's height in dp
    public int bannerHeight;

    public abstract boolean isAvailable();

    public abstract ViewGroup showAd();

    public abstract void destroyView(View view);

    public abstract void loadAd(Activity activity, int requestId, int adPosition);
}
