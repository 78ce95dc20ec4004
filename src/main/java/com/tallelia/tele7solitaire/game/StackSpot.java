package com.tallelia.tele7solitaire.game;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One of the four foundation spots, built up from the ace. Its position is the very Point it was given:
 * positions are compared by reference.
 */
public class StackSpot extends Deck {
    private Point position;

    public StackSpot() {
        list = new ArrayList<>();
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }
}
