/*
 * Follows one reminder from scheduling to analytics. Setting up SplashscreenActivity must leave
 * alarms at 15, 30 and 60 days, and firing the 30-day alarm must post NotifManager.secondNotifID
 * with the NOTIF_2 text. Tapping the notification starts an activity whose intent, replayed
 * through a new splash screen, must carry analytics "30" on to the lobby. LobbyActivity must then
 * send notifications/click/30 through the stub Tracker. Robolectric shadows stand in for the
 * alarm, notification and activity services, and the main looper is idled by hand wherever work is
 * posted to it.
 */
package com.tallelia.tele7solitaire.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;
import com.tallelia.tele7solitaire.LobbyActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void splashSchedulesThreeRemindersAndATappedOneIsReportedByTheLobby() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // The TreeMap sorts the day counts, so the comparison below holds whatever order the
        // alarms were scheduled in.
        Map<Long, ScheduledAlarm> byDays = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms) {
            // Rounding to whole days absorbs the time between taking now and scheduling; a trigger
            // 30 days plus 50 ms ahead gives 2,592,000,050 / 86,400,000 ≈ 30.0000006, which rounds
            // to 30.
            byDays.put(Math.round((alarm.getTriggerAtMs() - now) / (double) TimeUnit.DAYS.toMillis(1)), alarm);
        }
        assertEquals(Arrays.asList(15L, 30L, 60L), new ArrayList<>(byDays.keySet()));

        // Idling the main looper lets whatever the fired alarm triggers run before the
        // notification is looked up.
        byDays.get(30L).operation.send();
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotifManager.secondNotifID);
        assertEquals(app.getString(R.string.NOTIF_2), shadowOf(notification).getContentText());

        // Drops the activities started so far, so the next one read is the one the tap starts.
        shadowOf(app).clearNextStartedActivities();
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(SplashscreenActivity.class, tapped).setup();
        // Moves the main looper clock 400 ms ahead, so anything the splash screen posts with a
        // shorter delay runs before the next started activity is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent toLobby = shadowOf(app).getNextStartedActivity();
        assertEquals("30", toLobby.getStringExtra("analytics"));

        // The Tracker stub's hit list is static and shared by all trackers, so it is cleared here
        // to keep only the lobby's hits.
        Tracker.getSentHits().clear();
        Robolectric.buildActivity(LobbyActivity.class, toLobby).setup();
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : Tracker.getSentHits()) {
            // Keys follow the EventBuilder stub; a hit lacking one gives the text null at that
            // place, for example screen views.
            events.add(hit.get("category") + "/" + hit.get("action") + "/" + hit.get("label"));
        }
        assertTrue(events.contains("notifications/click/30"));
    }
}
