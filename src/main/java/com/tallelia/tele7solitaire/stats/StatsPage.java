/*
 * Shows the statistics of one mode pair as a fragment page. newInstance stores a 1-based section
 * number in the arguments, and onCreateView turns it into a 0-based pageID. That pageID selects
 * the matching file from the application's StatsManager, whose stored keys fill the text views and
 * StatsLine rows. showCircularRatio turns the won and lost ratios into pie-shaped gauges by
 * masking a colored image.
 */
package com.tallelia.tele7solitaire.stats;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

public class StatsPage extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    private int pageID;

    /**
     * The number goes through the arguments bundle so the framework keeps it when it recreates the
     * fragment with the empty constructor.
     */
    public static StatsPage newInstance(int sectionNumber) {
        StatsPage fragment = new StatsPage();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public StatsPage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);
        Log.d("stats", "onCreateView stats' page " + pageID);
        // pageID 0 to 3 maps to normal one card, normal three cards, Vegas one card and Vegas
        // three cards, matching the titles from StatsPagerAdapter.
        pageID = getArguments().getInt(ARG_SECTION_NUMBER) - 1;



        Typeface regular = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);
        CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BLACK);
        CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);

        ((TextView) rootView.findViewById(R.id.stats_best_score_title)).setTypeface(regular);
        ((TextView) rootView.findViewById(R.id.stats_best_score_count)).setTypeface(regular);


        ((TextView) rootView.findViewById(R.id.stats_won_title)).setTypeface(regular);
        ((TextView) rootView.findViewById(R.id.stats_won_count)).setTypeface(regular);
        ((TextView) rootView.findViewById(R.id.stats_won_count_percent)).setTypeface(regular);
        ((TextView) rootView.findViewById(R.id.stats_loss_title)).setTypeface(regular);
        ((TextView) rootView.findViewById(R.id.stats_loss_count)).setTypeface(regular);
        ((TextView) rootView.findViewById(R.id.stats_loss_count_percent)).setTypeface(regular);


        // The running Vegas score only exists in Vegas files, so its row is hidden on the two
        // normal pages.
        if (pageID < 2) {
            rootView.findViewById(R.id.stats_row_vegas_score).setVisibility(View.GONE);

        }

        SharedPreferences saveFile = ((SolitaireApplication) getActivity().getApplication()).getStatsManager().getModeFile(getContext(), pageID >= 2, pageID % 2 == 0);

        float wonGames;
        // Counts are read as floats so the ratio and averages below use float division; e.g. 3 won
        // of 4 gives 0.75 rather than 0.
        float totalGames = saveFile.getInt(StatsManager.TOTAL_GAMES_KEY, 0);

        ((TextView) rootView.findViewById(R.id.stats_best_score_count)).setText(String.valueOf(saveFile.getInt(StatsManager.BEST_SCORE_KEY, 0)));

        wonGames = saveFile.getInt(StatsManager.TOTAL_WON_GAMES_KEY, 0);
        int lossGames = (int) (totalGames - wonGames);

        // The loss percentage is 100 minus the rounded win percentage, so the two always add up to
        // 100. For example, 0.75 shows "75%" and "25%". With no game counted both show 0%.
        float wonRatio = totalGames > 0 ? wonGames / totalGames : 0;
        float lossRatio = totalGames > 0 ? 1 - wonRatio : 0;
        // The won gauge fills clockwise in green and the loss gauge counter-clockwise in blue from
        // the same start, so together they close one circle.
        showCircularRatio((ImageView) rootView.findViewById(R.id.stats_won_graph), wonRatio, true);
        showCircularRatio((ImageView) rootView.findViewById(R.id.stats_loss_graph), lossRatio, false);

        ((TextView) rootView.findViewById(R.id.stats_won_count)).setText(String.valueOf(((int) wonGames)));
        ((TextView) rootView.findViewById(R.id.stats_won_count_percent)).setText(Math.round(100 * wonRatio) + "%");
        ((TextView) rootView.findViewById(R.id.stats_loss_count)).setText(String.valueOf(lossGames));
        ((TextView) rootView.findViewById(R.id.stats_loss_count_percent)).setText(((totalGames > 0 ? 100 - Math.round(100 * wonRatio) : 0) + "%"));

        if (pageID >= 2) {
            ((StatsLine) rootView.findViewById(R.id.stats_row_vegas_score)).setValue(String.valueOf(saveFile.getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0)));
        }

        long totalTime = saveFile.getLong(StatsManager.PLAYED_TIME_KEY, 0);
        // Defaults to 0 when no game has been won, since StatsManager writes this key only on a
        // win.
        long bestTime = saveFile.getLong(StatsManager.BEST_GAME_TIME_KEY, 0);
        ((StatsLine) rootView.findViewById(R.id.stats_row_best_time)).setValue(Tools.formatTime(bestTime));
        ((StatsLine) rootView.findViewById(R.id.stats_row_best_time)).setBackgroundColor(Color.TRANSPARENT);


        ((StatsLine) rootView.findViewById(R.id.stats_row_average_time)).setValue(Tools.formatTime(Math.round(totalTime / totalGames)));

        // Total moves are stored for won games only, so the average divides by wonGames; with no
        // win 0/0 is NaN and Math.round of NaN returns 0.
        int totalMoves = saveFile.getInt(StatsManager.TOTAL_PLAYED_MOVES_KEY, 0);
        ((StatsLine) rootView.findViewById(R.id.stats_row_average_moves)).setValue(String.valueOf(Math.round(totalMoves / wonGames)));
        ((StatsLine) rootView.findViewById(R.id.stats_row_min_moves)).setValue(String.valueOf(saveFile.getInt(StatsManager.BEST_GAME_MOVES_KEY, 0)));
        ((StatsLine) rootView.findViewById(R.id.stats_row_max_moves)).setValue(String.valueOf(saveFile.getInt(StatsManager.WORST_GAME_MOVES_KEY, 0)));
        return rootView;
    }

    private void showCircularRatio(ImageView fullGauge, float ratio, boolean clockwise) {
        // Zero or less hides the gauge and one or more shows the layout's full image untouched;
        // only ratios strictly between them build a new bitmap.
        if (ratio <= 0) {
            fullGauge.setVisibility(View.INVISIBLE);
        } else if (ratio >= 1) {
            fullGauge.setVisibility(View.VISIBLE);
        } else {
            Drawable fullDrawable = fullGauge.getDrawable();
            Bitmap gauge = BitmapFactory.decodeResource(getResources(), clockwise ? R.drawable.graph_green : R.drawable.graph_blue);
            // The mask takes the intrinsic size of the ImageView's current drawable, and the gauge
            // bitmap is drawn at 0,0 without scaling, so the two line up only when they share that
            // size.
            int w = fullDrawable.getIntrinsicWidth();
            int h = fullDrawable.getIntrinsicHeight();
            Log.d("gauge", "[w;h] = [" + fullDrawable.getIntrinsicWidth() + ";" + fullDrawable.getIntrinsicHeight() + "]");

            Bitmap merge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas mask = new Canvas(merge);
            Paint p = new Paint(Color.BLACK);
            // Canvas angles run clockwise from 3 o'clock, so 90 starts at the bottom; the sweep is
            // 360 × ratio, negated for the counter-clockwise gauge. For ratio 0.25 the clockwise
            // wedge runs from the bottom to the left side, and useCenter true fills it as a pie
            // slice.
            mask.drawArc(new RectF(0, 0, w, h), 90, (clockwise ? 1 : -1) * 360 * ratio, true, p);

            Paint pMerge = new Paint();
            // SRC_IN keeps the gauge's pixels only where the wedge already painted, leaving the
            // rest of the bitmap transparent.
            pMerge.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mask.drawBitmap(gauge, 0, 0, pMerge);

            fullGauge.setImageBitmap(merge);
            fullGauge.setVisibility(View.VISIBLE);
        }
    }


}
