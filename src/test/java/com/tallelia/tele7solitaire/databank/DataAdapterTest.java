package com.tallelia.tele7solitaire.databank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.tallelia.tele7solitaire.configuration.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

    /** Asks as GameChooser does, for every band of the default profile. */
    @Test
    public void everyBandOfTheDefaultProfileGivesWholeDeals() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataAdapter db = new DataAdapter(ctx);
        db.createDatabase(ctx);
        db.open();
        Set<String> allCards = new HashSet<>();
        for (int color = 1; color <= 4; color++)
            for (int value = 1; value <= 13; value++)
                allCards.add(value + "" + color);

        JSONObject settings = new ConfigManager().getProfile().getJSONObject("Games").getJSONObject("settings");
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject band = settings.getJSONObject(key).getJSONObject("default");
            String mode = key.startsWith("vegas") ? "vegas" : "normal";
            for (String cards : key.endsWith("_1") ? new String[]{"1"} : key.endsWith("_3") ? new String[]{"3"} : new String[]{"1", "3"}) {
                Cursor games = db.getResultData("SELECT * FROM games WHERE cards = '" + cards + "' AND mode = '" + mode +
                        "' AND percent >= " + band.getInt("min") + " AND percent <= " + band.getInt("max"));
                assertTrue(key + " " + cards, games.getCount() >= 3);
                games.moveToPosition(games.getCount() - 1);
                String[] deck = games.getString(games.getColumnIndex("deck")).split(";");
                assertEquals(52, deck.length);
                assertEquals(allCards, new HashSet<>(Arrays.asList(deck)));
                games.close();
            }
        }

        // getThisGame reads the row without moving the cursor.
        Cursor game = db.getResultData("SELECT * FROM games WHERE id = '" + 57 + "'");
        assertEquals(57, game.getInt(game.getColumnIndex("id")));
        db.close();
    }
}
