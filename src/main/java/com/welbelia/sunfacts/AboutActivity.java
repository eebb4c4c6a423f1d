package com.welbelia.sunfacts;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.welbelia.privacymanager.AboutImprintFragment_;
import com.welbelia.privacymanager.AboutPrivacyFragment_;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so that the inflated views use its
		// attributes.
		int themeId = ((SunFactsApp)getApplication()).getData().getThemeId();
		setTheme(themeId);
		setContentView(R.layout.activity_about);
		
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		// Set up the ViewPager with the sections adapter.
		ViewPager viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(sectionsPagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// The tabs are built from the adapter's page titles, so the adapter has to be set on the
		// pager first.
		tabLayout.setupWithViewPager(viewPager);

		// Without extras, or without a "tab_idx" key, the index stays 0 and the first page opens.
		Bundle bundle = getIntent().getExtras();
		int tabIdx = 0;
		if(bundle != null)
			tabIdx = bundle.getInt("tab_idx");
		// Passing false jumps straight to the page without the scroll animation.
		viewPager.setCurrentItem(tabIdx, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Positions 0 to 4 in getItem and getPageTitle must stay in step with getCount. Any other
	 * position yields null.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new AboutInfoFragment();
			case 1:
				return new AboutPrivacyFragment_();
			case 2:
				return new AboutImprintFragment_();
			case 3:
				return new AboutSunAlarmFragment();
			case 4:
				return new AboutCreditsFragment();
			default:
				return null;
			}
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the device's default locale.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.about).toUpperCase(l);
			case 1:
				return getString(R.string.privacy_title).toUpperCase(l);
			case 2:
				return getString(R.string.imprint_title).toUpperCase(l);
			case 3:
				return getString(R.string.sunAlarmTitle).toUpperCase(l);
			case 4:
				return getString(R.string.credits).toUpperCase(l);
			default:
				return null;
			}
		}
	}
}
