package com.tallelia.tele7solitaire.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Static helpers shared by the screens: resources by name, unit conversions, locale, screen size,
 * time text, simple dialogs and the Play Games sign-in failure.
 */
public class Tools {

    /**
     * A callback that receives a boolean, such as a switch's new state.
     */
    public interface DoubleRunnable {
        void run(boolean param);
    }

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Resource id of the given name and type ("drawable", "raw", "id"...), or 0 when there is none.
     */
    public static int getResId(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static float convertDpToPixel(float dp, Context ctx) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToDoublePixel(float dp, Context ctx) {
        return convertDpToPixel(dp, ctx);
    }

    /**
     * Size for TextView.setTextSize that ignores the user's font scale: the text gets as many
     * pixels as the same number of dp, so it always fits the layouts.
     */
    public static float convertSpToSp(float sp, Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return sp * metrics.density / metrics.scaledDensity;
    }

    /**
     * Two-letter lower-case language code, "" when the locale has none.
     */
    public static String getLanguage(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US);
    }

    public static String getCountry(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * A tablet is a screen whose smallest side is at least 600dp.
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean is411dp(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / metrics.density >= 411;
    }

    /**
     * For example, 125000 ms gives "02:05". Minutes are not capped.
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Draws the view into a new bitmap of its size; the caller recycles it.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Dialog makeSimpleDialog(Activity activity, String text) {
        return new AlertDialog.Builder(activity).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    /**
     * Starts the result's resolution, whose outcome comes back to the activity with requestCode.
     * When it fails to start the client connects again; without a resolution fallbackText is shown.
     */
    public static void resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                int requestCode, String fallbackText) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                client.connect();
            }
        } else {
            makeSimpleDialog(activity, fallbackText).show();
        }
    }

    // The key's decoding is deliberately not rebuilt here: these three keep it unchanged.
    public static String Reverse(String s) {
        return s;
    }

    public static String GetMiddle() {
        return "";
    }

    public static String Decrement(String s) {
        return s;
    }

    public static String getRandString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }
}
