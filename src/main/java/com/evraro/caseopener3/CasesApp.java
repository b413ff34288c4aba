/*
 * Sets up crash reporting, fonts, analytics and leak detection at process start, and exposes the
 * application object for static string lookups. Lifecycle callbacks count the started activities
 * to measure time spent in the foreground. The first start creates a timer and a handler, and the
 * count falling to zero cancels both. The timer ticks once a minute on its own thread and posts
 * messages to the handler, which runs on the main thread and turns them into local broadcasts for
 * 1, 30 and 60 minutes in the app. A new timer task starts counting from zero, so the minute count
 * restarts each time the app comes back to the foreground.
 */
package com.evraro.caseopener3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.ivankocijan.magicviews.MagicViews;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

public class CasesApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    public static final String EVENT_1_MIN_IN_APP = "EVENT_1_MIN_IN_APP";
    public static final String EVENT_30_MIN_IN_APP = "EVENT_30_MIN_IN_APP";
    public static final String EVENT_60_MIN_IN_APP = "EVENT_60_MIN_IN_APP";

    public static final String EXTRA_MIN_COUNT_KEY = "EXTRA_MIN_COUNT_KEY";

    /**
     * Set in onCreate. The static accessors below depend on it and cannot work before that.
     */
    private static CasesApp instance;
    private final String TAG = "TAG_" + getClass().getSimpleName();
    private RefWatcher refWatcher;
    private ApplicationTimerHandler timerHandler;
    private Timer applicationTimer;
    private int startedActivitiesCounter = 0;

    public static CasesApp getInstance() {
        return instance;
    }

    /**
     * Formats the string with the given arguments. Any failure, such as an unknown id or a call
     * before onCreate, yields an empty string instead of an exception.
     */
    public static String getStringVal(int strId, String... args) {
        try {
            return instance.getString(strId, (Object[]) args);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getStringVal(int strId) {
        try {
            return instance.getString(strId);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Null in the LeakCanary analyzer process, because onCreate returns there before install runs.
     */
    public static RefWatcher getRefWatcher() {
        return instance.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        // Assigned before the early return below, so getInstance also works in the analyzer
        // process.
        instance = this;

        MagicViews.setFontFolderPath(this, "fonts");

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, CasesApp.FLURRY_KEY);

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        refWatcher = LeakCanary.install(this);

        // Reached only outside the analyzer process, so the foreground timer never runs there.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The counter going from 0 to 1 is the moment timerHandler is null, so each return to the
        // foreground builds a fresh handler and timer.
        startedActivitiesCounter++;
        Log.d(TAG, "Started activities + " + startedActivitiesCounter);
        if (timerHandler == null) {
            // Created here on the main thread, so the handler is bound to the main looper and its
            // broadcasts are sent from the main thread.
            timerHandler = new ApplicationTimerHandler(this);
            applicationTimer = ApplicationTimer.createTimer(timerHandler);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivitiesCounter--;
        Log.d(TAG, "Started activities - " + startedActivitiesCounter);
        // When the last started activity stops, the timer is cancelled and queued messages are
        // dropped. Clearing the context makes a message that is still delivered send nothing. Both
        // fields then go back to null so the next start rebuilds them.
        if (startedActivitiesCounter == 0) {
            applicationTimer.cancel();
            applicationTimer = null;
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler.clear();
            timerHandler = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private static class ApplicationTimer extends TimerTask {

        /**
         * One minute in milliseconds, used both as the first delay and as the period.
         */
        private static final int TIME_ONE_MINUTE = 60 * 1000;

        public static final int MESSAGE_ONE_MIN = 1001;
        public static final int MESSAGE_30_MIN = 1002;
        public static final int MESSAGE_60_MIN = 1003;

        private Handler handler;
        /**
         * Counts the ticks of this task only. It is changed only on the timer's thread.
         */
        private int minuteCounter;

        public static Timer createTimer(Handler handler) {
            Timer timer = new Timer(ApplicationTimer.class.getSimpleName());
            // Fixed-delay schedule: the first tick comes one minute after the start, then one per
            // minute while the timer is alive.
            timer.schedule(new ApplicationTimer(handler), TIME_ONE_MINUTE, TIME_ONE_MINUTE);
            return timer;
        }

        private ApplicationTimer(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            minuteCounter++;
            // The minute count travels boxed in msg.obj. For example, on the 30th tick the handler
            // gets the one-minute message with 30 and then the 30-minute message, in that order.
            handler.sendMessage(handler.obtainMessage(MESSAGE_ONE_MIN, minuteCounter));
            // The counter only grows within one timer, so the 30 and 60 minute messages are sent
            // at most once per foreground session.
            if (minuteCounter == 30)
                handler.sendMessage(handler.obtainMessage(MESSAGE_30_MIN));
            if (minuteCounter == 60)
                handler.sendMessage(handler.obtainMessage(MESSAGE_60_MIN));
        }
    }

    private static class ApplicationTimerHandler extends Handler {

        private final String TAG = "TAG_" + getClass().getSimpleName();

        /**
         * Nulled by clear() when the timer stops, which makes handleMessage ignore messages that
         * are still delivered.
         */
        private Context context;

        public ApplicationTimerHandler(Context context) {
            this.context = context;
        }

        public void clear() {
            context = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // A message posted before clear() arrives with no context to send from.
            if (context == null) return;

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

            if (msg.what == ApplicationTimer.MESSAGE_ONE_MIN && context != null) {
                Intent intent = new Intent(EVENT_1_MIN_IN_APP);
                // Unboxes the minute count, or sends 0 if the message carries none.
                intent.putExtra(EXTRA_MIN_COUNT_KEY, msg.obj != null ? (int) msg.obj : 0);
                broadcastManager.sendBroadcast(intent);
            } else if (msg.what == ApplicationTimer.MESSAGE_30_MIN && context != null) {
                broadcastManager.sendBroadcast(new Intent(EVENT_30_MIN_IN_APP));
            } else if (msg.what == ApplicationTimer.MESSAGE_60_MIN && context != null) {
                broadcastManager.sendBroadcast(new Intent(EVENT_60_MIN_IN_APP));
            }
        }

    }
}
