package com.tallelia.tele7solitaire.game;

import android.content.Context;
import android.graphics.Point;

import com.tallelia.tele7solitaire.utils.Tools;

import java.util.ArrayList;

/**
 * A visible heap deck from overall heap
 * Necessary because the management of the cards is different than a "regular" heap deck
 */

public class HeapVisible extends Deck {
    private Point position;
    /**
     * Static, so the value is shared by every instance and recomputed by each constructor. It is
     * 16dp in pixels.
     */
    private static int STEP;


    /**
     * Constructor for initialization with a previous state
     */
    public HeapVisible(Context context, String[] cards) {
        list = new ArrayList<>();
        STEP = (int) Tools.convertDpToPixel(16, context);
        for (int i = 0; i < cards.length; i++) {
            list.add(new Card(cards[i], true));
        }
    }

    /**
     * Constructor for initialization without previous state
     */
    public HeapVisible(Context context) {
        list = new ArrayList<>();
        STEP = (int) Tools.convertDpToPixel(16, context);
    }


    /**
     * Adds a card to the visible heap
     */
    @Override
    public void add(Card c) {
        super.add(c);
    }

    /**
     * Adds cards to the visible heap
     */
    public void add(Card[] cards) {
        // Appends in array order, so the last element becomes the usable top.
        for (int i = 0; i < cards.length; i++) {
            list.add(cards[i]);
        }
    }

    /**
     * Clears the views of every card of the visible heap except the last three
     */
    public void moveAndClear() {
        if (list != null && list.size() > 0) {
            // The loop below runs only when there are more than three cards, so the views of the
            // top three are always kept.
            if (list.size() != 1 && list.size() != 2) {
                for (int i = 0; i < list.size() - 3; i++) {
                    if (list.get(i).hasAView()) {
                        list.get(i).clearCard();
                    }
                }
            }
        }
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Cards shift left from the base position by their gap, while y stays the same.
     */
    public Point getPositionForI(int i) {
        return new Point(position.x - getGapX(i), position.y);
    }

    public int getGapX(int i) {
        // For size 5: i = 4 gets a gap of 0, i = 3 gets STEP, and i ≤ 2 get 2 × STEP. Only the top
        // three fan out, and the rest stack under the third.
        return Math.min(2, size() - i - 1) * STEP;
    }

}
