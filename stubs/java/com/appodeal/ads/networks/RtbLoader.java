// Stand-in for the Appodeal SDK's RTB loader: reads the ad markup from the request's url on a
// background thread and answers on the main thread.
package com.appodeal.ads.networks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.Appodeal;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

public class RtbLoader {

    public interface RtbLoadCallback {

        void onLoadSuccess(String adMarkup, int requestId, int adPosition);

        void onLoadFailed(int requestId, int adPosition);
    }

    // The speed limit paces the SDK's own downloads; the stand-in reads at once
    public RtbLoader(Activity activity, final RtbLoadCallback callback, final int requestId, final int adPosition,
                     final String url, Integer speedLimit) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String markup = null;
            try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
                markup = scanner.hasNext() ? scanner.next() : null;
            } catch (IOException e) {
                Appodeal.logException(e);
            }
            final String adMarkup = markup;
            handler.post(() -> {
                if (adMarkup == null) {
                    callback.onLoadFailed(requestId, adPosition);
                } else {
                    callback.onLoadSuccess(adMarkup, requestId, adPosition);
                }
            });
        }).start();
    }
}
