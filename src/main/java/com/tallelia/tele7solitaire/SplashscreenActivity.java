/*
 * Shows a brief full-screen, portrait-locked launch screen, then opens LobbyActivity and closes
 * itself. When it is launched with a NOTIF_ID extra, the matching notification becomes a label
 * that is passed to the lobby as an "analytics" extra. onCreate sets that label in
 * notifAnalyticsString and the delayed runnable reads it, so the field is the only state the two
 * share.
 */
package com.tallelia.tele7solitaire;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tallelia.tele7solitaire.notifications.NotifManager;

public class SplashscreenActivity extends AppCompatActivity {
    private String notifAnalyticsString = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSystemUiVisibilityMode();
        // Reapplies the hidden-bar flags whenever the system UI visibility changes, so the bars
        // are hidden again after the system shows them.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                // getInt yields 0 when the key is absent; an ID matching none of the three
                // notification IDs leaves time at 0, so no label is set.
                int notifID = getIntent().getExtras().getInt("NOTIF_ID");
                int time = 0;
                switch (notifID) {
                    case NotifManager.firstNotifID :
                        time = 1;
                        break;
                    case NotifManager.secondNotifID :
                        time = 2;
                        break;
                    case NotifManager.thirdNotifID :
                        time = 3;
                        break;
                    default :
                        break;
                }
                if (time > 0) {
                    // Maps 1 to "15", 2 to "30" and 3 to "60"; for example, the second
                    // notification ID gives time 2 and the label "30".
                    notifAnalyticsString = "" + (time == 1 ? 15 : time == 2 ? 30 : 60);
                }
            }
        }

        ((SolitaireApplication)getApplication()).getNotificationManager().checkNotifs(this);

        // After 400 milliseconds on the thread that created the Handler, this starts the lobby and
        // finishes this activity, so Back from the lobby does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent intent = new Intent(getApplicationContext(), LobbyActivity.class);
                if (notifAnalyticsString != null) {
                    intent.putExtra("analytics", notifAnalyticsString);
                }
                startActivity(intent);
                finish();
            }
        }, 400);
    }

    View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        return decorView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSystemUiVisibilityMode();
    }


}
