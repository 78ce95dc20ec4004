/*
 * Shows statistics as pages in a ViewPager fed by StatsPagerAdapter, with a toolbar whose back
 * arrow acts like Back, four page-indicator dots and a title above the pages. onCreate builds the
 * adapter before initViews because initViews reads the first page title from it. After that, each
 * page selection calls refreshNavigation, which dims the dots and sets the title from the same
 * adapter. The screen stays portrait and in immersive full-screen mode, reapplied on creation, on
 * resume and on each system UI visibility change, and it slides out to the right on Back.
 */
package com.tallelia.tele7solitaire;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.stats.StatsPagerAdapter;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class StatsActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private StatsPagerAdapter mPagerAdapter;

    private List<ImageView> dots;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private TextView pageTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Re-applies the immersive mode whenever the system UI visibility changes
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Animation : slides in from the right
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_stats);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The adapter must exist before initViews runs, because initViews sets the initial title
        // from page 0 of this adapter.
        mPagerAdapter = new StatsPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager) findViewById(R.id.stats_container);
        mViewPager.setAdapter(mPagerAdapter);

        initToolbar(toolbar);

        initViews();
        setSystemUiVisibilityMode();

        // Registered after initViews, so refreshNavigation always finds the dots list and the
        // title view already filled in.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("stats","Page "+position+" selected");
                refreshNavigation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });
    }

    private void initToolbar(Toolbar toolbar) {
        Typeface classic = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_BOLD);

        // Clears the built-in title so only the custom toolbar_title view, with its bold font and
        // converted text size, is shown.
        toolbar.setTitle("");
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTypeface(classic);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(22.0f,this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the toolbar font and size and the immersive flags each time the screen returns
        // to the foreground, then records a Statistics screen view.
        initToolbar((Toolbar)findViewById(R.id.toolbar));
        setSystemUiVisibilityMode();
        MyAnalytics.trackScreen("Statistics");
    }

    private void initViews() {
        pageTitle = (TextView)findViewById(R.id.stats_page_title);
        Typeface classic = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM);
        pageTitle.setTypeface(classic);
        pageTitle.setText(mPagerAdapter.getPageTitle(0));

        // Dot order matches page order: index i is lit when page i is selected in
        // refreshNavigation.
        dots = new ArrayList<>();
        dots.add((ImageView)findViewById(R.id.stats_dot_1));
        dots.add((ImageView)findViewById(R.id.stats_dot_2));
        dots.add((ImageView)findViewById(R.id.stats_dot_3));
        dots.add((ImageView)findViewById(R.id.stats_dot_4));
    }

    /**
     * Clamps the page index into 0..3 so it always names one of the four dots; for example, a
     * position of 5 becomes 3 and -1 becomes 0. That dot gets full opacity, the other three get
     * half, and the title is set from the clamped page.
     */
    private void refreshNavigation(int currentPageID) {
        // Returns early if called before initViews has built the list.
        if (dots == null)
            return ;
        if (dots.size() >= 4) {
            if (currentPageID < 0) {
                currentPageID = 0;
            } else if (currentPageID > 3) {
                currentPageID = 3;
            }
            for (int i = 0; i < 4; i++) {
                if (currentPageID == i) {
                    dots.get(i).setAlpha(1f);
                } else {
                    dots.get(i).setAlpha(0.5f);
                }
            }
            pageTitle.setText(mPagerAdapter.getPageTitle(currentPageID));
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super.onBackPressed has started finishing, so the
        // reverse slide replaces the default exit animation.
        super.onBackPressed();
        // Animation : slides out to the right
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        return decorView;
    }
}
