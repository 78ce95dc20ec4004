/*
 * Holds the seven tableau columns. It builds them from a dealt card array or a saved state string,
 * creates their views, removes and adds cards under the descending, alternating-color rule, and
 * serializes the state back. Several methods flip, link and drag-enable each card's CardView, so
 * updateWithPoints must have created the views first. getState and the string constructor share
 * one format: columns separated by ';', cards by ',', and each card written as value and color
 * digits, then '/', then 1 or 0 for revealed.
 */
package com.tallelia.tele7solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.tallelia.tele7solitaire.MainActivity;

public class Board {

    /**
     * Column i holds i+1 cards right after the array constructor, so index 0 is the one-card
     * column.
     */
    BoardColumn[] columns = new BoardColumn[7];

    private Context context;


    /**
     * Deals 28 cards in order: column 0 takes cards[0], column 1 takes cards[1..2], and so on up
     * to column 6, which takes cards[21..27]. The cards array therefore needs at least 28 entries.
     */
    public Board(Context context, String[] cards) {
        this.context = context;

        int currentCard = 0;
        for(int i = 0; i < columns.length; i++){
            Log.d("BoardCreation", "COLONNE "+i);
            columns[i] = new BoardColumn(context);
            while(columns[i].size() < i+1){
                // When the size equals i, the card being added is the (i+1)th and last card of the
                // column, so it is the only one dealt face up.
                if(columns[i].size() == i){
                    columns[i].add(new Card(cards[currentCard], true));

                } else {
                    columns[i].add(new Card(cards[currentCard], false));
                }
                Log.d("BoardCreation", "["+i+"]->"+columns[i].get(columns[i].size()-1).textValue());

                currentCard++;
            }
        }
    }

    /**
     * Rebuilds the board from getState output. Missing or empty segments leave empty columns; for
     * example, "12/1" gives column 0 a face-up ace of clubs and leaves columns 1 to 6 empty.
     */
    public Board(Context context, String from) {
        this.context = context;

        String[] columnsCards = from.split(";");
        for(int i = 0; i < 7; i++){
            columns[i] = new BoardColumn(context);
            if(i < columnsCards.length && columnsCards[i].length()>0){
                String[] cardTokens = columnsCards[i].split(",");
                if(cardTokens.length > 0){
                    for(int j = 0; j < cardTokens.length; j++){
                            // Each token is split on '/'. The left part is parsed by Card, and the
                            // right part is "1" for face up; any other value means face down.
                            columns[i].add(new Card(cardTokens[j].split("/")[0], cardTokens[j].split("/")[1].equals("1")));
                    }
                }
            }
        }
    }

    public Point getPosition(int index) {
        return columns[index].getPosition();
    }

    /**
     * Needs seven points and a context that is the MainActivity, which creates one view per card
     * at that card's offset in the column. Each revealed card that follows another revealed card
     * is linked from the earlier card's view with setNextCard.
     */
    public void updateWithPoints(Point[] points, int limitY) {
        for (int i = 0; i < columns.length; i++) {
            Log.d("BoardShit", "for " + i + " : " + points[i].x + " / " + points[i].y);
            columns[i].setPosition(points[i], limitY);

            for(int j = 0; j < columns[i].size(); j++){
                if(columns[i].get(j).isRevealed()){
                    columns[i].get(j).setCardView(((MainActivity)context).createPhysicalCard(columns[i].getPositionForI(j), columns[i].get(j), true));
                    if(j-1 >= 0 && columns[i].get(j-1).isRevealed()){
                        columns[i].get(j-1).getView().setNextCard(columns[i].get(j).getView());
                    }
                } else {
                    columns[i].get(j).setCardView(((MainActivity)context).createPhysicalCard(columns[i].getPositionForI(j), columns[i].get(j), false));
                }
            }

            // This resize is not animated. It runs after every card of the column has a view,
            // since resizeColumn reads the first card's view height.
            columns[i].resizeColumn(false);
        }
    }

