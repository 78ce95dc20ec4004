package com.tallelia.tele7solitaire.game;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The interaction history of the current game journey
 */

public class History {
    private ArrayList<Action> actions;


    /**
     * Initialize the history
     */
    public History() {
        actions = new ArrayList<>();
    }

    /**
     * Initialize the history from a given history
     */
    public History(ArrayList<Action> history) {
        // Keeps the caller's list itself, not a copy. A null list here is tolerated only by
        // isEmpty().
        actions = history;
    }


    /**
     * Adds a Heap-to-Heap action
     * @param numberOfCards
     * The number of cards that will be / has been drawn
     */
    public void heapToHeap(int numberOfCards) {
        // Slot codes used in this class are 0 for the deck, 1 for the visible heap, 3 + column for
        // stacks and 7 + column for board columns.
        actions.add(new Action(Action.HEAP, numberOfCards, Action.VISIBLE_HEAP, numberOfCards, null, false));
        report();
    }


    /**
     * Adds a Heap-to-Stack action
     * @param card
     * The card brought to the Stack
     * @param whichColumn
     * The column brought
     */
    public void heapToStack(Card card, int whichColumn) {
        // A view-less copy is stored so history entries do not keep card views.
        Card copy = card.copyWithoutView();
        actions.add(new Action(Action.VISIBLE_HEAP, -1, whichColumn + Action.STACK1, -1, copy, false));
        report();
    }


    /**
     * Adds a Heap-to-Board action
     * @param card
     * The card brought to the Board
     * @param whichColumn
     * The column brought
     */
    public void heapToBoard(Card card, int whichColumn) {
        Card copy = card.copyWithoutView();
        actions.add(new Action(Action.VISIBLE_HEAP, -1, whichColumn + Action.COLUMN1, -1, copy, false));
        report();
    }


    /**
     * Adds a Stack-to-Stack action
     * @param whichFrom
     * The column from which the card are
     * @param whichTo
     * The column in which the card are put
     */
    public void stackToStack(int whichFrom, int whichTo) {
        actions.add(new Action(whichFrom + Action.STACK1, -1, whichTo + Action.STACK1, -1, null, false));
        report();
    }

    /**
     * Adds a Stack-to-Board action
     * @param whichFrom
     * The column from which the card are
     * @param whichTo
     * The column in which the card are put
     */
    public void stackToBoard(int whichFrom, int whichTo) {
        actions.add(new Action(whichFrom + Action.STACK1, -1, whichTo + Action.COLUMN1, -1, null, false));
        report();
    }

    /**
     * Adds a Board-to-Stack action
     * @param whichFrom
     * The column from which the card are
     * @param whichTo
     * The column in which the card are put
     */
    public void boardToStack(int whichFrom, int whichTo, boolean isRevealed) {
        actions.add(new Action(whichFrom + Action.COLUMN1, -1, whichTo + Action.STACK1, -1, null, isRevealed));
        report();
    }

    /**
     * Adds a Board-to-Board action
     * @param whichFrom
     * The column from which the card are
     * @param whichTo
     * The column in which the card are put
     */
    public void boardToBoard(int whichFrom, int whichTo, boolean isRevealed, Card c) {
        Card copy = c.copyWithoutView();
        actions.add(new Action(whichFrom + Action.COLUMN1, -1, whichTo + Action.COLUMN1, -1, copy, isRevealed));
        report();
    }


    /**
     * Adds a cancellation action, which is only Heap-based.
     */
    public void putBackEverythingInHeap() {
        // Recorded as a move from slot 1 to slot 0, the reverse of heapToHeap.
        actions.add(new Action(Action.VISIBLE_HEAP, -1, Action.HEAP, -1, null, false));
        report();
    }


    /**
     * Gets the last action in the history
     */
    public Action getLastAction() {
        // Throws on an empty history, so check isEmpty() first.
        return actions.get(actions.size() - 1);
    }


    /**
     * Gets the last action in the history AND deletes it
     */
    public Action removeLastAction() {
        return actions.remove(actions.size() - 1);
    }


    /**
     * If the history is empty (ie there is nothing to undo)
     */
    public boolean isEmpty() {
        return ((actions == null) || (actions.size() == 0));
    }


    /**
     * Reports the last action in the LogCat when something is added to the history
     */
    public void report() {
        // Called right after each add, so getLastAction() always has an element here.
        Log.d("HistoryReport", "size: " + actions.size() + " ==> lastOne is from " + Action.stringForm(getLastAction().getFromWhich()) + " to " + Action.stringForm(getLastAction().getToWhich()));
    }

    /**
     * Reports the entire history in the LogCat for debugging
     */
    public void completeReport() {
        for (int i = 0; i < actions.size(); i++) {
            Log.d("HistoryReport", "Action #" + i + " ==> from " + Action.stringForm(actions.get(i).getFromWhich()) + " to " + Action.stringForm(actions.get(i).getToWhich()));
        }
    }


    /**
     * Toss the entire history around in a savable format :)
     */
    public String getState() {
        JSONArray array = new JSONArray();
        Gson gson = new GsonBuilder().registerTypeAdapter(Action.class, new ActionDeserializer()).create();
        for (int i = 0; i < actions.size(); i++) {
            // Each action is stored as a JSON string, so the array holds strings rather than
            // nested objects.
            array.put(gson.toJson(actions.get(i)));
        }

        Log.d("SavingArray", array.toString());

        return array.toString();
    }

    public ArrayList<Action> getActions() {
        return actions;
    }
}
