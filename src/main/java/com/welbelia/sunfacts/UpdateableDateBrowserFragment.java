/*
 * Adds a date browser to an updateable fragment: a seek bar spanning the days of the current
 * date's year, plus previous and next buttons that step one day at a time. Every change edits the
 * shared data model's current date, reruns its calculation with doCalc, then calls updateFields so
 * subclasses redraw from the new results. initViews must run before UpdateDateSeekBar can show
 * anything, since it looks up the label and seek bar. onResume resyncs the bar and label after the
 * base class has refreshed the model and fields.
 */
package com.welbelia.sunfacts;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.DataModel;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class UpdateableDateBrowserFragment extends UpdateableFragment {
    protected CelestialCalculator mCelestialCalculator = new CelestialCalculator();
    private TextView mDateView;
    private SeekBar mDateSeekBar;
    /**
     * FULL style includes the weekday; its time zone is reset to the place's zone before each
     * format, so the label shows the date at the selected place rather than in the device zone.
     */
    private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

    /**
     * Returns early until both the model is attached and initViews has run. Seek bar progress is
     * zero based: in a leap year the max is 366 - 1 = 365, and 1 February (day 32) sits at
     * progress 31.
     */
    void UpdateDateSeekBar() {
        if (mData == null || mDateSeekBar == null) {
            return;
        }
        int maxDay = mData.getCurrentDate().getActualMaximum(Calendar.DAY_OF_YEAR);
        mDateSeekBar.setMax(maxDay - 1); // progress 0 is the first day of the year
        mDateSeekBar.setProgress(mData.getCurrentDate().get(Calendar.DAY_OF_YEAR) - 1);   // day is 1 relative
        // The label is only rewritten when the place has a time zone; otherwise it keeps its
        // previous text.
        TimeZone tz = mData.getPlace().getTimezone();
        if (tz != null) {
            mDateFormat.setTimeZone(tz);
            mDateView.setText(mDateFormat.format(mData.getCurrentDate().getTime()));
        }
    }

    /**
     * Shifts the shared date by dayOffset days, recalculates, then redraws, the same three steps
     * the seek bar uses.
     */
    private void UpdateCurrentDate(int dayOffset)
    {
        mData.addDayToCurrentDate(dayOffset);
        mData.doCalc();
        updateFields();
    }
    void initViews(View v)
    {
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "UpdateableDateBrowserFragment::initViews()");
        }

        mDateView = v.findViewById(R.id.textViewDate);

        mDateSeekBar = v.findViewById(R.id.seekBarDate);
        // Only user drags change the date, so setProgress calls from UpdateDateSeekBar do not loop
        // back into a recalculation. Progress p sets DAY_OF_YEAR p + 1, for example 59 gives day
        // 60, and the year itself never changes here.
        mDateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mData.getCurrentDate().set(Calendar.DAY_OF_YEAR, progress + 1);
                    mData.doCalc();
                    updateFields();
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        final ClickableImageButton prevDateButton = v.findViewById(R.id.prevDateImageButton);
        // The touch listener calls performClick on the button, while the actual step back of one
        // day lives in the listener registered with setOnPerformClickListener below.
        prevDateButton.setOnTouchListener(new RepeatListener(400, 100,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    prevDateButton.performClick();
                                                }
                                            }));
        prevDateButton.setOnPerformClickListener(new ClickableImageButton.OnPerformClickListener() {
                    @Override
                    public void onPerformClick() {
                        UpdateCurrentDate(-1);
                    }
                });
        // Same wiring as the previous button, stepping forward one day.
        final ClickableImageButton nextDateButton = v.findViewById(R.id.nextDateImageButton);
        nextDateButton.setOnTouchListener(new RepeatListener(400, 100,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        nextDateButton.performClick();
                                                    }
                                                }));
        nextDateButton.setOnPerformClickListener(new ClickableImageButton.OnPerformClickListener() {
            @Override
            public void onPerformClick() {
                UpdateCurrentDate(1);
            }
        });
    }

    /**
     * super.onResume re-reads the model and calls updateFields first, so the bar and label are
     * synced afterwards from the same current date.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        UpdateDateSeekBar();
    }
}
