/*
 * Two Robolectric tests of when the app asks for a rating. The first starts a real game activity,
 * wins it, and checks that the rating popup comes first. It then checks that the popup's rate
 * button opens the store page for this package, that the app then counts as kind (which unlocks
 * the gold back), and that the won-game popup follows. The second calls RateAlgorithm directly for
 * eleven wins. It collects the wins that ask, with the stored last-asking time moved back before
 * win 10.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.options.RateAlgorithm;
import com.tallelia.tele7solitaire.popups.RatePopup;
import com.tallelia.tele7solitaire.popups.WonGamePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();

    @Test
    public void theFirstWinAsksForARatingFirstAndRatingUnlocksTheGoldBack() {
        Intent newGame = new Intent(app, GameActivityPort.class).putExtra("modeChoice", 'N').putExtra("cardChoice", 1);
        GameActivityPort game = Robolectric.buildActivity(GameActivityPort.class, newGame).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Options.skipAnims(true);
        game.gameManager.handleWonGame();
        // getLatestDialog is the dialog shown most recently, so right after the win the rating
        // popup must be on top.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof RatePopup);

        popup.findViewById(R.id.popup_rate_btn_rate).performClick();
        // The rate button starts an activity whose data is the store's market URI for this app's
        // own package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());
        // The gold card back is locked behind a rating (AppearanceDictionnary); AppearanceActivity asks isKind.
        assertTrue(app.isKind());
        // The won-game popup shows after rating, so the rating popup comes before it rather than
        // in its place.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WonGamePopup);
    }

    @Test
    public void winsOneFiveAndEightAskThenAWinTwoDaysAfterTheLastAsking() {
        RateAlgorithm rate = app.getRateAlgorithm();
        SharedPreferences prefs = app.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE);
        List<Integer> asked = new ArrayList<>();
        for (int win = 1; win <= 11; win++) {
            if (win == 10) {
                // rate_last_show is held in seconds, so three days of seconds are taken off it.
                // The last asking (win 8) then lies more than two days back, so win 10 asks while
                // win 9, before the shift, does not.
                prefs.edit().putLong("rate_last_show", prefs.getLong("rate_last_show", 0) - TimeUnit.DAYS.toSeconds(3)).commit();
            }
            if (rate.handleWonGame(app)) {
                asked.add(win);
            }
        }
        // Win 11 does not ask, because win 10 has just asked again.
        assertEquals(Arrays.asList(1, 5, 8, 10), asked);
    }
}
