/*
 * Runs one solitaire game with seven tableau columns, four foundation piles and a draw heap, built
 * either from a dealt card string or from a saved game. Drops, taps, undo, hint and "finish for
 * me" requests are checked against the foundation and column rules and then applied through the
 * perform helpers, which change the containers, write the move into History, update the
 * ScoreManager, count the move and play a sound. updateWithPoints must run before any
 * position-based call, and updateWithTextViews before any move, because the helpers read igpo and
 * write to the moves counter. roundsLeft is shared by drawing, redealing, undo and hints to limit
 * deck recycling. A win stops the timer, records stats, erases the save and, after an optional
 * animation, shows a rate popup or an ad, then the won popup.
 */
package com.tallelia.tele7solitaire.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.MainActivity;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.ads.AdsManager;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.game.manager.ScoreManager;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.options.RateAlgorithm;
import com.tallelia.tele7solitaire.popups.RatePopup;
import com.tallelia.tele7solitaire.popups.WonGamePopup;
import com.tallelia.tele7solitaire.saves.FileManager;
import com.tallelia.tele7solitaire.saves.GameSave;
import com.tallelia.tele7solitaire.utils.MyChronometer;
import com.tallelia.tele7solitaire.utils.SoundManager;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is in charge of the game, for a complete game_fragment. Everything you do will be executed by his
 * methods.
 */
public class GameManager {
    /**
     * Seven tableau columns, indexed 0 to 6 here; the public getters take 1-based column numbers
     * and subtract one.
     */
    private Board board;
    /**
     * Four foundation piles, indexed 0 to 3; action and destination codes reach them by
     * subtracting 3.
     */
    private Stack stack;
    /**
     * The face-down deck plus the face-up visible heap that draws land on.
     */
    private Heap heap;
    /**
     * Ordered record of moves; undo reads and removes its last action and passes that action to
     * the score manager.
     */
    private History history;

    /**
     * Parsed from the text before "/" in a new deal string, or read from a save, and written back
     * into every GameSave.
     */
    private int gameId; // Number of this special game
    private boolean vegas; // Vegas parameter
    /**
     * Chooses between the one-card and three-card branches in reactToClick and hint; the "one
     * card" flag passed to saves, stats and popups is derived as nbCardsType == 1.
     */
    private int nbCardsType; // 1 for one card type, 3 for three cards type

    /**
     * Set to true only inside handleWonGame, which uses it so that a second call does nothing.
     */
    private boolean isWon; // Did you won the game?

    // Counters and visual timer
    private ScoreManager scoreManager; // The score
    /**
     * Shown in movesTextView and updated by incrementMoves, so it counts moves rather than taps.
     */
    private int moves;
    private int undos;
    /**
     * Raised only by animated hint calls, not by silent hint checks.
     */
    private int hints;
    /**
     * Raised on every reactToClick call, whether or not the tap leads to a move.
     */
    private int smartMoves;
    /**
     * Elapsed time restored from a save, 0 for a new deal; updateWithTextViews shows it on the
     * timer.
     */
    private long beginTime; // Timer begin with
    /**
     * Redeals still allowed: -1 means unlimited and is never changed, 0 means the deck can no
     * longer be recycled, and positive values count down on each redeal and go back up when a
     * redeal is undone.
     */
    private int roundsLeft; // Rounds left in Vegas, -1 for unlimited

    // Sound
    private SoundManager soundManager;

    // References to layers
    private Context mContext;
    /**
     * Null until updateWithPoints is called; it maps screen points to destination codes (0 deck, 1
     * visible heap, 3 to 6 foundations, 7 to 13 columns) and back.
     */
    private InGamePositionsObject igpo;

    // Won game animation, while it is running
    private WonAnimation endAnimation;

    /**
     * incrementMoves writes to this view, so every perform helper depends on updateWithTextViews
     * having run first.
     */
    private TextView movesTextView;

    /**
     * Shown later by showWonPopup, once the win animation and any rate popup have finished.
     */
    private WonGamePopup wonPopup; // made before this game is counted, so it shows the bests from before

    /**
     * Create a new game with the data of the gameFile.
     * @param context : App context
     * @param gameFile : Data of the game in one String
     * @param vegas : Vegas options enabled?
     * @param oneCard : One card type?
     */
    public GameManager(Context context, String gameFile, boolean vegas, boolean oneCard) {
        // The deal string has the form "id/cards": the part before "/" becomes the game id and the
        // part after it holds card tokens separated by ";". Integer.decode also accepts a hex
        // prefix and reads a leading zero as octal.
        this.gameId = Integer.decode(gameFile.split("/")[0]);
        gameFile = gameFile.split("/")[1];
        Log.d("CreationOfGameManager", "gameId: " + gameId + " / gameFile: " + gameFile);
        this.mContext = context;
        this.nbCardsType = (oneCard) ? 1 : 3;
        // The first 28 tokens (1+2+...+7 cards for seven columns) go to the Board;
        // Arrays.copyOfRange pads with nulls if the string holds fewer tokens.
        this.board = new Board(context, Arrays.copyOfRange(gameFile.split(";"), 0, 28));
        this.stack = new Stack(context);
        // All tokens from index 28 to the end form the deck handed to the Heap together with the
        // draw count.
        this.heap = new Heap(context, Arrays.copyOfRange(gameFile.split(";"), 28, gameFile.split(";").length), nbCardsType);
        this.history = new History();
        Log.d("HeapDeck", heap.getString());
        this.vegas = vegas;
        this.moves = 0;
        this.undos = 0;
        this.hints = 0;
        this.beginTime = 0;
        this.smartMoves = 0;
        // Vegas one-card allows no redeal, Vegas three-card allows two, and every non-Vegas game
        // is unlimited.
        if (vegas && oneCard) roundsLeft = 0;
        else if (vegas && !oneCard) roundsLeft = 2;
        else roundsLeft = -1;
        this.isWon = false;
        Log.d("Now", "heap: " + heap.getString());
        // A new game starts the score at 0 and passes true as the last flag; the restoring
        // constructor passes the saved score and false instead.
        this.scoreManager = new ScoreManager(mContext, 1, 0, vegas, (nbCardsType == 1), true);
        // The sound manager is shared through the application object rather than created per game.
        soundManager = ((SolitaireApplication) mContext.getApplicationContext()).getSoundManager();
    }

