/*
 * Robolectric tests that play the game screen through touches and clicks on its views and read the
 * outcome from the GameManager and the card views. start builds a GameActivityPort from the
 * lobby's extras, resume first writes a save for a given position and then starts with loadGame,
 * and tap and drag send MotionEvents to the root layout at a card's top edge. The tests cover
 * dealing from the bundled deals, drawing and the Vegas redeal limit, dragging and tapping by the
 * rules, undo and its cost, the score for turning a card, and hints that show a move or open the
 * lost popup.
 */
package com.tallelia.tele7solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tele7solitaire.game.Action;
import com.tallelia.tele7solitaire.game.Card;
import com.tallelia.tele7solitaire.game.GameManager;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.popups.LostGamePopup;
import com.tallelia.tele7solitaire.saves.FileManager;
import com.tallelia.tele7solitaire.saves.GameSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/** The game screen played through its views, from the lobby's intent. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    /** Black 9, red 8, red 10, red ace, red 2, black queen, black 6 on top of one hidden card each. */
    private static final String BOARD = "104/0,92/1;54/0,83/1;63/0,101/1;73/0,11/1;44/0,23/1;34/0,122/1;24/0,64/1";
    /** Black tops that no column or foundation takes. */
    private static final String STUCK = "13/0,92/1;33/0,74/1;53/0,52/1;73/0,34/1;93/0,124/1;113/0,102/1;133/0,84/1";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity game;
    private GameManager gm;

    @Before
    public void bindStore() {
        PhoneStart.bindStoreBilling(app);
    }

    /**
     * loadGame false deals a new game; true resumes the save stored for this mode and draw.
     */
    private void start(char mode, int cards, boolean loadGame) {
        Intent intent = new Intent(app, GameActivityPort.class);
        intent.putExtra("modeChoice", mode);
        intent.putExtra("cardChoice", cards);
        intent.putExtra("loadGame", loadGame);
        game = Robolectric.buildActivity(GameActivityPort.class, intent).setup().get();
        gm = game.getGameManager();
        // 300 ms of main looper time lets the deal's posted work and animations finish before the
        // test reads positions.
        idle();
    }

    /** Sets up a position as the game's own save does (score 5000), and resumes it from the lobby. */
    private void resume(char mode, int cards, String board, String deck, String visible, String stacks) {
        // For example 'N' gives -1 whatever the draw, 'V' with one card gives 0 and 'V' with three
        // cards gives 2.
        int rounds = mode == 'N' ? -1 : cards == 1 ? 0 : 2;
        // vegas and oneCard come from mode and cards, so writeSave files the position in the same
        // slot the start below loads.
        FileManager.writeSave(app, new GameSave(board, deck, visible, stacks, 1, 5000, 0, 0, mode == 'V', cards == 1,
                0, 0, 0, rounds, new ArrayList<Action>()));
        start(mode, cards, true);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Lets animations run frame by frame, once ShadowChoreographer is paused. */
    private static void frames(int ms) {
        // Ten-millisecond steps: frames(50) runs five of them, each handling whatever frame work
        // is due.
        for (int t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Events go to the activity's root layout, so the game's own touch handling finds the card
        // under the point.
        game.findViewById(R.id.activity_main).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Touches the card near its top edge, the part a card lying on it leaves uncovered. */
    private void tap(Card c) {
        touch(MotionEvent.ACTION_DOWN, c.getView().getX() + 20, c.getView().getY() + 10);
        touch(MotionEvent.ACTION_UP, c.getView().getX() + 20, c.getView().getY() + 10);
    }

    private void drag(Card c, Point to) {
        float x = c.getView().getX() + 20, y = c.getView().getY() + 10;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A first 30 px move below the touch point starts the drag; the move to the target is sent
        // twice before the release there.
        touch(MotionEvent.ACTION_MOVE, x, y + 30);
        touch(MotionEvent.ACTION_MOVE, to.x + 20, to.y + 30);
        touch(MotionEvent.ACTION_MOVE, to.x + 20, to.y + 30);
        touch(MotionEvent.ACTION_UP, to.x + 20, to.y + 30);
        idle();
    }

    private Card card(int column, int i) {
        // column is 0-based here, while getBoardCount takes the column number from 1.
        return gm.getBoard().getColumns()[column].get(i);
    }

    private Card top(int column) {
        // top(0) reads column 1's count: a column of three cards gives card(0, 2).
        return card(column, gm.getBoardCount(column + 1) - 1);
    }

    private Card deckTop() {
        // The stock is drawn from its end, so the last index is the card the next draw turns.
        return gm.getHeap().getHeapDeck().get(gm.getHeapCount() - 1);
    }

    private Point column(int i) {
        return gm.getIgpo().getBoardPoints()[i];
    }

    private Point slot(int column, int i) {
        // Where the i-th card of the column sits, against which a card's view position is checked
        // after a move.
        return gm.getBoard().getColumns()[column].getPositionForI(i);
    }

    private Point stack(int i) {
        return gm.getIgpo().getStackPoints()[i];
    }

    private String position() {
        // Board, heap and foundation states joined into one string, so a whole position can be
        // compared before and after a move or undo.
        return gm.getBoard().getState() + " | " + gm.getHeap().getString() + " | " + gm.getStack().getState();
    }

    private String shown(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        game.findViewById(id).performClick();
        idle();
    }

    private void assertAt(Point p, Card c) {
        assertEquals(p.x, c.getView().getX(), 0);
        assertEquals(p.y, c.getView().getY(), 0);
    }

    private int stockImage() {
        Drawable image = ((ImageView) game.findViewById(R.id.heap_deck_back)).getDrawable();
        // 0 when the stock shows no image, otherwise the drawable resource it was made from,
        // compared below with placeholder_cross.
        return image == null ? 0 : shadowOf(image).getCreatedFromResId();
    }

    @Test
    public void eachModeAndDrawIsDealtFromTheBundledDeals() {
        for (char mode : new char[]{'N', 'V'}) {
            for (int cards : new int[]{1, 3}) {
                start(mode, cards, false);
                StringBuilder dealt = new StringBuilder();
                for (int col = 0; col < 7; col++) {
                    // Column n holds n cards, only the last face up both in the model and on its
                    // view, and all at the column's x.
                    assertEquals(col + 1, gm.getBoardCount(col + 1));
                    for (int i = 0; i <= col; i++) {
                        assertEquals(i == col, card(col, i).isRevealed());
                        assertEquals(i == col, card(col, i).getView().isRevealed());
                        assertEquals(column(col).x, card(col, i).getView().getX(), 0);
                        // Cards are collected column by column and then the stock from index 23
                        // down, the order the deal's deck string is compared in.
                        dealt.append(card(col, i).getString(false)).append(';');
                    }
                }
                // 28 cards in the columns plus 24 in the stock make 52, with nothing turned yet.
                assertEquals(24, gm.getHeapCount());
                assertEquals(0, gm.getHeap().getHeapVisibleCount());
                for (int i = 23; i >= 0; i--) {
                    assertFalse(gm.getHeap().getHeapDeck().get(i).getView().isRevealed());
                    dealt.append(gm.getHeap().getHeapDeck().get(i).getString(false)).append(';');
                }
                SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("games.db").getPath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                // The game's id must name a deal of the chosen mode and draw in the same games.db
                // the game reads.
                Cursor deal = db.rawQuery("SELECT mode, cards, deck FROM games WHERE id = ?", new String[]{"" + gm.getGameId()});
                assertTrue(deal.moveToFirst());
                assertEquals(mode == 'V' ? "vegas" : "normal", deal.getString(0));
                assertEquals("" + cards, deal.getString(1));
                assertEquals(deal.getString(2) + ";", dealt.toString());
                // 52 distinct entries in the deck string mean no card repeats.
                assertEquals(52, new HashSet<>(Arrays.asList(deal.getString(2).split(";"))).size());
                db.close();
            }
        }
        // After the loops the game is the Vegas three-card one; its stock and seventh column must
        // lie wholly within the screen width.
        int width = app.getResources().getDisplayMetrics().widthPixels;
        for (int id : new int[]{R.id.heap_deck, R.id.column_board_7}) {
            int[] at = new int[2];
            game.findViewById(id).getLocationOnScreen(at);
            assertTrue(at[0] >= 0 && at[0] + game.findViewById(id).getWidth() <= width);
        }
    }

    @Test
    public void drawingTurnsOneOrThreeCardsAndVegasRedealsRunOut() {
        start('N', 1, false);
        Card first = deckTop();
        tap(first);
        idle();
        // A one-card draw takes 24 to 23 and makes the drawn card the usable waste card, face up
        // at the first heap point.
        assertEquals(23, gm.getHeapCount());
        assertSame(first, gm.getHeap().getUsableVisibleCard());
        assertTrue(first.getView().isRevealed());
        assertAt(gm.getIgpo().getHeapPoints()[0], first);
        while (gm.getHeapCount() > 0) {
            tap(deckTop());
            idle();
        }
        // A click on the empty stock redeals: the first drawn card is back on top, face down, at
        // the second heap point.
        click(R.id.heap_deck);
        assertEquals(24, gm.getHeapCount());
        assertSame(first, deckTop());
        assertFalse(first.getView().isRevealed());
        assertAt(gm.getIgpo().getHeapPoints()[1], first);

        start('V', 1, false);
        // Vegas one-card shows the cross from the start.
        assertEquals(R.drawable.placeholder_cross, stockImage());

        start('V', 3, false);
        // Index 21 is third from the top, the card a three-card draw leaves usable.
        Card third = gm.getHeap().getHeapDeck().get(21);
        for (int round = 0; round < 3; round++) {
            // The cross appears only on the last of the three passes.
            assertEquals(round == 2, stockImage() == R.drawable.placeholder_cross);
            tap(deckTop());
            idle();
            assertEquals(21, gm.getHeapCount());
            assertSame(third, gm.getHeap().getUsableVisibleCard());
            while (gm.getHeapCount() > 0) {
                tap(deckTop());
                idle();
            }
            click(R.id.heap_deck);
            // The first two redeals bring back 24 cards; the third click brings none, so all 24
            // stay face up in the waste.
            assertEquals(round < 2 ? 24 : 0, gm.getHeapCount());
        }
        assertEquals(R.drawable.placeholder_cross, stockImage());
        assertEquals(0, gm.getHeapCount());
        assertEquals(24, gm.getHeap().getHeapVisibleCount());
    }

    @Test
    public void cardsAndRunsAreDraggedByTheRulesAndAnIllegalDropGoesBack() {
        // Two cards in the stock, none face up, empty foundations, score 5000.
        resume('N', 1, BOARD, "111;12", "", "0;0;0;0");
        Card eight = top(1), nine = top(0), six = top(6), ace = top(3);
        // The red 8 onto the black 9 is taken, and the hidden card it leaves in column 2 turns
        // face up.
        drag(eight, column(0));
        assertSame(eight, top(0));
        assertTrue(top(1).isRevealed());
        assertTrue(top(1).getView().isRevealed());
        assertAt(slot(0, 2), eight);

        // The black 6 onto the red 10 is refused and goes back to its slot in column 7.
        drag(six, column(2));
        assertSame(six, top(6));
        assertAt(slot(6, 1), six);

        // Dragging the nine carries the eight on it: column 3 grows from 2 to 4 cards and column 1
        // keeps only its turned card.
        drag(nine, column(2));
        assertEquals(4, gm.getBoardCount(3));
        assertSame(nine, card(2, 2));
        assertSame(eight, top(2));
        assertAt(slot(2, 3), eight);
        assertEquals(1, gm.getBoardCount(1));
        assertTrue(top(0).getView().isRevealed());

        // The ace goes to the first foundation and the card under it turns.
        drag(ace, stack(0));
        assertEquals(1, gm.getStack1Count());
        assertAt(stack(0), ace);
        assertTrue(top(3).getView().isRevealed());

        // With the stock empty, a drop onto a foundation that leaves no move opens the lost popup.
        resume('N', 1, "11/1" + STUCK.substring(STUCK.indexOf(';')), "", "", "0;0;0;0");
        drag(top(0), stack(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LostGamePopup);
    }

    @Test
    public void aRunDroppedOnAFoundationGoesBackWhole() {
        // Column 1 holds three cards, the last two face up, and the first foundation already has
        // one card.
        resume('N', 1, "104/0,21/1,14/1;54/0,92/1;;;;;", "64", "", "11;0;0;0");
        Card two = card(0, 1), ace = card(0, 2);
        // Dragging the two takes the ace lying on it; a run of two is refused by the foundation,
        // so both return to their slots.
        drag(two, stack(0));
        assertEquals(3, gm.getBoardCount(1));
        assertEquals(1, gm.getStack1Count());
        assertAt(slot(0, 1), two);
        assertAt(slot(0, 2), ace);
    }

    @Test
    public void aTapMovesTheCardWhereItCanGoOrShakesItButNotInExpertMode() {
        resume('N', 1, BOARD, "111;12", "", "0;0;0;0");
        Card ace = top(3), queen = top(5), six = top(6);
        // A tapped card that can go to a foundation moves there.
        tap(ace);
        idle();
        assertEquals(1, gm.getStack1Count());
        assertAt(stack(0), ace);

        // With the choreographer paused, frames() steps the refused tap: after 50 ms the queen is
        // scaled below 1, after 200 more it is back in its slot.
        ShadowChoreographer.setPaused(true);
        tap(queen);
        frames(50);
        assertTrue(queen.getView().getScaleX() < 1);
        frames(200);
        assertSame(queen, top(5));
        assertAt(slot(5, 1), queen);

        // In expert mode a tap moves nothing, even a card that has somewhere to go.
        Options.enableExpertMode(true);
        tap(six);
        idle();
        assertSame(six, top(6));
    }

    @Test
    public void undoTakesBackEveryKindOfMoveAtItsCost() {
        resume('N', 1, BOARD, "111;12", "", "0;0;0;0");
        ArrayList<String> before = new ArrayList<>();
        // Draw, draw, redeal, draw, waste to foundation, foundation to foundation, column to foundation,
        // foundation to column, draw, waste to column, card to column, run to column.
        Runnable[] moves = {
                () -> tap(deckTop()), () -> tap(deckTop()), () -> click(R.id.heap_deck), () -> tap(deckTop()),
                () -> tap(gm.getHeap().getUsableVisibleCard()), () -> drag(gm.getStack().getSpots()[0].get(0), stack(1)),
                () -> tap(top(3)), () -> drag(gm.getStack().getSpots()[1].get(0), column(4)),
                () -> tap(deckTop()), () -> tap(gm.getHeap().getUsableVisibleCard()),
                () -> tap(top(1)), () -> tap(card(0, 1))};
        // Each move must change the position, which is recorded just before it for the undo pass.
        for (Runnable move : moves) {
            before.add(position());
            move.run();
            idle();
            assertNotEquals(before.get(before.size() - 1), position());
        }
        // Twelve actions show 11 on the move counter.
        assertEquals("11", shown(R.id.moves_amount));
        for (int i = before.size() - 1; i >= 0; i--) {
            // Each undo costs 10 times the multiplier, floored at 0: at a score of 15 with
            // multiplier 2, 15 - 20 gives 0.
            int expected = Math.max(0, gm.getScoreManager().getScore() - 10 * gm.getScoreManager().getMultiplicator());
            click(R.id.ingame_button_undo);
            assertEquals(before.get(i), position());
            assertEquals(expected, gm.getScoreManager().getScore());
        }
        assertTrue(gm.getHistory().isEmpty());
        // Undo leaves the move counter as it was, and the score shown follows the score.
        assertEquals("11", shown(R.id.moves_amount));
        assertEquals("" + gm.getScoreManager().getScore(), shown(R.id.score_amount));
    }

    @Test
    public void undoingARunMoveIsNoNewMove() {
        // Column 1 has a hidden card under two face-up cards; tapping the first face-up one moves
        // both onto column 3.
        resume('N', 1, "104/0,92/1,83/1;54/0,74/1;63/0,101/1;;;;", "64", "", "0;0;0;0");
        tap(card(0, 1));
        idle();
        assertEquals(4, gm.getBoardCount(3));
        assertEquals("1", shown(R.id.moves_amount));
        int expected = gm.getScoreManager().getScore() - 10 * gm.getScoreManager().getMultiplicator();
        click(R.id.ingame_button_undo);
        assertEquals(3, gm.getBoardCount(1));
        assertEquals(2, gm.getBoardCount(3));
        // Undo puts both cards back but the move counter stays at 1.
        assertEquals("1", shown(R.id.moves_amount));
        assertEquals(expected, gm.getScoreManager().getScore());
    }

    @Test
    public void aRunMovedOffAFaceDownCardScoresTheTurnAsASingleCardDoes() {
        resume('N', 1, "104/0,92/1,83/1;54/0,74/1;63/0,101/1;;;;", "64", "", "0;0;0;0");
        // 5 points per turned card times the multiplier: with multiplier 1 the score goes 5000,
        // 5005, 5010.
        int turn = 5 * gm.getScoreManager().getMultiplicator();
        tap(card(0, 1));
        idle();
        assertEquals(5000 + turn, gm.getScoreManager().getScore());
        // Tapping column 2's single face-up card turns its hidden card for the same amount.
        tap(top(1));
        idle();
        assertEquals(5000 + 2 * turn, gm.getScoreManager().getScore());
    }

    @Test
    public void aHintShowsAMoveOrOpensTheLostPopup() {
        resume('N', 1, BOARD, "111;12", "", "0;0;0;0");
        Card ace = top(3);
        int expected = 5000 - 10 * gm.getScoreManager().getMultiplicator();
        // With the choreographer paused, frames() steps the hint: after 150 ms the ace has risen
        // above its column's point, and after a second more it is back where it started.
        ShadowChoreographer.setPaused(true);
        game.findViewById(R.id.ingame_button_hint).performClick();
        frames(150);
        assertTrue(ace.getView().getY() < column(3).y);
        frames(1000);
        assertSame(ace, top(3));
        assertAt(ace.getView().getFrom(), ace);
        assertEquals(expected, gm.getScoreManager().getScore());
        assertNull(ShadowDialog.getLatestDialog());

        // The stuck board with an empty stock leaves no move, so the hint opens the lost popup.
        resume('N', 1, STUCK, "", "", "0;0;0;0");
        click(R.id.ingame_button_hint);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LostGamePopup);
    }

    @Test
    public void aThreeCardHintLooksAtTheCardsTheDrawsWillTurn() {
        // Six in the stock: the first draw turns the ace, fourth from the bottom (not so after a redeal).
        resume('N', 3, STUCK, "132;112;64;11;94;72", "122", "0;0;0;0");
        // No popup means the hint found a move among the cards the draws will turn.
        click(R.id.ingame_button_hint);
        assertNull(ShadowDialog.getLatestDialog());
        // One in the stock, four face up: after the next redeal the first draw turns the ace.
        resume('N', 3, STUCK, "94", "132;112;11;64", "0;0;0;0");
        click(R.id.ingame_button_hint);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
