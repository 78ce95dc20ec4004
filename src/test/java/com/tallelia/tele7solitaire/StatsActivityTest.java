/*
 * A Robolectric test of StatsActivity. It first opens the screen with no games counted and checks
 * the empty first page. It then counts six games through StatsManager, opens a fresh screen, and
 * checks the first page's figures. Next it drags the pager left three times, checking after each
 * drag that the dots follow and that each page shows its own best score. The helpers find a page's
 * fragment by its pager tag and read a row's value text.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallelia.tele7solitaire.stats.StatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    /**
     * Some stat ids name a row that holds a stat_row_value child, others name the TextView itself.
     * When the child lookup gives null, the id's own view is read.
     */
    private static String text(View page, int id) {
        TextView value = (TextView) page.findViewById(id).findViewById(R.id.stat_row_value);
        return (value != null ? value : (TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * FragmentPagerAdapter tags each page fragment with the container id and position. A page the
     * pager has not made yet has no fragment under its tag, so a page is read only after swiping
     * to it.
     */
    private static View page(StatsActivity screen, int position) {
        return screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.stats_container + ":" + position).getView();
    }

    /** A finger dragged from the right edge to the left edge of the pager. */
    private static void swipeLeft(View pager) {
        // The drag starts 10 px inside the right edge and moves in ten steps, 20 ms apart, each (w
        // - 20) / 10 px left. With a 480 px pager each step is 46 px, from 470 down to 10, and the
        // lift comes at 220 ms.
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w - 10 - i * (w - 20) / 10f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10, y, 0));
        // The second of idle time lets the pager settle on the new page before the dots and the
        // page are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void pagesShowTheCountedGamesAndPagingMovesTheDots() {
        SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        // This screen is built before any game is counted, so its first page shows the empty case.
        View empty = page(Robolectric.buildActivity(StatsActivity.class).setup().get(), 0);
        assertEquals("0%", text(empty, R.id.stats_loss_count_percent));
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.stats_loss_graph).getVisibility());
        StatsManager stats = app.getStatsManager();
        // The asserts show that the first two flags pick the page: (false, true) goes to page 0,
        // (false, false) to page 1, (true, true) to page 2 and (true, false) to page 3. The third
        // flag marks a win, so page 0 gets two wins and one loss.
        stats.countGame(app, false, true, true, 500, 60000, 100, 0);
        stats.countGame(app, false, true, true, 300, 120000, 80, 0);
        stats.countGame(app, false, true, false, 100, 40000, 30, 0);
        for (int mode = 1; mode < 4; mode++) {
            // In this loop, mode 1, 2 and 3 each put one won game, with score 100 * mode, on page
            // 1, 2 and 3.
            stats.countGame(app, mode >= 2, mode % 2 == 0, true, 100 * mode, 90000, 50, 0);
        }
        StatsActivity screen = Robolectric.buildActivity(StatsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        View page = page(screen, 0);
        // Traced from the page 0 games: 2 of 3 won gives 67%, and 1 lost gives 33%. The best time
        // is the faster win, 60000 ms, shown as 01:00. The average time covers all three games:
        // 220000 / 3 = 73333 ms, shown as 01:13. The move figures cover only the wins, 100 and 80,
        // giving an average of 90, a minimum of 80 and a maximum of 100.
        String[] shown = {"500", "2", "67%", "1", "33%", "01:00", "01:13", "90", "80", "100"};
        int[] ids = {R.id.stats_best_score_count, R.id.stats_won_count, R.id.stats_won_count_percent,
                R.id.stats_loss_count, R.id.stats_loss_count_percent, R.id.stats_row_best_time,
                R.id.stats_row_average_time, R.id.stats_row_average_moves, R.id.stats_row_min_moves,
                R.id.stats_row_max_moves};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(page, ids[i]));
        }

        int[] dots = {R.id.stats_dot_1, R.id.stats_dot_2, R.id.stats_dot_3, R.id.stats_dot_4};
        for (int p = 1; p < 4; p++) {
            swipeLeft(screen.findViewById(R.id.stats_container));
            // The dot of the page now shown is at full alpha, and the one just left drops to half.
            assertEquals(1f, screen.findViewById(dots[p]).getAlpha(), 0);
            assertEquals(0.5f, screen.findViewById(dots[p - 1]).getAlpha(), 0);
            assertEquals(String.valueOf(100 * p), text(page(screen, p), R.id.stats_best_score_count));
        }
        // The Vegas row on page 3 shows that page's only score, 300.
        assertEquals("300", text(page(screen, 3), R.id.stats_row_vegas_score));
    }
}
