/*
 * Robolectric tests of the ad placements, each starting from two counted games and an app first
 * opened two days ago, then checking which placements the ad kit was asked to show through
 * AATKit.getShowRequests(). One test walks through a new game, its restart and a win; the other
 * switches the profile's rules and premium one at a time and expects no request until every rule
 * lets the ad through.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.intentsoftware.addapptr.AATKit;
import com.tallelia.tele7solitaire.ads.AdsManager;
import com.tallelia.tele7solitaire.options.Options;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();

    /**
     * Clearing the recorded requests keeps one test's placements out of the next; the two counted
     * games and the back-dated first opening are the conditions the second test turns off one by
     * one.
     */
    @Before
    public void twoGamesPlayedSinceTwoDays() {
        AATKit.getShowRequests().clear();
        app.getStatsManager().countGame(app, false, true, false, 0, 60000, 10, 0);
        app.getStatsManager().countGame(app, false, true, false, 0, 60000, 10, 0);
        adsPrefs().putLong("first_app_opening", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();
    }

    @Test
    public void newGameRestartAndWinAskForTheirPlacements() {
        Intent newGame = new Intent(app, GameActivityPort.class).putExtra("modeChoice", 'N').putExtra("cardChoice", 1);
        GameActivityPort game = Robolectric.buildActivity(GameActivityPort.class, newGame).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        game.restartThisGame();
        // restartThisGame starts a new game activity instead of resetting this one, so the test
        // builds the started intent to reach the restarted game.
        game = Robolectric.buildActivity(GameActivityPort.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app.getRateAlgorithm().handleRefusedRate(app);
        Options.skipAnims(true);
        game.gameManager.handleWonGame();
        // One placement per step, in order: the new game, its restart and the win.
        assertEquals(Arrays.asList("AndroidSolitaireT7GameNew", "AndroidSolitaireT7GameStart", "AndroidSolitaireT7GameEnd"),
                AATKit.getShowRequests());
    }

    @Test
    public void eachProfileRuleAndPremiumHoldTheAdBack() throws Exception {
        // The profile's JSON is changed in place, so each put below takes effect on the next
        // showAd without reloading the configuration.
        JSONObject ads = app.getConfigManager().getProfile().getJSONObject("Ads").getJSONObject("default");
        long now = System.currentTimeMillis();
        ads.put("game_new", false);
        assertNoAdAsked();
        ads.put("game_new", true).put("min_played", 3);
        assertNoAdAsked();
        // A frequency of 60000 ms with the last ad stamped as just now means the interval has not
        // passed yet.
        ads.put("min_played", 2).getJSONObject("frequences").put("default", 60000);
        adsPrefs().putLong("time_since_last_ad", now).commit();
        assertNoAdAsked();
        ads.getJSONObject("frequences").put("default", 0);
        // With the frequency at 0, a first opening of just now is the only rule left that holds
        // the ad back.
        adsPrefs().putLong("first_app_opening", now).commit();
        assertNoAdAsked();
        adsPrefs().putLong("first_app_opening", now - TimeUnit.DAYS.toMillis(2)).commit();
        // premium writes the flag and then calls refreshFlags so the app rereads it before the
        // next showAd.
        premium(true);
        assertNoAdAsked();
        premium(false);
        // Every rule now passes: game_new on, two games played against min_played 2, no frequency,
        // first opening two days back and not premium.
        AdsManager.showAd(app, AdsManager.PlacementId.NEW_GAME);
        assertEquals(Arrays.asList("AndroidSolitaireT7GameNew"), AATKit.getShowRequests());
    }

    private void premium(boolean paid) {
        app.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("PREMIUM_KEY", paid).commit();
        app.refreshFlags();
    }

    private SharedPreferences.Editor adsPrefs() {
        return app.getSharedPreferences("ads_algo", Context.MODE_PRIVATE).edit();
    }

    /**
     * The recorded list must still be empty, which also shows none of the earlier checks added to
     * it.
     */
    private void assertNoAdAsked() {
        AdsManager.showAd(app, AdsManager.PlacementId.NEW_GAME);
        assertTrue(AATKit.getShowRequests().isEmpty());
    }
}
