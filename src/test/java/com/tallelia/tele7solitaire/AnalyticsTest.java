/*
 * Robolectric test that opens the lobby and then a Vegas three-card game and checks the hits
 * recorded by Tracker.getSentHits(): every hit carries the cd1 dimension, and the hits with a
 * screen name come in the order home screen, new-game event, game screen.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void theLobbyAndANewGameSendTheirScreensAndEvent() {
        Tracker.getSentHits().clear();
        Robolectric.buildActivity(LobbyActivity.class).setup();
        Intent newGame = new Intent(RuntimeEnvironment.getApplication(), GameActivityPort.class)
                .putExtra("modeChoice", 'V').putExtra("cardChoice", 3);
        Robolectric.buildActivity(GameActivityPort.class, newGame).setup();
        List<String> sent = new ArrayList<>();
        for (Map<String, String> hit : Tracker.getSentHits()) {
            // cd1 must be seven digit:flag pairs in braces, the first keyed 1 and each flag 0 or
            // 1, for example {1:0,2:1,3:0,4:0,5:1,6:0,7:0}.
            assertTrue(hit.get("cd1").matches("\\{1:[01](,\\d:[01]){6}\\}"));
            // The first start's session sends each user property with an empty screen view.
            if (hit.get("screenName") != null) {
                // Events are reduced to category/action and screen views to their screen name, so
                // one list checks both kinds and their order.
                sent.add("event".equals(hit.get("hitType")) ? hit.get("category") + "/" + hit.get("action")
                        : "screen " + hit.get("screenName"));
            }
        }
        assertEquals(Arrays.asList("screen Home", "game/new_game", "screen Game Vegas Three Cards"), sent);
    }
}
