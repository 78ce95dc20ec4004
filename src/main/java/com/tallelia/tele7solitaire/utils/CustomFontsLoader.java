/*
 * Loads each of the app's typefaces from the assets on first request and keeps it in a static map,
 * so later calls for the same font return the same Typeface for the rest of the process.
 */
package com.tallelia.tele7solitaire.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Locale;

/**
 * The app's typefaces, read from assets/fonts/<name in lower case>.ttf once and kept for the
 * process.
 */
public class CustomFontsLoader {

    public enum CustomFont {
        DIN_LIGHT, DIN_REGULAR, DIN_MEDIUM, DIN_BOLD, DIN_BLACK
    }

    private static final EnumMap<CustomFont, Typeface> fonts = new EnumMap<>(CustomFont.class);

    public static synchronized Typeface getTypeFace(Context ctx, CustomFont font) {
        Typeface typeface = fonts.get(font);
        if (typeface == null) {
            // DIN_BOLD, for example, is read from fonts/din_bold.ttf; Locale.US keeps the
            // lower-casing the same whatever the device language.
            typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + font.name().toLowerCase(Locale.US) + ".ttf");
            fonts.put(font, typeface);
        }
        return typeface;
    }
}
