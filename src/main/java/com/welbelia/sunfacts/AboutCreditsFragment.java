package com.welbelia.sunfacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A static page: all of its content comes from the inflated layout, with no state or listeners.
 */
public class AboutCreditsFragment extends Fragment {

	public AboutCreditsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_credits, container, false);
	}
}
