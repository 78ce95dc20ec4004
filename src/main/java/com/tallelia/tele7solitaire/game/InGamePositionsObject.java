/*
 * Captures the on-screen anchors of the four stack spots, the two heap spots and the seven board
 * columns from a view tree that has already been laid out. It then turns touch coordinates into a
 * destination code, and destination codes back into anchor points. The constructor reads every
 * position only once, so later layout changes reach this object only through the setters or a new
 * instance. getIntDestinationForXY, getPointForInt and getPointDestination form the drop path:
 * coordinates give a code, and the code gives the anchor. The isA… checks compare a point with the
 * stored anchors by exact coordinates.
 */
package com.tallelia.tele7solitaire.game;

import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tallelia.tele7solitaire.game.dragndrop.DragLayer;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.utils.Tools;

public class InGamePositionsObject {

    /* ------------------------------------------------------------------------------------*/
    /* ------------------------------------------------------------------- ATTRIBUTES -----*/
    /* ------------------------------------------------------------------------------------*/

    /* X and Y positions of the corresponding columns in order [1-4] */
    private Point[] stackPoints;
    /* X and Y positions of the corresponding columns in order [visible cards - deck cards] */
    private Point[] heapPoints;
    /* X and Y positions of the corresponding columns in order [1-7] */
    private Point[] boardPoints;

    /**
     * Bottom edge of the root, computed as root.getY() plus its height. It is the lower bound of
     * every board column's drop area, so a column catches drops all the way down, however many
     * cards it holds.
     */
    private int yEndLayer;

    /* ------------------------------------------------------------------------------------*/
    /* ------------------------------------------------------------------- CONSTRUCTOR ----*/
    /* ------------------------------------------------------------------------------------*/
    public InGamePositionsObject(ViewGroup root) {
        // A null root leaves all three arrays null and yEndLayer at 0, while the getters and
        // lookups below expect filled arrays.
        if(root != null) {
            stackPoints = new Point[4];
            for(int j = 0; j < 4; j++) {
                String id = "column_stack_" + (j + 1);
                // Views are found by resource name through Tools.getResId, so the layout must
                // define these ids; a view that is not found leaves its slot null.
                RelativeLayout child = (RelativeLayout) root.findViewById(Tools.getResId(root.getContext(), id, "id") );
                if (child != null) {
                    int[] location = new int[2];
                    child.getLocationOnScreen(location);
                    // X is the absolute screen position, while Y is measured from the drag layer
                    // or root view through getRelativeTop, so the two axes have different origins.
                    stackPoints[j] = new Point(location[0], getRelativeTop(child));
                }
            }
            heapPoints = new Point[2];
            for (int k = 0; k < 2; k++) {
                // Slot 0 holds the visible heap and slot 1 the deck, and getPointForInt and the
                // heap loop below depend on this order.
                String id_heap = k == 0 ? "heap_visible" : "heap_deck";
                RelativeLayout child_heap = (RelativeLayout) root.findViewById(Tools.getResId(root.getContext(), id_heap, "id") );
                if (child_heap != null) {
                    int[] location = new int[2];
                    child_heap.getLocationOnScreen(location);
                    heapPoints[k] = new Point(location[0], getRelativeTop(child_heap));
                }
            }
            boardPoints = new Point[7];
            for (int i = 0; i < 7; i++) {
                String id_bc = "column_board_" + (i + 1) ;
                RelativeLayout child_bc = (RelativeLayout) root.findViewById(Tools.getResId(root.getContext(), id_bc, "id") );
                if (child_bc != null) {
                    int[] location = new int[2];
                    child_bc.getLocationOnScreen(location);
                    // When the right-handed option is off, the columns are stored mirrored:
                    // column_board_1 goes to slot 6 and column_board_7 to slot 0.
                    if (Options.isRightHandedEnabled())
                        boardPoints[i] = new Point(location[0], getRelativeTop(child_bc));
                    else
                        boardPoints[6-i] = new Point(location[0], getRelativeTop(child_bc));
                }
            }
            yEndLayer = (int) root.getY() + root.getHeight();
        }
    }

    /* ------------------------------------------------------------------------------------*/
    /* ---------------------------------------------------------------------- GETTERS -----*/
    /* ------------------------------------------------------------------------------------*/
    /* STACK */
    public Point[] getStackPoints() {
        // Building the log line reads all four entries, so every stack slot must be filled before
        // this is called.
        Log.d("stackPoints", stackPoints[0].x + "/" + stackPoints[0].y + "," + stackPoints[1].x + "/" + stackPoints[1].y + "," + stackPoints[2].x + "/" + stackPoints[2].y + "," + stackPoints[3].x + "/" + stackPoints[3].y);
        return stackPoints;
    }
    public void setStackPoints(Point[] stackPoints) {
        this.stackPoints = stackPoints;
    }
    /* HEAP */
    public Point[] getHeapPoints() {
        // Building the log line reads both entries, so both heap slots must be filled.
        Log.d("heapPoints", heapPoints[0].x + "/" + heapPoints[0].y + "," + heapPoints[1].x + "/" + heapPoints[1].y);
        return heapPoints;
    }
    public void setHeapPoints(Point[] heapPoints) {
        this.heapPoints = heapPoints;
    }
    /* BOARD COLUMNS */
    public Point[] getBoardPoints() {
        return boardPoints;
    }
    public void setBoardPoints(Point[] boardPoints) {
        this.boardPoints = boardPoints;
    }

