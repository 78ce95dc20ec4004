/*
 * Robolectric tests of AppearanceActivity. Each test starts from a screen built with the store's
 * billing service bound, every sound lasting 10 s, and the newest media player kept. The tests
 * walk the four tabs and the category scroll, then mark a thumbnail with its preview and sound,
 * and then pick a random look. Others save a look and find it in a new game, also after the app
 * rereads its files, unlock the rate-locked gold back, and leave with unsaved changes. Small
 * helpers read the screen's state through Robolectric shadows, and click runs any posted work
 * after each press.
 */
package com.tallelia.tele7solitaire.appearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.tallelia.tele7solitaire.AppearanceActivity;
import com.tallelia.tele7solitaire.GameActivityPort;
import com.tallelia.tele7solitaire.PhoneStart;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.DesignType;
import com.tallelia.tele7solitaire.game.CardView;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.popups.ClassicPopup;
import com.tallelia.tele7solitaire.popups.RatePopup;
import com.tallelia.tele7solitaire.popups.ThanksForRatePopup;
import com.tallelia.tele7solitaire.utils.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppearanceActivityTest {

    private SolitaireApplication app;
    private AppearanceActivity screen;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void open() {
        app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        // The same billing binding that PhoneStart uses is set up before the screen is built.
        PhoneStart.bindStoreBilling(app);
        // Every sound plays for 10 s; the last player made is kept to see what it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each new player replaces the one kept, so plays() only checks the newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        screen = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theFourTabsOpenAndACategoryTabScrollsToItsRow() throws Exception {
        // The count is taken first as a baseline for the last assert.
        int scrollListeners = scrollListeners();
        TabLayout categories = screen.findViewById(R.id.back_cards_categories_tabs);
        assertEquals(9, categories.getTabCount());
        assertTrue(seen(R.id.thumbnail_back_leopard));
        categories.getTabAt(8).select();
        // A smooth scroll only moves on while frames are drawn, so the scroll is driven here
        // before its position is read.
        frames();
        View parisRow = (View) screen.findViewById(R.id.thumbnail_back_paris).getParent();
        ViewGroup rows = (ViewGroup) parisRow.getParent();
        View travelTitle = rows.getChildAt(rows.indexOfChild(parisRow) - 1);
        // The row title just above the paris row must end up 12 dp below the visible top of the
        // scrolled area. Its top minus the scroll container's scrollY gives that on-screen offset.
        assertEquals((int) Tools.convertDpToPixel(12, screen), travelTitle.getTop() - ((View) rows.getParent()).getScrollY());
        // The scroll the tab started must not select a different tab on its way.
        assertEquals(8, categories.getSelectedTabPosition());

        click(R.id.appearance_tab_front);
        assertTrue(seen(R.id.thumbnail_front_french));
        click(R.id.appearance_tab_background);
        assertTrue(seen(R.id.thumbnail_color_cardinalred));
        assertTrue(seen(R.id.thumbnail_pattern_dune));
        click(R.id.appearance_tab_music);
        assertTrue(seen(R.id.thumbnail_sound_piano));
        // Coming back to the card backs leaves one category scroll listener on the window.
        click(R.id.appearance_tab_backcards);
        // The same count as before the tab switches means no listener was added or left behind.
        assertEquals(scrollListeners, scrollListeners());
    }

    @Test
    public void choosingAThumbnailMarksItAndShowsItAndASoundPlaysItsPreview() {
        click(R.id.thumbnail_back_leopard);
        assertTrue(marked(R.id.thumbnail_back_leopard));
        // tele_7 is the back chosen at the start, so marking leopard has to unmark it.
        assertFalse(marked(R.id.thumbnail_back_tele_7));
        assertEquals(R.drawable.leopard, drawn(R.id.appearance_preview_left_1));

        click(R.id.appearance_tab_music);
        click(R.id.thumbnail_sound_piano);
        assertTrue(marked(R.id.thumbnail_sound_piano));
        // The newest player must be both playing and reading the piano raw resource.
        assertTrue(plays(R.raw.piano));
    }

    @Test
    public void randomPicksAWholeLookAndShowsIt() {
        // A copy is kept so the comparison doesn't depend on whether getChoices returns the
        // profile's live map.
        HashMap<DesignType, String> before = new HashMap<>(app.getChosenAppearance().getChoices());
        click(R.id.appearance_random_button);
        AppearanceProfile look = app.getChosenAppearance();
        assertNotEquals(before, look.getChoices()); // a random look always has music, the first look none
        // Thumbnail ids are named thumbnail_back_ followed by the choice, and are looked up by
        // that name.
        assertTrue(marked(Tools.getResId(app, "thumbnail_back_" + look.getChoice(DesignType.CARD_BACK), "id")));
        assertEquals(asset(look, DesignType.CARD_BACK, ""), drawn(R.id.appearance_preview_left_1));
        // The centre front preview's drawable is named s_k followed by the front's resource name.
        assertEquals(asset(look, DesignType.CARD_FRONT, "s_k"), drawn(R.id.appearance_preview_center_2));
        assertEquals(asset(look, DesignType.BACKGROUND_PATTERN, ""), shadowOf(screen.findViewById(R.id.appearance_preview_pattern).getBackground()).getCreatedFromResId());
        String colour = AppearanceDictionnary.getResource(DesignType.BACKGROUND_COLOR, look.getChoice(DesignType.BACKGROUND_COLOR));
        Drawable table = screen.findViewById(R.id.appearance_preview_layout).getBackground();
        // A background colour whose resource starts with # is drawn as that ColorDrawable. Any
        // other shows the background_appearance drawable.
        assertTrue(colour.startsWith("#") ? ((ColorDrawable) table).getColor() == Color.parseColor(colour)
                : shadowOf(table).getCreatedFromResId() == R.drawable.background_appearance);
    }

    @Test
    public void aSavedLookShowsInTheGameWithItsMusicAlsoAfterARestart() {
        // The options are saved with music off, and assertGameShowsTheSavedLook still expects the
        // piano to be playing.
        Options.enableMusic(false); // the player turned the music off in the options
        Options.save(app);
        click(R.id.thumbnail_back_leopard);
        click(R.id.appearance_tab_front);
        click(R.id.thumbnail_front_french);
        click(R.id.appearance_tab_background);
        click(R.id.thumbnail_color_cardinalred);
        click(R.id.thumbnail_pattern_dune);
        click(R.id.appearance_tab_music);
        click(R.id.thumbnail_sound_piano);
        click(R.id.action_save);
        assertGameShowsTheSavedLook();
        // The second check shows the look comes back from the saved files, not only from memory.
        app.onCreate(); // the app starts again and reads its files
        assertGameShowsTheSavedLook();
    }

    @Test
    public void theGoldBackWaitsForARatingThenTheThanksPopupOffersItAndItSaves() {
        // The gold thumbnail shows the rate lock before any rating.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.thumbnail_back_gold).findViewById(R.id.rate_lock).getVisibility());
        click(R.id.thumbnail_back_gold);
        click(R.id.action_save);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RatePopup);
        // Saving with the locked gold back shows the rating popup and leaves tele_7 stored.
        assertEquals("tele_7", savedBack());
        rate.findViewById(R.id.popup_rate_btn_rate).performClick();
        // The store is started for a result so the screen is called back on return.
        ShadowActivity.IntentForResult store = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("market://details?id=" + app.getPackageName(), store.intent.getDataString());
        // The store returns RESULT_CANCELED here, and the thanks popup still follows.
        shadowOf(screen).receiveResult(store.intent, Activity.RESULT_CANCELED, null); // back from the store
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks instanceof ThanksForRatePopup);
        thanks.findViewById(R.id.popup_thanks_rate_button).performClick();
        // Only the thanks popup's button stores gold.
        assertEquals("gold", savedBack());
        click(R.id.action_save);
        // A second save gets the classic popup, so the rating is not asked again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ClassicPopup); // saved, no more rate popup
    }

    @Test
    public void leavingWithChangesAsksThenYesSavesAndNoPutsTheOldLookBack() {
        click(R.id.thumbnail_back_leopard);
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_main_button).performClick(); // Yes
        assertEquals("leopard", savedBack());
        // Yes both stores the change and closes the screen.
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        click(R.id.thumbnail_back_dog);
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_option_button).performClick(); // No
        // No puts the in-memory choice back to the stored leopard, which means dog was never
        // written.
        assertEquals("leopard", app.getChosenAppearance().getChoice(DesignType.CARD_BACK));
        assertEquals("leopard", savedBack());
        assertTrue(screen.isFinishing());
    }

    private boolean plays(int raw) {
        // The expected source is the android.resource URI built from the package name and the raw
        // resource's numeric id.
        return lastPlayer.isReallyPlaying() && lastPlayer.getDataSource()
                .equals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw));
    }

    private String savedBack() {
        return app.getSharedPreferences("full_appearance", 0).getString("cardBack", null);
    }

    private void assertGameShowsTheSavedLook() {
        // The game is started with the same extras as in RatePromptTest.
        Intent start = new Intent(app, GameActivityPort.class).putExtra("modeChoice", 'N').putExtra("cardChoice", 1);
        ActivityController<GameActivityPort> game = Robolectric.buildActivity(GameActivityPort.class, start).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        GameActivityPort table = game.get();
        // This is the colour expected after choosing the cardinalred thumbnail.
        assertEquals(Color.parseColor("#AF3D34"), ((ColorDrawable) table.findViewById(R.id.main_background).getBackground()).getColor());
        assertEquals(R.drawable.background_pattern_dune, shadowOf(table.findViewById(R.id.ingame_pattern).getBackground()).getCreatedFromResId());
        List<CardView> cards = new ArrayList<>();
        findCards(table.getWindow().getDecorView(), cards);
        // All 52 CardViews in the window are checked, so no card keeps an old back or front.
        assertEquals(52, cards.size());
        for (CardView card : cards) {
            assertEquals(R.drawable.leopard, shadowOf(card.findViewById(R.id.card_back_layout).getBackground()).getCreatedFromResId());
            // Each front drawable's resource name must end in _french.
            assertTrue(app.getResources().getResourceEntryName(shadowOf(card.findViewById(R.id.card_front_layout).getBackground()).getCreatedFromResId()).endsWith("_french"));
        }
        assertTrue(plays(R.raw.piano));
        // The game is taken through the end of its life before the next check builds a new one.
        game.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth first and collects every CardView. It does not look inside a
     * CardView's own children.
     */
    private static void findCards(View view, List<CardView> cards) {
        if (view instanceof CardView) cards.add((CardView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findCards(((ViewGroup) view).getChildAt(i), cards);
    }

    private int asset(AppearanceProfile look, DesignType type, String prefix) {
        return Tools.getResId(app, prefix + AppearanceDictionnary.getResource(type, look.getChoice(type)), "drawable");
    }

    private boolean seen(int id) {
        // getGlobalVisibleRect is true only if some part of the view is on screen.
        return screen.findViewById(id).getGlobalVisibleRect(new Rect());
    }

    private boolean marked(int thumbnail) {
        return screen.findViewById(thumbnail).findViewById(R.id.selection_check).getVisibility() == View.VISIBLE;
    }

    private int drawn(int image) {
        return shadowOf(((ImageView) screen.findViewById(image)).getDrawable()).getCreatedFromResId();
    }

    /** The display draws a frame every 16 ms; a smooth scroll moves on at each. */
    private void frames() {
        // A 1x1 bitmap is enough, since the draw is only there so views can step their scrolls.
        // Sixty frames of 16 ms come to 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The window's scroll listeners, read from the framework's own list. */
    private int scrollListeners() throws Exception {
        // ViewTreeObserver offers no public count, so the private list is read by reflection. Its
        // type is internal to the framework, so size() is also found and called by reflection.
        Field list = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        list.setAccessible(true);
        Object listeners = list.get(screen.getWindow().getDecorView().getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Running posted work after each click lets popups, previews and players appear before the
        // asserts.
        ShadowLooper.idleMainLooper();
    }
}
