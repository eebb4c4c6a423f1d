/*
 * Lets the user enter a new place's name and coordinates in whichever of five formats the data
 * model currently selects: degrees-minutes-seconds, degrees with decimal minutes, decimal degrees,
 * UTM or MGRS. updateFields shows the panel for that format and fills it from mNewPlace.
 * updateLatLon reads the visible panel back, normalizes direction fields, converts to signed
 * decimal degrees (south and west negative) and stores them in mNewPlace. Losing focus or
 * releasing Enter in a wired edit box runs updateLatLon and then updateFields, so typed values are
 * reparsed and redisplayed in the format's own layout. The add button runs updateLatLon once more
 * and, only if it succeeds, hands the place to the data model and closes the activity.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelia.geocoordinateconverter.GeoCoordinateConverter;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.GeoCoordinateFormatter;
import com.welbelia.sunfacts.model.Place;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Edit the geo coordinates of a new place.
 */
public class AddPlaceGeoCoordinatesFragment extends UpdateableFragment {

    /**
     * Input panels, one per format or pair of formats; each of the update...Edit methods makes
     * exactly one of them visible and hides the other three.
     */
    private RelativeLayout mGeoCoordFormatDMS;
    private RelativeLayout mGeoCoordFormatMinDec;
    private RelativeLayout mGeoCoordFormatDegDec;
    private LinearLayout mGeoCoordFormatUTMMGRS;
    private TextView mUTMMGRSLabel;
    /**
     * Inputs of the DMS panel; direction boxes hold the localized north/south or east/west string,
     * while the number boxes show unsigned values.
     */
    private EditText mLongitudeDegreesEdit;
    private EditText mLongitudeMinutesEdit;
    private EditText mLongitudeSecondsEdit;
    private EditText mLongitudeDirectionEdit;
    private EditText mLatitudeDegreesEdit;
    private EditText mLatitudeMinutesEdit;
    private EditText mLatitudeSecondsEdit;
    private EditText mLatitudeDirectionEdit;
    /**
     * Inputs of the degrees-and-decimal-minutes panel, which has no seconds box.
     */
    private EditText mLatitudeDegreesMinDecEdit;
    private EditText mLatitudeMinutesMinDecEdit;
    private EditText mLatitudeDirectionMinDecEdit;
    private EditText mLongitudeDegreesMinDecEdit;
    private EditText mLongitudeMinutesMinDecEdit;
    private EditText mLongitudeDirectionMinDecEdit;
    /**
     * Inputs of the decimal-degrees panel; degrees are shown as absolute values and the sign is
     * carried by the direction box.
     */
    private EditText mLatitudeDegreesDegDecEdit;
    private EditText mLatitudeDirectionDegDecEdit;
    private EditText mLongitudeDegreesDegDecEdit;
    private EditText mLongitudeDirectionDegDecEdit;
    /**
     * Shared by UTM and MGRS; which one it means depends on the model's current format, and
     * updateUTMEdit/updateMGRSEdit swap label and hint to match.
     */
    private EditText mUTMMGRSEdit;
    /**
     * Shows the format error message; cleared at the start of each updateLatLon.
     */
    private TextView mHint;
    private EditText mPlaceNameEdit;
    /**
     * Place being built; created in onCreateView with the current place's coordinates, then given
     * a name and new coordinates by each updateLatLon.
     */
    private Place mNewPlace;
    /**
     * Application-wide model: supplies the current format, the formatter and the current place,
     * and receives the new place.
     */
    private DataModel mData;
    /**
     * Set when updateLatLon fails, so that the next edit of the UTM/MGRS box clears the error hint
     * once.
     */
    private boolean  mInErrorState = false;

    // Convert the displayed value (DMS degrees, minutes, seconds + direction) to internal decimal degrees
    private double DMS2DecimalDegrees(double degrees, double minutes, double seconds, String direction) {
        // Direction is matched against localized strings; anything that matches neither south nor
        // west counts as positive.
        boolean isWest = isWest(direction);
        boolean isSouth = isSouth(direction);
        // minutes * 60 + seconds is the total in seconds, so dividing by 3600 gives degrees; e.g.
        // 48, 30, 36, south gives 48 + 1836 / 3600 = 48.51, returned as -48.51.
        double value = degrees + (minutes * 60 + seconds) / 3600.0;
        return value * (isWest || isSouth ? -1 : 1);
    }

