/*
 * Drives the consent flow, the About screen's privacy page and its imprint page under Robolectric
 * against the single PrivacyManager instance, which keeps its state across tests. Before each
 * test, init re-runs with consent required and the manager's own current consent actions passed
 * back in. The helpers either build the consent screen from the intent its builder starts, or
 * build AboutActivity on a chosen page. Each test then acts on the views and checks the stored
 * consent, the activity started next, or what the views show.
 */
package com.welbelia.privacymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.welbelia.sunfacts.AboutActivity;
import com.welbelia.sunfacts.MainActivity;
import com.welbelia.sunfacts.SunFactsApp;
import com.welbelia.sunfacts.UpgradeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;

/**
 * The consent screen, the privacy page and the imprint page, with the consent actions SunFactsApp gives
 * PrivacyManager, but with consent required.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {

    /**
     * The application Robolectric created for the test run; preferences, assets and system
     * services are read through it.
     */
    private final SunFactsApp app = (SunFactsApp) RuntimeEnvironment.getApplication();
    /**
     * One shared instance, so consent stored or init settings changed by one test stay until the
     * next init.
     */
    private final PrivacyManager privacyManager = PrivacyManager.getInstance();

    @Before
    public void requireConsent() {
        // Passing getConsentActions() back keeps the actions already set while the second argument
        // turns the consent requirement on; a later test passes false here to check the effect of
        // turning it off.
        privacyManager.init("SunFacts", true, new ActiveNetwork(), privacyManager.getConsentActions(), app::isProVersion);
    }

    /**
     * ConsentActivity_ is started from a plain host activity only to capture the intent it builds,
     * so the consent screen is then set up with exactly the extras the builder adds.
     */
    private Activity startConsentScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentActivity_.intent(caller).start();
        Intent started = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ConsentActivity_.class, started).setup().get();
    }

    private Activity pressOnConsentScreen(int buttonId) {
        Activity activity = startConsentScreen();
        activity.findViewById(buttonId).performClick();
        return activity;
    }

    /**
     * Consumes the next intent the activity started and returns null when it started none, which
     * lets a test assert that nothing opened.
     */
    private static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private AboutActivity startAbout(int tabIdx) {
        // The "tab_idx" extra picks the About page: 1 is the privacy page and 2 the imprint in
        // these tests.
        Intent intent = new Intent(app, AboutActivity.class).putExtra("tab_idx", tabIdx);
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    @Test
    public void consentIsStoredWithItsDateAndOpensTheApp() {
        Activity activity = startConsentScreen();
        assertEquals(app.getString(R.string.default_title), activity.getTitle().toString());
        activity.findViewById(R.id.consentButton).performClick();

        assertTrue(privacyManager.hasConsent(app));
        long date = PreferenceManager.getDefaultSharedPreferences(app).getLong("key_consent_date", 0L);
        // The stored consent time must lie within 60 seconds of the test's clock, so a zero
        // default or a stale time fails.
        assertTrue(Math.abs(System.currentTimeMillis() - date) < 60000);
        assertEquals(MainActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void noThanksStoresRefusalAndQuits() {
        // Registers one app task with the activity manager so quitting has a task to finish and
        // remove, which the last assertion checks.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setAppTasks(Collections.singletonList(task));
        // Consent is given first so the test shows that refusing clears consent already stored,
        // not just a missing value.
        privacyManager.setConsent(app, true);

        Activity activity = pressOnConsentScreen(R.id.noThanksButton);

        assertFalse(privacyManager.hasConsent(app));
        assertNull(startedClass(activity));
        assertTrue(((ShadowAppTask) Shadow.extract(task)).isFinishedAndRemoved());
    }

    @Test
    public void showPolicyAndUpgradeOpenTheirScreens() {
        Intent policy = shadowOf(pressOnConsentScreen(R.id.showPrivacyPolicyButton)).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), policy.getComponent().getClassName());
        // A default of 0 is used so a missing extra reads as the info page and fails the check for
        // page 1.
        assertEquals(1, policy.getIntExtra("tab_idx", 0));

        assertEquals(UpgradeActivity.class.getName(), startedClass(pressOnConsentScreen(R.id.upgradeProButton)));
    }

    @Test
    public void privacyPageLoadsOnlinePolicyWhenConnectedAndBundledOneWhenNot() throws Exception {
        WebView webView = startAbout(1).findViewById(R.id.privacyWebView);
        assertEquals("https://www.privacy-docs.example/app_privacy/Android/SunFacts/V4.0.2/privacy_en.html",
                shadowOf(webView).getLastLoadedUrl());

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the privacy page loads the copy bundled in the app's assets
        // instead of the online policy.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        webView = startAbout(1).findViewById(R.id.privacyWebView);
        assertEquals("file:///android_asset/privacy/privacy_en.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset proves the bundled page exists; open throws an IOException if it is
        // missing, which fails the test.
        app.getAssets().open("privacy/privacy_en.html").close();
    }

    @Test
    public void acceptedRowShowsConsentDateOnlyWhenGivenAndTappingItWithdraws() {
        // With consent not yet given, the accepted row stays hidden even though consent is
        // required.
        assertEquals(View.GONE, startAbout(1).findViewById(R.id.acceptedLayout).getVisibility());

        privacyManager.setConsent(app, true);
        // Consent is stored but init marks it as not required, so the row is still hidden.
        privacyManager.init("SunFacts", false, new ActiveNetwork(), privacyManager.getConsentActions(), app::isProVersion);
        assertEquals(View.GONE, startAbout(1).findViewById(R.id.acceptedLayout).getVisibility());

        // Requiring consent again while it is stored is the one case here that shows the row,
        // checked and dated.
        requireConsent();
        AboutActivity about = startAbout(1);
        assertEquals(View.VISIBLE, about.findViewById(R.id.acceptedLayout).getVisibility());
        CheckedTextView accepted = about.findViewById(R.id.acceptedCheckbox);
        assertTrue(accepted.isChecked());
        assertEquals(app.getString(R.string.accepted, privacyManager.getFormattedConsentDate(app)), accepted.getText().toString());

        accepted.performClick();
        assertFalse(privacyManager.hasConsent(app));
        // Withdrawing consent from the row also finishes the About screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void imprintPageShowsTheImprint() {
        TextView imprintText = startAbout(2).findViewById(R.id.imprintText);
        assertEquals(app.getString(R.string.imprint), imprintText.getText().toString());
    }
}
