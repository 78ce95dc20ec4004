/*
 * Shows the end-of-game dialog when a game is won. It puts the game's time, score and move count
 * beside the best values saved for the same mode, vegas or not and one-card or not. A gold star
 * marks each value that matches or beats the best. The dialog cannot be cancelled, so the player
 * must choose one of three buttons. The menu button finishes the hosting activity. Restart and new
 * game run callbacks that the caller registers with setRestartBehaviour() and
 * setNewGameBehaviour() and then dismiss.
 */
package com.tallelia.tele7solitaire.popups;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallelia.tele7solitaire.MainActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.stats.StatsManager;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

public class WonGamePopup extends Popup {

    /**
     * Kept so the menu button can finish the game screen. The constructor's cast means the context
     * must be a MainActivity.
     */
    private Activity activityRef;
    private Runnable restartBehaviour;
    private Runnable newGameBehaviour;

    public WonGamePopup(Context context, boolean vegas, boolean oneCard, long time, int score, int moves) {
        super(context);
        setContentView(R.layout.popup_won_game);
        activityRef = (MainActivity) context;
        init(vegas, oneCard, time, score, moves);
        MyAnalytics.trackScreen("Won Popup");
        // With cancelling off, back and outside taps do nothing, so the dialog ends only through
        // one of its buttons.
        setCancelable(false);
    }

    private void init(boolean vegas, boolean oneCard, long time, int score, int moves) {

        // Récupérer les meilleurs scores de la sauvegarde :
        StatsManager manager = ((SolitaireApplication)getContext().getApplicationContext()).getStatsManager();
        // Each mode combination has its own preferences file. A missing best value reads as 0.
        SharedPreferences file = manager.getModeFile(getContext(), vegas, oneCard);
        long best_time = file.getLong(StatsManager.BEST_GAME_TIME_KEY, 0);
        int best_score = file.getInt(StatsManager.BEST_SCORE_KEY, 0);
        int best_moves = file.getInt(StatsManager.BEST_GAME_MOVES_KEY, 0);

        // Remplir les textes :
        ((TextView) findViewById(R.id.popup_won_game_time_value)).setText(Tools.formatTime(time));
        ((TextView) findViewById(R.id.popup_won_game_time_best)).setText(Tools.formatTime(best_time));
        ((TextView) findViewById(R.id.popup_won_game_score_value)).setText(String.valueOf(score));
        ((TextView) findViewById(R.id.popup_won_game_score_best)).setText(String.valueOf(best_score));
        ((TextView) findViewById(R.id.popup_won_game_moves_value)).setText(String.valueOf(moves));
        ((TextView) findViewById(R.id.popup_won_game_moves_best)).setText(String.valueOf(best_moves));

        // Mettre les étoiles correspondantes :
        if (time <= best_time) {
            findViewById(R.id.popup_won_game_time_star).setBackgroundResource(R.drawable.icon_best_gold);
        }
        if (score >= best_score) {
            findViewById(R.id.popup_won_game_score_star).setBackgroundResource(R.drawable.icon_best_gold);
        }
        if (moves <= best_moves) {
            findViewById(R.id.popup_won_game_moves_star).setBackgroundResource(R.drawable.icon_best_gold);
        }

        // Récupérer les polices :
        Typeface dinbold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);
        Typeface dinreg = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);
        Typeface dinmid = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);
        Typeface dinlight = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_LIGHT);

        // Les appliquer :
        ((TextView) findViewById(R.id.popup_win_game_title)).setTypeface(dinbold);

        ((TextView) findViewById(R.id.popup_won_game_time_title)).setTypeface(dinmid);
        ((TextView) findViewById(R.id.popup_won_game_time_value)).setTypeface(dinlight);
        ((TextView) findViewById(R.id.popup_won_game_time_best)).setTypeface(dinreg);

        ((TextView) findViewById(R.id.popup_won_game_score_title)).setTypeface(dinmid);
        ((TextView) findViewById(R.id.popup_won_game_score_value)).setTypeface(dinlight);
        ((TextView) findViewById(R.id.popup_won_game_score_best)).setTypeface(dinreg);

        ((TextView) findViewById(R.id.popup_won_game_moves_title)).setTypeface(dinmid);
        ((TextView) findViewById(R.id.popup_won_game_moves_value)).setTypeface(dinlight);
        ((TextView) findViewById(R.id.popup_won_game_moves_best)).setTypeface(dinreg);

        ((TextView) findViewById(R.id.popup_won_game_label_challenge)).setTypeface(dinmid);

        ((Button) findViewById(R.id.popup_won_game_btn_menu)).setTypeface(dinreg);

        ((TextView) findViewById(R.id.popup_won_game_btn_restart_label)).setTypeface(dinreg);
        ((TextView) findViewById(R.id.popup_won_game_btn_newgame_label)).setTypeface(dinreg);

        // Each button delegates to a handler method, so what each one does lives in one place
        // below.
        findViewById(R.id.popup_won_game_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickMenu();
            }
        });
        findViewById(R.id.popup_won_game_btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickRestart();
            }
        });
        findViewById(R.id.popup_won_game_btn_newgame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickNewGame();
            }
        });
    }

    /**
     * The dialog is dismissed before the activity finishes. Calling overridePendingTransition()
     * right after finish() makes the exit slide left to right. Any failure is logged and not
     * rethrown.
     */
    private void handleClickMenu() {
        dismiss();
        try {
            activityRef.finish();
            activityRef.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        } catch (Exception e) {
            Log.e("important", "Could not quit game's activity from popup's menu button", e);
        }
    }

    public void setRestartBehaviour(Runnable runnable) {
        restartBehaviour = runnable;
    }

    public void setNewGameBehaviour(Runnable runnable) {
        newGameBehaviour = runnable;
    }

    /**
     * The callback runs before dismiss(). If none was registered, the button just closes the
     * dialog.
     */
    private void handleClickRestart() {
        if (restartBehaviour != null)
            restartBehaviour.run();
        dismiss();
    }

    /**
     * Same order as restart: the registered callback runs first, then the dialog closes, and with
     * no callback only the dismissal happens.
     */
    private void handleClickNewGame() {
        if (newGameBehaviour != null)
            newGameBehaviour.run();
        dismiss();
    }
}
