/*
 * Keeps a solitaire draw pile as two lists, the face-down deck and the face-up visible pile, and
 * moves cards between them while keeping each card's view in step. Drawing removes cards from the
 * end of the deck list, reveals them and appends them to the visible list; putting back reverses
 * this and animates the views to the deck position. The pile positions and the card views are set
 * only by updateWithPoints, so the animating methods rely on it having run first. The context is
 * cast to MainActivity to lock and unlock input, start the timer and create views, and unlocking
 * happens in animation-end callbacks. After each change, only the top few cards of each pile are
 * left visible.
 */
package com.tallelia.tele7solitaire.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.tallelia.tele7solitaire.MainActivity;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.utils.SoundManager;

import java.util.ArrayList;

/**
 * An entire Heap (deck + visible part), managing the forced representation of
 * everything (view). Contains all the interactions between the core
 * representation (deck + visible) and the graphic representation (views)
 */

public class Heap {
    private HeapDeck heapDeck;
    private HeapVisible heapVisible;
    private Context context;
    /**
     * Used only by manageThisDeckVisibility, as the number of deck cards kept visible;
     * drawCardFromHeap takes its own count.
     */
    private int nbCardsToDraw;

    public Heap(Context context, String[] cards, int nbCardsToDraw) {
        this.context = context;
        this.nbCardsToDraw = nbCardsToDraw;

        heapDeck = new HeapDeck();
        // Cards are added in reverse, so cards[0] ends up last in the list, which is the top
        // because draws take from the end; for {"a","b","c"} the list is [c,b,a] and the first
        // draw yields a.
        for (int i = cards.length - 1; i > -1; i--) {
            Card c = new Card(cards[i], false);
            heapDeck.add(c);
        }

        heapVisible = new HeapVisible(context);
    }

    /**
     * Restores a saved pile: both arrays are added in order without reversing, empty strings are
     * skipped, and visible cards are created revealed.
     */
    public Heap(Context context, String[] cardsDeck, String[] cardsVisible, int nbCardsToDraw) {
        this.context = context;
        this.nbCardsToDraw = nbCardsToDraw;

        heapDeck = new HeapDeck();
        for (int i = 0; i < cardsDeck.length; i++) {
            if (cardsDeck[i].length() > 0) {
                Card c = new Card(cardsDeck[i], false);
                heapDeck.add(c);
            }
        }

        heapVisible = new HeapVisible(context);
        if (cardsVisible.length > 0) {
            for (int i = 0; i < cardsVisible.length; i++) {
                if (cardsVisible[i].length() > 0) {
                    Card c = new Card(cardsVisible[i], true);
                    heapVisible.add(c);
                }
            }
        }
    }

    /**
     * Returns the current state of the heap
     */
    public String getString() {
        return heapDeck.getString() + "\nvisible: " + heapVisible.getString();
    }


    /**
     * Returns only the state of the deck
     */
    public String getDeckState() {
        return heapDeck.getString();
    }

    /**
     * Returns only the state of the visible heap
     */
    public String getVisibleState() {
        return heapVisible.getString();
    }


    /**
     * Checks if, from the current heap, it's possible to draw cards
     */
    public boolean canDrawCard() {
        return (heapDeck.size() >= 1);
    }


