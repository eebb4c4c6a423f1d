/*
 * Shows the saved favorite places in a list backed by the shared data model `mData` and lets the
 * user pick, edit, remove or add places. Tapping a row makes that place the current one,
 * recalculates and switches the host activity to its overview page. A long press opens a context
 * menu whose actions act on the row position the adapter recorded. The add button opens the
 * add-place screen, or a limit dialog when the pro check fails and three places already exist.
 * `updateFields` redraws the date seek bar, the list and the hint after any change.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.LocationSource;
import com.welbelia.sunfacts.model.MoonImages;
import com.welbelia.sunfacts.model.Place;

import java.util.Locale;

/**
 * Shows the list of favorite places.
 */
public class PlacesFragment extends UpdateableDateBrowserFragment {
    /**
     * Holds the row position used by the context menu, so it must exist before
     * `onContextItemSelected` runs.
     */
    private PlaceEntrySelectorAdapter mEntrySelectorAdapter;
    private TextView mTapAndHoldHint;
    /**
     * Guards against opening a second limit dialog while one is already showing.
     */
    private boolean mShowingProVersionAlert = false;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the position the adapter last recorded rather than reading it from `item`; with no
        // recorded row, returning false leaves the menu event unhandled.
        int selectedItem = mEntrySelectorAdapter.getPosition();
        if (selectedItem == RecyclerView.NO_POSITION) {
            return false;
        }

        int id = item.getItemId();

        switch (id) {
            case R.id.removePlace:
                // The list and the hint visibility both depend on the favorites count, so
                // `updateFields` must follow the removal.
                mData.removeFavorite(selectedItem);
                updateFields();
                return true;

            case R.id.editPlace:
                Place place = mData.getFavoritePlaces().get(selectedItem);
                // The place and its index are handed over through a static setter before the
                // activity starts, because the intent itself carries no extras.
                EditPlaceActivity.SetPlace(place, selectedItem);
                startActivity(new Intent(getContext(), EditPlaceActivity.class));
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_places, container, false);

        initViews(view);

        RecyclerView entryList = (RecyclerView) view.findViewById(R.id.favoritiesEntryList);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        entryList.setHasFixedSize(true);

        // use a linear layout manager
        entryList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // specify an adapter
        mEntrySelectorAdapter = new PlaceEntrySelectorAdapter(mData);
        // The order matters: index, place and location source are set first, so `doCalc` computes
        // with the newly picked place.
        mEntrySelectorAdapter.setOnViewHolderClickListener(new PlaceEntrySelectorAdapter.OnViewHolderClickListener() {
            @Override
            public void onItemClick(int position) {
                Place place = mData.getFavoritePlaces().get(position);
                mData.setSelectedFavoriteIndex(position);
                mData.setPlace(place);
                mData.setCurrentLocationSource(LocationSource.LOCATION_PLACES);
                mData.doCalc();
                Activity activity = getActivity();
                // The fragment may be detached when the click arrives, and the host is cast to
                // `MainActivity` only when present.
                if (activity != null) {
                    ((MainActivity) activity).showOverview();
                }
            }
        });

        entryList.setAdapter(mEntrySelectorAdapter);

        // Captured as final so the moon-image listener can keep using it after `onCreateView`
        // returns.
        final Activity activity = getActivity();
        if (activity != null) {
            entryList.addItemDecoration(new DividerItemDecoration(activity));
            mEntrySelectorAdapter.setUpdateMoonImageListener(new PlaceEntrySelectorAdapter.UpdateMoonImageListener() {
                @Override
                public void updateMoonImage(ImageView view, double moonAge, boolean northernHemisphere) {
                    MoonImages.setMoonPhaseImage(activity, view, moonAge, northernHemisphere);
                }
            });
        }

        // Enables the long-press menu whose choices are handled in `onContextItemSelected`.
        registerForContextMenu(entryList);

        Button addButton = (Button) view.findViewById(R.id.addButton);
        addButton.setText(getString(R.string.addPlace));
        mTapAndHoldHint = (TextView) view.findViewById(R.id.tapAndHoldHint);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the pro version only a limited number of places can be added
                if (!((SunFactsApp) getActivity().getApplication()).isProVersion() && mData.getFavoritePlaces().size() >= 3) {
                    // Every exit path clears the flag: both dialog buttons and the catch block
                    // reset it, so a later tap can show the dialog again.
                    if (!mShowingProVersionAlert) {
                        mShowingProVersionAlert = true;
                        try {
                            // The dialog style follows the app's dark or light theme setting.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                    mData.useDarkTheme() ? R.style.AlertDialogStyleDark : R.style.AlertDialogStyleLight);
                            builder.setMessage(R.string.placesLimit);
                            builder.setPositiveButton(R.string.upgradePro, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mShowingProVersionAlert = false;
                                    getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class));
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mShowingProVersionAlert = false;
                                }
                            });
                            builder.setTitle(R.string.limitTitle);
                            AlertDialog dialog = builder.show();
                            // The title color can only be adjusted on the dialog instance that
                            // `show` returns.
                            Helpers.updateTitleColor(dialog);
                        } catch (Exception ex) {
                            mShowingProVersionAlert = false;
                            FileLog.e("SunFacts", String.format(Locale.getDefault(), "exception in position alert dialog - %s", ex.getMessage()));
                        }
                    }
                } else {
                    // With fewer than three places, or with the pro version, the tap goes straight
                    // to the add-place screen.
                    getActivity().startActivity(new Intent(v.getContext(), AddPlaceActivity.class));
                }
            }
        });

        return view;
    }

    @Override
    public void updateFields() {
        // This runs before the `isAdded` check, so only the list and hint updates are skipped
        // while the fragment is detached.
        UpdateDateSeekBar();

        if (!isAdded())
            return;

        // Update favorities
        mEntrySelectorAdapter.notifyDataSetChanged();

        // The long-press hint is shown only when there is at least one place; with 0 places it is
        // removed from the layout.
        mTapAndHoldHint.setVisibility(mData.getFavoritePlaces().size() > 0 ? View.VISIBLE : View.GONE);
    }
}
