/*
 * Drives the game screens in Robolectric the way the lobby would. Each test builds the lobby's
 * intent and opens the screen it names, or first writes a save and opens it with loading on. It
 * then taps cards and buttons and checks the score bar, popups, stats, saves and board layout. The
 * main looper is idled after every open and tap, so posted work such as moves, the chrono and the
 * finish of a won game runs before the asserts. Options and stats are set before a screen is
 * opened, so the new screen starts with them.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallelia.tele7solitaire.game.Action;
import com.tallelia.tele7solitaire.game.GameManager;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.popups.ClassicPopup;
import com.tallelia.tele7solitaire.popups.LostGamePopup;
import com.tallelia.tele7solitaire.popups.WonGamePopup;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The game screen's scores, menus, popups, saves and layouts, played from the lobby's intent. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bind() {
        // Bound before each test, ahead of any screen being built in it.
        PhoneStart.bindStoreBilling(app);
    }

    /** The intent LobbyActivity.launchGame builds. */
    private Intent lobby(Class<?> screen, char mode, int cards, boolean load) {
        // The mode goes as a char ('N' or 'V' in these tests) and the draw count as an int. A true
        // loadGame makes the screen resume the save written just before.
        return new Intent(app, screen).putExtra("modeChoice", mode).putExtra("cardChoice", cards)
                .putExtra("loadGame", load);
    }

    private ActivityController<? extends MainActivity> open(Intent intent) throws Exception {
        // Builds whichever activity class the intent names, so one helper opens portrait and
        // landscape screens and the intents an activity has started. setup() runs create, start
        // and resume, and the one-second idle lets the screen's posted start-up work run.
        ActivityController<? extends MainActivity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent).setup();
        idle(1000);
        return c;
    }

    /** A saved Normal or Vegas one-card game of deal 1, resumed from the lobby. */
    private ActivityController<? extends MainActivity> resume(char mode, String board, String deck, String stacks,
                                                              int moves, long time) throws Exception {
        // The save must be written before the screen opens with loadGame true. The mode char sets
        // the Vegas flag, and a value passed as 0 for Vegas and -1 for Normal.
        FileManager.writeSave(app, new GameSave(board, deck, "", stacks, 1, 0, moves, time, mode == 'V', true,
                0, 0, 0, mode == 'V' ? 0 : -1, new ArrayList<Action>()));
        return open(lobby(GameActivityPort.class, mode, 1, true));
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void tap(View v) {
        // Down and up carry the same time t, so the pair reads as one quick tap at (1,1) inside
        // the view. The one-second idle lets the posted move run before the caller asserts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(1000);
    }

    private static View top(GameManager game, int column) {
        // The last card of a column is its top card, so the column must not be empty.
        return game.getBoard().getColumns()[column].get(game.getBoard().getColumns()[column].size() - 1).getView();
    }

    private static String text(Dialog popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    /** The normal score, and the chrono going on after a pause (MainActivity.resumeChrono). */
    @Test
    public void normalScoreFollowsTheMultiplierAndTimeGoesOnAfterAPause() throws Exception {
        // A Normal one-card save with no moves made and no time played, so the x100 factor shows
        // before any move.
        ActivityController<? extends MainActivity> c = resume('N', "11/1;21/1;;;;;", "94", "0;0;0;0", 0, 0);
        MainActivity a = c.get();
        assertEquals("Score x100", a.scoreFactor.getText().toString());
        // The first move scores 1000 under the x100 factor.
        tap(top(a.getGameManager(), 0));
        assertEquals("1000", a.scoreAmount.getText().toString());
        idle(29000);
        // The 60 s idled between pause and resume must not reach the chrono. The 00:30 checked
        // after resume is the first tap's one-second idle plus the 29 s idled before the pause.
        c.pause();
        idle(60000);
        c.resume();
        assertEquals("00:30", a.timer.getText().toString());
        idle(30000);
        // 30 s more, plus this tap's one-second idle, bring the chrono to 61 s. The assertion
        // message gives the new score: 1000 plus 10 x 88, which is 1880.
        tap(top(a.getGameManager(), 1));
        assertEquals("1000 + 10 x 88", "1880", a.scoreAmount.getText().toString());
        assertEquals("2", a.movesAmount.getText().toString());
        // Integer division: 61 s and any fraction of a second both give 61.
        assertEquals(61, a.getTimerMs() / 1000);
    }

    /** The Vegas score. */
    @Test
    public void vegasScoreRunsFromGameToGame() throws Exception {
        // A new Vegas game shows -52 at once, with a plain Score label and no timer.
        MainActivity a = open(lobby(GameActivityPort.class, 'V', 1, false)).get();
        assertEquals("-52", a.scoreAmount.getText().toString());
        assertEquals("Score", a.scoreFactor.getText().toString());
        assertFalse(a.timer.isShown());
        // The score runs on into the next game: the resumed Vegas save starts from the -52 left by
        // the first game, and one tap brings it to -47, a gain of 5.
        MainActivity b = resume('V', "11/1;;;;;;", "94", "0;0;0;0", 0, 0).get();
        tap(top(b.getGameManager(), 0));
        assertEquals("-47", b.scoreAmount.getText().toString());
    }

    /** Relax mode. */
    @Test
    public void relaxModeHidesMovesAndTime() throws Exception {
        // Set before opening, so the screen starts in relax mode.
        Options.enableRelaxMode(true);
        MainActivity a = open(lobby(GameActivityPort.class, 'N', 3, false)).get();
        assertEquals("Score", a.scoreFactor.getText().toString());
        assertTrue(a.scoreAmount.isShown());
        assertFalse(a.movesAmount.isShown());
        assertFalse(a.timer.isShown());
    }

    @Test
    public void restartAndNewGameAskFirst() throws Exception {
        MainActivity a = open(lobby(GameActivityPort.class, 'N', 1, false)).get();
        // Kept to check that the restarted screen deals the same cards.
        String deal = a.getGameManager().getBoard().getState();
        // Index 23 is the top of the 24-card stock; tapping it draws one card and leaves 23.
        tap(a.getGameManager().getHeap().getHeapDeck().get(23).getView());
        a.findViewById(R.id.ingame_button_restart).performClick();
        // The option button turns the restart down: the screen stays, and the drawn card stays
        // drawn.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_option_button).performClick();
        assertFalse(a.isFinishing());
        assertEquals(23, a.getGameManager().getHeapCount());

        a.findViewById(R.id.ingame_button_restart).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ClassicPopup);
        // The main button confirms the restart. The screen finishes and starts another on the same
        // game id and deal, with all 24 cards back in the stock.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_main_button).performClick();
        assertTrue(a.isFinishing());
        MainActivity b = open(shadowOf(a).getNextStartedActivity()).get();
        assertEquals(a.getGameManager().getGameId(), b.getGameManager().getGameId());
        assertEquals(deal, b.getGameManager().getBoard().getState());
        assertEquals(24, b.getGameManager().getHeapCount());

        b.findViewById(R.id.ingame_button_new_game).performClick();
        // Confirming a new game sends gameID -1, and the screen it opens deals afresh, with a full
        // stock and no moves.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_main_button).performClick();
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(-1, next.getIntExtra("gameID", 0));
        MainActivity c = open(next).get();
        assertEquals(24, c.getGameManager().getHeapCount());
        assertEquals("0", c.movesAmount.getText().toString());
    }

    /** A position with no move left. */
    @Test
    public void lostPopupContinuesRestartsOrDealsANewGame() throws Exception {
        // A saved position with no move left and three moves made; asking for a hint shows the
        // lost popup.
        MainActivity a = resume('N', "22/1;52/1;;;;;", "", "0;0;0;0", 3, 0).get();
        a.findViewById(R.id.ingame_button_hint).performClick();
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost instanceof LostGamePopup && lost.isShowing());
        // Continue only closes the popup and leaves the game open.
        lost.findViewById(R.id.popup_lost_game_btn_continue).performClick();
        assertFalse(lost.isShowing());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.ingame_button_hint).performClick();
        // New game finishes the screen and asks for a fresh deal with gameID -1.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_lost_game_btn_newgame).performClick();
        assertTrue(a.isFinishing());
        assertEquals(-1, shadowOf(a).getNextStartedActivity().getIntExtra("gameID", 0));

        // A second screen for the restart path, since the first one has finished.
        MainActivity b = resume('N', "22/1;52/1;;;;;", "", "0;0;0;0", 3, 0).get();
        b.findViewById(R.id.ingame_button_hint).performClick();
        // Restart reopens deal 1 from its start, with the full 24-card stock.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_lost_game_btn_restart).performClick();
        MainActivity c = open(shadowOf(b).getNextStartedActivity()).get();
        assertEquals(1, c.getGameManager().getGameId());
        assertEquals(24, c.getGameManager().getHeapCount());
    }

    private MainActivity winByTapping(long time) throws Exception {
        // A save one tap from the end, with 40 moves already made and the given play time.
        MainActivity a = resume('N', "131/1;132/1;133/1;134/1;;;", "", "121;122;123;124", 40, time).get();
        // One tap starts the end of the game; the extra two seconds of idle let the game finish
        // its remaining moves by itself.
        tap(top(a.getGameManager(), 0));
        idle(2000);
        assertTrue(a.getGameManager().isWon());
        return a;
    }

    private static void endAnimation(MainActivity a, int button) throws Exception {
        a.findViewById(button).performClick();
        // The loop sleeps in real time as well as idling the looper. It gives up after 100 rounds
        // of 50 ms, about five seconds, and the assertion below then fails.
        for (int i = 0; i < 100 && a.findViewById(R.id.won_game_layout) != null; i++) { // its own timer thread
            Thread.sleep(50);
            idle(10);
        }
        assertNull(a.findViewById(R.id.won_game_layout));
    }

    /** A won game, and the won popup showing the bests from before this game (WonGamePopup). */
    @Test
    public void aWinFinishesByItselfAndShowsThePopupAgainstTheBests() throws Exception {
        StatsManager stats = ((SolitaireApplication) app).getStatsManager();
        // A Normal one-card win counted earlier, with 5000 points, 2:00 and 100 moves, gives the
        // bests the popup compares against.
        stats.countGame(app, false, true, true, 5000, 120000, 100, 0);
        // 90 000 ms of saved play shows as 01:30 in the popup.
        MainActivity a = winByTapping(90000);
        // The first foundation spot holds 13 cards, compared as 52 through the x4.
        assertEquals(52, a.getGameManager().getStack().getSpots()[0].size() * 4);
        assertNotNull(a.findViewById(R.id.won_game_layout));
        endAnimation(a, R.id.won_game_button_skip);
        ShadowDialog.getLatestDialog().cancel(); // the rate popup of a first victory
        idle(100);
        // The won popup is the latest dialog once the rate popup is cancelled and the looper has
        // run.
        Dialog won = ShadowDialog.getLatestDialog();
        assertTrue(won instanceof WonGamePopup);
        assertEquals("01:30", text(won, R.id.popup_won_game_time_value));
        assertEquals("02:00", text(won, R.id.popup_won_game_time_best));
        // 44 moves are the 40 saved plus the 4 made from the tap on. The score is 4 x 10 x 82 =
        // 3280, as the assertion message gives.
        assertEquals("4 x 10 x 82", "3280", text(won, R.id.popup_won_game_score_value));
        assertEquals("44", text(won, R.id.popup_won_game_moves_value));
        assertEquals("100", text(won, R.id.popup_won_game_moves_best));
        assertEquals("5000", text(won, R.id.popup_won_game_score_best));
        // 44 moves beat the earlier best of 100, so the moves star uses the gold icon.
        assertEquals(R.drawable.icon_best_gold, shadowOf(won.findViewById(R.id.popup_won_game_moves_star)
                .getBackground()).getCreatedFromResId());
        // The stats count both wins and store 44 as the new best moves, while the popup still
        // shows the 100 from before this game.
        assertEquals(2, stats.getModeFile(app, false, true).getInt(StatsManager.TOTAL_WON_GAMES_KEY, 0));
        assertEquals(44, stats.getModeFile(app, false, true).getInt(StatsManager.BEST_GAME_MOVES_KEY, 0));
        // The plain skip only ends this animation; the option to skip animations stays off.
        assertFalse(Options.areAnimSkipped());
        // Winning removes the Normal one-card save.
        assertFalse(FileManager.hasSave(app, false, true));
    }

    /** "Don't show again" is kept (WonAnimation.stopForever). */
    @Test
    public void dontShowAgainIsSaved() throws Exception {
        endAnimation(winByTapping(0), R.id.won_game_button_skip_forever);
        // Reloading from storage shows that the skip option was written, not only set in memory.
        Options.load(app);
        assertTrue(Options.areAnimSkipped());
    }

    @Test
    public void leavingSavesAndTheLobbyResumesWithHistory() throws Exception {
        ActivityController<? extends MainActivity> c = open(lobby(GameActivityPort.class, 'N', 1, false));
        GameManager game = c.get().getGameManager();
        // Draws one card, so there is a move to save and later undo.
        tap(game.getHeap().getHeapDeck().get(23).getView());
        String board = game.getBoard().getState(), deck = game.getHeap().getDeckState();
        // Leaving the screen through pause, stop and destroy writes the save.
        c.pause().stop().destroy();
        assertTrue(FileManager.hasSave(app, false, true));

        // Reopened with loadGame true, the board, stock and move count match what was left.
        MainActivity b = open(lobby(GameActivityPort.class, 'N', 1, true)).get();
        assertEquals(board, b.getGameManager().getBoard().getState());
        assertEquals(deck, b.getGameManager().getHeap().getDeckState());
        assertEquals("1", b.movesAmount.getText().toString());
        // Undo works on the reloaded game, so the move history was saved as well: the draw is
        // taken back and the stock returns to 24.
        b.findViewById(R.id.ingame_button_undo).performClick();
        idle(1000);
        assertEquals(24, b.getGameManager().getHeapCount());
    }

    /** The left-handed layout. */
    @Test
    public void leftHandedMirrorsTheBoard() throws Exception {
        // Set before opening, so the screen lays itself out for the left hand.
        Options.enableRightHanded(false);
        MainActivity a = open(lobby(GameActivityPort.class, 'N', 1, false)).get();
        GameManager game = a.getGameManager();
        // Columns still run left to right, while the stock sits left of the first foundation spot.
        assertTrue(game.getIgpo().getBoardPoints()[0].x < game.getIgpo().getBoardPoints()[6].x);
        assertTrue(game.getHeap().getHeapDeckPosition().x < game.getIgpo().getStackPoints()[0].x);
        android.view.ViewGroup row = (android.view.ViewGroup) a.findViewById(R.id.ingame_button_undo).getParent();
        // In the button row, hint comes first and new game last.
        assertEquals(R.id.ingame_button_hint, row.getChildAt(0).getId());
        assertEquals(R.id.ingame_button_new_game, row.getChildAt(row.getChildCount() - 1).getId());
        // Drawing still works from the stock in this layout.
        tap(game.getHeap().getHeapDeck().get(23).getView());
        assertEquals(23, game.getHeapCount());
    }

    /** The landscape screen. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeScreenPlays() throws Exception {
        // The land qualifier makes the configuration landscape, and the lobby's intent names the
        // landscape screen.
        MainActivity a = open(lobby(GameActivityLand.class, 'N', 3, false)).get();
        assertTrue(a instanceof GameActivityLand);
        GameManager game = a.getGameManager();
        assertTrue(game.getIgpo().getBoardPoints()[6].x > game.getIgpo().getBoardPoints()[0].x);
        assertEquals("Score x100", a.scoreFactor.getText().toString());
        // Three-card draw: one tap takes three of the 24 cards and leaves 21.
        tap(game.getHeap().getHeapDeck().get(23).getView());
        assertEquals(21, game.getHeapCount());
    }
}
