// Stand-in for the Appodeal SDK's full-screen activity helper.
package com.appodeal.ads;

import android.view.WindowManager;

public class ActivityHelper {

    public static void prepare(InterstitialActivity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
