/*
 * Shows either sun or moon data for the selected place, date and time of day, with one of two
 * layouts visible at a time. onCreateView binds the views and wires the controls: the time seek
 * bar, the minute step buttons and drags on either path plot all move the current time held in
 * mData, and each then refreshes the screen through updateFields. updateFields picks the visible
 * layout and runs either the sun or the moon data-and-path pair, then refreshes the location line
 * and the seek bars. A Handler timer is started by onResume and today() and stopped by onPause and
 * by manual time changes; while it runs, it sets the time to the current time of day each minute.
 */
package com.welbelia.sunfacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.Convert;
import com.welbelia.sunfacts.model.LocationSource;
import com.welbelia.sunfacts.model.MoonImages;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class OverviewFragment extends UpdateableDateBrowserFragment {
	private TextView mSunriseView;
	private TextView mSunriseAzimuthView;
	private TextView mSunsetView;
	private TextView mSunsetAzimuthView;
	private TextView mDayLengthView;
    private TextView mSunAzimuthView;
    private TextView mSunAltitudeView;
    private TextView mSunRightAscensionView;
    private TextView mSunDeclinationView;
    private SunPathPlotView mSunPathPlotView;
    /**
     * Decoded once in onCreateView and handed to every sun path plot as the marker image.
     */
    private Bitmap mSunBitmap;

    private TextView mMoonriseView;
	private TextView mMoonriseAzimuthValueView;
    private ImageView mMoonriseImageView;
	private ImageView mMoonsetImageView;
	private TextView mMoonsetView;
	private TextView mMoonsetAzimuthValueView;
	private ImageView mMoonphaseImageView;
	private TextView mDetailedMoonphaseView;
	private TextView mCurrentMoonphaseDateTimeView;
 	private TextView mMoonAzimuthView;
    private TextView mMoonAltitudeView;
	private TextView mMoonDeclinationView;
    private MoonPathPlotView mMoonPathPlotView;
	/**
	 * Captured from the layout's image views so that arrangeMoonRiseMoonSet can put either icon on
	 * either row.
	 */
	private Drawable mMoonRiseDrawable;
	private Drawable mMoonSetDrawable;

	/**
	 * Created with the fragment; the minute update task is posted to this handler and removed from
	 * it again.
	 */
	private final Handler mUpdateHandler = new Handler();
	/**
	 * Guards startUpdateTimer against posting a second task; only stopUpdateTimer clears it. While
	 * it is true, the task keeps reposting itself.
	 */
	private boolean mUpdateTimerActive;

	/**
	 * Both formats are shared by the update methods, and each method sets them to the place's time
	 * zone before formatting.
	 */
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;
	private TextView mTimeView;
	private TextView mLocationTextView;
	private TextView mTimezoneNameView;

	private SeekBar mTimeSeekBar;

    private LinearLayout mMoonLayout;
    private LinearLayout mSunLayout;
    private FloatingActionButton mSunMoonToggleButton;
    /**
     * When visible, it swallows every touch so the controls beneath it cannot be used until the
     * overlay is closed.
     */
    private View mFreeVersionOverlay;


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (SunFactsApp.DO_LOG)
            FileLog.i("SunFacts", "OverviewFragment::onCreateView()");

        // init view
		View v = inflater.inflate(R.layout.fragment_overview, container, false);
		initViews(v);

        // sun
        mSunPathPlotView = (SunPathPlotView) v.findViewById(R.id.sunPath);
        // onMoving reports false while the plot is being dragged, which turns off paging so the
        // drag moves the time instead of the page. onTimeChanged applies the dragged time and
        // stops the timer so the next minute tick does not overwrite it.
        mSunPathPlotView.setOnStateChangedListener(new PathPlotView.OnStateChangedListener() {
            @Override
            public void onMoving(boolean stopped) {
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity != null)
                    mainActivity.setPagingEnabled(stopped);
            }

            @Override
            public void onTimeChanged(int hour, int min) {
                setCurrentTime(hour, min);
                stopUpdateTimer();
            }
        });
        mSunBitmap = BitmapFactory.decodeResource(v.getResources(), R.drawable.sun_32);

		mSunriseView = (TextView) v.findViewById(R.id.SunriseValue);
        mSunriseAzimuthView = (TextView) v.findViewById(R.id.SunriseAzimuthValue);
		mSunsetView = (TextView) v.findViewById(R.id.SunsetValue);
        mSunsetAzimuthView = (TextView) v.findViewById(R.id.SunsetAzimuthValue);
		mDayLengthView = (TextView) v.findViewById(R.id.DayLengthValue);
        mSunAltitudeView = (TextView) v.findViewById(R.id.textViewSunAltitudeValue);
        mSunAzimuthView = (TextView) v.findViewById(R.id.textViewSunAzimuthValue);
        mSunRightAscensionView = (TextView) v.findViewById(R.id.textViewSunRightAscensionValue);
        mSunDeclinationView = (TextView) v.findViewById(R.id.textViewSunDeclinationValue);

        // moon
        mMoonPathPlotView = (MoonPathPlotView) v.findViewById(R.id.moonPath);
        // Same wiring as the sun plot, so dragging on either plot drives the same current time.
        mMoonPathPlotView.setOnStateChangedListener(new PathPlotView.OnStateChangedListener() {
            @Override
            public void onMoving(boolean stopped) {
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity != null)
                    mainActivity.setPagingEnabled(stopped);
            }

            @Override
            public void onTimeChanged(int hour, int min) {
                setCurrentTime(hour, min);
                stopUpdateTimer();
            }
        });

		// moon
		mMoonriseView = (TextView) v.findViewById(R.id.MoonriseValue);
        mMoonriseAzimuthValueView = (TextView) v.findViewById(R.id.MoonriseAzimuthValue);
		mMoonriseImageView = (ImageView) v.findViewById(R.id.MoonriseImage);
		mMoonsetView = (TextView) v.findViewById(R.id.MoonsetValue);
        mMoonsetAzimuthValueView = (TextView) v.findViewById(R.id.MoonsetAzimuthValue);
		mMoonsetImageView = (ImageView) v.findViewById(R.id.MoonsetImage);
		mDetailedMoonphaseView = (TextView) v.findViewById(R.id.DetailedMoonphaseValue);
		mMoonphaseImageView = (ImageView) v.findViewById(R.id.MoonImage);
		mMoonRiseDrawable = mMoonriseImageView.getDrawable();
		mMoonSetDrawable = mMoonsetImageView.getDrawable();
		mCurrentMoonphaseDateTimeView = (TextView) v.findViewById(R.id.CurrentMoonphaseDateTimeView);
 		mMoonAltitudeView = (TextView) v.findViewById(R.id.textViewMoonAltitudeValue);
        mMoonAzimuthView = (TextView) v.findViewById(R.id.textViewMoonAzimuthValue);
		mMoonDeclinationView = (TextView) v.findViewById(R.id.textViewMoonDeclinationValue);

        mTimeView = (TextView) v.findViewById(R.id.textViewTime);
		ClickableImageButton prevTimeButton = (ClickableImageButton) v.findViewById(R.id.prevTimeImageButton);
		ClickableImageButton nextTimeButton = (ClickableImageButton) v.findViewById(R.id.nextTimeImageButton);
		mTimeSeekBar = (SeekBar)v.findViewById(R.id.seekBarTime);
        // Progress runs from 0 to 1439, one step per minute of the day.
        mTimeSeekBar.setMax(24*60 - 1);
		ImageButton gpsUpdateButton = (ImageButton)v.findViewById(R.id.GPSUpdateButton);
		ImageButton openMapButton = (ImageButton)v.findViewById(R.id.OpenMapButton);
		LinearLayout placeLayout = (LinearLayout) v.findViewById(R.id.LocationLayout);
		placeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPlaces();
			}
		});
		mLocationTextView = (TextView) v.findViewById(R.id.LocationText);
		mTimezoneNameView = (TextView) v.findViewById(R.id.TimezoneName);

        // time seek bar: one step per minute of the day
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // UpdateSeekBars also calls setProgress; with fromUser false that call is ignored
                // here, which avoids re-entering setCurrentTime during a refresh. For example,
                // progress 754 gives hour 12 and minute 34.
                if (fromUser) {
                    int hour = progress / 60;
                    int min = progress - (hour * 60);
                    setCurrentTime(hour, min);
                    stopUpdateTimer();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Touches go through RepeatListener, and the perform-click listener covers clicks that do
        // not come from touch. Both paths step the time by one minute.
        prevTimeButton.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCurrentTime(-1);
            }
        }));
        prevTimeButton.setOnPerformClickListener(new ClickableImageButton.OnPerformClickListener() {
            @Override
            public void onPerformClick() {
                updateCurrentTime(-1);
            }
        });
        nextTimeButton.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCurrentTime(1);
            }
        }));
        nextTimeButton.setOnPerformClickListener(new ClickableImageButton.OnPerformClickListener() {
            @Override
            public void onPerformClick() {
                updateCurrentTime(1);
            }
        });

		// Once GPS has been started, this only redraws the location line, and only when a position
		// exists. Otherwise it shows the waiting text, clears the zone name and asks the activity
		// for a GPS fix.
		gpsUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData.hasStartedGPS()) {
					if (mData.hasValidPosition())
						UpdateLocation();
				} else {
					mLocationTextView.setText(getResources().getString(R.string.gettingLocationGPS));
                    mTimezoneNameView.setText("");
					// request a GPS location update
					MainActivity mainActivity = (MainActivity) getActivity();
					if (mainActivity != null) {
						mainActivity.updateGPSLocation();
					}
				}
			}
		});
		// The map button may be missing from the layout. Without Google Play services it is made
		// INVISIBLE, which keeps its space in the layout.
		if (openMapButton != null) {
            if (!Helpers.hasGooglePlayServices(getContext()))
                openMapButton.setVisibility(View.INVISIBLE);
            else {
                openMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMap();
                    }
                });
            }
        }

        // sun/moon display
        mMoonLayout = (LinearLayout) v.findViewById(R.id.MoonLayout);
        mSunLayout = (LinearLayout) v.findViewById(R.id.SunLayout);

        // The date and time formats, the overlay and the toggle controls are set up only when an
        // activity is attached.
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            // This time format follows the device's 12- or 24-hour setting.
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(mainActivity.getApplication().getApplicationContext());
            mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
            mFreeVersionOverlay = v.findViewById(R.id.FreeVersionOverlay);
            mFreeVersionOverlay.setVisibility(View.GONE);
            mFreeVersionOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            TextView limitTextView = (TextView)v.findViewById(R.id.LimitText);
            limitTextView.setMovementMethod(new ScrollingMovementMethod());

            mSunMoonToggleButton = (FloatingActionButton) v.findViewById(R.id.sunMoonToggleButton);
            mSunMoonToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_moon_filled_white_24dp));
            mSunMoonToggleButton.show();

            // Shared by both floating buttons, it flips showSunInfo, swaps the layouts and
            // redraws. In the free version the toggle button then hides and the upgrade overlay
            // appears, with the price filled in when it is known.
            View.OnClickListener mySunMoonToggleButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mData.setShowSunInfo(!mData.showSunInfo());
                    mMoonLayout.setVisibility(mData.showSunInfo() ? View.GONE : View.VISIBLE);
                    mSunLayout.setVisibility(mData.showSunInfo() ? View.VISIBLE : View.GONE);
                    updateFields();
                    if (!mData.isProVersion()) {
                        mSunMoonToggleButton.hide();
                        updateUpgradeButton();
                        mFreeVersionOverlay.setVisibility(View.VISIBLE);
                    }
                }
            };

            Button upgradeButton = (Button)v.findViewById(R.id.upgradeButtonOverview);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    if (mainActivity != null)
                        mainActivity.mIAPHelper.startPurchase(getActivity());
                }
            });

            // Closing the overlay goes back to the sun layout and shows the toggle button again.
            Button closeButton = (Button)v.findViewById(R.id.cancelButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mData.setShowSunInfo(true);
                    mMoonLayout.setVisibility(View.GONE);
                    mSunLayout.setVisibility(View.VISIBLE);
                    mFreeVersionOverlay.setVisibility(View.GONE);
                    mSunMoonToggleButton.show();
                }
            });

            mSunMoonToggleButton.setOnClickListener(mySunMoonToggleButtonClickListener);

            FloatingActionButton moonSunToggleButton = (FloatingActionButton) v.findViewById(R.id.moonSunToggleButton);
            moonSunToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_sun_filled_white_24dp));
            moonSunToggleButton.setOnClickListener(mySunMoonToggleButtonClickListener);

            // The free version starts on the sun layout; the pro version keeps the stored choice.
            if (!mData.isProVersion()) {
                mData.setShowSunInfo(true); // The free version always starts with sun info
            }
            mMoonLayout.setVisibility(mData.showSunInfo() ? View.GONE : View.VISIBLE);
            mSunLayout.setVisibility(mData.showSunInfo() ? View.VISIBLE : View.GONE);
        }

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		stopUpdateTimer();
	}


	@Override
	public void onResume() {
		super.onResume();
		startUpdateTimer();
	}

	@Override
	public void today() {
		startUpdateTimer();
	}

	/**
	 * An event that does not happen on the selected day shows as "-" instead of a time.
	 */
	private static String formatTime(DateFormat dateFormat, boolean isValid, Calendar time) {
		String timeString;
		if (isValid)
			timeString = dateFormat.format(time.getTime());
		else
			timeString = "-";
		return timeString;
	}

	@Override
	public void updateFields() {
		// Before onCreateView has bound the views, mSunriseView is null and this method does
		// nothing.
		if (mData != null && mSunriseView != null) {

			// Layout visibility, not the stored flag, decides which body to refresh, so only the
			// visible half is recomputed.
			boolean isSun = mSunLayout.getVisibility() == View.VISIBLE;

			// With no position there is nothing to compute, so the visible half shows placeholders
			// and the location line shows the GPS waiting text.
			if (!mData.hasValidPosition()) {
				// no position available yet
				if (mData.hasStartedGPS()) {
					mLocationTextView.setText(getResources().getString(R.string.gettingLocationGPS));
                    mTimezoneNameView.setText("");
                }
                if (isSun) {
                    mSunriseView.setText("-");
                    mSunsetView.setText("-");
                    mDayLengthView.setText("-");
                }
                else {
                    mMoonriseView.setText("-");
                    mMoonsetView.setText("-");
                    mDetailedMoonphaseView.setText("-");
                }
            } else {
                if (isSun) {
                    UpdateSunData();
                    UpdateSunPath();
                } else {
                    UpdateMoonData();
                    UpdateMoonPath();
                }
                UpdateLocation();
				UpdateSeekBars();
			}
		}
	}

	/**
	 * An invalid event sorts after a valid one. If A is valid and B is not, the result is true; if
	 * A is invalid and B is valid, it is false. If both are invalid, it is true, so the moon rows
	 * stay in their normal order.
	 */
	private boolean isBefore(boolean isValidA, Calendar timeA, boolean isValidB, Calendar timeB) {
		if (!isValidA)
			return !isValidB;
		if (!isValidB)
			return true;
		return timeA.before(timeB);
	}

	/**
	 * Reads the texts that UpdateMoonData has just written, so it must run after them. Because
	 * they are rewritten on every refresh, a swap here never stacks up across calls. When the moon
	 * sets first, texts, azimuths and icons change places so that the top row holds the earlier
	 * event.
	 */
	private void arrangeMoonRiseMoonSet(boolean riseIsFirst) {
		// if the moon is setting first interchange texts and icons
		CharSequence riseText = mMoonriseView.getText();
		CharSequence setText = mMoonsetView.getText();
		CharSequence riseAzimuth = mMoonriseAzimuthValueView.getText();
		CharSequence setAzimuth = mMoonsetAzimuthValueView.getText();

		if (riseIsFirst) {
			mMoonriseImageView.setImageDrawable(mMoonRiseDrawable);
			mMoonsetImageView.setImageDrawable(mMoonSetDrawable);
		} else {
			mMoonriseImageView.setImageDrawable(mMoonSetDrawable);
			mMoonsetImageView.setImageDrawable(mMoonRiseDrawable);
			mMoonriseView.setText(setText);
			mMoonsetView.setText(riseText);
			mMoonriseAzimuthValueView.setText(setAzimuth);
			mMoonsetAzimuthValueView.setText(riseAzimuth);
		}
	}

	
	/**
	 * The name falls back from the place name to the formatted current location, then to latitude
	 * and longitude when the position is valid, then to the GPS waiting text for a GPS source, and
	 * finally to an empty string.
	 */
	private void UpdateLocation(){
		mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

		// location name
		String locationName = mData.getPlace().getName();
		if (locationName.length() == 0)
			locationName = mData.getFormattedCurrentLocation();
        String location = mData.getFormattedCurrentLatLon();
		if (locationName.length() > 0)
			mLocationTextView.setText(locationName);
		else if (mData.hasValidPosition())
			mLocationTextView.setText(location);
		else if (mData.getCurrentLocationSource() == LocationSource.GPS_RECEIVER)
			mLocationTextView.setText(R.string.gettingLocationGPS);
		else
			mLocationTextView.setText("");

        // timezone
        TimeZone tz = mData.getPlace().getTimezone();
        // The zone name is left unchanged when the place has no time zone.
        if (tz != null) {
            // Daylight time is judged at the selected date, so a summer date shows the daylight
            // name of the zone even when viewed in winter.
            boolean DST = tz.inDaylightTime(mData.getCurrentDate().getTime());
            String tzName = tz.getDisplayName(DST, TimeZone.LONG);
            mTimezoneNameView.setText(tzName);
        }
	}

	/**
	 * The time bar is positioned in the place's zone; for example, 18:05 there gives progress
	 * 18*60+5 = 1085.
	 */
	private void UpdateSeekBars() {
		UpdateDateSeekBar();

		Calendar c = mData.utc2selectedTz(mData.getCurrentTimeUTC());
		int t = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		mTimeSeekBar.setProgress(t);
		updateTimeField();
	}

	private void updateTimeField() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		TimeZone tz = mData.getPlace().getTimezone();
		mTimeFormat.setTimeZone(tz);
		mTimeView.setText(TimeFormatter.formatTime(mTimeFormat, true, mData.getCurrentTimeUTC()));
	}


	/**
	 * Fills the moon rows from values mData has already computed; no astronomy is done here.
	 */
	private void UpdateMoonData() {
		mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

		// moonrise
		mMoonriseView.setText(formatTime(mTimeFormat, mData.isMoonriseValid(), mData.getMoonrise()));
        mMoonriseAzimuthValueView.setText(mData.isMoonriseValid() ? mData.getMoonriseAzimuth() : "");

		// moonset
		mMoonsetView.setText(formatTime(mTimeFormat, mData.isMoonsetValid(), mData.getMoonset()));
        mMoonsetAzimuthValueView.setText( mData.isMoonsetValid() ? mData.getMoonsetAzimuth() : "");

		// moon age
        int phaseIdx = mData.getMoonPhaseIdx();
        int resourceId = Convert.moonPhaseIdx2StringResId(phaseIdx, true);
        String s = getString(resourceId);
        // The age is shown to one decimal with a "d" suffix; an age of 12.34 becomes "12.3d", with
        // the decimal mark of the default locale.
        final String sAge = String.format(Locale.getDefault(), "%.1fd", mData.getMoonAge());
        final String sPercent = mData.getFormattedMoonPhasePercent();
        mDetailedMoonphaseView.setText(String.format(Locale.getDefault(), "%s (%s/%s)", s, sAge, sPercent));

        Activity activity = getActivity();
        if (activity != null) {
            MoonImages.setMoonPhaseImage(activity, mMoonphaseImageView, mData.getMoonAge(), mData.northernHemisphere());
        }

		// swap moonrise/moonset so both lines show the events that happen first and second during that day
		arrangeMoonRiseMoonSet(isBefore(mData.isMoonriseValid(), mData.getMoonrise(), mData.isMoonsetValid(), mData.getMoonset()));

		mDateFormat.setTimeZone(mData.getPlace().getTimezone());
		String moonPhase = "";
		// A date and time are shown only on a full-moon or new-moon day; on other days the line is
		// blank.
		if (mData.isFullMoon()) {
			Calendar moon = mData.getCurrentFullMoon();
			if (moon != null)
				moonPhase = mDateFormat.format(moon.getTime()) + " " + mTimeFormat.format(moon.getTime());
		}
		else if (mData.isNewMoon()) {
			Calendar moon = mData.getCurrentNewMoon();
			if (moon != null)
				moonPhase = mDateFormat.format(moon.getTime()) + " " + mTimeFormat.format(moon.getTime());
		}
		mCurrentMoonphaseDateTimeView.setText(moonPhase);
	}

	/**
	 * Unless the user has changed the time, this takes the current wall-clock time of day in the
	 * place's zone and puts it on the selected date. It writes the result back into mData, so
	 * later readers of the current time see it too.
	 */
	private void UpdateMoonPath() {
		Activity activity = getActivity();
		if (activity == null)
			return;

        // combine the selected date with the selected or current time of day
        Calendar cd = (Calendar) mData.getCurrentDate().clone();
        Calendar c;
        if (mData.isTimeChanged())
            c = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        else
            c = Calendar.getInstance(mData.getPlace().getTimezone());
        cd.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        cd.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
        mData.setCurrentTimeUTC(mData.selected2utcTz(cd));

        Place place = mData.getPlace();
        double lat = place.getLatitude();
        double lon = place.getLongitude();
        // The moon's position at that moment is computed here, then shown as text and used to draw
        // the path.
        CelestialObjectPosition currentPosition = mCelestialCalculator.calcMoonCelestialObjectPosition(mData.getCurrentTimeUTC(), lat, lon);

        mMoonAzimuthView.setText(String.format(Locale.getDefault(),"%.1f\u00b0", currentPosition.azimuth));
        mMoonAltitudeView.setText(String.format(Locale.getDefault(),"%.1f\u00b0", currentPosition.altitude));
 		mMoonDeclinationView.setText(String.format(Locale.getDefault(),"%.1f\u00b0", currentPosition.decl));

        // The phase bitmap is scaled to the MEDIUM size in dp, converted to pixels. CENTER keeps
        // its aspect ratio inside the square.
        MoonImages.ImageSize imageSize = MoonImages.ImageSize.MEDIUM;
        Bitmap bitmap = MoonImages.moonAge2Bitmap(activity.getResources(), mData.getMoonAge());
        // create matrix for transformation
        Matrix matrix = new Matrix();
        float pixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                MoonImages.imageSizeToFloat(imageSize),
                activity.getResources().getDisplayMetrics()
        );
        RectF src = new RectF(0,0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(0,0, pixels, pixels);
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        // For the southern hemisphere the image is turned 180 degrees, matching the hemisphere
        // flag that the phase image above also receives.
        if (!mData.northernHemisphere())
            matrix.postRotate(180);
        // transform bitmap
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        mMoonPathPlotView.plotPath(mData.getCurrentTimeUTC(), currentPosition,
                place.getLatitude(), place.getLongitude(),
                bitmap);
	}


	/**
	 * Shows times, azimuths and day length that mData has already computed; an invalid event shows
	 * the placeholder and an empty azimuth.
	 */
	private void UpdateSunData() {
		mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

		// sunrise
		mSunriseView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunriseValid(), mData.getSunrise()));
        mSunriseAzimuthView.setText(mData.isSunriseValid() ? mData.getSunriseAzimuth() : "");

		// sunset
		mSunsetView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunsetValid(), mData.getSunset()));
        mSunsetAzimuthView.setText(mData.isSunsetValid() ? mData.getSunsetAzimuth() : "");

		// day length
		mDayLengthView.setText(mData.getDayLength());
	}


	/**
	 * Builds the moment to show in the same way as UpdateMoonPath, except that "now" is taken as
	 * the current UTC time converted to the selected zone. This too writes the combined time back
	 * into mData.
	 */
	private void UpdateSunPath() {
        final Place place = mData.getPlace();
        double lat = place.getLatitude();
        double lon = place.getLongitude();

        // combine the selected date with the selected or current time of day
        Calendar cd = (Calendar) mData.getCurrentDate().clone();
        Calendar c;
        if (mData.isTimeChanged())
            c = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        else
            c = mData.utc2selectedTz(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        cd.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        cd.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
        mData.setCurrentTimeUTC(mData.selected2utcTz(cd));

        CelestialObjectPosition currentPosition = mCelestialCalculator.calcSunCelestialObjectPosition(mData.getCurrentTimeUTC(), lat, lon);

		mSunAzimuthView.setText(String.format(Locale.getDefault(),"%.1f\u00b0", currentPosition.azimuth));
		mSunAltitudeView.setText(String.format(Locale.getDefault(),"%.1f\u00b0", currentPosition.altitude));
		// Right ascension is shown only for the sun; the moon rows have no field for it.
		mSunRightAscensionView.setText(String.format(Locale.getDefault(),"%.1f\u00b0", currentPosition.ra));
		mSunDeclinationView.setText(String.format(Locale.getDefault(),"%.1f\u00b0", currentPosition.decl));

		mSunPathPlotView.plotPath(mData.getCurrentTimeUTC(), currentPosition,
                place.getLatitude(), place.getLongitude(), mSunBitmap);
	}


    private void showMap() {
        Activity activity = getActivity();
        if (activity != null)
            activity.startActivity(new Intent(getActivity(), MapActivity.class));
    }

    private void showPlaces() {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null)
            mainActivity.showPlaces();
    }

    /**
     * Only hour and minute are copied onto the selected date, so the timer keeps the chosen day
     * while following the clock.
     */
    private void updateCurrentTime() {
        // called from the timer: set the current time of day on the selected date
        Calendar currentDateCal = (Calendar) mData.getCurrentDate().clone();
        Calendar cal = Calendar.getInstance(mData.getPlace().getTimezone());
        currentDateCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        currentDateCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        mData.setCurrentTimeUTC(mData.selected2utcTz(currentDateCal));
    }

    /**
     * The first tick is aimed at the next minute boundary; at 10:15:42 the delay is (60-42)*1000 =
     * 18000 ms.
     */
    private void startUpdateTimer() {
		if (!mUpdateTimerActive) {
			Calendar now = Calendar.getInstance();
			// Removing any pending task first means a restart cannot leave two tasks in the queue.
			mUpdateHandler.removeCallbacks(mUpdateTimeTask);
			mUpdateHandler.postDelayed(mUpdateTimeTask, (60 - now.get(Calendar.SECOND)) * 1000);
			mUpdateTimerActive = true;
		}
	}

	private void stopUpdateTimer() {
		mUpdateHandler.removeCallbacks(mUpdateTimeTask);
		mUpdateTimerActive = false;
	}

	/**
	 * Each run moves to the current time, redraws, and reposts itself 60000 ms later until
	 * stopUpdateTimer removes it.
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			updateCurrentTime();
			updateFields();

			mUpdateHandler.postDelayed(this, 60000);
		}
	};

    /**
     * Steps the time by min minutes and recalculates. If the step lands back on the live time,
     * isTimeChanged is false and the timer restarts; otherwise it stays stopped.
     */
    private void updateCurrentTime(int min) {
        mData.addMinuteToCurrentTime(min);
        mData.doCalc();
        if (mData.isTimeChanged())
            stopUpdateTimer();
        else
            startUpdateTimer();
        updateFields();
        updateTimeField();
    }


    /**
     * Keeps the selected date in the place's zone and replaces only the hour and minute before
     * converting back to UTC.
     */
    private void setCurrentTime(int hour, int min) {
        Calendar c = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        mData.setCurrentTimeUTC(mData.selected2utcTz(c));

        updateFields();
        updateTimeField();
    }

    /**
     * The button keeps its layout text until the store has reported a price; the button is looked
     * up through the activity.
     */
    private void updateUpgradeButton() {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            String upgradePrice = mainActivity.mIAPHelper.getUpgradePrice();
            if (upgradePrice != null) {
                Button upgradeButton = (Button) mainActivity.findViewById(R.id.upgradeButtonOverview);
                String priceText = getString(R.string.upgradeNowPrice);
                upgradeButton.setText(String.format(priceText, upgradePrice));
            }
        }
    }

}
