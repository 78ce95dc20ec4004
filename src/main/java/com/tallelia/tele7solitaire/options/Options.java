/*
 * Process-wide store for seven game settings kept in static fields and saved as one JSON string
 * under key "settings" in the "rules" preferences file. Until load runs, every getter returns
 * false. On first run load applies the defaults and writes them back; on unreadable or incomplete
 * JSON it falls back to the defaults without saving. Setters change only memory, so save must be
 * called for a choice to persist.
 */
package com.tallelia.tele7solitaire.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class Options {

    private static boolean expertMode;
    private static boolean relaxMode;
    private static boolean winningHands;
    private static boolean sound;
    private static boolean music;
    private static boolean rightHanded;
    private static boolean skippedAnims;

    public static void load(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("rules", Context.MODE_PRIVATE);
        String prevRules = pref.getString("settings", "");
        // A missing key returns the default given, so first launch takes this branch.
        if (prevRules.length() <= 0) {
            loadDefault();
            save(ctx);
        } else {
            try {
                // getBoolean throws when a key is missing or not a boolean, so one bad field
                // discards the whole record and loadDefault overwrites any fields already set.
                JSONObject rules = new JSONObject(prevRules);
                enableExpertMode(rules.getBoolean("expertMode"));
                enableRelaxMode(rules.getBoolean("relaxMode"));
                enableWinningHands(rules.getBoolean("winningHands"));
                enableMusic(rules.getBoolean("music"));
                // The stored key is "sounds", matching what save writes.
                enableSound(rules.getBoolean("sounds"));
                enableRightHanded(rules.getBoolean("rightHanded"));
                skipAnims(rules.getBoolean("skipAnims"));
            } catch (Exception e) {
                Log.e("important", "Could not load chosen rules", e);
                loadDefault();
            }
        }
    }

    /**
     * Music, sound and right-handed play start on; expert, relax, winning hands and animation
     * skipping start off.
     */
    private static void loadDefault() {
        enableExpertMode(false);
        enableRelaxMode(false);
        enableWinningHands(false);
        enableMusic(true);
        enableSound(true);
        enableRightHanded(true);
        skipAnims(false);
    }

    public static void save(Context ctx) {
        JSONObject rules = new JSONObject();
        try {
            rules.put("expertMode",expertMode);
            rules.put("relaxMode",relaxMode);
            rules.put("winningHands",winningHands);
            rules.put("music",music);
            rules.put("sounds",sound);
            rules.put("rightHanded",rightHanded);
            rules.put("skipAnims",skippedAnims);
            // The same file that load reads.
            SharedPreferences preferences = ctx.getSharedPreferences("rules", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("settings", rules.toString());
            // commit writes synchronously, so the new value is stored before save returns and a
            // following load reads it.
            ed.commit();
        } catch (Exception e) {
            Log.e("important", "Could not save chosen rules", e);
        }
    }


    public static void enableExpertMode(boolean expertMode) {
        Options.expertMode = expertMode;
    }
    public static boolean isExpertModeEnabled() {
        return expertMode;
    }

    public static void enableRelaxMode(boolean relaxMode) {
        Options.relaxMode = relaxMode;
    }
    public static boolean isRelaxModeEnabled() {
        return relaxMode;
    }

    public static void enableWinningHands(boolean winningHands) {
        Options.winningHands = winningHands;
    }
    public static boolean isWinningHandsEnabled() {
        return winningHands;
    }

    public static void enableSound(boolean enable) {
        Options.sound = enable;
    }
    public static boolean isSoundEnabled() {
        return sound;
    }

    public static void enableMusic(boolean enable) {
        Options.music = enable;
    }
    public static boolean isMusicEnabled() {
        return music;
    }

    public static void enableRightHanded(boolean enable) {
        rightHanded = enable;
    }
    public static boolean isRightHandedEnabled() {
        return rightHanded;
    }

    public static void skipAnims(boolean enable) {
        skippedAnims = enable;
    }
    public static boolean areAnimSkipped() {
        return skippedAnims;
    }
}