    /* ------------------------------------------------------------------------------------*/
    /* ---------------------------------------------------------- PRIVATE METHODS -------- */
    /* ------------------------------------------------------------------------------------*/
    private int getRelativeTop(View myView) {
        // Adds getTop up the parent chain until the parent is the DragLayer or the root view. For
        // example, a view 20 px below its parent, which sits 50 px below a DragLayer, gives 70.
        // Each parent in between is cast to View.
        if (myView.getParent() instanceof DragLayer || myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Tests stacks first, then board columns, then the heap, and returns the first match, so an
     * area that falls in two groups resolves to the earlier group. All bounds are strict, so a
     * point exactly on an edge misses that spot.
     */
    public int getIntDestinationForXY(float x, float y, Point cardMeasurements){
        for(int c = 0; c < 4; c++)
        {
            // A stack area is one card rectangle starting at the anchor: with anchor x 100 and
            // card width 80, x must lie strictly between 100 and 180.
            if(x < stackPoints[c].x + cardMeasurements.x && x > stackPoints[c].x && y < stackPoints[c].y + cardMeasurements.y && y > stackPoints[c].y) {
                return c + Action.STACK1;
            }
        }
        for(int c = 0; c < 7; c++)
        {
            // A board column reaches from its top anchor down to yEndLayer rather than one card
            // height, so drops on the lower cards of a long column still hit it.
            if(x < boardPoints[c].x + cardMeasurements.x && x > boardPoints[c].x && y < yEndLayer && y > boardPoints[c].y) {
                return c + Action.COLUMN1;
            }
        }
        for(int c = 0; c < 2; c++)
        {
            if(x < heapPoints[c].x + cardMeasurements.x && x > heapPoints[c].x && y < heapPoints[c].y + cardMeasurements.y && y > heapPoints[c].y) {
                // Returns 1 - c, so the visible heap (slot 0) yields 1 and the deck (slot 1)
                // yields 0.
                return 1 - c;
            }
        }
        // -1 means no spot was hit, and getPointDestination turns it into null.
        return -1;
    }
    public Point getPointDestination(float x, float y, Point cardMeasurements){
        int destination = getIntDestinationForXY(x, y, cardMeasurements);
        return destination != -1 ? getPointForInt(destination) : null;
    }
    public Point getPointForInt(int which) {
        // Any code other than the listed Action constants gives null. The heap codes map
        // crosswise: HEAP goes to slot 1, which the constructor fills from heap_deck, and
        // VISIBLE_HEAP goes to slot 0.
        switch (which){
            case Action.HEAP:
                return heapPoints[1];
            case Action.VISIBLE_HEAP:
                return heapPoints[0];
            case Action.STACK1:
                return stackPoints[0];
            case Action.STACK2:
                return stackPoints[1];
            case Action.STACK3:
                return stackPoints[2];
            case Action.STACK4:
                return stackPoints[3];
            case Action.COLUMN1:
                return boardPoints[0];
            case Action.COLUMN2:
                return boardPoints[1];
            case Action.COLUMN3:
                return boardPoints[2];
            case Action.COLUMN4:
                return boardPoints[3];
            case Action.COLUMN5:
                return boardPoints[4];
            case Action.COLUMN6:
                return boardPoints[5];
            case Action.COLUMN7:
                return boardPoints[6];
            default:
                return null;
        }
    }
    public int getYEndLayer() {
        return yEndLayer;
    }

    public boolean isABoardPoint(Point point) { // point should not be NULL !
        // Matches when x equals one column's x exactly and y is at or below the first column's
        // top; column 0's y is used for all seven columns.
        return (point.x == getBoardPoints()[0].x || point.x == getBoardPoints()[1].x || point.x == getBoardPoints()[2].x || point.x == getBoardPoints()[3].x || point.x == getBoardPoints()[4].x || point.x == getBoardPoints()[5].x || point.x == getBoardPoints()[6].x) && (point.y >= getBoardPoints()[0].y);
    }

    public boolean isAStackPoint(Point point) { // point should not be NULL !
        // Needs an exact x match with one stack and a y equal to either the first or the last
        // stack's y; each getStackPoints call here also writes a log line.
        return (point.x == getStackPoints()[0].x || point.x == getStackPoints()[1].x || point.x == getStackPoints()[2].x || point.x == getStackPoints()[3].x) && (point.y == getStackPoints()[0].y || point.y == getStackPoints()[3].y);
    }
}
