/*
 * Shows the four season dates for the year of the shared current date, with labels swapped for the
 * southern hemisphere. The year changes in two ways: the seek bar sets it absolutely and calls
 * `doCalc`, while the previous and next buttons add minus or plus one through `UpdateCurrentYear`.
 * Every change ends in `updateFields`, which refreshes the location banner and the seek bar. It
 * then runs `calcSeasons` for the current date and writes the results into the value views.
 */
package com.welbelia.sunfacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Shows the dates of the seasons for the selected year.
 */
public class SeasonsFragment extends UpdateableFragment {
    private SeekBar mYearSeekBar;
    private TextView mYearView;
    private LocationBanner mLocationBanner;
    private TextView mSpringLabelView;
    private TextView mSummerLabelView;
    private TextView mFallLabelView;
    private TextView mWinterLabelView;
    private TextView mSpringValueView;
    private TextView mSummerValueView;
    private TextView mFallValueView;
    private TextView mWinterValueView;

    /**
     * The seek bar progress equals the year itself, so progress 500 stands for year 500.
     */
    private void UpdateYearSeekBar() {
        mYearSeekBar.setMax(3001);
        mYearSeekBar.setProgress(mData.getCurrentDate().get(Calendar.YEAR));
        mYearView.setText(String.format(Locale.getDefault(), "%d", mData.getCurrentDate().get(Calendar.YEAR)));
    }

    /**
     * `Calendar.add` shifts the year by `y` and keeps the month and day, then the whole screen is
     * redrawn.
     */
    private void UpdateCurrentYear(int y) {
        mData.getCurrentDate().add(Calendar.YEAR, y);
        updateFields();
    }

    @Override
    public String getTweet() {
        return mData.getTweetSeasons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_seasons, container, false);

        mLocationBanner = new LocationBanner(view, mData);

        mSpringLabelView = (TextView) view.findViewById(R.id.springLabel);
        mSummerLabelView = (TextView) view.findViewById(R.id.summerLabel);
        mFallLabelView = (TextView) view.findViewById(R.id.fallLabel);
        mWinterLabelView = (TextView) view.findViewById(R.id.winterLabel);
        mSpringValueView = (TextView) view.findViewById(R.id.springValue);
        mSummerValueView = (TextView) view.findViewById(R.id.summerValue);
        mFallValueView = (TextView) view.findViewById(R.id.fallValue);
        mWinterValueView = (TextView) view.findViewById(R.id.winterValue);

        mYearView = (TextView) view.findViewById(R.id.textViewYear);
        mYearSeekBar = (SeekBar) view.findViewById(R.id.seekBarYear);

        ClickableImageButton prevYearButton = (ClickableImageButton) view.findViewById(R.id.prevYearImageButton);
        ClickableImageButton nextYearButton = (ClickableImageButton) view.findViewById(R.id.nextYearImageButton);

        mYearSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // `UpdateYearSeekBar` calls `setProgress` inside `updateFields`, which fires this
                // callback with `fromUser` false. Without the check, each redraw would set the
                // year again and start another redraw.
                if (fromUser) {
                    // Sets the year to the slider value, unlike the buttons, which add an offset.
                    mData.getCurrentDate().set(Calendar.YEAR, progress);
                    mData.doCalc();
                    updateFields();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Both the touch listener and the perform-click listener step the year back by one, so
        // either path on the button changes the year.
        prevYearButton.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UpdateCurrentYear(-1);
            }
        }));

        prevYearButton.setOnPerformClickListener(new ClickableImageButton.OnPerformClickListener() {
            @Override
            public void onPerformClick() {
                UpdateCurrentYear(-1);
            }
        });

        // Mirrors the previous-year wiring, stepping forward by one.
        nextYearButton.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            public void onClick(View arg0) {
                UpdateCurrentYear(1);
            }
        }));

        nextYearButton.setOnPerformClickListener(new ClickableImageButton.OnPerformClickListener() {
            @Override
            public void onPerformClick() {
                UpdateCurrentYear(1);
            }
        });

        return view;
    }

    @Override
    public void updateFields() {
        // The views are bound only after `onCreateView`, so updates are skipped while the fragment
        // is not attached.
        if (!isAdded())
            return;

        mLocationBanner.update(getActivity());
        UpdateYearSeekBar();

        // Display seasons depending on hemisphere
        if (mData.northernHemisphere()) {
            mSpringLabelView.setText(R.string.spring);
            mSummerLabelView.setText(R.string.summer);
            mFallLabelView.setText(R.string.fall);
            mWinterLabelView.setText(R.string.winter);
        } else {
            // The value rows are filled the same way in both branches. In the south, the date from
            // `getSpring` is therefore labeled fall, and so on for the other three rows.
            mSpringLabelView.setText(R.string.fall);
            mSummerLabelView.setText(R.string.winter);
            mFallLabelView.setText(R.string.spring);
            mWinterLabelView.setText(R.string.summer);
        }

        // Calculate the seasons for the current date
        mData.calcSeasons(mData.getCurrentDate());
        // These getters return the values computed by the `calcSeasons` call just above, so that
        // call must come first.
        mSpringValueView.setText(mData.getSpring());
        mSummerValueView.setText(mData.getSummer());
        mFallValueView.setText(mData.getFall());
        mWinterValueView.setText(mData.getWinter());
    }
}
