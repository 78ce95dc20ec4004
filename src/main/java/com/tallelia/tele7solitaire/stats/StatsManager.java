/*
 * Keeps solitaire statistics in SharedPreferences: one file per mode pair (Vegas or normal, one or
 * three cards) plus a global file for values shared by every mode. countGame reads the current
 * totals, writes the updated values through editors and submits the score to a Google Play Games
 * leaderboard when a client is connected. The stats screen reads the same files through
 * getModeFile and the public key constants. resetVegasScore clears the running Vegas score in both
 * Vegas files.
 */
package com.tallelia.tele7solitaire.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;

public class StatsManager {

    public static String CURRENT_VEGAS_SCORE_KEY = "currentScore"; //(in Vegas mode only)
    public static String TOTAL_GAMES_KEY = "allGames";
    public static String TOTAL_WON_GAMES_KEY = "allWonGames";
    public static String BEST_SCORE_KEY = "bestScore";
    public static String PLAYED_TIME_KEY = "gameTime";
    public static String BEST_GAME_TIME_KEY = "bestTime"; //(min)
    public static String TOTAL_PLAYED_MOVES_KEY = "totalMoves"; //(in won games only)
    public static String BEST_GAME_MOVES_KEY = "bestMoves"; //min
    public static String WORST_GAME_MOVES_KEY = "worstMoves"; //max
    public static String ALL_TIME_SMART_MOVES = "allTimeSmartMoves";

    public StatsManager(Context context) {
    }

    /**
     * File names combine the two flags, e.g. Vegas with three cards gives "stats_V_3" and normal
     * one-card gives "stats_N_1", so the four mode pairs never share counters.
     */
    public SharedPreferences getModeFile(Context context, boolean vegasMode, boolean oneCardMode) {
        return context.getSharedPreferences("stats_" + (vegasMode ? "V" : "N") + "_" + (oneCardMode ? "1" : "3"), Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobalFile(Context context){
        return context.getSharedPreferences("stats_global", Context.MODE_PRIVATE);
    }

    public void countGame(Context context, boolean vegasMode, boolean oneCardMode, boolean isGameWon, int score, long gameTime, int moves, int smartMoves) {
        boolean countGame = true;
        // A lost game lasting under 30 seconds is dropped entirely: no counter, time or
        // leaderboard submission changes. Won games are counted whatever their length.
        if (!isGameWon) {

            if (gameTime < DateUtils.SECOND_IN_MILLIS * 30) {
                countGame = false;
            }
        }

        if (countGame) {
            SharedPreferences saveFile = getModeFile(context, vegasMode, oneCardMode);
            SharedPreferences.Editor ed = saveFile.edit();
            SharedPreferences globalSaveFile = getGlobalFile(context);
            SharedPreferences.Editor globalEd = globalSaveFile.edit();
            int currentPlayedGames = saveFile.getInt(TOTAL_GAMES_KEY, 0);
            int currentWonGames = saveFile.getInt(TOTAL_WON_GAMES_KEY, 0);
            int allTimeSmartMoves = globalSaveFile.getInt(ALL_TIME_SMART_MOVES, 0);

            if(vegasMode){
                ed.putInt(CURRENT_VEGAS_SCORE_KEY, score); //careful ! not += score !
            }

            globalEd.putInt(ALL_TIME_SMART_MOVES, allTimeSmartMoves + smartMoves);
            ed.putInt(TOTAL_GAMES_KEY, currentPlayedGames + 1);
            long currentPlayedTime = saveFile.getLong(PLAYED_TIME_KEY, 0);
            // Played time includes lost games, while the move totals below only include won ones.
            ed.putLong(PLAYED_TIME_KEY, currentPlayedTime + gameTime);

            if(isGameWon){

                ed.putInt(TOTAL_WON_GAMES_KEY, currentWonGames + 1);

                int bestScore = saveFile.getInt(BEST_SCORE_KEY, 0);
                if(score > bestScore){
                    ed.putInt(BEST_SCORE_KEY, score);
                }

                // The Long.MAX_VALUE default here and Integer.MAX_VALUE for best moves make the
                // first won game always set the record; the worst-moves default of 0 does the same
                // for any positive move count.
                long currentBestTime = saveFile.getLong(BEST_GAME_TIME_KEY, Long.MAX_VALUE);
                if(gameTime < currentBestTime){
                    ed.putLong(BEST_GAME_TIME_KEY, gameTime);
                }

                int currentPlayedMoves = saveFile.getInt(TOTAL_PLAYED_MOVES_KEY, 0);
                int bestGameMoves = saveFile.getInt(BEST_GAME_MOVES_KEY, Integer.MAX_VALUE);
                int worstGameMoves = saveFile.getInt(WORST_GAME_MOVES_KEY, 0);
                ed.putInt(TOTAL_PLAYED_MOVES_KEY, currentPlayedMoves + moves);

                if(moves < bestGameMoves){
                    ed.putInt(BEST_GAME_MOVES_KEY, moves);
                }
                if(moves > worstGameMoves){
                    ed.putInt(WORST_GAME_MOVES_KEY, moves);
                }
            }
            // Both editors are applied only after all puts, so each file receives its updates
            // together; apply writes to disk asynchronously.
            ed.apply();
            globalEd.apply();

            // The leaderboard is picked from the same mode flags and receives the game's score
            // whether or not it was won; without a connected client nothing is submitted.
            GoogleApiClient googleApiClient = ((SolitaireApplication) context.getApplicationContext()).getGoogleApiClient();
            if(googleApiClient != null && googleApiClient.isConnected()){
                Games.Leaderboards.submitScore(googleApiClient, chooseLeaderboardID(context, vegasMode, oneCardMode), score);
            }
        }
    }

    public int getTotalPlayedGames(Context context){
        int total = 0;
        // i runs from 0 to 3: i < 2 picks Vegas and even i picks one card, so the loop reads V_1,
        // V_3, N_1 and N_3 once each.
        for(int i = 0; i < 4; i++){
            SharedPreferences saveFile = getModeFile(context, i < 2, i%2 == 0);
            total +=saveFile.getInt(TOTAL_GAMES_KEY, 0);
        }
        return total;
    }

    public int getAllTimeSmartMovesUsed(Context context){
        SharedPreferences globalSaveFile = getGlobalFile(context);
        return globalSaveFile.getInt(ALL_TIME_SMART_MOVES, 0);
    }

    private String chooseLeaderboardID(Context context, boolean vegasMode, boolean oneCardMode){
        return vegasMode ? oneCardMode ? context.getString(R.string.leaderboard_high_score_vegas_1_card) : context.getString(R.string.leaderboard_high_score_vegas_3_cards)
                : oneCardMode ? context.getString(R.string.leaderboard_high_score_normal_1_card) : context.getString(R.string.leaderboard_high_score_normal_3_cards);
    }

    /**
     * Only the current Vegas score is reset; totals, records and times in the Vegas files stay.
     */
    public void resetVegasScore(Context context){
        SharedPreferences vegasOneFile = getModeFile(context, true, true);
        SharedPreferences vegasThreeFile = getModeFile(context, true, false);
        SharedPreferences.Editor edOne = vegasOneFile.edit();
        SharedPreferences.Editor edThree = vegasThreeFile.edit();

        edOne.putInt(CURRENT_VEGAS_SCORE_KEY, 0);
        edThree.putInt(CURRENT_VEGAS_SCORE_KEY, 0);
        edOne.apply();
        edThree.apply();
    }
}
