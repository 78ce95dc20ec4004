package com.tallelia.tele7solitaire.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallelia.tele7solitaire.SolitaireApplication;

/*
 * RateAlgorithm decides when to call a pop-up to rate the app.
 * It has no UI elements.
 *
 * It uses SharedPreferences in the OptionsPreferencesFile.
 *
 * To understand its workflow, it is better understand the two SharedPreferences it uses:
 *   rate_last_show -> the unix timestamp of the last rate dialog shown
 *   automatic_shown -> the number of automatic dialog shown
 * */

public class RateAlgorithm {

    // File in which the options are stored.
    private static final String fileName = "OptionsPreferencesFile";


    /**
     * Handles cases when a player chooses to rate the app.
     * It doesn't decide if a popup should be shown or not
     *
     * @param ctx The interface of the app to fetch preferences.
     */
    public void handleDoneRate(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        // commit is synchronous, so the flag is written before refreshFlags runs.
        ed.putBoolean("rate_app", true);
        ed.commit();

        ((SolitaireApplication) ctx.getApplicationContext()).refreshFlags();
    }

    /**
     * Handles cases when a player refuses to rate the app.
     *
     * @param ctx The interface of the app to fetch preferences.
     */
    public void handleRefusedRate(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("refused_rate", true);
        ed.commit();
    }

    /**
     * Call this after each won game.
     *
     * @param ctx The interface of the app to fetch preferences.
     * @return TRUE if the pop up should show, false otherwise.
     */
    public boolean handleWonGame(Context ctx) {
        // Fetch preferences.
        SharedPreferences preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Once rate_app or refused_rate is set, every later prompt is suppressed.
        boolean rate_app = preferences.getBoolean("rate_app", false);
        boolean refused_rate = preferences.getBoolean("refused_rate", false);
        int nb_victories = preferences.getInt("victory_count", 0);
        long rate_last_show = preferences.getLong("rate_last_show", 0);
        // This is Unix time in seconds, matching the unit of rate_last_show.
        long now = System.currentTimeMillis() / 1000L;

        // Modify some preferences.
        SharedPreferences.Editor ed = preferences.edit();
        // The count is incremented before the checks, so the first win counts as 1. apply updates
        // the in-memory preferences at once, so getVictoryCount already sees the new value.
        ed.putInt("victory_count", ++nb_victories);
        ed.apply();

        // Examine the conditions to see if we should return true or false to show the pop up.
        boolean result;
        if (rate_app || refused_rate)
            result = false;
        else if (nb_victories == 1) {
            // The fixed prompts at wins 1, 5 and 8 do not count toward the automatic limit.
            saveLastPopupShownTime(preferences, false);
            result = true;
        } else if (nb_victories == 5) {
            saveLastPopupShownTime(preferences, false);
            result = true;
        } else if (nb_victories == 8) {
            saveLastPopupShownTime(preferences, false);
            result = true;
        } else if (nb_victories > 8) {
            // Both values are in seconds: 172800 = 2 × 24 × 3600. A stored -1 gives a huge
            // difference, so it passes this test and is caught by the next one.
            if (now - rate_last_show < 172800)//< 2 days
                result = false;
            else if (rate_last_show < 0)// automatic prompts exhausted
                result = false;
            else {
                // The call that marks the prompts exhausted shows none.
                result = preferences.getInt("automatic_shown", 0) < 2;
                saveLastPopupShownTime(preferences, true);
            }
        } else
            result = false;

        return result;
    }

    /**
     * @return how many times the player won a game
     */
    public int getVictoryCount(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getInt("victory_count", 0);
    }


    /**
     * Saves in the editor the current unix timestamp, as <b>rate_last_show</b>.
     *
     * @param preferences The fetched SharedPreferences to modify
     * @param automatic   Pass FALSE for the prompts shown at fixed victory counts
     */
    private void saveLastPopupShownTime(SharedPreferences preferences, boolean automatic) {
        SharedPreferences.Editor ed = preferences.edit();
        // Fixed prompts only refresh the timestamp.
        if (!automatic) {
            ed.putLong("rate_last_show", System.currentTimeMillis() / 1000L);
        } else {
            // automatic prompts are limited in number
            int automatic_count = preferences.getInt("automatic_shown", 0);
            // Two automatic prompts are counted. The call after that stores -1 instead, which
            // handleWonGame reads as prompts exhausted.
            if (automatic_count < 2) {
                ed.putInt("automatic_shown", ++automatic_count);
                ed.putLong("rate_last_show", System.currentTimeMillis() / 1000L);
            } else {
                // the user shall never be automatically prompted the rate popup again
                ed.putLong("rate_last_show", -1);
            }
        }
        ed.apply();
    }

    /**
     * @return TRUE this app has been rated by player, false otherwise.
     */
    public boolean hasRate(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getBoolean("rate_app", false);

    }
}
