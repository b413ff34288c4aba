/*
 * Handles the daily bonus reminder. setTimerToNextDay schedules an alarm for 16:00 on the day
 * after a given time. When that alarm's broadcast arrives, onReceive posts a notification only if
 * the last saved time falls on a different day from now. The alarm goes through the base class
 * with the bonus action string. The notification uses the bonus id, so it replaces an earlier one.
 */
package com.evraro.caseopener3.receivers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.tools.Preferences;
import com.evraro.caseopener3.tools.TimeHelper;

import java.util.Calendar;

public class EverydayBonusReceiver extends BaseReceiver {

    public static void startTimer(Context context, long endTime) {
        startTimer(context, endTime, EVERYDAY_BONUS_RECEIVER_INTENT);
    }

    public static void setTimerToNextDay(@NonNull Context context, long time) {
        // Clears only a showing bonus notification, not a pending alarm; the alarm set below still
        // replaces one scheduled earlier for the same action.
        cancel(context);
        //set alarm for the next day at 16:00
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Adding the day before fixing the hour keeps the target on the next day even when time is
        // already past 16:00. For example, 23:30 on one day gives 16:00:00 on the following day.
        // Milliseconds are not reset and carry over from time.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        EverydayBonusReceiver.startTimer(context, calendar.getTimeInMillis());
    }

    public static void cancel(@NonNull Context context) {
        getNotifyManager(context).cancel(BaseReceiver.EVERYDAY_BONUS_NOTIFY_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BaseReceiver.EVERYDAY_BONUS_RECEIVER_INTENT)) {
            //show notify if the last saved time is not today
            long lastVisitTime = Preferences.with(context).getLastTimeFromInternet();
            long currentTime = System.currentTimeMillis();

            // Only a zero day difference suppresses the reminder; the current time is compared
            // with the last saved time, not with when the alarm was set.
            if (TimeHelper.daysBetween(lastVisitTime, currentTime) != 0) {
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getStartActivityIntent(context), 0);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_notify_bonus)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setColor(0xFFFFB400)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.everyday_bonus_notification));
                notifyPush(context, notificationBuilder, EVERYDAY_BONUS_NOTIFY_ID);
            }
        }
    }
}