    private double getDegreesValue(EditText edit, boolean lat) {
        // Latitude accepts [-90, 90) and longitude [-180, 180); values outside fall back to 0 in
        // getValue.
        return getValue(edit, lat ? -90.0 : -180.0, lat ? 90.0 : 180.0);
    }

    private double getMinutesValue(EditText edit) {
        // The upper bound is exclusive, so a typed 60 becomes 0 rather than carrying into the
        // degrees.
        return getValue(edit, 0.0, 60.0);
    }

    private double getSecondsValue(EditText edit) {
        return getValue(edit, 0.0, 60.0);
    }

    // Return the double value of an edit box. Returns a default value on error or invalid range.
    private double getValue(EditText edit, double minimum, double upperBound) {
        // Empty text skips parsing and yields 0.
        double value = 0;
        String text = edit.getText().toString();
        if (text.length() > 0) {
            try {
                // Uses the default locale, so a comma decimal separator works where the locale
                // uses one; parse reads the leading number and ignores trailing characters, so
                // "12x" gives 12.
                NumberFormat nf = NumberFormat.getInstance();
                value =nf.parse(text).doubleValue();
            }
            catch (ParseException e) {
            }
            
            // A failed parse leaves value at 0, which lies inside every range the callers pass, so
            // it is returned as 0.
            if(value < minimum || value >= upperBound) {
                value = 0;
            }
        }
        
        return value;
    }

    // Checks if the direction String stands for 'south'. Internally south is handled as negative number.
    private boolean isSouth(String direction) {
        // Case-insensitive equality with the localized south string; getText().toString() never
        // yields null, so direction is always a string.
        return direction.compareToIgnoreCase(getString(R.string.south)) == 0;
    }

    // Check if the direction String stands for 'west'. Internally west is handled as negative number.
    private boolean isWest(String direction) {
        return direction.compareToIgnoreCase(getString(R.string.west)) == 0;
    }

