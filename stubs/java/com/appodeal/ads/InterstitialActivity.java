// Stand-in for the Appodeal SDK's full-screen ad activity: shows an adapter's ad (started by
// DeviceUtils.startInterstitialActivity) or else the SDK's placeholder ad with a close button.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

public class InterstitialActivity extends Activity {

    static final String EXTRA_REQUEST_ID = "requestId";

    // The network whose adapter shows its ad here (an AdCallback can't travel in an Intent)
    static AdCallback adCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_REQUEST_ID)) {
            adCallback.getAdapter().showAd(this, getIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
            return;
        }
        FrameLayout layout = new FrameLayout(this);
        layout.addView(Appodeal.placeholder(this));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);
    }
}