    /**
     * Instantiate a game and its parameters and scores from a GameSave file.
     * @param gameSave : The save file
     */
    public GameManager(Context context, GameSave gameSave) {
        // Restores a game from a save with the same field meanings as the deal constructor; isWon
        // starts false because handleWonGame erases the save of a won game.
        this.mContext = context;
        this.gameId = gameSave.getGameID();
        this.board = new Board(context, gameSave.getBoardState());
        this.stack = new Stack(context, gameSave.getStackState());
        this.nbCardsType = (gameSave.getOneCard()) ? 1 : 3;
        // The face-down deck and the visible heap are stored as two separate ";"-joined strings
        // and restored separately.
        this.heap = new Heap(context, gameSave.getDeckState().split(";"), gameSave.getVisibleHeapState().split(";"), nbCardsType);
        // History is rebuilt from the saved actions, so a restored game can still be undone past
        // the moment it was saved.
        this.history = new History(gameSave.getHistory());
        this.vegas = gameSave.getVegas();
        this.isWon = false;
        this.moves = gameSave.getMoves();
        this.undos = gameSave.getUndos();
        this.hints = gameSave.getHints();
        this.smartMoves = gameSave.getSmartMoves();
        this.beginTime = gameSave.getTime();
        this.roundsLeft = gameSave.getRoundsLeft();
        // Score, Vegas flag and one-card flag come from the save; the last argument is false,
        // where a new deal passes true.
        scoreManager = new ScoreManager(mContext, 1, gameSave.getScore(), gameSave.getVegas(), gameSave.getOneCard(), false);
        soundManager = ((SolitaireApplication) mContext.getApplicationContext()).getSoundManager();
    }

    // -----------------------------
    // Getters and setters
    // -----------------------------

    public int getHeapCount() {
        return heap.getHeapDeckCount();
    }
    public int getHeapVisibleCard() {
        return heap.getHeapVisibleCard();
    }
    public int getStack1Count() {
        return stack.getStack1Count();
    }
    public int getStack2Count() {
        return stack.getStack2Count();
    }
    public int getStack3Count() {
        return stack.getStack3Count();
    }
    public int getStack4Count() { return stack.getStack4Count(); }
    public int getBoardCount(int column) {
        // column is 1-based, so getBoardCount(1) reads columns[0].
        return board.columns[column-1].size();
    }
    public boolean isWon(){
        return isWon;
    }
    public int getBoardCard(int column) {
        // Returns the value of the last card in the column, which is the card on top; an empty
        // column makes get(-1) throw, so callers must check getBoardCount first.
        return board.columns[column-1].get(board.columns[column-1].size()-1).getValue();
    }
    public Stack getStack() {
        return stack;
    }
    public Board getBoard() { return board; }
    public Heap getHeap() { return heap; }
    public int getGameId() { return gameId; }
    public boolean getVegas() { return vegas; }
    public int getNbCardsType() {return this.nbCardsType; }
    public ScoreManager getScoreManager() { return scoreManager; }
    public long getBeginTime() { return beginTime; }

    /**
     * Retrieve the corners objects from EndLayer
     * @param igpo : The EndLayer object
     */
    public void updateWithPoints(InGamePositionsObject igpo) {
        // Keeps the layout object and hands each container its screen anchor points, which are
        // needed before cards can be placed or moves resolved.
        this.igpo = igpo;
        stack.updateWithPoints(igpo.getStackPoints());
        board.updateWithPoints(igpo.getBoardPoints(), igpo.getYEndLayer());
        heap.updateWithPoints(igpo.getHeapPoints());
        // When no redeal is left, for example a Vegas one-card game or a restored game that used
        // up its rounds, the deck is shown closed from the start.
        if (roundsLeft == 0) ((MainActivity)mContext).closeDeckHeapAppearance();
    }

    /**
     * Retrieve TextViews in game_fragment
     * @param scoreAmount : TextView of the score counter
     * @param animScoreAmount : TextView used for score animation
     * @param timer : Chronometer object
     * @param movesAmount : TextView of the moves amount counter
     */
    public void updateWithTextViews(TextView scoreAmount, TextView animScoreAmount, MyChronometer timer, TextView movesAmount) {
        // The score views go to the ScoreManager; the timer shows the restored elapsed time and
        // the moves view shows the restored count.
        scoreManager.updateWithTextViews(scoreAmount, animScoreAmount, timer);
        timer.setText(Tools.formatTime(beginTime));
        this.movesTextView = movesAmount;
        this.movesTextView.setText("" + moves);
    }


    /**
     * Return the InGamePositionsObject (EndLayer).
     * @return
     */
    public InGamePositionsObject getIgpo() {
        return igpo;
    }

    /**
     * Return the destination of the card.
     * @param finalX : X position of the mouseup event
     * @param finalY : Y position of the mouseup event
     * @param card : The card moved
     * @param from : The initial point of the card (where it came from)
     * @param multipleCards : Was there multiple cards moving?
     * @param firstOfUndoGroup : Is it the first of the blocs moved?
     * @param firstOfGroup : Whether the move counts in score and moves
     * @return
     */
    public Point getDestinationPoint(float finalX, float finalY, Card card, Point from, boolean multipleCards, boolean firstOfUndoGroup, boolean firstOfGroup) {
        // Turns a drag release into a move: igpo turns the drop point into a destination code, the
        // origin picks the branch, and a legal move is applied before the card's final point is
        // returned. Null means the drop is refused, including drops on codes 0 (deck) and 1
        // (visible heap).
        Point destination = null;
        int positionIntDestination = igpo.getIntDestinationForXY(finalX, finalY, new Point(card.getView().getWidth(), card.getView().getHeight()));
        if (positionIntDestination != 1 && positionIntDestination != 0) {
            // Codes 3 to 6 are foundations; subtracting 3 gives the pile index, so a drop on code
            // 5 targets stack index 2.
            if (positionIntDestination >= 3 && positionIntDestination <= 6) {
                // The origin is compared by reference, so this only matches when the caller passes
                // the same Point object igpo returns for code 1.
                if (from == igpo.getPointForInt(1)) {
                    if (stack.canMoveToStack(card, positionIntDestination - 3)) {
                        performHeapToStack(card, positionIntDestination-3);
                        // For a heap card, the returned point comes from the drop coordinates
                        // through getPointDestination rather than from the fixed point of the
                        // target pile.
                        destination = igpo.getPointDestination(finalX, finalY, new Point(card.getView().getWidth(), card.getView().getHeight()));
                    }
                } else if (igpo.isAStackPoint(from)) {
                    // Dropping a foundation card back on its own pile is ignored; the check is by
                    // reference against that pile's point.
                    if (from != igpo.getPointForInt(positionIntDestination)) {
                        if (stack.canMoveToStack(card, positionIntDestination-3)) {
                            performStackToStack(card, positionIntDestination-3, from);
                            destination = igpo.getPointForInt(positionIntDestination);
                        }
                    }
                } else {
                    if (stack.canMoveToStack(card, positionIntDestination - 3)) {
                        performBoardToStack(card, positionIntDestination-3, from);
                        destination = igpo.getPointForInt(positionIntDestination);
                    }
                }
            } else if (positionIntDestination >= 7 && positionIntDestination <= 13) {
                if (from == igpo.getPointForInt(1)) {
                    if (board.canMoveToBoard(card, positionIntDestination - 7)) {
                        performHeapToBoard(card, positionIntDestination-7);
                        // The card has already been added, so the column's last slot (size - 1) is
                        // the spot where the dropped card now sits.
                        destination = board.columns[positionIntDestination-7].getPositionForI(board.columns[positionIntDestination - 7].size() - 1);
                    }
                } else if (igpo.isABoardPoint(from)) {
                    // Columns are told apart by x only, because cards lower in a column have the
                    // same x as the column point but a different y.
                    if (from.x != igpo.getPointForInt(positionIntDestination).x) {
                        // When firstOfUndoGroup is true the move is applied without the
                        // canMoveToBoard check; firstOfGroup then decides whether it counts toward
                        // score and moves.
                        if (board.canMoveToBoard(card, positionIntDestination-7) || firstOfUndoGroup) {
                            performBoardToBoard(card, positionIntDestination-7, from, multipleCards, firstOfGroup);
                            destination = board.columns[positionIntDestination-7].getPositionForI(board.columns[positionIntDestination-7].size()-1);
                        }
                    }
                } else if (igpo.isAStackPoint(from)) {
                    if (board.canMoveToBoard(card, positionIntDestination-7)) {
                        performStackToBoard(card, positionIntDestination-7, from);
                        destination = board.columns[positionIntDestination-7].getPositionForI(board.columns[positionIntDestination - 7].size()-1);
                    }
                }
            }
        }
        return destination;
    }