    // On enlève une carte de la liste, on remonte dans l'array, on retourne au besoin
    // Renvoie la carte
    public Card removeUsableVisibleCard(int whichBoard) {
        // Returns null for an empty column. Otherwise, before the last card is removed, the card
        // under it is flipped face up if its view is face down, made draggable, and unlinked from
        // the removed card.
        Card card = null;
        if (columns[whichBoard]!=null && columns[whichBoard].size() > 0) {
            if(columns[whichBoard].size() > 1){
                // This check reads the view's revealed state, not the Card's own flag.
                if (!columns[whichBoard].get(columns[whichBoard].size() - 2).getView().isRevealed()) {
                    columns[whichBoard].get(columns[whichBoard].size() - 2).getView().flip(false, false, false);
                    columns[whichBoard].get(columns[whichBoard].size() - 2).getView().setIsDraggable(true);

                }
                columns[whichBoard].get(columns[whichBoard].size() - 2).getView().setNextCard(null);
            }
            card = columns[whichBoard].remove(columns[whichBoard].size() - 1);
        }
        return card;
    }

    // Est-ce que la lecture de la colonne va retourner une carte??
    public boolean secondToLastCardIsHidden(int whichBoard) {
        // Returns true only when at least two cards remain and the second-to-last card is face
        // down, meaning that removing the last card would expose a hidden card. Columns of size 0
        // or 1 give false.
        boolean returned = false;
        if(columns[whichBoard]!=null && columns[whichBoard].size() > 1){
            if(!columns[whichBoard].get(columns[whichBoard].size() - 2).isRevealed()){
                returned = true;
            }
        }
        return returned;
    }

    // Est-ce que la lecture de la colonne va retourner une carte??
    public boolean isGoingToFlip(int whichBoard) {
        // Uses exactly the same test as secondToLastCardIsHidden.
        boolean returned = false;
        if (columns[whichBoard] != null && columns[whichBoard].size() > 1) {
            if (!columns[whichBoard].get(columns[whichBoard].size() - 2).isRevealed()) {
                returned = true;
            }
        }
        return returned;
    }

    // S'il y a des cartes qu'on lit à partir de la carte spécifiée et qu'une des cartes avant celle-là est retournée
    public boolean oneBeforeMovingCardsIsHidden(int whichBoard, Card card) {
        // Finds the first card in the column whose value and color match, not the same object. The
        // result is true only if that card is at index 1 or higher and the card just before it is
        // face down. A card at index 0, or a card that is not found, gives false.
        int iOfCard = -1;
        boolean reponse = false;
        if (columns[whichBoard] != null && columns[whichBoard].size() > 0) {
            for (int i = 0; i < columns[whichBoard].size(); i++) {
                if ((columns[whichBoard].get(i).getValue() == card.getValue())
                        && (columns[whichBoard].get(i).getColor() == card.getColor())) {
                    iOfCard = i;
                    break;
                }
            }

        }
        if(columns[whichBoard] != null && iOfCard > 0){
            if(!columns[whichBoard].get(iOfCard - 1).isRevealed()){
                reponse  = true;
            }
        }
        return reponse;
    }

