/*
 * Plays the end-of-game animation: the 52 foundation cards are launched one at a time from their
 * piles, fly sideways, fall under gravity and bounce on the bottom of the screen. Each frame is
 * drawn into an offscreen bitmap that is never cleared, so the cards leave trails. The constructor
 * inflates the overlay, snapshots each card into a bitmap with a random start speed, and starts a
 * Timer. The Timer runs a 16 ms physics-and-draw task and a 10 ms task that posts the bitmap to
 * the ImageView through the handler. The counter toBeFinished tracks cards still in flight: cards
 * that leave past a side decrement it, the skip buttons set it to zero, and the next frame then
 * calls end. pauseTimer and activateTimer stop and resume this same state.
 */
package com.tallelia.tele7solitaire.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallelia.tele7solitaire.MainActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.SoundManager;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.Timer;
import java.util.TimerTask;

/* ------------------------------------------------------------------------------------*/
/* ------------------------------------------------------------- WON GAME ANIMATION ----*/
/* ------------------------------------------------------------------------------------*/
public class WonAnimation {
    /**
     * Speeds, bounce factors and gravity are per frame in dp-based units, and the constructor
     * multiplies them by the dp-to-pixel ratio once.
     */
    private float minXSpeed = 1, maxXSpeed = 6, minYSpeed = 1, maxYSpeed = 3, minRebond = 0.6f, maxRebond = 0.8f, gravity = .5f;
    /**
     * A bounce plays the jump sound only when the vertical speed after it is below this negative
     * value. The field is an int, so the scaling truncates: -2 × 2.625 gives -5.
     */
    private int minSpeedForSound = -2;
    private boolean endedManually = false;
    private Runnable endListener;
    /**
     * Frames between two card launches; at 16 ms per frame that is just under a second.
     */
    static final int step = 60;
    private int limitX, limitY;
    private float ratio;
    private long frames;
    /**
     * Cards still flying. When it reaches zero, whether through cards leaving or a button, the
     * next frame calls end.
     */
    private int toBeFinished;
    private Activity activity;
    private Handler handler;

    private int cardH, cardW;
    /**
     * Each card is stored at index pile × 13 + position. Every slot is dereferenced each frame, so
     * all four piles must hold their 13 cards.
     */
    private AnimatedCard[] cards = new AnimatedCard[52];
    private ImageView surface;
    private Point[] stackPoints = new Point[4];
    private Bitmap buffer;
    private Canvas canvas;
    private Timer timer;
    private Runnable refresh;

    private SoundManager sounds;

