package com.welbelia.sunfacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Application settings.
 */
public class SettingsActivity extends AppCompatActivity implements ActionBar.TabListener {
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView to affect the inflated views.
        setTheme(((SunFactsApp) getApplication()).getData().getThemeId());
        setContentView(R.layout.activity_settings);

        // Setup action bar with buttons
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show one tab per settings section
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayHomeAsUpEnabled(true); // Enable up button
        }

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the app.
        final SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Setup the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pagerSettings);
        mViewPager.setAdapter(sectionsPagerAdapter);

        // When swiping between different sections, select the corresponding
        // tab. We can also use ActionBar.Tab#select() to do this if
        // we have a reference to the Tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (actionBar != null) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        });

        // For each of the sections in the app, add a tab to the action bar
        if (actionBar != null) {
            // Tabs are built from the adapter count, so tab index equals page index, which
            // onTabSelected relies on.
            for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
                ActionBar.Tab tab = actionBar.newTab();
                tab.setText(sectionsPagerAdapter.getPageTitle(i));
                tab.setTabListener(this);
                actionBar.addTab(tab);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving on pause persists changes from both settings pages whenever the screen is left.
        super.onPause();

        // Save data
        ((SunFactsApp) getApplication()).getData().save();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Positions 0 and 1 map to the app and widget settings. getItem and getPageTitle return
         * null outside that range, so getCount must stay 2 unless both switches grow.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SettingsAppFragment();
                case 1:
                    return new SettingsWidgetFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.app).toUpperCase(l);
                case 1:
                    return getString(R.string.widgets).toUpperCase(l);
            }
            return null;
        }
    }
}
