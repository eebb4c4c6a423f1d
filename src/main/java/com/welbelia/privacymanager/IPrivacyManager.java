package com.welbelia.privacymanager;

import android.content.Context;

/**
 * What the app asks of the privacy manager: consent state, the policy and imprint texts and the
 * policy URL.
 */
public interface IPrivacyManager {

    String getImprint(Context context);

    String getImprintTitle(Context context);

    String getPrivacyPolicyTitle(Context context);

    String getPrivacyPolicyURL(Context context);

    boolean hasConsent(Context context);

    void init(String appName, boolean consentRequired, IActiveNetwork activeNetwork, IConsentActions consentActions, IProVersionState proVersionState);

    void setConsent(Context context, boolean hasConsent);
}
