/*
 * Shows a scrolling list of months, each opened by a header row and followed by one row per day,
 * with either sun or moon data chosen once at construction. MonthViewData maps each list position
 * to a header or a day, and to its MonthViewSection, whose month, year and startItemIdx give the
 * day's date. Binding a day row builds a noon Calendar for that date, has DataModel fill one
 * reused result object, copies the values into the row, and then checks for a daylight-saving
 * change on the following day. Clicking a day row stores that date in DataModel, recalculates,
 * marks the day in MonthViewData and only then notifies the listener. The sticky-header decoration
 * uses createAndBindHeader, getHeaderPositionForItem and isHeader to draw the current month's
 * header over the list.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelia.sunfacts.model.CalcMoonResult;
import com.welbelia.sunfacts.model.CalcSunResult;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.MonthViewData;
import com.welbelia.sunfacts.model.MonthViewSection;
import com.welbelia.sunfacts.model.MoonImages;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * View type 0 is a month header and 1 is a day row. mShowSunInfo picks the sun or moon layouts and
 * holders for both types, so onCreateViewHolder, onBindViewHolder and createAndBindHeader all
 * depend on the same flag value.
 */
class MonthViewEntrySelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable, CalendarStickyHeaderItemDecoration.StickyHeaderInterface {
    final private Activity mActivity;
    final private DataModel mData;
    final private MonthViewData mMonthViewData;

    /**
     * Built with the default locale's names. getShortMonths is indexed by Calendar month 0..11.
     * getShortWeekdays is indexed by Calendar.DAY_OF_WEEK 1..7, and its index 0 is unused.
     */
    final private DateFormatSymbols mDateFormatSymbols;
    /**
     * One result object per body is reused for every bound row: each doCalcSun or doCalcMoon call
     * overwrites it, so its fields are read straight after the call, before the next row is bound.
     */
    final private CalcSunResult mCalcSunResult;
    final private CalcMoonResult mCalcMoonResult;
    /**
     * True shows sun rows and headers, false shows moon ones; in the shown code it is only
     * assigned in the constructor.
     */
    private boolean mShowSunInfo;

    interface OnViewHolderClickListener {
        void onItemClick();
    }
    /**
     * Optional; when it is null, a click still updates the data model but nobody is told.
     */
    private OnViewHolderClickListener mOnViewHolderClickListener;

    /**
     * Constructor
     *
     * @param activity the current activity
     * @param data data model
     */
    MonthViewEntrySelectorAdapter(Activity activity, DataModel data, MonthViewData monthViewData,
                                  boolean useSunData) {
        mActivity = activity;
        mData = data;
        mMonthViewData = monthViewData;
        mDateFormatSymbols = new DateFormatSymbols();
        mCalcSunResult = new CalcSunResult();
        mCalcMoonResult = new CalcMoonResult();
        mShowSunInfo = useSunData;
    }

    /**
     * Handle item click event
     *
     * @param itemPosition the entry position
     */
    private void handleClick(int itemPosition) {
        // Header rows and positions without a section do nothing, so only day rows change the
        // selected date.
        MonthViewSection mvs = mMonthViewData.getMonthViewSectionForIdx(itemPosition);
        if (null == mvs || mMonthViewData.isSectionHeader(itemPosition)) {
            return;
        }

        // Set new date in calendar
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // The day of the month is the offset from the section's startItemIdx, so with startItemIdx
        // 40, position 45 gives day 5. All fields are set before any get, so the lenient Calendar
        // resolves them together and a day such as 31 is not rolled into the wrong month while the
        // month is still unset.
        cal.set(Calendar.DAY_OF_MONTH, itemPosition - mvs.startItemIdx);
        cal.set(Calendar.MONTH, mvs.month);
        cal.set(Calendar.YEAR, mvs.year);
        // Pins the time to 12:00:00 so the chosen date does not depend on the time of day of the
        // click; milliseconds keep their current value.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // The local noon date is converted to the place's selected zone before it is stored.
        // doCalc then recomputes for the new date, and the month view's current-day marker is
        // updated before the listener runs, so the listener sees fresh data.
        cal = mData.local2selectedTz(cal);
        mData.setCurrentDate(cal);
        mData.doCalc(); // force data calculation
        mMonthViewData.updateCurrentDay(cal);
        if (null != mOnViewHolderClickListener) {
            mOnViewHolderClickListener.onItemClick();
        }
    }

