package com.welbelia.privacymanager;

import android.app.Activity;

/**
 * What the app does for the consent screen's buttons.
 */
public interface IConsentActions {

    void showPrivacyPolicy(Activity activity);

    void updateConsent(Activity activity, boolean consent);

    void upgradeToProVersion(Activity activity);
}
