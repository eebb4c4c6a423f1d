/*
 * Hosts the map screen, drives its options menu and keeps the map fragment in step with the shared
 * data model and the in-app purchase helper. It observes both objects: the data model only while
 * resumed, and the purchase helper from start to stop, when it is also bound. Observer
 * notifications carrying a calendar refresh the "go to today" menu item, and string notifications
 * go to the fragment's upgrade button. Purchase results and storage permission results come back
 * through the activity callbacks and are passed on to the fragment or the share handler.
 */
package com.welbelia.sunfacts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.Convert;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.IAPHelper;
import com.welbelia.sunfacts.model.SharingHandler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

public class MapActivity extends AppCompatActivity implements Observer {

	private DataModel mData;

	public IAPHelper mIAPHelper;

	private SpannableString mTodayString;

    /**
     * Copy of the last calendar received in update(), so repeated notifications with an equal time
     * skip the icon refresh.
     */
    private Calendar mLastUpdate;

	private MenuItem mTodayItem;
	/**
	 * True when the screen is narrower than 360 dp. The today item then sits in the overflow menu,
	 * so updateNowIcon uses dark title colours (black or blue) instead of white or yellow.
	 */
	private boolean mTodayInOverflowMenu;
	private SharingHandler mSharingHandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(SunFactsApp.DO_LOG) FileLog.i("SunFacts", "MainActivity::onActivityResult()");

        // Only request code 101 is handed to the purchase helper, and the fragment refreshes its
        // fields only when the helper accepts the result.
        if (requestCode == 101) {
            if (mIAPHelper.checkPurchaseResult(this, resultCode, data)) {
                MapFragment f = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
                if(f != null) {
                    f.updateFields();
                }
            }
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout inflates with it.
		setTheme(((SunFactsApp) getApplication()).getData().getThemeId());
		setContentView(R.layout.activity_map);

		// This object is the today item's title and also the key onOptionsItemSelected uses to
		// recognise that item; updateNowIcon recolours its span.
		mTodayString = new SpannableString(getString(R.string.goToToday));

		mData = ((SunFactsApp)getApplication()).getData();
		mIAPHelper = new IAPHelper(mData);

        ActionBar aBar = getSupportActionBar();
        if(aBar != null)
            aBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float dp = metrics.density;

		Point size = new Point();
		display.getSize(size);
		// Adding 0.5 and truncating rounds to the nearest dp: 1080 px at density 3.0 gives 360 dp,
		// which is not below 360, so the item stays in the action bar; 720 px at 2.0 gives 360 as
		// well.
		double width2DP = (int) (size.x/dp+0.5);
		mTodayInOverflowMenu = width2DP < 360;

		mTodayItem = menu.findItem(R.id.menu_item_today);
        updateNowIcon();

		MenuItem item = menu.findItem(R.id.menu_item_share);

		// Each provider method looks up the fragment at call time. With no fragment attached, the
		// message is empty and the map is null.
		mSharingHandler = new SharingHandler(this, new SharingHandler.DataProvider() {
            @Override
            public String getMessage() {
                MapFragment f = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
                // Picks the sun or moon share text, depending on which info the fragment currently
                // shows.
                return f != null ? f.isShowSunInfo() ? mData.getTweetSun() : mData.getTweetMoon() : "";
            }

            @Override
            public boolean useDarkTheme() {
                return mData.useDarkTheme();
            }

            @Override
            public GoogleMap getGoogleMap() {
                MapFragment f = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
                return  f != null ? f.getGoogleMap() : null;
            }
        });
		item.setOnMenuItemClickListener(mSharingHandler);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MapFragment f = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		if(f == null)
			return super.onOptionsItemSelected(item);

		CharSequence title = item.getTitle();
		// The today item is matched by its title rather than its id. The model is reset first,
		// then the fragment, then the fields are redrawn.
		if(title != null && title.equals(mTodayString)) {
			mData.today();
			f.today();
            f.updateFields();
			return true;
		} else if(item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with addObserver in onResume, so model ticks reach this activity only while it is
		// in the foreground.
		mData.deleteObserver(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// A granted storage permission retries the share that needed it.
		case DataModel.PERMISSION_REQUEST_STORAGE:
		{
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				mSharingHandler.doShareIntent(true);
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mData.addObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registering before bind lets notifications raised during binding reach this observer.
		mIAPHelper.addObserver(this);
		mIAPHelper.bind(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		mIAPHelper.deleteObserver(this);
		mIAPHelper.unbind(this);

		if(SunFactsApp.DO_LOG) FileLog.i("SunFacts", "MainActivity::onStop");
	}

	/**
	 *  Update() handler for regular time updates and inventory changes.
	 */
	@Override
	public void update(Observable observable, final Object arg) {
		if(arg != null) {
			// Notifications may arrive off the UI thread, so all view work is posted. A null
			// argument is ignored, and the class checks are exact, so subclasses match neither
			// branch.
			runOnUiThread(new Runnable() {
				public void run() {
					if(arg.getClass() == GregorianCalendar.class) {
                        if (mLastUpdate == null || mLastUpdate.compareTo((GregorianCalendar) arg) != 0) {
                            // A clone, so later changes the model makes to its calendar cannot
                            // alter the stored comparison value.
                            mLastUpdate = (GregorianCalendar) ((GregorianCalendar) arg).clone();
                            updateNowIcon();
                        }
					} else if(arg.getClass() == String.class) {
						MapFragment f = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
						if(f != null)
							f.updateUpgradeButton((String)arg);
					}
				}
			});
		}
	}

	/**
	 * Shows the white icon when the model's date is today (in UTC) and the time is unchanged;
	 * otherwise it shows the yellow icon. The title colour follows the same choice.
	 */
	public void updateNowIcon() {
		// Null until onCreateOptionsMenu has run, so early ticks do nothing.
		if(mTodayItem != null) {
            int id = R.drawable.ic_now_white_24dp;
            int color = mTodayInOverflowMenu ? Color.BLACK : Color.WHITE;
            if(mData.isTimeChanged() || !Helpers.isToday(Convert.convert2UTC(mData.getCurrentDate()))) {
                if(SunFactsApp.DO_LOG) {
                    Log.i("SunFacts", "updateNowIcon: timeChanged = " + mData.isTimeChanged());
                    Helpers.DumpDate("current Date UTC = ", Convert.convert2UTC(mData.getCurrentDate()));
                }
                id = R.drawable.ic_now_yellow_24dp;
                color = mTodayInOverflowMenu ? Color.BLUE : Color.YELLOW;
            }

			mTodayItem.setIcon(id);
			// The span covers the whole title.
			mTodayString.setSpan(new ForegroundColorSpan(color), 0, mTodayString.length(), 0);
			mTodayItem.setTitle(mTodayString);
		}
	}
}
