/*
 * Records one move between piles: the source and destination piles as pile constants, the
 * positions within them, the moved card's value and color, and a revealed flag. Only the card's
 * value and color ints are kept, never the Card object itself. stringForm turns a pile constant
 * into a readable label.
 */
package com.tallelia.tele7solitaire.game;

public class Action {

    public static final int HEAP = 0;
    public static final int VISIBLE_HEAP = 1;
    /**
     * The stack constants start at 3, and no constant uses 2, so the pile numbers are not
     * consecutive from 0.
     */
    public static final int STACK1 = 3;
    public static final int STACK2 = 4;
    public static final int STACK3 = 5;
    public static final int STACK4 = 6;
    /**
     * The seven column constants are consecutive, 7 through 13.
     */
    public static final int COLUMN1 = 7;
    public static final int COLUMN2 = 8;
    public static final int COLUMN3 = 9;
    public static final int COLUMN4 = 10;
    public static final int COLUMN5 = 11;
    public static final int COLUMN6 = 12;
    public static final int COLUMN7 = 13;

    /**
     * fromWhich and toWhich hold pile constants; fromIndex and toIndex hold positions inside those
     * piles.
     */
    private int fromWhich;
    private int toWhich;
    private int fromIndex;
    private int toIndex;
    private int value;
    private int color;
    private boolean revealed;

    /**
     * A null card stores -1 for both value and color. No real card has these values, because card
     * values start at ACE (1) and color codes start at 1.
     */
    public Action(int whichFrom, int indexFrom, int whichTo, int indexTo, Card card, boolean revealed) {
        fromWhich = whichFrom;
        fromIndex = indexFrom;
        toWhich = whichTo;
        toIndex = indexTo;
        if(card != null){
            this.value = card.getValue();
            this.color = card.getColor();
        } else {
            this.value = -1;
            this.color = -1;
        }
        this.revealed = revealed;
    }

    public int getFromWhich() {
        return fromWhich;
    }
    public void setFromWhich(int fromWhich) {
        this.fromWhich = fromWhich;
    }
    public int getToWhich() {
        return toWhich;
    }
    public void setToWhich(int toWhich) {
        this.toWhich = toWhich;
    }
    public int getFromIndex() {
        return fromIndex;
    }
    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }
    public int getToIndex() {
        return toIndex;
    }
    public void setToIndex(int toIndex) {
        this.toIndex = toIndex;
    }
    public int getValue() {
        return value;
    }
    public void setValue(int value) {
        this.value = value;
    }
    public int getColor() {
        return color;
    }
    public void setColor(int color) {
        this.color = color;
    }
    public boolean isRevealed() {
        return revealed;
    }
    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    /**
     * Any number that is not a declared pile constant, including 2, gives "N/A".
     */
    public static String stringForm(int which) {
        String s = "";
        switch(which){
            case HEAP:
                s = "Heap";
                break;
            case VISIBLE_HEAP:
                s = "Visible Heap";
                break;
            case STACK1:
                s = "Stack 1";
                break;
            case STACK2:
                s = "Stack 2";
                break;
            case STACK3:
                s = "Stack 3";
                break;
            case STACK4:
                s = "Stack 4";
                break;
            case COLUMN1:
                s = "Column 1";
                break;
            case COLUMN2:
                s = "Column 2";
                break;
            case COLUMN3:
                s = "Column 3";
                break;
            case COLUMN4:
                s = "Column 4";
                break;
            case COLUMN5:
                s = "Column 5";
                break;
            case COLUMN6:
                s = "Column 6";
                break;
            case COLUMN7:
                s = "Column 7";
                break;
            default:
                s = "N/A";
        }
        return s;
    }
}
