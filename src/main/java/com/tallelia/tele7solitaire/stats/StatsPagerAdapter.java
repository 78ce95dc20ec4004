/*
 * Supplies the four statistics pages to a ViewPager, one per mode pair, along with their tab
 * titles.
 */
package com.tallelia.tele7solitaire.stats;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tallelia.tele7solitaire.R;

public class StatsPagerAdapter extends FragmentPagerAdapter {

    private Context ctx;

    public StatsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.ctx = context;
    }


    @Override
    public Fragment getItem(int position) {
        // Position is passed 1-based and StatsPage subtracts 1, so the position and the page's
        // pageID are equal.
        return StatsPage.newInstance(position + 1);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources rsc = ctx.getResources();
        // Titles follow the same order as StatsPage's file choice, normal before Vegas and one
        // card before three; any other position returns null.
        switch (position) {
            case 0:
                return rsc.getString(R.string.Normal) + " - " + rsc.getString(R.string.OneCard);
            case 1:
                return rsc.getString(R.string.Normal) + " - " + rsc.getString(R.string.ThreeCards);
            case 2:
                return rsc.getString(R.string.Vegas) + " - " + rsc.getString(R.string.OneCard);
            case 3:
                return rsc.getString(R.string.Vegas) + " - " + rsc.getString(R.string.ThreeCards);

        }
        return null;
    }
}