    /**
     * Actual reaction (MouseDown) of a card.
     * @param card : Card clicked
     * @param from : Its initial position
     * @param multipleCards : Is there multiple cards moving?
     * @return
     */
    public Point reactToClick(Card card, Point from, boolean multipleCards) {
        // Handles a single tap: a deck tap draws or redeals, while a heap or column tap sends the
        // card to the first foundation that fits and otherwise to the first column that fits. It
        // returns where the card should animate to, or null when nothing moves.
        Point destination = null;
        smartMoves++;
        if (from == igpo.getPointForInt(0)) { // Heap Deck Clicked
            // Stays -1 unless a draw happens, so the move, the history entry and the destination
            // below are skipped when nothing was drawn.
            int drawnCount = -1;
            // In three-card mode this branch only draws; when the deck cannot draw, nothing
            // happens here and null is returned.
            if (nbCardsType == 3) {
                if (heap.canDrawCard()) drawnCount = heap.drawCardFromHeap(3, card);
                if (drawnCount > 0) {
                    incrementMoves();
                    history.heapToHeap(drawnCount);
                    destination = heap.getHeapVisiblePositionAndMoveTheRest();
                }
            } else {
                // In one-card mode an empty deck is recycled from the visible heap: always when
                // unlimited (-1), and with a decrement when rounds remain. At 0 the tap does
                // nothing. A redeal here does not count as a move.
                if (heap.canDrawCard()) drawnCount = heap.drawCardFromHeap(1, card);
                else if (roundsLeft == -1) {
                    heap.putBackEverythingInHeap();
                    history.putBackEverythingInHeap();
                } else if (roundsLeft > 0) {
                    heap.putBackEverythingInHeap();
                    history.putBackEverythingInHeap();
                    roundsLeft--;
                }
                if (drawnCount > 0) {
                    incrementMoves();
                    history.heapToHeap(drawnCount);
                    destination = heap.getHeapVisiblePositionAndMoveTheRest();
                }
            }
        } else if (from == igpo.getPointForInt(1)) { // Heap Clicked
            // Cards that are not draggable, such as heap cards covered by others, ignore the tap.
            if (card.getView().isDraggable()) {
                // Foundations are tried before columns, and canGoInStacks/canGoInBoards return the
                // lowest fitting index, so the leftmost legal target wins.
                int stacksDestination = canGoInStacks(card);
                if (stacksDestination != -1) {
                    performHeapToStack(card, stacksDestination);
                    destination = igpo.getStackPoints()[stacksDestination];
                } else {
                    int boardDestination = canGoInBoards(card);
                    if (boardDestination != -1) {
                        performHeapToBoard(card, boardDestination);
                        destination = board.columns[boardDestination].getPositionForI(board.columns[boardDestination].size() - 1);
                    } else {
                        // No legal target: the card plays its shake animation and the method
                        // returns null.
                        card.getView().noMovesAnimation();
                    }
                }
            }
        } else if (igpo.isABoardPoint(from)) { // Card in board Clicked
            if (card.getView().isDraggable()) {
                int stacksDestination = -1;
                // Only a card with nothing on top of it may go to a foundation; a card carrying a
                // run skips straight to the column search.
                if (card.getView().getNextCard() == null) stacksDestination = canGoInStacks(card);
                if (stacksDestination != -1) {
                    performBoardToStack(card, stacksDestination, from);
                    destination = igpo.getStackPoints()[stacksDestination];
                } else {
                    int boardDestination = canGoInBoards(card);
                    if (boardDestination != -1) {
                        // Passing true as the last argument makes this tap count as one move even
                        // when a run of several cards moves.
                        performBoardToBoard(card, boardDestination, from, multipleCards, true);
                        destination = board.columns[boardDestination].getPositionForI(board.columns[boardDestination].size() - 1);
                    } else {
                        card.getView().noMovesAnimation();
                    }
                }
            }
        }
        return destination;
    }

    /**
     * Checks if the game is won.
     * @return
     */
    public boolean checkIfWon() {
        // The game is won when every foundation holds 13 cards, i.e. all 52 cards are on the
        // foundations.
        return getStack1Count() == 13 && getStack2Count() == 13 && getStack3Count() == 13 &&
                getStack4Count() == 13;
    }

