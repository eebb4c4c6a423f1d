/*
 * Fills a details screen with solar data for the selected place and date: rise, noon and set times
 * with offsets and angles, equation of time, declination, distance, day length and its
 * differences, twilight times, and up to three coming solar eclipses. onCreateView inflates the
 * layout, caches every value TextView, and prepares the time format and solstice labels.
 * updateFields then reads everything from the inherited mData and writes it as text. The views
 * must exist before an update can write them, and updateFields returns early while mSunriseView is
 * still null. When mData has no valid position, every value shows "-" and the eclipse rows are
 * emptied.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.eclipse.SolarEclipse;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.model.Solstice;
import com.welbelia.sunfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * mData, initViews and UpdateDateSeekBar are used here without being declared, so they come from
 * UpdateableDateBrowserFragment.
 */
public class DetailsFragment extends UpdateableDateBrowserFragment {

    /**
     * Built in onCreateView from the inflated root and mData, and refreshed at the start of each
     * update that passes the null check.
     */
    private LocationBanner mLocationBanner;
    private TextView mSunriseView;
    private TextView mSunriseOffsetView;
    private TextView mSunriseAzimuthView;
    private TextView mSunriseAltitudeView;
    private TextView mSunNoonView;
    private TextView mSunNoonOffsetView;
    private TextView mSunNoonAltitudeView;
    private TextView mSunNoonAzimuthView;
    private TextView mSunsetView;
    private TextView mSunsetOffsetView;
    private TextView mSunsetAzimuthView;
    private TextView mSunsetAltitudeView;
    private TextView mEquationOfTimeView;
    private TextView mDeclinationView;
    private TextView mDistanceView;
    private TextView mDayLengthView;
    private TextView mDayLengthYesterdayDiffView;
    private TextView mDayLengthLastSolsticeDiffLabelView;
    private TextView mDayLengthLastSolsticeDiffValueView;
    private TextView mDayLengthNextSolsticeDiffLabelView;
    private TextView mDayLengthNextSolsticeDiffValueView;
    private TextView mDetailsDayLengthDiffLabel;
    private TextView mAstronomicalTwilightDawnView;
    private TextView mNauticalTwilightDawnView;
    private TextView mCivilTwilightDawnView;
    private TextView mAstronomicalTwilightDuskView;
    private TextView mNauticalTwilightDuskView;
    private TextView mCivilTwilightDuskView;
    /**
     * Index i of this array and of mNextSolarEclipseTypeViews together form one eclipse row. Three
     * rows are enough because updateFields collects at most one eclipse per type, and it asks for
     * three types.
     */
    private final TextView[] mNextSolarEclipseDateViews = new TextView[3];
    private final TextView[] mNextSolarEclipseTypeViews = new TextView[3];

    /**
     * Follows the system 12/24-hour setting. Its time zone is reset to the place's zone on each
     * valid update, and that zone stays set between updates.
     */
    private DateFormat mTimeFormat;

    /**
     * Localized labels, read once in onCreateView and picked by Solstice.isWinter for both
     * solstice rows.
     */
    private String mWinterSolstice;
    private String mSummerSolstice;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public DetailsFragment() {
    }

    /**
     * Asks the calculator for the next eclipse of one type at the given coordinates, from
     * startDate onward. Only a non-null result is added, so after one call per type the list holds
     * zero to three entries.
     */
    private void calcSolarEclipse(List<SolarEclipse> eclipses, double latitude, double longitude,
                                  Calendar startDate, SolarEclipse.Type type) {
        SolarEclipse eclipse = mData.getSolarEclipseCalculator().getNextEvent(latitude, longitude,
                startDate, type);
        if (eclipse != null) {
            eclipses.add(eclipse);
        }
    }

    /**
     * id starts at 0 and is replaced only for the three types listed, which are the only ones
     * requested in updateFields.
     */
    private String eclipseType2String(SolarEclipse.Type type) {
        int id = 0;
        switch(type) {
            case PARTIAL:
                id = R.string.solarEclipseTypePartial;
                break;
            case TOTAL:
                id = R.string.solarEclipseTypeTotal;
                break;
            case ANNULAR:
                id = R.string.solarEclipseTypeAnnular;
                break;
        }
        return getString(id);
    }

