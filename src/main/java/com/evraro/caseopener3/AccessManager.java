/*
 * Decides whether the app may be used by reading remote config flags after a fetch, and hands the
 * verdict to a caller's listener. checkAccess sets up the shared remote config instance once per
 * process and then fetches. It activates the fetched values only when the fetch succeeds, and
 * otherwise reads the values already active or the XML defaults. The availability flag is checked
 * before the version flag. showDefaultErrorDialog takes the AccessException that the listener
 * received and shows it in a blocking dialog.
 */
package com.evraro.caseopener3;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evraro.caseopener3.dialog.SimpleDialog;
import com.evraro.caseopener3.tools.CasesAppTools;

public class AccessManager {

    public static final int ERROR_OLD_VERSION = 1;
    public static final int ERROR_NOT_AVAILABLE = 2;

    private static final String KEY_AVAILABILITY = "availability";
    private static final String KEY_VERSION = "available_version_android";
    private static final String KEY_MSG_NOT_AVAILABLE = "not_available_message";
    private static final String KEY_MSG_OLD_VERSION = "old_version_msg_android";

    private static final String TAG = "TAG_" + AccessManager.class.getSimpleName();

    /**
     * Static, so the settings and defaults are applied only on the first checkAccess call in the
     * process.
     */
    private static boolean isInit = false;

    public static void checkAccess(Activity activity, OnResultListener listener) {

        final long startTime = System.currentTimeMillis();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (!isInit) {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            isInit = true;
        }

        // In seconds: a fetch within five seconds of the last one reuses the cached values instead
        // of going to the server.
        long cacheExpiration = 5;
        // The listener is scoped to the activity, so it is removed if the activity stops before
        // the fetch completes, and the caller's listener is then never called.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(activity, task -> {

            final long endTime = System.currentTimeMillis();
            Log.d(TAG, "Fetch time: " + (endTime - startTime));

            // A failed fetch does not block access by itself, because the checks below still read
            // the earlier activated values or the defaults.
            if (task.isSuccessful()) {
                remoteConfig.activateFetched();
            }

            Log.d(TAG, "Success get config " + task.isSuccessful());

            boolean isAvailable = remoteConfig.getBoolean(KEY_AVAILABILITY);
            // Checked first, so an unavailable app reports ERROR_NOT_AVAILABLE even when the
            // version flag is also false.
            if (!isAvailable) {
                String msg = remoteConfig.getString(KEY_MSG_NOT_AVAILABLE);
                listener.result(false, new AccessException(ERROR_NOT_AVAILABLE, msg));
                return;
            }

            boolean isActualVersion = remoteConfig.getBoolean(KEY_VERSION);
            if (!isActualVersion) {
                String msg = remoteConfig.getString(KEY_MSG_OLD_VERSION);
                listener.result(false, new AccessException(ERROR_OLD_VERSION, msg));
                return;
            }

            listener.result(true, null);

        });
    }

    /**
     * Returns at once for null, which is what checkAccess passes on success, so callers can
     * forward the listener's exception without checking it.
     */
    public static void showDefaultErrorDialog(Activity activity, AccessException exception) {
        if (exception == null)
            return;

        // With no cancel button and no cancel by back or outside touch, OK is the only way to
        // close the dialog.
        new SimpleDialog.Builder()
                .text(exception.msg)
                .isShowCancel(false)
                .isCancelable(false)
                .isForceWrap(true)
                .okListener(view -> {
                    // Only an outdated version opens the store page. Both error kinds then finish
                    // every activity in the task via finishAffinity.
                    if (exception.errorCode == ERROR_OLD_VERSION)
                        CasesAppTools.goToMarket(activity.getPackageName(), activity);
                    activity.finishAffinity();
                })
                .build(activity)
                .show();
    }

    public interface OnResultListener {
        void result(boolean isAvailable, @Nullable AccessException exception);
    }

    public static class AccessException extends Exception {

        /**
         * Holds ERROR_NOT_AVAILABLE or ERROR_OLD_VERSION when built by checkAccess.
         */
        public final int errorCode;
        /**
         * Same text as getMessage(); it comes from the remote config message key for the error.
         */
        public final String msg;

        public AccessException(int errorCode, String detailMessage) {
            super(detailMessage);
            this.errorCode = errorCode;
            this.msg = detailMessage;
        }
    }
}
