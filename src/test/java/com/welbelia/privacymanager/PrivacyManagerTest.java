package com.welbelia.privacymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The consent screen, the privacy page and the imprint page, driven as a caller of PrivacyManager would. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /** The caller's side: records each action; updateConsent stores the choice as a caller does. */
    private final IConsentActions actions = new IConsentActions() {
        @Override
        public void showPrivacyPolicy(Activity activity) {
            calls.add("showPrivacyPolicy");
        }

        @Override
        public void updateConsent(Activity activity, boolean consent) {
            calls.add("updateConsent " + consent);
            PrivacyManager.getInstance().setConsent(activity, consent);
        }

        @Override
        public void upgradeToProVersion(Activity activity) {
            calls.add("upgradeToProVersion");
        }
    };

    @Before
    public void setUp() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        privacyManager.init("SunFacts", true, new ActiveNetwork(), actions, () -> false);
        privacyManager.setPrivacyPolicyBaseUrl(null);
    }

    private Activity startConsentScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentActivity_.intent(caller).start();
        Intent started = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ConsentActivity_.class, started).setup().get();
    }

    private FragmentActivity show(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void consentIsStoredWithItsDate() {
        Activity activity = startConsentScreen();
        assertEquals(app.getString(R.string.default_title), activity.getTitle().toString());
        activity.findViewById(R.id.consentButton).performClick();

        assertEquals(Collections.singletonList("updateConsent true"), calls);
        assertTrue(PrivacyManager.getInstance().hasConsent(app));
        long date = PreferenceManager.getDefaultSharedPreferences(app).getLong("key_consent_date", 0L);
        assertTrue(Math.abs(System.currentTimeMillis() - date) < 60000);
    }

    @Test
    public void noThanksStoresRefusalAndQuits() {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setAppTasks(Collections.singletonList(task));
        PrivacyManager.getInstance().setConsent(app, true);

        startConsentScreen().findViewById(R.id.noThanksButton).performClick();

        assertEquals(Collections.singletonList("updateConsent false"), calls);
        assertFalse(PrivacyManager.getInstance().hasConsent(app));
        assertTrue(((ShadowAppTask) Shadow.extract(task)).isFinishedAndRemoved());
    }

    @Test
    public void showPolicyAndUpgradeCallTheCallersActions() {
        Activity activity = startConsentScreen();
        activity.findViewById(R.id.showPrivacyPolicyButton).performClick();
        activity.findViewById(R.id.upgradeProButton).performClick();

        assertEquals(List.of("showPrivacyPolicy", "upgradeToProVersion"), calls);
    }

    @Test
    public void privacyPageLoadsOnlinePolicyWhenConnectedAndBundledOneWhenNot() throws Exception {
        FragmentActivity host = show(new AboutPrivacyFragment_());
        WebView webView = host.findViewById(R.id.privacyWebView);
        assertEquals("https://www.privacy-docs.example/app_privacy/Android/SunFacts/privacy_en.html",
                shadowOf(webView).getLastLoadedUrl());

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        host = show(new AboutPrivacyFragment_());
        webView = host.findViewById(R.id.privacyWebView);
        assertEquals("file:///android_asset/privacy/privacy_en.html", shadowOf(webView).getLastLoadedUrl());
        app.getAssets().open("privacy/privacy_en.html").close();
    }

    @Test
    public void acceptedRowShowsConsentDateOnlyWhenGivenAndTappingItWithdraws() {
        FragmentActivity host = show(new AboutPrivacyFragment_());
        assertEquals(View.GONE, host.findViewById(R.id.acceptedLayout).getVisibility());

        PrivacyManager privacyManager = PrivacyManager.getInstance();
        privacyManager.init("SunFacts", false, new ActiveNetwork(), actions, () -> false);
        privacyManager.setConsent(app, true);
        host = show(new AboutPrivacyFragment_());
        assertEquals(View.GONE, host.findViewById(R.id.acceptedLayout).getVisibility());

        privacyManager.init("SunFacts", true, new ActiveNetwork(), actions, () -> false);
        host = show(new AboutPrivacyFragment_());
        assertEquals(View.VISIBLE, host.findViewById(R.id.acceptedLayout).getVisibility());
        CheckedTextView accepted = host.findViewById(R.id.acceptedCheckbox);
        assertTrue(accepted.isChecked());
        assertEquals(app.getString(R.string.accepted, privacyManager.getFormattedConsentDate(app)), accepted.getText().toString());

        accepted.performClick();
        assertFalse(privacyManager.hasConsent(app));
        assertTrue(host.isFinishing());
    }

    @Test
    public void imprintPageShowsTheImprint() {
        FragmentActivity host = show(new AboutImprintFragment_());
        TextView imprintText = host.findViewById(R.id.imprintText);
        assertEquals(app.getString(R.string.imprint), imprintText.getText().toString());
    }
}
