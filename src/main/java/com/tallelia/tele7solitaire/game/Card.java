/*
 * A playing card held as a value from 1 to 13 and a color code, with a face-up flag and an
 * optional view. The string constructor and getString share a compact form: the value digits
 * followed by one color digit, so "113" is the jack of diamonds. getString(true) adds "/1" or "/0"
 * for the face-up state.
 */
package com.tallelia.tele7solitaire.game;

import android.view.ViewGroup;

public class Card {

    public static final int ACE = 1;
    public static final int CLUBS = 2;
    public static final int DIAMOND = 3; // carreau
    public static final int SPADES = 4; // pique
    public static final int JACK = 11;
    public static final int QUEEN = 12; // dame
    public static final int KING = 13;
    /**
     * HEART uses the same number, 1, as ACE. The color codes are 1 heart, 2 clubs, 3 diamond and 4
     * spades, and isRed tests for heart or diamond.
     */
    public static final int HEART = 1;

    private int color;

    private int value;

    private boolean isRevealed;

    /**
     * The view is transient, so Gson and Java serialization skip it. hasAView records whether a
     * view was attached.
     */
    private transient CardView view;
    private boolean hasAView;

    /**
     * A string longer than 2 characters has a two-digit value. For example, "132" gives the king
     * (13) of clubs (2), and "41" gives the 4 of hearts.
     */
    public Card(String from, boolean isRevealed){
        if(from.length()>2){
            this.value = Integer.decode(from.substring(0, 2));
            this.color = Integer.decode(from.substring(2, 3));
        } else {
            this.value = Integer.decode(from.substring(0, 1));
            this.color = Integer.decode(from.substring(1, 2));
        }

        this.isRevealed = isRevealed;

    }

    public Card(int value, int color, boolean isRevealed){
        this.value = value;
        this.color = color;

        this.isRevealed = isRevealed;
    }

    public boolean isRed() {
        return (color == HEART || color == DIAMOND);
    }

    /**
     * Removes the view from its parent layout and clears it. Nothing happens when no view is
     * attached.
     */
    public void clearCard() {
        if(hasAView && view != null){
            ((ViewGroup)view.getParent()).removeView(view);
            view = null;
            hasAView = false;
        }
    }

    /**
     * Gives a French name; for example, value 12 with color 1 gives "Reine de Coeur". Aces and
     * number cards print as digits, so an ace gives "1 de ...".
     */
    public String textValue() {
        String toReturn = "";
        if(value == Card.JACK){
            toReturn+="Valet";
        } else if(value == Card.QUEEN){
            toReturn+="Reine";
        } else if(value == Card.KING){
            toReturn+="Roi";
        } else {
            toReturn+=value;
        }
        toReturn+=" de ";
        switch (color){
            case HEART:
                toReturn+="Coeur";
                break;
            case CLUBS:
                toReturn+="Trèfle";
                break;
            case DIAMOND: // carreau
                toReturn+="Carreau";
                break;
            case SPADES: // pique
                toReturn+="Pique";
                break;
        }
        return toReturn;
    }

    public String getString(boolean withReveal) {
        return value+""+color + (withReveal ? ("/"+(isRevealed()?"1":"0")) : "");
    }

    public int getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    /**
     * Returns a new card with the same value, color and face-up state but no view attached.
     */
    public Card copyWithoutView() {
        return new Card(value, color, isRevealed());
    }

    public boolean hasAView() { return hasAView; }

    public void setCardView(CardView cardView) {
        this.view = cardView;
        hasAView = true;
    }

    public boolean isRevealed() {
        return isRevealed;
    }

    public void setRevealed(boolean isRevealed) {
        this.isRevealed = isRevealed;
    }

    public CardView getView() {
        return view;
    }
}
