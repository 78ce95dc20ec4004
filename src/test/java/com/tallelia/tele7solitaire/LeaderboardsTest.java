/*
 * Checks that a game counted by the stats manager reaches its mode's leaderboard only after the
 * lobby has signed in. A Vegas three-card win is counted before any lobby exists and a lost game
 * is counted too short; only the win counted afterwards shows among the recorded best scores.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.tallelia.tele7solitaire.stats.StatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest {

    @Test
    public void aCountedGameGoesToItsModesLeaderboardOnceSignedIn() {
        SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        // The recorded scores are cleared and connecting is allowed, so only this test's
        // submissions remain.
        Games.Leaderboards.getBestScores().clear();
        GoogleApiClient.setConnectFailure(null);
        StatsManager stats = app.getStatsManager();
        // Counted before any lobby has signed in, so this 90 never reaches the leaderboard.
        stats.countGame(app, true, false, true, 90, 60000, 100, 0);
        // Building the lobby connects the client, and the idle lets the connection finish.
        Robolectric.buildActivity(LobbyActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // A game lost in under 30 s is not counted.
        stats.countGame(app, true, false, false, 80, 20000, 30, 0);
        stats.countGame(app, true, false, true, 61, 60000, 100, 0);
        // Only the 61 from the win counted after sign-in is recorded, under the Vegas three-card
        // board.
        assertEquals(Collections.singletonMap("leaderboard_vegas_3_cards", 61L), Games.Leaderboards.getBestScores());
    }
}
