/*
 * Posts a "jackpot ready" notification when its alarm broadcast arrives; startTimer schedules that
 * alarm with an end time in wall-clock milliseconds. Only the jackpot action is handled, and
 * nothing is shown while the app is in the foreground.
 */
package com.evraro.caseopener3.receivers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evraro.caseopener3.R;

public class JackpotReceiver extends BaseReceiver {

    public static void startTimer(Context context, long endTime) {
        startTimer(context, endTime, JACKPOT_RECEIVER_INTENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(JACKPOT_RECEIVER_INTENT)) {
            // Returning here means no notification for this alarm at all, since this method does
            // not reschedule it.
            if (isAppRunning()) {
                return;
            }
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getStartActivityIntent(context), 0);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_notify_jackpot)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setColor(0xFFFFB400)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.jackpot_ready_notification));
            notifyPush(context, notificationBuilder, JACKPOT_NOTIFY_ID);
        }
    }
}
