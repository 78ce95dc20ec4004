/*
 * A RelativeLayout that lets the user drag a card or a card group with a finger, then settles it
 * on a target or sends it back. startDragging records the view and sets the dragging flag, which
 * makes onInterceptTouchEvent claim the gesture so that later moves reach onTouchEvent and doDrag.
 * On release, stopDragging asks the activity's game manager for a target point and animates there
 * with goThere. After the move it checks for a finishable or won game. The activity's interface is
 * locked when a drag starts, and the end of the card animation unlocks it.
 */
package com.tallelia.tele7solitaire.game.dragndrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.tallelia.tele7solitaire.MainActivity;
import com.tallelia.tele7solitaire.game.Card;
import com.tallelia.tele7solitaire.game.CardView;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public class DragLayer extends RelativeLayout {
    private View mDragView;
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mIsDragging;
    /**
     * Position and translation of the dragged view at the moment startDragging was called.
     */
    private int mStartX;
    private int mStartY;
    private int mStartTranslationX;
    private int mStartTranslationY;
    /**
     * The downY passed to startDragging, subtracted from the finger's y in doDrag so the view's
     * top stays that far above the finger.
     */
    private int yDifference;

    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called before any drag events are handled, because doDrag and stopDragging read
     * mDragView, which this method sets.
     */
    public void startDragging(View view, float downX, float downY) {
        ((MainActivity) getContext()).startChrono();

        mStartX = (int) view.getX();
        mStartY = (int) view.getY();
        mStartTranslationX = (int) view.getTranslationX();
        mStartTranslationY = (int) view.getTranslationY();

        mDragView = view;
        // Raising the view in its parent's child order makes it draw above its siblings while it
        // moves.
        mDragView.getParent().bringChildToFront(mDragView);
        mDragView.getParent().requestLayout();

        yDifference = (int) downY;

        // From here on, onInterceptTouchEvent returns true and onTouchEvent stops passing events
        // to the superclass.
        mIsDragging = true;

        ((MainActivity) getContext()).lockInterface();
    }

    /**
     * Centres the view horizontally under the finger. For example, width 100 and finger x 300 put
     * its left edge at 300 - 50 = 250, and integer division drops half pixels.
     */
    void doDrag(int x, int y) {
        View v = mDragView;

        v.setY(y - yDifference);
        v.setX(x - mDragView.getWidth() / 2);
    }

    protected void stopDragging(float x, float y) {
        // Clearing the flag first means any later UP or CANCEL in the same gesture does nothing.
        if (mIsDragging) {
            mIsDragging = false;

            // Runs once the move has settled: a finishable game is auto-finished, and only if it
            // is not finishable is a win checked.
            final Runnable toRun = new Runnable() {
                @Override
                public void run() {
                    if (((MainActivity) getContext()).getGameManager().checkIfFinishable()) {
                        ((MainActivity) getContext()).getGameManager().fastFinish();
                    } else if (((MainActivity) getContext()).getGameManager().checkIfWon()) {
                        ((MainActivity) getContext()).getGameManager().handleWonGame();
                    }
                }
            };

            // CardView is tested first, so a CardView never reaches the RelativeLayout branch.
            if (mDragView instanceof CardView) {
                ((CardView) mDragView).reveal();
                Card c = ((CardView) mDragView).getCard();

                // A null result means no target was accepted, and the card then animates back to
                // its getFrom() point.
                Point loc = ((MainActivity) getContext()).getGameManager().getDestinationPoint(x, y, c, ((CardView) mDragView).getFrom(), false, false, false);

                if (loc != null) {
                    // The lost-game popup is only tried when the move landed and the heap count is
                    // zero.
                    goThere(loc, ((MainActivity) getContext()).getGameManager().getHeapCount() == 0, toRun);
                } else {
                    goThere(((CardView) mDragView).getFrom(), false,  toRun);
                }
            } else if (mDragView instanceof RelativeLayout) {
                ((MainActivity) getContext()).stopDraggingRelativeLayout((RelativeLayout) mDragView, x, y);
                // This branch has no animation, so the end-of-move checks run at once.
                toRun.run();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopDragging(x, y);
                break;
        }

        // While a drag is active, returning true sends the rest of the gesture to this layout's
        // onTouchEvent instead of its children.
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When no drag is active, touches get the default RelativeLayout handling.
        if (!mIsDragging) {
            return super.onTouchEvent(ev);
        }

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                doDrag((int) x, (int) y);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopDragging(x, y);
                break;
        }

        // While dragging, every event is consumed, including ones other than move, up or cancel.
        return true;
    }

    /**
     * The point is applied as translationX and translationY, not as an absolute position, and both
     * run for 200 ms with acceleration.
     */
    public void goThere(final Point pos, final boolean checkLost, final Runnable endListener) {
        final ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(mDragView, "translationX", pos.x);
        objectAnimatorX.setDuration(200);
        objectAnimatorX.setInterpolator(new AccelerateInterpolator());

        final ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(mDragView, "translationY", pos.y);
        objectAnimatorY.setDuration(200);
        objectAnimatorY.setInterpolator(new AccelerateInterpolator());
        // Only the Y animator has a listener, because both animators start together with equal
        // duration, so its end marks the end of the whole move and the end actions run once.
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((MainActivity) mDragView.getContext()).unlockInterface();

                if (endListener != null) {
                    endListener.run();
                }

                if (checkLost) {
                    ((MainActivity) getContext()).tryLostPopup(false, false);
                }
            }
        });
        objectAnimatorX.start();
        objectAnimatorY.start();
    }
}
