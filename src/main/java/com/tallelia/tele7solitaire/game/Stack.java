/*
 * Keeps the four foundation piles, each a StackSpot, and turns them to and from a compact text
 * state. The state holds each pile's top card or "0", separated by semicolons. The loading
 * constructor rebuilds the lower cards from the top card, which works because canMoveToStack only
 * lets a pile grow from the ace upward in one color. updateWithPoints gives every card a view
 * through MainActivity. It has to run before moves or removals, because those refresh the drag and
 * visibility flags of every card view in the pile.
 */
package com.tallelia.tele7solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.tallelia.tele7solitaire.MainActivity;

/* -------------------------------------------------------------------------------------------*/
/* --------------------------------------------------- Stack ------------------------------------*/
/* -- Handles anything about the 4 stack spots -----------------------------------------*/
/* -------------------------------------------------------------------------------*/
public class Stack {
    private Context context;
    private StackSpot[] spots;

    public Stack(Context context, String state) {
        spots = new StackSpot[4];
        this.context = context;

        // Expects exactly four parts; any other count leaves every entry of spots null.
        String[] stateStacks = state.split(";");
        Log.d("STACKLOAAADING", state + " count: " + state.split(";").length);

        if (stateStacks.length == 4) {
            for (int i = 0; i < 4; i++) {
                spots[i] = new StackSpot();
                // A non-zero entry is the top card. For example, a top card of value 4 makes the
                // loop add values 1, 2 and 3 of its color before the card itself, giving a
                // four-card pile.
                if (!stateStacks[i].equals("0")) {
                    Card c = new Card(stateStacks[i], true);
                    for (int j = 1; j < c.getValue(); j++) {
                        spots[i].add(new Card(j, c.getColor(), true));
                    }
                    spots[i].add(c);
                }
            }
        }
    }

    public Stack(Context context) {
        this.context = context;
        spots = new StackSpot[4];
        for (int i = 0; i < 4; i++)
            spots[i] = new StackSpot();
    }

    public boolean canMoveToStack(Card card, int which) {
        Log.d("Stack", "WHICH: " + which);
        if (spots[which].size() > 0) {
            // A non-empty pile accepts only the next value in the color of its bottom card: on a
            // pile topped by a 5, only a 6 of that color passes.
            if (spots[which].get(spots[which].size() - 1).getValue() == card.getValue() - 1 && spots[which].get(0).getColor() == card.getColor()) {
                Log.d("Stack", "can go in stack " + which);
                return true;
            } else {
                Log.d("Stack", "CANNOT go in stack " + which);
                return false;
            }

        } else if (card.getValue() == Card.ACE) {
            Log.d("Stack", "can go in stack " + which);
            return true;
        } else {
            Log.d("Stack", "CANNOT go in stack " + which);
            return false;
        }
    }

    public void moveCardToStack(Card card, int which) {
        spots[which].add(card);
        // Only cards that have a view get the pile position as their from point; the flag refresh
        // after it reads the view of every card in the pile.
        if(card.getView() != null)
            card.getView().setFrom(spots[which].getPosition());
        updateStackDragAndVisibility(which);
    }

    public int getStack1Count() {
        return spots[0].size();
    }

    public int getStack2Count() {
        return spots[1].size();
    }

    public int getStack3Count() {
        return spots[2].size();
    }

    public int getStack4Count() {
        return spots[3].size();
    }

    public int getStack1Card() {
        // Returns the top card's value, or 0 when the spot is null or empty. The same 0 stands for
        // an empty pile in the state string.
        return spots[0]!=null && spots[0].size() > 0 ?  spots[0].get(spots[0].size() - 1).getValue() : 0;
    }

    public int getStack2Card() {
        return spots[1]!=null && spots[1].size() > 0 ?  spots[1].get(spots[1].size() - 1).getValue() : 0;
    }

    public int getStack3Card() {
        return spots[2]!=null && spots[2].size() > 0 ?  spots[2].get(spots[2].size() - 1).getValue() : 0;
    }

    public int getStack4Card() {
        return spots[3]!=null && spots[3].size() > 0 ?  spots[3].get(spots[3].size() - 1).getValue() : 0;
    }

    public StackSpot[] getSpots() {
        return spots;
    }

    public Point getPosition(int which) {
        return spots[which].getPosition();
    }

    /**
     * Expects p to hold at least one point per spot and the context to be a MainActivity. Each
     * card gets a new view at the pile position, and only the last card is created with the flag
     * set to true.
     */
    public void updateWithPoints(Point[] p) {
        for (int i = 0; i < spots.length; i++) {
            spots[i].setPosition(p[i]);
            for (int j = 0; j < spots[i].size(); j++) {
                if(j == spots[i].size() - 1)
                    spots[i].get(j).setCardView(((MainActivity) context).createPhysicalCard(spots[i].getPosition(), spots[i].get(j), true));
                else
                    spots[i].get(j).setCardView(((MainActivity) context).createPhysicalCard(spots[i].getPosition(), spots[i].get(j), false));
            }
        }
    }

    /**
     * Removes the top card and refreshes the flags so the new top becomes draggable; a null or
     * empty pile returns null and changes nothing.
     */
    public Card removeUsableVisibleCard(int stackwhich) {
        Card c;
        if(spots[stackwhich] != null && spots[stackwhich].size() > 0) {
            c = spots[stackwhich].remove(spots[stackwhich].size() - 1);
            updateStackDragAndVisibility(stackwhich);
        }
        else c = null;
        return c;
    }

    /**
     * Writes only each pile's top card, in the four-part form the loading constructor reads back;
     * for example, a filled second pile alone gives 0;<top>;0;0.
     */
    public String getState() {
        String s = "";
        for (int i = 0; i < spots.length; i++) {
            if (spots[i].size() > 0)
                s += spots[i].get(spots[i].size() - 1).getString(false);
            else
                s += "0";
            if(i != spots.length - 1)
                s += ";";
        }
        Log.d("StackState", s);
        return s;
    }

    /**
     * Only the top card is draggable, and only the top two cards are visible. With five cards,
     * indices 0 to 2 are hidden, 3 and 4 are shown, and only 4 is draggable. A flag is written
     * only when it differs from the wanted value.
     */
    private void updateStackDragAndVisibility(int stackwhich) {
        for (int i = 0; i < spots[stackwhich].size(); i++) {
            // DRAG
            if (i < spots[stackwhich].size() - 1)
            {
                if (spots[stackwhich].get(i).getView().isDraggable())
                    spots[stackwhich].get(i).getView().setIsDraggable(false);
            }
            else
            {
                if (!spots[stackwhich].get(i).getView().isDraggable())
                    spots[stackwhich].get(i).getView().setIsDraggable(true);
            }

            // VISIBILITY
            if(i < spots[stackwhich].size() - 2)
            {
                if(spots[stackwhich].get(i).getView().getVisibility() != View.INVISIBLE)
                {
                    spots[stackwhich].get(i).getView().setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                if(spots[stackwhich].get(i).getView().getVisibility() != View.VISIBLE)
                    spots[stackwhich].get(i).getView().setVisibility(View.VISIBLE);
            }
        }
    }
}
