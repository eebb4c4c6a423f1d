/*
 * Runs the app's main screen: action-bar tabs kept in step with a swipeable pager of fragments,
 * each drawing from the shared DataModel. onCreate loads the model, applies its theme, picks the
 * start tab and builds one tab per adapter page. onResume reloads the model, registers as its
 * observer, deals with a missing GPS position, handles place and widget-type extras, and then
 * recalculates. onPause unregisters and broadcasts a widget update. Tab selection and page swipes
 * drive each other, and each full refresh goes through updateFields, which recalculates the model
 * and then redraws the selected fragment.
 */
package com.welbelia.sunfacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.Convert;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.IAPHelper;
import com.welbelia.sunfacts.model.LocationSource;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.model.SharingHandler;
import com.welbelia.sunfacts.widgets.BaseWidgetProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Acts as the tab listener for every tab built in updateActionBar, and observes the model only
 * between onResume and onPause.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener,
		Observer {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the
	 * sections.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	private static final String LOGTAG = "SunFacts";
	/**
	 * The {@link CustomViewPager} that hosts the section contents.
	 */
	private CustomViewPager mViewPager;

	/**
	 * Shared model taken from the application object, loaded again in onResume and read by every
	 * fragment refresh.
	 */
	private DataModel mData;

	/**
	 * Calendar from the last model notification that caused a redraw, so that a repeat of the same
	 * time can be skipped.
	 */
	private Calendar mLastUpdate;

	/**
	 * Stays null until the options menu is created, and updateNowIcon does nothing while it is
	 * null.
	 */
	private MenuItem mTodayItem;

	private SharingHandler mSharingHandler;

	/**
	 * Title object of the today menu item. onOptionsItemSelected recognises that item by comparing
	 * its title with this object, and updateNowIcon recolours it.
	 */
	private SpannableString mTodayString;

	/**
	 * Theme applied in onCreate. onResume recreates the activity when the model's theme no longer
	 * matches it.
	 */
	private int mCurrentThemeId;
	/**
	 * Tab selected at the end of onCreate. It keeps its default of 0 when a place extra is present
	 * or when the start page is the map.
	 */
	private int mLastTabIdx;

	private Snackbar mSnackBar;

	/**
	 * Set by both dialog buttons. The dismiss listener also runs after a button click, and this
	 * flag stops it from opening the city picker a second time.
	 */
	private boolean mIgnoreAlertDialogDismissHandler = false;

	/**
	 * Billing helper built on the model. It is bound in onStart and unbound in onStop.
	 */
	public IAPHelper	mIAPHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onActivityResult()");
		switch (requestCode) {
			// Request code 101 is the billing flow. When the helper accepts the result, the
			// visible fragment is redrawn to reflect it.
			case 101: // billing request
				if (mIAPHelper.checkPurchaseResult(this, resultCode, data)) {
					getCurrentFragment().updateFields();
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		boolean doSuperOnBackPressed = true;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			SunFactsApp app = (SunFactsApp) getApplication();
			// In the free version, pressing back on the tab at position 2 returns to the first tab
			// instead of leaving the activity.
			if (!app.isProVersion()) {
				ActionBar.Tab tab = actionBar.getSelectedTab();
				if (tab != null && tab.getPosition() == 2) {
					selectTab(0);
					doSuperOnBackPressed = false;
				}
			}
		}

		if (doSuperOnBackPressed) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// Class.forName initialises the class on the calling thread, here the main thread,
			// before anything else runs. Any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch(Throwable ignore) {
			// ignored
		}
		super.onCreate(savedInstanceState);
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onCreate()");

		// The model must be loaded before its theme is read, and setTheme has to come before
		// setContentView for the theme to take effect on the layout.
		mData = ((SunFactsApp) getApplication()).getData();
		mData.load(this);

		mIAPHelper = new IAPHelper(mData);

		mCurrentThemeId = mData.getThemeId();
		setTheme(mCurrentThemeId);

		setContentView(R.layout.activity_main);
		mTodayString = new SpannableString(getString(R.string.goToToday));

		Intent intent = getIntent();
		// A place extra means onResume will show that place, so the start-page preference is
		// skipped and tab 0 is used.
		boolean hasPlaceExtra = (intent != null) && (intent.getExtras() != null) && (intent.getExtras()
				.getString("place") != null);

		// do we have to move to another activity?
		if (!hasPlaceExtra) {
			// Start pages map to tabs: Overview 0, Sun 1, Moon 2, Places 5, and LastPage the
			// stored index. Map opens the map screen on top and leaves the tab at 0.
			DataModel.StartPage startPage = mData.getStartPage();
			switch (startPage) {
				case Overview:
					mLastTabIdx = 0;
					break;
				case Map:
					startActivity(new Intent(this, MapActivity.class));
					break;
				case Sun:
					mLastTabIdx = 1;
					break;
				case Moon:
					mLastTabIdx = 2;
					break;
				case Places:
					mLastTabIdx = 5;
					break;
				case LastPage:
					mLastTabIdx = mData.getLastTabIdx(this);
					break;
			}
		}
		// Set up the action bar.

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		// Set before the tabs are built from this adapter. onResume compares this flag with the
		// app's flag to detect a change.
		mSectionsPagerAdapter.setProVersion(((SunFactsApp)getApplication()).isProVersion());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// A swipe selects the matching tab. That calls onTabSelected, which moves the pager,
		// redraws the fragment and stores the index.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if (actionBar != null) {
							actionBar.setSelectedNavigationItem(position);
						}
					}
				});

		if (actionBar != null) {
			updateActionBar(actionBar);
		}
		// Selecting the tab fires onTabSelected, which moves the pager to the start page and
		// records it as the last tab.
		selectTab(mLastTabIdx);

		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onCreate() - done");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options, menu);
		// Kept so updateNowIcon can recolour the item. updateNowIcon skips its work while the item
		// is missing, so it is called here once the item exists.
		mTodayItem = menu.findItem(R.id.menu_item_today);
		updateNowIcon();

		MenuItem shareItem = menu.findItem(R.id.menu_item_share);
		// The share text is taken from whichever fragment is selected when sharing happens, and no
		// map is supplied.
		mSharingHandler = new SharingHandler(this, new SharingHandler.DataProvider() {
			@Override
			public GoogleMap getGoogleMap() {
				return null;
			}
			@Override
			public String getMessage() {
				return getCurrentFragment().getTweet();
			}
			@Override
			public boolean useDarkTheme() {
				return mData.useDarkTheme();
			}
		});
		shareItem.setOnMenuItemClickListener(mSharingHandler);

		MenuItem myMapItem = menu.findItem(R.id.mymap);
		if (myMapItem != null) {
			// When Play Services are missing, the map item is hidden and the model's notify flag
			// is cleared, so later checks pass false.
			if (!Helpers.checkGooglePlayServicesAvailable(this, this.getApplicationContext(),
					mData.notifyUserOfMissingPlayServices())) {
				mData.setNotifyUserOfMissingPlayServices(false);
				// there is no Google Play Services - so hide the "Map" entry
				FileLog.i(LOGTAG, "No Google Play Services --> no map for you");
				myMapItem.setVisible(false);
			} else {
				FileLog.i(LOGTAG, "Google Play Services found");
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that onResume, which runs after this, reads its place and type
		// extras instead of the old ones.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CharSequence itemTitle = item.getTitle();
		if (itemTitle != null) {
			// The today item is matched by its title, which is the same mTodayString set on it in
			// updateNowIcon. The model is reset first, then the fragment, then everything is
			// recalculated and redrawn.
			if (itemTitle.equals(mTodayString)) {
				mData.today();
				getCurrentFragment().today();
				updateFields();
				return true;
			}
		}
		switch(item.getItemId())
		{
			case R.id.changeDate:
			{
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
			return true;

			case R.id.changeTime:
			{
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(getSupportFragmentManager(), "timePicker");
			}
			return true;

			case R.id.changeTZ:
			{
				SelectTimezoneActivity.SetPlace(null, true);
				Intent i = new Intent(this, SelectTimezoneActivity.class);
				startActivity(i);
			}
			return true;

			case R.id.mymap:
			{
				Intent i = new Intent(this, MapActivity.class);
				startActivity(i);
			}
			return true;

			case R.id.privacy:
			{
				Intent i = new Intent(this, AboutActivity.class);
				i.putExtra("tab_idx", 1); //Start at the privacy-policy tab
				startActivity(i);
			}
			return true;

			case R.id.about:
			{
				Intent i = new Intent(this, AboutActivity.class);
				i.putExtra("tab_idx", 0); //Start at the about tab (default)
				startActivity(i);
			}
			return true;

			case R.id.myplaces:
			{
				showPlaces();
			}
			return true;

			case R.id.updateGPSPosition:
			{
				updateGPSLocation();
			}
			return true;

			case R.id.settings:
			{
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
			}
			return true;

			case R.id.glossary:
			{
				Intent i = new Intent(this, GlossaryActivity.class);
				startActivity(i);
			}
			return true;

			case R.id.upgrade:
			{
				Intent i = new Intent(this, UpgradeActivity.class);
				startActivity(i);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onPause()");
		super.onPause();
		// Removing the observer stops model notifications from redrawing this screen while it is
		// not in front.
		mData.deleteObserver(this);
		mData.pause();
		// update widget(s)
		Intent updateWidgetIntent = new Intent("com.welbelia.sunfacts.UPDATE_WIDGET");
		sendBroadcast(updateWidgetIntent);
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onPause() - done");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.upgrade);
		if (item != null && ((SunFactsApp)getApplication()).isProVersion()) {
			menu.removeItem(R.id.upgrade);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                            String permissions[], int[] grantResults) {

		if (mSnackBar != null) {
			mSnackBar.dismiss();
			throw new NullPointerException();
		}
		switch(requestCode) {
			case DataModel.PERMISSION_REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted, yay!
					mData.initLocationProviders();
					mData.startGPS(this);

				} else {
					// permission denied, boo!
					// select a city from DB - user has not given permission to use GPS
					mData.setCurrentLocationSource(LocationSource.CITY_SELECTOR);
					startActivity(new Intent(this, AddPlaceActivity.class));
					FileLog.e(LOGTAG, "Permission to get GPS/Wifi position not granted");
				}
				break;
			}
			case DataModel.PERMISSION_REQUEST_STORAGE: {
				// Sharing goes ahead either way, and the handler is told whether storage may be
				// used.
				boolean hasStoragePermission = true;
				// if request is cancelled, the result arrays are empty
				if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					hasStoragePermission = false;
				}
				mSharingHandler.doShareIntent(hasStoragePermission);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onResume()");

		// theme changed?
		if (mCurrentThemeId != mData.getThemeId()) {
			// recreate restarts the activity with the new theme, but the rest of this method still
			// runs on the current instance.
			recreate();
		}

		// are we set to use a GPS value but do not have it?
		if ((mData.getCurrentLocationSource() == LocationSource.GPS_RECEIVER) && !mData.hasValidPosition()) {
			if (!mData.checkLocationServices(this)) {
				mIgnoreAlertDialogDismissHandler = false;
				int theme = (mData.useDarkTheme()) ? R.style.AlertDialogStyleDark
						: R.style.AlertDialogStyleLight;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						this, theme);
				builder.setTitle(R.string.needLocationTitle);
				builder.setMessage(R.string.needLocationMessage);
				builder.setPositiveButton(R.string.useGPS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "use GPS" clicked
						mIgnoreAlertDialogDismissHandler = true;
						// GPS starts only if the location-service check and setup succeed.
						if (mData.checkAndInitLocationServices(MainActivity.this)) {
							mData.startGPS(MainActivity.this);
						}
					}
				});
				builder.setNegativeButton(R.string.selectCity,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// "select city" clicked
								mIgnoreAlertDialogDismissHandler = true;
								mData.setCurrentLocationSource(LocationSource.CITY_SELECTOR);
								startActivity(new Intent(MainActivity.this, AddPlaceActivity.class));
							}
						});
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!mIgnoreAlertDialogDismissHandler) {
							// the user has not clicked on any button
							mData.setCurrentLocationSource(LocationSource.CITY_SELECTOR);
							startActivity(new Intent(MainActivity.this, AddPlaceActivity.class));
						}
					}
				});
				builder.setIcon(R.mipmap.ic_launcher);
				builder.show();
			} else {
				// start GPS positioning
				mData.startGPS(this);
			}
		}

		// The model is reloaded, then observed, then resumed, so any notification sent while
		// resuming reaches update.
		mData.load(this);
		mData.addObserver(this);
		mData.resume();

		SunFactsApp app = (SunFactsApp)getApplication();
		// The pro flag is compared before it is overwritten. Only a change refreshes the pages and
		// resets the title.
		boolean proVersionChanged = (mSectionsPagerAdapter.isProVersion() != app.isProVersion());
		mSectionsPagerAdapter.setProVersion(((SunFactsApp)getApplication()).isProVersion());
		if (proVersionChanged) {
			mSectionsPagerAdapter.notifyDataSetChanged();
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(app.getAppName());
			}
		}
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String placeStr = extras.getString("place");
				if (placeStr != null) {
					Place place = null;
					try {
						// The place arrives as a Base64 string, decoded with Place and TimeZone
						// passed to the decoder. A read, class or cast failure is logged and
						// leaves the current place unchanged.
						place = (Place) Base64.decodeToObject(placeStr, Place.class, TimeZone.class);
					} catch (IOException | ClassNotFoundException | ClassCastException e) {
						FileLog.e(LOGTAG, "Failed to read place object: " + e.getMessage());
					}
					if (place != null) {
						mData.load(this);
						mData.setPlace(place);
					}
				}
				// A widget launch names its type: SUN selects tab 1 and MOON selects tab 2.
				if (intent.hasExtra("type")) {
					BaseWidgetProvider.WidgetType type = (BaseWidgetProvider.WidgetType) intent.getSerializableExtra("type");
					switch(type) {
					    case SUN:
							showDetailsSun();
							break;
						case MOON:
							showDetailsMoon();
							break;
					}
				}
			}
		}

		// Runs last so the calculation uses any place set above.
		updateFields();
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onResume() - done");
	}

	@Override
	protected void onStart() {
		super.onStart();
		mIAPHelper.bind(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIAPHelper.unbind(this);
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "MainActivity::onStop");
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
		// Only a resumed fragment is redrawn here. The stored index is what the LastPage start
		// page restores.
		UpdateableFragment fragment = getFragment(tab.getPosition());
		if(fragment != null && fragment.isResumed()) {
			fragment.updateFields();
		}
		mData.setLastTabIdx(this, tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		if (SunFactsApp.DO_LOG)
			FileLog.i(LOGTAG, "mLastSelectedTab: " + tab.getPosition());
	}

	public void setPagingEnabled(boolean enabled) {
		mViewPager.setPagingEnabled(enabled);
	}

	public void showOverview() {
		selectTab(0);
	}

	private void showDetailsSun() {
		selectTab(1);
	}

	private void showDetailsMoon() {
		selectTab(2);
	}

	public void showPlaces() { selectTab(5); }

	@Override
	public void update(Observable observable, Object data) {
		// Only non-null calendar payloads matter. The work is posted to the UI thread, where the
		// menu and fragment views can be touched.
		if(data != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(data.getClass() == GregorianCalendar.class) {
						// Cloned so that mLastUpdate is a separate object from the sender's
						// calendar.
						Calendar cal = (GregorianCalendar)((GregorianCalendar) data).clone();
						int compare2CurrentDate = cal.compareTo(mData.getCurrentDate());
						boolean doUpdate = false;
						// Equal to the model's date: redraw the first time and whenever the time
						// differs from the last redraw. For example, a first 12:00 redraws and a
						// repeated 12:00 is skipped. Any other date only refreshes the icon.
						if(compare2CurrentDate == 0) {
							if(mLastUpdate == null) {
								mLastUpdate = cal;
								updateNowIcon();
								doUpdate = true;
							} else {
								int compare = cal.compareTo(mLastUpdate);
								if(compare != 0) {
									mLastUpdate = cal;
									updateNowIcon();
									doUpdate = true;
								}
							}
						} else {
							updateNowIcon();
						}
						if (doUpdate) {
							updateFields();
						}
					}
				}
			});
		}
	}

	private UpdateableFragment getCurrentFragment() {
		ActionBar actionBar = getSupportActionBar();

		// Falls back to index 0 when there is no action bar or no tab is selected.
		int currentIdx = 0;
		if (actionBar != null) {
			ActionBar.Tab tab = actionBar.getSelectedTab();
			if (tab != null) {
				currentIdx = tab.getPosition();
			}
		}
		return getFragment(currentIdx);
	}

	private UpdateableFragment getFragment(int idx) {
		// Fragments created through the pager adapter are registered in the fragment manager
		// under this tag; only fall back to the adapter if the fragment is not there yet.
		String name = "android:switcher:" + mViewPager.getId() + ":" + idx;
		FragmentManager fm = getSupportFragmentManager();
		UpdateableFragment fragment = (UpdateableFragment)
				fm.findFragmentByTag(name);
		if (fragment == null) {
			fragment = mSectionsPagerAdapter.getItem(idx);
		}
		return fragment;
	}

	private void selectTab(int idx) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.selectTab(actionBar.getTabAt(idx));
		}
	}

	private void updateActionBar(ActionBar actionBar) {
		SunFactsApp app = (SunFactsApp)getApplication();
		actionBar.setTitle(app.getAppName());
		// Old tabs are removed first so a rebuild does not duplicate them. One tab is added per
		// page in order, so tab positions equal pager indices.
		actionBar.removeAllTabs();
		for (int idx=0; idx < mSectionsPagerAdapter.getCount(); idx++) {
			ActionBar.Tab newTab = actionBar.newTab();
			newTab.setText(mSectionsPagerAdapter.getPageTitle(this, idx));
			newTab.setTabListener(MainActivity.this);
			actionBar.addTab(newTab);

		}
	}

	void updateFields() {
		// Recalculating first ensures the fragment reads fresh values from the model.
		mData.doCalc();
		getCurrentFragment().updateFields();
	}

	public void updateGPSLocation() {
		// switching to GPS: start with an empty place that keeps the current timezone
		if(mData.getCurrentLocationSource() != LocationSource.GPS_RECEIVER) {
			Place place = new Place();
			place.setTimezone(mData.getCurrentTimezone());
			mData.setPlace(place);
			mData.setCurrentLocationSource(LocationSource.GPS_RECEIVER);
			updateFields();
		}
		// GPS starts only when the services are ready. If GPS did not start, the fields are still
		// redrawn with the data already present.
		if (mData.checkAndInitLocationServices(this)) {
			mData.startGPS(this);
		}
		if (!mData.hasStartedGPS()) {
			updateFields();
		}
	}

	public void updateNowIcon() {
		if (mTodayItem != null) {
			int drawablePicId = R.drawable.ic_now_white_24dp;
			int itemTextColor = Color.WHITE;
			// Yellow when the model reports a changed time or the current date, converted to UTC,
			// is not today. White otherwise.
			if (mData.isTimeChanged() || !Helpers.isToday(Convert.convert2UTC(mData.getCurrentDate()))) {
				if (SunFactsApp.DO_LOG) {
					Log.i("SunFacts", "updateNowIcon: timeChanged = " + mData.isTimeChanged());
					Helpers.DumpDate("current Date UTC = ", Convert.convert2UTC(mData.getCurrentDate()));
				}
				drawablePicId = R.drawable.ic_now_yellow_24dp;
				itemTextColor = Color.YELLOW;
			}
			mTodayItem.setIcon(drawablePicId);
			// The span covers the whole title. The same object is then set as the title so
			// onOptionsItemSelected can still recognise the item.
			mTodayString.setSpan(new ForegroundColorSpan(itemTextColor), 0, mTodayString.length(), 0);
			mTodayItem.setTitle(mTodayString);
		}
	}
}
