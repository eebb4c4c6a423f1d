/*
 * Holds the app's shared state for one selected place and date: the current place, the recent and
 * favorite place lists, the display and widget settings, and the sun, moon, twilight and season
 * results computed for them. The constructor sets the date, init(app) sets up resources and
 * calculators, and load(activity) then restores state from the "Overview" shared preferences;
 * save() writes it back only while the dirty flag is set. setPlace, the location callbacks and the
 * time zone setter call updateWidgets, which saves and then broadcasts widget refresh intents.
 * Position comes from the platform LocationManager: startGPS seeds the place from the last known
 * fix and registers this object as listener, and onLocationChanged updates coordinates, zone and
 * name, the name through a background reverse-geocoding task. Date, time and location changes
 * notify observers, and doCalc() has to run after them to refresh the cached results that the
 * getters return.
 */
package com.welbelia.sunfacts.model;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ViewConfiguration;

import com.welbelia.geo2timezone.timezonefinder.TimeZoneFinder;
import com.welbelia.geocoordinateconverter.GeoCoordinateConverter;
import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.lunasolcallibrary.Calculator;
import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.lunasolcallibrary.CelestialObjectRiseSet;
import com.welbelia.lunasolcallibrary.CelestialSeasons;
import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.lunasolcallibrary.eclipse.LunarEclipseCalculator;
import com.welbelia.lunasolcallibrary.eclipse.SolarEclipseCalculator;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.sunfacts.AddPlaceActivity;
import com.welbelia.sunfacts.Helpers;
import com.welbelia.sunfacts.MainActivity;
import com.welbelia.sunfacts.R;
import com.welbelia.sunfacts.SunFactsApp;
import com.welbelia.sunfacts.TimeComps;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.widgets.MoonBasicWidgetProvider;
import com.welbelia.sunfacts.widgets.MoonDetailsWidgetProvider;

import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Extends Observable so that views can register for change notifications, and implements
 * LocationListener so that this object can be passed straight to requestLocationUpdates and
 * receive fixes.
 */
public class DataModel extends Observable implements LocationListener {

	/**
	 * Inner class to do reverse geocoding
	 */
	private class ReverseGeocodingTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The caller creates the geocoder with mParentActivity as its context, so the task holds
		 * no context of its own.
		 */
		final Geocoder mGeocoder;

		ReverseGeocodingTask(Geocoder geocoder) {
			super();
			mGeocoder = geocoder;
		}

		/**
		 * Runs off the main thread because Geocoder.getFromLocation blocks and may use the
		 * network; it writes into the Place object that is current when the background work
		 * starts, not into a copy.
		 */
		@Override
		protected Void doInBackground(Void... unused) {
			List<Address> addresses = null;

			// Fetched when the background work begins, so if the current place was replaced after
			// execute(), the newer place is the one that gets the name.
			Place place = getPlace();
			double latitude = place.getLatitude();
			double longitude = place.getLongitude();

			try {
				// Call the synchronous getFromLocation() method by passing in the lat/long values.
				addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException ioException) {
				// Catch network or other I/O problems.
				ioException.printStackTrace();
			}

			// After an I/O failure addresses stays null and control reaches the else branch, which
			// blanks city, state, country and name, so a failed lookup also erases names the place
			// had before.
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				String city = address.getLocality();

				place.setCity(city);
				place.setState(address.getAdminArea());
				place.setCountry(address.getCountryName());
				// Without a locality the name becomes an empty string rather than null, and
				// getTweetLocation then falls back to the formatted location or the coordinates.
				place.setName(city != null ? city : "");
			} else {
				place.setCity("");
				place.setState("");
				place.setCountry("");
				place.setName("");
			}

			// Only marks the model dirty; the new names reach preferences on the next save(), for
			// example from pause() or updateWidgets.
			mDirty = true;

