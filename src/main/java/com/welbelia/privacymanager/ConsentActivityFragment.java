/*
 * Holds the actions behind the consent screen's buttons. Each one delegates to the IConsentActions
 * registered in PrivacyManager and skips that call when none is registered. Only noConsent does
 * more, closing the app through ConsentActivity.quit.
 */
package com.welbelia.privacymanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ConsentActivityFragment extends Fragment {

    protected void showPrivacyPolicyButton() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        IConsentActions consentActions = privacyManager.getConsentActions();
        if (consentActions != null) {
            consentActions.showPrivacyPolicy(getActivity());
        }
    }

    protected void doConsent() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        IConsentActions consentActions = privacyManager.getConsentActions();
        if (consentActions != null) {
            // Whether the screen closes after consent is left to the actions implementation.
            consentActions.updateConsent(getActivity(),true);
        }
    }

    protected void noConsent() {
        FragmentActivity rootActivity = getActivity();
        if (rootActivity != null) {
            PrivacyManager privacyManager = PrivacyManager.getInstance();
            IConsentActions consentActions = privacyManager.getConsentActions();
            if (consentActions != null) {
                consentActions.updateConsent(rootActivity, false);
            }

            // The cast requires the host to be a ConsentActivity. quit runs even when no actions
            // are registered, so refusing always leaves the app.
            ConsentActivity consentActivity = (ConsentActivity) rootActivity;
            consentActivity.quit();
        }
    }

    protected void upgradeToProVersion() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        IConsentActions consentActions = privacyManager.getConsentActions();
        if (consentActions != null) {
            consentActions.upgradeToProVersion(getActivity());
        }
    }
}
