package com.tallelia.tele7solitaire.appearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallelia.tele7solitaire.AppearanceActivity;
import com.tallelia.tele7solitaire.GameActivityPort;
import com.tallelia.tele7solitaire.PhoneStart;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.DesignType;
import com.tallelia.tele7solitaire.game.CardView;
import com.tallelia.tele7solitaire.options.Options;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppearanceActivityTest {

    private SolitaireApplication app;
    private AppearanceActivity screen;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void open() {
        app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        PhoneStart.bindStoreBilling(app);
        // Every sound plays for 10 s; the last player made is kept to see what it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        screen = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theFourTabsOpenAndACategoryTabScrollsToItsRow() {
        TabLayout categories = screen.findViewById(R.id.back_cards_categories_tabs);
        assertEquals(9, categories.getTabCount());
        categories.getTabAt(8).select();
        frames();
        View parisRow = (View) screen.findViewById(R.id.thumbnail_back_paris).getParent();
        ViewGroup rows = (ViewGroup) parisRow.getParent();
        View travelTitle = rows.getChildAt(rows.indexOfChild(parisRow) - 1);
        assertEquals(12, travelTitle.getTop() - ((View) rows.getParent()).getScrollY()); // 12dp at mdpi
        assertEquals(8, categories.getSelectedTabPosition());

        click(R.id.appearance_tab_front);
        assertTrue(screen.findViewById(R.id.thumbnail_front_french).isShown());
        click(R.id.appearance_tab_background);
        assertTrue(screen.findViewById(R.id.thumbnail_color_cardinalred).isShown());
        assertTrue(screen.findViewById(R.id.thumbnail_pattern_dune).isShown());
        click(R.id.appearance_tab_music);
        assertTrue(screen.findViewById(R.id.thumbnail_sound_piano).isShown());
    }

    /** The display draws a frame every 16 ms; a smooth scroll moves on at each. */
    private void frames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.getWindow().getDecorView().draw(canvas);
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
