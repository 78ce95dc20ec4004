/*
 * Holds the current appearance id for each DesignType in a map and stores it in the private
 * SharedPreferences file "full_appearance". load must run first because it creates the map: on the
 * first launch it writes the defaults and clears the "firstTime" flag, and later launches read the
 * saved ids back. The lock queries ask AppearanceDictionnary.isLocked about each stored id. Saving
 * a music id other than "none" also turns music on through Options.
 */
package com.tallelia.tele7solitaire.appearance;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.DesignType;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.LockType;
import com.tallelia.tele7solitaire.options.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppearanceProfile {
    private HashMap<DesignType, String> data;

    /**
     * Replaces any earlier map, so unsaved setElement or restoreState changes are lost.
     */
    public void load(Context ctx){
        data = new HashMap<>();
        SharedPreferences saveFile = ctx.getSharedPreferences("full_appearance", Context.MODE_PRIVATE);
        boolean firstTime = saveFile.getBoolean("firstTime", true);
        if (firstTime){
            loadDefault();
            saveToFile(saveFile);
        } else {
            loadFromFile(saveFile);
        }
    }
    private void loadDefault(){
        data.put(DesignType.CARD_BACK, "tele_7");
        data.put(DesignType.CARD_FRONT, "classic");
        data.put(DesignType.BACKGROUND_PATTERN, "tele7");
        data.put(DesignType.BACKGROUND_COLOR, "tele7");
        data.put(DesignType.MUSIC, "none");
    }
    private void loadFromFile(SharedPreferences saveFile){
        try {
            // Each fallback matches loadDefault, so a missing key gives the same value as a fresh
            // install.
            data.put(DesignType.CARD_BACK, saveFile.getString("cardBack", "tele_7"));
            data.put(DesignType.CARD_FRONT, saveFile.getString("cardFront", "classic"));
            data.put(DesignType.BACKGROUND_PATTERN, saveFile.getString("backPattern", "tele7"));
            data.put(DesignType.BACKGROUND_COLOR, saveFile.getString("backColor", "tele7"));
            data.put(DesignType.MUSIC, saveFile.getString("music", "none"));
        } catch (Exception e){
            Log.e("important", "Could not load appearance", e);
            // Overwrites any entries already read, so on failure the profile is all defaults.
            loadDefault(); // load default anyway in case of exception
        }

    }

    public void saveToFile(Context ctx){
        SharedPreferences saveFile = ctx.getSharedPreferences("full_appearance",
                Context.MODE_PRIVATE);
        saveToFile(saveFile);
        // Runs after the private saveToFile, which may already have called
        // Options.enableMusic(true).
        Options.save(ctx); // keeps the music a chosen sound turned on
    }

    private void saveToFile(SharedPreferences saveFile){
        try {
            // If no music entry is stored, get returns null and equals throws; the catch below
            // then logs it and nothing is written.
            if (!data.get(DesignType.MUSIC).equals("none")) {
                Options.enableMusic(true);
            }
            SharedPreferences.Editor ed = saveFile.edit();
            ed.putBoolean("firstTime", false);
            ed.putString("cardBack", data.get(DesignType.CARD_BACK));
            ed.putString("cardFront", data.get(DesignType.CARD_FRONT));
            ed.putString("backPattern", data.get(DesignType.BACKGROUND_PATTERN));
            ed.putString("backColor", data.get(DesignType.BACKGROUND_COLOR));
            ed.putString("music", data.get(DesignType.MUSIC));
            // commit writes synchronously on the calling thread; its boolean result is ignored.
            ed.commit();
        } catch (Exception e){
            Log.e("important", "Could not save chosen appearance", e);
        }
    }
    /**
     * Returns one entry per locked type, so kinds can repeat. PREMIUM entries go to the front and
     * other kinds keep the type order; unlocked types (null) are skipped.
     */
    public List<LockType> isLocked(){ // complete locked list
        ArrayList<LockType> lock = new ArrayList<>();
        LockType temp;
        for (DesignType type : DesignType.values()){
            temp = AppearanceDictionnary.isLocked(type, data.get(type));
            if (temp == LockType.PREMIUM){
                lock.add(0, temp); // it has the priority
            } else if (temp != null){
                lock.add(temp);
            }
        }
        return lock;
    }
    /**
     * Keeps the first non-premium locked type and its id, then stops at the first PREMIUM one, so
     * the map holds one or two entries, or none. For example, the card back "gold" gives
     * {CARD_BACK: "gold"}.
     */
    public HashMap<DesignType, String> whatIslocked(){
        HashMap<DesignType, String> locked = new HashMap<>();
        LockType temp;
        for (DesignType type : DesignType.values()){
            temp = AppearanceDictionnary.isLocked(type, data.get(type));
            if (temp == LockType.PREMIUM){
                locked.put(type, data.get(type));
                break; // it has the priority
            } else if (temp != null && locked.size() <= 0){
                locked.put(type, data.get(type));
            }
        }
        return locked;
    }

    public String getChoice(DesignType type){
        return data.get(type);
    }
    /**
     * Returns the internal map itself, so changes made by the caller change this profile.
     */
    public HashMap<DesignType, String> getChoices(){
        return data;
    }

    public void setElement(DesignType element, String value){
        data.put(element, value);
    }

    /**
     * Keeps the given map itself, not a copy; later saves write whatever it holds, and a map
     * without a MUSIC entry makes the private saveToFile skip the write.
     */
    public void restoreState(HashMap<DesignType, String> state){
        data = state;
    }
}
