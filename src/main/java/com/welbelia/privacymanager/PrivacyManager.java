/*
 * Keeps the app-wide privacy settings passed to init and answers questions about consent, pro
 * state, the policy URL and display strings. Consent and its timestamp live in the default
 * SharedPreferences under two keys. setConsent writes both together, and hasConsent and
 * getFormattedConsentDate read them. A pro user counts as consenting without any stored value.
 * getInstance hands out one shared object, so init must be called on it before the network,
 * actions and pro checks return anything beyond their null fallbacks.
 */
package com.welbelia.privacymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrivacyManager implements IPrivacyManager {

    /**
     * Created by the first getInstance call and shared by all later callers.
     */
    private static PrivacyManager objPrivacyManager = null;

    private static final String KEY_HAS_CONSENT = "key_has_consent";
    private static final String KEY_CONSENT_DATE = "key_consent_date";

    private IActiveNetwork activeNetwork;
    private IConsentActions consentActions;
    private IProVersionState proVersionState;
    private String privacyPolicyBaseUrl;
    private boolean consentRequired;
    private String appName;

    public static PrivacyManager getInstance() {
        if (objPrivacyManager == null) {
            objPrivacyManager = new PrivacyManager();
        }
        return objPrivacyManager;
    }

    public IConsentActions getConsentActions() {
        return consentActions;
    }

    public String getFormattedConsentDate(Context context) {
        String formattedDate = "-";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If nothing was stored, the default 0 yields the epoch instant in the local time zone, so
        // a user who never decided still sees a date. The dash is returned only when preferences
        // or context are null.
        if (sharedPreferences != null && context != null) {
            long consentDate = sharedPreferences.getLong(KEY_CONSENT_DATE, 0L);
            Date date = new Date(consentDate);
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
            formattedDate = dateFormat.format(date);
        }

        return formattedDate;
    }

    @Override
    public String getImprint(Context context) {
        if (context != null) {
            return context.getString(R.string.imprint);
        } else {
            return "";
        }
    }

    @Override
    public String getImprintTitle(Context context) {
        if (context != null) {
            return context.getString(R.string.imprint_title);
        } else {
            return "";
        }
    }

    @Override
    public String getPrivacyPolicyTitle(Context context) {
        if (context != null) {
            return context.getString(R.string.privacy_title);
        } else {
            return "";
        }
    }

    // Online policy when connected, bundled asset otherwise
    @Override
    public String getPrivacyPolicyURL(Context context) {
        // Stays empty when the context or the network checker is missing, for example before init.
        String url = "";
        if (context != null && activeNetwork != null) {
            String language = Locale.getDefault().getLanguage();
            // Offline, a local asset path is formatted with the language alone, so the policy can
            // still be shown without a connection.
            if (activeNetwork.isConnected(context)) {
                if (privacyPolicyBaseUrl != null) {
                    // A base URL given to setPrivacyPolicyBaseUrl overrides the string resource;
                    // both are formats that take the app name, then the language.
                    url = String.format(privacyPolicyBaseUrl, appName, language);
                } else {
                    url = String.format(context.getString(R.string.privacy_policy_base_url), appName, language);
                }
            } else {
                url = String.format(context.getString(R.string.privacy_policy_asset_dir), language);
            }
        }

        return url;
    }

    @Override
    public boolean hasConsent(Context context) {
        // Pro status overrides the stored flag, so hasConsent is true for pro users even after
        // setConsent false.
        boolean hasConsent = isProVersion();
        if (!hasConsent) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences != null) {
                hasConsent = sharedPreferences.getBoolean(KEY_HAS_CONSENT, false);
            }
        }

        return hasConsent;
    }

    @Override
    public void init(String appName, boolean consentRequired, IActiveNetwork activeNetwork, IConsentActions consentActions, IProVersionState proVersionState) {
        this.appName = appName;
        this.consentRequired = consentRequired;
        this.activeNetwork = activeNetwork;
        this.consentActions = consentActions;
        this.proVersionState = proVersionState;
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    boolean isProVersion() {
        // False until init supplies a pro-state object.
        return (proVersionState != null) && proVersionState.isProVersion();
    }

    @Override
    public void setConsent(Context context, boolean hasConsent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_HAS_CONSENT, hasConsent);
            // The timestamp is written on refusal too, so the shown date reflects the last
            // decision, not the last acceptance.
            editor.putLong(KEY_CONSENT_DATE, Calendar.getInstance().getTime().getTime());
            // apply saves asynchronously, but later reads through the preferences object already
            // see the new values.
            editor.apply();
        }
    }

    public void setPrivacyPolicyBaseUrl(String privacyPolicyBaseUrl) {
        this.privacyPolicyBaseUrl = privacyPolicyBaseUrl;
    }
}
