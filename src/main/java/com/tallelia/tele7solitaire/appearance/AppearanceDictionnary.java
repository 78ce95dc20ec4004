/*
 * Maps appearance choices (card backs, card fronts, background colors, background patterns and
 * music) between short string ids and the resource names, color strings, thumbnails and lock kinds
 * used elsewhere. getAvailableElementsForType lists the ids offered for each design type, with
 * card backs split by category. isLocked, getResource, getThumbnail and getWinPicture each branch
 * on the DesignType and call a private per-type lookup that switches on the id string, where null
 * means no lock, no asset or no match. getRandomProfile draws one offered id for every type.
 */
package com.tallelia.tele7solitaire.appearance;

import android.content.Context;

import com.tallelia.tele7solitaire.R;

import java.util.HashMap;

public class AppearanceDictionnary {
    public enum DesignType {
        CARD_BACK, CARD_FRONT, BACKGROUND_COLOR, BACKGROUND_PATTERN, MUSIC;

        /**
         * Unknown codes, negative ones included, fall through to CARD_BACK, so the method never
         * fails; for example 7 gives CARD_BACK.
         */
        public static DesignType fromInt(int designType) {
            switch (designType) {
                case 1:
                    return CARD_FRONT;
                case 2:
                    return BACKGROUND_COLOR;
                case 3:
                    return BACKGROUND_PATTERN;
                case 4:
                    return MUSIC;
                case 0:
                default:
                    return CARD_BACK;
            }
        }

        /**
         * Inverse of fromInt for codes 0 to 4; for every constant, fromInt(getID(t)) returns t. A
         * null argument throws NullPointerException, as with any switch on an enum.
         */
        public static int getID(DesignType designType) {
            switch (designType) {
                case CARD_BACK:
                default:
                    return 0;
                case CARD_FRONT:
                    return 1;
                case BACKGROUND_COLOR:
                    return 2;
                case BACKGROUND_PATTERN:
                    return 3;
                case MUSIC:
                    return 4;
            }
        }
    }

    public enum CardBackCategory {
        ANIMALS, CLASSICS, FOOD, FUN, HOLIDAYS, NATURE, RETRO, SPORTS, TRAVEL;
    }

    /**
     * isLocked returns null, not NONE, when an item needs no unlock.
     */
    public enum LockType {
        NONE, PREMIUM, RATE, FACEBOOK, TWITTER
    }

