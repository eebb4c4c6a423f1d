/*
 * Lets the user pick a new place by long-pressing a map. The press drops a marker, centres the
 * camera and starts a background reverse-geocoding task. That task fills a Place and the location
 * label, and the add button hands the Place to the shared data model and closes the activity. The
 * map is fetched asynchronously in onResume, and the long-press listener is registered only once
 * the map is ready, so no marker handling can start before then. The data model comes from the
 * application object and is loaded on demand when the view is created.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;

import java.io.IOException;
import java.util.List;

public class AddPlaceMapFragment extends UpdateableFragment implements GoogleMap.OnMapLongClickListener {
  /**
   * Child map fragment inside R.id.map; looked up or created in onActivityCreated, then asked for
   * its map in onResume.
   */
  private SupportMapFragment mSupportMapFragment;
  /**
   * Null until onMapReady runs; onResume uses that null check to request the map just once per
   * fragment instance.
   */
  private GoogleMap mGoogleMap;
  private LinearLayout mTapAndHoldHintLayout;
  private LinearLayout mSelectedLocationLayout;
  private TextView mSelectedLocation;
  /**
   * Replaced as a whole by each finished lookup; it starts as an empty Place, so the add button
   * never passes null.
   */
  private Place mSelectedPlace;
  /**
   * Null until the first long press; kept so onPostExecute can redraw the same marker after
   * clearing the map.
   */
  private MarkerOptions mSelectedLocationMarkerOptions =  null;
  private DataModel mData;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Try to obtain the map from the SupportMapFragment.
    FragmentManager fm = getChildFragmentManager();
    // Reuses a map fragment the child manager restored after recreation, so a second one is not
    // added into the same container.
    mSupportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
    if (mSupportMapFragment == null) {
      mSupportMapFragment = SupportMapFragment.newInstance();
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.map, mSupportMapFragment);
      ft.commit();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_add_place_map, container, false);

    mSelectedLocation = (TextView) view.findViewById(R.id.selectedLocationValue);

    // Add Place Button
    // -----------------------------------------------------
    Button addPlaceButton = (Button) view.findViewById(R.id.addPlaceButton);
    addPlaceButton.setText(getString(R.string.add));
    addPlaceButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The time zone is filled in on the place first, so it is already set when the place
        // becomes current and is added to the list.
        mData.updateTimeZone(mSelectedPlace);
        mData.setPlace(mSelectedPlace);
        mData.addPlace(mSelectedPlace);
        Activity activity = getActivity();
        if (activity != null) {
          activity.finish();
        }
      }
    });

    // -----------------------------------------------------
    mTapAndHoldHintLayout = (LinearLayout) view.findViewById(R.id.tapAndHoldHintLayout);
    mSelectedLocationLayout = (LinearLayout) view.findViewById(R.id.selectedLocationLayout);

    // Init data model
    // -----------------------------------------------------
    Activity activity = getActivity();
    if (activity != null) {
      mData = ((SunFactsApp) activity.getApplication()).getData();
      // Loads only when not yet loaded, so recreating the view does not reload the model.
      if (!mData.isLoaded()) {
        mData.load(activity);
      }
    }
    mSelectedPlace = new Place();
    return view;
  }

  // OnMapLongClickListener implementation
  // -----------------------------------------------------

  @Override
  public void onMapLongClick(LatLng loc) {
    // Removes the previous selection's marker, so only one marker shows at a time.
    mGoogleMap.clear();

    mSelectedLocationMarkerOptions = new MarkerOptions();
    mSelectedLocationMarkerOptions.position(loc);
    CameraUpdate center = CameraUpdateFactory.newLatLng(loc);
    mGoogleMap.animateCamera(center);
    mGoogleMap.addMarker(mSelectedLocationMarkerOptions);

    // Hides the previous selection's label until the new lookup ends and onPostExecute shows it
    // again.
    mSelectedLocationLayout.setVisibility(View.GONE);

    new ReverseGeocodingTask(getActivity()).execute(loc);
  }

  private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
    final Context mContext;
    // Each lookup fills a place of its own, which becomes mSelectedPlace on the UI thread in
    // onPostExecute, so no names of an earlier lookup stay on it.
    final Place mPlace = new Place();

    ReverseGeocodingTask(Context context) {
      mContext = context;
    }

    @Override
    protected String doInBackground(LatLng... loc) {
      Geocoder geocoder = new Geocoder(mContext);
      List<Address> addresses = null;
      double latitude = loc[0].latitude;
      double longitude = loc[0].longitude;
      String displayedLocation = "";

      // Coordinates are stored before the lookup, so a failed or empty lookup still leaves a place
      // at the pressed position, with an empty label.
      mPlace.setLatitude(latitude);
      mPlace.setLongitude(longitude);

      try {
        // Asks for at most one address; an IOException leaves addresses null, which skips the
        // naming below.
        addresses = geocoder.getFromLocation(latitude, longitude, 1);
      } catch (IOException e) {
        e.printStackTrace();
      }

      if (addresses != null && addresses.size() > 0) {
        Address address = addresses.get(0);

        String city = address.getLocality();
        String adminArea = address.getAdminArea();
        String country = address.getCountryName();

        // Label choice: locality and admin area give "city, area", locality alone gives the city,
        // and no locality gives the data model's formatted coordinates.
        if (city != null) {
          if (adminArea != null) {
            displayedLocation = String.format("%s, %s", city, adminArea);
          } else {
            displayedLocation = city;
          }
        } else {
          displayedLocation = mData.getFormattedLatLon(mPlace);
        }

        mPlace.setCity(city);
        mPlace.setState(adminArea);
        mPlace.setCountry(country);

        // Use the city as the place name
        mPlace.setName(city != null ? city : "");
      }

      return displayedLocation;
    }

    @Override
    protected void onPostExecute(String displayedLocation) {
      // Display the result
      mSelectedPlace = mPlace;
      mSelectedLocation.setText(displayedLocation);

      // The tap-and-hold hint stays hidden from the first result on.
      mTapAndHoldHintLayout.setVisibility(View.GONE);
      mSelectedLocationLayout.setVisibility(View.VISIBLE);

      // Remove any previous markers
      mGoogleMap.clear();

      // Redraws from the field, which holds the options of the most recent long press at the time
      // this runs.
      mGoogleMap.addMarker(mSelectedLocationMarkerOptions);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mGoogleMap == null) {
      mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          mGoogleMap = googleMap;
          mGoogleMap.setOnMapLongClickListener(AddPlaceMapFragment.this);

          Place place = mData.getPlace();
          // The camera jumps to the current place at once and then animates to zoom level 10; with
          // no place set, the map keeps its default view.
          if (place.isSet()) {
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(place.getLatitude(), place.getLongitude()));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(10.0F);

            mGoogleMap.moveCamera(center);
            mGoogleMap.animateCamera(zoom);
          }
        }
      });
    }
  }
}