    /**
     * Puts back all the cards from the visible part to the main deck.
     */
    public void putBackEverythingInHeap() {
        Log.d("blah", "blahblahblah");

        // The lock is taken only when there is something to animate, because the unlock lives in
        // an animation callback.
        if (heapVisible.size() != 0) {
            ((MainActivity) context).lockInterface();
        }

        for (int i = heapVisible.size() - 1; i >= 0; i--) {
            if (heapVisible.get(i).getView() != null) {
                heapVisible.get(i).getView().flip(true, true, true);
                heapVisible.get(i).getView().setFrom(0);

                // Only the topmost visible card gets the callback that refreshes visibility and
                // unlocks input.
                if (i == heapVisible.size() - 1) {
                    heapVisible.get(i).getView().goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator(), new Runnable() {
                        @Override
                        public void run() {
                            manageDeckVisibility(false);
                            ((MainActivity) context).unlockInterface();
                        }
                    });
                } else {
                    heapVisible.get(i).getView().goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator());
                }
                heapVisible.get(i).getView().setIsDraggable(false);
            }
        }

        // Popping from the end and appending to the deck reverses the order, so visible [x,y,z]
        // adds z, y, x and x is drawn next, as it was before.
        while (heapVisible.size() > 0) {
            Card c = heapVisible.remove(heapVisible.size() - 1);
            heapDeck.add(c);
        }
    }


    /**
     * Puts back all the cards from the main deck to the visible part.
     */
    public void putBackEverythingInVisibleHeap() {
        // Empties the deck into the visible pile: cardsToMove[0] is the old top of the deck, so
        // the old bottom card ends up last, as the usable card.
        Card[] cardsToMove = new Card[heapDeck.size()];
        int i = 0;

        while (heapDeck.size() > 0) {
            cardsToMove[i] = heapDeck.remove(heapDeck.size() - 1);
            cardsToMove[i].setRevealed(true);

            if (cardsToMove[i].getView() != null) {
                cardsToMove[i].getView().flip(false, true, true);
                cardsToMove[i].getView().setFrom(1);

                cardsToMove[i].getView().getParent().bringChildToFront(cardsToMove[i].getView());
                cardsToMove[i].getView().getParent().requestLayout();

                cardsToMove[i].getView().invalidate();
            } else {
                Log.d("PROUT", "NO VIEEEEWWW");
            }
            i++;
        }

        heapVisible.add(cardsToMove);

        Log.d("HeapVisible", heapVisible.getString());

        // Passing true makes the fan animation unlock input, and manageDeckVisibility(true) then
        // raises the shown cards above the rest.
        updateVisibleHeapPositions(true);
        manageDeckVisibility(true);
    }


    /**
     * Puts back the last nb cards from the visible part to the main deck.
     */
    public void putBackInHeap(int nb) {
        Log.d("blah", "blahblahblah");

        // The lower bound uses the current size, which stays fixed during this loop because cards
        // are removed only afterwards.
        for (int i = heapVisible.size() - 1; i >= heapVisible.size() - nb; i--) {
            if (heapVisible.get(i).getView() != null) {

                heapVisible.get(i).getView().flip(true, false, true);
                heapVisible.get(i).getView().getParent().bringChildToFront(heapVisible.get(i).getView());
                heapVisible.get(i).getView().getParent().requestLayout();
                heapVisible.get(i).getView().setFrom(0);

                // The callback goes on the lowest of the nb cards being returned, which is the
                // last animation started.
                if (i == heapVisible.size() - nb) {
                    final CardView finalCardView = heapVisible.get(i).getView();
                    finalCardView.goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator(), new Runnable() {
                        @Override
                        public void run() {
                            manageDeckVisibility(false);
                            ((MainActivity) finalCardView.getContext()).unlockInterface();
                        }
                    });
                } else {
                    heapVisible.get(i).getView().goThere(getHeapDeckPosition(), false, false, new AccelerateInterpolator());
                }
                heapVisible.get(i).getView().setIsDraggable(false);
            }
        }


        // Moves the model after the views: the nb cards are popped from the visible end, so the
        // card drawn first goes back on top of the deck.
        for (int i = 0; i < nb; i++) {
            Card c = heapVisible.remove(heapVisible.size() - 1);
            heapDeck.add(c);
        }

        // Re-fans the remaining visible cards without unlocking, since the callback above already
        // unlocks.
        updateVisibleHeapPositions(false);
    }


    /**
     * Returns how many cards were drawn, or 0 when the deck is empty. With nbCards == 3 it draws
     * up to three; any other value draws one. cardToTest only appears in log output.
     */
    public int drawCardFromHeap(int nbCards, Card cardToTest) {
        if (heapDeck != null && heapDeck.size() > 0) {

            ((MainActivity) context).startChrono();

            ((SolitaireApplication) context.getApplicationContext()).getSoundManager().playSound(SoundManager.GameSound.HEAP);

            if (nbCards == 3) {
                if (heapDeck.size() >= 3) {
                    Card[] cardsToMove = new Card[3];

                    for (int i = 0; i < 3; i++) {
                        // Each removal takes the current top, so deck [...,p,q,r] yields r, q, p;
                        // appended in that order, p becomes the usable card.
                        cardsToMove[i] = heapDeck.remove(heapDeck.size() - 1);
                        cardsToMove[i].setRevealed(true);

                        if (cardsToMove[i].getView() != null) {
                            cardsToMove[i].getView().flip(false, false, true);
                            cardsToMove[i].getView().setIsDraggable(true);
                            cardsToMove[i].getView().setFrom(1);

                            cardsToMove[i].getView().getParent().bringChildToFront(cardsToMove[i].getView());
                            cardsToMove[i].getView().getParent().requestLayout();

                            cardsToMove[i].getView().invalidate();
                        } else {
                            Log.d("PROUT", "NO VIEEEEWWW");
                        }

                    }

                    Log.d("Trois cartes", cardsToMove[0].getString(false) + " and  " + cardsToMove[1].getString(false)
                            + " and " + cardsToMove[2].getString(false));

                    heapVisible.add(cardsToMove);

                    Log.d("HeapVisible", heapVisible.getString());

                    manageDeckVisibility(false);
                    return 3;
                } else if (heapDeck.size() >= 2) {
                    Card[] cardsToMove = new Card[2];

                    for (int i = 0; i < 2; i++) {
                        cardsToMove[i] = heapDeck.remove(heapDeck.size() - 1);
                        cardsToMove[i].setRevealed(true);

                        if (cardsToMove[i].getView() != null) {
                            cardsToMove[i].getView().flip(false, false, true);
                            cardsToMove[i].getView().setIsDraggable(true);
                            cardsToMove[i].getView().setFrom(1);

                            cardsToMove[i].getView().getParent().bringChildToFront(cardsToMove[i].getView());
                            cardsToMove[i].getView().getParent().requestLayout();

                            cardsToMove[i].getView().invalidate();
                        } else {
                            Log.d("PROUT", "NO VIEEEEWWW");
                        }

                    }

                    heapVisible.add(cardsToMove);

                    Log.d("HeapVisible", heapVisible.getString());

                    manageDeckVisibility(false);
                    return 2;
                } else if (heapDeck.size() == 1) {
                    Card cardToMove = heapDeck.remove(heapDeck.size() - 1);
                    cardToMove.setRevealed(true);

                    if (cardToMove.getView() != null) {
                        cardToMove.getView().flip(false, false, true);
                        cardToMove.getView().setIsDraggable(true);
                        cardToMove.getView().setFrom(1);

                        cardToMove.getView().getParent().bringChildToFront(cardToMove.getView());
                        cardToMove.getView().getParent().requestLayout();

                        cardToMove.getView().invalidate();
                    } else {
                        Log.d("PROUT", "NO VIEEEEWWW");
                    }

                    heapVisible.add(cardToMove);

                    manageDeckVisibility(false);
                    return 1;
                }
            } else {
                // The single-card path skips bringChildToFront, which the three-card path calls.
                Card c = heapDeck.remove(heapDeck.size() - 1);
                Log.d("cardComparaison", c.equals(cardToTest) + "");
                Log.d("cardComparaison", "c:" + c.getString(false));
                Log.d("cardComparaison", "toTest: " + cardToTest.getString(false));
                c.setRevealed(true);

                if (c.getView() != null) {
                    c.getView().flip(false, false, true);
                    c.getView().setIsDraggable(true);
                    c.getView().setFrom(1);

                    c.getView().getParent().requestLayout();

                    c.getView().invalidate();
                }

                heapVisible.add(c);

                Log.d("HeapVisible", heapVisible.getString());

                manageDeckVisibility(false);
                return 1;
            }
        }

        // Reached when the deck is empty or null; visibility is still refreshed.
        manageDeckVisibility(false);
        return 0; // Action refused (swiping would do nothing)
    }

    /**
     * The usable card is the last element of the visible list; null when the pile is empty.
     */
    public Card getUsableVisibleCard() {
        if (heapVisible != null && heapVisible.size() > 0) {
            return heapVisible.get(heapVisible.size() - 1);
        } else {
            return null;
        }
    }

    public Card removeUsableVisibleCard() {
        Card card = null;
        if (heapVisible != null && heapVisible.size() > 0) {
            card = heapVisible.remove(heapVisible.size() - 1);

            // Only the last three remaining cards are moved; with five left, indices 2 to 4 slide
            // into their new slots.
            for (int i = Math.max(heapVisible.size() - 3, 0); i <= heapVisible.size() - 1; i++) {
                goThere(heapVisible.get(i).getView(), heapVisible.getPositionForI(i));
            }

            if (heapVisible.size() > 0) {
                // The new top card becomes the only one that can be dragged.
                heapVisible.get(heapVisible.size() - 1).getView().setIsDraggable(true);
            }

            manageDeckVisibility(false);
        } else {
            manageDeckVisibility(false);
        }

        return card;
    }


    public int getHeapDeckCount() {
        return heapDeck.size();
    }


    public int getHeapVisibleCount() {
        return heapVisible.size();
    }

    /**
     * Value of the deck's top card, with 0 meaning the deck is empty.
     */
    public int getHeapDeckCard() {
        if (heapDeck != null && heapDeck.size() > 0) {
            return heapDeck.get(heapDeck.size() - 1).getValue();
        } else {
            return 0;
        }
    }

    public int getHeapVisibleCard() {
        if (heapVisible != null && heapVisible.size() > 0) {
            return heapVisible.get(heapVisible.size() - 1).getValue();
        } else {
            return 0;
        }
    }

    public Point getHeapDeckPosition() {
        return heapDeck.getPosition();
    }

    /**
     * Puts every card except the last back in its fan slot and makes them undraggable. It then
     * returns the slot of index size-1, whose gap is 0, so this is the pile's base position; an
     * empty pile gives the same point.
     */
    public Point getHeapVisiblePositionAndMoveTheRest() {
        for (int i = 0; i < heapVisible.size() - 1; i++) {
            goThere(heapVisible.get(i).getView(), heapVisible.getPositionForI(i));
            heapVisible.get(i).getView().setIsDraggable(false);
        }
        return heapVisible.getPositionForI(heapVisible.size() - 1);
    }

    /**
     * Appends the card and raises its view, then re-fans the whole pile and unlocks input when
     * done; the card must already have a view.
     */
    public void putCardInVisibleHeapAndMove(Card c) {
        heapVisible.add(c);
        c.getView().getParent().bringChildToFront(c.getView());
        c.getView().getParent().requestLayout();
        c.getView().setFrom(1);
        updateVisibleHeapPositions(true);
    }

    /**
     * The slot for index i is position.x minus min(2, size-i-1)*STEP: with four cards the gaps are
     * 2, 2, 1 and 0 steps, so only the top three spread out. The callback is attached to index 0
     * only, so an empty pile never unlocks here.
     */
    public void updateVisibleHeapPositions(boolean hasToUnlockInterface) {
        for (int i = 0; i <= heapVisible.size() - 1; i++) {
            if (i == 0) {
                final CardView finalView = heapVisible.get(i).getView();
                goThere(finalView, heapVisible.getPositionForI(i), new Runnable() {
                    @Override
                    public void run() {
                        manageDeckVisibility(false);
                        if (hasToUnlockInterface) {
                            ((MainActivity) finalView.getContext()).unlockInterface();
                        }
                    }
                });
            } else {
                goThere(heapVisible.get(i).getView(), heapVisible.getPositionForI(i));
            }

            // Only the last card stays draggable.
            if (i != heapVisible.size() - 1) {
                heapVisible.get(i).getView().setIsDraggable(false);
            } else {
                heapVisible.get(i).getView().setIsDraggable(true);
            }
        }
    }

    /**
     * points[0] is the visible pile position and points[1] the deck position. Every card in both
     * piles gets a newly created view, with false passed for deck cards and true for visible ones.
     * The visible views are then animated into their fan slots.
     */
    public void updateWithPoints(Point[] points) {
        heapDeck.setPosition(points[1]);
        for (int i = 0; i < heapDeck.size(); i++) {
            heapDeck.get(i).setCardView(((MainActivity) context).createPhysicalCard(heapDeck.getPosition(), heapDeck.get(i), false));
        }

        heapVisible.setPosition(points[0]);
        for (int i = 0; i < heapVisible.size(); i++) {
            heapVisible.get(i).setCardView(((MainActivity) context).createPhysicalCard(heapVisible.getPosition(), heapVisible.get(i), true));
        }

        updateVisibleHeapPositions(false);
        manageDeckVisibility(false);
    }

    /**
     * Animates translationX and translationY together to the absolute target with a decelerating
     * curve over MainActivity.ANIM_DURATION.
     */
    public void goThere(CardView cardView, Point pos) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(cardView, "translationX", pos.x);
        objectAnimatorX.setDuration(MainActivity.ANIM_DURATION);
        objectAnimatorX.setInterpolator(new DecelerateInterpolator());
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(cardView, "translationY", pos.y);
        objectAnimatorY.setDuration(MainActivity.ANIM_DURATION);
        objectAnimatorY.setInterpolator(new DecelerateInterpolator());
        objectAnimatorY.start();
    }

    /**
     * The callback hangs on the X animation only. Both animations share one duration, so its end
     * stands for the end of the move. No interpolator is set here, and run may be null.
     */
    public void goThere(CardView cardView, Point pos, final Runnable run) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(cardView, "translationX", pos.x);
        objectAnimatorX.setDuration(MainActivity.ANIM_DURATION);
        objectAnimatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (run != null) {
                    run.run();
                }
            }
        });
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(cardView, "translationY", pos.y);
        objectAnimatorY.setDuration(MainActivity.ANIM_DURATION);
        objectAnimatorY.start();
    }

    public HeapDeck getHeapDeck() {
        return heapDeck;
    }

    public HeapVisible getHeapVisible() {
        return heapVisible;
    }


    /**
     * Keeps the top limit cards visible and hides the rest, where limit is 6 with forceSix and
     * nbCardsToDraw otherwise. With 10 cards and a limit of 3, indices 7 to 9 pass i > 6 and 0 to
     * 6 are hidden. Views are only raised when they were not already visible.
     */
    public void manageThisDeckVisibility(ArrayList<Card> deck, boolean forceSix, boolean bringAllToVisible) {
        if (deck.size() > (forceSix ? 6 : nbCardsToDraw)) {
            for (int i = deck.size() - 1; i >= 0; i--) {
                if (i > deck.size() - (forceSix ? 6 : nbCardsToDraw) - 1) {
                    if (deck.get(i).getView().getVisibility() != View.VISIBLE) {
                        deck.get(i).getView().setVisibility(View.VISIBLE);
                        if (bringAllToVisible) {
                            deck.get(i).getView().getParent().bringChildToFront(deck.get(i).getView());
                        }
                    }
                } else {
                    if (deck.get(i).getView().getVisibility() != View.INVISIBLE) {
                        deck.get(i).getView().setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            for (int i = 0; i < deck.size(); i++) {
                if (deck.get(i).getView().getVisibility() != View.VISIBLE) {
                    deck.get(i).getView().setVisibility(View.VISIBLE);
                    if (bringAllToVisible) {
                        deck.get(i).getView().getParent().bringChildToFront(deck.get(i).getView());
                    }
                }
            }
        }
    }

    /**
     * The deck uses nbCardsToDraw and is never raised. The visible pile keeps six cards and is
     * raised only when asked.
     */
    public void manageDeckVisibility(boolean bringAllToVisible) {
        manageThisDeckVisibility(heapDeck.list, false, false);
        manageThisDeckVisibility(heapVisible.list, true, bringAllToVisible);
    }

    /**
     * Each card is prefixed with " ; ", so a non-empty result starts with the separator, and an
     * empty pile gives "".
     */
    public String getHeapVisibleString() {
        String s = "";
        for (int i = 0; i < heapVisible.size(); i++) {
            s += " ; " + heapVisible.get(i).getString(false);
        }
        return s;
    }
}
