/*
 * Lets the user rename a saved favourite place and open timezone selection for it. SetPlace must
 * be called before the activity starts: it fills static fields holding the place and its favourite
 * index. onResume fills the views from that place through the shared DataModel. Leaving by Back or
 * Up calls save, which swaps the favourite for its renamed copy. The timezone button first copies
 * the typed name into the place, then passes the same Place reference to SelectTimezoneActivity.
 */
package com.welbelia.sunfacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;

import java.util.TimeZone;

public class EditPlaceActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Static, so the values set by SetPlace before launch are visible in onCreate and onResume of
     * whichever instance starts.
     */
    private static Place mPlaceToEdit;
    private static int mSelectedPlaceIdx;
    private DataModel mData;

    private Button mEditTimezone;
    private TextView mLocationTextView;
    private TextView mLatLonTextView;
    private TextView mTimezoneTextView;
    private EditText mPlaceName;

    public static void SetPlace(Place placeToEdit, int selectedPlaceIdx) {
        mPlaceToEdit = placeToEdit;
        mSelectedPlaceIdx = selectedPlaceIdx;
    }

    private void save() {
        if (mPlaceToEdit != null) {
            // Taken before the rename below, so the comparison sees the place as it was when
            // editing began.
            boolean sameAsCurrentPlace = mData.getPlace().equals(mPlaceToEdit);
            // The favourite is removed and re-added rather than edited in place. The index
            // returned by addPlace can differ from the old one, so that returned index becomes the
            // selection.
            mData.removeFavorite(mSelectedPlaceIdx);
            mPlaceToEdit.setName(mPlaceName.getText().toString());
            int idx = mData.addPlace(mPlaceToEdit);
            mData.setSelectedFavoriteIndex(idx);
            // When the edited favourite is also the active place, the new name is copied onto the
            // active place object as well.
            if (sameAsCurrentPlace) {
                mData.getPlace().setName(mPlaceToEdit.getName());
            }
        }
    }

    private void updateViews() {
        if (mPlaceToEdit != null) {

            String location = mData.getFormattedLocation(mPlaceToEdit);
            String placeName = mPlaceToEdit.getName();
            // The name field falls back from the stored name to the city, then to the formatted
            // location. For example, an empty name with a null city shows the location text.
            if (placeName.length() == 0) {
                placeName = mPlaceToEdit.getCity();
                if (placeName == null || placeName.length() <= 0) {
                    placeName = location;
                }
            }

            mLocationTextView.setText(location);
            mLatLonTextView.setText(mData.getFormattedLatLon(mPlaceToEdit));
            mLatLonTextView.setVisibility(View.VISIBLE);
            TimeZone timeZone = mPlaceToEdit.getTimezone();
            // Uses the daylight or standard form of the name for the model's current date. Without
            // a timezone the label keeps whatever text it had before.
            if (timeZone != null) {
                String tzName = timeZone.getDisplayName(
                        timeZone.inDaylightTime(mData.getCurrentDate().getTime()),
                        TimeZone.LONG);
                mTimezoneTextView.setText(tzName);
            }
            mPlaceName.setText(placeName);
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before the superclass call finishes the activity.
        save();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == mEditTimezone) {
            // The typed name is stored first because updateViews in onResume refills the field
            // from the place on return.
            mPlaceToEdit.setName(mPlaceName.getText().toString());
            SelectTimezoneActivity.SetPlace(mPlaceToEdit, false);
            Intent intent = new Intent(this, SelectTimezoneActivity.class);
            startActivity(intent);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (SunFactsApp.DO_LOG) FileLog.i("SunFacts", "onCreate()");
        super.onCreate(savedInstanceState);
        // The data model must be fetched first because it supplies the theme id. setTheme must
        // come before setContentView so the layout is inflated with that theme.
        mData = ((SunFactsApp)getApplication()).getData();

        setTheme(mData.getThemeId());

        setContentView(R.layout.edit_place);

        // Show the Up button in the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.editPlaces));

        mPlaceName = (EditText) findViewById(R.id.PlaceNameValue);
        mEditTimezone = (Button) findViewById(R.id.editTimezoneButton);
        if (mEditTimezone != null) {
            mEditTimezone.setOnClickListener(this);
            mEditTimezone.setText(getString(R.string.changeTZ));
        }



        mLocationTextView = (TextView) findViewById(R.id.PlaceText);
        mLatLonTextView = (TextView) findViewById(R.id.PlaceCoordinates);
        mTimezoneTextView = (TextView) findViewById(R.id.PlaceTimezone);

        if (SunFactsApp.DO_LOG) FileLog.i("SunFacts", "onCreate() - done");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                save();
                finish();
                return true;
        }
        // Items other than Up return false so default handling still applies.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here also shows changes made in the timezone screen when the user returns.
        updateViews();
    }
}
