/*
 * Drives the options screen as reached from the lobby. It checks that the switches and popups
 * change and store the options, reset the Vegas score and save, and sign in and out of Play Games.
 * It also covers selling premium through in-app billing and opening the rate, statistics,
 * appearance and contact screens. Each test clears any connect failure so the client signs in,
 * unless the test sets one to make sign-in fail or ask for a resolution. Each screen is built from
 * the intent the previous one started, and the main looper is idled after taps and dialog clicks
 * so posted work runs before the asserts.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.tallelia.tele7solitaire.options.OptionLine;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.saves.FileManager;
import com.tallelia.tele7solitaire.saves.GameSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    private SolitaireApplication app;
    /**
     * Kept as fields so that tests can drive the lobby's and the options screen's lifecycles after
     * openOptions.
     */
    private ActivityController<LobbyActivity> lobby;
    private ActivityController<OptionsActivity> options;

    @Before
    public void setUp() {
        app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        // null lets the next connect succeed, as the sign-in asserts expect.
        GoogleApiClient.setConnectFailure(null);
        // A static, so it is cleared before each test instead of keeping a value from an earlier
        // one.
        OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = false;
    }

    /** The lobby (which makes the Play Games client), then its Options button and the screen it starts. */
    private OptionsActivity openOptions() {
        lobby = Robolectric.buildActivity(LobbyActivity.class).setup();
        lobby.get().findViewById(R.id.lobby_options_button).performClick();
        // The lobby pauses before the options screen is built and stops after it, the order
        // Android follows when one activity starts another.
        lobby.pause();
        options = Robolectric.buildActivity(OptionsActivity.class,
                shadowOf(lobby.get()).getNextStartedActivity()).setup();
        lobby.stop();
        ShadowLooper.idleMainLooper();
        return options.get();
    }

    private static View row(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the first view showing the label's text, then climbs the parents up to the
        // OptionLine row holding it. The label must be on screen, or get(0) throws.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!(view instanceof OptionLine)) view = (View) view.getParent();
        return view;
    }

    private static SwitchCompat switchOf(View row) {
        return (SwitchCompat) row.findViewById(R.id.option_line_switch);
    }

    /** A finger's tap: down then up, and the click it posts. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the up comes 40 ms later; the idle lets the
        // posted click run before the caller asserts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 2, 2, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void clickInDialog(int id) {
        // Acts on the newest dialog, so it must follow the click that opened the popup.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText() {
        // The message view of the dialog shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachSwitchSetsItsOptionKeptAfterRestart() {
        OptionsActivity screen = openOptions();
        // Relax, music, sound and hand each flip with one tap.
        for (int id : new int[]{R.id.opt_line_relax, R.id.opt_line_music, R.id.opt_line_sound, R.id.opt_line_hand}) {
            tap(switchOf(screen.findViewById(id)));
        }
        // The skip-animation row is found by its label.
        tap(switchOf(row(screen, R.string.opt_skip_anim)));
        // Expert mode first shows a detail popup and stays off until Accept.
        tap(switchOf(screen.findViewById(R.id.opt_line_expert)));
        assertFalse(Options.isExpertModeEnabled());
        clickInDialog(R.id.popup_option_detail_accept);
        // Refusing the winning-hands popup leaves its switch unchecked.
        tap(switchOf(screen.findViewById(R.id.opt_line_winning)));
        clickInDialog(R.id.popup_option_detail_refuse);
        assertFalse(switchOf(screen.findViewById(R.id.opt_line_winning)).isChecked());
        options.pause().stop().destroy();

        // Relax is turned off in memory first, so only the load can bring it back on from storage.
        Options.enableRelaxMode(false);
        Options.load(app);
        assertTrue(Options.isExpertModeEnabled() && Options.isRelaxModeEnabled() && Options.areAnimSkipped());
        // Music, sound and right hand end off after one tap each, so they started on.
        assertFalse(Options.isWinningHandsEnabled() || Options.isMusicEnabled() || Options.isSoundEnabled()
                || Options.isRightHandedEnabled());
    }

    @Test
    public void switchChangedWithoutATouchIsPutBackAsItWas() {
        SwitchCompat relax = switchOf(openOptions().findViewById(R.id.opt_line_relax));
        // Enter flips the switch without any touch; the option stays off and the switch is set
        // back unchecked.
        relax.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        relax.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertFalse(Options.isRelaxModeEnabled());
        assertFalse(relax.isChecked());
    }

    @Test
    public void vegasResetAsksThenClearsScoreAndSaves() {
        // A lost Vegas game worth 150 points, plus a Vegas save, give the reset something to
        // clear.
        app.getStatsManager().countGame(app, true, true, false, 150, 60000, 40, 0);
        FileManager.writeSave(app, new GameSave("", "", "", "", 1, 150, 40, 60000, true, false, 0, 0, 0, 3, new ArrayList<>()));
        OptionsActivity screen = openOptions();
        screen.findViewById(R.id.opt_reinit_vegas).performClick();
        // Nothing is cleared before the popup is answered.
        assertEquals(150, app.getStatsManager().getModeFile(app, true, true).getInt("currentScore", 0));
        clickInDialog(R.id.popup_classic_main_button);
        // The main button confirms. The -1 default shows that the 0 is stored, not missing, and
        // the Vegas save is gone as well.
        assertEquals(0, app.getStatsManager().getModeFile(app, true, true).getInt("currentScore", -1));
        assertFalse(FileManager.hasSave(app, true, false));
    }

    @Test
    public void playGamesSignsInAndOutAndOpensLeaderboards() {
        OptionsActivity screen = openOptions();
        View leaderboards = screen.findViewById(R.id.opt_line_leaderboards);
        View playGames = screen.findViewById(R.id.opt_line_playstore);
        // Signed in when the screen opens, so the leaderboards row shows.
        assertEquals(View.VISIBLE, leaderboards.getVisibility());
        // A tap while signed in signs out and hides the row.
        playGames.performClick();
        assertEquals(View.GONE, leaderboards.getVisibility());
        assertFalse(app.getGoogleApiClient().isConnected());

        // With connecting set to fail, a tap shows the no-connection message and the row stays
        // hidden.
        GoogleApiClient.setConnectFailure(new ConnectionResult(7, null, "network"));
        playGames.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.NoConnectionToGC), dialogText());
        assertEquals(View.GONE, leaderboards.getVisibility());

        GoogleApiClient.setConnectFailure(null);
        // With connecting allowed again, a tap signs in and shows the row.
        playGames.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, leaderboards.getVisibility());
        // The row starts the leaderboards intent.
        leaderboards.performClick();
        assertEquals(Games.Leaderboards.ACTION_SHOW_LEADERBOARDS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void lobbyHearsItsOwnSignInAfterTheSignInScreen() {
        // A failure that carries a pending intent makes the lobby start it for a result, with
        // request code 9001.
        GoogleApiClient.setConnectFailure(new ConnectionResult(4,
                PendingIntent.getActivity(app, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE), "sign in"));
        lobby = Robolectric.buildActivity(LobbyActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(9001, shadowOf(lobby.get()).getLastIntentSenderRequest().requestCode);
        lobby.pause().stop();
        GoogleApiClient.setConnectFailure(null);
        // The order of a return from the sign-in screen: restart, then the result for 9001, then
        // resume. The client connects now that no failure is set, and the choice to sign in is
        // kept.
        lobby.restart();
        shadowOf(lobby.get()).callOnActivityResult(9001, Activity.RESULT_OK, null);
        lobby.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(app.getGoogleApiClient().isConnected());
        assertTrue(app.shouldGoogleSignIn());
    }

    @Test
    public void premiumPopupShowsThePriceAndBuyingDoesNotGoThrough() {
        PhoneStart.bindStoreBilling(app);
        OptionsActivity screen = openOptions();
        screen.findViewById(R.id.opt_line_premium).performClick();
        TextView buy = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_premium_buy_button);
        // With this binding, the popup shows the buy label followed by the price.
        assertEquals(screen.getString(R.string.OptionPremiumBuy) + "2,99 €", buy.getText().toString());
        clickInDialog(R.id.popup_premium_buy_button);
        // Buying starts no purchase screen, and premium stays off.
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
        assertFalse(app.isPremium());
    }

    /** The store as for a player who pays: the purchase flow answers with the product bought. */
    private static class PaidBilling extends StoreBillingStandIn {
        /**
         * The payload the app passed, kept so the test's purchase reply can carry it back.
         */
        String payload;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            payload = developerPayload;
            Bundle result = new Bundle();
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    @Test
    public void paidPurchaseUnlocksPremiumAndGreysTheRow() throws Exception {
        PaidBilling store = new PaidBilling();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the billing intent gives this store, so the app's purchase goes through it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        OptionsActivity screen = openOptions();
        screen.findViewById(R.id.opt_line_premium).performClick();
        clickInDialog(R.id.popup_premium_buy_button);
        int code = shadowOf(screen).getLastIntentSenderRequest().requestCode;
        // Replies on the request code the app used, with purchase data naming the ad-free product
        // and carrying the app's own payload.
        shadowOf(screen).callOnActivityResult(code, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.tallelia.tele7solitaire.adfree\","
                        + "\"developerPayload\":\"" + store.payload + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signed"));
        assertTrue(app.isPremium());
        // Once premium is bought, the row title is dimmed to half alpha; the delta of 0 asks for
        // an exact match.
        assertEquals(0.5f, screen.findViewById(R.id.opt_line_premium).findViewById(R.id.option_line_title).getAlpha(), 0);
    }

    @Test
    public void rateOpensTheStorePageOrTheContactScreen() {
        OptionsActivity screen = openOptions();
        // Rate opens a popup: its rate button opens this package's market page, and its comment
        // button the contact screen.
        row(screen, R.string.opt_rate).performClick();
        clickInDialog(R.id.popup_rate_btn_rate);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(screen).getNextStartedActivity().getData().toString());
        row(screen, R.string.opt_rate).performClick();
        clickInDialog(R.id.popup_rate_btn_comment);
        assertEquals(ContactActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statisticsAppearanceAndContactRowsOpenTheirScreens() {
        OptionsActivity screen = openOptions();
        int[] labels = {R.string.opt_stats, R.string.opt_appearance, R.string.opt_contact};
        Class<?>[] screens = {StatsActivity.class, AppearanceActivity.class, ContactActivity.class};
        // Labels and screens are paired by index, and each row must start the screen at its own
        // index.
        for (int i = 0; i < labels.length; i++) {
            row(screen, labels[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
