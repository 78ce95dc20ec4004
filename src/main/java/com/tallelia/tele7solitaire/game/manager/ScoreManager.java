/*
 * Keeps the game score in one of two modes and shows each change as a short floating animation. In
 * normal mode each action adds a base value times a multiplier that shrinks as the game timer
 * runs, and the score is held in memory. In Vegas mode fixed values are added to a running total
 * that is read from and written to a SharedPreferences file chosen by mode, and it is saved after
 * every change. The text views are attached later through updateWithTextViews, and until then
 * score changes update only the numbers.
 */
package com.tallelia.tele7solitaire.game.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.tallelia.tele7solitaire.MainActivity;
import com.tallelia.tele7solitaire.game.Action;
import com.tallelia.tele7solitaire.stats.StatsManager;
import com.tallelia.tele7solitaire.utils.MyChronometer;

public class ScoreManager {

    // Scores
    private static final int DELAY = 5;
    /**
     * Base points for normal mode, each multiplied by getMultiplicator() when applied.
     */
    private static final int MOVE_TO_STACK = 10;
    private static final int MOVE_TO_BOARD = 5;
    private static final int STACK_TO_BOARD = -10;
    private static final int UNDO = -10;
    private static final int HINT = -10;

    //Vegas mode scores;
    private static final int VEGAS_MOVE_TO_STACK = 5;
    /**
     * Vegas points are applied as they are, with no time multiplier, and a zero value changes
     * nothing on screen.
     */
    private static final int VEGAS_MOVE_TO_BOARD = 0;
    private static final int VEGAS_STACK_TO_BOARD = -5;
    private static final int VEGAS_UNDO_STACK = -5;
    private static final int VEGAS_HINT = 0;

    /**
     * Charged once when a new Vegas game is created, so the persisted total can go negative.
     */
    private static final int VEGAS_BEGIN = -52;

    // Variables
    private int score;
    /**
     * Running Vegas total loaded from the mode's preferences file, defaulting to 0 when no value
     * is stored.
     */
    private int vegasScore;
    /**
     * Base factor of the time multiplier, and the minimum multiplier once 500 seconds have passed.
     */
    private int multiplicatorNormal;
    private boolean vegas; // mode "vegas" des points donné. True = vegas, false = normal
    private boolean oneCardMode;
    private Context mContext;

    private MyChronometer timer;

    // Animation
    private TextView scoreAnimTextView;
    private TextView scoreAmountTextView;

    private ObjectAnimator scaleOutXAnimator;
    private ObjectAnimator scaleOutYAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private ObjectAnimator alphaAnimator;
    private ObjectAnimator alphaOutAnimator;

    public ScoreManager(Context c, int multiplicatorNormal, int score, boolean vegas, boolean oneCard, boolean newGame) {
        this.mContext = c;
        this.score = score;
        this.multiplicatorNormal = multiplicatorNormal;
        this.vegas = vegas;
        this.oneCardMode = oneCard;

        loadVegasScore();

        // Only a new Vegas game pays the entry cost, so a resumed game keeps the stored total
        // unchanged.
        if (newGame && vegas) {
            vegasScore += VEGAS_BEGIN;

            save();
        }
    }

    /**
     * Shows the active mode's score at once, so the display is right before any scoring action has
     * run.
     */
    public void updateWithTextViews(TextView scoreAmount, TextView scoreAnimAmount, MyChronometer timer) {
        this.scoreAnimTextView = scoreAnimAmount;
        this.scoreAmountTextView = scoreAmount;
        this.timer = timer;

        if (vegas) {
            scoreAmountTextView.setText("" + vegasScore);
        } else {
            scoreAmountTextView.setText("" + score);
        }
    }

    public void moveHeapToStack() { // +10
        if (vegas) {
            int diff = VEGAS_MOVE_TO_STACK;

            changeVegasScore(diff);
            createScoreAnimation(diff);
        } else {
            // For example, at 60 s on the timer with multiplicatorNormal 1, the multiplier is 88,
            // so this move adds 880.
            int diff = getMultiplicator() * MOVE_TO_STACK;
            score += diff;

            // Normal-mode scores are clamped at zero after every change except moveBoardToStack.
            if (score < 0) {
                score = 0;
            }

            createScoreAnimation(diff);
        }
    }