    // Renvoie la liste des cartes (jusqu'à la fin de la pile) à partir de celle-ci et on fait l'array
    public Card[] removeThisCard(int whichBoard, int value, int color) {
        // Returns null for an empty column or when no card matches. Otherwise it returns the
        // matched card and every card after it, in column order.
        Card[] returnedCards = null;

        if (columns[whichBoard] != null && columns[whichBoard].size() > 0) {
            if (columns[whichBoard].size() > 1) {
                int index = -1;
                for (int i = 0; i <= columns[whichBoard].size() - 1; i++) {
                    if ((value == columns[whichBoard].get(i).getValue())
                            && (color == columns[whichBoard].get(i).getColor())) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    // The card just above the cut is exposed if its view is face down, made
                    // draggable, and unlinked from the moving run.
                    if (index != 0) {
                        if (!columns[whichBoard].get(index - 1).getView().isRevealed()) {
                            columns[whichBoard].get(index - 1).getView().flip(false, false, false);
                            columns[whichBoard].get(index - 1).getView().setIsDraggable(true);

                        }
                        columns[whichBoard].get(index - 1).getView().setNextCard(null);
                    }

                    int j = 0;
                    // For example, a 6-card column matched at index 3 gives a 3-element array
                    // holding the former indices 3, 4 and 5.
                    returnedCards = new Card[columns[whichBoard].size() - index];
                    // The loop has no increment because each remove shifts the next card down to
                    // index i. It ends when the column shrinks back to index cards.
                    for (int i = index; i < columns[whichBoard].size(); ) {
                        returnedCards[j] = columns[whichBoard].remove(i);
                        j++;
                    }
                    // Spreads the remaining cards again, with animation, now that the column is
                    // shorter.
                    columns[whichBoard].resizeColumn(true);
                }
            } else {
                if ((value == columns[whichBoard].get(0).getValue())
                        && (color == columns[whichBoard].get(0).getColor())) {
                    returnedCards = new Card[1];
                    returnedCards[0] = columns[whichBoard].remove(0);
                }
            }
        }
        return returnedCards;
    }

    /**
     * A non-empty column accepts a card only if its last card is exactly one value higher and of
     * the other red/black color, for example a red 7 on a black 8. An empty column accepts only a
     * king.
     */
    public boolean canMoveToBoard(Card card, int which) {
        boolean reponse = false;
        Log.d("Board", "WHICH: "+which);
        if (columns[which].size() > 0) {
            if ((columns[which].get(columns[which].size() - 1).getValue() == card.getValue() + 1)
                    && (columns[which].get(columns[which].size() - 1).isRed() != card.isRed())) {
                reponse = true;
                Log.d("Board", "can go in board " + which);
            } else {
                Log.d("Board", "CANNOT go in board " + which);
            }
        } else {
            if (card.getValue() == Card.KING) {
                reponse = true;
                Log.d("Board", "can go in board " + which);
            } else {
                Log.d("Board", "CANNOT go in board " + which);
            }
        }
        return reponse;
    }

    /**
     * Appends the card without calling canMoveToBoard. It then respaces the column, links the
     * previous card's view to the new card's view, and records the new card's resting spot on its
     * view.
     */
    public void moveCardToBoard(Card card, int which) {
        columns[which].add(card);
        columns[which].resizeColumn(true);
        if(columns[which].size() > 1){
            columns[which].get(columns[which].size()-2).getView().setNextCard(card.getView());
        }
        if(card.getView() != null){
            card.getView().setFrom(columns[which].getPositionForI(columns[which].size()-1));
        }
    }

    /**
     * Turns the last card face down in both the model and the view and makes it undraggable. An
     * empty column is left unchanged.
     */
    public void hideLastCard(int index) {
        if(columns[index]!=null && index <= columns.length && columns[index].size() != 0){
            columns[index].get(columns[index].size()-1).setRevealed(false);
            columns[index].get(columns[index].size()-1).getView().flip(true, false, false);
            columns[index].get(columns[index].size()-1).getView().setIsDraggable(false);
        }
    }

    public BoardColumn[] getColumns() {
        return columns;
    }

    /**
     * For example, a column holding a face-down ace of clubs and then a face-up 7 of hearts gives
     * "12/0,71/1". The seven column segments are joined by six ';' separators, and empty columns
     * give empty segments.
     */
    public String getState() {
        String resp = "";
        for(int i = 0; i < columns.length; i++){
            for(int j = 0; j<columns[i].size(); j++){
                if(j!=0){
                    resp+=",";
                }
                resp+=columns[i].get(j).getString(true);
            }
            if (i != columns.length - 1) {
                resp += ";";
            }
        }
        Log.d("boardState", resp);
        return resp;
    }
}