    /**
     * Update DST hints if set or not
     *
     * @param calendar the current calendar entry
     * @param dstSwitchLayout the LayoutOut
     * @param dstSwitchLabel the Label
     */
    private void updateDSTHint(Calendar calendar,LinearLayout dstSwitchLayout,TextView dstSwitchLabel) {
        // When the place has no time zone, nothing is computed and the layout's visibility is left
        // as it was.
        TimeZone tz = mData.getPlace().getTimezone();
        if (null != tz) {
            Date date = calendar.getTime();
            // This moves the caller's Calendar forward by one day. Both callers call this method
            // last with their Calendar, so their rows are not affected.
            calendar.add(Calendar.DATE, 1);
            Date dateNext = calendar.getTime();
            // A hint is shown only when daylight-saving state differs between this moment and the
            // same moment one day later, that is, when a switch happens within the next day.
            if (tz.inDaylightTime(date) != tz.inDaylightTime(dateNext)) {
                dstSwitchLayout.setVisibility(View.VISIBLE);
                int offset = tz.getOffset(date.getTime());
                int offsetNext = tz.getOffset(dateNext.getTime());
                // Converts the offset change from milliseconds to hours. For example, going from
                // 3,600,000 to 7,200,000 gives +1.0, formatted "+1h"; the reverse change gives
                // -1.0, formatted "-1h" by the negative subpattern.
                double hourDiff = (offsetNext - offset) / (1000.0 * 60 * 60);
                DecimalFormat df = new DecimalFormat("+#.#h;-#.#h");
                String dstOffsetString = df.format(hourDiff);
                // A gain in offset selects beginDST; a loss, or zero, selects endDST.
                String startStopDSTString = (hourDiff > 0.0) ?
                        mActivity.getString(R.string.beginDST) :
                        mActivity.getString(R.string.endDST);
                // The chosen resource string is used as a format pattern, and the offset text is
                // its argument.
                dstSwitchLabel.setText(String.format(Locale.getDefault(), startStopDSTString,
                        dstOffsetString));
            } else {
                dstSwitchLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update MoonViewHolder
     *
     * @param viewItem the section to update
     * @param position the entry position
     * @param mvs the relevant MonthViewSection
     */
    private void updateMoonViewHolderItem(RecyclerView.ViewHolder viewItem, int position, MonthViewSection mvs) {
        MoonViewHolderItem moonViewItem = (MoonViewHolderItem) viewItem;
        // Without a valid position, every value cell shows "-" and the DST hint is hidden; day,
        // weekday and selection are not touched in that case.
        if (mData.hasValidPosition()) {
            // Builds the same noon date as handleClick, in the device's default zone and without
            // converting to the selected zone.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, position - mvs.startItemIdx);
            cal.set(Calendar.MONTH, mvs.month);
            cal.set(Calendar.YEAR, mvs.year);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // Marks the row whose date DataModel reports as the current one.
            moonViewItem.itemView.setSelected(mData.isCurrentDate(cal));
            moonViewItem.mvDay.setText(String.format(Locale.getDefault(), "%d.",
                    cal.get(Calendar.DAY_OF_MONTH)));
            moonViewItem.mvWeekday.setText(mDateFormatSymbols.getShortWeekdays() [cal.get(Calendar.DAY_OF_WEEK)]);
            // The light theme forces black text on every cell; under the dark theme the colours
            // from the layout are kept.
            if (!mData.useDarkTheme()) {
                moonViewItem.mvDay.setTextColor(Color.BLACK);
                moonViewItem.mvWeekday.setTextColor(Color.BLACK);
                moonViewItem.mvMoonrise.setTextColor(Color.BLACK);
                moonViewItem.mvMoonset.setTextColor(Color.BLACK);
                moonViewItem.mvPhase.setTextColor(Color.BLACK);
                moonViewItem.mvMoonriseAzimuth.setTextColor(Color.BLACK);
                moonViewItem.mvMoonsetAzimuth.setTextColor(Color.BLACK);
                moonViewItem.mvVisibilityAge.setTextColor(Color.BLACK);
            }
            // Fills the shared moon result for this date; the following lines copy its fields at
            // once.
            mData.doCalcMoon(cal, mCalcMoonResult);
            moonViewItem.mvMoonrise.setText(mCalcMoonResult.moonrise);
            moonViewItem.mvMoonset.setText(mCalcMoonResult.moonset);
            moonViewItem.mvPhase.setText(mCalcMoonResult.phase);
            moonViewItem.mvMoonriseAzimuth.setText(mCalcMoonResult.moonriseAzimuth);
            moonViewItem.mvMoonsetAzimuth.setText(mCalcMoonResult.moonsetAzimuth);
            moonViewItem.mvVisibilityAge.setText(mCalcMoonResult.visibilityAge);
            // The phase image is chosen from the moon's age and the hemisphere reported by
            // DataModel.
            MoonImages.setMoonPhaseImage(mActivity, moonViewItem.mvMoonphaseImageView,
                    mCalcMoonResult.age, mData.northernHemisphere());
            // Must stay last, because updateDSTHint advances cal by one day.
            updateDSTHint(cal, moonViewItem.mvDSTSwitch, moonViewItem.mvDSTLabel);
        } else {
            moonViewItem.mvMoonrise.setText("-");
            moonViewItem.mvMoonset.setText("-");
            moonViewItem.mvPhase.setText("-");
            moonViewItem.mvMoonriseAzimuth.setText("-");
            moonViewItem.mvMoonsetAzimuth.setText("-");
            moonViewItem.mvVisibilityAge.setText("-");
            moonViewItem.mvDSTSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Update SunViewHolder
     *
     * @param viewItem the section to update
     * @param position the entry position
     * @param mvs the relevant MonthViewSection
     */
    private void updateSunViewHolderItem(RecyclerView.ViewHolder viewItem, int position, MonthViewSection mvs) {
        SunViewHolderItem sunViewItem = (SunViewHolderItem) viewItem;
        // Mirrors the moon path, with sun fields and a day-length difference that DataModel
        // produces directly for the date.
        if (mData.hasValidPosition()) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, position - mvs.startItemIdx);
            cal.set(Calendar.MONTH, mvs.month);
            cal.set(Calendar.YEAR, mvs.year);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            sunViewItem.itemView.setSelected(mData.isCurrentDate(cal));
            sunViewItem.mvDay.setText(String.format(Locale.getDefault(), "%d.",
                    cal.get(Calendar.DAY_OF_MONTH)));
            sunViewItem.mvWeekday.setText(mDateFormatSymbols.getShortWeekdays() [cal.get(Calendar.DAY_OF_WEEK)]);
            if (!mData.useDarkTheme()) {
                sunViewItem.mvDay.setTextColor(Color.BLACK);
                sunViewItem.mvWeekday.setTextColor(Color.BLACK);
                sunViewItem.mvSunrise.setTextColor(Color.BLACK);
                sunViewItem.mvSunset.setTextColor(Color.BLACK);
                sunViewItem.mvNoon.setTextColor(Color.BLACK);
                sunViewItem.mvDayLength.setTextColor(Color.BLACK);
                sunViewItem.mvSunriseAzimuth.setTextColor(Color.BLACK);
                sunViewItem.mvSunsetAzimuth.setTextColor(Color.BLACK);
                sunViewItem.mvNoonAltitude.setTextColor(Color.BLACK);
                sunViewItem.mvDayLengthDiff.setTextColor(Color.BLACK);
            }
            // Fills the shared sun result for this date; the following lines copy its fields
            // immediately.
            mData.doCalcSun(cal, mCalcSunResult);
            sunViewItem.mvSunrise.setText(mCalcSunResult.sunrise);
            sunViewItem.mvSunset.setText(mCalcSunResult.sunset);
            sunViewItem.mvNoon.setText(mCalcSunResult.noon);
            sunViewItem.mvDayLength.setText(mCalcSunResult.dayLength);
            sunViewItem.mvSunriseAzimuth.setText(mCalcSunResult.sunriseAzimuth);
            sunViewItem.mvSunsetAzimuth.setText(mCalcSunResult.sunsetAzimuth);
            sunViewItem.mvNoonAltitude.setText(mCalcSunResult.noonAltitude);
            sunViewItem.mvDayLengthDiff.setText(mData.getDayLengthDiffString(cal));
            // Kept last because it moves cal forward by one day.
            updateDSTHint(cal, sunViewItem.mvDSTSwitch, sunViewItem.mvDSTLabel);
        } else {
            sunViewItem.mvSunrise.setText("-");
            sunViewItem.mvSunset.setText("-");
            sunViewItem.mvNoon.setText("-");
            sunViewItem.mvDayLength.setText("-");
            sunViewItem.mvSunriseAzimuth.setText("-");
            sunViewItem.mvSunsetAzimuth.setText("-");
            sunViewItem.mvNoonAltitude.setText("-");
            sunViewItem.mvDayLengthDiff.setText("-");
            sunViewItem.mvDSTSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public View createAndBindHeader(RecyclerView recyclerView, int position) {
        MonthViewSection mvs = mMonthViewData.getMonthViewSectionForIdx(position);
        View headerItem = null;
        if (null != mvs) {
            if (mShowSunInfo) {
                //SUN
                headerItem = LayoutInflater.from(recyclerView.getContext())
                        .inflate(R.layout.sun_month_view_section, recyclerView, false);
                SunViewHolderSection sectionItem = new SunViewHolderSection(headerItem);
                // mvs.month is a 0-based Calendar month and is used directly as the index.
                sectionItem.sectionMonth.setText(mDateFormatSymbols.getShortMonths()[mvs.month]);
                sectionItem.sectionYear.setText(String.format(Locale.getDefault(), "%d", mvs.year));
            } else {
                //MOON
                headerItem = LayoutInflater.from(recyclerView.getContext())
                        .inflate(R.layout.moon_month_view_section, recyclerView, false);
                MoonViewHolderSection sectionItem = new MoonViewHolderSection(headerItem);
                sectionItem.sectionMonth.setText(mDateFormatSymbols.getShortMonths()[mvs.month]);
                sectionItem.sectionYear.setText(String.format(Locale.getDefault(), "%d", mvs.year));
            }
        }
        return headerItem;
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        int headerPosition = 0;
        for (int i = itemPosition; i >= 0; i--) {
            if (mMonthViewData.isSectionHeader(i)) {
                headerPosition = i;
                break;
            }
        }
        return headerPosition;
    }

    @Override
    public Filter getFilter() {
        // Filtering is not supported here; this always returns null.
        return null;
    }

    @Override
    public int getItemCount() {
        return mMonthViewData.getEntryCount();
    }

    @Override
    public int getItemViewType(int position) {
        return !mMonthViewData.isSectionHeader(position) ? 1 : 0;
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return mMonthViewData.isSectionHeader(itemPosition);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition) {
        MonthViewSection mvs = mMonthViewData.getMonthViewSectionForIdx(listPosition);
        if (null != mvs) {
            if (mMonthViewData.isSectionHeader(listPosition)){
                if (mShowSunInfo) {
                    SunViewHolderSection sectionItem = (SunViewHolderSection) holder;
                    sectionItem.sectionMonth.setText(mDateFormatSymbols.getShortMonths()[mvs.month]);
                    sectionItem.sectionYear.setText(String.format(Locale.getDefault(), "%d", mvs.year));
                } else {
                    MoonViewHolderSection sectionItem = (MoonViewHolderSection) holder;
                    sectionItem.sectionMonth.setText(mDateFormatSymbols.getShortMonths()[mvs.month]);
                    sectionItem.sectionYear.setText(String.format(Locale.getDefault(), "%d", mvs.year));
                }
            } else {
                if (mShowSunInfo) {
                    updateSunViewHolderItem(holder, listPosition, mvs);
                } else {
                    updateMoonViewHolderItem(holder, listPosition, mvs);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        View headerSection;
        View itemView;
        switch (viewType) {
            case 0:
                if (mShowSunInfo) {
                    headerSection = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.sun_month_view_section, parent, false);
                    vh = new SunViewHolderSection(headerSection);
                } else {
                    headerSection = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.moon_month_view_section, parent, false);
                    vh = new MoonViewHolderSection(headerSection);
                }
                break;
            case 1:
                if (mShowSunInfo) {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.sun_month_view_item, parent, false);
                    vh = new SunViewHolderItem(itemView);
                } else {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.moon_month_view_item, parent, false);
                    vh = new MoonViewHolderItem(itemView);
                }
                break;
            default:
                // Any view type other than 0 or 1 is rejected.
                throw new IllegalArgumentException();
        }
        return vh;
    }

    void setOnViewHolderClickListener(OnViewHolderClickListener listener) {
        mOnViewHolderClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * Looks up each cell view once at creation so binding only sets values, and sends clicks on
     * the whole row to the adapter.
     */
    private class SunViewHolderItem
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final TextView mvDay;
        final TextView mvSunrise;
        final TextView mvSunset;
        final TextView mvNoon;
        final TextView mvDayLength;
        final TextView mvWeekday;
        final TextView mvSunriseAzimuth;
        final TextView mvSunsetAzimuth;
        final TextView mvNoonAltitude;
        final TextView mvDayLengthDiff;
        final LinearLayout mvLinearLayout;
        final LinearLayout mvDSTSwitch;
        final TextView mvDSTLabel;

        SunViewHolderItem(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            mvDay = itemView.findViewById(R.id.mvDay);
            mvSunrise = itemView.findViewById(R.id.mvSunrise);
            mvSunset = itemView.findViewById(R.id.mvSunset);
            mvNoon = itemView.findViewById(R.id.mvNoon);
            mvDayLength = itemView.findViewById(R.id.mvDayLength);
            mvWeekday = itemView.findViewById(R.id.mvWeekday);
            mvSunriseAzimuth = itemView.findViewById(R.id.mvSunriseAzimuth);
            mvSunsetAzimuth = itemView.findViewById(R.id.mvSunsetAzimuth);
            mvNoonAltitude = itemView.findViewById(R.id.mvNoonAltitude);
            mvDayLengthDiff = itemView.findViewById(R.id.mvDayLengthDiff);
            mvLinearLayout = itemView.findViewById(R.id.twoLineItem);
            mvDSTSwitch = itemView.findViewById(R.id.DSTSwitch);
            mvDSTLabel = itemView.findViewById(R.id.DSTSwitchLabel);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time instead of being stored at bind time, so it
            // follows any later changes to the list.
            int itemPosition = getAdapterPosition();
            MonthViewEntrySelectorAdapter.this.handleClick(itemPosition);
        }
    }

    /**
     * Header colours are the inverse of the theme: a dark theme gets black text on white, a light
     * theme white text on black. They are applied once, at construction, so a theme change only
     * shows on newly created headers.
     */
    private class SunViewHolderSection
            extends RecyclerView.ViewHolder  {
        final TextView sectionMonth;
        final TextView sectionYear;

        /**
         * Sticky header constructor
         *
         * @param sectionHeaderView the sectionHeaderView
         */
        SunViewHolderSection(View sectionHeaderView) {
            super(sectionHeaderView);
            sectionMonth = sectionHeaderView.findViewById(R.id.mvSectionMonth);
            sectionYear = sectionHeaderView.findViewById(R.id.mvSectionYear);
            // Set look and feel
            int textColor = mData.useDarkTheme() ? Color.BLACK : Color.WHITE;
            int backgroundColor = mData.useDarkTheme() ? Color.WHITE : Color.BLACK;
            setColors(sectionMonth, textColor, backgroundColor);
            setColors(sectionYear, textColor, backgroundColor);
            // The container and both line views also get the background, so the whole header uses
            // it, not only the text cells.
            sectionHeaderView.findViewById(R.id.twoLineSectionHeader).setBackgroundColor(backgroundColor);
            sectionHeaderView.findViewById(R.id.firstLine).setBackgroundColor(backgroundColor);
            sectionHeaderView.findViewById(R.id.secondLine).setBackgroundColor(backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionSunrise), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionSunset), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionNoon), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionDayLength), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionSunriseAzimuth), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionSunsetAzimuth), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionNoonAltitude), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionDayLengthDiff), textColor, backgroundColor);
        }

        /**
         * Applies both colours to one cell.
         */
        private void setColors(TextView textView, int textColor, int backgroundColor) {
            textView.setTextColor(textColor);
            textView.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Same structure as the sun day row, with moon cells and a phase image.
     */
    private class MoonViewHolderItem
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final TextView mvDay;
        final TextView mvMoonrise;
        final TextView mvMoonset;
        final TextView mvPhase;
        final TextView mvWeekday;
        final TextView mvMoonriseAzimuth;
        final TextView mvMoonsetAzimuth;
        final TextView mvVisibilityAge;
        final ImageView mvMoonphaseImageView;
        final LinearLayout mvDSTSwitch;
        final TextView mvDSTLabel;

        MoonViewHolderItem(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            mvDay = itemView.findViewById(R.id.mvDay);
            mvMoonrise = itemView.findViewById(R.id.mvMoonrise);
            mvMoonset = itemView.findViewById(R.id.mvMoonset);
            mvPhase = itemView.findViewById(R.id.mvPhase);
            mvWeekday = itemView.findViewById(R.id.mvWeekday);
            mvMoonriseAzimuth = itemView.findViewById(R.id.mvMoonriseAzimuth);
            mvMoonsetAzimuth = itemView.findViewById(R.id.mvMoonsetAzimuth);
            mvVisibilityAge = itemView.findViewById(R.id.mvVisibilityAge);
            mvMoonphaseImageView = itemView.findViewById(R.id.mvMoonPhaseImage);
            mvDSTSwitch = itemView.findViewById(R.id.DSTSwitch);
            mvDSTLabel = itemView.findViewById(R.id.DSTSwitchLabel);
        }

        @Override
        public void onClick(View v) {
            int itemPosition = getAdapterPosition();
            MonthViewEntrySelectorAdapter.this.handleClick(itemPosition);
        }
    }

    /**
     * Uses the same inverted colour scheme as the sun header. Besides the text cells, only the
     * container gets the background, because no separate line views are looked up here.
     */
    private class MoonViewHolderSection
            extends RecyclerView.ViewHolder  {
        final TextView sectionMonth;
        final TextView sectionYear;

        /**
         * Sticky header constructor
         *
         * @param sectionHeaderView the sectionHeaderView
         */
        MoonViewHolderSection(View sectionHeaderView) {
            super(sectionHeaderView);
            sectionMonth = sectionHeaderView.findViewById(R.id.mvSectionMonth);
            sectionYear = sectionHeaderView.findViewById(R.id.mvSectionYear);
            // Set look and feel
            int textColor = mData.useDarkTheme() ? Color.BLACK : Color.WHITE;
            int backgroundColor = mData.useDarkTheme() ? Color.WHITE : Color.BLACK;
            setColors(sectionMonth, textColor, backgroundColor);
            setColors(sectionYear, textColor, backgroundColor);
            sectionHeaderView.findViewById(R.id.twoLineSectionHeader).setBackgroundColor(backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionMoonrise), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionMoonset), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionMoonriseAzimuth), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionMoonsetAzimuth), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionPhase), textColor, backgroundColor);
            setColors(sectionHeaderView.findViewById(R.id.mvSectionVisibility), textColor, backgroundColor);
        }

        /**
         * Applies both colours to one moon header cell.
         */
        private void setColors(TextView textView, int textColor, int backgroundColor) {
            textView.setTextColor(textColor);
            textView.setBackgroundColor(backgroundColor);
        }
    }

}
