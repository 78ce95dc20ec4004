/*
 * Sends analytics hits to one static Google Analytics tracker and attaches a fixed set of user
 * properties to each screen view and event as custom dimensions. start must run first: it creates
 * the tracker once and calls startSession. startSession fills the shared properties map from the
 * chosen appearance, player stats, smart-move count and options. Until then the tracker and map
 * are null, and the tracking calls catch the resulting NullPointerException, so nothing is sent.
 * With DEBUG set, no tracker is created and no hits are sent.
 */
package com.tallelia.tele7solitaire.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.stats.PlayerStats;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.appearance.AppearanceProfile;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.stats.StatsManager;

import java.util.HashMap;
import java.util.Map;

public abstract class MyAnalytics {
    private static boolean DEBUG = false;
    private static Tracker mGAtracker = null;
    private static Map<USER_PROPERTY, String> properties = null;

    /**
     * Each constant's value is its custom dimension index, 1 to 9, used both in setCustomDimension
     * and in the "cd" parameter name.
     */
    public enum USER_PROPERTY {

        options(1),
        card_back(2),
        card_front(3),
        background_color(4),
        background_pattern(5),
        sound(6),
        churn_probability(7),
        session_percentile(8),
        no_smart_move(9),
        ;

        private final int value;

        USER_PROPERTY(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the index as text, for example "3" for card_front, not the constant's name.
         */
        public String getName() {
            return String.valueOf(value);
        }
    }

    public static void start(Context ctx, String trackingAppID) {
        // The null check makes repeated calls do nothing, so the tracker and session properties
        // are built once per process.
        if (mGAtracker == null && !DEBUG) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
            mGAtracker = analytics.newTracker(trackingAppID);
            MyAnalytics.startSession(ctx);
        }
    }

    public static void trackScreen(String view) {
        if (!DEBUG) {
            try {
                mGAtracker.setScreenName(view);
                HitBuilders.ScreenViewBuilder screenEvent = new HitBuilders.ScreenViewBuilder();
                // Each stored property is sent with each hit, so values changed with
                // setUserProperty appear on later hits.
                for (Map.Entry<USER_PROPERTY, String> entry : properties.entrySet()) {
                    screenEvent.setCustomDimension(entry.getKey().getValue(), entry.getValue());
                }
                mGAtracker.send(screenEvent.build());
            } catch (NullPointerException e) {
            }
        }
    }

    public static void trackDetailedEvent(String category, String event, String label) {
        if (!DEBUG) {
            try {
                HitBuilders.EventBuilder gameEvent = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(event)
                        .setLabel(label);
                for (Map.Entry<USER_PROPERTY, String> entry : properties.entrySet()) {
                    gameEvent.setCustomDimension(entry.getKey().getValue(), entry.getValue());
                }
                mGAtracker.send(gameEvent.build());
            } catch (NullPointerException e) {
                Log.e("important","fuuuuuuuuu", e);
            }
        }
    }

    public static void trackDetailedEvent(String category, String event, String label, long value) {
        if (!DEBUG) {
            try {
                HitBuilders.EventBuilder gameEvent = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(event)
                        .setLabel(label)
                        .setValue(value);
                for (Map.Entry<USER_PROPERTY, String> entry : properties.entrySet()) {
                    gameEvent.setCustomDimension(entry.getKey().getValue(), entry.getValue());
                }
                mGAtracker.send(gameEvent.build());
            } catch (NullPointerException e) {
                Log.e("important","fuuuuuuuuu", e);
            }
        }
    }

    public static void startSession(Context context) {
        AppearanceProfile profile = ((SolitaireApplication)context.getApplicationContext()).getChosenAppearance();
        StatsManager statsManager = ((SolitaireApplication)context.getApplicationContext()).getStatsManager();
        PlayerStats playerStats = ((SolitaireApplication)context.getApplicationContext()).getPlayerStats();
        // Fractions are scaled to whole percentages by truncation, so 0.237 gives 23; without
        // player stats, both values default to 50.
        int churnProbability = (playerStats == null) ? 50 : (int)(playerStats.getChurnProbability()*100);
        int sessionPercentile = (playerStats == null) ? 50 : (int)(playerStats.getSessionPercentile()*100);

        // A fresh map replaces any previous one, so properties set before this call are dropped.
        properties = new HashMap<USER_PROPERTY, String>();

        setUserProperty(USER_PROPERTY.options, getOptionString());
        setUserProperty(USER_PROPERTY.card_back, profile.getChoice(AppearanceDictionnary.DesignType.CARD_BACK));
        setUserProperty(USER_PROPERTY.card_front, profile.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT));
        setUserProperty(USER_PROPERTY.background_color, profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
        setUserProperty(USER_PROPERTY.background_pattern, profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
        setUserProperty(USER_PROPERTY.sound, profile.getChoice(AppearanceDictionnary.DesignType.MUSIC));
        setUserProperty(USER_PROPERTY.churn_probability, "" + churnProbability);
        setUserProperty(USER_PROPERTY.session_percentile, "" + sessionPercentile);
        // Stored as "true" when fewer than 5 smart moves have ever been used; for example, 4 gives
        // "true" and 5 gives "false".
        setUserProperty(USER_PROPERTY.no_smart_move, "" + (statsManager.getAllTimeSmartMovesUsed(context) < 5));
    }

    /**
     * Stores the value for later hits, sets it as a "cd" parameter kept on the tracker for
     * following hits, and immediately sends an empty screen view carrying it.
     */
    public static void setUserProperty(USER_PROPERTY property, String value) {
        try {
            properties.put(property, value);
            if (!DEBUG) {
                mGAtracker.set("cd"+property.getValue(), value);
                mGAtracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (NullPointerException e) {
            Log.e("analytics","You suck", e);
        }
    }

    /**
     * Builds a compact flag string in which each option number maps to 1 when enabled and 0
     * otherwise; with only relax and sound on, it gives "{1:0,2:1,3:0,4:0,5:1,6:0,7:0}".
     */
    private static String getOptionString() {
        String s = "{";
        s += "1:" + (Options.isExpertModeEnabled() ? 1 : 0) + ",";
        s += "2:" + (Options.isRelaxModeEnabled() ? 1 : 0) + ",";
        s += "3:" + (Options.isWinningHandsEnabled() ? 1 : 0) + ",";
        s += "4:" + (Options.isMusicEnabled() ? 1 : 0) + ",";
        s += "5:" + (Options.isSoundEnabled() ? 1 : 0) + ",";
        s += "6:" + (Options.isRightHandedEnabled() ? 1 : 0) + ",";
        s += "7:" + (Options.areAnimSkipped() ? 1 : 0) + "}";
        return s;
    }
}
