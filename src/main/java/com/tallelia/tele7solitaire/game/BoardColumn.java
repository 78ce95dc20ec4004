/*
 * A tableau column that stacks its cards downward, each card offset from the one above by a gap,
 * with a smaller gap for face-down cards. resizeColumn keeps the bottom of the column within
 * limitY. It first drops the face-down gap to its minimum, then shrinks the face-up gap, and
 * restores both full gaps when the column fits. refreshColumn then moves every view to its
 * recomputed spot. Positions need setPosition to have been called, and resizing needs every card
 * to have a view.
 */
package com.tallelia.tele7solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.tallelia.tele7solitaire.utils.Tools;

import java.util.ArrayList;

public class BoardColumn extends Deck {

    /**
     * The spot of the first card; it is null until setPosition is called.
     */
    private Point position;

    private int gapNotRevealed;
    private int minGapNotRevealed;
    private int gapRevealed;
    private int maxGapNotRevealed;
    private int maxGapRevealed;

    /**
     * Starts at minus 8 dp. setPosition adds its argument to this value rather than replacing it,
     * so each call raises the limit again.
     */
    private int limitY;

    public BoardColumn(Context context) {
        super();
        gapNotRevealed = (int)Tools.convertDpToDoublePixel(8, context);
        minGapNotRevealed = (int)Tools.convertDpToDoublePixel(4, context);
        gapRevealed = (int)Tools.convertDpToDoublePixel(20, context);

        maxGapNotRevealed = gapNotRevealed;
        maxGapRevealed = gapRevealed;
        list = new ArrayList<>();
        limitY = (int)-Tools.convertDpToPixel(8, context);
    }

    public Point getPosition() {
        return position;
    }

    public Point getPositionForI(int i) {
        return new Point(position.x, position.y + getGapY(i));
    }

    public void setPosition(Point position, int limitY) {
        this.position = position;
        this.limitY+=limitY;
    }

    /**
     * For example, two face-down cards and then one face-up card above index 3 give gapNotRevealed
     * + gapNotRevealed + gapRevealed. The current gaps are used, so the offsets change after a
     * resize.
     */
    public int getGapY(int indexInList) {
        int gapY = 0;

        // Sum of the gaps of all cards above the given index
        for(int i = 0; i < indexInList; i++){
            if(list != null && list.size() > i && list.get(i) != null){
                if(list.get(i).isRevealed()){
                    gapY+=gapRevealed;
                } else {
                    gapY+=gapNotRevealed;
                }
            }
        }
        return gapY;
    }

    public void resizeColumn(boolean animated) {

        int length = list.size();

        if(length == 0){
            //Pas de carte
        } else {
            int notRevealed = 0;
            int revealed = 0;

            for(int i = 0; i < length; i++){
                if(list.get(i).isRevealed()){
                    revealed++;
                } else {
                    notRevealed++;
                }
            }

            // If the view has not been laid out yet and its height is 0, the height falls back to
            // the intrinsic height of the front background.
            int oneCardHeight = list.get(0).getView().getHeight();
            if(oneCardHeight == 0){
                oneCardHeight = list.get(0).getView().getFrontLayout().getBackground().getIntrinsicHeight();
            }
            // This works out to one full card plus a full gap for each other face-up card. For
            // example, a height of 300, a max gap of 40, 3 face-up cards, 4 face-down cards at 16,
            // and y of 100 give 380 + 64 + 100 = 544.
            int height = (oneCardHeight - maxGapRevealed) + (maxGapRevealed * revealed);
            int notRevealedHeight = notRevealed * maxGapNotRevealed;
            int totalHeight = height + notRevealedHeight + (int)list.get(0).getView().getY();

            if(totalHeight <= limitY){
                if(gapRevealed != maxGapRevealed || gapNotRevealed != maxGapNotRevealed){
                    gapRevealed = maxGapRevealed;
                    gapNotRevealed = maxGapNotRevealed;
                    refreshColumn(animated);
                }
            } else {
                // The space gained by dropping every face-down gap to its minimum. With 4
                // face-down cards at 16 versus 8, that is 32.
                int notRevealedSavings = notRevealedHeight - ((minGapNotRevealed) * notRevealed);
                if((totalHeight-notRevealedSavings) <= limitY){
                    Log.d("ResizeCOLUMN", "NotRevealed");
                    gapNotRevealed = minGapNotRevealed;
                    refreshColumn(animated);

                } else {
                    Log.d("ResizeCOLUMN", "Revealed");
                    gapNotRevealed = minGapNotRevealed;
                    totalHeight -= notRevealedSavings;

                    // Spreads the remaining overflow over the face-up cards, adding 1 to round
                    // past the integer division. For example, an overflow of 50 over 3 face-up
                    // cards gives 17.
                    int diff = ((totalHeight - limitY) / revealed)+1;
                    Log.d("ResizeCOLUMN", "Revealeddiff: " + diff);

                    // The new face-up gap is always computed from the maximum, not from the
                    // current gap, so repeated resizes do not keep shrinking it.
                    gapRevealed = maxGapRevealed - diff;
                    refreshColumn(animated);
                }
            }
        }
    }

    /**
     * The animated path moves each view with goThere, and the other path sets its translation
     * directly. Both paths store the spot with setFrom.
     */
    public void refreshColumn(boolean animated) {
        for(int i = 0; i < list.size(); i++){
            CardView v = list.get(i).getView();
            if(animated){
                v.goThere(getPositionForI(i), false, false);
                v.setFrom(getPositionForI(i));
            } else {
                v.setTranslationX(getPositionForI(i).x);
                v.setTranslationY(getPositionForI(i).y);
                v.setFrom(getPositionForI(i));
            }
        }
    }
}
