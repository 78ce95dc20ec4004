/*
 * Shows the end-of-game dialog with the final score and choices to start a new game, restart or
 * continue. The constructor inflates the layout, lets init apply fonts and click handlers, and
 * turns off cancelling, so only the buttons close the dialog. Each button calls a private method
 * that runs the Runnable supplied through the matching setter and then dismisses. The continue and
 * close buttons both go through close, so they share continueBehaviour. setRepeatedBackground
 * builds a background bitmap once the layout has been measured.
 */
package com.tallelia.tele7solitaire.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.FlexibleBitmap;
import com.tallelia.tele7solitaire.utils.Tools;

public class LostGamePopup extends Popup {

    private Runnable newGameBehaviour;
    private Runnable startAgainBehaviour;
    private Runnable continueBehaviour;

    public LostGamePopup(Context ctx, int score) {

        super(ctx);

        setContentView(R.layout.popup_lost_game);

        init(score);

        // Back presses and outside touches no longer cancel, so no cancel listener is needed; the
        // four buttons are the only way out.
        setCancelable(false);

    }

    /**
     * Expects the layout to be set already, since it looks up the score, title and button views
     * directly.
     */
    private void init(int score) {
        // score
        TextView scoreTv = (TextView) findViewById(R.id.popup_lost_game_score);
        // The "%i" placeholder in the string resource is replaced literally, not through
        // String.format: a score of 1250 turns every "%i" into "1250".
        scoreTv.setText(getContext().getString(R.string.LostGameScore).replace("%i", String.valueOf(score)));

        // typefaces
        Typeface tb = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);
        Typeface tm = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);
        Typeface tr = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);

        ((TextView) findViewById(R.id.popup_lost_game_title)).setTypeface(tb);
        ((TextView) findViewById(R.id.popup_lost_game_description)).setTypeface(tm);
        ((TextView) findViewById(R.id.popup_lost_game_score)).setTypeface(tm);
        ((Button) findViewById(R.id.popup_lost_game_btn_newgame)).setTypeface(tr);
        ((Button) findViewById(R.id.popup_lost_game_btn_restart)).setTypeface(tr);
        ((Button) findViewById(R.id.popup_lost_game_btn_continue)).setTypeface(tr);

        // actions
        findViewById(R.id.popup_lost_game_btn_newgame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newGame();
            }
        });

        findViewById(R.id.popup_lost_game_btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAgain();
            }
        });

        // Continue logs an analytics event before closing; the close button reaches the same close
        // method without logging.
        findViewById(R.id.popup_lost_game_btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalytics.trackDetailedEvent("lost_popup", "continue", null);
                close();
            }
        });

        findViewById(R.id.btn_close_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Waits for the first global layout pass before building the background, because until then
     * the layout and content sizes are still zero.
     */
    private void setRepeatedBackground() {
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.popup_lost_game_layout);
        relativeLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_lost_game_layout);
                        // The listener removes itself first so the bitmap is built only once;
                        // before Jelly Bean only the older removal method name exists.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            layout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            layout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                        Bitmap src = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_popup);
                        // Rect takes left, top, right and bottom, given here in dp and converted
                        // to pixels for the current screen density.
                        FlexibleBitmap bitmap = new FlexibleBitmap(src, new Rect((int) Tools.convertDpToPixel(18, getContext()),
                                (int) Tools.convertDpToPixel(22, getContext()), (int) Tools.convertDpToPixel(270, getContext()), (int)Tools.convertDpToPixel(128, getContext())), false);
                        LinearLayout content = (LinearLayout) findViewById(R.id.popup_lost_game_linear);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            // The bitmap is requested at the outer layout's width and the inner
                            // content's height, so it follows the measured size of the content.
                            layout.setBackground(new BitmapDrawable(getContext().getResources(), bitmap.get(layout.getWidth(), content.getHeight())));
                        } else {
                            layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap.get(layout.getWidth(), content.getHeight())));
                        }
                    }
                });
    }

    public void setNewGameBehaviour(Runnable r) {
        newGameBehaviour = r;
    }

    public void setStartAgainBehaviour(Runnable r){
        startAgainBehaviour = r;
    }

    public void setContinueBehaviour(Runnable r) {
        continueBehaviour = r;
    }

    private void newGame(){
        if (newGameBehaviour !=null) newGameBehaviour.run();
        dismiss();
    }

    private void startAgain(){
        if (startAgainBehaviour !=null) startAgainBehaviour.run();
        dismiss();
    }

    /**
     * Shared by the continue and close buttons.
     */
    private void close() {
        if (continueBehaviour !=null) continueBehaviour.run();
        dismiss();
    }
}