			return null;
		}

		/**
		 * onPostExecute runs on the main thread, so observers are told about the new names only
		 * after the fields are set.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			setChanged();
			notifyObservers();
		}

	}

	/**
	 * Request codes given to ActivityCompat.requestPermissions; checkAndInitLocationServices uses
	 * PERMISSION_REQUEST_LOCATION, and the activity's permission callback has to compare against
	 * the same value.
	 */
	public final static int PERMISSION_REQUEST_LOCATION = 1;
	public final static int PERMISSION_REQUEST_STORAGE = 2;

	/**
	 * MAX_RECENTS is enforced by addCurrentPlaceToRecentList dropping the oldest entry;
	 * MAX_FAVORITES sets only the initial capacity of the favorites list.
	 */
	private static final int MAX_RECENTS = 25;
	private static final int MAX_FAVORITES = 100;

	// Preference keys
	private static final String TAG = "SunFacts";

	/**
	 * Written with prefsVersion by save(); on load a different or missing value clears the whole
	 * preference file and restores the defaults.
	 */
	private final static String PREFS_VERSION = "VERSION";
	private final static String CURRENT_PLACE = "CURRENT_PLACE";
	private final static String FAVORITE_COUNT = "FAVCOUNT";
	private final static String SELECTED_FAVORITE = "SELECTEDFAV";
	/**
	 * Key of the flag that makes loadPreferences recompute the time zones of the stored places
	 * from their coordinates.
	 */
	private final static String UPDATE_PLACE_TIMEZONE = "UPDATEPLACETZ4";
	private final static String PRO_VERSION = "PRO_VERSION";

	/**
	 * Display formats, the start page and the location source are stored as the integer codes of
	 * the from... helpers below, not as enum names or ordinals.
	 */
	private final static String GEOCOORD_FORMAT = "GEOCOORD_FORMAT";
	private final static String EOT_FORMAT = "EOT_FORMAT";
	private final static String DIST_FORMAT = "DIST_FORMAT";
	private final static String MAP_ZOOM_LEVEL = "MAP_ZOOM_LEVEL";
	private final static String LAST_GPS_LATITUDE = "LASTGPSLAT";
	private final static String LAST_GPS_LONGITUDE = "LASTGPSLON";
	private final static String LAST_GPS_UPDATE = "LASTGPSUPDATE";
	private final static String NOTIFY_USER_OF_MISSING_PLAY_SERVICES = "NOTIFY_USER";
	private final static String DARK_THEME = "DARK_THEME";
	private static final String SHOW_DOTTED_LINES = "SHOW_DOTTED_LINES";
	private static final String SHOW_TIME_OFFSETS = "SHOW_TIME_OFFSETS";
	/**
	 * A missing value reads as -1, which toLocationSource turns into UNKNOWN and load() then
	 * resolves.
	 */
	private final static String LOCATION_SOURCE = "LOC_SRC";
	private final static String START_PAGE = "START_PAGE";
	/**
	 * Written at once by setLastTabIdx, outside the dirty flag and save().
	 */
	private final static String LAST_TAB_IDX = "LAST_TAB_IDX";

	// Widget parameter
	private final static String WIDGET_LOOK = "WIDGETLOOK";
	/**
	 * WIDGET_BG holds an older drawable resource id and is read only to derive the color when
	 * WIDGET_BG_COLOR is absent.
	 */
	private final static String WIDGET_BG = "WIDGETBG";
	private final static String WIDGET_BG_COLOR = "WIDGETBGCOLOR";
	private final static String WIDGET_TRANSPARENT_BG = "WIDGETTRANSPARENTBG";
	private static final String WIDGET_TEXT_COLOR = "WIDGETTEXTCOLOR";
	private static final String WIDGET_TRANSPARENCY_LEVEL = "WIDGETTRANSPARENCYLEVEL";

	// Location providers
	private LocationProvider mGPSProvider;
	private LocationProvider mNetworkProvider;

	/**
	 * A Handler created with no arguments posts to the looper of the thread that built the model;
	 * mPositionCheckTimerActive keeps the task from being scheduled twice.
	 */
	private final Handler mPositionCheckHandler = new Handler();
	private boolean mPositionCheckTimerActive = false;
	/**
	 * Set while the no-position dialog is showing, so the timer task does not open a second one.
	 */
	private boolean mShowingPositionAlert = false;

	private LocationManager mLocationManager;
	/**
	 * Initial value before load; loadPreferences overwrites it, and load() turns UNKNOWN into
	 * GPS_RECEIVER or CITY_SELECTOR.
	 */
	private LocationSource mCurrentLocationSource = LocationSource.GPS_RECEIVER;

	/**
	 * Starts as an empty Place; setPlace replaces it, startGPS swaps in a copy, and the location
	 * callback and geocoding task change its fields directly.
	 */
	private Place mCurrentPlace = new Place();
	/**
	 * Oldest first: the last element is the newest, and loadPreferences falls back to it when no
	 * current place was stored.
	 */
	private final ArrayList<Place> mRecentPlaces = new ArrayList<>(MAX_RECENTS);
	/**
	 * addPlace keeps this list sorted by name with mCollator; mSelectedFavorite holds an index
	 * into it.
	 */
	private final ArrayList<Place> mFavoritePlaces = new ArrayList<>(MAX_FAVORITES);

	// Calc results
	private Calendar mCurrentDate;
	/**
	 * The moment being viewed, in UTC; addMinuteToCurrentTime shifts it, and setTimeChanged
	 * compares it with the present.
	 */
	private Calendar mCurrentTimeUTC;
	/**
	 * Rise, noon and set instants as UTC calendars, produced by doCalc; the matching Valid flags
	 * tell whether the event happens on that day.
	 */
	private Calendar mSunrise;
	private Calendar mSunset;
	private Calendar mSunNoon;
	/**
	 * Treated as minutes: getEquationOfTime prints it with a "min" unit or as minutes and seconds.
	 */
	private double mEquationOfTime;
	private double mSunDeclination;
	/**
	 * Both distances are treated as kilometres; formatDistance converts them to miles when that
	 * unit is chosen.
	 */
	private double mSunDistance;
	/**
	 * Day length in hours, split into hours, minutes and seconds by getDayLengthString.
	 */
	private double mDayLength;
	private Calendar mMoonrise;
	private Calendar mMoonset;
	private Calendar mMoonNoon;
	private double mMoonriseAzimuth;
	private double mMoonsetAzimuth;
	private double mMoonnoonAltitude;
	private double mSunriseAzimuth;
	private double mSunnoonAltitude;
	private double mSunnoonAzimuth;
	private double mSunsetAzimuth;
	private double mMoonDeclination;
	private double mMoonDistance;
	/**
	 * Phase index from the calculator; isNewMoon and isFullMoon read meaning from particular index
	 * values.
	 */
	private int mMoonPhaseIdx;
	/**
	 * The calculator's phase value times 100, set in doCalc.
	 */
	private double mMoonPhasePercent;
	private double mMoonAge;
	private Calendar mNextFullMoonDate;
	private Calendar mNextNewMoonDate;
	/**
	 * Refreshed only when doCalc finds the date at a new or full moon; otherwise they keep an
	 * earlier value or stay null.
	 */
	private Calendar mCurrentFullMoonDate;
	private Calendar mCurrentNewMoonDate;
	private boolean mSunriseValid;
	private boolean mSunNoonValid;
	private boolean mSunsetValid;
	private boolean mMoonriseValid;
	private boolean mMoonsetValid;
	private boolean mMoonNoonValid;
	private Calendar mAstronomicalTwilightStart;
	private Calendar mAstronomicalTwilightEnd;
	private boolean mAstronomicalTwilightValid;
	private Calendar mNauticalTwilightStart;
	private Calendar mNauticalTwilightEnd;
	private boolean mNauticalTwilightValid;
	private Calendar mCivilTwilightStart;
	private Calendar mCivilTwilightEnd;
	private boolean mCivilTwilightValid;
	/**
	 * Shared UTC zone for the intermediate calendars of the conversion helpers.
	 */
	private final TimeZone mTimeZoneUTC;

	/**
	 * Formatted equinox and solstice texts, filled by calcSeasons in the current place's zone.
	 */
	private String mSpring;
	private String mSummer;
	private String mFall;
	private String mWinter;

	/**
	 * Read from resources in init and appended to share texts by appendPoweredBy.
	 */
	private String mPoweredBy;

	/**
	 * True while the viewed UTC time is not the present according to Helpers.isNow; today() clears
	 * it.
	 */
	private boolean mTimeChanged;
	/**
	 * -1 means no favorite is selected; loadPreferences checks that a stored index is inside the
	 * list before using it.
	 */
	private int mSelectedFavorite = -1;

	/**
	 * Loaded from preferences with a default of true and cleared once the places are restored, so
	 * the next save writes false and later loads keep the stored zones.
	 */
	private boolean mMustUpdatePlaceTimezone = false;
	/**
	 * Set by pause() when the viewed date was today, so resume() moves back to the present date.
	 */
	private boolean mMustUpdateDateOnResume = false;

	private GeoCoordinateFormatter mGeoCoordFormatter;

	/**
	 * load() returns at once while this is true; reload() clears it to force a fresh read.
	 */
	private boolean mLoaded = false;
	/**
	 * True while this object is registered with the LocationManager; stopGPS unregisters only when
	 * it is set.
	 */
	private boolean mStartedGPS = false;
	/**
	 * Unsaved-change flag: save() writes preferences only when it is set and clears it after
	 * apply().
	 */
	private boolean mDirty = false;

	/**
	 * Computes positions, rise and set times and full and new moon dates directly, next to the two
	 * Calculator instances.
	 */
	private final CelestialCalculator mCelestialCalculator = new CelestialCalculator();

	// Various calculation results
	private final Calculator mCalculator = new Calculator();
	/**
	 * Kept apart from mCalculator so that the per-day rows from doCalcSun and doCalcMoon do not
	 * overwrite the state that the share-text helpers read from mCalculator.
	 */
	private final Calculator mMonthCalculator = new Calculator();

	private LunarEclipseCalculator mLunarEclipseCalculator;
	private SolarEclipseCalculator mSolarEclipseCalculator;

	/**
	 * Last received fix, stored as floats; startGPS falls back to it when the provider has no last
	 * known location.
	 */
	private double mLastGPSLatitude;
	private double mLastGPSLongitude;
	private long mLastGPSUpdate;

	/**
	 * Highest noon sun altitude of the year at the current place, set by updateMaxValues.
	 */
	private double mMaxSunAltitude = 0.0;

	/**
	 * Created in load(), not in init, so updateTimeZone depends on load having run.
	 */
	private ZoneInfoDB mZoneInfoDB;
	private TimeZoneFinder mTimeZoneFinder;

	private GeoCoordinateFormatter.Format mGeoCoordFormat;
	private EOTFormat mEotFormat;
	private DistUnit mDistUnit;
	private boolean mNotifyUserOfMissingPlayServices;
	private boolean mUseDarkTheme;
	private float mMapZoomLevel;
	private boolean mShowDottedLines;
	private boolean mShowTimeOffsets;
	private StartPage mStartPage;
	private WidgetLook mWidgetLook;
	private boolean mShowingGPSAlert = false;
	/**
	 * Changing this value clears every stored preference, places included, on the next load.
	 */
	private final static int prefsVersion = 2;
	/**
	 * Passed to ZoneInfoDB.init in load().
	 */
	private final static String tzdataVersion = "2019b";

	/**
	 * Holds the app version code; when it differs from the installed one, loadPreferences rebuilds
	 * the city database.
	 */
	private final static String VERSION_CODE = "VERSION_CODE";

	/**
	 * Fires when no position arrived in time and offers to pick a place or to retry. It uses
	 * mParentActivity, so load() must have run, and it clears mPositionCheckTimerActive first so
	 * the retry button can schedule it again.
	 */
	private final Runnable mPositionCheckTimeTask = new Runnable() {
		@Override
		public void run()
		{
			// Cleared before anything else so the startPositionCheckTimer call from the retry
			// button is not ignored.
			mPositionCheckTimerActive = false;
			if (!mShowingPositionAlert)
			{
				mShowingPositionAlert = true;
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity, useDarkTheme() ?
							R.style.AlertDialogStyleDark :
							R.style.AlertDialogStyleLight);
					builder.setMessage(R.string.noPositionFromGPS);
					builder.setPositiveButton(R.string.selectCity, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try
							{
								// Location updates stop before the user picks a place, so a late
								// fix cannot overwrite the choice.
								stopGPS();
								mShowingPositionAlert = false;
								// With favorites the activity's place list is shown; without any
								// the add-place screen opens. The cast requires mParentActivity to
								// be a MainActivity, and a failing cast is caught and logged
								// below.
								if (getFavoritePlaces().size() > 0) {
									((MainActivity)mParentActivity).showPlaces();
								}
								else
								{
									Intent intent = new Intent(mParentActivity, AddPlaceActivity.class);
									mParentActivity.startActivity(intent);
								}
							}
							catch (Exception ex)
							{
								FileLog.e(TAG, String.format("exception in AlertDialog::onClick() - %s", ex.getMessage()));
							}
						}
					});

					builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mShowingPositionAlert = false;
							// The retry waits 10 seconds, twice the 5 seconds startGPS uses.
							startPositionCheckTimer(10);
						}
					});

					builder.setTitle(R.string.NotificationTitle);
					AlertDialog alert = builder.show();
					Helpers.updateTitleColor(alert);

				}
				catch (Exception ex)
				{
					// Resetting the flag lets a later timer show the dialog again after a failure
					// here.
					mShowingPositionAlert = false;
					FileLog.e(TAG, String.format(Locale.getDefault(), "exception in position alert dialog - %s", ex.getMessage()));
				}
			}
		}
	} ;

	// Settings global to app
	private boolean mIsProVersion;
	/**
	 * Read only through showSunInfo() and not stored in preferences.
	 */
	private boolean mShowSunInfo = true;

	/**
	 * Locale-aware comparison for sorting favorites by name; TERTIARY strength makes case and
	 * accent differences count.
	 */
	private final Collator mCollator;

	/**
	 * Set in load(); dialogs, geocoding, save() and widget updates use it, and save() does nothing
	 * while it is null.
	 */
	private Activity mParentActivity;

	/**
	 * Set in init(); every helper that reads resources or the package manager goes through it.
	 */
	private Application mApp;

	/**
	 * Stored as 0 for KM and 1 for MI by fromDistFormat.
	 */
	public enum DistUnit {
		KM,
		MI,
	}

	/**
	 * Dec prints decimal minutes and MS prints minutes and seconds; see getEquationOfTime.
	 */
	public enum EOTFormat {
		Dec,
		MS,
	}

	/**
	 * Stored as the codes 0 to 5 through fromStartPage and toStartPage.
	 */
	public enum StartPage {
		Overview,
		Map,
		Sun,
		Moon,
		Places,
		LastPage,
	}

	/*
	 * Constructor
	 */
	public DataModel() {
		// today() runs in the constructor so mCurrentDate and mCurrentTimeUTC exist before any
		// other call; the notification it sends reaches no one, since no observer can be
		// registered yet.
		super();

		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel()");
		}

		mTimeZoneUTC = TimeZone.getTimeZone("UTC");
		today();
		mCollator = Collator.getInstance(Locale.getDefault());
		mCollator.setStrength(Collator.TERTIARY);
		// Defaults that loadPreferences later replaces; mWidgetLook stays null until
		// loadPreferences runs.
		mGeoCoordFormat = GeoCoordinateFormatter.Format.DMS;
		mEotFormat = EOTFormat.MS;
		mDistUnit = DistUnit.KM;
		mNotifyUserOfMissingPlayServices = true;

		mUseDarkTheme = false;
		mStartPage = StartPage.Overview;
		mIsProVersion = false;
	}

	/**
	 * Moves the current place to the end of the recents as a copy, after removing an equal entry
	 * and, when the list is full, the oldest. Example: with 25 entries and a new place, entry 0 is
	 * dropped, the others are renumbered 0 to 23 and the new place gets key 24. The for-each below
	 * removes an element, which works only because the loop breaks right after.
	 */
	private void addCurrentPlaceToRecentList() {
		// Check if place is already in list
		for (Place p : mRecentPlaces) {
			if (p.equals(mCurrentPlace)) {
				if (!mRecentPlaces.remove(p)) {
					if (SunFactsApp.DO_LOG)
					{
						FileLog.i(TAG, "**** Failed to remove Place from recent list");
					}
				}
				break;
			}
		}

		// Checked after the duplicate removal, so re-adding a place that was already listed does
		// not drop the oldest entry.
		if (mRecentPlaces.size() == MAX_RECENTS) {
			mRecentPlaces.remove(0);
		}

		Place place = new Place(mCurrentPlace);
		// The keys are the list indexes, renumbered after the removals above, and the new place
		// gets the index it will have when appended. save() uses them as preference keys.
		for (int i = 0; i < mRecentPlaces.size(); i++)
			mRecentPlaces.get(i).setKey(Integer.toString(i));
		place.setKey(Integer.toString(mRecentPlaces.size()));
		// A place that is not set is not appended, while the removals and renumbering above still
		// take effect.
		if (place.isSet()) {
			mRecentPlaces.add(place);
			mDirty = true;
		}
	}

	/**
	 * Appends the suffix only while the total, plus two characters of slack, stays within 140.
	 * Example: a 120-character text with an 18-character suffix gives 140 and is extended; a
	 * 121-character text is returned unchanged.
	 */
	private String appendPoweredBy(String s) {
		return (s.length() + mPoweredBy.length() + 2 <= 140) ? (s + mPoweredBy) : s;
	}

	/**
	 * A new calendar for the same instant seen in UTC; the argument is not modified.
	 */
	private Calendar convert2UTC(Calendar calendar) {
		Calendar date = Calendar.getInstance(mTimeZoneUTC);
		date.setTimeInMillis(calendar.getTimeInMillis());

		return date;
	}

	/**
	 * One decimal and a degree sign with the default locale's decimal separator, e.g. 123.46 gives
	 * 123.5°.
	 */
	private String formatDegrees(double degrees) {
		return String.format(Locale.getDefault(), "%.1f\u00b0", degrees);
	}

	/**
	 * Rounds to a whole number after an optional kilometre-to-mile conversion and appends the unit
	 * abbreviation from resources. Example: 384400 km with MI gives 384400 × 0.62137 ≈ 238854.6,
	 * printed as 238855 with the locale's grouping separators.
	 */
	private String formatDistance(double distance) {
		String format;
		Context context = this.mApp.getApplicationContext();

		switch (mDistUnit) {
		case KM:
			format = "%s %s";
			break;
		case MI:
			format = "%s %s";
			break;
		default:
			format = "%s %s";
			break;
		}

		if (mDistUnit == DistUnit.MI) {
			// recalculate km into miles
			distance = distance * 0.62137;
		}

		// Adding 0.5 and casting rounds positive values half up; NumberFormat then inserts the
		// grouping separators.
		return String.format(Locale.getDefault(), format,
				NumberFormat.getInstance().format((int)(distance + 0.5)),
				context.getString((mDistUnit == DistUnit.KM) ? R.string.distUnitAbbrevKM : R.string.distUnitAbbrevMI));
	}

	private String formatLatitude(Place place) {
		return mGeoCoordFormatter.formatLatitude(place.getLatitude(), mGeoCoordFormat);
	}

	private String formatLongitude(Place place) {
		return mGeoCoordFormatter.formatLongitude(place.getLongitude(), mGeoCoordFormat);
	}

	/**
	 * Forces 0% at phase 0 and 100% at phase 4, and for the other phases shows one decimal
	 * whenever rounding would print 0% or 100%.
	 */
	private String formatMoonPhasePercent(double percent, int moonPhase) {
		if (moonPhase == 0) {
			percent = 0.0;
		}
		if (moonPhase == 4) {
			percent = 100.0;
		}
		int intPercent = (int)(percent + 0.5);
		String formattedPercent = String.format(Locale.getDefault(), "%d%%", intPercent);
		// Example: 99.6 at phase 3 rounds to 100, so "99.6%" is printed instead of a misleading
		// full value.
		if ((intPercent == 0 && moonPhase != 0) || (intPercent == 100 && moonPhase != 4)) {
			formattedPercent = String.format(Locale.getDefault(), "%.1f%%", percent);
		}
		return formattedPercent;
	}

	/**
	 * Turns a Julian date into "long date - time" in the current place's zone, falling back to the
	 * device zone when the place has none.
	 */
	private String formatSeason(double jd) {
		Calendar date = utc2selectedTz(Convert.double2CalendarUTC(jd));
		TimeZone timeZone = mCurrentPlace.getTimezone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		DateFormat df = android.text.format.DateFormat.getTimeFormat(this.mApp.getApplicationContext());
		df.setTimeZone(timeZone);
		DateFormat dfDate = android.text.format.DateFormat.getLongDateFormat(this.mApp.getApplicationContext());
		dfDate.setTimeZone(timeZone);
		return String.format(Locale.getDefault(), "%s - %s", dfDate.format(date.getTime()), df.format(date.getTime()));
	}

	/**
	 * Codes written by save(); they must match toDistFormat.
	 */
	private static int fromDistFormat(DistUnit distFormat) {
		int iDistFormat = -1;

		switch (distFormat) {
			case KM:
				iDistFormat = 0;
				break;
			case MI:
				iDistFormat = 1;
				break;
		}

		return iDistFormat;
	}

	/**
	 * Codes written by save(); they must match toEotFormat.
	 */
	private static int fromEotFormat(EOTFormat eotFormat) {
		int iEotFormat = -1;

		switch (eotFormat) {
		case Dec:
			iEotFormat = 0;
			break;
		case MS:
			iEotFormat = 1;
			break;
		}

		return iEotFormat;
	}

	// Functions for saving/restoring
	private static int fromGeoCoordFormat(GeoCoordinateFormatter.Format geoCoordFormat) {
		int iCoordFormat = -1;

		switch (geoCoordFormat) {
		case DMS:
			iCoordFormat = 0;
			break;
		case MinDec:
			iCoordFormat = 1;
			break;
		case DegDec:
			iCoordFormat = 2;
			break;
		case MGRS:
			iCoordFormat = 3;
			break;
		case UTM:
			iCoordFormat = 4;
			break;
		}

		return iCoordFormat;
	}

	// Functions related to shared preferences
	private static int fromLocationSource(LocationSource source) {
		int iLocationSource = -1;

		switch (source) {
			case CITY_SELECTOR:
				iLocationSource = 0;
				break;
			case GPS_RECEIVER:
				iLocationSource = 1;
				break;
			case LOCATION_COORDS:
				iLocationSource = 2;
				break;
			case LOCATION_HISTORY:
				iLocationSource = 3;
				break;
			case LOCATION_PLACES:
				iLocationSource = 4;
				break;
			case UNKNOWN:
				iLocationSource = -1;
				break;
		}

		return iLocationSource;
	}

	/**
	 * Codes follow the enum order 0 to 5 and must match toStartPage.
	 */
	private static int fromStartPage(StartPage src) {
		int iStartPage = -1;

		switch (src) {
		case LastPage:
			iStartPage = 5;
			break;
		case Moon:
			iStartPage = 3;
			break;
		case Overview:
			iStartPage = 0;
			break;
		case Places:
			iStartPage = 4;
			break;
		case Sun:
			iStartPage = 2;
			break;
		case Map:
			iStartPage = 1;
			break;
		}

		return iStartPage;
	}

	private int getDay() {
		return mCurrentDate.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Splits hours into components with Helpers.hoursToTimeComps. For components 9, 30 and 0 the
	 * long form gives " 9h 30m 00s", its hour padded to width two, and the short form "9h30m00s".
	 */
	private String getDayLengthString(double dayLength, boolean shortText) {

		TimeComps dt = Helpers.hoursToTimeComps(dayLength);

		// Format day length
		String format;
		if (shortText) {
			format = "%dh%02dm%02ds";
			return String.format(Locale.getDefault(), format, dt.hours, dt.minutes, dt.seconds);
		}
		else {
			format = "%2dh %02dm %02ds";
			return String.format(Locale.getDefault(), format, dt.hours, dt.minutes, dt.seconds);
		}
	}

	/**
	 * Miles only for the en_US default locale; every other locale, en_GB included, gets
	 * kilometres.
	 */
	private DistUnit getDefaultDistUnit() {
		// Choose default format according to locale
		if (Locale.getDefault().getLanguage().compareToIgnoreCase("en") == 0
		 && Locale.getDefault().getCountry().compareToIgnoreCase("US") == 0) {
			return DistUnit.MI;
		}
		else {
			return DistUnit.KM;
		}
	}

	private String getFormattedCurrentLatitude(Place place) {
		return formatLatitude(place);
	}

	private String getFormattedCurrentLongitude(Place place) {
		return formatLongitude(place);
	}

	/**
	 * Full-style date in the place's zone, or the device zone when the place has none; the share
	 * texts use it as their second line.
	 */
	private String getMessageDate() {
		TimeZone timeZone = mCurrentPlace.getTimezone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}

		DateFormat dfDate = DateFormat.getDateInstance(DateFormat.FULL);
		dfDate.setTimeZone(timeZone);
		return dfDate.format(getCurrentDate().getTime());
	}

	/**
	 * Phase name from resources followed by the formatted percentage in parentheses.
	 */
	private String getMessageMoonPhase() {
		Context context = this.mApp.getApplicationContext();
		return String.format(Locale.getDefault(), "%s (%s)",
				context.getString(Convert.moonPhaseIdx2StringResId(mMoonPhaseIdx, false)),
				getFormattedMoonPhasePercent());
	}

	/**
	 * Reads whatever mCalculator last computed, from doCalc() or doCalc(Place, CalcResult), so a
	 * calculation has to have run first.
	 */
	private String getMessageMoonRiseSet(boolean insertBlankAfterArrow) {
		DateFormat df = android.text.format.DateFormat.getTimeFormat(this.mApp.getApplicationContext());
		TimeZone timeZone = mCurrentPlace.getTimezone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		df.setTimeZone(timeZone);

		String arrow1 = "\u21d1";
		String arrow2 = "\u21d3";

		// Sequence of moon rise and set can change during the day
		// so check which event appears first
		String result = (insertBlankAfterArrow ? "%s %s" : "%s <center></center>%s");
		// With insertBlankAfterArrow the two entries are joined by a space; otherwise by the
		// literal "<center></center>" text.
		Calendar calMoonrise = convert2Calendar(mCalculator.moonrise());
		Calendar calMoonset = convert2Calendar(mCalculator.moonset());
		String strMoonrise = arrow1 + TimeFormatter.formatTime(df, mCalculator.moonriseValid(), calMoonrise);
		String strMoonset = arrow2 + TimeFormatter.formatTime(df, mCalculator.moonsetValid(), calMoonset);
		// The order comes from the converted calendars whatever the valid flags say.
		if (calMoonrise.before(calMoonset)) {
			return String.format(Locale.getDefault(), result, strMoonrise, strMoonset);
		}
		else {
			return String.format(Locale.getDefault(), result, strMoonset, strMoonrise);
		}
	}

	/**
	 * Sunrise comes first here. When insertBlankAfterArrow is true the separator argument is not
	 * used and a space joins the two times, so getTweetSun's "\n" has no effect.
	 */
	private String getMessageSunRiseSet(boolean insertBlankAfterArrow, String separator) {
		DateFormat df = android.text.format.DateFormat.getTimeFormat(this.mApp.getApplicationContext());
		TimeZone timeZone = mCurrentPlace.getTimezone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		df.setTimeZone(timeZone);

		String arrow1 = "\u21d1";
		String arrow2 = "\u21d3";
		String result = insertBlankAfterArrow ? arrow1 + "%s " + arrow2 + "%s" : arrow1 + "%s " + separator + arrow2 + "%s";
		return String.format(Locale.getDefault(), result,
				TimeFormatter.formatTime(df, mCalculator.sunriseValid(), convert2Calendar(mCalculator.sunrise())),
				TimeFormatter.formatTime(df, mCalculator.sunsetValid(), convert2Calendar(mCalculator.sunset())));
	}

	private int getMonth() {
		return mCurrentDate.get(Calendar.MONTH);
	}

	public double getMoonPhasePercent() {
		return mMoonPhasePercent;
	}

	/**
	 * Labels follow the hemisphere: in the south the March equinox is labelled fall and the June
	 * solstice winter. Calling calcSeasons also refreshes mSpring to mWinter.
	 */
	private String getSeasons(String separator) {
		String seasonNames[] = new String[4];
		if (northernHemisphere()) {
			seasonNames[0] = mApp.getApplicationContext().getString(R.string.springShort);
			seasonNames[1] = mApp.getApplicationContext().getString(R.string.summerShort);
			seasonNames[2] = mApp.getApplicationContext().getString(R.string.fallShort);
			seasonNames[3] = mApp.getApplicationContext().getString(R.string.winterShort);
		} else {
			seasonNames[0] = mApp.getApplicationContext().getString(R.string.fallShort);
			seasonNames[1] = mApp.getApplicationContext().getString(R.string.winterShort);
			seasonNames[2] = mApp.getApplicationContext().getString(R.string.springShort);
			seasonNames[3] = mApp.getApplicationContext().getString(R.string.summerShort);
		}
		calcSeasons(getCurrentDate());

		return String.format(Locale.getDefault(), "%s: %s%s%s: %s%s%s: %s%s%s: %s", seasonNames[0], getSpring(), separator,
				seasonNames[1], getSummer(), separator,
				seasonNames[2], getFall(), separator,
				seasonNames[3], getWinter());

	}

	/**
	 * Falls back from the place name to "city, state, country" and then to the formatted
	 * coordinates, so an unnamed place still gets a label.
	 */
	private String getTweetLocation() {
		String location = mCurrentPlace.getName();
		if (location.length() <= 0) {
			location = getFormattedCurrentLocation();
		}
		if (location.length() == 0) {
			location = getFormattedCurrentLatLon();
		}

		return location;
	}

	private int getYear() {
		return mCurrentDate.get(Calendar.YEAR);
	}

	/**
	 * False until initLocationProviders has found the provider, whatever the device setting.
	 */
	private boolean isGPSProviderEnabled() {
		return mGPSProvider != null && mLocationManager.isProviderEnabled(mGPSProvider.getName());
	}

	private boolean isNetworkProviderEnabled() {
		return mNetworkProvider != null && mLocationManager.isProviderEnabled(mNetworkProvider.getName());
	}

	/**
	 * Either provider is enough to count as enabled.
	 */
	private boolean isPositioningEnabled() {
		return this.isGPSProviderEnabled() || this.isNetworkProviderEnabled();
	}

	/**
	 * Restores what save() writes and returns true only if a stored current place with nonzero
	 * coordinates was set. Any exception ends the restore where it happened and leaves later
	 * fields at their earlier values.
	 */
	private boolean loadPreferences(SharedPreferences sharedData) {
		boolean placeFound = false;

		try
		{
			if (SunFactsApp.DO_LOG) {
				FileLog.i(TAG, "loadPreferences");
			}

			int storedPrefsVersion = sharedData.getInt(PREFS_VERSION, 0);
			// A missing version reads as 0, so the first launch takes this path as well: it clears
			// the file, sets defaults and returns false without restoring a place.
			if (storedPrefsVersion != prefsVersion) {
				// If preferences do not exist or an older version use defaults
				// instead of restoring
				SharedPreferences.Editor editorSharedData = sharedData.edit();
				editorSharedData.clear();
				editorSharedData.apply();
				// Widget defaults: dark-blue background, white text, transparency level 255, no
				// transparent background.
				mWidgetLook = new WidgetLook(WidgetLook.BackgroundColor.BG_COLOR_DARK_BLUE, Color.WHITE, 255, false);
				mGeoCoordFormat = GeoCoordinateFormatter.Format.DMS;
				mEotFormat = EOTFormat.MS;
				mDistUnit = this.getDefaultDistUnit();
				mNotifyUserOfMissingPlayServices = true;
				mUseDarkTheme = false;
				mMapZoomLevel = 14.0f;
				// These setters also set mDirty, like the explicit assignment below.
				setShowDottedLines(true);
				setShowTimeOffsets(true);
				mStartPage = StartPage.Overview;
				mDirty = true;
				return placeFound;
			}

			// Reinitialize the city database if the app version changed
			int currentVersionCode = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode;
			boolean bInvalidate = currentVersionCode != sharedData.getInt(VERSION_CODE, 0);
			if (bInvalidate) {
				CityDatabase cityDatabase = new CityDatabase(this.mApp.getApplicationContext());
				cityDatabase.init(true);
				mDirty = true;
			}
			mSelectedFavorite = sharedData.getInt(SELECTED_FAVORITE, -1);
			// Defaults to true, so a file without the flag gets the zones of all its places
			// recomputed.
			mMustUpdatePlaceTimezone = sharedData.getBoolean(UPDATE_PLACE_TIMEZONE, true);
			mIsProVersion = sharedData.getBoolean(PRO_VERSION, false);

			try
			{
				// Restore recent places
				{
					// Recents are stored under the keys "0", "1", … and read until the first empty
					// or missing key, so a gap ends the list.
					int iPlace = 0;
					boolean eof = false;
					while (!eof) {
						eof = true;
						try
						{
							String sPlace = sharedData.getString(Integer.toString(iPlace), "");
							if (sPlace.length() > 0) {
								eof = false;
							}
							if (!eof) {
								Place place = (Place)Base64.decodeToObject(sPlace);
								// Recents also get a zone computed when their stored zone is
								// missing; favorites below do only when the flag is set.
								if (mMustUpdatePlaceTimezone || place.getTimezone() == null)
								{
									updateTimeZone(place);
								}
								mRecentPlaces.add(place);
								++iPlace;
							}
						}
						catch (Exception ex)
						{
							// A decode failure ends the recents scan and drops that entry and all
							// that follow it.
							FileLog.e(TAG, "Failed to load recents: " + ex.getMessage());
							break;
						}
					}
				}

				// Restore favorites
				{
					// Favorites are read by count under "FAV0" to "FAV<count-1>"; an empty or
					// undecodable entry is skipped and the scan goes on.
					int favCount = sharedData.getInt(FAVORITE_COUNT, -1);
					if (favCount > 0) {
						int iPlace = 0;
						while (iPlace < favCount) {
							String sPlace = sharedData.getString("FAV" + Integer.toString(iPlace), "");
							if (sPlace.length() > 0) {
								try
								{
									Place place = (Place)Base64.decodeToObject(sPlace);
									if (mMustUpdatePlaceTimezone)
									{
										updateTimeZone(place);
									}
									mFavoritePlaces.add(place);
								}
								catch (Exception ex)
								{
									FileLog.e(TAG, "Failed to load favorite place: " + ex.getMessage());
								}
							}

							++iPlace;
						}
					}
				}

				// Restore current place
				{
					// A place with a latitude or longitude of exactly 0.0 counts as unset and is
					// not restored, the same rule hasValidPosition uses.
					String sPlace = sharedData.getString(CURRENT_PLACE, "");
					if (sPlace.length() > 0) {
						Place place = new Place((Place)Base64.decodeToObject(sPlace));
						if (place.getLatitude() != 0.0 && place.getLongitude() != 0.0) {
							if (mMustUpdatePlaceTimezone)
							{
								updateTimeZone(place);
							}
							// setPlace neither saves nor broadcasts here because
							// mLoadingPreferences is set during load.
							setPlace(new Place(place));
							placeFound = true;
						}
					}

					// Cleared after the current place, so the next save writes false and later
					// loads keep the stored zones.
					mMustUpdatePlaceTimezone = false;
				}
			}
			catch (NumberFormatException ex)
			{
				if (SunFactsApp.DO_LOG) {
					FileLog.e(TAG, String.format(Locale.getDefault(), "NumberFormatException in restorePreferences() - %s", ex.getMessage()));
				}
			}

			// Missing codes read as -1, which decode to DMS, MS, Overview and UNKNOWN; the
			// distance unit instead falls back to the locale default.
			mGeoCoordFormat = toGeoCoordFormat(sharedData.getInt(GEOCOORD_FORMAT, -1));
			mEotFormat = toEotFormat(sharedData.getInt(EOT_FORMAT, -1));
			mDistUnit = toDistFormat(sharedData.getInt(DIST_FORMAT, -1));
			mMapZoomLevel = sharedData.getFloat(MAP_ZOOM_LEVEL, 14.0f);
			mNotifyUserOfMissingPlayServices = sharedData.getBoolean(NOTIFY_USER_OF_MISSING_PLAY_SERVICES, true);
			mUseDarkTheme = sharedData.getBoolean(DARK_THEME, false);
			mShowDottedLines = sharedData.getBoolean(SHOW_DOTTED_LINES, true);
			mShowTimeOffsets = sharedData.getBoolean(SHOW_TIME_OFFSETS, true);
			mStartPage = toStartPage(sharedData.getInt(START_PAGE, -1));
			// A missing source becomes UNKNOWN and is resolved later in load().
			mCurrentLocationSource = toLocationSource(sharedData.getInt(LOCATION_SOURCE, -1));

			// Default place
			if (!placeFound) {
				// Without a stored current place, a valid selected favorite wins when the source
				// is the favorites list; otherwise the newest recent place is used; when neither
				// applies the current place is left as it was.
				if (mCurrentLocationSource == LocationSource.LOCATION_PLACES && mSelectedFavorite != -1 && mFavoritePlaces.size() > mSelectedFavorite) {
					setPlace(new Place(mFavoritePlaces.get(mSelectedFavorite)));
				}
				else if (mRecentPlaces.size() > 0) {
					setPlace(new Place(mRecentPlaces.get(mRecentPlaces.size() - 1))); // Use most recent place
				}
			}

			// Defaults of 0 mean no earlier fix; startGPS may then put the place at 0,0, which
			// hasValidPosition rejects.
			mLastGPSLatitude = sharedData.getFloat(LAST_GPS_LATITUDE, 0.0f);
			mLastGPSLongitude = sharedData.getFloat(LAST_GPS_LONGITUDE, 0.0f);
			mLastGPSUpdate = sharedData.getLong(LAST_GPS_UPDATE, 0);

			// Each time the model is loaded, check if old data widget data has to be removed
			String oldWidgetLookData = sharedData.getString(WIDGET_LOOK, "");
			// WIDGET_LOOK is an older key: when present it is deleted, not converted.
			if (oldWidgetLookData != null && oldWidgetLookData.length() > 0) {
				// Remove old widget look data
				SharedPreferences.Editor editorSharedData = sharedData.edit();
				editorSharedData.remove(WIDGET_LOOK);
				editorSharedData.apply();
			}

			// Restore widget look of all widgets
			WidgetLook.BackgroundColor bgColor = WidgetLook.BackgroundColor.get(sharedData.getInt(WIDGET_BG_COLOR, WidgetLook.BackgroundColor.BG_COLOR_UNDEF.getValue()));
			// BG_COLOR_UNDEF means the newer key is absent; the older drawable id, defaulting to
			// the dark-blue drawable, is mapped to a color instead.
			if (bgColor == WidgetLook.BackgroundColor.BG_COLOR_UNDEF) {
				// If color not set, we migrate from the old color resource id
				bgColor = WidgetLook.backgroundResourceId2BackgroundColor(sharedData.getInt(WIDGET_BG, R.drawable.dark_blue_background));
			}

			int textColor = sharedData.getInt(WIDGET_TEXT_COLOR, Color.WHITE);
			boolean transparentBackground = sharedData.getBoolean(WIDGET_TRANSPARENT_BG, false);
			int transparencyLevel = sharedData.getInt(WIDGET_TRANSPARENCY_LEVEL, 255);
			mWidgetLook = new WidgetLook(bgColor, textColor, transparencyLevel, transparentBackground);

			return placeFound;
		}
		catch (Exception ex)
		{
			if (SunFactsApp.DO_LOG) {
				FileLog.e(TAG, String.format(Locale.getDefault(), "exception in loadPreferences() - %s", ex.getMessage()));
			}
		}

		// Reached only through the outer catch, with placeFound showing how far the restore got.
		return placeFound;
	}

	/**
	 * -1, 1 and unknown codes all give MS.
	 */
	private static EOTFormat toEotFormat(int iEotFormat) {
		EOTFormat eotFormat;

		switch (iEotFormat) {
		case -1:
			eotFormat = EOTFormat.MS;
			break;
		case 0:
			eotFormat = EOTFormat.Dec;
			break;
		case 1:
		default:
			eotFormat = EOTFormat.MS;
			break;
		}

		return eotFormat;
	}

	/**
	 * Public so other code can decode stored values; -1 and unknown codes give DMS.
	 */
	public static GeoCoordinateFormatter.Format toGeoCoordFormat(int iCoordFormat) {
		GeoCoordinateFormatter.Format geoCoordFormat;

		switch (iCoordFormat) {
		case -1:
			geoCoordFormat = GeoCoordinateFormatter.Format.DMS;
			break;
		case 0:
			geoCoordFormat = GeoCoordinateFormatter.Format.DMS;
			break;
		case 1:
			geoCoordFormat = GeoCoordinateFormatter.Format.MinDec;
			break;
		case 2:
			geoCoordFormat = GeoCoordinateFormatter.Format.DegDec;
			break;
		case 3:
			geoCoordFormat = GeoCoordinateFormatter.Format.MGRS;
			break;
		case 4:
			geoCoordFormat = GeoCoordinateFormatter.Format.UTM;
			break;
		default:
			geoCoordFormat = GeoCoordinateFormatter.Format.DMS;
			break;
		}

		return geoCoordFormat;
	}

	/**
	 * Inverse of fromLocationSource; any value outside 0 to 4 gives UNKNOWN.
	 */
	private static LocationSource toLocationSource(int iSrc) {
		LocationSource src;

		switch (iSrc) {

			case -1:
				src = LocationSource.UNKNOWN;
				break;
			case 0:
				src = LocationSource.CITY_SELECTOR;
				break;
			case 1:
				src = LocationSource.GPS_RECEIVER;
				break;
			case 2:
				src = LocationSource.LOCATION_COORDS;
				break;
			case 3:
				src = LocationSource.LOCATION_HISTORY;
				break;
			case 4:
				src = LocationSource.LOCATION_PLACES;
				break;
			default:
				src = LocationSource.UNKNOWN;
				break;
		}

		return src;
	}

	/**
	 * Inverse of fromStartPage; -1 and out-of-range values give Overview.
	 */
	private static StartPage toStartPage(int iSrc) {
		StartPage src;

		switch (iSrc) {
		case -1:
			src = StartPage.Overview;
			break;
		case 0:
			src = StartPage.Overview;
			break;
		case 1:
			src = StartPage.Map;
			break;
		case 2:
			src = StartPage.Sun;
			break;
		case 3:
			src = StartPage.Moon;
			break;
		case 4:
			src = StartPage.Places;
			break;
		case 5:
			src = StartPage.LastPage;
			break;
		default:
			src = StartPage.Overview;
			break;
		}

		return src;
	}

	// Convert a julian date into a UTC calendar
	private Calendar seasonDate2CalendarUTC(double seasonDate) {
		// Julian-date-to-calendar conversion with a Gregorian correction. The fraction F becomes
		// hours, and minutes round the fractional hour with a carry. Example: F = 0.4999 gives
		// 11.9976 hours, whose fraction gives round(59.856) = 60 minutes, so minutes become 0,
		// hours 12.9976, and the time is 12:00.
		double D, I, F, A, C, G, DF, E;

		D = seasonDate + 0.5;
		I = Math.floor(D);
		F = D - I;

		A = Math.floor((I - 1867216.25) / 36524.25);
		C = I + A - Math.floor(A / 4.0) + 1525.0;
		G = Math.floor((C - 122.1) / 365.25);
		DF = C - (365.0 * G + Math.floor(G / 4.0));
		E = Math.floor(DF / 30.6001);

		double day = Math.floor(DF + 0.5) - Math.floor(30.6001 * E);

		// E of 14 or 15 gives month 1 or 2; months from 3 on subtract one more from the year
		// through the floor term, e.g. month 3 gives floor(10/10) = 1.
		double month = E - 1.0 - 12.0 * Math.floor(E / 14.0);
		double year = G - 4715.0 - Math.floor((7.0 + month) / 10.0);
		double hours = F * 24;

		double minutes = Math.floor(Math.round((Math.abs(hours) - Math.floor(Math.abs(hours))) * 60));
		if (minutes == 60) {
			minutes = 0;
			hours += 1;
		}

		// The zone is set before the fields, so they are taken as UTC.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.YEAR, (int)year);
		calendar.set(Calendar.MONTH, (int)month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, (int)day);
		calendar.set(Calendar.HOUR_OF_DAY, (int)hours);
		calendar.set(Calendar.MINUTE, (int)minutes);
		calendar.set(Calendar.SECOND, 0);

		return calendar;
	}

	/**
	 * Recomputed after each change to mCurrentTimeUTC.
	 */
	private void setTimeChanged() {
		mTimeChanged = !Helpers.isNow(mCurrentTimeUTC);
	}

	/**
	 * Ignored while a check is pending, so repeated calls neither postpone nor duplicate it; the
	 * delay is seconds times 1000 milliseconds.
	 */
	private void startPositionCheckTimer(int seconds)
	{
		if (!mPositionCheckTimerActive)
		{
			if (SunFactsApp.DO_LOG) {
				FileLog.i(TAG, "startPositionCheckTimer()");
			}

			mPositionCheckHandler.removeCallbacks(mPositionCheckTimeTask);
			mPositionCheckHandler.postDelayed(mPositionCheckTimeTask, seconds * 1000);
			mPositionCheckTimerActive = true;
		}
	}

	/**
	 * removeUpdates can throw SecurityException when the location permission was withdrawn;
	 * mStartedGPS is cleared either way.
	 */
	private void stopGPS() {
		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel::stopGPS");
		}

		if (mStartedGPS) {
			try
			{
				mLocationManager.removeUpdates(this);
			}
			catch (SecurityException ex)
			{
				FileLog.e(TAG, "Failed to stop GPS: " + ex.getMessage());
			}
			mStartedGPS = false;
		}
	}

	/**
	 * Cancels a pending check; a dialog already on screen stays open.
	 */
	private void stopPositionCheckTimer()
	{
		mPositionCheckHandler.removeCallbacks(mPositionCheckTimeTask);
		mPositionCheckTimerActive = false;
	}

	/**
	 * Not static because -1 falls back to the locale default; unknown codes give miles, unlike the
	 * other decoders, which fall back to their first default.
	 */
	private DistUnit toDistFormat(int iDistFormat) {
		DistUnit distFormat;

		switch (iDistFormat) {
			case -1:
				distFormat = getDefaultDistUnit();
				break;
			case 0:
				distFormat = DistUnit.KM;
				break;
			case 1:
				distFormat = DistUnit.MI;
				break;
			default:
				distFormat = DistUnit.MI;
				break;
		}
		return distFormat;
	}

	/**
	 * Strips leading whitespace, such as the padding the long day-length form puts before a
	 * one-digit hour.
	 */
	private String trimLeft(String s) {
		return s.replaceAll("^\\s+", "");
	}

	/**
	 * Computes the noon sun altitude on the 21st of June in the north or December in the south, at
	 * noon UTC of the current year, taking transit as the midpoint of rise and set. Within 23.5
	 * degrees of the equator the value is set to 90 instead.
	 */
	private void updateMaxValues() {
		double lat = mCurrentPlace.getLatitude();
		double lon = mCurrentPlace.getLongitude();

		Calendar cal = Calendar.getInstance(mTimeZoneUTC);
		cal.set(Calendar.YEAR, mCurrentDate.get(Calendar.YEAR));
		cal.set(Calendar.DAY_OF_MONTH, 21);
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if (lat < 0.0) { // Calc for December
			cal.set(Calendar.MONTH, 11);
		}
		else { // Calc for June
			cal.set(Calendar.MONTH, 5);
		}

		// Get sunrise and sunset times
		CelestialObjectRiseSet rsData = mCelestialCalculator.calcSunRiseSet(cal, lat, lon);
		// Example: rise at 3.8 and set at 20.2 hours give a transit of 12.0 hours, which
		// convert2Calendar turns into 12:00 UTC on that day.
		double sunTransit = (rsData.rise + rsData.set) / 2.0;

		//Calculate altitude of the sun at transit in summer
		Calendar date = convert2Calendar(cal, sunTransit);
		CelestialObjectPosition sunData = mCelestialCalculator.calcSunCelestialObjectPosition(date, lat, lon);
		mMaxSunAltitude = (lat < 23.5 && lat > -23.5) ? 90.0 : sunData.altitude;
	}

	/**
	 * Enables both moon widget providers for the pro version and disables them otherwise;
	 * DONT_KILL_APP keeps the running process alive while the component state changes.
	 */
	private void updateWidgetState() {
		PackageManager packageManager = this.mApp.getPackageManager();
		if (packageManager != null) {
			int state;
			if (this.isProVersion()) {
				state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			} else {
				state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			}
			// If not pro version, disable so-called premium widgets
			packageManager.setComponentEnabledSetting(
					new ComponentName(this.mApp, MoonBasicWidgetProvider.class),
					state,
					PackageManager.DONT_KILL_APP);
			packageManager.setComponentEnabledSetting(
					new ComponentName(this.mApp, MoonDetailsWidgetProvider.class),
					state,
					PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Returns during loading or without a context. Otherwise it saves first, so pending changes
	 * are in the preferences before the app's own update broadcast and the generic widget update
	 * action go out.
	 */
	private void updateWidgets(Context context) {
		if (mLoadingPreferences || context == null) {
			return;
		}

		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "updateWidgets");
		}

		save();

		Intent intent = new Intent("com.welbelia.sunfacts.UPDATE_WIDGET");
		context.sendBroadcast(intent);

		intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intent);
	}

	/**
	 * Moves the date without touching mCurrentTimeUTC; observers receive the model's own calendar
	 * object as argument.
	 */
	public void addDayToCurrentDate(int delta) {
		mCurrentDate.add(Calendar.DAY_OF_YEAR, delta);
		setChanged();
		notifyObservers(mCurrentDate);
	}

	/**
	 * Shifts the viewed time and, when that changes the day in the place's zone, shifts the date
	 * too. Example: 23:50 plus 15 minutes gives 00:05 on the next day of the year, so the date
	 * moves forward by one.
	 */
	public void addMinuteToCurrentTime(int delta) {
		Calendar calendar = utc2selectedTz(mCurrentTimeUTC);
		int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.MINUTE, delta);
		int newDay = calendar.get(Calendar.DAY_OF_YEAR);
		// A change of day moves the date by exactly one day, whatever the size of delta.
		if (currentDay != newDay) {
			addDayToCurrentDate(delta > 0 ? 1 : -1);
		}

		mCurrentTimeUTC.add(Calendar.MINUTE, delta);
		setTimeChanged();
		setChanged();
		notifyObservers(mCurrentTimeUTC);
	}

	/**
	 * Inserts before the first favorite whose name sorts after the new one, which keeps the list
	 * sorted, and returns that index. Example: with A and C listed and B added, C compares greater
	 * at position 1, so B goes to index 1. Equal names go after the existing ones, and duplicates
	 * are accepted.
	 */
	public int addPlace(Place place) {
		int position = 0;
		String placeName = place.getName();
		boolean inserted = false;
		// The for-each adds to the list, which works only because the loop breaks right after.
		for (Place scan : mFavoritePlaces) {
			if (mCollator.compare(scan.getName(), placeName) > 0) {
				mFavoritePlaces.add(position, place);
				inserted = true;
				break;
			}
			++position;
		}
		if (!inserted) {
			mFavoritePlaces.add(position, place);
		}

		mDirty = true;
		save();
		return position;
	}

	/**
	 * Picks the latest solstice before mCurrentDate: this year's December one, otherwise this
	 * year's June one, otherwise last year's December one.
	 */
	public Solstice calcLastSolstice() {
		int year = mCurrentDate.get(Calendar.YEAR);
		Calendar solsticeDate = seasonDate2CalendarUTC(CelestialSeasons.calcDecemberSolstice(year));
		boolean decemberSolstice = true;
		// before() compares instants, so a solstice later on the same day does not yet count as
		// past.
		if (!solsticeDate.before(mCurrentDate)) {
			solsticeDate = seasonDate2CalendarUTC(CelestialSeasons.calcJuneSolstice(year));
			if (solsticeDate.before(mCurrentDate)) {
				decemberSolstice = false;
			}
			else {
				solsticeDate = seasonDate2CalendarUTC(CelestialSeasons.calcDecemberSolstice(year - 1));
			}
		}

		// On the northern hemisphere the December solstice is the winter solstice, on the southern the June solstice
		boolean winterSolstice = northernHemisphere() ? decemberSolstice : !decemberSolstice;
		return new Solstice(solsticeDate, winterSolstice);
	}

	/**
	 * Picks the first solstice after mCurrentDate: this year's June one unless already reached,
	 * then this year's December one, then next year's June one.
	 */
	public Solstice calcNextSolstice() {
		int year = mCurrentDate.get(Calendar.YEAR);
		Calendar solstice = seasonDate2CalendarUTC(CelestialSeasons.calcJuneSolstice(year));
		boolean decemberSolstice = false;
		if (!mCurrentDate.before(solstice)) {
			solstice = seasonDate2CalendarUTC(CelestialSeasons.calcDecemberSolstice(year));
			if (mCurrentDate.before(solstice)) {
				decemberSolstice = true;
			}
			else {
				solstice = seasonDate2CalendarUTC(CelestialSeasons.calcJuneSolstice(year + 1));
			}
		}

		// On the northern hemisphere the December solstice is the winter solstice, on the southern the June solstice
		boolean winterSolstice = northernHemisphere() ? decemberSolstice : !decemberSolstice;
		return new Solstice(solstice, winterSolstice);
	}

	/**
	 * Formats the year's four equinox and solstice instants in the place's zone; the fields hold
	 * March, June, September and December in that order whatever the hemisphere.
	 */
	public void calcSeasons(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);

		mSpring = formatSeason(CelestialSeasons.calcMarchEquinox(year));
		mSummer = formatSeason(CelestialSeasons.calcJuneSolstice(year));
		mFall = formatSeason(CelestialSeasons.calcSeptemberEquinox(year));
		mWinter = formatSeason(CelestialSeasons.calcDecemberSolstice(year));
	}

	/**
	 * Returns true at once if a provider already exists. Otherwise, with either permission
	 * missing, it asks for fine location and returns false; the answer reaches the activity under
	 * PERMISSION_REQUEST_LOCATION, and the providers stay null until initLocationProviders runs.
	 */
	public boolean checkAndInitLocationServices(Activity activity) {
		boolean result = true;
		if (mGPSProvider == null && mNetworkProvider == null) {
			// Check for permission to get the current position
			boolean requestPermissions = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
			if (requestPermissions) {
				// Ask for permission to get current position.
				ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
				result = false;
			} else {
				result = initLocationProviders();
			}
		}

		return result;
	}

	/**
	 * Same check without prompting: both permissions have to be granted, otherwise false.
	 */
	public boolean checkLocationServices(Activity activity) {
		boolean result = true;
		if (mGPSProvider == null && mNetworkProvider == null) {
			// Check for permission to get the current position without requesting it
			boolean hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			if (hasPermission) {
				result = initLocationProviders();
			} else {
				result = false;
			}
		}

		return result;
	}

	// Convert time of day stored as hours into a UTC date on the day of the given date
	public Calendar convert2Calendar(Calendar date, double time) {
		// Puts an hour value on the given date's day in UTC, rounded to the minute. Example:
		// 6.9975 hours gives 59.85 minutes, at least 59.5, so hour becomes 7 and -0.15 minutes
		// truncates to 0, giving 07:00. Negative values are not moved to the previous day here,
		// and an hour of 24 rolls over through the lenient calendar.
		int hour = (int)time;
		double minute = (time - hour) * 60.0;
		if (minute >= 59.5) {
			hour++;
			minute -= 60.0;
		}

		// Cloned so the caller's calendar is untouched; changing the zone keeps the instant, so
		// the day used is the UTC day of that instant.
		Calendar calendar = (Calendar)date.clone();
		calendar.setTimeZone(mTimeZoneUTC);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, (int)minute);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	/**
	 * Computes one place's rise and set times and moon phase for mCurrentDate into calcResult. It
	 * reuses mCalculator, so helpers that read mCalculator afterwards see this place's values.
	 */
	public void doCalc(Place place, CalcResult calcResult) {
		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel::doCalc() for place:" + place.getName());
		}

		// Determine UTC offset for place
		double utcDiff = TimeFormatter.getUTCDiff(place, mCurrentDate);
		// The UTC offset of the place's zone on that date is passed along, so the calculator's
		// hour results fit the place's own clock.
		mCalculator.calc(place.getLatitude(), place.getLongitude(), mCurrentDate, utcDiff);

		// Format result
		DateFormat df = android.text.format.DateFormat.getTimeFormat(this.mApp.getApplicationContext());
		TimeZone timeZone = place.getTimezone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		df.setTimeZone(timeZone);
		Calendar calMoonrise = convert2Calendar(mCalculator.moonrise());
		Calendar calMoonset = convert2Calendar(mCalculator.moonset());
		calcResult.sunrise = TimeFormatter.formatTime(df, mCalculator.sunriseValid(), convert2Calendar(mCalculator.sunrise()));
		calcResult.sunset = TimeFormatter.formatTime(df, mCalculator.sunsetValid(), convert2Calendar(mCalculator.sunset()));
		calcResult.moonrise = TimeFormatter.formatTime(df, mCalculator.moonriseValid(), calMoonrise);
		calcResult.moonset = TimeFormatter.formatTime(df, mCalculator.moonsetValid(), calMoonset);
		calcResult.moonphaseIdx = mCalculator.moonphaseIdx();
		calcResult.moonPercentage = mCalculator.moonPercentage();
		calcResult.moonAge = mCalculator.moonAge();
		// An event that does not happen is replaced by the present moment before comparing, so the
		// order flag gets a value when only one event occurs.
		Calendar moonriseOrNow = !mCalculator.moonriseValid() ? Calendar.getInstance() : calMoonrise;
		Calendar moonsetOrNow = !mCalculator.moonsetValid() ? Calendar.getInstance() : calMoonset;
		calcResult.moonriseBeforeMoonset = moonriseOrNow.before(moonsetOrNow);
	}

	/**
	 * Fills one row of the monthly moon table at the current place using mMonthCalculator. "-"
	 * marks azimuths of events that do not happen, and visibilityAge joins distance, age in days
	 * with one decimal and phase percent with slashes. The phase name comes from mParentActivity,
	 * so load() must have run.
	 */
	public void doCalcMoon(Calendar date, CalcMoonResult calcResult) {
		double lat = mCurrentPlace.getLatitude();
		double lon = mCurrentPlace.getLongitude();

		// The date is converted to the place's zone first; the calculator receives both the zoned
		// calendar and the original.
		Calendar currentSelectedTZ = local2selectedTz(date);

		// Determine UTC offset for place
		double utcDiff = TimeFormatter.getUTCDiff(mCurrentPlace, currentSelectedTZ);
		mMonthCalculator.calc(lat, lon, currentSelectedTZ, date, utcDiff);

		// Format result
		DateFormat df = android.text.format.DateFormat.getTimeFormat(this.mApp.getApplicationContext());
		TimeZone timeZone = mCurrentPlace.getTimezone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		df.setTimeZone(timeZone);
		Calendar calMoonrise = convert2Calendar(date, mMonthCalculator.moonrise());
		Calendar calMoonset = convert2Calendar(date, mMonthCalculator.moonset());
		calcResult.moonrise = TimeFormatter.formatTime(df, mMonthCalculator.moonriseValid(), calMoonrise);
		calcResult.moonset = TimeFormatter.formatTime(df, mMonthCalculator.moonsetValid(), calMoonset);
		String emptyValue = "-";
		calcResult.moonriseAzimuth = mMonthCalculator.moonriseValid() ?
				formatDegrees(mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(calMoonrise), lat, lon).azimuth) :
				emptyValue;
		calcResult.moonsetAzimuth = mMonthCalculator.moonsetValid() ?
				formatDegrees(mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(calMoonset), lat, lon).azimuth) :
				emptyValue;
		int moonPhaseIdx = mMonthCalculator.moonphaseIdx();
		double moonPercentage = mMonthCalculator.moonPercentage();
		double moonAge = mMonthCalculator.moonAge();
		calcResult.phase = mParentActivity.getString(Convert.moonPhaseIdx2StringResId(moonPhaseIdx, false));
		calcResult.visibilityAge = String.format(Locale.getDefault(), "%s/%.1fd/%s", formatDistance(mMonthCalculator.moonDistance()),
			moonAge, formatMoonPhasePercent(moonPercentage, moonPhaseIdx));
		calcResult.age = moonAge;
	}

	/**
	 * Fills one row of the monthly sun table at the current place using mMonthCalculator.
	 */
	public void doCalcSun(Calendar date, CalcSunResult calcResult) {
		double lat = mCurrentPlace.getLatitude();
		double lon = mCurrentPlace.getLongitude();

		// Determine UTC offset for place
		double utcDiff = TimeFormatter.getUTCDiff(mCurrentPlace, date);
		mMonthCalculator.calc(lat, lon, date, utcDiff);

		// Format result
		DateFormat df = android.text.format.DateFormat.getTimeFormat(this.mApp.getApplicationContext());
		TimeZone timeZone = mCurrentPlace.getTimezone();
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		df.setTimeZone(timeZone);
		Calendar calendarSunrise = convert2Calendar(date, mMonthCalculator.sunrise());
		Calendar calendarSunset = convert2Calendar(date, mMonthCalculator.sunset());
		Calendar calendarSunnoon = convert2Calendar(date, mMonthCalculator.sunnoon());
		calcResult.sunrise = TimeFormatter.formatTime(df, mMonthCalculator.sunriseValid(), calendarSunrise);
		calcResult.sunset = TimeFormatter.formatTime(df, mMonthCalculator.sunsetValid(), calendarSunset);
		calcResult.noon = TimeFormatter.formatTime(df, mMonthCalculator.sunnoonValid(), calendarSunnoon);
		calcResult.dayLength = getDayLengthString(mMonthCalculator.sunDayLength(), false);
		// Azimuths and noon altitude come from the converted times without checking the valid
		// flags, unlike the moon row.
		calcResult.sunriseAzimuth = formatDegrees(mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(calendarSunrise), lat, lon).azimuth);
		calcResult.noonAltitude = formatDegrees(mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(calendarSunnoon), lat, lon).altitude);
		calcResult.sunsetAzimuth = formatDegrees(mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(calendarSunset), lat, lon).azimuth);
	}

	public Calendar getAstronomicalTwilightEnd() {
		return mAstronomicalTwilightEnd;
	}

	public Calendar getAstronomicalTwilightStart() {
		return mAstronomicalTwilightStart;
	}

	public Calendar getCivilTwilightEnd() {
		return mCivilTwilightEnd;
	}

	public Calendar getCivilTwilightStart() {
		return mCivilTwilightStart;
	}

	public Calendar getCurrentDate() {
		return mCurrentDate;
	}

	public Calendar getCurrentFullMoon() {
		return mCurrentFullMoonDate;
	}

	public LocationSource getCurrentLocationSource() {
		return mCurrentLocationSource;
	}

	public Calendar getCurrentNewMoon() {
		return mCurrentNewMoonDate;
	}

	public Calendar getCurrentTimeUTC() {
		return mCurrentTimeUTC;
	}

	/**
	 * Returns the device's zone, not the current place's zone.
	 */
	public TimeZone getCurrentTimezone() {
		return TimeZone.getDefault();
	}

	public String getDayLength() {
		return getDayLengthString(mDayLength, false);
	}

	public String getDayLengthDiffString() {
		return getDayLengthDiffString(mCurrentDate);
	}

	public DistUnit getDistUnit() {
		return mDistUnit;
	}

	public EOTFormat getEotFormat() {
		return mEotFormat;
	}

	/**
	 * MS splits the absolute value into whole minutes and rounded seconds and carries 60 seconds
	 * into a minute. Example: -3.9995 gives sign "-", 3 minutes and round(0.9995 × 60) = 60
	 * seconds, printed as "-4:00".
	 */
	public String getEquationOfTime() {
		String result;

		if (mEotFormat == EOTFormat.Dec) {
			result = String.format(Locale.getDefault(), "%.2f min", mEquationOfTime);
		}
		else { // MS
			String sign = "";
			if (mEquationOfTime < 0.0) {
				sign = "-";
			}
			// The cast truncates toward zero before abs, so negative values split the same way as
			// positive ones.
			int intMinutes = Math.abs((int)mEquationOfTime);
			double dMinutes = Math.abs(mEquationOfTime);
			dMinutes = dMinutes - intMinutes;
			long seconds = Math.round(dMinutes * 60);
			result = String.format(Locale.getDefault(), "%s%d:%02d", sign, intMinutes + seconds / 60, seconds % 60);
		}

		return result;
	}

	public String getFall() {
		return mFall;
	}

	/**
	 * Returns the live list; changes made through it do not set the dirty flag.
	 */
	public ArrayList<Place> getFavoritePlaces() {
		return mFavoritePlaces;
	}

	public String getFormattedCurrentLatLon() {
		return getFormattedLatLon(mCurrentPlace);
	}

	public String getFormattedCurrentLocation() {
		return getFormattedLocation(mCurrentPlace);
	}

	/**
	 * DMS, MinDec and DegDec print latitude and longitude separated by three spaces; MGRS and UTM
	 * convert to a grid reference, and an IllegalArgumentException from the converter gives the
	 * conversionError text.
	 */
	public String getFormattedLatLon(Place place) {
		String result = "";
		switch (mGeoCoordFormat) {
		case DMS: // Fall through intended
		case MinDec: // Fall through intended
		case DegDec:
			result = getFormattedCurrentLatitude(place) + "   " + getFormattedCurrentLongitude(place);
			break;
		case MGRS:
			try {
				GeoCoordinateConverter converter = new GeoCoordinateConverter();
				result = converter.latLon2MGRS(place.getLatitude(), place.getLongitude());
			}
			catch (IllegalArgumentException ex) {
				Context context = this.mApp.getApplicationContext();
				result = context.getString(R.string.conversionError);
			}
			break;
		case UTM:
			try {
				GeoCoordinateConverter converter = new GeoCoordinateConverter();
				result = converter.latLon2UTM(place.getLatitude(), place.getLongitude());
			}
			catch (IllegalArgumentException ex) {
				Context context = this.mApp.getApplicationContext();
				result = context.getString(R.string.conversionError);
			}
			break;
		}
		return result;
	}

	/**
	 * Joins city, state and country with commas. State and country are added only after a city,
	 * and a state equal to the city is left out, so city "X", state "X", country "Y" give "X, Y".
	 * Without a city the result is empty.
	 */
	public String getFormattedLocation(Place place)
	{
		String result = "";

		String city = place.getCity();
		if (city != null && city.length() > 0) {
			result += city;
		}

		String state = place.getState();
		if (state != null && state.length() > 0 && !state.equals(city)
		 && result.length() > 0) {
			result += ", " + state;
		}

		String country = place.getCountry();
		if (country != null && country.length() > 0
		 && result.length() > 0) {
			result += ", " + country;
		}

		return result;
	}

	public String getFormattedMoonPhasePercent() {
		return formatMoonPhasePercent(getMoonPhasePercent(), getMoonPhaseIdx());
	}

	public GeoCoordinateFormatter.Format getGeoCoordFormat() {
		return mGeoCoordFormat;
	}

	public GeoCoordinateFormatter getGeoCoordinatesFormatter() {
		return mGeoCoordFormatter;
	}

	/**
	 * Reads the "Overview" preferences directly instead of a model field, so it works before
	 * load().
	 */
	public int getLastTabIdx(Context context) {
		int retValue = 0;
		SharedPreferences tabStartData = context.getSharedPreferences("Overview", (Context.MODE_PRIVATE));
		if (tabStartData != null) {
			retValue = tabStartData.getInt(LAST_TAB_IDX, 0);
		}
		return retValue;
	}

	public LunarEclipseCalculator getLunarEclipseCalculator() {
		return mLunarEclipseCalculator;
	}

	public float getMapZoomLevel() {
		return mMapZoomLevel;
	}

	public double getMaxSunAltitude() {
		return mMaxSunAltitude;
	}

	public double getMoonAge() {
		return mMoonAge;
	}

	public String getMoonDeclination() {
		return formatDegrees(mMoonDeclination);
	}

	public String getMoonDistance() {
		return formatDistance(mMoonDistance);
	}

	public Calendar getMoonNoon() {
		return mMoonNoon;
	}

	public int getMoonPhaseIdx() {
		return mMoonPhaseIdx;
	}

	public String getMoonnoonAltitude() {
		return formatDegrees(mMoonnoonAltitude);
	}

	public Calendar getMoonrise() {
		return mMoonrise;
	}

	public String getMoonriseAzimuth() {
		return formatDegrees(mMoonriseAzimuth);
	}

	public double getMoonriseAzimuthValue() {
		return mMoonriseAzimuth;
	}

	public Calendar getMoonset() {
		return mMoonset;
	}

	public String getMoonsetAzimuth() {
		return formatDegrees(mMoonsetAzimuth);
	}

	public double getMoonsetAzimuthValue() {
		return mMoonsetAzimuth;
	}

	public Calendar getNauticalTwilightEnd() {
		return mNauticalTwilightEnd;
	}

	public Calendar getNauticalTwilightStart() {
		return mNauticalTwilightStart;
	}

	public Calendar getNextFullMoonDate() {
		return mNextFullMoonDate;
	}

	public Calendar getNextNewMoonDate() {
		return mNextNewMoonDate;
	}

	public Place getPlace() {
		return mCurrentPlace;
	}

	public boolean getShowDottedLines() {
		return mShowDottedLines;
	}

	public boolean getShowTimeOffsets() {
		return mShowTimeOffsets;
	}

	public SolarEclipseCalculator getSolarEclipseCalculator() {
		return mSolarEclipseCalculator;
	}

	public String getSpring() {
		return mSpring;
	}

	public StartPage getStartPage() {
		return mStartPage;
	}

	public String getSummer() {
		return mSummer;
	}

	public String getSunDeclination() {
		return formatDegrees(mSunDeclination);
	}

	public String getSunDistance() {
		return formatDistance(mSunDistance);
	}

	public Calendar getSunNoon() {
		return mSunNoon;
	}

	public String getSunnoonAltitude() {
		return formatDegrees(mSunnoonAltitude);
	}

	public String getSunnoonAzimuth() {
		return formatDegrees(mSunnoonAzimuth);
	}

	public double getSunnoonAzimuthValue() {
		return mSunnoonAzimuth;
	}

	public Calendar getSunrise() {
		return mSunrise;
	}

	public String getSunriseAzimuth() {
		return formatDegrees(mSunriseAzimuth);
	}

	public double getSunriseAzimuthValue() {
		return mSunriseAzimuth;
	}

	public Calendar getSunset() {
		return mSunset;
	}

	public String getSunsetAzimuth() {
		return formatDegrees(mSunsetAzimuth);
	}

	public double getSunsetAzimuthValue() {
		return mSunsetAzimuth;
	}

	/**
	 * The menu-key check needs mParentActivity; before load() the plain light theme is returned.
	 */
	public int getThemeId() {
		int themeId;
		if (!mUseDarkTheme) {
			// Devices with a hardware menu key get a special light theme
			themeId = (this.mParentActivity != null &&
			 ViewConfiguration.get(this.mParentActivity).hasPermanentMenuKey()) ?
			 R.style.LightAppThemeHWMenuButton :
			 R.style.LightAppTheme;
		}
		else {
			themeId = R.style.DarkAppTheme;
		}

		return themeId;
	}

	/**
	 * Location, date, the moon label with rise and set in time order, then the phase; the suffix
	 * is added only within 140 characters. The times come from the last calculation on
	 * mCalculator.
	 */
	public String getTweetMoon() {
		return appendPoweredBy(String.format(Locale.getDefault(), "%s\n%s\n%s: %s\n%s",
				getTweetLocation(),
				getMessageDate(),
				this.mApp.getApplicationContext().getString(R.string.moon),
				getMessageMoonRiseSet(true),
				getMessageMoonPhase()));
	}

	/**
	 * One season per line; calcSeasons runs as a side effect.
	 */
	public String getTweetSeasons() {
		return appendPoweredBy(String.format(Locale.getDefault(), "%s", getSeasons("\n")));
	}

	/**
	 * The day length uses the long form with its leading padding removed by trimLeft.
	 */
	public String getTweetSun() {
		return appendPoweredBy(String.format(Locale.getDefault(), "%s\n%s\n%s: %s (%s)",
				getTweetLocation(),
				getMessageDate(),
				this.mApp.getApplicationContext().getString(R.string.sun),
				getMessageSunRiseSet(true, "\n"),
				trimLeft(getDayLength())));
	}

	public WidgetLook getWidgetLook() {
		return mWidgetLook;
	}

	public String getWinter() {
		return mWinter;
	}

	public boolean hasStartedGPS() {
		return mStartedGPS;
	}

	/**
	 * A value of exactly 0.0 in either coordinate counts as no position.
	 */
	public boolean hasValidPosition()
	{
		return mCurrentPlace.getLatitude() != 0.0 && mCurrentPlace.getLongitude() != 0.0;
	}

	/**
	 * Must run before load and before any formatting, since it sets mApp, the zone finder, the
	 * coordinate formatter, the location manager and both eclipse calculators. It also reads the
	 * powered-by text.
	 */
	public void init(Application app) {
		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel init()");
		}

		this.mApp = app;

		// Add ZoneInfo handling
		this.mTimeZoneFinder = new TimeZoneFinder(this.mApp.getApplicationContext());

		this.mGeoCoordFormatter = new GeoCoordinateFormatter(this.mApp);

		mLocationManager = (LocationManager)this.mApp.getSystemService(Context.LOCATION_SERVICE);

		mLunarEclipseCalculator = new LunarEclipseCalculator(this.mApp.getApplicationContext());
		mLunarEclipseCalculator.init();

		mSolarEclipseCalculator = new SolarEclipseCalculator(this.mApp.getApplicationContext());
		mSolarEclipseCalculator.init();

		// Uses whatever place is current at this point; setPlace and onLocationChanged recompute
		// the value later.
		updateMaxValues();

		mPoweredBy = this.mApp.getString(R.string.poweredBy);
		mShowSunInfo = true;

		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel init() - done");
		}
	}

	/**
	 * Looks up the GPS and network providers separately, so a SecurityException for one does not
	 * stop the other; true when at least one was found, even if it is switched off.
	 */
	public boolean initLocationProviders()
	{
		boolean result = false;

		try
		{
			mGPSProvider = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
		}
		catch (SecurityException ex)
		{
			FileLog.e(TAG, "Failed to create GPS provider: " + ex.getMessage());
		}

		try
		{
			mNetworkProvider = mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		}
		catch (SecurityException ex)
		{
			FileLog.e(TAG, "Failed to create network location provider: " + ex.getMessage());
		}

		if (mGPSProvider != null || mNetworkProvider != null)
		{
			result = true;
		}

		return result;
	}

	public boolean isAstronomicalTwilightValid() {
		return mAstronomicalTwilightValid;
	}

	public boolean isCivilTwilightValid() {
		return mCivilTwilightValid;
	}

	/**
	 * Compares day, month and year fields, each calendar in its own zone, not instants.
	 */
	public boolean isCurrentDate(Calendar date) {
		return date.get(Calendar.DAY_OF_MONTH) == this.getDay()
                && date.get(Calendar.MONTH) == this.getMonth()
                && date.get(Calendar.YEAR) == this.getYear();
	}

	public boolean isCurrentPlaceFavorite() {
		return isPlaceFavorite(mCurrentPlace);
	}

	/**
	 * Only index 4 counts as full moon.
	 */
	public boolean isFullMoon() {
		return mMoonPhaseIdx == 4;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public boolean isMoonNoonValid() {
		return mMoonNoonValid;
	}

	public boolean isMoonriseValid() {
		return mMoonriseValid;
	}

    public boolean isMoonsetValid() {
        return mMoonsetValid;
    }

    public boolean isNauticalTwilightValid() {
		return mNauticalTwilightValid;
	}

	/**
	 * Indices 0 and 8 both count as new moon.
	 */
	public boolean isNewMoon() {
		return mMoonPhaseIdx == 0 || mMoonPhaseIdx == 8;
	}

	/**
	 * Linear scan using Place.equals.
	 */
	public boolean isPlaceFavorite(Place place) {
		for (Place scan : mFavoritePlaces) {
			if (scan.equals(place)) {
				return true;
			}
		}

		return false;
	}

	public boolean isProVersion() {
		return mIsProVersion;
	}

	public boolean isSunNoonValid() {
		return mSunNoonValid;
	}

	/**
	 * The exact comparison works because doCalc sets the noon azimuth to exactly 0.0 or 180.0.
	 */
	public boolean isSunnoonAzimuthInSouth()
	{
		return mSunnoonAzimuth == 180.0;
	}

	public boolean isSunriseValid() {
		return mSunriseValid;
	}

	public boolean isSunsetValid() {
		return mSunsetValid;
	}

	public boolean isTimeChanged() {
		return mTimeChanged;
	}

	/**
	 * Runs once until reload(): stores the parent activity, initializes the zone database, clears
	 * and restores both place lists, sets the date to today in the restored place's zone and
	 * resolves an UNKNOWN source. An exception is logged and leaves mLoaded false, so a later call
	 * tries again.
	 */
	public void load(Activity parentActivity)
	{
		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel load()");
		}

		try
		{
			if (mLoaded)
				return;

			if (SunFactsApp.DO_LOG) {
				FileLog.i(TAG, "DataModel loading");
			}

			this.mParentActivity = parentActivity;

			mZoneInfoDB = ZoneInfoDB.getZoneInfoDB();
			mZoneInfoDB.init(parentActivity, tzdataVersion);

			// Load recents and favorites
			mRecentPlaces.clear();
			mFavoritePlaces.clear();
			String dataKey = "Overview";
			SharedPreferences sharedData = parentActivity.getSharedPreferences(dataKey, (Context.MODE_PRIVATE));
			// Makes save() and updateWidgets return early, so setPlace during the restore does not
			// write back a half-loaded state.
			mLoadingPreferences = true;
			loadPreferences(sharedData);
			mLoadingPreferences = false;

			// Runs after the restore so the date takes the restored place's time zone.
			today();
			if (mCurrentLocationSource == LocationSource.UNKNOWN) {
				// Enabled means a provider found by initLocationProviders is switched on; without
				// one the source becomes CITY_SELECTOR.
				if (this.isPositioningEnabled()) {
					// Get position data from GPS if current source unknown
					mCurrentLocationSource = LocationSource.GPS_RECEIVER;
				}
				else {
					mCurrentLocationSource = LocationSource.CITY_SELECTOR;
				}
			}

			updateWidgetState();

			mLoaded = true;
		}
		catch (Exception ex)
		{
			if (SunFactsApp.DO_LOG) {
				FileLog.e(TAG, String.format(Locale.getDefault(), "exception in restorePreferences() - %s", ex.getMessage()));
			}
		}
	}

	// Convert date to the time zone of the current place
	public Calendar local2selectedTz(Calendar date) {
		// A new calendar for the same instant in the current place's zone.
		Calendar currentDate = Calendar.getInstance(mCurrentPlace.getTimezone());
		currentDate.setTimeInMillis(date.getTimeInMillis());
		return currentDate;
	}

	public boolean northernHemisphere() {
		return mCurrentPlace.northernHemisphere();
	}

	public boolean notifyUserOfMissingPlayServices() {
		return mNotifyUserOfMissingPlayServices;
	}

	// Callback implementation for position changes
	@Override
	public void onLocationChanged(Location location) {
		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "onLocationChanged()");
		}

		// Sets the fix on the current place, starts reverse geocoding, refreshes the zone unless
		// the user chose one, recomputes the maximum altitude, stores the fix, resets to today and
		// notifies. A fix more accurate than 500 metres also stops location updates and the
		// position timer.
		try
		{
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			// Changes the current Place object rather than replacing it; the geocoding task later
			// fills in the name fields of the same object.
			mCurrentPlace.setLatitude(latitude);
			mCurrentPlace.setLongitude(longitude);

			new ReverseGeocodingTask(new Geocoder(mParentActivity)).execute();

			// If timezone was not set by user, set it according position
			if (!mCurrentPlace.isTimezoneSetByUser()) {
				updateTimeZone(mCurrentPlace);
			}
			updateMaxValues();

			// Remember received position to use it as long as no new position is received
			mLastGPSLatitude = latitude;
			mLastGPSLongitude = longitude;
			mLastGPSUpdate = location.getTime();
			mDirty = true;

			today();
			setChanged();
			notifyObservers();

			// Stop position update after an accurate position has received
			if (location.getAccuracy() < 500.0f)
			{
				// getAccuracy is in metres, so fixes within 500 m end the search, while coarser
				// ones keep updates running.
				stopGPS();
				stopPositionCheckTimer();
			}

			// updateWidgets also saves the new position.
			updateWidgets(mParentActivity);
		}
		catch (Exception ex)
		{
			if (SunFactsApp.DO_LOG) {
				FileLog.e(TAG, String.format(Locale.getDefault(), "exception in onLocationChanged() - %s", ex.getMessage()));
			}
		}

		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "onLocationChanged() - done");
		}
	}

	/**
	 * Provider changes are not tracked; isPositioningEnabled asks the manager each time instead.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Stops location updates and the timer and saves, then records whether the viewed date equals
	 * today's local date, field by field.
	 */
	public void pause() {
		// Set flag that date has to be updated on resume
		// if the displayed date is today
		stopGPS();
		stopPositionCheckTimer();
		save();

		Calendar today = Calendar.getInstance();
		mMustUpdateDateOnResume = mCurrentDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& mCurrentDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
				&& mCurrentDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Resets the current place so a stored one can take its place; load() clears the lists.
	 */
	public void reload(Activity parentActivity) {
		mLoaded = false;
		mCurrentPlace.reset();
		load(parentActivity);
	}

	/**
	 * Removes the first favorite equal to the current place, clears the selection and saves.
	 */
	public void removeCurrentPlaceFromFavorites() {
		boolean found = false;
		int position = 0;
		for (Place place : mFavoritePlaces) {
			if (place.equals(mCurrentPlace)) {
				found = true;
				break;
			}
			++position;
		}

		if (found) {
			mFavoritePlaces.remove(position);
			mSelectedFavorite = -1;
			mDirty = true;
			save();
		}
	}

	/**
	 * Only marks dirty; the next save() writes the smaller FAVCOUNT, so the last FAV entry left
	 * behind is not read back.
	 */
	public void removeFavorite(int index) {
		if (index < mFavoritePlaces.size()) {
			mFavoritePlaces.remove(index);
			mDirty = true;
		}
	}

	public void resume() {
		// Reset date to today if it was today when pausing
		if (mMustUpdateDateOnResume) {
			this.today();
		}
	}

	/**
	 * True only while loadPreferences runs inside load(); save() and updateWidgets return early
	 * then.
	 */
	private boolean mLoadingPreferences = false;

	/**
	 * Writes the persistent state when a parent activity exists and the dirty flag is set. All
	 * values go into one editor; if filling it throws, what was put so far is still applied and
	 * the flag is cleared.
	 */
	public void save() {
		if (mLoadingPreferences) {
			if (SunFactsApp.DO_LOG) {
				FileLog.i(TAG, "not saving because loading in progress");
			}

			return;
		}

		try {
			if (SunFactsApp.DO_LOG) {
				FileLog.i(TAG, "save");
			}

			if (mParentActivity != null) {
				if (mDirty) {
					if (SunFactsApp.DO_LOG) {
						FileLog.i(TAG, "saving");
					}

					SharedPreferences sharedData = mParentActivity.getSharedPreferences("Overview", (Context.MODE_PRIVATE));
					SharedPreferences.Editor editorSharedData = sharedData.edit();

					try {
						editorSharedData.putInt(PREFS_VERSION, prefsVersion);
						editorSharedData.putBoolean(UPDATE_PLACE_TIMEZONE, mMustUpdatePlaceTimezone);
						editorSharedData.putBoolean(PRO_VERSION, mIsProVersion);

						// Save recent places that have a key set
						for (Place place : mRecentPlaces) {
							// Recents are written under their own keys, and an entry without a key
							// is skipped.
							try
							{
								String sPlace = Base64.encodeObject(place);
								String key = place.getKey();
								if (key != null && key.length() > 0) {
									editorSharedData.putString(place.getKey(), sPlace);
								}
							}
							catch (Exception ex)
							{
								FileLog.e(TAG, "Failed to save recent place - " + ex.getMessage());
							}
						}

						// FAVCOUNT limits how many FAV entries loadPreferences reads back.
						editorSharedData.putInt(FAVORITE_COUNT, mFavoritePlaces.size());
						{
							int iPlace = 0;
							for (Place place : mFavoritePlaces) {
								try
								{
									editorSharedData.putString("FAV" + Integer.toString(iPlace), Base64.encodeObject(place));
									++iPlace;
								}
								catch (Exception ex)
								{
									FileLog.e(TAG, "Failed to save favorite place - " + ex.getMessage());
								}
							}
						}

						editorSharedData.putInt(GEOCOORD_FORMAT, fromGeoCoordFormat(mGeoCoordFormat));
						editorSharedData.putInt(EOT_FORMAT, fromEotFormat(mEotFormat));
						editorSharedData.putInt(DIST_FORMAT, fromDistFormat(mDistUnit));
						editorSharedData.putFloat(MAP_ZOOM_LEVEL, mMapZoomLevel);
						editorSharedData.putBoolean(NOTIFY_USER_OF_MISSING_PLAY_SERVICES, mNotifyUserOfMissingPlayServices);
						editorSharedData.putBoolean(DARK_THEME, mUseDarkTheme);
						editorSharedData.putBoolean(SHOW_DOTTED_LINES, mShowDottedLines);
						editorSharedData.putBoolean(SHOW_TIME_OFFSETS, mShowTimeOffsets);
						editorSharedData.putInt(LOCATION_SOURCE, fromLocationSource(mCurrentLocationSource));
						editorSharedData.putInt(SELECTED_FAVORITE, mSelectedFavorite);
						editorSharedData.putInt(START_PAGE, fromStartPage(mStartPage));
						// The current place is stored whole; loadPreferences restores it only if
						// both coordinates are nonzero.
						editorSharedData.putString(CURRENT_PLACE, Base64.encodeObject(mCurrentPlace));
						editorSharedData.putFloat(LAST_GPS_LATITUDE, (float)mLastGPSLatitude);
						editorSharedData.putFloat(LAST_GPS_LONGITUDE, (float)mLastGPSLongitude);
						editorSharedData.putLong(LAST_GPS_UPDATE, mLastGPSUpdate);
						// Stored as an int; loadPreferences compares it with the installed version
						// code to decide on a city database rebuild.
						int versionCode = (int)android.support.v4.content.pm.PackageInfoCompat.getLongVersionCode(mApp.getPackageManager().getPackageInfo(
								mApp.getPackageName(), 0));
						editorSharedData.putInt(VERSION_CODE, versionCode);

						// Save widget data
						if (mWidgetLook != null) {
							// Written only when mWidgetLook exists, which needs loadPreferences to
							// have run.
							editorSharedData.putInt(WIDGET_BG_COLOR, mWidgetLook.getBackgroundColorIdx());
							editorSharedData.putInt(WIDGET_TEXT_COLOR, mWidgetLook.getTextColorId());
							editorSharedData.putBoolean(WIDGET_TRANSPARENT_BG, mWidgetLook.hasTransparentBackground());
							editorSharedData.putInt(WIDGET_TRANSPARENCY_LEVEL, mWidgetLook.getTransparencyLevel());
						}
					}
					catch (Exception ex) {
						if (SunFactsApp.DO_LOG) {
							FileLog.e(TAG, String.format(Locale.getDefault(), "exception in savePreferences() - %s", ex.getMessage()));
						}
					}

					// apply() writes asynchronously; the flag is cleared even if filling the
					// editor failed part way.
					editorSharedData.apply();
					mDirty = false;

				}
			}
		}
		catch (Exception ex)
		{
			if (SunFactsApp.DO_LOG) {
				FileLog.e(TAG, String.format(Locale.getDefault(), "exception in savePreferences() - %s", ex.getMessage()));
			}
		}
	}

	// Convert date of selected timezone to UTC
	public Calendar selected2utcTz(Calendar date) {
		Calendar utcDate = Calendar.getInstance(mTimeZoneUTC);
		utcDate.setTimeInMillis(date.getTimeInMillis());

		return utcDate;
	}

	/**
	 * Keeps the caller's calendar object itself, so later changes by the caller reach the model;
	 * mCurrentTimeUTC is left unchanged.
	 */
	public void setCurrentDate(Calendar currentDate) {
		mCurrentDate = currentDate;
		setChanged();
		notifyObservers(mCurrentDate);
	}

	// Set the location source, e.g. location history, location search, GPS receiver
	public void setCurrentLocationSource(LocationSource src) {
		mCurrentLocationSource = src;
		mDirty = true;
	}

	/**
	 * Marks the zone as user-set so onLocationChanged no longer replaces it; updateWidgets also
	 * saves.
	 */
	public void setCurrentPlaceTimeZone(TimeZone timeZone) {
		mCurrentPlace.setTimezone(timeZone);
		mCurrentPlace.setTimezoneSetByUser(true);
		mDirty = true;

		updateWidgets(mParentActivity);
	}

	/**
	 * Keeps the caller's calendar object and recomputes mTimeChanged before notifying.
	 */
	public void setCurrentTimeUTC(Calendar calendar) {
		mCurrentTimeUTC = calendar;
		setTimeChanged();
		setChanged();
		notifyObservers(mCurrentTimeUTC);
	}

	public void setDirtyFlag() {
		mDirty = true;
	}

	public void setDistUnit(DistUnit distUnit) {
		mDistUnit = distUnit;
		mDirty = true;
	}

	public void setEotFormat(EOTFormat eotFormat) {
		mEotFormat = eotFormat;
		mDirty = true;
	}

	public void setGeoCoordFormat(GeoCoordinateFormatter.Format geoCoordFormat) {
		mGeoCoordFormat = geoCoordFormat;
		mDirty = true;
	}

	/**
	 * Written at once, outside save(), so it persists even if the model is never marked dirty.
	 */
	public void setLastTabIdx(Context context, int nTabIdx) {
		SharedPreferences tabStartData = context.getSharedPreferences("Overview", (Context.MODE_PRIVATE));
		if (tabStartData != null) {
			SharedPreferences.Editor tabStartEditor = tabStartData.edit();
			tabStartEditor.putInt(LAST_TAB_IDX, nTabIdx);
			tabStartEditor.apply();
		}
	}

	public void setMapZoomLevel(float mapZoomLevel) {
		mMapZoomLevel = mapZoomLevel;
		mDirty = true;
	}

	public void setNotifyUserOfMissingPlayServices(boolean noMissingPlayServicesNotification) {
		mNotifyUserOfMissingPlayServices = noMissingPlayServicesNotification;
		mDirty = true;
	}

	/**
	 * Replaces the current place, moves mCurrentDate into its zone with the instant kept,
	 * recomputes the maximum altitude, then saves and broadcasts through updateWidgets. Observers
	 * are not notified and doCalc does not run, so cached results stay those of the previous place
	 * until doCalc is called.
	 */
	public void setPlace(Place place) {
		mCurrentPlace = place;

		mCurrentDate.setTimeZone(mCurrentPlace.getTimezone());
		mDirty = true;
		this.updateMaxValues();

		updateWidgets(mParentActivity);
	}

	// Remember that user purchased the pro version or not
	public void setProVersion(boolean isProVersion) {
		// Saves at once so the choice persists, after enabling or disabling the moon widget
		// providers.
		mIsProVersion = isProVersion;
		mDirty = true;
		updateWidgetState();

		save();
	}

	/**
	 * Does not mark dirty; the index is stored by the next save that some other change triggers.
	 */
	public void setSelectedFavoriteIndex(int index) {
		mSelectedFavorite = index;
	}

	public void setShowDottedLines(boolean showDottedLines) {
		mShowDottedLines = showDottedLines;
		mDirty = true;
	}

	/**
	 * Not stored in preferences.
	 */
	public void setShowSunInfo(boolean showSunInfo) {
		mShowSunInfo = showSunInfo;
	}

	public void setShowTimeOffsets(boolean showTimeOffsets) {
		mShowTimeOffsets = showTimeOffsets;
		mDirty = true;
	}

	public void setStartPage(StartPage startPage) {
		mStartPage = startPage;
		mDirty = true;
	}

	public void setUseDarkTheme(boolean useDarkTheme) {
		mUseDarkTheme = useDarkTheme;
		mDirty = true;
	}

	public boolean showSunInfo() {
		return mShowSunInfo;
	}

	/**
	 * With no provider enabled, shows a dialog offering the location settings, guarded against
	 * duplicates. Otherwise, when not yet started, it reads a last known fix from the GPS provider
	 * or else the network provider, registers for updates on every provider found, and arms a
	 * 5-second check if there is no usable position and no favorite.
	 */
	public void startGPS(Activity activity) {
		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel::startGPS");
		}

		if (!isPositioningEnabled())
		{
			if (!mShowingGPSAlert)
			{
				mShowingGPSAlert = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, useDarkTheme() ?
						R.style.AlertDialogStyleDark :
						R.style.AlertDialogStyleLight);
				builder.setMessage(R.string.GPSreceiverOFF)
						.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try
								{
									mShowingGPSAlert = false;
									activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
								catch (Exception ex)
								{
									FileLog.e(TAG, String.format("exception in AlertDialog::onClick() - %s", ex.getMessage()));
								}
							}
						});
				builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mShowingGPSAlert = false;
					}
				});
				builder.show();
			}
		}
		else if (!mStartedGPS && mLocationManager != null)
		{
			// GPS is preferred for the last known fix; both providers are still registered below.
			final String locationProviderName = this.mGPSProvider != null ?
					this.mGPSProvider.getName() :
					this.mNetworkProvider != null ?
					this.mNetworkProvider.getName() :
					null;
			if (locationProviderName != null) {
				try
				{
					// Copies the current place before changing its coordinates, so earlier
					// references to the old object keep their values.
					mCurrentPlace = new Place(mCurrentPlace);
					Location location = mLocationManager.getLastKnownLocation(locationProviderName);
					if (location != null) {
						double latitude = location.getLatitude();
						double longitude = location.getLongitude();
						mCurrentPlace.setLatitude(latitude);
						mCurrentPlace.setLongitude(longitude);

						// Save position of last position used as long as no new position is received
						mLastGPSLatitude = latitude;
						mLastGPSLongitude = longitude;
						mLastGPSUpdate = location.getTime();
						mDirty = true;

						// The fix enters the recents before geocoding has named it; the recent
						// entry is a copy, so the name found later goes only to the current place.
						addCurrentPlaceToRecentList();
						updateMaxValues();
						updateWidgets(mParentActivity);

						new ReverseGeocodingTask(new Geocoder(mParentActivity)).execute();
					} else {
						// Without a last known location the stored fix is used; if that is 0,0 the
						// position stays invalid and the check below may fire.
						mCurrentPlace.setLatitude(mLastGPSLatitude);
						mCurrentPlace.setLongitude(mLastGPSLongitude);
					}

					if (this.mGPSProvider != null) {
						// Passing this object makes onLocationChanged the callback, called on the
						// calling thread's looper.
						mLocationManager.requestLocationUpdates(this.mGPSProvider.getName(), 60 * 1000, 100.0f, this); // Request updates every 60 seconds or 100 meters
						mStartedGPS = true;
					}
					if (this.mNetworkProvider != null) {
						mLocationManager.requestLocationUpdates(this.mNetworkProvider.getName(), 60 * 1000, 100.0f, this); // Request updates every 60 seconds or 100 meters
						mStartedGPS = true;
					}
				}
				catch (SecurityException ex)
				{
					FileLog.e(TAG, "Failed to get position due to a security exception: " + ex.getMessage());
				}

				// Runs also after a SecurityException, since it is outside the try.
				if (!hasValidPosition() && mFavoritePlaces.size() == 0) {
					// Start a timer with a timeout of 5s to do the next step of offering a selection from the favorites list
					startPositionCheckTimer(5);
				}
			}
		}


	}

	// Get date object for today
	public void today() {
		// Takes the present instant in the current place's zone and derives the UTC time from the
		// same instant, so the viewed time starts at now and mTimeChanged is false.
		mCurrentDate = local2selectedTz(Calendar.getInstance(TimeZone.getDefault()));
		mCurrentTimeUTC = selected2utcTz(mCurrentDate);
		mTimeChanged = false;
		setChanged();
		notifyObservers(mCurrentDate);
	}

	/**
	 * Looks up a zone id for the coordinates and, when both the id and the zone from the zone
	 * database exist, stores it as an automatic zone; otherwise the place keeps its zone. Needs
	 * init for the finder and load for the database.
	 */
	public void updateTimeZone(Place place)
	{
		// Adjust time zone for place
		String timeZoneId = this.mTimeZoneFinder.findTimeZone(place.getLatitude(), place.getLongitude());
		if (timeZoneId != null && timeZoneId.length() > 0) {
			TimeZone timeZone = mZoneInfoDB.getTimeZone(timeZoneId);
			if (timeZone != null) {
				place.setTimezone(timeZone);
				place.setTimezoneSetByUser(false);
			}
		}
	}

	public boolean useDarkTheme() {
		return this.mUseDarkTheme;
	}

	// Convert UTC date to the time zone of the current place
	public Calendar utc2selectedTz(Calendar date) {
		// Convert utc time to selected timezone
		Calendar selectedTzDate = null;

		// Returns null for a null argument, unlike local2selectedTz.
		if (date != null) {
			selectedTzDate = Calendar.getInstance(mCurrentPlace.getTimezone());
			selectedTzDate.setTimeInMillis(date.getTimeInMillis());
		}

		return selectedTzDate;
	}

	/**
	 * Compares the day length of currentDate with that of the day before.
	 */
	public String getDayLengthDiffString(Calendar currentDate) {
		Calendar prevDate = (Calendar)currentDate.clone();
		prevDate.add(Calendar.DAY_OF_MONTH, -1);

		return getDayLengthDiffString(prevDate, currentDate);
	}

	/**
	 * Both lengths are set minus rise from the celestial calculator. Leading zero units are
	 * dropped: components of 0 h, 2 m and 33 s give "+2m 33s", and a difference that comes out as
	 * zero prints "0s" without a sign.
	 */
	public String getDayLengthDiffString(Calendar previousDate, Calendar currentDate) {
		double lat = mCurrentPlace.getLatitude();
		double lon = mCurrentPlace.getLongitude();

		CelestialObjectRiseSet rsDataPrevious =  mCelestialCalculator.calcSunRiseSet(previousDate, lat, lon);
		double dayLengthPrevious = rsDataPrevious.set - rsDataPrevious.rise;

		CelestialObjectRiseSet rsDataCurrent =  mCelestialCalculator.calcSunRiseSet(currentDate, lat, lon);
		TimeComps dt = Helpers.hoursToTimeComps(rsDataCurrent.set - rsDataCurrent.rise);
		TimeComps dtPrevious = Helpers.hoursToTimeComps(dayLengthPrevious);

		// Format day length
		String strDiff = "+";
		String retValue = "";

		// Converting back through timeCompsToHours makes the difference use the same rounded
		// components as the displayed lengths.
		double dDiff = Helpers.timeCompsToHours(dt) - Helpers.timeCompsToHours(dtPrevious);
		if (dDiff > 0) {
			strDiff = "+";
		}
		else { // dDiff <= 0
			strDiff = "-";
		}

		dt = Helpers.hoursToTimeComps(Math.abs(dDiff));

		if (dt.hours != 0) {
			retValue = String.format(Locale.getDefault(), "%s%dh %02dm %02ds", strDiff, dt.hours, dt.minutes, dt.seconds);
		}
		else if (dt.minutes != 0) {
			retValue = String.format(Locale.getDefault(), "%s%dm %02ds", strDiff, dt.minutes, dt.seconds);
		}
		else if (dt.seconds != 0) {
			retValue = String.format(Locale.getDefault(), "%s%ds", strDiff, dt.seconds);
		}
		else {
			retValue = "0s";
		}

		return retValue;
	}

	/**
	 * Puts an hour value from a calculator onto mCurrentDate's day in UTC; unlike the two-argument
	 * form, negative values move to the previous day.
	 */
	public Calendar convert2Calendar(double time) {

		// The clone keeps mCurrentDate's date fields and sets the time of day in UTC.
		Calendar calendar = (Calendar)mCurrentDate.clone();
		calendar.setTimeZone(mTimeZoneUTC);
		// A negative time means the event falls on the previous day. For example, -1.25
		// becomes 22.75 on the day before, which is 22:45.
		int dayOffset = 0;
		if (time < 0.0) { // Rise or set occurs the day before
			dayOffset = -1;
			time += 24.0;
		}
		// Same minute rounding as the two-argument form: 59.5 minutes or more becomes the next
		// hour.
		int hour = (int)time;
		double minute = (time - hour) * 60.0;
		if (minute >= 59.5) {
			hour++;
			minute -= 60.0;
		}

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, (int)minute);
		calendar.set(Calendar.SECOND, 0);
		// Only now, once the fields are set, is the day before taken from that date.
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);

		return calendar;
	}

	/**
	 * Recomputes the cached results for mCurrentDate; needed after a date or place change.
	 */
	public void doCalc()
	{
		doCalc(mCurrentDate);
	}

	/**
	 * Runs mCalculator for the current place, turns each hour result into a UTC calendar, derives
	 * azimuths and altitudes from those instants, snaps the noon azimuth, stores phase and
	 * twilight values and finds the surrounding new and full moons.
	 */
	private void doCalc(Calendar date)
	{
		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel::doCalc()");
		}

		// Determine UTC offset for place
		double utcDiff = TimeFormatter.getUTCDiff(mCurrentPlace, date);
		mCalculator.calc(mCurrentPlace.getLatitude(), mCurrentPlace.getLongitude(), date, utcDiff);

		// Format sun data for output
		mSunrise = convert2Calendar(mCalculator.sunrise());
		mSunriseValid = mCalculator.sunriseValid();
		mSunNoon = convert2Calendar(mCalculator.sunnoon());
		mSunNoonValid = mCalculator.sunnoonValid();
		mSunset = convert2Calendar(mCalculator.sunset());
		mSunsetValid = mCalculator.sunsetValid();
		mEquationOfTime = mCalculator.equationOfTime();
		mSunDeclination = mCalculator.sunDeclination();
		mSunDistance = mCalculator.sunDistance();
		mDayLength = mCalculator.sunDayLength();

		// Format moon data for output
		mMoonrise = convert2Calendar(mCalculator.moonrise());
		mMoonriseValid = mCalculator.moonriseValid();
		mMoonNoon = convert2Calendar(mCalculator.moonnoon());
		mMoonNoonValid = mCalculator.moonnoonValid();
		mMoonset = convert2Calendar(mCalculator.moonset());
		mMoonsetValid = mCalculator.moonsetValid();
		mMoonDeclination = mCalculator.moonDeclination();
		mMoonDistance = mCalculator.moonDistance();

		// Calc azimuth and altitude in case it is needed later
		double lat = mCurrentPlace.getLatitude();
		double lon = mCurrentPlace.getLongitude();
		// Positions are computed from the converted times even for events whose valid flag is
		// false.
		mSunriseAzimuth = mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(mSunrise), lat, lon).azimuth;
		CelestialObjectPosition celObjPos = mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(mSunNoon), lat, lon);
		mSunnoonAltitude = celObjPos.altitude;
		mSunnoonAzimuth = celObjPos.azimuth;
		// Snap the noon azimuth to 180.0 or 0.0 deg depending on whether it is close
		// to the expected direction for the hemisphere
		double checkAzimuth = mSunnoonAzimuth > 350.0 ? Math.abs(mSunnoonAzimuth - 360.0) : mSunnoonAzimuth;
		double diff = Math.abs(checkAzimuth - (northernHemisphere() ? 180.0 : 0.0));
		if (diff < 10.0) {
			mSunnoonAzimuth = northernHemisphere() ? 180.0 : 0.0;
		}
		else {
			mSunnoonAzimuth = northernHemisphere() ? 0.0 : 180.0;
		}
		mSunsetAzimuth = mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(mSunset), lat, lon).azimuth;

		mMoonriseAzimuth = mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(mMoonrise), lat, lon).azimuth;
		mMoonnoonAltitude = mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(mMoonNoon), lat, lon).altitude;
		mMoonsetAzimuth = mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(mMoonset), lat, lon).azimuth;

		// Format moon phase data for output
		mMoonPhaseIdx	= mCalculator.moonphaseIdx();
		// The calculator's phase value is scaled by 100; formatMoonPhasePercent rounds it later.
		mMoonPhasePercent = mCalculator.moonphase() * 100.0;
		mMoonAge =  mCalculator.moonAge();

		// Format twilight data for output
		mAstronomicalTwilightStart = convert2Calendar(mCalculator.astronomicalTwilightMorning());
		mAstronomicalTwilightEnd = convert2Calendar(mCalculator.astronomicalTwilightEvening());
		mAstronomicalTwilightValid = mCalculator.astronomicalTwilightValid();
		mNauticalTwilightStart = convert2Calendar(mCalculator.nauticalTwilightMorning());
		mNauticalTwilightEnd = convert2Calendar(mCalculator.nauticalTwilightEvening());
		mNauticalTwilightValid = mCalculator.nauticalTwilightValid();
		mCivilTwilightStart = convert2Calendar(mCalculator.civilTwilightMorning());
		mCivilTwilightEnd = convert2Calendar(mCalculator.civilTwilightEvening());
		mCivilTwilightValid = mCalculator.civilTwilightValid();

		// Calculate next full/new moon dates.
		Calendar[] nextFullNewMoonDates = mCelestialCalculator.calcNextFullNewMoonDates(date);
		// Index 0 of the result is used as the next new moon and index 1 as the next full moon.
		mNextNewMoonDate = nextFullNewMoonDates[0];
		mNextFullMoonDate = nextFullNewMoonDates[1];

		// On a new or full moon day the search from the date can return the following event, so a
		// second search from five days earlier finds the one near the current date.
		if (isNewMoon() || isFullMoon())
		{
			Calendar referenceCalendar = (Calendar)mCurrentDate.clone();
			referenceCalendar.add(Calendar.DAY_OF_MONTH, -5);
			nextFullNewMoonDates = mCelestialCalculator.calcNextFullNewMoonDates(referenceCalendar);
			if (isNewMoon())
			{
				mCurrentNewMoonDate = nextFullNewMoonDates[0];
			}
			else
			{
				mCurrentFullMoonDate = nextFullNewMoonDates[1];
			}
		}

		if (SunFactsApp.DO_LOG) {
			FileLog.i(TAG, "DataModel::doCalc() - done");
		}
	}

}
