/*
 * Exercises the lobby: its mode and draw switches, and the intent Play builds for the portrait
 * game screen. It also covers the continue popup shown when a save exists, the buttons leading to
 * other screens and the quit popup. The continue tests first play a Normal one-card game for over
 * 30 s and leave it, so a save exists and, if refused, the game counts as lost. A second lobby's
 * Play then shows the popup, and the answer gives the game intent to open.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallelia.tele7solitaire.game.HeapDeck;
import com.tallelia.tele7solitaire.saves.FileManager;
import com.tallelia.tele7solitaire.saves.GameSave;
import com.tallelia.tele7solitaire.stats.StatsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LobbyActivityTest {

    private final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();

    @Before
    public void bindBilling() {
        // Bound before each test, ahead of the lobby and game screens being built.
        PhoneStart.bindStoreBilling(app);
    }

    @Test
    public void theModeAndDrawSwitchesAreRemembered() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // Both switches start off, and one click each turns on Vegas and three-card draw.
        lobby.findViewById(R.id.lobby_switch_mode).performClick();
        lobby.findViewById(R.id.lobby_switch_cards).performClick();
        lobby.findViewById(R.id.lobby_play_button).performClick();

        // A lobby built after Play still starts with both switches checked.
        LobbyActivity again = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.lobby_switch_mode)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.lobby_switch_cards)).isChecked());
    }

    @Test
    public void playStartsThePortraitGameWithTheChosenModeAndDraw() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        lobby.findViewById(R.id.lobby_switch_mode).performClick();
        lobby.findViewById(R.id.lobby_switch_cards).performClick();
        lobby.findViewById(R.id.lobby_play_button).performClick();

        // Play starts the portrait screen with mode 'V' and draw count 3 as extras.
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(GameActivityPort.class.getName(), intent.getComponent().getClassName());
        assertEquals('V', intent.getCharExtra("modeChoice", ' '));
        assertEquals(3, intent.getIntExtra("cardChoice", 0));
        // The game screen built from that intent plays Vegas with three-card draw.
        MainActivity game = startGame(intent).get();
        assertTrue(game.getGameManager().getVegas());
        assertEquals(3, game.getGameManager().getNbCardsType());
    }

    @Test
    public void playAsksToContinueAndYesResumesTheSavedGame() {
        GameSave saved = playAndLeave();
        // The main button is yes: the intent asks for loading, and the screen shows the saved game
        // id, board, visible stock and one move.
        MainActivity game = startGame(answerContinue(R.id.popup_classic_main_button)).get();
        assertTrue(game.getIntent().getBooleanExtra("loadGame", false));
        GameSave shown = game.getGameManager().generateGameSave();
        assertEquals(saved.getGameID(), shown.getGameID());
        assertEquals(saved.getBoardState(), shown.getBoardState());
        assertEquals(saved.getVisibleHeapState(), shown.getVisibleHeapState());
        assertEquals("1", ((TextView) game.findViewById(R.id.moves_amount)).getText().toString());
    }

    @Test
    public void playAsksToContinueAndNoCountsItLostAndDealsANewGame() {
        playAndLeave();
        // The option button is no: the game left behind is counted as played and lost, its save is
        // dropped and a new game starts with no moves.
        MainActivity game = startGame(answerContinue(R.id.popup_classic_option_button)).get();
        StatsManager stats = app.getStatsManager();
        // Counted because it ran 31 s; a lost game under 30 s is not counted.
        assertEquals(1, stats.getModeFile(app, false, true).getInt(StatsManager.TOTAL_GAMES_KEY, 0));
        assertEquals(0, stats.getModeFile(app, false, true).getInt(StatsManager.TOTAL_WON_GAMES_KEY, 0));
        assertFalse(FileManager.hasSave(app, false, true));
        assertEquals("0", ((TextView) game.findViewById(R.id.moves_amount)).getText().toString());
    }

    @Test
    public void optionsAndAppearanceOpenTheirScreensAndMoreAppsTheStore() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // Each button starts its own screen; the more-apps button opens a view intent on the
        // store's web host.
        lobby.findViewById(R.id.lobby_options_button).performClick();
        assertEquals(OptionsActivity.class.getName(),
                shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
        lobby.findViewById(R.id.lobby_appearance_button).performClick();
        assertEquals(AppearanceActivity.class.getName(),
                shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
        lobby.findViewById(R.id.lobby_all_app_button).performClick();
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
    }

    @Test
    public void backAsksToQuitAndYesClosesTheApp() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // Back does not close the lobby at once but shows a popup, and the popup's option button
        // confirms the quit.
        lobby.onBackPressed();
        assertFalse(lobby.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_option_button).performClick();
        assertTrue(lobby.isFinishing());
    }

    private ActivityController<GameActivityPort> startGame(Intent intent) {
        // setup runs create through resume, and one second of looper time lets the game's start-up
        // posts run.
        ActivityController<GameActivityPort> game = Robolectric.buildActivity(GameActivityPort.class, intent).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return game;
    }

    /** Plays a Normal one-card game from the lobby for half a minute (one draw), then leaves it. */
    private GameSave playAndLeave() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        lobby.findViewById(R.id.lobby_play_button).performClick();
        ActivityController<GameActivityPort> game = startGame(shadowOf(lobby).getNextStartedActivity());
        HeapDeck stock = game.get().getGameManager().getHeap().getHeapDeck();
        // The top stock card is touched with a down and an up at (10,10), which draws one card:
        // the single move seen after resuming.
        View top = stock.get(stock.size() - 1).getView();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            top.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
        }
        // 31 s keeps the game past the 30 s under which a lost game is not counted.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // Back and then the end of the lifecycle write the save that is read back below.
        game.get().onBackPressed();
        game.pause().stop().destroy();
        // The Normal one-card save, which is the one the lobby offers to continue.
        return FileManager.readSave(app, false, true);
    }

    /** Presses Play again on the lobby and answers the continue popup; gives the game intent. */
    private Intent answerContinue(int button) {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        lobby.findViewById(R.id.lobby_play_button).performClick();
        // The latest dialog must be the continue popup, checked by its title before the answer is
        // clicked.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.MessagePopupContinueGame),
                ((TextView) popup.findViewById(R.id.popup_classic_title)).getText().toString());
        popup.findViewById(button).performClick();
        // The game intent the lobby started after the answer.
        return shadowOf(lobby).getNextStartedActivity();
    }
}