    /**
     * Passes a null category, so it serves only the types other than CARD_BACK; card backs need
     * the two-argument form with a real category, as getRandomProfile uses.
     */
    public static String[] getAvailableElementsForType(DesignType designType) {
        return getAvailableElementsForType(designType, null);
    }
    public static String[] getAvailableElementsForType(DesignType designType, CardBackCategory category) {
        String[] available = null;
        switch (designType){
            case CARD_BACK:
                // The category is switched on directly, so a null category throws
                // NullPointerException here.
                available = getCardBacksOfCategory(category);
                break;
            case CARD_FRONT:
                available = new String[] {"classic", "anglais", "french"};
                break;
            case BACKGROUND_PATTERN:
                available = new String[] { "tele7", "artdeco", "dune", "felin", "floral", "fruite", "london", "pixelart" };
                break;
            case BACKGROUND_COLOR:
                available = new String[] { "tele7", "amberyellow", "cardinalred", "prune2", "prussianblue", "dynastygreen",
                        "green7", "retrogreen", "antiquegreen", "imperialgreen", "brown1", "charcoalgrey"};
                break;
            case MUSIC:
                available = new String[] { "birds", "piano" };
                break;
        }
        return available;
    }
    /**
     * Only the card back "gold" yields a lock (RATE); every other id, and every id of the other
     * four types, gives null.
     */
    public static LockType isLocked(DesignType designType, String value){
        LockType locked = null;
        if (designType == DesignType.CARD_BACK){
            locked = getCardBackLock(value);
        } else if (designType == DesignType.CARD_FRONT){
            locked = getCardFrontLock(value);
        } else if (designType == DesignType.BACKGROUND_PATTERN){
            locked = getBackgroundPatternLock(value);
        } else if (designType == DesignType.BACKGROUND_COLOR){
            locked = getBackgroundColorLock(value);
        } else if (designType == DesignType.MUSIC){
            locked = getSoundLock(value);
        }

        return locked;
    }
    /**
     * The result has a different kind per type: a card back asset name, a card front suffix, a
     * pattern asset name, a "#RRGGBB" string or the name "background_appearance" for colors, or a
     * sound name. Unknown ids return null for fronts and colors but pass through unchanged for
     * backs and music.
     */
    public static String getResource(DesignType designType, String value){
        String resource = null;
        if (designType == DesignType.CARD_BACK){
            resource = getCardBackAsset(value);
        } else if (designType == DesignType.CARD_FRONT){
            resource = getCardFrontAssets(value);
        } else if (designType == DesignType.BACKGROUND_PATTERN){
            resource = getBackgroundPatternAsset(value);
        } else if (designType == DesignType.BACKGROUND_COLOR){
            resource = getBackgroundColor(value);
        } else if (designType == DesignType.MUSIC){
            resource = getSoundAsset(value);
        }

        return resource;
    }
    /**
     * Only patterns, colors and music have thumbnails; card backs and fronts always give null
     * here.
     */
    public static String getThumbnail(DesignType designType, String value){
        String thumbnail = null;
        if (designType == DesignType.BACKGROUND_PATTERN){
            thumbnail = getPatternThumbnailAsset(value);
        } else if (designType == DesignType.BACKGROUND_COLOR){
            thumbnail = getColorThumbnailAsset(value);
        } else if (designType == DesignType.MUSIC){
            thumbnail = getSoundThumbnailAsset(value);
        }
        return thumbnail;
    }
    /**
     * Win pictures exist only for background colors, so any other type gives null.
     */
    public static String getWinPicture(DesignType designType, String value){
        String win = null;
        if (designType == DesignType.BACKGROUND_COLOR){
            win = getColorWinAsset(value);
        }
        return win;
    }


    ////////////////// CARD BACKS //////////////

    private static String getCardBackAsset(String value) {
        // Only these six ids have asset names that differ from the id; for example "euro2016"
        // becomes "euro", while "leopard" is returned as it is.
        switch (value) {
            case "australia": return "australie";
            case "angrywatermelon": return "angry_watermelon";
            case "donutparty": return "donut_party";
            case "beardman": return "beard_man";
            case "summergirl": return "summer_girl";
            case "euro2016": return "euro";
        }
        // Any id not listed, including an unknown one, is used directly as the asset name.
        return value;
    }

    /**
     * A null value throws NullPointerException in this switch, as in every string switch below.
     */
    private static LockType getCardBackLock(String value) {
        LockType lock = null;
        switch (value) {
            case "gold": lock = LockType.RATE; break;
        }
        return lock;
    }

    /**
     * Each constant has a case, so the initial empty string is returned only if a new category
     * gets no case.
     */
    public static String getCategoryName(Context ctx, CardBackCategory cat){
        String name = "";
        switch (cat){
            case ANIMALS:
                name = ctx.getResources().getString(R.string.category_animals); break;
            case CLASSICS:
                name = ctx.getResources().getString(R.string.category_classics); break;
            case FOOD:
                name = ctx.getResources().getString(R.string.category_food); break;
            case FUN:
                name = ctx.getResources().getString(R.string.category_fun); break;
            case HOLIDAYS:
                name = ctx.getResources().getString(R.string.category_holidays); break;
            case NATURE:
                name = ctx.getResources().getString(R.string.category_nature); break;
            case RETRO:
                name = ctx.getResources().getString(R.string.category_retro); break;
            case SPORTS:
                name = ctx.getResources().getString(R.string.category_sports); break;
            case TRAVEL:
                name = ctx.getResources().getString(R.string.category_travel); break;
        }
        return name;
    }

