// Stand-in for the MRAID kit's interstitial (Appodeal's copy): reports on the main thread whether
// there is markup, and shows it in a WebView with a close button; links the ad opens go to the
// native feature listener.
package org.nexage.sourcekit.mraid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.nexage.sourcekit.mraid.rtb.RtbInfo;

public class MRAIDInterstitial {

    private final String baseUrl;
    private final String data;
    private final int width;
    private final int height;
    private final MRAIDInterstitialListener listener;
    private final MRAIDNativeFeatureListener nativeFeatureListener;

    // No native feature, RTB tracking or the last flag is used by the stand-in
    public MRAIDInterstitial(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
                             int width, int height, MRAIDInterstitialListener listener,
                             MRAIDNativeFeatureListener nativeFeatureListener, RtbInfo rtbInfo, boolean flag) {
        this.baseUrl = baseUrl;
        this.data = data;
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;
        // Here, loaded or no-fill depends only on whether data is empty, and is posted at once;
        // the kit reports loading only after the WebView has loaded the markup.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data == null || data.isEmpty()) {
                listener.mraidInterstitialNoFill(this);
            } else {
                listener.mraidInterstitialLoaded(this);
            }
        });
    }

    public void show(final Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                return true;
            }
        });
        // The markup is loaded without the mraid.js bridge the kit injects, so MRAID calls in the
        // ad find no mraid object.
        webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(webView, new FrameLayout.LayoutParams(Math.round(width * density),
                Math.round(height * density), Gravity.CENTER));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            listener.mraidInterstitialHide(this);
            activity.finish();
        });
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.setContentView(layout);
        listener.mraidInterstitialShow(this);
    }
}
