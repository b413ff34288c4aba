/*
 * Shared base for the app's alarm-driven broadcast receivers. It schedules a one-shot wake-up
 * alarm that later broadcasts a given action string, builds the intent that reopens the start
 * screen, and posts notifications under fixed ids. Subclasses schedule through startTimer with
 * their own action constant. When that broadcast arrives, they build a notification and hand it to
 * notifyPush. Each notification kind has its own id, so a new push of a kind replaces the old one,
 * and clearAllNotifies can remove both.
 */
package com.evraro.caseopener3.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.evraro.caseopener3.activity.StartActivity;

public abstract class BaseReceiver extends BroadcastReceiver {

    public static final String JACKPOT_RECEIVER_INTENT = "com.evraro.caseopener3.receiver.JACKPOT";
    public static final String EVERYDAY_BONUS_RECEIVER_INTENT = "com.evraro.caseopener3.receiver" +
            ".EVERYDAY_BONUS";

    public static final int JACKPOT_NOTIFY_ID = 1;
    public static final int EVERYDAY_BONUS_NOTIFY_ID = 2;

    /**
     * Asks the system for this process's importance and counts the app as running only when it is
     * in the foreground; a background or cached process returns false.
     */
    public static boolean isAppRunning() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static void clearAllNotifies(@NonNull Context context) {
        getNotifyManager(context).cancel(JACKPOT_NOTIFY_ID);
        getNotifyManager(context).cancel(EVERYDAY_BONUS_NOTIFY_ID);
    }

    protected static void startTimer(@NonNull Context context, long endTime, String receiverIntent) {
        Intent alarmReceiverIntent = new Intent(receiverIntent);
        // Request code 0 and an intent carrying only the action mean a later call for the same
        // action matches this PendingIntent, so the new alarm replaces the earlier one instead of
        // adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmReceiverIntent, 0);
        // RTC_WAKEUP reads endTime as wall-clock milliseconds since the epoch and wakes the device
        // when the alarm fires.
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, endTime, pendingIntent);
    }

    protected static Intent getStartActivityIntent(@NonNull Context context) {
        // CLEAR_TOP together with SINGLE_TOP reuses an existing start activity brought to the top,
        // rather than stacking a new copy.
        return new Intent(context, StartActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    protected void notifyPush(Context context, NotificationCompat.Builder notificationBuilder, int notifyId) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The pattern alternates off and on durations in milliseconds, starting with a delay.
            notificationBuilder.setVibrate(new long[]{125, 75, 125, 275, 200, 275, 125, 75, 125, 275});
        }

        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Cancelling first removes any earlier notification with this id before the new one is
        // posted.
        getNotifyManager(context).cancel(notifyId);
        getNotifyManager(context).notify(notifyId, notificationBuilder.build());
    }

    protected static NotificationManager getNotifyManager(@NonNull Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected static AlarmManager getAlarmManager(@NonNull Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
