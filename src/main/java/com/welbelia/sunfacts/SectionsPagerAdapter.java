/*
 * Supplies the six main pages, mapping positions 0 to 5 to a new fragment each and to an uppercase
 * title. The title and fragment switches use the same order and must stay in step. The adapter
 * also stores a pro-version flag for callers.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import java.util.Locale;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
 */
class SectionsPagerAdapter extends FragmentPagerAdapter {
    private boolean mProVersion = false;

    SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Takes the activity to resolve strings, so it is a separate overload rather than an override
     * of `getPageTitle(int)`. Any position outside 0 to 5 gives an empty title.
     */
    public CharSequence getPageTitle(Activity activity, int position) {
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                return activity.getString(R.string.overview).toUpperCase(l);
            case 1:
                return activity.getString(R.string.sun).toUpperCase(l);
            case 2:
                return activity.getString(R.string.moon).toUpperCase(l);
            case 3:
                return activity.getString(R.string.calendar).toUpperCase(l);
            case 4:
                return activity.getString(R.string.seasons).toUpperCase(l);
            case 5:
                return activity.getString(R.string.places).toUpperCase(l);
        }
        return "";
    }

    public boolean isProVersion() {
        return mProVersion;
    }

    public void setProVersion(boolean proVersion) {
        this.mProVersion = proVersion;
    }

    @Override
    public UpdateableFragment getItem(int position) {
        switch (position) {
            case 0:
                return new OverviewFragment();
            case 1:
                return new DetailsFragment();
            case 2:
                return new DetailsMoonFragment();
            case 3:
                return new CalendarFragment();
            case 4:
                return new SeasonsFragment();
            case 5:
                return new PlacesFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Must match the six cases handled in `getItem` and `getPageTitle`.
        return 6;
    }

    @Override
    public int getItemPosition(Object item) {
        // Reporting every page as changed makes the pager remove and re-instantiate each page when
        // `notifyDataSetChanged` is called.
        return PagerAdapter.POSITION_NONE;
    }
}
