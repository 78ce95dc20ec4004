package com.tallelia.tele7solitaire.game;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * The hidden deck of the heap, drawn from its end. Its position is the very Point it was given:
 * positions are compared by reference.
 */
public class HeapDeck extends Deck {
    private Point position;

    public HeapDeck() {
        list = new ArrayList<>();
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }
}
