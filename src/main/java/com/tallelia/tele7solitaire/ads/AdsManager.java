/*
 * Decides whether an ad may be shown at a named placement and, if so, shows it through AATKit. The
 * rules come from the "Ads" > "default" section of the config profile. They are a per-placement
 * on/off flag, a minimum number of played games, a minimum delay since the last shown ad, and an
 * optional per-day enable list indexed by whole days since first opening. The last-ad time and the
 * first-opening time are kept in the "ads_algo" preferences. Premium users, and any exception, get
 * false.
 */
package com.tallelia.tele7solitaire.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.intentsoftware.addapptr.AATKit;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsManager {

    public static final boolean DEBUG = false;

    private static final String LAST_AD = "time_since_last_ad";

    public enum PlacementId {
        NEW_GAME, RESTART, WON_GAME
    }

    /**
     * Returns the config key for a placement, which is also the analytics label; for example,
     * RESTART gives "game_start".
     */
    private static String getPlacementName(PlacementId which) {
        String name = "";
        switch(which) {

            case NEW_GAME :
                name = "game_new";
                break;

            case RESTART :
                name = "game_start";
                break;

            case WON_GAME :
                name = "game_end";
                break;

            default :
                break;
        }
        return name;
    }

    public static boolean showAd(Context ctx, PlacementId chosen) {
        if (((SolitaireApplication)ctx.getApplicationContext()).isPremium()) {
            return false;
        }
        boolean success;
        try {
            SharedPreferences saveFile = ctx.getSharedPreferences("ads_algo", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = saveFile.edit();
            // Defaults to 0 when no ad has been shown yet, so the delay check passes on the first
            // call.
            long lastAdShown = saveFile.getLong(LAST_AD, 0);
            long now = (new Date()).getTime();
            int played_games = ((SolitaireApplication)ctx.getApplicationContext()).getStatsManager().getTotalPlayedGames(ctx);
            // The first call records the current time as the first opening and stores it even if
            // no ad is shown afterwards.
            long firstOpening = saveFile.getLong("first_app_opening", -1);
            if (firstOpening < 0) {
                firstOpening = now;
                ed.putLong("first_app_opening", firstOpening);
                ed.apply();
            }
            // Whole days since first opening, truncated: 1000*60*60*24 ms is one day, so 2.5 days
            // after first opening gives 2.
            int played_days = (int) ((now-firstOpening) / (1000*60*60*24));
            JSONObject config = ((SolitaireApplication)ctx.getApplicationContext()).getConfigManager().getProfile();
            JSONObject adsConfig = config.getJSONObject("Ads").getJSONObject("default");

            if (!adsConfig.getBoolean(getPlacementName(chosen))) {
                return false;
            }
            if (played_games < adsConfig.getInt("min_played")) {
                return false;
            }
            JSONObject frequences = adsConfig.getJSONObject("frequences");
            if (frequences != null) {
                // Both times are milliseconds since the epoch, so the "default" frequency acts as
                // a minimum gap in milliseconds.
                if (now - lastAdShown < frequences.getInt("default")) {
                    return false;
                }
                JSONArray days = frequences.getJSONArray("days");
                if (days != null && days.length() > 0) {
                    // Day N uses entry N of "days"; once played_days reaches the array length, no
                    // per-day rule applies.
                    if (played_days < days.length()) {
                        JSONObject dayConfig = (JSONObject) days.get(played_days);
                        if (!dayConfig.getBoolean("enabled")) {
                            return false;
                        }
                    }
                }
            }
            int placement = ((SolitaireApplication) ctx.getApplicationContext()).getPlacementID(chosen);
            success = AATKit.showPlacement(placement);
            // Only a successful display resets the delay timer; a failed one is tracked as
            // not_displayed and leaves the stored time unchanged.
            if (success) {
                ed.putLong(LAST_AD, now);
                ed.apply();
                MyAnalytics.trackDetailedEvent("advertising", "displayed", getPlacementName(chosen));
            } else {
                MyAnalytics.trackDetailedEvent("advertising", "not_displayed", getPlacementName(chosen));
            }
        } catch (Exception e) {
            Log.e("ads", "Could not show an ad", e);
            return false;
        }
        return success;
    }
}
