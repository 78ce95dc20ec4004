/*
 * Runs one Robolectric scenario in which the built-in configuration profile is read first, and
 * then a profile fetched from a local GameServer must decide both whether a new-game ad is
 * requested and which percent band a normal deal is drawn from. awaitDownloads is a barrier on
 * AsyncTask's serial executor, so each check runs after the work queued before it. The server is
 * stopped in finally, so its port is freed even when the download throws.
 */
package com.tallelia.tele7solitaire.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.intentsoftware.addapptr.AATKit;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.ads.AdsManager;
import com.tallelia.tele7solitaire.databank.GameChooser;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();

    @Test
    public void theServersProfileRulesAdsAndDealsAndTheBuiltInOneStaysWithoutIt() throws Exception {
        // Two games are counted so the played count reaches the built-in min_played of 2 asserted
        // below but stays under the 3 in the server's profile.
        app.getStatsManager().countGame(app, false, true, false, 0, 60000, 10, 0);
        app.getStatsManager().countGame(app, false, true, false, 0, 60000, 10, 0);
        // commit() is synchronous, unlike apply(), so the backdated first opening is on disk
        // before anything reads the ads_algo preferences.
        app.getSharedPreferences("ads_algo", Context.MODE_PRIVATE).edit()
                .putLong("first_app_opening", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();
        // Drains whatever is already queued on the serial executor, so the profile read next is
        // settled.
        awaitDownloads();
        assertEquals(2, app.getConfigManager().getProfile().getJSONObject("Ads").getJSONObject("default").getInt("min_played"));

        // The server must be listening before download() is queued; waiting inside the try lets
        // the download finish before stop() closes the port.
        GameServer server = GameServer.start(8765);
        try {
            app.getConfigManager().download(app, () -> { });
            awaitDownloads();
        } finally {
            server.stop();
        }
        // The AATKit stub records a placement name for every show request, so clearing first
        // leaves only what this NEW_GAME call asks for.
        AATKit.getShowRequests().clear();
        AdsManager.showAd(app, AdsManager.PlacementId.NEW_GAME);
        assertTrue(AATKit.getShowRequests().isEmpty());
        // The server's bands are the built-in ones; normal one-card deals come from 0..30, not the 30..70 fallback.
        String deal = GameChooser.chooseGame(app, false, true);
        // The deal's id is the text before '/', so a deal such as 121/... is looked up with id
        // 121.
        try (SQLiteDatabase games = SQLiteDatabase.openDatabase(app.getDatabasePath("games.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertTrue(DatabaseUtils.longForQuery(games, "SELECT percent FROM games WHERE id = ?",
                    new String[] {deal.substring(0, deal.indexOf('/'))}) <= 30);
        }
    }

    /** Downloads run one after another on AsyncTask's serial executor: waits for those queued. */
    private static void awaitDownloads() throws Exception {
        // The serial executor runs its tasks one at a time in order, so this empty task completes
        // only after every earlier one has finished; get throws TimeoutException after 10 s
        // instead of hanging.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get(10, TimeUnit.SECONDS);
    }
}
