/*
 * Shows the moon details for the selected date and place: rise, lunar noon and set times, the
 * phase, the next new and full moon, and up to three upcoming lunar eclipses. onCreateView must
 * run first. It binds every view, saves the original label texts and builds mTimeFormat.
 * updateFields is the refresh path that reads the shared mData and fills the views. Rise/set rows
 * and new/full moon rows are placed in time order, so their labels can swap between rows. A
 * free-version overlay covers the content unless mData reports the pro version, and its button
 * starts an in-app purchase.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.eclipse.LunarEclipse;
import com.welbelia.sunfacts.model.Convert;
import com.welbelia.sunfacts.model.MoonImages;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DetailsMoonFragment extends UpdateableDateBrowserFragment
{
    private LocationBanner mLocationBanner;
    private TextView mMoonriseView;
    private TextView mMoonriseOffsetView;
    private TextView mMoonriseLabelView;
    private TextView mMoonriseAltitudeView;
    private TextView mMoonriseAzimuthView;
    private TextView mMoonNoonView;
    private TextView mMoonNoonOffsetView;
    private TextView mMoonNoonAltitudeView;
    private TextView mMoonNoonAzimuthView;
    private TextView mMoonsetView;
    private TextView mMoonsetOffsetView;
    private TextView mMoonsetLabelView;
    private TextView mMoonsetAltitudeView;
    private TextView mMoonsetAzimuthView;
    private TextView mMoonPhaseView;
    private TextView mVisibilityView;
    private TextView mDeclinationView;
    private TextView mDistanceView;
    private TextView mCurrentMoonphaseDateTimeView;
    private TextView mNextFullMoonDateView;
    private TextView mNextNewMoonDateView;
    private TextView mNextNewMoonLabelView;
    private TextView mNextFullMoonLabelView;
    /**
     * Three date/type slot pairs for upcoming lunar eclipses. updateFields runs one search per
     * eclipse type and each search adds at most one result, so no more than three slots are ever
     * written.
     */
    private final TextView mNextLunarEclipseDateViews[] = new TextView[3];
    private final TextView mNextLunarEclipseTypeViews[] = new TextView[3];
    private ImageView mMoonphaseImageView;

    private View mFreeVersionOverlay;
    private DateFormat mTimeFormat;

    /**
     * Label texts as read from the layout in onCreateView. Because rows can swap labels, updates
     * set labels from these saved originals rather than from the current view text.
     */
    private CharSequence mMoonriseLabelText;
    private CharSequence mMoonsetLabelText;
    private CharSequence mNextNewMoonLabelText;
    private CharSequence mNextFullMoonLabelText;

    /**
     * Fills the upper (rise) row and lower (set) row in time order. If moonset falls before
     * moonrise, the set's label, time, offset and azimuth go into the upper row and the rise's
     * into the lower. For example, rise 14:10 and set 03:25 give an upper row labelled as moonset
     * showing 03:25. Each row's altitude is a fixed 0.0° when the event shown in it is valid,
     * otherwise "-".
     */
    private void arrangeMoonRiseMoonSet(Calendar moonrise, String moonriseCalendarText,
                                        String moonriseOffsetText, String moonriseAzimuthText,
                                        Calendar moonset, String moonsetCalendarText,
                                        String moonsetOffsetText, String moonsetAzimuthText)
    {
        // Calendar.before compares instants. Equal times take the else branch and keep the normal
        // order.
        if (moonset.before(moonrise)) {
            mMoonriseLabelView.setText(mMoonsetLabelText);
            mMoonriseView.setText(moonsetCalendarText);
            mMoonriseOffsetView.setText(moonsetOffsetText);
            mMoonriseAzimuthView.setText(moonsetAzimuthText);
            // In the swapped branch the validity check follows the event now shown in the row, not
            // the row's name.
            String str = mData.isMoonsetValid() ? String.format(Locale.getDefault(), "%.1f°", 0.0) : "-";
            mMoonriseAltitudeView.setText(str);

            mMoonsetLabelView.setText(mMoonriseLabelText);
            mMoonsetView.setText(moonriseCalendarText);
            mMoonsetOffsetView.setText(moonriseOffsetText);
            mMoonsetAzimuthView.setText(moonriseAzimuthText);
            str = mData.isMoonriseValid() ? String.format(Locale.getDefault(), "%.1f°", 0.0) : "-";
            mMoonsetAltitudeView.setText(str);
        } else {
            mMoonriseLabelView.setText(mMoonriseLabelText);
            mMoonriseView.setText(moonriseCalendarText);
            mMoonriseOffsetView.setText(moonriseOffsetText);
            mMoonriseAzimuthView.setText(moonriseAzimuthText);
            String str = mData.isMoonriseValid() ? String.format(Locale.getDefault(), "%.1f°", 0.0) : "-";
            mMoonriseAltitudeView.setText(str);

            mMoonsetLabelView.setText(mMoonsetLabelText);
            mMoonsetView.setText(moonsetCalendarText);
            mMoonsetOffsetView.setText(moonsetOffsetText);
            mMoonsetAzimuthView.setText(moonsetAzimuthText);
            str = mData.isMoonsetValid() ? String.format(Locale.getDefault(), "%.1f°", 0.0) : "-";
            mMoonsetAltitudeView.setText(str);
        }
    }

    /**
     * Asks the lunar eclipse calculator for the next eclipse of one type for this location,
     * starting from date. A null result adds nothing, so each call adds zero or one entry.
     */
    private void calcLunarEclipse(List<LunarEclipse> nextLunarEclipses,
                                  double latitude,
                                  double longitude,
                                  Calendar date,
                                  LunarEclipse.Type type)
    {
        LunarEclipse lunarEclipse = mData.getLunarEclipseCalculator().getNextEvent(latitude, longitude, date, type);
        if (lunarEclipse != null) {
            nextLunarEclipses.add(lunarEclipse);
        }
    }

    /**
     * Maps each of the three eclipse types to its localized name resource.
     */
    private String eclipseType2String(LunarEclipse.Type type)
    {
        int textId = 0;

        switch(type) {
            case PENUMBRAL:
                textId = R.string.lunarEclipseTypePenumbral;
                break;
            case PARTIAL:
                textId = R.string.lunarEclipseTypePartial;
                break;
            case TOTAL:
                textId = R.string.lunarEclipseTypeTotal;
                break;
        }

        return getString(textId);
    }

    /**
     * Used when mData has no valid position. It puts "-" in the rise, set, noon, phase,
     * visibility, declination and next new/full moon fields. The current-phase line is cleared to
     * an empty string, and the phase image is drawn with a fixed age for the current hemisphere.
     */
    private void noValidPosition()
    {
        mMoonriseView.setText("-");
        mMoonsetView.setText("-");
        mMoonPhaseView.setText("-");
        mMoonriseOffsetView.setText("-");
        mMoonriseAzimuthView.setText("-");
        mMoonriseAltitudeView.setText("-");
        mMoonsetOffsetView.setText("-");
        mMoonsetAzimuthView.setText("-");
        mMoonsetAltitudeView.setText("-");
        MoonImages.setMoonPhaseImage(getActivity(),
                                     mMoonphaseImageView,
                                     14.5,
                                     mData.northernHemisphere());
        mMoonNoonView.setText("-");
        mMoonNoonOffsetView.setText("-");
        mMoonNoonAltitudeView.setText("-");
        mMoonNoonAzimuthView.setText("-");
        mVisibilityView.setText("-");
        mDeclinationView.setText("-");
        mCurrentMoonphaseDateTimeView.setText("");
        mNextFullMoonDateView.setText("-");
        mNextNewMoonDateView.setText("-");
    }

    /**
     * Writes the upgrade price into the button once the purchase helper returns one; a null price
     * leaves the button text unchanged. The button is found through the activity's view tree, and
     * nothing happens while the fragment is detached.
     */
    private void updateUpgradeButton()
    {
        MainActivity activity = (MainActivity) this.getActivity();
        if (activity != null) {
            String price = activity.mIAPHelper.getUpgradePrice();
            if (price != null) {
                Button buttonView = (Button) activity.findViewById(R.id.upgradeButtonMoon);
                buttonView.setText(String.format(getString(R.string.upgradeNowPrice), price));
            }
        }
    }

    /**
     * Share text comes from the moon-specific tweet built by the shared data object.
     */
    @Override
    public String getTweet()
    {
        return mData.getTweetMoon();
    }

    /**
     * Inflates the layout and lets the superclass set up its own views through initViews. It then
     * binds every field used by updateFields, saves the label texts, wires the upgrade button and
     * creates the time format.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        TextView txt;
        Activity activity;

        view = inflater.inflate(R.layout.fragment_details_moon, container, false);
        initViews(view);

        mLocationBanner = new LocationBanner(view, mData);
        mMoonriseView = (TextView) view.findViewById(R.id.DetailsMoonriseValue);
        mMoonriseOffsetView = (TextView) view.findViewById(R.id.DetailsMoonriseOffsetValue);
        mMoonriseLabelView = (TextView) view.findViewById(R.id.DetailsMoonriseLabel);
        mMoonriseAltitudeView = (TextView) view.findViewById(R.id.DetailsMoonriseAltitudeValue);
        mMoonriseAzimuthView = (TextView) view.findViewById(R.id.DetailsMoonriseAzimuthValue);
        mMoonNoonView = (TextView) view.findViewById(R.id.DetailsLunarNoonValue);
        mMoonNoonOffsetView = (TextView) view.findViewById(R.id.DetailsLunarNoonOffsetValue);
        mMoonNoonAltitudeView = (TextView) view.findViewById(R.id.DetailsLunarNoonAltitudeValue);
        mMoonNoonAzimuthView = (TextView) view.findViewById(R.id.DetailsLunarNoonAzimuthValue);
        mMoonsetView = (TextView) view.findViewById(R.id.DetailsMoonsetValue);
        mMoonsetOffsetView = (TextView) view.findViewById(R.id.DetailsMoonsetOffsetValue);
        mMoonsetLabelView = (TextView) view.findViewById(R.id.DetailsMoonsetLabel);
        mMoonsetAltitudeView = (TextView) view.findViewById(R.id.DetailsMoonsetAltitudeValue);
        mMoonsetAzimuthView = (TextView) view.findViewById(R.id.DetailsMoonsetAzimuthValue);
        mMoonPhaseView = (TextView) view.findViewById(R.id.DetailsMoonPhaseValue);
        mVisibilityView = (TextView) view.findViewById(R.id.DetailsMoonVisibilityValue);
        mDeclinationView = (TextView) view.findViewById(R.id.DetailsMoonDeclinationValue);
        mDistanceView = (TextView) view.findViewById(R.id.DetailsMoonDistanceValue);
        mCurrentMoonphaseDateTimeView = (TextView) view.findViewById(R.id.DetailsCurrentMoonphaseDateTimeView);
        mNextNewMoonLabelView = (TextView) view.findViewById(R.id.DetailsNextNewMoonLabel);
        mNextNewMoonDateView = (TextView) view.findViewById(R.id.DetailsNextNewMoonValueDate);
        mNextFullMoonLabelView = (TextView) view.findViewById(R.id.DetailsNextFullMoonLabel);
        mNextFullMoonDateView = (TextView) view.findViewById(R.id.DetailsNextFullMoonValueDate);
        mNextLunarEclipseDateViews[0] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseDate1);
        mNextLunarEclipseTypeViews[0] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseType1);
        mNextLunarEclipseDateViews[1] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseDate2);
        mNextLunarEclipseTypeViews[1] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseType2);
        mNextLunarEclipseDateViews[2] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseDate3);
        mNextLunarEclipseTypeViews[2] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseType3);
        mMoonphaseImageView = (ImageView) view.findViewById(R.id.DetailsMoonImage);

        // Read before any update swaps labels, so these hold the layout's original texts.
        mMoonriseLabelText = mMoonriseLabelView.getText();
        mMoonsetLabelText = mMoonsetLabelView.getText();
        mNextNewMoonLabelText = mNextNewMoonLabelView.getText();
        mNextFullMoonLabelText = mNextFullMoonLabelView.getText();

        mFreeVersionOverlay = view.findViewById(R.id.FreeVersionOverlay);

        txt = (TextView) view.findViewById(R.id.LimitText);
        // ScrollingMovementMethod lets the limit text scroll inside its TextView.
        txt.setMovementMethod(new ScrollingMovementMethod());

        ((Button) view.findViewById(R.id.upgradeButtonMoon)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is looked up at click time; a detached fragment ignores the
                        // click.
                        MainActivity activity = (MainActivity) DetailsMoonFragment.this.getActivity();
                        if (activity != null) {
                            activity.mIAPHelper.startPurchase(activity);
                        }
                    }
                }
        );

        activity = getActivity();
        if (activity != null) {
            // The system time format follows the device's 12/24-hour setting. It is only created
            // when an activity is attached.
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
        }

        return view;
    }

    /**
     * Refreshes the screen in this order: the date seek bar; offset visibility and text sizes,
     * only while the fragment is added; the free-version overlay; then all data fields, only once
     * mData and the views exist.
     */
    @Override
    public void updateFields()
    {
        UpdateDateSeekBar();
        // getResources needs the fragment to be attached, hence the isAdded guard.
        if (this.isAdded()) {
            boolean bShowTimeOffset = mData.getShowTimeOffsets();
            mMoonriseOffsetView.setVisibility(bShowTimeOffset ? View.VISIBLE : View.GONE);
            mMoonsetOffsetView.setVisibility(bShowTimeOffset ? View.VISIBLE : View.GONE);
            mMoonNoonOffsetView.setVisibility(bShowTimeOffset ? View.VISIBLE : View.GONE);

            Resources res = this.getResources();
            // With an enlarged system font the rise and set times drop from textSizeBig to
            // textSizeNormal. For example, fontScale 1.15 gives normal size, while 1.0 gives big.
            if (res.getConfiguration().fontScale > 1.0f) {
                mMoonriseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeNormal));
                mMoonsetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeNormal));
            } else {
                mMoonriseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeBig));
                mMoonsetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSizeBig));
            }
        }
        // The overlay stays null until onCreateView has run.
        if (null != mFreeVersionOverlay) {
            if (mData.isProVersion()) {
                mFreeVersionOverlay.setVisibility(View.GONE);
            } else {
                updateUpgradeButton();
                mFreeVersionOverlay.setVisibility(View.VISIBLE);
            }
        }

        // A null mMoonriseView means the views are not bound yet, so the data fields are skipped.
        if (null != mData && null != mMoonriseView) {
            mLocationBanner.update(getActivity());
            String timeString;
            String offsetString;
            String azimuthString;
            if (!mData.hasValidPosition()) {
                noValidPosition();
            } else {
                // Setting the zone on the shared time format makes every time below show in the
                // place's time zone.
                mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

                MoonImages.setMoonPhaseImage(this.getActivity(),
                                             mMoonphaseImageView,
                                             mData.getMoonAge(),
                                             mData.northernHemisphere());
                // One "now" is used for all three offsets, so rise, noon and set are measured
                // against the same instant.
                Calendar now = Calendar.getInstance();
                timeString = TimeFormatter.formatTime(mTimeFormat, mData.isMoonriseValid(), mData.getMoonrise());
                // An invalid event gets an empty offset and a "-" azimuth or altitude instead of
                // computed text.
                offsetString = mData.isMoonriseValid() ? TimeFormatter.timeOffset(mData.getMoonrise(), now) : "";
                azimuthString = mData.isMoonriseValid() ? mData.getMoonriseAzimuth() : "-";
                String timeNoonString =
                    TimeFormatter.formatTime(mTimeFormat, mData.isMoonNoonValid(), mData.getMoonNoon());
                String offsetNoonString =
                    mData.isMoonNoonValid() ? TimeFormatter.timeOffset(mData.getMoonNoon(), now) : "";
                String altitudeNoonString = mData.isMoonNoonValid() ? mData.getMoonnoonAltitude() : "-";
                String timeSetString =
                    TimeFormatter.formatTime(mTimeFormat, mData.isMoonsetValid(), mData.getMoonset());
                String offsetSetString =
                    mData.isMoonsetValid() ? TimeFormatter.timeOffset(mData.getMoonset(), now) : "";
                String azimuthSetString = mData.isMoonsetValid() ? mData.getMoonsetAzimuth() : "-";

                arrangeMoonRiseMoonSet(
                    mData.getMoonrise(),
                    timeString,
                    offsetString,
                    azimuthString,
                    mData.getMoonset(),
                    timeSetString,
                    offsetSetString,
                    azimuthSetString);

                mMoonNoonView.setText(timeNoonString);
                mMoonNoonOffsetView.setText(offsetNoonString);
                mMoonNoonAltitudeView.setText(altitudeNoonString);
                // Noon azimuth is fixed at 180.0° in the northern hemisphere and 0.0° in the
                // southern, or "-" when noon is invalid.
                String str = mData.isMoonNoonValid() ? String.format(Locale.getDefault(), "%.1f°", mData.northernHemisphere() ? 180.0 : 0.0) : "-";
                mMoonNoonAzimuthView.setText(str);
                mMoonPhaseView.setText(Convert.moonPhaseIdx2StringResId(mData.getMoonPhaseIdx(), false));
                // Age with one decimal, then the formatted illuminated percentage. For example,
                // age 7.43 becomes "7.4d / " followed by that percentage text.
                mVisibilityView.setText(String.format(Locale.getDefault(), "%.1fd / %s", mData.getMoonAge(), mData.getFormattedMoonPhasePercent()));
                mDeclinationView.setText(mData.getMoonDeclination());
                mDistanceView.setText(mData.getMoonDistance());

                // UTC calendars are kept for the time part and for comparison; the converted
                // copies supply the date part.
                Calendar nextNewMoonUTC = mData.getNextNewMoonDate();
                Calendar nextNewMoon = mData.utc2selectedTz(mData.getNextNewMoonDate());
                Calendar nextFullMoonUTC = mData.getNextFullMoonDate();
                Calendar nextFullMoon = mData.utc2selectedTz(mData.getNextFullMoonDate());

                DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                df.setTimeZone(mData.getPlace().getTimezone());

                // The date comes from the zone-converted calendar and the time from the UTC
                // calendar formatted with mTimeFormat.
                String nextNewMoonText = df.format(nextNewMoon.getTime()) + " " + Helpers.formatTime(mTimeFormat, nextNewMoonUTC);
                String nextFullMoonText = df.format(nextFullMoon.getTime()) + " " + Helpers.formatTime(mTimeFormat, nextFullMoonUTC);
                // Whichever of new or full moon comes first fills the upper row, and its label
                // moves with it. Equal instants take the else branch.
                if (nextNewMoonUTC.before(nextFullMoonUTC)) {
                    mNextNewMoonLabelView.setText(mNextNewMoonLabelText);
                    mNextNewMoonDateView.setText(nextNewMoonText);
                    mNextFullMoonLabelView.setText(mNextFullMoonLabelText);
                    mNextFullMoonDateView.setText(nextFullMoonText);
                } else {
                    mNextNewMoonLabelView.setText(mNextFullMoonLabelText);
                    mNextNewMoonDateView.setText(nextFullMoonText);
                    mNextFullMoonLabelView.setText(mNextNewMoonLabelText);
                    mNextFullMoonDateView.setText(nextNewMoonText);
                }

                // Stays empty unless mData reports a full or new moon with a known instant.
                String currentMoonphaseDateTime = "";
                Calendar currentPhaseDateUTC;
                if (mData.isFullMoon()) {
                    currentPhaseDateUTC = mData.getCurrentFullMoon();
                    if (null != currentPhaseDateUTC) {
                        currentMoonphaseDateTime = df.format(currentPhaseDateUTC.getTime()) + " " + Helpers.formatTime(mTimeFormat, currentPhaseDateUTC);
                    }
                } else if (mData.isNewMoon()) {
                    currentPhaseDateUTC = mData.getCurrentNewMoon();
                    if (null != currentPhaseDateUTC) {
                        currentMoonphaseDateTime = df.format(currentPhaseDateUTC.getTime()) + " " + Helpers.formatTime(mTimeFormat, currentPhaseDateUTC);
                    }
                }
                mCurrentMoonphaseDateTimeView.setText(currentMoonphaseDateTime);

                Place place = mData.getPlace();
                // The clone keeps the shared current date unchanged; the eclipse searches start
                // one day before it.
                Calendar date = (Calendar) (mData.getCurrentDate().clone());
                date.add(Calendar.DAY_OF_MONTH, -1);
                List<LunarEclipse> nextLunarEclipses = new ArrayList<>();
                calcLunarEclipse(nextLunarEclipses, place.getLatitude(), place.getLongitude(), date, LunarEclipse.Type.PENUMBRAL);
                calcLunarEclipse(nextLunarEclipses, place.getLatitude(), place.getLongitude(), date, LunarEclipse.Type.PARTIAL);
                calcLunarEclipse(nextLunarEclipses, place.getLatitude(), place.getLongitude(), date, LunarEclipse.Type.TOTAL);
                // Sorted by mid-eclipse time, so slot 0 shows the soonest eclipse.
                Collections.sort(nextLunarEclipses,
                                 new Comparator<LunarEclipse>() {
                                     @Override
                                     public int compare(LunarEclipse lhs, LunarEclipse rhs) {
                                         return lhs.getMid().compareTo(rhs.getMid());
                                     }
                                 });
                // i ends no higher than 2, because the list holds at most one eclipse per type.
                int i = 0;
                for (LunarEclipse eclipse : nextLunarEclipses) {
                    Calendar c = eclipse.getMid();
                    String sDateTime = df.format(c.getTime()) + " " + Helpers.formatTime(mTimeFormat, c);
                    String sEclipseType = eclipseType2String(eclipse.getType());
                    mNextLunarEclipseDateViews[i].setText(sDateTime);
                    mNextLunarEclipseTypeViews[i].setText(sEclipseType);
                    i += 1;
                }
            }
        }
    }
}
