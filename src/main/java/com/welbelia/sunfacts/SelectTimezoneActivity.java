package com.welbelia.sunfacts;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.welbelia.lunasolcallibrary.timezones.TimeZones;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity to select a timezone.
 */
public class SelectTimezoneActivity extends AppCompatActivity {
    private DataModel mData;
    private RecyclerView mEntryList;
    /**
     * These fields are static so SetPlace can fill them before the activity starts. They keep
     * their values across instances until set again.
     */
    private static boolean mUpdateCurrentPlace;
    private static Place mPlaceToEdit;

    /**
     * Set the place to edit and whether the current place is updated as well.
     */
    public static void SetPlace(Place place, boolean updateCurrentPlace) {
        mPlaceToEdit = place;
        mUpdateCurrentPlace = updateCurrentPlace;
    }

    /**
     * Set up the {@link ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mData = ((SunFactsApp) getApplication()).getData();
        // The theme is applied before setContentView so the inflated layout uses it.
        this.setTheme(mData.getThemeId());

        setContentView(R.layout.activity_select_timezone);
        setupActionBar();

        String strDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(mData.getCurrentDate().getTime());
        setTitle(String.format(Locale.getDefault(), "%s (%s)", this.getString(R.string.timezones), strDate));

        mEntryList = (RecyclerView) findViewById(R.id.entryList);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mEntryList.setHasFixedSize(true);

        // use a linear layout manager
        mEntryList.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        TimezoneEntrySelectorAdapter adapter = new TimezoneEntrySelectorAdapter(this, mData, mPlaceToEdit, mUpdateCurrentPlace);
        // The adapter receives the place and the flag. A click only has to close the screen.
        adapter.setOnViewHolderClickListener(new TimezoneEntrySelectorAdapter.OnViewHolderClickListener() {
            @Override
            public void onItemClick() {
                finish();
            }
        });
        mEntryList.setAdapter(adapter);

        // The timezone may be null, and then no scrolling happens. onResume runs afterwards and
        // scrolls again with an offset.
        TimeZone tz = mData.getPlace().getTimezone();
        if (tz != null) {
            String tzId = tz.getID();
            mEntryList.scrollToPosition(TimeZones.getTzIdx(tzId));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        int tzPosition = TimeZones.getTzIdx(mData.getPlace().getTimezoneId());
        // -1 means the id was not found in TimeZones.
        if (tzPosition != -1) {
            // Scrolling two rows earlier leaves context above the current zone. For example, index
            // 10 scrolls to 8. Indexes 0 and 1 are kept so the position never goes negative.
            if (tzPosition >= 2)
                tzPosition -= 2;
            mEntryList.scrollToPosition(tzPosition);
        }
    }
}
