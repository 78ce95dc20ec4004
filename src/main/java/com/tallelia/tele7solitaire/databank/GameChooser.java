/*
 * Picks a deal for a new game from the games database, or fetches one deal by its id. chooseGame
 * reads a completion-percentage window from the application's configuration profile, queries the
 * rows that match card count, mode and that window, and picks one row at random. Both methods open
 * the database helper before querying. Both close the cursor and the helper before returning a
 * string of the form id + "/" + deck.
 */
package com.tallelia.tele7solitaire.databank;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.options.Options;

import org.json.JSONObject;

public class GameChooser {
    public static String chooseGame(Context ctx, boolean isVegas, boolean isOneCard) {
        Log.d("important", "Asked to choose a game " + isVegas + " / " + isOneCard);
        DataAdapter mDbHelper = new DataAdapter(ctx);
        mDbHelper.createDatabase(ctx);
        mDbHelper.open();

        // These defaults give a 30 to 70 window when the profile lookup below throws. Any
        // exception stops the rest of the block, so if "min" was read but reading "max" fails, min
        // keeps the configured value and max stays 70.
        int minCompletion = 30;
        int maxCompletion = 70;
        try {
            JSONObject profile = ((SolitaireApplication)ctx.getApplicationContext()).getConfigManager().getProfile();
            JSONObject games = profile.getJSONObject("Games");
            JSONObject gamesSettings = games.getJSONObject("settings");

            if (isVegas) {
                JSONObject vegasSettings = gamesSettings.getJSONObject("vegas_" + (isOneCard ? "1" : "3"));
                minCompletion = vegasSettings.getJSONObject("default").getInt("min");
                maxCompletion = vegasSettings.getJSONObject("default").getInt("max");

            } else {
                // Outside Vegas mode, the winning-hands option replaces the per-draw settings:
                // "winning_deal" gives one window for both 1-card and 3-card draws.
                if (Options.isWinningHandsEnabled()) {
                    JSONObject normalSettings = gamesSettings.getJSONObject("winning_deal");
                    minCompletion = normalSettings.getJSONObject("default").getInt("min");
                    maxCompletion = normalSettings.getJSONObject("default").getInt("max");
                } else {
                    JSONObject normalSettings = gamesSettings.getJSONObject("normal_" + (isOneCard ? "1" : "3"));
                    minCompletion = normalSettings.getJSONObject("default").getInt("min");
                    maxCompletion = normalSettings.getJSONObject("default").getInt("max");
                }
            }

        } catch (Exception e) {
            Log.e("important", "Could not read config file", e);
        }

        // The card count is compared as a quoted string; mode is "vegas" or "normal". The percent
        // bounds are inclusive on both ends.
        String cardCount = String.valueOf(isOneCard ? 1 : 3);
        String mode = isVegas ? "vegas" : "normal";
        Cursor possibleGames = mDbHelper.getResultData("SELECT * FROM games WHERE cards = '" + cardCount +
                "' AND mode = '" + mode +
                "' AND percent >= " + minCompletion +
                " AND percent <= " + maxCompletion);
        int nbGames = possibleGames.getCount();
        Log.d("important", "Request (" + (isVegas ? 'V' : 'N') + " ; " + (isOneCard ? 1 : 3) +
                "), completion between " + minCompletion + " and " + maxCompletion + ", gave " + nbGames + " games");
        // Math.random() is in [0,1), so ind runs from 0 to nbGames-1. For example, with 5 rows a
        // draw of 0.99 gives floor(4.95) = 4, the last row.
        int ind = (int)Math.floor(Math.random()*nbGames);
        possibleGames.moveToPosition(ind);
        String game = possibleGames.getString(possibleGames.getColumnIndex("deck"));
        int id = possibleGames.getInt(possibleGames.getColumnIndex("id"));
        // The row id is put in front of the deck column, so a row with id 42 gives "42/" followed
        // by its deck string.
        game = id + "/" + game;

        Log.d("important", "Chose game "+ id + " : " + game);
        possibleGames.close();
        mDbHelper.close();
        return game;
    }

    /**
     * Looks up a single deal by its id and returns it in the same "id/deck" form as chooseGame,
     * opening and closing the helper the same way.
     */
    public static String getThisGame(Context ctx, int gameID) {
        DataAdapter mDbHelper = new DataAdapter(ctx);
        mDbHelper.createDatabase(ctx);
        mDbHelper.open();

        Log.d("important", "Asking game " + gameID);
        Cursor possibleGames = mDbHelper.getResultData("SELECT * FROM games WHERE id = '" + gameID + "'");
        String game = possibleGames.getString(possibleGames.getColumnIndex("deck"));
        int id = possibleGames.getInt(possibleGames.getColumnIndex("id"));
        game = id + "/" + game;

        Log.d("important", "Chose game "+ id + " : " + game);
        possibleGames.close();
        mDbHelper.close();
        return game;
    }
}