    public void moveBoardToStack() { // +10
        if (vegas) {
            int diff = VEGAS_MOVE_TO_STACK;

            changeVegasScore(diff);
            createScoreAnimation(diff);
        } else {
            int diff = getMultiplicator() * MOVE_TO_STACK;
            score += diff;

            createScoreAnimation(diff);
        }
    }

    public void moveHeapToBoard() { // +5
        if (vegas) {
            int diff = VEGAS_MOVE_TO_BOARD;

            changeVegasScore(diff);
            createScoreAnimation(diff);
        } else {
            int diff = getMultiplicator() * MOVE_TO_BOARD;
            score += diff;

            if (score < 0) {
                score = 0;
            }

            createScoreAnimation(diff);
        }

    }

    public void moveBoardToBoard(boolean isGoingToFlip) { // +5
        // Moves between board columns score only when isGoingToFlip is true. Otherwise nothing changes and
        // no animation plays.
        if (isGoingToFlip) {
            if (vegas) {
                int diff = VEGAS_MOVE_TO_BOARD;

                changeVegasScore(diff);
                createScoreAnimation(diff);
            } else {
                int diff = getMultiplicator() * MOVE_TO_BOARD;
                score += diff;

                if (score < 0) {
                    score = 0;
                }

                createScoreAnimation(diff);
            }
        }
    }

    /**
     * Taking a card back off a stack costs points in both modes: -5 in Vegas, or -10 times the
     * multiplier in normal mode.
     */
    public void moveStackToBoard() { // -10
        if (vegas) {
            int diff = VEGAS_STACK_TO_BOARD;

            changeVegasScore(diff);
            createScoreAnimation(diff);
        } else {
            int diff = getMultiplicator() * STACK_TO_BOARD;
            score += diff;

            if (score < 0) {
                score = 0;
            }

            createScoreAnimation(diff);
        }
    }

    /**
     * Vegas mode uses the action's source and target to decide, but normal mode charges every
     * undo.
     */
    public void undo(Action action) { // -10
        if (vegas) {
            // only undoing a move onto a stack (3..6) that came from elsewhere costs points
            if (action.getToWhich() >= Action.STACK1 && action.getToWhich() <= Action.STACK4) {
                // Undoing a move between two stacks is free.
                if (action.getFromWhich() < Action.STACK1 || action.getFromWhich() > Action.STACK4) {
                    int diff = VEGAS_UNDO_STACK;

                    changeVegasScore(diff);
                    createScoreAnimation(diff);
                }
            }
        } else {
            // The penalty also grows with the multiplier, so an early undo costs much more than a
            // late one.
            int diff = getMultiplicator() * UNDO;
            score += diff;

            if (score < 0) {
                score = 0;
            }

            createScoreAnimation(diff);
        }
    }

    public void hint() {
        if (vegas) {
            int diff = VEGAS_HINT;

            changeVegasScore(diff);
            createScoreAnimation(diff);
        } else {
            int diff = getMultiplicator() * HINT;
            score += diff;

            if (score < 0) {
                score = 0;
            }

            createScoreAnimation(diff);
        }
    }


    /**
     * Vegas changes are not clamped and are written to storage at once.
     */
    private void changeVegasScore(int diff) {
        vegasScore += diff;
        save();
    }

    /**
     * Counts elapsed 5 s steps from the activity's timer. For example, 120 000 ms gives 120 / 5 =
     * 24 steps, so with multiplicatorNormal 2 the result is (100 - 24) * 2 = 152, and from 100
     * steps (500 s) on it stays at multiplicatorNormal.
     */
    public int getMultiplicator() {
        int s = (int) (((MainActivity) mContext).getTimerMs() / 1000l / DELAY);

        return s >= 100 ? multiplicatorNormal : ((100 - s) * multiplicatorNormal);
    }

    /**
     * Same formula as getMultiplicator(), but for a given elapsed time in milliseconds instead of
     * the live timer.
     */
    public int getMultiplicator(long ms) {
        int s = (int) (ms / 1000l / DELAY);

        return s >= 100 ? multiplicatorNormal : ((100 - s) * multiplicatorNormal);
    }

