/*
 * Fills the header views with the current place's name and its timezone name. The constructor
 * binds two TextViews from the given layout. Each call to update re-reads the place, location and
 * date from the DataModel.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.LocationSource;

import java.util.TimeZone;

/**
 * The header showing the name of the current place and the timezone.
 */

class LocationBanner {

    private final DataModel mDataModel;

    private final TextView mLocationTextView;
    private final TextView mTimezoneNameView;

    LocationBanner(View mainLayout, DataModel data) {
        mLocationTextView = (TextView) mainLayout.findViewById(R.id.LocationText);
        mTimezoneNameView = (TextView) mainLayout.findViewById(R.id.TimezoneName);
        mDataModel = data;
    }

    void update(Activity activity) {

        // update the timezone
        DateFormat.getTimeFormat(activity.getApplication()
                .getApplicationContext())
                .setTimeZone(mDataModel.getPlace().getTimezone());

        // The label falls back from the place name to the formatted location, then to coordinates
        // when the position is valid. If neither applies, it shows a waiting message for a GPS
        // source, and otherwise an empty string.
        String placeText = mDataModel.getPlace().getName();
        if (placeText.length() == 0) {
            placeText = mDataModel.getFormattedCurrentLocation();
        }

        String coordText = mDataModel.getFormattedCurrentLatLon();

        if (placeText.length() > 0) {
            mLocationTextView.setText(placeText);
        } else if (mDataModel.hasValidPosition()) {
            mLocationTextView.setText(coordText);
        } else if (mDataModel.getCurrentLocationSource() == LocationSource.GPS_RECEIVER){
            mLocationTextView.setText(R.string.gettingLocationGPS);
        } else {
            mLocationTextView.setText("");
        }

        TimeZone timeZone = mDataModel.getPlace().getTimezone();
        // The daylight or standard name is chosen for the model's current date. With no timezone
        // the previous text stays.
        if (timeZone != null) {
            String tzName = timeZone.getDisplayName(
                    timeZone.inDaylightTime(mDataModel.getCurrentDate().getTime()),
                    TimeZone.LONG);
            mTimezoneNameView.setText(tzName);
        }
    }
}
