/*
 * Base fragment that binds to the application-wide data model held by SunFactsApp. onAttach
 * fetches the model and loads it once if needed; onResume fetches it again and calls updateFields.
 * updateFields, hideKeyboard and today are empty hooks for subclasses, and getTweet returns the
 * model's sun tweet, or an empty string before a model is set. The other lifecycle overrides only
 * log when DO_LOG is on.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.DataModel;

public class UpdateableFragment extends Fragment {
    /**
     * Null until an activity is available in onAttach; the same instance is reached through the
     * application by other screens too.
     */
    DataModel mData;

    /**
     * Returns the fragment's tweet
     *
     * @return  a String containing the tweet
     */
    public String getTweet()
    {
        if (mData != null) {
            return mData.getTweetSun();
        }

        return "";
    }

    public void updateFields()
    {

    }

    /**
     * Override to hide keyboard, if applicable
     */
    public void hideKeyboard()
    {

    }

    /**
     * Override to jump to current date
     */
    public void today()
    {

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "UpdateableFragment::onAttach()");
        }

        Activity a = getActivity();
        if (a != null) {
            mData = ((SunFactsApp) a.getApplication()).getData();
            // Loading happens once per model, using the activity as context, so later fragments
            // reuse the already loaded data.
            if (!mData.isLoaded()) {
                mData.load(getActivity());
            }
        }
    }

    @Override public void onDestroy()
    {
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "UpdateableFragment::onDestroy()");
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "UpdateableFragment::onPause()");
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "UpdateableFragment::onResume()");
        }

        // With no activity the old reference is kept, and updateFields still runs, so overrides
        // must cope with mData being null.
        Activity a = getActivity();
        if (a != null) {
            mData = ((SunFactsApp) a.getApplication()).getData();
        }

        updateFields();
     }
}