    /**
     * Every category offers three ids except CLASSICS, which offers six.
     */
    private static String[] getCardBacksOfCategory(CardBackCategory category){
        String[] names = null;
        switch (category){
            case ANIMALS:
                names = new String[] { "leopard", "australia", "dog" };
                break;
            case CLASSICS:
                names = new String[] { "tele_7", "moderne", "artdeco", "lasvegas", "gold", "classique" };
                break;
            case FOOD:
                names = new String[] { "burger", "angrywatermelon", "donutparty" };
                break;
            case FUN:
                names = new String[] { "legos", "skatingrobot", "beardman" };
                break;
            case HOLIDAYS:
                names = new String[] { "summergirl", "beachelements", "beach2" };
                break;
            case NATURE:
                names = new String[] { "cherryblossom", "butterfly", "brownflowerpattern" };
                break;
            case RETRO:
                names = new String[] { "windows", "shark", "robot" };
                break;
            case SPORTS:
                names = new String[] { "rio", "euro2016", "beach" };
                break;
            case TRAVEL:
                names = new String[] { "paris", "canada", "london2" };
                break;
        }
        return names;
    }

    ////////////////// CARD FRONTS /////////////////

    private static String getCardFrontAssets(String value) {
        // Returns only a suffix, which callers must join to a base name; an unknown id gives null.
        String asset = null;
        switch (value) {
            case "classic": asset = "_classic"; break;
            case "anglais": asset = "_anglo"; break;
            case "french": asset = "_french"; break;
        }
        return asset;
    }

    /**
     * Always null: no card front is locked.
     */
    private static LockType getCardFrontLock(String value) {
        LockType lock = null;
        return lock;
    }

    ////////////////// PATTERNS /////////////////////


    private static String getBackgroundPatternAsset(String value){
        String asset = null;
        switch (value) {
            // "none" gives no pattern asset, even though it is not in the offered pattern list;
            // any other id, known or not, becomes a prefixed name, for example "dune" gives
            // "background_pattern_dune".
            case "none": asset = null; break;
            default: asset = "background_pattern_"  +value; break;
        }
        return asset;
    }
    /**
     * Unlike getBackgroundPatternAsset, unknown ids give null here, while "none" has its own
     * thumbnail.
     */
    private static String getPatternThumbnailAsset(String value){
        String thumbnail = null;
        switch (value) {
            case "none": thumbnail = "thumbnail_pattern_none"; break;
            case "tele7":thumbnail = "thumbnail_pattern_tele7"; break;
            case "fruite":thumbnail = "thumbnail_pattern_fruite"; break;
            case "felin":thumbnail = "thumbnail_pattern_felin"; break;
            case "dune":thumbnail = "thumbnail_pattern_dune"; break;
            case "artdeco":thumbnail = "thumbnail_pattern_artdeco"; break;
            case "london":thumbnail = "thumbnail_pattern_london"; break;
            case "floral":thumbnail = "thumbnail_pattern_floral"; break;
            case "pixelart":thumbnail = "thumbnail_pattern_pixelart"; break;
        }
        return thumbnail;
    }
    private static LockType getBackgroundPatternLock(String value) {
        LockType lock = null;
        return lock;
    }

    ////////////////////// COLORS ///////////////////////////