    /**
     * Checks if the game is finishable (if there isn't any hidden card left).
     * @return
     */
    public boolean checkIfFinishable() {
        // Finishable means the deck and the visible heap are both empty and no column card is face
        // down. An empty board also counts as finishable, because the scan below is skipped.
        boolean finishable = true;
        if (getHeapCount() == 0 && getHeapVisibleCard() == 0) {
            if (getBoardCount(1) + getBoardCount(2) + getBoardCount(3) + getBoardCount(4) +
                    getBoardCount(5) + getBoardCount(6) + getBoardCount(7) != 0) {
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < board.columns[i].size(); j++) {
                        // The break only leaves the inner loop; later columns are still scanned,
                        // but finishable stays false once it has been cleared.
                        if (!board.columns[i].get(j).isRevealed()) {finishable= false;break;}
                    }
                }
            }
        } else finishable = false;
        return finishable;
    }

    /**
     * "Finish for me" function. Finishes the game with animation.
     */
    public void fastFinish(){
        ((MainActivity)mContext).killInterface();
        ((MainActivity)mContext).lockToolbarBack();
        // The interface and the toolbar back button are locked first, so the user cannot move
        // cards while the chain of automatic moves runs.
        nextFastFinishCard();
    }

    /**
     * Move the next card when the "finish for me" function is triggered.
     */
    public void nextFastFinishCard(){
        // Moves one card per call: it scans the columns from left to right, applies the first top
        // card that fits a foundation to the model at once, and then animates it. The animation
        // callback calls this method again, or handleWonGame once the move completes the game. If
        // no top card fits, nothing is scheduled and the chain stops.
        for (int i=0; i<7; i++) {
            if (board.columns[i].size()>0){
                final Card c = board.columns[i].get(board.columns[i].size()-1);
                int stackIndex = canGoInStacks(c);
                if (stackIndex != -1) {
                    // The move is recorded and scored through performBoardToStack, the same path a
                    // manual move takes.
                    soundManager.playSound(SoundManager.GameSound.HEAP);
                    performBoardToStack(c,stackIndex,c.getView().getFrom());
                    final Point p = igpo.getPointForInt(stackIndex+3);
                    // Bringing the view to the front keeps the flying card drawn above the cards
                    // it passes over.
                    c.getView().getParent().bringChildToFront(c.getView());
                    c.getView().getParent().requestLayout();
                    // checkIfWon runs after the model update, so the callback of the final card's
                    // animation is the one that calls handleWonGame.
                    if (!checkIfWon()) {
                        ((MainActivity) mContext).goThere(c.getView(), p, new Runnable() {
                            @Override
                            public void run() {
                                nextFastFinishCard();
                            }
                        }, 0, 66);
                    } else ((MainActivity) mContext).goThere(c.getView(), p, new Runnable() {
                        @Override
                        public void run() {
                            handleWonGame();
                        }
                    }, 0, 66);
                    // Only one card is moved per call; the next one starts from the animation
                    // callback.
                    break;
                }
            }
        }
    }

    /**
     * Undo the last action.
     */
    public void undo(){
        // Reverses the last recorded action by matching its source and destination codes; the
        // offsets are the same ones getDestinationPoint uses (subtract 3 for a foundation, 7 for a
        // column). hasDoneSomething stays false when no case matches, and the history is then left
        // untouched.
        boolean hasDoneSomething = false;
        history.completeReport();
        Action actionToUndo = history.getLastAction();
        // Here, every case is checked
        if (actionToUndo.getFromWhich() == Action.HEAP) { // CASE -1-
            // From heap deck to heap
            ((MainActivity)mContext).lockInterface();
            // Undoing a draw returns cards from the visible heap to the deck, using the action's
            // from-index.
            heap.putBackInHeap(actionToUndo.getFromIndex());
            hasDoneSomething = true;
        } else if (actionToUndo.getFromWhich() == Action.VISIBLE_HEAP) { // CASE -2-
            if (actionToUndo.getToWhich() >= Action.COLUMN1 && actionToUndo.getToWhich() <= Action.COLUMN7) {
                // From heap to board
                ((MainActivity)mContext).lockInterface();
                // Undoing a heap-to-column move takes the column's usable top card and returns it
                // to the visible heap.
                Card c = board.removeUsableVisibleCard(actionToUndo.getToWhich() - 7);
                heap.putCardInVisibleHeapAndMove(c);
                hasDoneSomething = true;
            } else if (actionToUndo.getToWhich() >= Action.STACK1 && actionToUndo.getToWhich() <= Action.STACK4) {
                // From heap to stack
                ((MainActivity)mContext).lockInterface();
                Card c = stack.removeUsableVisibleCard(actionToUndo.getToWhich() - 3);
                heap.putCardInVisibleHeapAndMove(c);
                hasDoneSomething = true;
            }
            else {
                // From heap to heap
                ((MainActivity)mContext).lockInterface();
                // A VISIBLE_HEAP action whose destination is neither a column nor a foundation is
                // a redeal; undoing it rebuilds the visible heap.
                heap.putBackEverythingInVisibleHeap();
                if (roundsLeft != -1) {
                    roundsLeft++;
                    // A limited redeal count goes back up; reaching 1 means it was 0 before, so
                    // the deck, shown closed at 0, is reopened. For example Vegas three-card after
                    // two redeals: 0 becomes 1.
                    if (roundsLeft == 1) {
                        ((MainActivity) mContext).openDeckHeapAppearance();
                    }
                }
                hasDoneSomething = true;
            }
        } else if (actionToUndo.getFromWhich() >= Action.STACK1 && actionToUndo.getFromWhich() <= Action.STACK4) {
            if (actionToUndo.getToWhich() >= Action.STACK1 && actionToUndo.getToWhich() <= Action.STACK4) {
                // From stack to stack
                ((MainActivity)mContext).lockInterface();
                // The card leaves the pile it was moved to and goes back to its source pile, then
                // animates to that pile's point; the interface is unlocked when the animation
                // ends.
                Card c = stack.removeUsableVisibleCard(actionToUndo.getToWhich()-3);
                stack.moveCardToStack(c, actionToUndo.getFromWhich()-3);
                ((MainActivity) mContext).goThere(c.getView(), igpo.getPointForInt(actionToUndo.getFromWhich()), false, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mContext).unlockInterface();
                    }
                });
                hasDoneSomething = true;
            } else if (actionToUndo.getToWhich() >= Action.COLUMN1 && actionToUndo.getToWhich() <= Action.COLUMN7) {
                // From stack to board
                final int indexColumn = actionToUndo.getToWhich()-7;
                ((MainActivity)mContext).lockInterface();
                // Undoing a foundation-to-column move takes the column's top card, removes it from
                // the column by value and colour, and returns it to its source pile.
                Card c = board.columns[indexColumn].get(board.columns[indexColumn].size()-1);
                board.removeThisCard(indexColumn, c.getValue(), c.getColor());
                stack.moveCardToStack(c, actionToUndo.getFromWhich()-3);
                ((MainActivity) mContext).goThere(c.getView(), igpo.getPointForInt(actionToUndo.getFromWhich()), false, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mContext).unlockInterface();
                    }
                });
                hasDoneSomething = true;
            }
        } else if (actionToUndo.getFromWhich() >= Action.COLUMN1 && actionToUndo.getFromWhich() <= Action.COLUMN7) {
            if (actionToUndo.getToWhich() >= Action.STACK1 && actionToUndo.getToWhich() <= Action.STACK4) {
                // From board to stack
                ((MainActivity)mContext).lockInterface();
                Card c = stack.removeUsableVisibleCard(actionToUndo.getToWhich()-3);
                // If the original move uncovered a card, that card is hidden again before the
                // moved card is put back on top of it, so the column returns to its earlier state.
                if (actionToUndo.isRevealed()) board.hideLastCard(actionToUndo.getFromWhich() - 7);
                c.getView().getParent().bringChildToFront(c.getView());
                c.getView().getParent().requestLayout();
                // After the card is put back, the column's last slot is its position, and the card
                // animates there.
                board.moveCardToBoard(c, actionToUndo.getFromWhich()-7);
                final BoardColumn fromColumn = board.columns[actionToUndo.getFromWhich()-7];
                Log.d("FUCKK", ""+fromColumn.size());
                Log.d("FUCKK", ""+fromColumn.get(fromColumn.size()-1).isRevealed());
                ((MainActivity) mContext).goThere(c.getView(), board.columns[actionToUndo.getFromWhich()-7].getPositionForI(board.columns[actionToUndo.getFromWhich()-7].size()-1), false, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mContext).unlockInterface();
                    }
                });
                hasDoneSomething = true;
            } else if (actionToUndo.getToWhich() >= Action.COLUMN1 && actionToUndo.getToWhich() <= Action.COLUMN7) {
                // From board to board
                ((MainActivity)mContext).lockInterface();
                // removeThisCard returns the named card together with any cards above it, so one
                // entry covers the whole run that moved.
                Card[] cards = board.removeThisCard(actionToUndo.getToWhich() - 7, actionToUndo.getValue(), actionToUndo.getColor());
                if (cards.length == 1) {
                    Card c = cards[0];
                    if (actionToUndo.isRevealed()) board.hideLastCard(actionToUndo.getFromWhich() - 7);
                    c.getView().getParent().bringChildToFront(c.getView());
                    c.getView().getParent().requestLayout();
                    board.moveCardToBoard(c, actionToUndo.getFromWhich() - 7);
                    final BoardColumn fromColumn = board.columns[actionToUndo.getFromWhich() - 7];
                    Log.d("FUCKK", "" + fromColumn.size());
                    Log.d("FUCKK", "" + fromColumn.get(fromColumn.size() - 1).isRevealed());
                    ((MainActivity) mContext).goThere(c.getView(), board.columns[actionToUndo.getFromWhich() - 7].getPositionForI(board.columns[actionToUndo.getFromWhich() - 7].size() - 1), false, new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) mContext).unlockInterface();
                        }
                    });
                } else {
                    // The uncovered card is hidden again before the run is grouped into one layout
                    // and sent back to its source column.
                    if (actionToUndo.isRevealed()) board.hideLastCard(actionToUndo.getFromWhich() - 7);
                    // Several cards: move them back together in a layout
                    RelativeLayout layout = ((MainActivity)cards[0].getView().getContext()).createRelativeLayout(cards[0].getView());
                    ((MainActivity)cards[0].getView().getContext()).dispatchRelativeLayout(layout,actionToUndo.getFromWhich(),0, false);
                }
                hasDoneSomething = true;
            }
        }
        // Only a matched case counts an undo, hands the removed action to the score manager so it
        // can adjust the score, and plays the undo sound.
        if (hasDoneSomething) {
            this.undos++;
            this.scoreManager.undo(history.removeLastAction());
            soundManager.playSound(SoundManager.GameSound.UNDO);
        }
    }

    public History getHistory() {
        return history;
    }

    /**
     * Plays a two-card hint in four chained 250 ms steps: cardView moves to pos, then
     * cardViewToStack moves to posStack and returns to its origin, then cardView returns to its
     * origin. The interface is unlocked when cardView's final X return ends, about one second
     * after the start. No game state changes.
     */
    public void doubleGoThereAndReturn(final CardView cardView, Point pos, final CardView cardViewToStack, final Point posStack){
        // Both views are brought to the front so neither is hidden under other cards while moving.
        cardViewToStack.getParent().bringChildToFront(cardViewToStack);
        cardView.getParent().bringChildToFront(cardView);
        cardView.getParent().requestLayout();
        // getFrom() is each view's resting position; the return animations target it.
        final ObjectAnimator objectAnimatorReturnX = ObjectAnimator.ofFloat(cardView, "translationX", cardView.getFrom().x);
        objectAnimatorReturnX.setDuration(250);
        objectAnimatorReturnX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorReturnX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((MainActivity)mContext).unlockInterface();
            }
        });
        final ObjectAnimator objectAnimatorReturnY = ObjectAnimator.ofFloat(cardView, "translationY", cardView.getFrom().y);
        objectAnimatorReturnY.setDuration(250);
        objectAnimatorReturnY.setInterpolator(new AccelerateDecelerateInterpolator());
        final ObjectAnimator oAStackReturnX = ObjectAnimator.ofFloat(cardViewToStack, "translationX", cardViewToStack.getFrom().x);
        oAStackReturnX.setDuration(250);
        oAStackReturnX.setInterpolator(new AccelerateDecelerateInterpolator());
        final ObjectAnimator oAStackReturnY = ObjectAnimator.ofFloat(cardViewToStack, "translationY", cardViewToStack.getFrom().y);
        oAStackReturnY.setDuration(250);
        oAStackReturnY.setInterpolator(new AccelerateDecelerateInterpolator());
        oAStackReturnY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorReturnX.start();
                objectAnimatorReturnY.start();
            }
        });
        final ObjectAnimator oAStackX = ObjectAnimator.ofFloat(cardViewToStack, "translationX", posStack.x);
        oAStackX.setDuration(250);
        oAStackX.setInterpolator(new AccelerateDecelerateInterpolator());
        final ObjectAnimator oAStackY = ObjectAnimator.ofFloat(cardViewToStack, "translationY", posStack.y);
        oAStackY.setDuration(250);
        oAStackY.setInterpolator(new AccelerateDecelerateInterpolator());
        // The stack card's return waits for the end of its outbound Y animation, which starts
        // together with its X animation.
        oAStackY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                oAStackReturnX.start();
                oAStackReturnY.start();
            }
        });
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(cardView, "translationX", pos.x);
        objectAnimatorX.setDuration(250);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        // The stack card starts moving only when cardView's outbound X ends; cardView's Y runs
        // alongside with the same duration.
        objectAnimatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                oAStackX.start();
                oAStackY.start();
            }
        });
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(cardView, "translationY", pos.y);
        objectAnimatorY.setDuration(250);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.start();
    }

    /**
     * Is the card can be put on a Stack?
     * @param card : The card we're looking fit on
     * @return Index of the first fitting stack, or -1 if none
     */
    private int canGoInStacks(Card card) {
        // Returns the lowest foundation index from 0 to 3 that accepts the card, or -1, so the
        // leftmost fitting pile wins.
        int returned = -1;
        for (int i=0; i<4; i++) {
            if (stack.canMoveToStack(card, i)) {returned = i; break;}
        }
        return returned;
    }

    /**
     * Is the card can be put on a Board?
     * @param card : The card we're looking fit on
     * @return Index of the first fitting board column, or -1 if none
     */
    private int canGoInBoards(Card card) {
        // Returns the lowest column index from 0 to 6 that accepts the card, or -1.
        int returned = -1;
        for (int i=0; i<7; i++) {
            if (board.canMoveToBoard(card, i)) {returned = i; break;}
        }
        return returned;
    }

    /**
     * The card is added to the pile before it is removed from the visible heap; then the history,
     * score, move counter and sound are updated.
     */
    private void performHeapToStack(Card card, int index) {
        stack.moveCardToStack(card, index);
        heap.removeUsableVisibleCard();
        history.heapToStack(card, index);
        scoreManager.moveHeapToStack();
        incrementMoves();
        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * The source column is found by matching the x of from against the column points, as in
     * getDestinationPoint. The method returns whether removing the card uncovers a face-down card.
     */
    private boolean performBoardToStack(Card card, int index, Point from) {
        stack.moveCardToStack(card, index);
        boolean isGoingToFlip = false;
        for (int i = 0; i < igpo.getBoardPoints().length; i++) {
            if (igpo.getBoardPoints()[i].x == from.x) {
                // The flip test must come before removal: afterwards the card under the moved one
                // becomes the top, and the check would look at the wrong card.
                isGoingToFlip = board.secondToLastCardIsHidden(i);
                board.removeThisCard(i, card.getValue(), card.getColor());
                // The flip flag is stored in history so undo can hide the uncovered card again.
                history.boardToStack(i, index, isGoingToFlip);
                break;
            }
        }
        scoreManager.moveBoardToStack();
        incrementMoves();
        soundManager.playSound(SoundManager.GameSound.RELOAD);
        return isGoingToFlip;
    }

    /**
     * Same order as performHeapToStack, but the card goes onto a column and scores as a
     * heap-to-column move.
     */
    private void performHeapToBoard(Card card, int index) {
        board.moveCardToBoard(card, index);
        heap.removeUsableVisibleCard();
        history.heapToBoard(card, index);
        scoreManager.moveHeapToBoard();
        incrementMoves();
        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * The source pile is found by matching the x of from against the foundation points; the top
     * card of that pile is removed after the card has been placed on the column.
     */
    private void performStackToBoard(Card card, int index, Point from) {
        board.moveCardToBoard(card, index);
        for (int i = 0; i < igpo.getStackPoints().length; i++) {
            if (igpo.getStackPoints()[i].x == from.x) {
                stack.removeUsableVisibleCard(i);
                history.stackToBoard(i, index);
                break;
            }
        }
        scoreManager.moveStackToBoard();
        incrementMoves();
        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * Moves one card of a possibly multi-card run: multipleCards says a run is moving, and
     * firstBlocCard marks the card that should count.
     */
    private boolean performBoardToBoard(Card card, int index, Point from, boolean multipleCards, boolean firstBlocCard) {
        board.moveCardToBoard(card, index);
        boolean isGoingToFlip = false;
        for (int i = 0; i < igpo.getBoardPoints().length; i++) {
            if (igpo.getBoardPoints()[i].x == from.x) {
                // Checks the card just below the moving card before removal, since that is the
                // card a run move would uncover.
                isGoingToFlip = board.oneBeforeMovingCardsIsHidden(i, card);
                board.removeThisCard(i, card.getValue(), card.getColor());
                // A history entry is written here only for a single-card move.
                if (!multipleCards) history.boardToBoard(i, index, isGoingToFlip, card);
                break;
            }
        }
        // For a run, only the first card scores, counts a move and plays a sound, so dragging
        // three cards adds one move, not three.
        if (!multipleCards || firstBlocCard) {
            scoreManager.moveBoardToBoard(isGoingToFlip);
            incrementMoves();
            soundManager.playSound(SoundManager.GameSound.RELOAD);
        }
        return isGoingToFlip;
    }

    /**
     * Foundation-to-foundation moves change the piles, history and move count, but give no score
     * change and no sound.
     */
    private void performStackToStack(Card card, int index, Point from) {
        stack.moveCardToStack(card, index);
        for (int i = 0; i < igpo.getStackPoints().length; i++) {
            if (igpo.getStackPoints()[i].x == from.x) {
                stack.removeUsableVisibleCard(i);
                history.stackToStack(i,index);
                break;
            }
        }
        incrementMoves();
    }


    // --------------------------------
    // Saving game_fragment
    // --------------------------------

    /**
     * Create a GameSave object from everything in the actual game. See GameSave class for detailed info.
     * @return GameSave object
     */
    public GameSave generateGameSave() {
        // Gathers the state of each container as a string plus counters and flags into a GameSave;
        // the elapsed time comes from the running activity timer, not from beginTime.
        String boardState = board.getState();
        String deckState = heap.getDeckState();
        String visibleState = heap.getVisibleState();
        String stackState = stack.getState();
        // In Vegas mode the ScoreManager saves its own state before the score is read into the
        // save.
        if (vegas) scoreManager.save();
        return new GameSave(boardState, deckState, visibleState, stackState, gameId, scoreManager.getScore(), moves, ((MainActivity) mContext).getTimerMs(), vegas, (nbCardsType == 1), hints, smartMoves, undos, roundsLeft, history.getActions());
    }

    // ------------------------------
    // Hint
    // ------------------------------

    public boolean hint(boolean isAnimated, boolean countScore) {
        // Finds the first useful move in a fixed order and returns true, or returns false when
        // none exists. When animated it counts the hint and locks the interface; each branch
        // unlocks when its animation ends or at once. countScore lets the ScoreManager register
        // the hint separately from the animation.
        if (isAnimated) {
            hints++;
            ((MainActivity) mContext).lockInterface();
        }

        int destination;
        // Stack hints
        for (int i=0; i<7; i++) {
            if (board.columns[i].size() > 0) {
                destination = canGoInStacks(board.columns[i].get(board.columns[i].size()-1));
                if (destination != -1) {
                    if (isAnimated) {
                        ((MainActivity) mContext).goThereAndBack(board.columns[i].get(board.columns[i].size() - 1).getView(), igpo.getPointForInt(destination + 3), new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) mContext).unlockInterface();
                            }
                        });
                    }
                    if (countScore) scoreManager.hint();
                    return true;
                }
            }
        }
        // Next, the usable visible heap card, tried on a foundation and then on a column.
        Card visibleHeapCard = heap.getUsableVisibleCard();
        if (visibleHeapCard != null) {
            destination = canGoInStacks(visibleHeapCard);
            if (destination != -1) {
                if (isAnimated) {
                    ((MainActivity) mContext).goThereAndBack(visibleHeapCard.getView(), igpo.getPointForInt(destination + 3), new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) mContext).unlockInterface();
                        }
                    });
                }
                if (countScore) scoreManager.hint();
                return true;
            }
        }
        // Heap hints
        if (visibleHeapCard != null) {destination = canGoInBoards(visibleHeapCard); if (destination!=-1) {if (isAnimated){((MainActivity) mContext).goThereAndBack(visibleHeapCard.getView(), board.columns[destination].getPositionForI(board.columns[destination].size()), new Runnable() {@Override public void run() {((MainActivity) mContext).unlockInterface();}});}if (countScore) scoreManager.hint();return true;}}
        // Board hints
        for (int i=0; i<7; i++){
            if (board.columns[i].size()>0) {
                for (int j=0; j<board.columns[i].size();j++){
                    if (board.columns[i].get(j).isRevealed() && j-1>=0 && !board.columns[i].get(j-1).isRevealed()) {
                        destination=canGoInBoards(board.columns[i].get(j));
                        if (destination!=-1) {
                            if (isAnimated) {
                                // When the found card is not the top, several cards move, so they
                                // are grouped in a layout and animated together, with i + 7 giving
                                // the source column code.
                                if (j < board.columns[i].size() - 1) {
                                    RelativeLayout layout = ((MainActivity) mContext).createRelativeLayout(board.columns[i].get(j).getView());
                                    ((MainActivity) mContext).roundTripAndDispatchLayout(layout, board.columns[destination].getPositionForI(board.columns[destination].size()), i + 7);
                                } else {
                                    ((MainActivity) mContext).goThereAndBack(board.columns[i].get(j).getView(), board.columns[destination].getPositionForI(board.columns[destination].size()), new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MainActivity) mContext).unlockInterface();
                                        }
                                    });
                                }
                            }
                            if (countScore) scoreManager.hint();
                            return true;
                        }
                    }
                }
            }
        }
        // Next, a column whose lowest card (index 0) is face up, so the whole column could move
        // elsewhere and leave an empty column.
        for (int i=0; i<7; i++) {
            if (board.columns[i].size()>0) {
                // A column is only hinted for emptying when its bottom card is revealed and its
                // value is not a king.
                if (board.columns[i].get(0).isRevealed() && board.columns[i].get(0).getValue() != Card.KING) {
                    destination = canGoInBoards(board.columns[i].get(0));
                    if (destination != -1) {
                        if (isAnimated) {
                            // More than one card in the column means the run is animated as a
                            // group, otherwise the single card makes the round trip.
                            if (board.columns[i].size() - 1 > 0) {
                                RelativeLayout layout = ((MainActivity) mContext).createRelativeLayout(board.columns[i].get(0).getView());
                                ((MainActivity) mContext).roundTripAndDispatchLayout(layout, board.columns[destination].getPositionForI(board.columns[destination].size()), i + 7);
                            } else {
                                ((MainActivity) mContext).goThereAndBack(board.columns[i].get(0).getView(), board.columns[destination].getPositionForI(board.columns[destination].size()), new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity) mContext).unlockInterface();
                                    }
                                });
                            }
                        }
                        if (countScore) scoreManager.hint();
                        return true;
                    }
                }
            }
        }
        // Heap card hints
        if (nbCardsType == 1) {
            ArrayList<Card> hiddenCards = new ArrayList<>(heap.getHeapDeck().list);
            for (int i=0; i< hiddenCards.size(); i++) {
                if (canGoInStacks(hiddenCards.get(i)) != -1){
                    if (isAnimated) {
                        Log.d("heapHint", "C'est" + "heapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount()-1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (countScore) scoreManager.hint();
                    return true;
                } else if (canGoInBoards(hiddenCards.get(i)) != -1){
                    if (isAnimated) {
                        Log.d("heapHint", "celui" + "heapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount()-1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (countScore) scoreManager.hint();
                    return true;
                }
            }
            // While redeals remain (unlimited or above 0), visible heap cards are reachable again
            // after a redeal; with an empty deck the empty deck spot is animated instead of a deck
            // card.
            if (roundsLeft != 0) {
                ArrayList<Card> visibleCards = heap.getHeapVisible().list;
                for (int i = 0; i < visibleCards.size(); i++) {
                    if (canGoInStacks(visibleCards.get(i)) != -1) {
                        if (isAnimated) {
                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "deheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (countScore) scoreManager.hint();
                        return true;
                    } else if (canGoInBoards(visibleCards.get(i)) != -1) {
                        if (isAnimated) {
                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "ceuxheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (countScore) scoreManager.hint();
                        return true;
                    }
                }
            }
        } else if (nbCardsType == 3) {
            // The deck list is copied before it is scanned.
            ArrayList<Card> hiddenCards = new ArrayList<>(heap.getHeapDeck().list);
            // In three-card mode only every third card from the top comes up on a draw, and the
            // last one left. With 10 deck cards that is indices 7, 4, 1 and 0.
            for (int i=0; i<Math.ceil(hiddenCards.size() / 3.0); i++) {
                // Fewer than three cards still gives one pass: with 2 cards ceil(2/3.0) is 1 and
                // the index is max(-1, 0), which is 0.
                int index = Math.max(hiddenCards.size() - 3 - i * 3, 0);
                if (canGoInStacks(hiddenCards.get(index)) != -1) {
                    if (isAnimated) {
                        Log.d("heapHint", "quiheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (countScore) scoreManager.hint();
                    return true;
                } else if (canGoInBoards(hiddenCards.get(index)) != -1) {
                    if (isAnimated) {
                        Log.d("heapHint", "seheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (countScore) scoreManager.hint();
                    return true;
                }
            }
            if (roundsLeft != 0) {
                // After a redeal the draws turn the face-up heap from its bottom, then the deck
                // from its top, in the same steps of three.
                ArrayList<Card> allList = new ArrayList<>(heap.getHeapVisible().list);
                // Visible heap first, then the deck added from its last index down, so the list
                // follows the order cards come up after a redeal.
                for (int i = hiddenCards.size() - 1; i >= 0; i--) allList.add(hiddenCards.get(i));
                Log.d("DoubleList", "longueur: " + allList.size());
                for (int i = 0; i < Math.ceil(allList.size() / 3.0); i++) {
                    // Every third card is picked, plus the last one: with 4 visible and 5 deck
                    // cards the list holds 9 and indices 2, 5, 8 are checked; with 10 cards the
                    // list gives 2, 5, 8 and 9.
                    int index = Math.min(i * 3 + 2, allList.size() - 1);
                    if (canGoInStacks(allList.get(index)) != -1) {
                        if (isAnimated) {
                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "gaveheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (countScore) scoreManager.hint();
                        return true;
                    } else if (canGoInBoards(allList.get(index)) != -1) {
                        if (isAnimated) {
                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "!heapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (countScore) scoreManager.hint();
                        return true;
                    }
                }
            }
        }

        // Last resort: two face-up cards stacked on each other, where the lower one fits a
        // foundation and the upper one, with its run, fits a column. The two-card animation shows
        // both moves.
        for (int i=0; i<7; i++) {
            if (board.columns[i].size()>0) {
                for (int j=0; j<board.columns[i].size();j++) {
                    if (board.columns[i].get(j).isRevealed() && j-1>=0 && board.columns[i].get(j-1).isRevealed()) {
                        int destinationStack = canGoInStacks(board.columns[i].get(j-1));
                        if (destinationStack != -1) {
                            destination = canGoInBoards(board.columns[i].get(j));
                            if (destination != -1) {
                                if (isAnimated) {
                                    if (j < board.columns[i].size() - 1) {
                                        CardView cardViewToStack = board.columns[i].get(j - 1).getView();
                                        RelativeLayout layout = ((MainActivity) mContext).createRelativeLayout(board.columns[i].get(j).getView());
                                        ((MainActivity) mContext).doubleRoundTripAndDispatch(layout, board.columns[destination].getPositionForI(board.columns[destination].size()), i + 7, cardViewToStack, igpo.getPointForInt(destinationStack + 3));
                                    } else {
                                        doubleGoThereAndReturn(board.columns[i].get(j).getView(), board.columns[destination].getPositionForI(board.columns[destination].size()), board.columns[i].get(j - 1).getView(), igpo.getPointForInt(destinationStack + 3));
                                    }
                                }
                                if (countScore) scoreManager.hint();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        ((MainActivity)mContext).unlockInterface();
        return false;
    }

    // ------------------------------
    // Stats
    // ------------------------------

    public void saveStatsToManager() {
        ((SolitaireApplication)mContext.getApplicationContext()).getStatsManager().countGame(mContext, vegas, (nbCardsType == 1), isWon, scoreManager.getScore(), ((MainActivity)mContext).getTimerMs(), moves, smartMoves);
    }
    /**
     * Both overloads record the game in the stats manager with the same fields; the public one
     * reads the live timer, and this one takes the end time frozen by handleWonGame so time spent
     * after the win is not counted.
     */
    private void saveStatsToManager(long stoppedTime) {
        ((SolitaireApplication)mContext.getApplicationContext()).getStatsManager().countGame(mContext, vegas, (nbCardsType == 1), isWon, scoreManager.getScore(), stoppedTime, moves, smartMoves);
    }

    // -------------------------------
    // Various
    // -------------------------------

    private void incrementMoves() {
        // Requires updateWithTextViews to have set movesTextView; the displayed count updates with
        // each move.
        moves++;
        movesTextView.setText("" + moves);
    }

    // -------------------------------
    // Handles behaviours on won game_fragment
    // -------------------------------

    public void handleWonGame() {
        // The isWon guard makes repeated calls do nothing. The timer is read before it is stopped,
        // so the popup, stats and analytics share one end time.
        if (!isWon) {
            ((MainActivity)mContext).lockToolbarBack();
            final long endTime = ((MainActivity)mContext).getTimerMs();
            ((MainActivity)mContext).timer.stop(); ((MainActivity)mContext).timeWhenStopped = 0;
            isWon = true;
            // The popup is built before saveStatsToManager runs, so it shows the best results from
            // before this game.
            wonPopup = new WonGamePopup(mContext, vegas, (nbCardsType == 1), endTime, scoreManager.getScore(), moves);
            saveStatsToManager(endTime);
            // The save for this mode is erased, so a won game cannot be resumed.
            FileManager.eraseSave(mContext, vegas, (nbCardsType == 1));
            // With animations skipped, the end flow runs at once; otherwise the interface stays
            // locked until the win animation's callback runs it.
            if (Options.areAnimSkipped()) {
                handleEndedWonAnim(endTime);
            } else {
                ((MainActivity) mContext).lockInterface();
                // The animation is mirrored when right-handed mode is off; its callback clears
                // endAnimation, so onPause and onResume stop forwarding to it.
                endAnimation = new WonAnimation(mContext, stack, !Options.isRightHandedEnabled(), new Runnable() {
                    @Override
                    public void run() {
                        endAnimation = null;
                        ((MainActivity) mContext).unlockInterface();
                        handleEndedWonAnim(endTime);
                    }
                });
            }
        }
    }

    public void onPause() {
        // The win animation's timer is paused only while that animation exists.
        if (endAnimation != null) endAnimation.pauseTimer();
    }

    public void onResume() {
        // The timer resumes only if the win animation is still running.
        if (endAnimation != null) endAnimation.activateTimer();
    }

    public void handleEndedWonAnim(final long finishTimer) {
        // The rate algorithm counts the victory and decides whether a rate popup comes before the
        // won popup.
        RateAlgorithm rateAlgo = ((SolitaireApplication) mContext.getApplicationContext()).getRateAlgorithm();
        boolean showPopup = rateAlgo.handleWonGame(mContext);
        // The win is tracked with the end time converted from milliseconds to whole seconds, so
        // 125000 ms is reported as 125.
        MyAnalytics.trackDetailedEvent("game", "win_game", null, finishTimer/1000);
        // Without a rate popup, an ad is requested for the won-game placement and the won popup
        // follows at once.
        if (!showPopup) {
            AdsManager.showAd(mContext, AdsManager.PlacementId.WON_GAME);
            showWonPopup(finishTimer);
        } else {
            RatePopup ratePopup;
            // A victory count of 1 selects the first-victory variant of the rate popup.
            boolean firstVictory = (rateAlgo.getVictoryCount(mContext) == 1);
            if (firstVictory) {
                ratePopup = new RatePopup(mContext, RatePopup.RateOrigin.AUTOMATIC_FIRST, rateAlgo.hasRate(mContext));
            } else {
                ratePopup = new RatePopup(mContext, RatePopup.RateOrigin.AUTOMATIC, rateAlgo.hasRate(mContext));
            }
            // Closing the rate popup opens the won popup, so the won popup always comes after the
            // rate popup.
            ratePopup.setCloseBehaviour(new Runnable() {
                @Override
                public void run() {
                    showWonPopup(finishTimer);
                }
            });
            ratePopup.show();
        }
    }

    private void showWonPopup(long finishTimer){
        // Uses the popup built in handleWonGame, so this must not run before handleWonGame has set
        // wonPopup.
        WonGamePopup popup = wonPopup;
        // Restart replays this deal and new game starts another, both through the activity.
        popup.setRestartBehaviour(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mContext).restartThisGame();
            }
        });
        popup.setNewGameBehaviour(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mContext).startNewGame();
            }
        });
        popup.show();
    }

    /**
     * Redeals the visible heap into the deck unless no rounds are left. A limited count drops by
     * one and closes the deck at 0, so a Vegas three-card game goes 2 to 1 to 0; with -1 the count
     * never changes.
     */
    public void putBackEverythingInHeap() {
        if (roundsLeft != 0) {
            heap.putBackEverythingInHeap();
            history.putBackEverythingInHeap();
            if (roundsLeft != -1) {
                roundsLeft--;
                if (roundsLeft == 0) ((MainActivity)mContext).closeDeckHeapAppearance();
            }
        }
    }
}
