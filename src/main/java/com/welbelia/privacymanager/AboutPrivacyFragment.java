/*
 * Shows the privacy policy in a WebView and, when stored consent exists, a checked line with its
 * date that lets the user withdraw it. initViews loads the URL from PrivacyManager with caching
 * off and decides where tapped links open. acceptedCheckboxClicked records a refusal and closes
 * the hosting activity. The three view fields must be filled in before initViews runs, which
 * AboutPrivacyFragment_ does.
 */
package com.welbelia.privacymanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class AboutPrivacyFragment extends Fragment {
    
    CheckedTextView acceptedCheckbox;
    
    LinearLayout acceptedLayout;

    WebView privacyWebView;

    /**
     * Any tap stores consent as false, with the current time as its date, and finishes the
     * activity; it never toggles the checkbox back to accepted.
     */
    void acceptedCheckboxClicked() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        if (privacyManager != null) {
            Activity rootActivity = getActivity();
            if (rootActivity != null) {
                privacyManager.setConsent(rootActivity, false);
                rootActivity.finish();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    void initViews() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        if (privacyManager != null) {
            // Caching is turned off so each visit fetches the current policy text instead of a
            // stored copy.
            privacyWebView.getSettings().setAppCacheEnabled(false);
            privacyWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            String privacyPolicyURL = privacyManager.getPrivacyPolicyURL(getContext());
            privacyWebView.loadUrl(privacyPolicyURL);

            privacyWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any URL containing app_privacy counts as a policy page. Every other link,
                    // including those on other hosts, is handed to an external app with
                    // ACTION_VIEW.
                    if (url.contains("app_privacy")) {
                        // Privacy pages stay inside the web view
                        view.loadUrl(url);
                        return false;
                    } else {
                        // Open other links with an external app
                        Context context = view.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    }
                }
            });

            // The line is shown only when the user is not pro, consent is required and consent was
            // stored. For example, required with a stored false hides it, and so does a pro user.
            // The else branch therefore always sets the checkbox checked.
            if (privacyManager.isProVersion() || !privacyManager.isConsentRequired() || (privacyManager.isConsentRequired() && !privacyManager.hasConsent(this.getActivity()))) {
                acceptedLayout.setVisibility(View.GONE);
            } else {
                acceptedCheckbox.setChecked(privacyManager.hasConsent(this.getActivity()));
                // The accepted string is a format pattern filled with the stored consent date.
                acceptedCheckbox.setText(String.format(getString(R.string.accepted), privacyManager.getFormattedConsentDate(this.getActivity())));
            }
        }
    }
}