    private static String getBackgroundColor(String value) {
        String color = null;
        switch (value) {
            // "tele7" returns a resource name instead of a "#RRGGBB" string, so callers must tell
            // the two forms apart, for example by the leading '#'.
            case "tele7": color = "background_appearance"; break;
            case "amberyellow": color = "#FFCF50"; break;
            case "cardinalred": color = "#AF3D34"; break;
            case "prune2": color = "#703A57"; break;
            case "prussianblue": color = "#37687D"; break;
            case "dynastygreen": color = "#18A090"; break;
            case "green7": color = "#1D835B"; break;
            case "retrogreen": color = "#008000"; break;
            case "antiquegreen": color = "#1F7139"; break;
            case "imperialgreen": color = "#2E7454"; break;
            case "brown1": color = "#694D3C"; break;
            case "charcoalgrey": color = "#3C3C3C";break;
        }
        return color;
    }
    /**
     * Covers the same twelve ids as getBackgroundColor; an unknown id gives null.
     */
    private static String getColorThumbnailAsset(String value) {
        String color = null;
        switch (value) {
            case "tele7": color = "thumbnail_color_tele7"; break;
            case "amberyellow": color = "thumbnail_color_jauneambre"; break;
            case "cardinalred": color = "thumbnail_color_rougecardinal"; break;
            case "prune2": color = "thumbnail_color_prune2"; break;
            case "prussianblue": color = "thumbnail_color_bleudeprusse"; break;
            case "dynastygreen": color = "thumbnail_color_vertdynastie"; break;
            case "green7": color = "thumbnail_color_green7"; break;
            case "retrogreen": color = "thumbnail_color_vertretro"; break;
            case "antiquegreen": color = "thumbnail_color_vertantique"; break;
            case "imperialgreen": color = "thumbnail_color_vertimperial"; break;
            case "brown1": color = "thumbnail_color_brown1"; break;
            case "charcoalgrey": color = "thumbnail_color_grisanthracite"; break;
        }
        return color;
    }
    /**
     * Same twelve ids with "win_color_" names; an unknown id gives null.
     */
    private static String getColorWinAsset(String value) {
        String win = null;
        switch (value) {
            case "tele7": win = "win_color_tele7"; break;
            case "amberyellow": win = "win_color_jauneambre"; break;
            case "cardinalred": win = "win_color_rougecardinal"; break;
            case "prune2": win = "win_color_prune2"; break;
            case "prussianblue": win = "win_color_bleudeprusse"; break;
            case "dynastygreen": win = "win_color_vertdynastie"; break;
            case "green7": win = "win_color_green7"; break;
            case "retrogreen": win = "win_color_vertretro"; break;
            case "antiquegreen": win = "win_color_vertantique"; break;
            case "imperialgreen": win = "win_color_vertimperial"; break;
            case "brown1": win = "win_color_brown1"; break;
            case "charcoalgrey": win = "win_color_grisanthracite"; break;
        }
        return win;
    }
    /**
     * Always null: no background color is locked.
     */
    private static LockType getBackgroundColorLock(String value){
        LockType lock = null;
        return lock;
    }

    /////////////////////// SOUNDS //////////////////////////

    private static String getSoundAsset(String value){
        // "none" maps to null, meaning no sound; any other id, known or not, is used as the asset
        // name.
        switch (value) {
            case "none": value = null; break;
        }
        return value;
    }
    /**
     * "none" has a thumbnail although it is not among the offered music ids; unknown ids give
     * null.
     */
    private static String getSoundThumbnailAsset(String value){
        String thumbnail = null;
        switch (value) {
            case "none": thumbnail = "thumbnail_no_sounds"; break;
            case "piano": thumbnail = "thumbnail_piano"; break;
            case "birds": thumbnail = "thumbnail_birds"; break;
        }
        return thumbnail;
    }
    /**
     * Reads localized labels through the Context; an id other than the three listed gives null.
     */
    public static String getSoundName(Context ctx, String value){
        String name = null;
        switch (value){
            case "none": name = ctx.getString(R.string.sound_nosound); break;
            case "birds": name = ctx.getString(R.string.sound_birds); break;
            case "piano": name = ctx.getString(R.string.sound_piano); break;
        }
        return name;
    }
    /**
     * Always null: no sound is locked.
     */
    private static LockType getSoundLock(String value){
        LockType lock = null;
        return lock;
    }

    /**
     * Fills one entry per DesignType, five in all. Music is drawn only from "birds" and "piano",
     * so a random profile never has music set to "none".
     */
    public static HashMap<DesignType, String> getRandomProfile(){
        HashMap<DesignType, String> profile = new HashMap<>();
        for (DesignType designType : DesignType.values()) {
            int selection;
            String[] available;
            if (designType != DesignType.CARD_BACK) {
                available = getAvailableElementsForType(designType);
            } else {
                // Math.random() is below 1, so the index stays in 0 to 8; for example 0.5 * 9 =
                // 4.5 becomes 4, which is HOLIDAYS.
                int categoryID = (int)(Math.random() * CardBackCategory.values().length);
                available = getAvailableElementsForType(designType, CardBackCategory.values()[categoryID]);
            }
            // The index stays below the list length; for example HOLIDAYS has 3 ids, and 0.9 * 3 =
            // 2.7 becomes 2, which is "beach2".
            selection = (int) Math.floor(Math.random()*available.length);
            profile.put(designType, available[selection]);
        }
        return profile;
    }
}