    // Called when no valid location is selected
    private void noValidPosition() {
        mSunriseView.setText("-");
        mSunriseOffsetView.setText("-");
        mSunriseAzimuthView.setText("-");
        mSunriseAltitudeView.setText("-");
        mSunNoonView.setText("-");
        mSunNoonOffsetView.setText("-");
        mSunNoonAltitudeView.setText("-");
        mSunNoonAzimuthView.setText("-");
        mSunsetView.setText("-");
        mSunsetOffsetView.setText("-");
        mSunsetAzimuthView.setText("-");
        mSunsetAltitudeView.setText("-");
        mEquationOfTimeView.setText("-");
        mDeclinationView.setText("-");
        mDistanceView.setText("-");
        mDayLengthView.setText("-");
        mDayLengthYesterdayDiffView.setText("-");
        mDayLengthLastSolsticeDiffValueView.setText("-");
        mDayLengthNextSolsticeDiffValueView.setText("-");
        mAstronomicalTwilightDawnView.setText("-");
        mNauticalTwilightDawnView.setText("-");
        mCivilTwilightDawnView.setText("-");
        mAstronomicalTwilightDuskView.setText("-");
        mNauticalTwilightDuskView.setText("-");
        mCivilTwilightDuskView.setText("-");
        // The eclipse rows are emptied rather than dashed, so a place with no valid position shows
        // blank eclipse rows.
        clearSolarEclipseRows(0);
    }

    // Empties the eclipse rows from index on, so no row keeps an earlier update's eclipse.
    private void clearSolarEclipseRows(int index) {
        // Starts at the first unused row. For example, index 1 clears rows 1 and 2, while index 3
        // (all rows filled) clears nothing.
        for (; index < mNextSolarEclipseDateViews.length; index++) {
            mNextSolarEclipseDateViews[index].setText("");
            mNextSolarEclipseTypeViews[index].setText("");
        }
    }

