package com.tallelia.tele7solitaire.saves;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * One saved game per mode and draw (Normal/Vegas x 1/3 cards), each the whole GameSave as one
 * JSON string in the "saves" preferences.
 */
public class FileManager {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("saves", Context.MODE_PRIVATE);
    }

    /**
     * For example "V1" for Vegas one-card, "N3" for normal three-card.
     */
    private static String slot(boolean vegas, boolean oneCard) {
        return (vegas ? "V" : "N") + (oneCard ? "1" : "3");
    }

    public static boolean hasSave(Context ctx, boolean vegas, boolean oneCard) {
        return prefs(ctx).contains(slot(vegas, oneCard));
    }

    /**
     * Returns null when the slot is empty.
     */
    public static GameSave readSave(Context ctx, boolean vegas, boolean oneCard) {
        String json = prefs(ctx).getString(slot(vegas, oneCard), null);
        return json == null ? null : new Gson().fromJson(json, GameSave.class);
    }

    public static void writeSave(Context ctx, GameSave save) {
        prefs(ctx).edit().putString(slot(save.getVegas(), save.getOneCard()), new Gson().toJson(save)).apply();
    }

    public static void eraseSave(Context ctx, boolean vegas, boolean oneCard) {
        prefs(ctx).edit().remove(slot(vegas, oneCard)).apply();
    }
}
