/*
 * Turns an incoming broadcast into a tapped-to-open notification that launches
 * SplashscreenActivity. The intent's NOTIF_ID extra serves as both the PendingIntent request code
 * and the notification id, and its NOTIF_DAYS extra picks the message text. The builder calls
 * differ by API level only in accent color and in the final build method.
 */
package com.tallelia.tele7solitaire;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int notif_id = intent.getIntExtra("NOTIF_ID",0);
        // When the extra is absent, 15 matches no case below, so the default NOTIF_1 text is
        // shown.
        int notif_days = intent.getIntExtra("NOTIF_DAYS",15);

        String titleNotification = "Solitaire";
        String subjectNotification;

        // Only exactly 30 or 60 pick another text; any other value, such as 45, falls to NOTIF_1.
        switch(notif_days) {
            case 30 :
                subjectNotification = context.getString(R.string.NOTIF_2);
                break;
            case 60 :
                subjectNotification = context.getString(R.string.NOTIF_3);
                break;
            default : subjectNotification = context.getString(R.string.NOTIF_1);
                break;
        }

        Intent notificationIntent = new Intent(context, SplashscreenActivity.class);
        notificationIntent.putExtra("NOTIF_ID",notif_id);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using notif_id as request code keeps different ids as separate PendingIntents, while
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // setColor exists only from Lollipop, so older branches omit the accent color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            notification = new Notification.Builder(context)
                    .setContentTitle(titleNotification)
                    .setContentText(subjectNotification)
                    .setColor(Color.argb(255,0,196,148))
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).build();

        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            notification = new Notification.Builder(context)
                    .setContentTitle(titleNotification)
                    .setContentText(subjectNotification)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).build();

        } else {

            // build() was added in Jelly Bean; earlier versions must call the older
            // getNotification().
            notification = new Notification.Builder(context)
                    .setContentTitle(titleNotification)
                    .setContentText(subjectNotification)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).getNotification();

        }

        // Posting again with the same id replaces the shown notification instead of adding
        // another.
        notificationManager.notify(notif_id, notification);
    }
}
