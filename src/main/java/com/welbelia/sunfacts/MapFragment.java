/*
 * Shows a map centred on the selected place with a marker and coloured lines running from it along
 * the rise, set, noon and current azimuths of the sun or the moon, above a panel of those times,
 * azimuths and altitudes. The shared model mData holds the place, date and chosen time, and
 * updateFields is the central refresh: it moves the camera, redraws marker and lines, recalculates
 * through mData and fills the text and seek bar. onCreateView builds the views, onResume asks for
 * the map and onMapReady stores it and redraws. Long presses and the my-location button pick a new
 * place, which is named by a background geocoding task. A minute timer keeps the shown time at the
 * wall clock until the user picks a time.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;
import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.sunfacts.ClickableImageButton.OnPerformClickListener;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.LocationSource;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.model.TimeFormatter;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answers long presses on the map and the map-ready callback, and reads the place, date, time and
 * calculation results from the superclass's mData.
 */
public class MapFragment extends UpdateableDateBrowserFragment
        implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback {

    /**
     * Dash and gap share the same pixel length, so the dotted lines are evenly split between drawn
     * and empty stretches.
     */
    public static final int PATTERN_GAP_LENGTH_PX = 20;
    public static final PatternItem GAP = new Gap(PATTERN_GAP_LENGTH_PX);

    public static final int PATTERN_DASH_LENGTH_PX = 20 ;
    public static final PatternItem DASH = new Dash(PATTERN_DASH_LENGTH_PX);

    /**
     * PATTERN_POLYGON_ALPHA:
     * Pattern applied to the dotted lines on the map. An alternating
     * gap and dash creates the appearance of a stippled line.
     */
    public static final List<PatternItem> PATTERN_POLYGON_ALPHA =
            Arrays.asList(GAP, DASH);

    private ImageView mSetImage;
    private TextView mSelectedLocation;
    private ImageView mFavoriteStar;
    private TextView mRiseValue;
    private TextView mRiseAzimuthValue;
    private TextView mNoonValue;
    private TextView mNoonAltitudeValue;
    private TextView mSetValue;
    private TextView mSetAzimuthValue;
    private TextView mNowAltitudeValue;
    private TextView mNowAltitudeLabel;
    private TextView mNowAzimuthValue;
    private SupportMapFragment mSupportMapFragment;
    private Calendar mCurrentTimeUTC;
    private boolean mUpdatingMyLocation;
    private View mRiseColorHint;
    private View mSetColorHint;

    /**
     * Working copy of the place shown on the map. Map gestures edit it, and it reaches mData
     * through the favourite star or when reverse geocoding ends.
     */
    private Place mNewPlace;
    /**
     * True shows sun data and false shows moon data. The free version is forced back to true in
     * init.
     */
    private boolean mShowSunInfo;
    /**
     * True means the normal map type and false the satellite type.
     */
    private boolean mMapTypeMap;
    private ImageView mMapTypeToggle;
    /**
     * Zoom seen by the last camera change. Lines are redrawn when it changes because their length
     * follows the visible map width.
     */
    private float mLastZoomLevel;
    /**
     * Used by updateFields as the rise time when no moonrise is valid and, with
     * mUpperDateBoundary, when no moonset is valid. These far-off dates keep the rows from being
     * swapped for a missing event.
     */
    private Calendar mLowerDateBoundary;
    private Calendar mUpperDateBoundary;
    private ImageView mSunMoonToggle;
    private ImageView mRiseImage;
    private ImageView mNoonImage;
    private GoogleMap mGoogleMap;
    /**
     * Polylines are cached so later redraws only move their points. updateMarker sets them all to
     * null after clearing the map, so the next redraw adds fresh ones.
     */
    private Polyline mRiseLine;
    private Polyline mSetLine;
    private Polyline mNoonLine;
    private Polyline mNowLine;
    private Polyline mDottedRiseLine;
    private Polyline mDottedSetLine;
    private Polyline mDottedNoonLine;
    private Polyline mDottedNowLine;
    private View mFreeVersionOverlay;
    /**
     * Stroke width in pixels, chosen from the screen density in init.
     */
    private int mPolylineWidth;
    private TextView mTimeView;
    private SeekBar mTimeSeekBar;
    private DateFormat mTimeFormat;
    private final Handler mUpdateHandler = new Handler();
    /**
     * Guards startUpdateTimer so that only one minute tick is ever queued.
     */
    private boolean mUpdateTimerActive;

    /**
     * Each tick copies the wall-clock hour and minute into the current time, refreshes the screen
     * and queues itself again a minute later. stopUpdateTimer breaks the chain.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateCurrentTime();
            updateFields();

            mUpdateHandler.postDelayed(this, 60 * 1000);
        }
    };

    /**
     * Moves the chosen time by the given number of minutes; the arrow buttons pass -1 or 1. The
     * timer is stopped first, or its next tick would undo the step.
     */
    private void UpdateCurrentTime(int minutes) {
        stopUpdateTimer();
        mData.addMinuteToCurrentTime(minutes);
        mData.doCalc();
        updateFields();
        updateTimeField();
    }

    /**
     * Progress is minutes since midnight in the place's time zone, for example 14:35 gives 14 * 60
     * + 35 = 875, within the bar's maximum of 1439. The listener ignores this change because it is
     * not from the user.
     */
    private void UpdateSeekBars() {
        UpdateDateSeekBar();

        Calendar currentTime = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        int h = currentTime.get(Calendar.HOUR_OF_DAY);
        int m = currentTime.get(Calendar.MINUTE);

        mTimeSeekBar.setProgress(h * 60 + m);
        updateTimeField();
    }

    /**
     * Formats the current time without seconds in the place's time zone, using the device's 12 or
     * 24 hour setting.
     */
    private void updateTimeField() {
        TimeZone tz = mData.getPlace().getTimezone();
        DateFormat formatNoSeconds = android.text.format.DateFormat.getTimeFormat(getActivity().getApplication().getApplicationContext());
        formatNoSeconds.setTimeZone(tz);
        mTimeView.setText(TimeFormatter.formatTime(formatNoSeconds, true, mData.getCurrentTimeUTC()));
    }

    /**
     * Returns "-" for an event that does not happen on the date, for example a polar day with no
     * sunset.
     */
    private String formatTime(DateFormat formatNoSeconds, boolean isValid, Calendar time) {
        String formattedTime;
        if (isValid) {
            formattedTime = formatNoSeconds.format(time.getTime());
        } else {
            formattedTime = "-";
        }
        return formattedTime;
    }

    /**
     * Resolves the coordinates of the new place to a readable name
     * in the background and stores it in the place.
     */
    private class ReverseGeocodingTask extends
            AsyncTask<LatLng, Void, String> {
        /**
         * Context for the Geocoder, taken when the task is created.
         */
        final Context mContext;
        // The address found; onPostExecute copies it into mNewPlace on the UI thread.
        private Address mAddress;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }

        /**
         * Reads the coordinates from mNewPlace rather than from params, so it names whatever
         * position mNewPlace holds when the lookup runs.
         */
        @Override
        protected String doInBackground(LatLng... params) {
            // An empty label tells onPostExecute to keep the coordinates that newMapPosition
            // already shows.
            String label = "";

            Geocoder geocoder = new Geocoder(mContext);

            List<Address> addresses = null;
            double latitude = mNewPlace.getLatitude();
            double longitude = mNewPlace.getLongitude();
            try {
                // Call the synchronous getFromLocation() method
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the lookup fails or finds nothing, the label stays empty, the coordinates stay
            // shown and mNewPlace keeps its previous city, state, country and name.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // Build the label from locality and admin area
                String locality = address.getLocality();
                String region = address.getAdminArea();
                if (locality != null) {
                    if (region != null) {
                        // For example locality "Springfield" with admin area "Ohio" gives
                        // "Springfield, Ohio".
                        label = String.format("%s, %s", locality, region);
                    } else {
                        label = locality;
                    }
                } else {
                    // Without a locality the admin area is not used and the label falls back to
                    // formatted coordinates.
                    label = mData.getFormattedLatLon(mNewPlace);
                }

                mAddress = address;
            }

            return label;
        }

        @Override
        protected void onPostExecute(String label) {
            // Display the result of the lookup in the UI
            if (label.length() > 0)
                mSelectedLocation.setText(label);
            // The place is changed here on the UI thread, which also reads and copies it, so the
            // place is handed over complete.
            if (mAddress != null) {
                mNewPlace.setCity(mAddress.getLocality());
                mNewPlace.setState(mAddress.getAdminArea());
                mNewPlace.setCountry(mAddress.getCountryName());
                mNewPlace.setName(mAddress.getLocality() != null ? mAddress.getLocality() : "");
            }
            // Runs even when the lookup failed, so mData always receives the new coordinates once
            // the task ends.
            mData.setPlace(mNewPlace);
        }
    }

    /**
     * GoogleMap.clear removes every marker and polyline, so the cached line references are reset
     * and later drawn anew. The camera animates only when the point differs from the one
     * updateFields last moved to.
     */
    private void updateMarker(LatLng latlng) {
        mGoogleMap.clear();
        mRiseLine = null;
        mDottedRiseLine = null;
        mSetLine = null;
        mDottedSetLine = null;
        mNoonLine = null;
        mDottedNoonLine = null;
        mNowLine = null;
        mDottedNowLine = null;

        MarkerOptions opt = new MarkerOptions();
        opt.position(latlng);
        if (!latlng.equals(lastMapPoint)) {
            CameraUpdate cameraPosition = CameraUpdateFactory.newLatLng(latlng);
            mGoogleMap.animateCamera(cameraPosition);
        }
        mGoogleMap.addMarker(opt);
    }

    /**
     * The first tick is timed for the next full minute, for example at 12:00:45 it fires after (60
     * - 45) * 1000 = 15000 ms. At second 0 the wait is a whole minute.
     */
    private void startUpdateTimer() {
        if (!mUpdateTimerActive) {
            Calendar calendar = Calendar.getInstance();
            mUpdateHandler.removeCallbacks(mUpdateTimeTask);
            mUpdateHandler.postDelayed(mUpdateTimeTask, (60 - calendar.get(Calendar.SECOND)) * 1000);
            mUpdateTimerActive = true;
        }
    }

    private void stopUpdateTimer() {
        mUpdateHandler.removeCallbacks(mUpdateTimeTask);
        mUpdateTimerActive = false;
    }

    /**
     * Keeps the selected date and sets its hour and minute from the wall clock in the place's time
     * zone, then stores the result in mData as UTC.
     */
    private void updateCurrentTime() {
        Calendar currentDate = (Calendar) mData.getCurrentDate().clone();
        Calendar now = Calendar.getInstance(mData.getPlace().getTimezone());
        currentDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        currentDate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        mData.setCurrentTimeUTC(mData.selected2utcTz(currentDate));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "onCreateView()");
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        // Every new view starts with the sun and the normal map type.
        mShowSunInfo = true;

        mMapTypeMap = true;
        initViews(v);
        // init must run before updateFields, which uses the views and mNewPlace that init creates.
        init(v);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(v.getContext());

        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "onCreateView() - done");
        }

        return v;
    }

    /**
     * Top map padding in dp. onMapReady turns it into pixels: at density 2.625 it is 34 * 2.625 +
     * 0.5 = 89.75, truncated to 89.
     */
    private static final int PADDING_DP = 34;
    private LatLng lastMapPoint = null;

    /**
     * Returns the distance in metres between the top corners of the visible map, so each line
     * reaches about one screen width from the place. Before the map exists it is 10 metres.
     */
    private double getPolylineLength() {
        double result = 10.0;
        if (mGoogleMap != null) {
            VisibleRegion visibleRegion = mGoogleMap.getProjection().getVisibleRegion();
            if (visibleRegion != null) {
                result = SphericalUtil.computeDistanceBetween(visibleRegion.farLeft, visibleRegion.farRight);
            }
        }
        return result;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map first lets updateFields and the click handlers draw on it from now on.
        mGoogleMap = googleMap;
        Context context = getActivity();
        boolean permissionGranted = false;
        // The my-location layer, top padding, camera listener and my-location button are set up
        // only when both fine and coarse location are granted. Without them, zoom changes are
        // neither stored nor redrawn.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }
        if (permissionGranted) {
            final Resources r = getResources();
            mGoogleMap.setMyLocationEnabled(true);
            int left = 0;
            int top = (int) (PADDING_DP * r.getDisplayMetrics().density + 0.5);
            int bottom = 0;
            int right = 0;
            mGoogleMap.setPadding(left, top, right, bottom);
            mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Only the camera move that follows a my-location button press is taken as a
                    // new place, using the camera target. Ordinary pans and zooms do not change
                    // the place.
                    if (mUpdatingMyLocation) {
                        mUpdatingMyLocation = false;
                        LatLng latlng = mGoogleMap.getCameraPosition().target;
                        newMapPosition(latlng);
                    }
                    mData.setMapZoomLevel(cameraPosition.zoom);
                    if (MapFragment.this.mLastZoomLevel != cameraPosition.zoom) {
                        MapFragment.this.mLastZoomLevel = cameraPosition.zoom;
                        // Redraws when the zoom changes because line length depends on the visible
                        // width.
                        updateFields();
                    }
                }
            });
            mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                @Override
                public boolean onMyLocationButtonClick() {
                    mUpdatingMyLocation = true;
                    // Returning false lets the map carry out its own move to the user's location,
                    // and that move triggers the camera listener above.
                    return false;
                }
            });
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
        updateFields();
    }

    private void init(View v) {
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "MapActivity::init()");
        }
        // The polyline width is set only when the activity is present. Densities not listed get 6
        // pixels.
        MapActivity mapActivity = (MapActivity) getActivity();
        if (mapActivity != null) {
            Resources r = mapActivity.getResources();
            DisplayMetrics displayMetrics = r.getDisplayMetrics();
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    mPolylineWidth = 6;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    mPolylineWidth = 4;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    mPolylineWidth = 7;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    mPolylineWidth = 8;
                    break;
                default:
                    mPolylineWidth = 6;
                    break;
            }
        }

        // A copy of the current place, so map gestures change only this copy until it is stored.
        mNewPlace = new Place(mData.getPlace());

        mSelectedLocation = (TextView) v.findViewById(R.id.selectedLocationValue);
        LinearLayout selectedLocationLayout = (LinearLayout) v.findViewById(R.id.selectedLocationLayout);
        mFavoriteStar = (ImageView) v.findViewById(R.id.FavoriteStar);
        mFavoriteStar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pushes the edited place into mData first, so the favourite test and the add or
                // remove act on the place shown on the map.
                mData.updateTimeZone(mNewPlace);
                mData.setPlace(mNewPlace);
                if (mData.isCurrentPlaceFavorite()) {
                    mData.removeCurrentPlaceFromFavorites();
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        SunFactsApp app = (SunFactsApp) activity.getApplication();
                        // The free version keeps at most three favourites. With three saved,
                        // tapping the star adds nothing and the border icon stays.
                        if (app.isProVersion() || mData.getFavoritePlaces().size() < 3) {
                            mData.addPlace(new Place(mNewPlace));
                            mData.setCurrentLocationSource(LocationSource.LOCATION_COORDS);
                        }
                    }
                }
                mFavoriteStar.setImageResource(mData.isCurrentPlaceFavorite() ?
                        R.drawable.ic_star_blue_24dp : R.drawable.ic_star_border_blue_24dp);
            }
        });

        mMapTypeToggle = (ImageView) v.findViewById(R.id.MapTypeToggle);
        mMapTypeToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggling does nothing before the map is ready. The icon and description always
                // show the type the next tap switches to.
                if(mGoogleMap != null) {
                    mMapTypeMap = !mMapTypeMap;
                    mGoogleMap.setMapType(mMapTypeMap ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
                    mMapTypeToggle.setImageResource(mMapTypeMap ? R.drawable.ic_satellite_black_24dp : R.drawable.ic_map_black_24dp);
                    mMapTypeToggle.setContentDescription(getString(mMapTypeMap ? R.string.satellite : R.string.map));
                }
            }
        });

        mFreeVersionOverlay = v.findViewById(R.id.FreeVersionOverlay);
        mFreeVersionOverlay.setVisibility(View.GONE);
        // Consumes every touch so the controls and map under the upgrade overlay cannot be used
        // while it shows.
        mFreeVersionOverlay.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        TextView limitedText = (TextView) v.findViewById(R.id.LimitText);
        limitedText.setMovementMethod(new ScrollingMovementMethod());

        mSunMoonToggle = (ImageView) v.findViewById(R.id.SunMoonToggle);
        mSunMoonToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the free version, switching to the moon also raises the upgrade overlay.
                // Cancel on it switches back to the sun.
                if (getActivity() != null) {
                    mShowSunInfo = !mShowSunInfo;
                    mSunMoonToggle.setImageResource(mShowSunInfo ? R.drawable.ic_moon_filled_24dp : R.drawable.ic_sun_filled_24dp);
                    mSunMoonToggle.setContentDescription(getString(mShowSunInfo ? R.string.moon : R.string.sun));
                    updateImages();
                    updateFields();
                    if (!mData.isProVersion()) {
                        mFreeVersionOverlay.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        Button upgradeButton = (Button) v.findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MapActivity activity = (MapActivity) getActivity();
                if (activity != null) {
                    // Starts an in-app purchase through the activity's purchase helper.
                    activity.mIAPHelper.startPurchase(getActivity());
                }
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideUpgradeOverlay();
            }
        });
        // The free version always opens on the sun.
        if (!mData.isProVersion()) {
            mShowSunInfo = true;
        }

        mRiseImage = (ImageView) v.findViewById(R.id.MapRiseImage);
        mRiseValue = (TextView) v.findViewById(R.id.MapRiseValue);
        mRiseAzimuthValue = (TextView) v.findViewById(R.id.MapRiseAzimuthValue);
        mRiseColorHint = v.findViewById(R.id.MapRiseColorHint);

        mSetImage = (ImageView) v.findViewById(R.id.MapSetImage);
        mSetValue = (TextView) v.findViewById(R.id.MapSetValue);
        mSetAzimuthValue = (TextView) v.findViewById(R.id.MapSetAzimuthValue);
        mSetColorHint = v.findViewById(R.id.MapSetColorHint);

        mNoonImage = (ImageView) v.findViewById(R.id.MapNoonImage);
        mNoonValue = (TextView) v.findViewById(R.id.MapNoonValue);
        mNoonAltitudeValue = (TextView) v.findViewById(R.id.MapNoonAltitudeValue);

        mNowAltitudeValue = (TextView) v.findViewById(R.id.NowAltitudeValue);
        mNowAzimuthValue = (TextView) v.findViewById(R.id.NowAzimuthValue);
        mNowAltitudeLabel = (TextView) v.findViewById(R.id.NowAltitudeLabel);

        // Reuses a map fragment already in the container, for example after recreation, and adds a
        // new one otherwise. onResume needs mSupportMapFragment to be set.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            mSupportMapFragment = (SupportMapFragment) fragmentManager
                    .findFragmentById(R.id.locationMap);
            if (mSupportMapFragment == null) { // create it if it does not exist
                mSupportMapFragment = SupportMapFragment.newInstance();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.add(R.id.locationMap, mSupportMapFragment);
                fragmentTransaction.commit();
            }
        }

        mLowerDateBoundary = new GregorianCalendar(1800, 1, 1);
        mUpperDateBoundary = new GregorianCalendar(2200, 1, 1);
        mCurrentTimeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        mTimeView = (TextView) v.findViewById(R.id.textViewTime);
        ClickableImageButton decrTimeButton = (ClickableImageButton) v.findViewById(R.id.prevTimeImageButton);
        ClickableImageButton incrTimeButton = (ClickableImageButton) v.findViewById(R.id.nextTimeImageButton);
        mTimeSeekBar = (SeekBar) v.findViewById(R.id.seekBarTime);
        // Progress runs 0 to 1439, one step per minute of a day.
        mTimeSeekBar.setMax(24 * 60 - 1);
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set the time, for example progress 875 gives h = 14 and m = 35.
                // Changes made by UpdateSeekBars are ignored, which prevents a refresh loop.
                if (fromUser) {
                    int h = progress / 60;
                    int m = progress - h * 60;
                    setCurrentTime(h, m);
                }
            }
        });

        // Touches go through RepeatListener, and the perform-click listener also steps the time,
        // so both paths move it one minute back. The increment button below does the same forward.
        decrTimeButton.setOnTouchListener(new RepeatListener(400, 100, new OnClickListener() {

            @Override
            public void onClick(View view) {
                MapFragment.this.UpdateCurrentTime(-1);
            }
        }));
        decrTimeButton.setOnPerformClickListener(new OnPerformClickListener() {

            @Override
            public void onPerformClick() {
                MapFragment.this.UpdateCurrentTime(-1);
            }
        });
        incrTimeButton.setOnTouchListener(new RepeatListener(400, 100, new OnClickListener() {

            @Override
            public void onClick(View view) {
                MapFragment.this.UpdateCurrentTime(1);
            }
        }));
        incrTimeButton.setOnPerformClickListener(new OnPerformClickListener() {

            @Override
            public void onPerformClick() {
                MapFragment.this.UpdateCurrentTime(1);
            }
        });
        selectedLocationLayout.setBackgroundColor(mData.useDarkTheme() ? 0xCC000000 : 0xCCFFFFFF);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.MapRiseLayout);
        if (layout != null) {
            // Tapping the row jumps the current time to that event if it happens on the date. In
            // moon mode this row may show moonset after a swap in updateFields, but the tap still
            // uses moonrise.
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mShowSunInfo) {
                        if (mData.isSunriseValid()) {
                            mData.setCurrentTimeUTC(mData.getSunrise());
                        }
                    } else {
                        if (mData.isMoonriseValid()) {
                            mData.setCurrentTimeUTC(mData.getMoonrise());
                        }
                    }
                    updateFields();
                }
            });
        }

        layout = (LinearLayout) v.findViewById(R.id.MapSetLayout);
        if (layout != null) {
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mShowSunInfo) {
                        if (mData.isSunsetValid()) {
                            mData.setCurrentTimeUTC(mData.getSunset());
                        }
                    } else {
                        if (mData.isMoonsetValid()) {
                            mData.setCurrentTimeUTC(mData.getMoonset());
                        }
                    }
                    updateFields();
                }
            });
        }

        layout = (LinearLayout) v.findViewById(R.id.MapNoonLayout);
        if (layout != null) {
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mShowSunInfo) {
                        if (mData.isSunNoonValid()) {
                            mData.setCurrentTimeUTC(mData.getSunNoon());
                        }
                    } else {
                        if (mData.isMoonNoonValid()) {
                            mData.setCurrentTimeUTC(mData.getMoonNoon());
                        }
                    }
                    updateFields();
                }
            });
        }
        
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "MapActivity::init() - done");
        }
    }

    /**
     * Resets to sun mode with matching icons and data, then hides the overlay.
     */
    private void hideUpgradeOverlay() {
        mShowSunInfo = true;
        mSunMoonToggle.setImageResource(R.drawable.ic_moon_filled_24dp);
        mSunMoonToggle.setContentDescription(getString(R.string.moon));
        updateImages();
        updateFields();
        mFreeVersionOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the price on the upgrade button. A null price leaves the existing text.
     */
    public void updateUpgradeButton(String price) {
        MapActivity activity = (MapActivity) getActivity();
        if (activity != null) {
            if (price != null) {
                Button upgradeButton = (Button)activity.findViewById(R.id
						.upgradeButton);
                upgradeButton.setText(String.format(getString(R.string.upgradeNowPrice), price));
            }
        }
    }
    
    /**
     * Sets the row icons for sun or moon mode. In moon mode updateFields may swap the rise and set
     * icons again.
     */
    private void updateImages() {
        mRiseImage.setImageResource(mShowSunInfo ? R.drawable.sunrise_32 : R.drawable.moon_rise);
        mRiseImage.setContentDescription(getString(mShowSunInfo ? R.string.sunrise : R.string.moonrise));
        mNoonImage.setImageResource(mShowSunInfo ? R.drawable.sun_noon_32 : R.drawable.moon_noon);
        mSetImage.setImageResource(mShowSunInfo ? R.drawable.sunset_32 : R.drawable.moon_set);
        mSetImage.setContentDescription(getString(mShowSunInfo ? R.string.sunset : R.string.moonset));
    }

    /**
     * The overlay is hidden once the pro version is active, for example after a purchase.
     */
    @Override
    public void updateFields() {
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "MapActivity::updateFields()");
        }

        if (mData.isProVersion() && mFreeVersionOverlay.getVisibility() == View.VISIBLE) {
            mFreeVersionOverlay.setVisibility(View.GONE);
        }

        if (mGoogleMap != null) {
            LatLng latlng = new LatLng(mNewPlace.getLatitude(), mNewPlace.getLongitude());
            // The camera jumps to the place at the stored zoom only when the place has moved, so
            // panning and zooming are kept on redraws at the same place.
            if (!latlng.equals(lastMapPoint)) {
                mGoogleMap.setOnMapLongClickListener(this);
                CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngZoom(latlng, mData.getMapZoomLevel());
                mGoogleMap.moveCamera(cameraPosition);
                lastMapPoint = latlng;
            }
            updateMarker(latlng);
            // The label tries the place name, then the formatted location, then the coordinates,
            // taking the first that is not empty.
            String location = mData.getPlace().getName();
            if (location.length() == 0) {
                location = mData.getFormattedCurrentLocation();
                if (location.length() == 0) {
                    location = mData.getFormattedCurrentLatLon();
                }
            }
            mSelectedLocation.setText(location);
        }

        // Recalculates event times for the current place and date before any value is read below.
        mData.doCalc();
        mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

        mFavoriteStar.setImageResource(mData.isPlaceFavorite(mNewPlace) ?
                R.drawable.ic_star_blue_24dp : R.drawable.ic_star_border_blue_24dp);

        // Uses mData's chosen time once the user has changed it, and the wall clock otherwise.
        // Either way the hour and minute go onto the selected date, and the result in UTC sets the
        // position for the now line and readings.
        Calendar currentDate = (Calendar) mData.getCurrentDate().clone();
        Calendar currentTime;
        if (mData.isTimeChanged()) {
            currentTime = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        } else {
            currentTime = Calendar.getInstance(mData.getPlace().getTimezone());
        }
        currentDate.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
        currentDate.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
        mCurrentTimeUTC = mData.selected2utcTz(currentDate);
        
        mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

        CelestialObjectPosition pos;
        if (mShowSunInfo) {
            mRiseValue.setText(formatTime(mTimeFormat, mData.isSunriseValid(), mData.getSunrise()));
            mRiseAzimuthValue.setText(getString(R.string.azimuthAbbrev) + mData.getSunriseAzimuth());
            mRiseColorHint.setBackgroundResource(R.color.rise);

            mNoonValue.setText(mTimeFormat.format(mData.getSunNoon().getTime()));
            mNoonAltitudeValue.setText(getString(R.string.altitudeAbbrev) + mData.getSunnoonAltitude());

            mSetValue.setText(formatTime(mTimeFormat, mData.isSunsetValid(), mData.getSunset()));
            mSetAzimuthValue.setText(getString(R.string.azimuthAbbrev) + mData.getSunsetAzimuth());
            mSetColorHint.setBackgroundResource(R.color.set);
            pos = mCelestialCalculator.calcSunCelestialObjectPosition(mCurrentTimeUTC, mNewPlace.getLatitude(), mNewPlace.getLongitude());
        } else {
            // A missing moonrise or moonset is given an extreme date so that only two real events
            // can trigger the swap below.
            Calendar riseTime = mData.isMoonriseValid() ?
                    mData.getMoonrise() : mLowerDateBoundary;
            Calendar setTime = mData.isMoonsetValid() ?
                    mData.getMoonset() : mUpperDateBoundary;

            String riseTimeStr = formatTime(mTimeFormat,
                    mData.isMoonriseValid(),
                    mData.getMoonrise());
            String setTimeStr = formatTime(mTimeFormat,
                    mData.isMoonsetValid(),
                    mData.getMoonset());
            String riseAzimuthStr = getString(R.string.azimuthAbbrev) +
                    (mData.isMoonriseValid() ?
                            mData.getMoonriseAzimuth() : "-");
            String setAzimuthStr = getString(R.string.azimuthAbbrev) +
                    (mData.isMoonsetValid() ?
                            mData.getMoonsetAzimuth() : "-");
            // When the moon sets before it rises on this date, the rows are swapped so the earlier
            // event comes first. For example moonset 09:12 and moonrise 21:40 put moonset in the
            // first row, with the set colour.
            if (setTime.before(riseTime)) {
                mRiseImage.setImageResource(R.drawable.moon_set);
                mRiseImage.setContentDescription(getString(R.string.moonset));
                mRiseValue.setText(setTimeStr);
                mRiseAzimuthValue.setText(setAzimuthStr);
                mRiseColorHint.setBackgroundResource(R.color.set);

                mSetImage.setImageResource(R.drawable.moon_rise);
                mSetImage.setContentDescription(getString(R.string.moonrise));
                mSetValue.setText(riseTimeStr);
                mSetAzimuthValue.setText(riseAzimuthStr);
                mSetColorHint.setBackgroundResource(R.color.rise);
            } else {
                mRiseImage.setImageResource(R.drawable.moon_rise);
                mRiseImage.setContentDescription(getString(R.string.moonrise));
                mRiseValue.setText(riseTimeStr);
                mRiseAzimuthValue.setText(riseAzimuthStr);
                mRiseColorHint.setBackgroundResource(R.color.rise);

                mSetImage.setImageResource(R.drawable.moon_set);
                mSetImage.setContentDescription(getString(R.string.moonset));
                mSetValue.setText(setTimeStr);
                mSetAzimuthValue.setText(setAzimuthStr);
                mSetColorHint.setBackgroundResource(R.color.set);
            }

            mNoonValue.setText(mTimeFormat.format(mData.getMoonNoon().getTime()));
            mNoonAltitudeValue.setText(getString(R.string.altitudeAbbrev) + mData.getMoonnoonAltitude());
            pos = mCelestialCalculator.calcMoonCelestialObjectPosition(mCurrentTimeUTC, mNewPlace.getLatitude(), mNewPlace.getLongitude());
        }
        // The layout with a now-altitude label is taken to be the tablet one, where the label
        // gives the meaning and the values get no abbreviation.
        boolean isTablet = (mNowAltitudeLabel != null);
        // One decimal with a degree sign, for example an azimuth of 123.456 becomes 123.5 after
        // the prefix.
        mNowAzimuthValue.setText(String.format(Locale.getDefault(), "%s %.1f\u00b0",
                isTablet ? "" : getString(R.string.azimuthAbbrev), pos.azimuth));
        mNowAltitudeValue.setText(String.format(Locale.getDefault(), "%s %.1f\u00b0",
                isTablet ? "" : getString(R.string.altitudeAbbrev), pos.altitude));

        updateMapLines(pos);

        // Runs last so the seek bar and time text show the time just used.
        UpdateSeekBars();
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "MapActivity::updateFields() - done");
        }
    }

    /**
     * Draws a line from the place along an azimuth in degrees clockwise from north, about one
     * screen width long. A null line is created if the map exists; otherwise only its points move.
     * It returns null while the map is missing, so a later call creates it.
     */
    private Polyline updatePolyline(
            Polyline polyline,
            double azimuth,
            int colorResId,
            boolean dottedStyle) {
        LatLng startPoint =
                new LatLng(mNewPlace.getLatitude(), mNewPlace.getLongitude());
        double radius = getPolylineLength();
        LatLng endPoint = SphericalUtil.computeOffset(startPoint, radius, azimuth);

        if (polyline == null) {
            if (mGoogleMap != null) {
                PolylineOptions polylineOptions =
                        new PolylineOptions()
                                .add(startPoint)
                                .add(endPoint)
                                .width(mPolylineWidth)
                                .color(getResources().getColor(colorResId));
                if (dottedStyle) {
                    polylineOptions.pattern(PATTERN_POLYGON_ALPHA);
                }
                polyline = mGoogleMap.addPolyline(polylineOptions);
            }
        } else {
            List<LatLng> points =
                    new ArrayList<LatLng>();
            points.add(startPoint);
            points.add(endPoint);
            polyline.setPoints(points);
        }
        return polyline;
    }

    private void updateMapLines(CelestialObjectPosition pos) {
        boolean riseValid = mShowSunInfo ? mData.isSunriseValid() : mData.isMoonriseValid();
        boolean noonValid = mShowSunInfo ? mData.isSunNoonValid() : mData.isMoonNoonValid();
        boolean setValid = mShowSunInfo ? mData.isSunsetValid() : mData.isMoonsetValid();

        double riseAzimuth = mShowSunInfo ? mData.getSunriseAzimuthValue() : mData.getMoonriseAzimuthValue();
        double setAzimuth = mShowSunInfo ? mData.getSunsetAzimuthValue() : mData.getMoonsetAzimuthValue();
        double noonAzimuth = 0.0;
        if (mShowSunInfo) {
            noonAzimuth = mData.getSunnoonAzimuthValue();
        } else {
            // The moon's noon line is fixed at due south in the northern hemisphere and due north
            // in the southern one, not computed like the sun's.
            if (mData.northernHemisphere()) {
                noonAzimuth = 180.0;
            } else {
                noonAzimuth = 0.0;
            }
        }

        // Each solid line has a dotted twin pointing the opposite way, for example azimuth 250
        // gives (250 + 180) % 360 = 70. An invalid event keeps its old geometry and is only
        // hidden.
        if (riseValid) {
            mRiseLine = updatePolyline(mRiseLine, riseAzimuth, R.color.rise, false);
            mDottedRiseLine = updatePolyline(mDottedRiseLine, (riseAzimuth + 180) % 360, R.color.rise, true);
        }
        updateVisibility(mRiseLine, mDottedRiseLine, riseValid);

        if (setValid) {
            mSetLine = updatePolyline(mSetLine, setAzimuth, R.color.set, false);
            mDottedSetLine = updatePolyline(mDottedSetLine, (setAzimuth + 180) % 360, R.color.set, true);
        }
        updateVisibility(mSetLine, mDottedSetLine, setValid);

        if (noonValid) {
            mNoonLine = updatePolyline(mNoonLine, noonAzimuth, R.color.noon, false);
            mDottedNoonLine = updatePolyline(mDottedNoonLine, (noonAzimuth + 180) % 360, R.color.noon, true);
        }
        updateVisibility(mNoonLine, mDottedNoonLine, noonValid);

        // The now line is always drawn, since the current position always exists.
        mNowLine = updatePolyline(mNowLine, pos.azimuth, R.color.now, false);
        mDottedNowLine = updatePolyline(mDottedNowLine, (pos.azimuth + 180) % 360, R.color.now, true);
        updateVisibility(mNowLine, mDottedNowLine, true);
    }

    /**
     * A dotted line shows only when its event is valid and the dotted-lines setting is on. Null
     * lines are skipped.
     */
    private void updateVisibility(Polyline solidLine, Polyline dottedLine, boolean visible) {
        if (solidLine != null) {
            solidLine.setVisible(visible);
        }
        if (dottedLine != null) {
            dottedLine.setVisible(visible && mData.getShowDottedLines());
        }
    }

    /**
     * Shows coordinates straight away and refreshes with the new time zone, then starts a
     * background lookup that may later replace the label with a place name and store the place in
     * mData.
     */
    private void newMapPosition(LatLng latlng) {
        updateMarker(latlng);
        mSelectedLocation.setText("");

        mNewPlace.setLatitude(latlng.latitude);
        mNewPlace.setLongitude(latlng.longitude);
        mData.updateTimeZone(mNewPlace);
        mSelectedLocation.setText(mData.getFormattedLatLon(mNewPlace));

        updateFields();
        new ReverseGeocodingTask(getActivity()).execute(latlng);
    }

    @Override
    public void onMapLongClick(LatLng point) {
        newMapPosition(point);
    }

    @Override
    public void onResume() {
        // Asks for the map on every resume, and onMapReady then redraws. This needs init to have
        // set mSupportMapFragment.
        mSupportMapFragment.getMapAsync(this);
        super.onResume();
        startUpdateTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer keeps ticks from updating views while the fragment is paused.
        stopUpdateTimer();
    }

    @Override
    public void today() {
        // Returns mData to today, takes a fresh UTC now, redraws and restarts the minute timer
        // that the user's time choice stopped.
        mData.today();
        mCurrentTimeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        updateFields();
        startUpdateTimer();
    }

    private void setCurrentTime(int h, int m) {
        // A chosen time stops the minute timer, whose next tick would reset it to the wall clock.
        stopUpdateTimer();
        // Keeps the selected date and replaces only the hour and minute in the place's time zone
        // before storing it as UTC.
        Calendar t = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        t.set(Calendar.HOUR_OF_DAY, h);
        t.set(Calendar.MINUTE, m);
        mData.setCurrentTimeUTC(mData.selected2utcTz(t));
        updateFields();
        updateTimeField();
    }

    /**
     * Null until onMapReady has run.
     */
    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    public boolean isShowSunInfo() {
        return mShowSunInfo;
    }
}
