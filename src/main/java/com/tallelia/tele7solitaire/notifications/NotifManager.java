/*
 * Schedules three wake-up alarms, 15, 30 and 60 days after the call, each firing a broadcast with
 * the DISPLAY_NOTIFICATION action that carries its notification ID and day count; checkNotifs
 * calls sendNotif once per delay, and the class keeps no state.
 */
package com.tallelia.tele7solitaire.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NotifManager {

    public static final int firstNotifID = 3912;
    public static final int secondNotifID = 6135;
    public static final int thirdNotifID = 9210;

    public NotifManager(Context ctx) {

    }

    public void checkNotifs(Context ctx) {
        sendNotif(ctx, 15);
        sendNotif(ctx, 30);
        sendNotif(ctx, 60);
    }

    private void sendNotif(Context ctx, int days) {

        // Any day count other than 30 or 60, including 15, keeps the first ID.
        int notifID = firstNotifID;
        switch (days) {
            case 30:
                notifID = secondNotifID;
                break;
            case 60:
                notifID = thirdNotifID;
                break;
        }
        // 15 days gives 1,296,000 seconds and 60 days gives 5,184,000, well inside int range.
        int delay = days * 24 * 60 * 60;// notify after X days (in seconds)

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("NOTIF_ID", notifID);
        notificationIntent.putExtra("NOTIF_DAYS", days);
        // The ID is also the request code, so repeated calls rebuild the same PendingIntent and
        // set replaces that alarm instead of adding another.
        PendingIntent broadcast = PendingIntent.getBroadcast(ctx, notifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, delay);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
    }
}
