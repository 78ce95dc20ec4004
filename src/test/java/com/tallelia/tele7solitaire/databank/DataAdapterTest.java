/*
 * With winning hands enabled, a deal is drawn for oneCard true and then false. Each deal must hold
 * 52 distinct cards after the '/', and its leading id must fetch back the same string.
 */
package com.tallelia.tele7solitaire.databank;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tallelia.tele7solitaire.options.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** What the game screen's dealing test leaves: the winning-deals band, and a deal asked by its id. */
@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

    @Test
    public void theWinningDealsBandGivesWholeDealsThatTheirIdGivesAgain() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The option is set through a static call, so it stays on for both loop passes.
        Options.enableWinningHands(true);
        for (boolean oneCard : new boolean[]{true, false}) {
            String deal = GameChooser.chooseGame(ctx, false, oneCard);
            // A set of the ';'-separated cards reaches 52 only if there are no repeats; one
            // duplicated card drops it to 51.
            assertEquals(52, new HashSet<>(Arrays.asList(deal.split("/")[1].split(";"))).size());
            assertEquals(deal, GameChooser.getThisGame(ctx, Integer.parseInt(deal.split("/")[0])));
        }
    }
}
