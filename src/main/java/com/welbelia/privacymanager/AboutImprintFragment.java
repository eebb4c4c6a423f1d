package com.welbelia.privacymanager;

import android.support.v4.app.Fragment;
import android.widget.TextView;

/**
 * The imprint page: shows the imprint text of the privacy manager.
 */
public class AboutImprintFragment extends Fragment {

    TextView imprintText;

    void initViews() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        imprintText.setText(privacyManager.getImprint(getContext()));
    }
}
