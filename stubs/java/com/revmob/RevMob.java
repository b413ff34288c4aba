// Stand-in for RevMob's session: starts for a media id, answering on the main thread, and preloads
// placeholder banners.
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revmob.ads.banner.RevMobBanner;

public class RevMob {

    private static RevMob session;

    public static RevMob session() {
        return session;
    }

    // A session needs a media id
    public static RevMob startWithListener(Activity activity, final RevMobAdsListener listener, String mediaId) {
        final RevMob revMob = mediaId == null || mediaId.isEmpty() ? null : new RevMob();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (revMob == null) {
                listener.onRevMobSessionNotStarted("No media id");
            } else {
                session = revMob;
                listener.onRevMobSessionStarted();
            }
        });
        return revMob;
    }

    public RevMobBanner preLoadBanner(Activity activity, RevMobAdsListener listener) {
        return new RevMobBanner(activity, listener);
    }
}