    // Update internal representation with new values from Latitude/Longitude edit boxes
    // Returns true on valid coordinates, false otherwise
    private boolean updateLatLon() {

        // Stays false unless every step through setName completes without an exception.
        boolean validCoords = false;

        try {
            // Clears any earlier error before the new attempt.
            mHint.setText("");

            switch (mData.getGeoCoordFormat()) {
                case DMS: {
                    double degrees = getDegreesValue(mLatitudeDegreesEdit, true);
                    double minutes = getMinutesValue(mLatitudeMinutesEdit);
                    double seconds = getSecondsValue(mLatitudeSecondsEdit);
                    String direction = mLatitudeDirectionEdit.getText().toString();
                    // An unrecognized direction is replaced by north (or west for longitude) and
                    // written back, so the box shows the value that was actually used.
                    direction = verifyDirection(direction, true);
                    mLatitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);
                    // The direction is verified before conversion, so the sign comes from the
                    // corrected string.
                    mNewPlace.setLatitude(DMS2DecimalDegrees(degrees, minutes, seconds, direction));

                    degrees = getDegreesValue(mLongitudeDegreesEdit, false);
                    minutes = getMinutesValue(mLongitudeMinutesEdit);
                    seconds = getSecondsValue(mLongitudeSecondsEdit);
                    direction = mLongitudeDirectionEdit.getText().toString();
                    direction = verifyDirection(direction, false);
                    mLongitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);
                    mNewPlace.setLongitude(DMS2DecimalDegrees(degrees, minutes, seconds, direction));
                    break;
                }
                case MinDec: {
                    // Seconds are passed as 0 and minutes may be fractional; e.g. 30.5 minutes
                    // gives 1830 seconds, i.e. 0.508333 degrees.
                    double degrees = getDegreesValue(mLatitudeDegreesMinDecEdit, true);
                    double minutes = getMinutesValue(mLatitudeMinutesMinDecEdit);
                    String direction = mLatitudeDirectionMinDecEdit.getText().toString();
                    direction = verifyDirection(direction, true);
                    mLatitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);
                    mNewPlace.setLatitude(DMS2DecimalDegrees(degrees, minutes, 0, direction));

                    degrees = getDegreesValue(mLongitudeDegreesMinDecEdit, false);
                    minutes = getMinutesValue(mLongitudeMinutesMinDecEdit);
                    direction = mLongitudeDirectionMinDecEdit.getText().toString();
                    direction = verifyDirection(direction, false);
                    mLongitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);
                    mNewPlace.setLongitude(DMS2DecimalDegrees(degrees, minutes, 0, direction));
                    break;
                }
                case DegDec: {
                    // Degrees may be fractional here; with minutes and seconds both 0,
                    // DMS2DecimalDegrees only applies the sign from the direction.
                    double degrees = getDegreesValue(mLatitudeDegreesDegDecEdit, true);
                    String direction = mLatitudeDirectionDegDecEdit.getText().toString();
                    direction = verifyDirection(direction, true);
                    mLatitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);
                    mNewPlace.setLatitude(DMS2DecimalDegrees(degrees, 0, 0, direction));

                    degrees = getDegreesValue(mLongitudeDegreesDegDecEdit, false);
                    direction = mLongitudeDirectionDegDecEdit.getText().toString();
                    direction = verifyDirection(direction, false);
                    mLongitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);
                    mNewPlace.setLongitude(DMS2DecimalDegrees(degrees, 0, 0, direction));
                    break;
                }
                case UTM : {
                    String utmCoordinate = mUTMMGRSEdit.getText().toString();
                    // Empty text skips conversion, keeping the previous coordinates, and still
                    // counts as valid.
                    if(utmCoordinate.length() > 0) {
                        GeoCoordinateConverter converter = new GeoCoordinateConverter();
                        // The code reads index 0 as latitude and index 1 as longitude; any
                        // exception from the converter lands in the catch below.
                        double[] latLon = converter.utm2LatLon(utmCoordinate);
                        mNewPlace.setLatitude(latLon[0]);
                        mNewPlace.setLongitude(latLon[1]);
                    }
                    break;
                }
                case MGRS : {
                    String mgrsCoordinate = mUTMMGRSEdit.getText().toString();
                    if(mgrsCoordinate.length() > 0) {
                        GeoCoordinateConverter converter = new GeoCoordinateConverter();
                        double[] latLon = converter.mgrs2LatLon(mgrsCoordinate);
                        mNewPlace.setLatitude(latLon[0]);
                        mNewPlace.setLongitude(latLon[1]);
                    }
                    break;
                }
            }

            // The name is read in every format, even when the coordinates did not change.
            mNewPlace.setName(mPlaceNameEdit.getText().toString());

            validCoords = true;
        }
        catch (Exception e) {
            // Logging happens only when the app-wide flag is on.
            if (SunFactsApp.DO_LOG) {
                FileLog.e("SunFacts", String.format(Locale.getDefault(), "exception in updateLatLon() - %s", e.getMessage()));
            }
            // Flags the error for the UTM/MGRS text watcher and shows the localized error hint;
            // false is returned so the add button does nothing.
            mInErrorState = true;
            mHint.setText(R.string.geoCoordFormatError);
        }
        return validCoords;
    }

    // Fill Longitude/Latitude edit boxes. Values will be split into degrees, minutes and seconds.
    private void updateLatLonEditDMS() {
        // Only the DMS panel stays visible.
        mGeoCoordFormatDMS.setVisibility(View.VISIBLE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.GONE);

        // components and direction are fetched once and read after each split call, so the boxes
        // show whatever those objects hold after splitting.
        GeoCoordinateFormatter formatter = mData.getGeoCoordinatesFormatter();
        Double[] components = formatter.getComponents();
        StringBuffer direction = formatter.getDirection();
        formatter.splitLatitude(mNewPlace.getLatitude());
        // "%.0f" rounds to whole numbers, so a seconds component of 36.6 is shown as "37".
        mLatitudeDegreesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[0]), TextView.BufferType.EDITABLE);
        mLatitudeMinutesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[1]), TextView.BufferType.EDITABLE);
        mLatitudeSecondsEdit.setText(String.format(Locale.getDefault(), "%.0f", components[2]), TextView.BufferType.EDITABLE);
        // The latitude direction is written before splitLongitude runs, because both calls share
        // the same direction buffer.
        mLatitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);

        formatter.splitLongitude(mNewPlace.getLongitude());
        mLongitudeDegreesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[0]), TextView.BufferType.EDITABLE);
        mLongitudeMinutesEdit.setText(String.format(Locale.getDefault(), "%.0f", components[1]), TextView.BufferType.EDITABLE);
        mLongitudeSecondsEdit.setText(String.format(Locale.getDefault(), "%.0f", components[2]), TextView.BufferType.EDITABLE);
        mLongitudeDirectionEdit.setText(direction, TextView.BufferType.EDITABLE);
    }

    // Fill Longitude/Latitude edit boxes. Values will be decimal degrees.
    private void updateLatLonEditDegDec() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.VISIBLE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.GONE);

        // Absolute values, because the sign is shown by the direction boxes.
        mLatitudeDegreesDegDecEdit.setText(GeoCoordinateFormatter.formatDouble(Math.abs(mNewPlace.getLatitude())), TextView.BufferType.EDITABLE);
        mLongitudeDegreesDegDecEdit.setText(GeoCoordinateFormatter.formatDouble(Math.abs(mNewPlace.getLongitude())), TextView.BufferType.EDITABLE);

        GeoCoordinateFormatter formatter = mData.getGeoCoordinatesFormatter();
        StringBuffer direction = formatter.getDirection();
        // The split calls here are made only to get the direction string for each coordinate.
        formatter.splitLatitude(mNewPlace.getLatitude());
        mLatitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);
        formatter.splitLongitude(mNewPlace.getLongitude());
        mLongitudeDirectionDegDecEdit.setText(direction, TextView.BufferType.EDITABLE);
    }

    // Fill Longitude/Latitude edit boxes. Values will be degrees and decimal minutes.
    private void updateLatLonEditMinDec() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.VISIBLE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.GONE);

        // Degrees are shown as an integer with "%d"; minutes are the remaining fraction times 60,
        // e.g. a latitude of -33.5 with 33 whole degrees gives 0.5 * 60 = 30.
        mLatitudeDegreesMinDecEdit.setText(String.format(Locale.getDefault(), "%d", mNewPlace.getLatDeg()), TextView.BufferType.EDITABLE);
        mLatitudeMinutesMinDecEdit.setText(GeoCoordinateFormatter.formatDouble((Math.abs(mNewPlace.getLatitude()) - mNewPlace.getLatDeg()) * 60), TextView.BufferType.EDITABLE);
        mLongitudeDegreesMinDecEdit.setText(String.format(Locale.getDefault(), "%d", mNewPlace.getLonDeg()), TextView.BufferType.EDITABLE);
        mLongitudeMinutesMinDecEdit.setText(GeoCoordinateFormatter.formatDouble((Math.abs(mNewPlace.getLongitude()) - mNewPlace.getLonDeg()) * 60), TextView.BufferType.EDITABLE);

        GeoCoordinateFormatter formatter = mData.getGeoCoordinatesFormatter();
        StringBuffer direction = formatter.getDirection();
        formatter.splitLatitude(mNewPlace.getLatitude());
        mLatitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);
        formatter.splitLongitude(mNewPlace.getLongitude());
        mLongitudeDirectionMinDecEdit.setText(direction, TextView.BufferType.EDITABLE);
    }

    /**
     * MGRS mode does not prefill the box from mNewPlace; it only swaps the panel, hint and label.
     */
    private void updateMGRSEdit() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.VISIBLE);

        // Sample text shown while the box is empty; the focus listener removes it while the box
        // has focus and restores it afterwards.
        mUTMMGRSEdit.setHint("18TWL8765024145");
        mUTMMGRSLabel.setText(R.string.geoCoordFormatMGRSLabel);
    }

    /**
     * Same as updateMGRSEdit, but with a UTM-form sample and label.
     */
    private void updateUTMEdit() {
        mGeoCoordFormatDMS.setVisibility(View.GONE);
        mGeoCoordFormatMinDec.setVisibility(View.GONE);
        mGeoCoordFormatDegDec.setVisibility(View.GONE);
        mGeoCoordFormatUTMMGRS.setVisibility(View.VISIBLE);

        mUTMMGRSEdit.setHint("18 T 587650 4524145");
        mUTMMGRSLabel.setText(R.string.geoCoordFormatUTMLabel);
    }

    // Make sure direction string is north or south for latitude and west or east for longitude
    private String verifyDirection(String direction, boolean latitude) {
        // Comparisons ignore case, and a matching value is returned with the user's own casing.
        if (latitude) {
            String north = getString(R.string.north);
            String south = getString(R.string.south);
            if(direction.compareToIgnoreCase(north) == 0 || direction.compareToIgnoreCase(south) == 0) {
                return direction;
            }
            else {
                // Anything else, including empty text, becomes north.
                return north;
            }
        }
        else {
            String west = getString(R.string.west);
            String east = getString(R.string.east);
            if(direction.compareToIgnoreCase(west) == 0 || direction.compareToIgnoreCase(east) == 0) {
                return direction;
            } else {
                // Likewise, any unmatched longitude direction becomes west.
                return west;
            }
        }
    }

    /**
     * Acts only when Enter is released; returning false lets the EditText handle the key too.
     */
    final private View.OnKeyListener mEditTextKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                updateLatLon();
                updateFields();
            }
            return false;
        }
    };

    final private View.OnFocusChangeListener mEditTextFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Losing focus reparses all boxes and redisplays them; gaining focus changes no
            // values.
            if(!hasFocus) {
                updateLatLon();
                updateFields();
            }

            // Hint toggling applies only to the UTM/MGRS box, and only while one of those two
            // formats is active.
            if(view == mUTMMGRSEdit) {
                if (mData.getGeoCoordFormat() == GeoCoordinateFormatter.Format.MGRS) {
                    String hint = hasFocus ? "" : "18TWL8765024145";
                    mUTMMGRSEdit.setHint(hint);
                }
                else if (mData.getGeoCoordFormat() == GeoCoordinateFormatter.Format.UTM) {
                    String hint = hasFocus ? "" : "18 T 587650 4524145";
                    mUTMMGRSEdit.setHint(hint);
                }
            }
        }
    };

    /**
     * Hides the soft keyboard using the name box's window token; does nothing when the fragment is
     * detached, and any exception is ignored.
     */
    @Override
    public void hideKeyboard() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPlaceNameEdit.getWindowToken(), 0);
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment's container attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_add_place_coords, container, false);

        Activity activity = getActivity();
        if (activity != null) {
            // The model comes from the application object and is shared with the rest of the app.
            mData = ((SunFactsApp) activity.getApplication()).getData();
        }

        mGeoCoordFormatDMS = view.findViewById(R.id.geoCoordFormatDMS);
        mGeoCoordFormatMinDec = view.findViewById(R.id.geoCoordFormatMinDec);
        mGeoCoordFormatDegDec = view.findViewById(R.id.geoCoordFormatDegDec);
        mGeoCoordFormatUTMMGRS = view.findViewById(R.id.geoCoordFormatUTMMGRS);
        mLongitudeDegreesEdit = view.findViewById(R.id.longitudeDegreesEntry);
        mLongitudeMinutesEdit = view.findViewById(R.id.longitudeMinutesEntry);
        mLongitudeSecondsEdit = view.findViewById(R.id.longitudeSecondsEntry);
        mLongitudeDirectionEdit = view.findViewById(R.id.longitudeDirectionEntry);
        mLatitudeDegreesEdit = view.findViewById(R.id.latitudeDegreesEntry);
        mLatitudeMinutesEdit = view.findViewById(R.id.latitudeMinutesEntry);
        mLatitudeSecondsEdit = view.findViewById(R.id.latitudeSecondsEntry);
        mLatitudeDirectionEdit = view.findViewById(R.id.latitudeDirectionEntry);
        mLatitudeDegreesMinDecEdit = view.findViewById(R.id.latitudeDegreesEntryMinDec);
        mLatitudeMinutesMinDecEdit = view.findViewById(R.id.latitudeMinutesEntryMinDec);
        mLatitudeDirectionMinDecEdit = view.findViewById(R.id.latitudeDirectionEntryMinDec);
        mLongitudeDegreesMinDecEdit = view.findViewById(R.id.longitudeDegreesEntryMinDec);
        mLongitudeMinutesMinDecEdit = view.findViewById(R.id.longitudeMinutesEntryMinDec);
        mLongitudeDirectionMinDecEdit = view.findViewById(R.id.longitudeDirectionEntryMinDec);
        mLatitudeDegreesDegDecEdit = view.findViewById(R.id.latitudeDegreesEntryDegDec);
        mLatitudeDirectionDegDecEdit = view.findViewById(R.id.latitudeDirectionEntryDegDec);
        mLongitudeDegreesDegDecEdit = view.findViewById(R.id.longitudeDegreesEntryDegDec);
        mLongitudeDirectionDegDecEdit = view.findViewById(R.id.longitudeDirectionEntryDegDec);
        mUTMMGRSLabel = view.findViewById(R.id.geoCoordUTMMGRSLabel);
        mUTMMGRSEdit = view.findViewById(R.id.geoCoordUTMMGRSValue);
        mHint = view.findViewById(R.id.geoCoordHint);
        mPlaceNameEdit = view.findViewById(R.id.placeNameEntry);

        // The DMS boxes, the UTM/MGRS box and the name box share the same focus and key listeners,
        // so leaving or confirming any of them runs the same reparse and redisplay.
        mLongitudeDegreesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeDegreesEdit.setOnKeyListener(mEditTextKey);
        mLongitudeMinutesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeMinutesEdit.setOnKeyListener(mEditTextKey);
        mLongitudeSecondsEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeSecondsEdit.setOnKeyListener(mEditTextKey);
        mLongitudeDirectionEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLongitudeDirectionEdit.setOnKeyListener(mEditTextKey);
        
        mLatitudeDegreesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeDegreesEdit.setOnKeyListener(mEditTextKey);
        mLatitudeMinutesEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeMinutesEdit.setOnKeyListener(mEditTextKey);
        mLatitudeSecondsEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeSecondsEdit.setOnKeyListener(mEditTextKey);
        mLatitudeDirectionEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mLatitudeDirectionEdit.setOnKeyListener(mEditTextKey);
        
        mUTMMGRSEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mUTMMGRSEdit.setOnKeyListener(mEditTextKey);
        // The watcher only clears the error hint after the next edit, and only when an error is
        // flagged.
        mUTMMGRSEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(mInErrorState) {
                    mHint.setText("");
                    mInErrorState = false;
                }
            }
        });

        mPlaceNameEdit.setOnFocusChangeListener(mEditTextFocusChanged);
        mPlaceNameEdit.setOnKeyListener(mEditTextKey);

        Button addPlaceButton = view.findViewById(R.id.addPlaceButton);
        addPlaceButton.setText(getString(R.string.add));
        addPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Proceeds only when parsing succeeded; the time zone is updated before the place
                // becomes current and is added to the list.
                if (updateLatLon()) {
                    mData.updateTimeZone(mNewPlace);
                    mData.setPlace(mNewPlace);
                    mData.addPlace(mNewPlace);

                    // Closes the hosting activity, returning to the previous screen.
                    getActivity().finish();
                }
            }
        });

        // Initialize with current place
        mNewPlace = new Place();
        // The new place starts at the current place's coordinates with no name; the name is set by
        // updateLatLon.
        mNewPlace.setLatitude(mData.getPlace().getLatitude());
        mNewPlace.setLongitude(mData.getPlace().getLongitude());

        return view;
    }

    @Override
    public void updateFields() {

        // Dispatches on the model's current format, so a format change shows up the next time this
        // runs.
        switch (mData.getGeoCoordFormat()) {
            case DMS:
                updateLatLonEditDMS();
                break;
            case MinDec:
                updateLatLonEditMinDec();
                break;
            case DegDec:
                updateLatLonEditDegDec();
                break;
            case UTM:
                updateUTMEdit();
                break;
            case MGRS:
                updateMGRSEdit();
                break;
        }
    }
}