    /**
     * Moves the day-length difference label by changing its right margin. getDimension already
     * returns pixels for the device density, and the cast truncates any fraction.
     */
    private void updateDayLengthDiffLabelPosition(Resources res, int dimenId) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mDetailsDayLengthDiffLabel.getLayoutParams();
        // Set new margins for the right side (translate DiP defined in dimenId to Pixel)
        float newRightMargin = res.getDimension(dimenId);
        params.setMargins(params.leftMargin, params.topMargin, (int)newRightMargin, params.bottomMargin);
        // Set new margins for right side if start/end margins are available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginEnd((int)newRightMargin);
        }
        // The margins are written into the existing params object, and setting it back makes the
        // view lay out again with them.
        mDetailsDayLengthDiffLabel.setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to
        // container itself.
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        // Base-class setup runs before the banner and the value views are looked up.
        initViews(v);

        mLocationBanner = new LocationBanner(v, mData);

        mSunriseView = (TextView)v.findViewById(R.id.DetailsSunriseValue);
        mSunriseOffsetView = (TextView)v.findViewById(R.id.DetailsSunriseOffsetValue);
        mSunriseAzimuthView = (TextView)v.findViewById(R.id.DetailsSunriseAzimuthValue);
        mSunriseAltitudeView = (TextView)v.findViewById(R.id.DetailsSunriseAltitudeValue);
        mSunNoonView = (TextView)v.findViewById(R.id.DetailsSolarNoonValue);
        mSunNoonOffsetView = (TextView)v.findViewById(R.id.DetailsSolarNoonOffsetValue);
        mSunNoonAltitudeView = (TextView)v.findViewById(R.id.DetailsSolarNoonAltitudeValue);
        mSunNoonAzimuthView = (TextView)v.findViewById(R.id.DetailsSolarNoonAzimuthValue);
        mSunsetView = (TextView)v.findViewById(R.id.DetailsSunsetValue);
        mSunsetOffsetView = (TextView)v.findViewById(R.id.DetailsSunsetOffsetValue);
        mSunsetAzimuthView = (TextView)v.findViewById(R.id.DetailsSunsetAzimuthValue);
        mSunsetAltitudeView = (TextView)v.findViewById(R.id.DetailsSunsetAltitudeValue);
        mEquationOfTimeView = (TextView)v.findViewById(R.id.DetailsEquationOfTimeValue);
        mDeclinationView = (TextView)v.findViewById(R.id.DetailsSunDeclinationValue);
        mDistanceView = (TextView)v.findViewById(R.id.DetailsDistanceValue);
        mDayLengthView = (TextView)v.findViewById(R.id.DetailsDayLengthValue);
        mDayLengthYesterdayDiffView = (TextView)v.findViewById(R.id.DetailsDayLengthDiffValue);
        mDayLengthLastSolsticeDiffLabelView = (TextView)v.findViewById(R.id.DetailsDayLengthLastSolsticeDiffLabel);
        mDayLengthLastSolsticeDiffValueView = (TextView)v.findViewById(R.id.DetailsDayLengthLastSolsticeDiffValue);
        mDayLengthNextSolsticeDiffLabelView = (TextView)v.findViewById(R.id.DetailsDayLengthNextSolsticeDiffLabel);
        mDayLengthNextSolsticeDiffValueView = (TextView)v.findViewById(R.id.DetailsDayLengthNextSolsticeDiffValue);
        mDetailsDayLengthDiffLabel = (TextView)v.findViewById(R.id.DetailsDayLengthDiffLabel);
        mAstronomicalTwilightDawnView = (TextView)v.findViewById(R.id.AstronomicalTwilightDawnValue);
        mNauticalTwilightDawnView = (TextView)v.findViewById(R.id.NauticalTwilightDawnValue);
        mCivilTwilightDawnView = (TextView)v.findViewById(R.id.CivilTwilightDawnValue);
        mAstronomicalTwilightDuskView = (TextView)v.findViewById(R.id.AstronomicalTwilightDuskValue);
        mNauticalTwilightDuskView = (TextView)v.findViewById(R.id.NauticalTwilightDuskValue);
        mCivilTwilightDuskView = (TextView)v.findViewById(R.id.CivilTwilightDuskValue);

        // Rows run top to bottom, with ids ending 1, 2 and 3 at array indexes 0, 1 and 2.
        mNextSolarEclipseDateViews[0] = (TextView)v.findViewById(R.id.DetailsNextSolarEclipseDate1);
        mNextSolarEclipseTypeViews[0] = (TextView)v.findViewById(R.id.DetailsNextSolarEclipseType1);
        mNextSolarEclipseDateViews[1] = (TextView)v.findViewById(R.id.DetailsNextSolarEclipseDate2);
        mNextSolarEclipseTypeViews[1] = (TextView)v.findViewById(R.id.DetailsNextSolarEclipseType2);
        mNextSolarEclipseDateViews[2] = (TextView)v.findViewById(R.id.DetailsNextSolarEclipseDate3);
        mNextSolarEclipseTypeViews[2] = (TextView)v.findViewById(R.id.DetailsNextSolarEclipseType3);

        // Placeholder altitude formatted with the default locale, so the separator follows it (for
        // example "0,0°" under a German locale). updateFields later replaces it with "-0.8°" or
        // "-".
        mSunriseAltitudeView.setText(String.format(Locale.getDefault(),"%.1f°", 0.0));
        mSunsetAltitudeView.setText(String.format(Locale.getDefault(),"%.1f°", 0.0));

        // getActivity can return null while the fragment is detached, and then mTimeFormat is not
        // created here.
        Activity activity = getActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        // getString needs the fragment attached to a context, which holds during onCreateView.
        mWinterSolstice = getString(R.string.winterSolstice);
        mSummerSolstice = getString(R.string.summerSolstice);

        return v;
    }

    /**
     * Update all values on screen.
     */
    @Override
    public void updateFields() {
        // The date seek bar is updated first, ahead of the attachment check and the data check
        // below.
        UpdateDateSeekBar();

        // getResources needs an attached fragment, so font-size and margin changes happen only
        // when isAdded is true.
        if (isAdded()) {
            // Get the current preferences and update time offset related items
            boolean showTimeOffsets = mData.getShowTimeOffsets();
            mSunriseOffsetView.setVisibility(showTimeOffsets ? View.VISIBLE : View.GONE);
            mSunsetOffsetView.setVisibility(showTimeOffsets ? View.VISIBLE : View.GONE);
            mSunNoonOffsetView.setVisibility(showTimeOffsets ? View.VISIBLE : View.GONE);

            // Get font size
            Resources res = getResources();
            Configuration appConfig = res.getConfiguration();

            // Set font size depending on the system font scale
            if (appConfig.fontScale > 1) {
                mSunriseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeNormal));
                mSunsetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeNormal));
                updateDayLengthDiffLabelPosition(res, R.dimen.details_right_margin_big);
            } else {
                mSunriseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeBig));
                mSunsetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeBig));
                updateDayLengthDiffLabelPosition(res, R.dimen.details_right_margin_small);
            }
        }

        // Check if we have data and a view to update
        if (mData == null || mSunriseView == null) {
            return;
        }

        mLocationBanner.update(getActivity());

        if (mData.hasValidPosition()) {

            // Times are then shown in the place's own zone rather than the device zone. This
            // relies on mTimeFormat having been created in onCreateView.
            mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

            // One shared "now" keeps the three offsets consistent with each other within a single
            // update.
            Calendar now = Calendar.getInstance();

            mSunriseView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunriseValid(), mData.getSunrise()));
            mSunriseOffsetView.setText(mData.isSunriseValid() ? TimeFormatter.timeOffset(mData.getSunrise(), now) : "-");
            mSunriseAzimuthView.setText(mData.isSunriseValid() ? mData.getSunriseAzimuth() : "-");
            // The altitude text is a fixed string whenever sunrise is valid, not a value taken
            // from mData; sunset below does the same.
            mSunriseAltitudeView.setText(mData.isSunriseValid() ? "-0.8°" : "-");
            mSunNoonView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunNoonValid(), mData.getSunNoon()));
            mSunNoonOffsetView.setText(mData.isSunNoonValid() ? TimeFormatter.timeOffset(mData.getSunNoon(), now) : "-");
            mSunNoonAltitudeView.setText(mData.isSunNoonValid() ? mData.getSunnoonAltitude() : "-");
            mSunNoonAzimuthView.setText(mData.isSunNoonValid() ? mData.getSunnoonAzimuth() : "-");
            mSunsetView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunsetValid(), mData.getSunset()));
            mSunsetOffsetView.setText(mData.isSunsetValid() ? TimeFormatter.timeOffset(mData.getSunset(), now) : "-");
            mSunsetAzimuthView.setText(mData.isSunsetValid() ? mData.getSunsetAzimuth() : "-");
            mSunsetAltitudeView.setText(mData.isSunsetValid() ? "-0.8°" : "-");
            mEquationOfTimeView.setText(mData.getEquationOfTime());
            mDeclinationView.setText(mData.getSunDeclination());
            mDistanceView.setText(mData.getSunDistance());
            mDayLengthView.setText(mData.getDayLength());
            mDayLengthYesterdayDiffView.setText(mData.getDayLengthDiffString());

            // Update 'day length last/next solstice diff' values
            Solstice lastSolstice = mData.calcLastSolstice();
            mDayLengthLastSolsticeDiffLabelView.setText(lastSolstice.isWinter ? mWinterSolstice : mSummerSolstice);
            mDayLengthLastSolsticeDiffValueView.setText(mData.getDayLengthDiffString(lastSolstice.solsticeDate, mData.getCurrentDate()));

            Solstice nextSolstice = mData.calcNextSolstice();
            mDayLengthNextSolsticeDiffLabelView.setText(nextSolstice.isWinter ? mWinterSolstice : mSummerSolstice);
            mDayLengthNextSolsticeDiffValueView.setText(mData.getDayLengthDiffString(nextSolstice.solsticeDate, mData.getCurrentDate()));

            // Dawn and dusk of each twilight kind share one validity flag, so both show "-"
            // together.
            mAstronomicalTwilightDawnView.setText(mData.isAstronomicalTwilightValid() ? mTimeFormat.format(mData.getAstronomicalTwilightStart().getTime()) : "-");
            mNauticalTwilightDawnView.setText(mData.isNauticalTwilightValid() ? mTimeFormat.format(mData.getNauticalTwilightStart().getTime()) : "-");
            mCivilTwilightDawnView.setText(mData.isCivilTwilightValid() ? mTimeFormat.format(mData.getCivilTwilightStart().getTime()) : "-");
            mAstronomicalTwilightDuskView.setText(mData.isAstronomicalTwilightValid() ? mTimeFormat.format(mData.getAstronomicalTwilightEnd().getTime()) : "-");
            mNauticalTwilightDuskView.setText(mData.isNauticalTwilightValid() ? mTimeFormat.format(mData.getNauticalTwilightEnd().getTime()) : "-");
            mCivilTwilightDuskView.setText(mData.isCivilTwilightValid() ? mTimeFormat.format(mData.getCivilTwilightEnd().getTime()) : "-");

            Place p = mData.getPlace();
            // FULL date style in the default locale, set to the place's zone so the date agrees
            // with the time printed next to it.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
            dateFormat.setTimeZone(p.getTimezone());

            // Cloning leaves the calendar held by mData unchanged by the add. The search then
            // starts one day before the current date.
            Calendar startDate = (Calendar)mData.getCurrentDate().clone();
            startDate.add(Calendar.DATE, -1);

            ArrayList<SolarEclipse> eclipses = new ArrayList<>();
            // One search per type yields the next eclipse of each type, not the next three
            // eclipses overall. A later eclipse of an already found type is never listed.
            calcSolarEclipse(eclipses, p.getLatitude(), p.getLongitude(), startDate, SolarEclipse.Type.ANNULAR);
            calcSolarEclipse(eclipses, p.getLatitude(), p.getLongitude(), startDate, SolarEclipse.Type.PARTIAL);
            calcSolarEclipse(eclipses, p.getLatitude(), p.getLongitude(), startDate, SolarEclipse.Type.TOTAL);
            // Sorts ascending by time of maximum eclipse, so the earliest fills row 0. For
            // example, a total eclipse in March and an annular one in October put the total one
            // first.
            Collections.sort(eclipses, new Comparator<SolarEclipse>() {
                @Override
                public int compare(SolarEclipse lhs, SolarEclipse rhs) {
                    return lhs.getMaximumEclipse().compareTo(rhs.getMaximumEclipse());
                }
            });

            String dateLabel;
            String eclipseType;

            int index = 0;
            // index never passes 2 inside the loop because the list holds at most three eclipses.
            for (SolarEclipse eclipse : eclipses) {
                Calendar maximumEclipse = eclipse.getMaximumEclipse();
                // The time part uses mTimeFormat, which already carries the place's zone, so date
                // and time refer to the same local moment.
                dateLabel = dateFormat.format(maximumEclipse.getTime()) + " " + Helpers.formatTime(mTimeFormat, maximumEclipse);
                eclipseType = eclipseType2String(eclipse.getType());
                mNextSolarEclipseDateViews[index].setText(dateLabel);
                mNextSolarEclipseTypeViews[index].setText(eclipseType);
                index++;
            }
            // Empties the rows not filled this time. For example, with two eclipses found, row 2
            // loses any text from an earlier update.
            clearSolarEclipseRows(index);
        } else {
            // Dashes replace all values so nothing from an earlier place or date remains on
            // screen.
            noValidPosition();
        }
    }
}
