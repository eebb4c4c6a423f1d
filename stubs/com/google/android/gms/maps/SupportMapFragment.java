/*
 * Stand-in for Play services' map fragment of the support library (play-services-maps 17.0.0 only
 * has one built on AndroidX, which the app's support FragmentManager cannot hold). Its view is a
 * PlainMapView, the stand-in renderer behind the real GoogleMap. Like the real map, it lives as long
 * as the fragment, its view coming back when the fragment's view is made again; getMapAsync hands
 * the map over once the view is attached, as the real fragment does once its map is loaded.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private final ArrayList<OnMapReadyCallback> mCallbacks = new ArrayList<>();
    private PlainMapView mMapView;

    private final Runnable mDeliverMap = new Runnable() {
        @Override
        public void run() {
            while (!mCallbacks.isEmpty()) {
                mCallbacks.remove(0).onMapReady(mMapView.getMap());
            }
        }
    };

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMapView == null) {
            mMapView = new PlainMapView(inflater.getContext());
            mMapView.post(mDeliverMap);
        }
        return mMapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        if (mMapView != null) {
            mMapView.post(mDeliverMap);
        }
    }
}
