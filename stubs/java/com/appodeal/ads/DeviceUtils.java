// Stand-in for the Appodeal SDK's device helpers.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * Helpers read density and dp screen size from the activity's display metrics;
 * startInterstitialActivity hands its AdCallback to InterstitialActivity through a static field,
 * with the request id as an Intent extra.
 */
public class DeviceUtils {

    public static boolean classesExist(String[] classNames) {
        try {
            for (String className : classNames) {
                Class.forName(className);
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Debug mode is the testing mode set with Appodeal.setTesting
    public static boolean isDebugEnabled() {
        return Appodeal.testing;
    }

    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    public static float getScreenWidthDp(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenHeightDp(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    public static void startInterstitialActivity(Activity activity, AdCallback callback, int requestId) {
        InterstitialActivity.adCallback = callback;
        activity.startActivity(new Intent(activity, InterstitialActivity.class)
                .putExtra(InterstitialActivity.EXTRA_REQUEST_ID, requestId));
    }

    // Any connection but a mobile one counts as fast
    public static ConnectionInfo getConnectionInfo(Activity activity) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return new ConnectionInfo(info != null && info.isConnected()
                && info.getType() != ConnectivityManager.TYPE_MOBILE);
    }

    public static class ConnectionInfo {

        public final boolean isFast;

        ConnectionInfo(boolean isFast) {
            this.isFast = isFast;
        }
    }
}
