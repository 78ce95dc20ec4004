/*
 * Holds one saved solitaire game as plain values: serialized strings for the board, deck, visible
 * heap and stack, the two mode flags, counters, elapsed time and the action history. The full
 * constructor copies each argument into its field and the getters return them unchanged. No method
 * changes a field afterwards, so a save reflects only what was passed when it was built.
 */
package com.tallelia.tele7solitaire.saves;

import com.tallelia.tele7solitaire.game.Action;

import java.util.ArrayList;

public class GameSave{

    private String boardState;
    private String deckState;
    private String visibleHeapState;
    private String stackState;
    private int gameID;
    private int score;
    private int moves;
    private long time;
    private boolean vegas;
    private boolean oneCard;
    private int hints;
    private int smartMoves;
    private int undos;
    private int roundsLeft;
    /**
     * The list is stored by reference and getHistory returns that same list, so changes made
     * through the caller's list or the returned one show in this save.
     */
    private ArrayList<Action> history;

    public GameSave(String data){

    }

    /**
     * Arguments come in the order the fields are declared and are stored without checks, so null
     * strings or negative counters are kept as given.
     */
    public GameSave(String boardState, String deckState, String visibleHeapState, String stackState, int gameID, int score, int moves, long time, boolean vegas, boolean oneCard, int hints, int smartMoves, int undos, int roundsLeft, ArrayList<Action> history){
        this.boardState = boardState;
        this.deckState = deckState;
        this.visibleHeapState = visibleHeapState;
        this.stackState = stackState;
        this.gameID = gameID;
        this.score = score;
        this.moves = moves;
        this.time = time;
        this.vegas = vegas;
        this.oneCard = oneCard;
        this.hints = hints;
        this.smartMoves = smartMoves;
        this.undos = undos;
        this.roundsLeft = roundsLeft;
        this.history = history;
    }

    public boolean getVegas(){
        return vegas;
    }

    public boolean getOneCard(){
        return oneCard;
    }

    public String getBoardState() {
        return boardState;
    }

    public String getStackState() {
        return stackState;
    }

    public String getDeckState() {
        return deckState;
    }

    public String getVisibleHeapState() {
        return visibleHeapState;
    }

    public ArrayList<Action> getHistory() {
        return history;
    }

    public int getMoves() {
        return moves;
    }

    public int getHints() {
        return hints;
    }

    public int getSmartMoves() {
        return smartMoves;
    }

    public int getUndos() {
        return undos;
    }

    public int getRoundsLeft() {
        return roundsLeft;
    }

    public long getTime(){
        return time;
    }

    public int getScore(){
        return score;
    }

    public int getGameID(){
        return gameID;
    }
}