    private void createScoreAnimation(int diff) {
        // A zero change leaves both text views and the animation untouched.
        if (diff != 0) {
            String sign = "";
            if (diff > 0) sign = "+";

            if (scoreAmountTextView != null) {
                if (vegas) {
                    scoreAmountTextView.setText("" + vegasScore);
                } else {
                    scoreAmountTextView.setText("" + score);
                }
            }

            if (scoreAnimTextView != null) {
                scoreAnimTextView.setText(sign + diff);
            }

            animateScoreAnim();
        }
    }

    /**
     * Fades in while scaling from 0.8 to 1, then fades out while scaling back to 0.8 and hides the
     * view, about 800 ms in all.
     */
    private void animateScoreAnim() { // 400ms
        if (scoreAnimTextView != null) {
            // Stops any animation still running from an earlier score change, so rapid changes
            // restart it instead of overlapping.
            cancelAnimateScoreAnim();

            alphaOutAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "alpha", 1f, 0f);
            alphaOutAnimator.setDuration(400);
            alphaOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (scoreAnimTextView != null) {
                        scoreAnimTextView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            scaleOutXAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleX", 1f, 0.8f);
            scaleOutXAnimator.setDuration(400);

            scaleOutYAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleY", 1f, 0.8f);
            scaleOutYAnimator.setDuration(400);


            scaleXAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleX", 0.8f, 1.0f);
            scaleXAnimator.setDuration(400);

            scaleYAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "scaleY", 0.8f, 1.0f);
            scaleYAnimator.setDuration(400);


            alphaAnimator = ObjectAnimator.ofFloat(scoreAnimTextView, "alpha", 0f, 1f);
            alphaAnimator.setDuration(400);
            // Chains the second half: the fade-out and shrink start only when the fade-in ends.
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (alphaOutAnimator != null) {
                        alphaOutAnimator.start();
                    }

                    if (scaleOutXAnimator != null) {
                        scaleOutXAnimator.start();
                    }

                    if (scaleOutYAnimator != null) {
                        scaleOutYAnimator.start();
                    }
                }
            });

            alphaAnimator.start();

            ///Start animation
            scoreAnimTextView.setScaleX(0.8f);
            // The scale is set to the animators' start value before they run and the view is made
            // visible, so it does not show a frame at the old scale.
            scoreAnimTextView.setScaleY(0.8f);
            scaleXAnimator.start();
            scaleYAnimator.start();
            scoreAnimTextView.setVisibility(View.VISIBLE); //400 + 400
        }
    }

    /**
     * Each field is set to null right after its cancel. If cancelling alphaAnimator triggers its
     * end callback, that callback sees null out-animators and starts nothing.
     */
    private void cancelAnimateScoreAnim() {
        if (alphaOutAnimator != null) {
            alphaOutAnimator.cancel();
            alphaOutAnimator = null;
        }

        if (scaleOutXAnimator != null) {
            scaleOutXAnimator.cancel();
            scaleOutXAnimator = null;
        }

        if (scaleOutYAnimator != null) {
            scaleOutYAnimator.cancel();
            scaleOutYAnimator = null;
        }

        if (scaleXAnimator != null) {
            scaleXAnimator.cancel();
            scaleXAnimator = null;
        }

        if (scaleYAnimator != null) {
            scaleYAnimator.cancel();
            scaleYAnimator = null;
        }

        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
    }

    /**
     * Returns the Vegas total in Vegas mode and the normal score otherwise.
     */
    public int getScore() {
        if (vegas) {
            return vegasScore;
        } else {
            return score;
        }
    }

    /**
     * Only the Vegas total is written, to the file chosen by the Vegas and one-card flags, so each
     * mode combination keeps its own total.
     */
    public void save() {
        SharedPreferences file = new StatsManager(mContext).getModeFile(mContext, vegas, oneCardMode);
        SharedPreferences.Editor edit = file.edit();

        edit.putInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, vegasScore);

        // commit() writes synchronously on the calling thread before returning.
        edit.commit();
    }

    /**
     * Reads from the same mode file that save() writes to, so vegas and oneCardMode must be set
     * before this is called.
     */
    private void loadVegasScore() {
        SharedPreferences file = new StatsManager(mContext).getModeFile(mContext, vegas, oneCardMode);

        vegasScore = file.getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0);
    }
}