    public WonAnimation(final Context ctx, Stack stackRef, boolean leftHandedPref, Runnable _endListener) {
        endListener = _endListener;
        frames = 0;
        toBeFinished = 52;
        activity = (Activity) ctx;
        ratio = Tools.convertDpToPixel(1, ctx);
        handler = new Handler();

        gravity *= ratio;
        minXSpeed *= ratio;
        maxXSpeed *= ratio;
        minYSpeed *= ratio;
        maxYSpeed *= ratio;
        minSpeedForSound *= ratio;

        StackSpot[] spots =  stackRef.getSpots();

        ViewGroup activityLayout = (ViewGroup) ((Activity) ctx)
                .getWindow().getDecorView();
        RelativeLayout container = (RelativeLayout) activityLayout.findViewById(R.id.activity_main_layout);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        inflater.inflate(R.layout.animation_won_game, container, true);

        // measure the screen
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        // Card size is taken from the bottom card of the second pile, so that pile must not be
        // empty. limitY is the lowest top edge, which puts a resting card's bottom 2 dp below the
        // screen edge.
        cardW = spots[1].get(0).getView().getWidth();
        cardH = spots[1].get(0).getView().getHeight();
        limitX = size.x;
        limitY = size.y - cardH + (int) Tools.convertDpToPixel(2, ctx);

        int horizontalDirection;
        // Left-handed play throws cards left (-1); otherwise they go right.
        horizontalDirection = leftHandedPref ? -1 : 1;
        horizontalDirection *= ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? -1 : 1; // reverse the horizontal direction in landscape

        // X comes from the stored stack anchors, while Y is read from the pile's bottom card on
        // screen, because those anchors keep Y relative to the drag layer rather than the screen.
        Point[] relativeStackPoints = ((MainActivity) ctx).getGameManager().getIgpo().getStackPoints();

        for (int i = 0; i < spots.length; i++)
        {
            for (int j = 0; j < spots[i].size(); j++)
            {
                // Only the bottom card's location is read; every card of the pile starts from that
                // one point.
                if(j == 0) {
                    int[] cardLocation = {0, 0};
                    spots[i].get(j).getView().getLocationOnScreen(cardLocation);
                    stackPoints[i] = new Point(relativeStackPoints[i].x, cardLocation[1]);
                }
                AnimatedCard animatedCard = new AnimatedCard(spots[i].get(j), stackPoints[i]);
                float xSpeed = horizontalDirection * (float) (Math.random() * (maxXSpeed - minXSpeed) + minXSpeed);
                // About 15% of cards are thrown against the chosen direction.
                if(Math.random() <= 0.15f) xSpeed *= -1;

                // The Y speed is negative, so each card first rises before gravity pulls it down.
                float ySpeed = -1 * (float) (Math.random() * (maxYSpeed - minYSpeed) + minYSpeed);
                animatedCard.setInitialSpeed(xSpeed, ySpeed);
                cards[i * 13 + j] = animatedCard;
            }
        }

        timer = new Timer();
        Button skipButton = (Button) ((Activity) ctx).findViewById(R.id.won_game_button_skip);
        skipButton.setTypeface(CustomFontsLoader.getTypeFace(ctx, CustomFontsLoader.CustomFont.DIN_BOLD));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalytics.trackDetailedEvent("end_animation", "end", "skip");
                endedManually = true;
                // Setting the counter to zero makes the next frame end the animation.
                // endedManually keeps the natural-end analytics event from being sent.
                toBeFinished = 0;

            }
        });
        Button stopForeverButton = (Button) ((Activity) ctx).findViewById(R.id.won_game_button_skip_forever);
        stopForeverButton.setTypeface(CustomFontsLoader.getTypeFace(ctx, CustomFontsLoader.CustomFont.DIN_BOLD));
        stopForeverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopForever();
            }
        });
        surface = (ImageView) ((Activity) ctx).findViewById(R.id.won_game_surface);
        surface.setBackgroundColor(Color.TRANSPARENT);

        // A screen-sized buffer that every frame draws into without clearing; refresh puts it on
        // the ImageView.
        buffer = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);

        refresh = new Runnable() {
            @Override
            public void run() {
                if (surface != null && buffer != null) surface.setImageBitmap(buffer);
            }
        };
        // Cancels the Timer created above and replaces it with one running both tasks.
        activateTimer();

        sounds = ((SolitaireApplication) ctx.getApplicationContext()).getSoundManager();

        MyAnalytics.trackDetailedEvent("end_animation", "begin", null);
    }

    /* ------------------------------------------------------------------------------------*/
    /* ---------------------------------------------------------- PUBLIC METHODS -------- */
    /* ------------------------------------------------------------------------------------*/

    public void pauseTimer() {
        // Expects a running timer. Frames and card states are kept, so activateTimer resumes from
        // where this stopped.
        timer.cancel();
        timer.purge();
        timer = null;
    }

    public void activateTimer() {
        if (timer != null) timer.cancel();
        timer = new Timer();

        // Physics and drawing run on the Timer thread every 16 ms, about 60 frames a second.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onEveryFrame();
            }
        }, 0, 16);

        // The refresh is posted through the handler, so setImageBitmap runs on the thread that
        // created the handler rather than on the Timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(refresh);
            }
        }, 0, 10);
    }

    /* ------------------------------------------------------------------------------------*/
    /* ---------------------------------------------------------- PRIVATE METHODS -------- */
    /* ------------------------------------------------------------------------------------*/
    private void onEveryFrame() {
        // Checked first, so end runs as soon as the counter drops, whether the cards finished or a
        // button was pressed.
        if (toBeFinished <= 0){
            end();
            return;
        } else {
            // One more card is launched every 60 frames up to frame 3060 (60 × 51), giving 52
            // launches at frames 0, 60, …, 3060.
            if (frames % step == 0 && frames <= step*17*3) cards[getCardID(frames)].animating = true;
            frames++;

            for (int i = 0; i < cards.length; i++) {
                if(cards[i].animating)
                {
                    // fall stops a card that has left past a side, and that card is not drawn.
                    boolean alive = cards[i].fall();
                    if(alive) {
                        canvas.drawBitmap(cards[i].view, cards[i].x, cards[i].y, null);
                    }
                }
            }
        }
    }

    /**
     * For frame 60k the index is 51 - (13k mod 51). So k = 0, 1, 2, 3 give 51, 38, 25 and 12, the
     * thirteenth card of piles 4 to 1, and k = 4 gives 50, the next one down in pile 4. Because 13
     * and 51 share no factor, k = 0 to 50 reach every index from 51 down to 1 exactly once. k = 51
     * would give 51 again, so frame 3060 returns 0 instead.
     */
    private int getCardID(long frames){
        if(frames == (long) step*17*3) return 0;
        else return (int) (51 - frames * 13 / step % 51);
    }

    /**
     * Runs on the Timer thread. It cancels the timer and drops the drawing state there, then posts
     * the overlay removal and the end listener to the handler's thread.
     */
    private void end() {
        timer.cancel();
        timer = null;
        cards = null;
        stackPoints = null;
        canvas = null;
        surface = null;
        buffer = null;
        sounds = null;
        refresh = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.activity_main_layout);
                container.removeView(activity.findViewById(R.id.won_game_layout));
                activity = null;
                handler = null;
                if(endListener != null) endListener.run();

            }
        });
    }

    private void stopForever() {
        // Stores the skip-animations option before ending the same way the skip button does.
        Options.skipAnims(true);
        Options.save(activity);
        MyAnalytics.trackDetailedEvent("end_animation", "end", "not_show_again");
        endedManually = true;
        toBeFinished = 0;
    }

    /* ------------------------------------------------------------------------------------*/
    /* ------------------------------------------------------- WON ANIMATION CARD  -------*/
    /* ------------------------------------------------------------------------------------*/
    private class AnimatedCard {
        private String ID;
        public int x, y;
        public Bitmap view;
        public boolean animating;
        private float speedX, speedY, rebond;

        /**
         * Snapshots the card's front layout into a bitmap, so drawing needs no live view. Each
         * card gets its own random bounce factor between 0.6 and 0.8.
         */
        public AnimatedCard(Card card, Point initialPosition) {
            ID = card.getValue() + "" + card.getColor();
            view = Tools.getBitmapFromView(card.getView().getFrontLayout());
            x = initialPosition.x;
            y = initialPosition.y;
            animating = false;
            rebond = (float) (Math.random() * (maxRebond - minRebond) + minRebond);
        }

        /**
         * Gravity is added before moving. x and y are ints, so each step drops the fraction: x 100
         * with speed 2.7 becomes 102.
         */
        public boolean fall() {// returns if should keep bouncing
            speedY += gravity;
            x += speedX;
            // Only passing a side ends a card; it keeps bouncing for as long as x stays between
            // -cardW and limitX.
            if(x < limitX && x > -cardW)
            {
                y += speedY;
                if(y >= limitY) {
                    y = limitY;
                    // The bounce reverses and damps the vertical speed. Hitting at 10 px per frame
                    // with rebond 0.7 leaves -7, which is below -2 at ratio 1, so the sound plays.
                    speedY *= -1 * rebond;
                    if (speedY < minSpeedForSound)
                        sounds.playSound(SoundManager.GameSound.JUMP);
                }
                return true;
            } else {
                suicide();
                return false;
            }
        }

        public void setInitialSpeed(float xSpeed, float ySpeed) {
            speedX = xSpeed;
            speedY = ySpeed;
        }

        @Override
        public String toString() {
            return ID + " [" + x + "x" + y + "] ; [" + speedX + "x" + speedY + "] " + animating;
        }

        /**
         * Each card decrements the shared counter once and frees its bitmap. The wait event is
         * sent only when the last card leaves on its own, not after a button press.
         */
        private void suicide() {
            animating = false;
            --toBeFinished;
            view.recycle();
            view = null;
            if((toBeFinished <= 0) && !endedManually)
            {
                MyAnalytics.trackDetailedEvent("end_animation", "end", "wait");
            }
        }
    }

}
