/*
 * Opens About, Glossary, Share and Upgrade the way a user would, starting from MainActivity under
 * Robolectric with the billing service class chosen by the test. startAtBerlin binds that service
 * class before the main activity is built, sets Berlin in the application's DataModel and lets the
 * main looper run. menu() clicks an options item and returns the intent it started, and each test
 * builds the target activity from that intent before checking its views. Store answers arrive on
 * another thread, so awaitStore polls with real sleeps and runs the looper between polls until the
 * expected state shows. The sharing tests grant or deny the storage permission and read the
 * chooser or send intent that results.
 */
package com.welbelia.sunfacts;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.ClickSpan;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.widgets.MoonBasicWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import b.a.a.a.BillingStandInService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, Glossary, Share and Upgrade, reached from the main screen as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class AboutShareUpgradeTest {
    /**
     * Controller of the main activity started by startAtBerlin, kept so a test can pause and
     * resume it.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * The application's DataModel, read after setup so assertions see the same place, share texts
     * and Pro flag the screens use.
     */
    private DataModel mData;

    /**
     * The billing service is bound before the activity is built so the bind intent the app sends
     * at startup already resolves to the chosen service class.
     */
    private MainActivity startAtBerlin(Class<? extends BillingStandInService> store) {
        BillingStandIn.bind(store);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mData = ((SunFactsApp) RuntimeEnvironment.getApplication()).getData();
        Place berlin = new Place();
        berlin.setName("Berlin");
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.405);
        // An explicit zone keeps the shown times on Berlin time whatever the machine's default
        // zone is.
        berlin.setTimezone(TimeZone.getTimeZone("Europe/Berlin"));
        mData.setPlace(berlin);
        // Runs the tasks posted while setting the place so the screen is up to date before the
        // test acts.
        idle();
        return mMain.get();
    }

    /**
     * Runs the main looper's due tasks without moving Robolectric's clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store answers on a thread of the billing helper; waits for its answer to arrive. */
    private static void awaitStore(BooleanSupplier answered) throws InterruptedException {
        // At most 2000 rounds of 10 ms, about 20 s of real time; it returns quietly on timeout and
        // leaves the caller's assertion to fail.
        for (int i = 0; i < 2000 && !answered.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Reads the application-wide queue of started activities, so an intent started from any
     * activity is seen; each call removes one.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Clicks the item on the main activity's menu and returns the intent that click started, or
     * null if none.
     */
    private Intent menu(int id) {
        shadowOf(mMain.get()).clickMenuItem(id);
        return nextStarted();
    }

    private static void selectTab(MainActivity main, int tab) {
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(tab));
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutInfoTabShowsVersionFeedbackAndUpgrade() throws Exception {
        startAtBerlin(BillingStandInService.class);
        Intent about = menu(R.id.about);
        Activity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The intent from the About menu item carries no page extra, so the pager opens on page 0.
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.container)).getCurrentItem());
        String version = screen.getPackageManager().getPackageInfo(screen.getPackageName(), 0).versionName;
        // The version line begins with the app name and the package's versionName followed by an
        // opening parenthesis.
        assertTrue(text(screen, R.id.appVersion).startsWith("Sun Facts " + version + " ("));
        assertEquals(View.GONE, screen.findViewById(R.id.reviewAppText).getVisibility()); // no Play services

        screen.findViewById(R.id.upgradeButton).performClick();
        assertEquals(UpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());

        screen.findViewById(R.id.emailFeedback).performClick();
        // The feedback mail is wrapped in a chooser, so the send intent is its EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "feedback@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Sun Facts V" + version));
        // Sending feedback also finishes the About screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void rateInStoreWhereGooglePlayServicesAnswer() {
        startAtBerlin(BillingStandInService.class);
        Activity screen = Robolectric.buildActivity(AboutActivity.class, menu(R.id.about)).setup().get();
        TextView review = screen.findViewById(R.id.reviewAppText);
        assertEquals(View.VISIBLE, review.getVisibility());
        ClickSpan[] links = ((Spanned) review.getText()).getSpans(0, review.length(), ClickSpan.class);
        // The first ClickSpan in the review text is the link that opens the store page for the
        // app's package.
        links[0].onClick(review);
        assertEquals(Uri.parse("market://details?id=com.welbelia.sunfacts"), nextStarted().getData());
    }

    @Test
    public void privacyMenuOpensPrivacyTabThenSunAlarmAndCredits() {
        startAtBerlin(BillingStandInService.class);
        Activity screen = Robolectric.buildActivity(AboutActivity.class, menu(R.id.privacy)).setup().get();
        ViewPager pager = screen.findViewById(R.id.container);
        assertEquals(1, pager.getCurrentItem());
        // (the privacy and imprint pages' contents: PrivacyManagerTest)
        pager.setCurrentItem(3);
        idle();
        assertEquals(screen.getString(R.string.sun_alarm_text), text(screen, R.id.sunAlarmText));
        pager.setCurrentItem(4);
        idle();
        // The tag follows the ViewPager fragment adapter's naming, "android:switcher:" plus the
        // pager id plus ":4" for page 4.
        Fragment credits = ((AboutActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":4");
        assertTrue(credits instanceof AboutCreditsFragment && credits.getView().isShown());
    }

    @Test
    public void glossaryFromTheMenu() {
        startAtBerlin(BillingStandInService.class);
        Intent glossary = menu(R.id.glossary);
        Activity screen = Robolectric.buildActivity(GlossaryActivity.class, glossary).setup().get();
        assertTrue(text(screen, R.id.glossaryText).startsWith("Sunrise, sunset"));
    }

    @Test
    public void shareWithStoragePermissionSendsScreenshotAndTheShownTabsText() throws Exception {
        MainActivity main = startAtBerlin(BillingStandInService.class);
        // Granting the permission and pointing the public directories at external storage lets the
        // screenshot be written and found.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Menu menu = shadowOf(main).getOptionsMenu();
        // The share text depends on the shown tab: tab 0 sends the sun text, tab 2 the moon text
        // and tab 4 the seasons text.
        String[] texts = { mData.getTweetSun(), mData.getTweetMoon(), mData.getTweetSeasons() };
        int[] tabs = { 0, 2, 4 };
        for (int i = 0; i < tabs.length; i++) {
            selectTab(main, tabs[i]);
            menu.performIdentifierAction(R.id.menu_item_share, 0);
            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(texts[i], send.getStringExtra(Intent.EXTRA_TEXT));
            Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.welbelia.sunfacts.provider", shot.getAuthority());
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The file under Pictures is named by the URI's last path segment, so the content URI
            // and the saved file must match.
            try (InputStream jpeg = new FileInputStream(new File(pictures, shot.getLastPathSegment()))) {
                // 0xFF followed by 0xD8 is the start-of-image marker every JPEG file begins with.
                assertEquals(0xFF, jpeg.read());
                assertEquals(0xD8, jpeg.read());
            }
        }
    }

    @Test
    public void shareWithoutStoragePermissionSendsTheTextAlone() {
        MainActivity main = startAtBerlin(BillingStandInService.class);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_item_share, 0);
        // Without the permission a dialog appears first; its positive button leads to the
        // permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 with a denial makes the share go ahead with the sun tab's text alone, as
        // plain text with no stream.
        main.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(mData.getTweetSun(), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void upgradeShowsTheStorePriceAndAFailedBuyShowsTheFailureDialog() throws Exception {
        startAtBerlin(BillingStandInService.class);
        Activity upgrade = Robolectric.buildActivity(UpgradeActivity.class, menu(R.id.upgrade)).setup().get();
        TextView buy = upgrade.findViewById(R.id.upgradeButton);
        // The buy button stays disabled until the store's product details arrive, so its enabled
        // state marks the answer.
        awaitStore(buy::isEnabled);
        // The price is formatted with the default currency format, so in a US locale 1.99 reads
        // "$1.99".
        String price = NumberFormat.getCurrencyInstance().format(1.99);
        assertEquals(upgrade.getString(R.string.upgradeNowPrice, price), buy.getText().toString());

        buy.performClick();
        // The service class from the plain bind owns nothing, and its buy screen's result makes
        // the upgrade screen show the failure dialog.
        BillingStandIn.finishBuyFlow(upgrade);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertEquals(upgrade.getString(R.string.upgradeFailedMsg),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        // After a failed buy the upgrade screen stays open and the Pro flag stays off.
        assertFalse(upgrade.isFinishing());
        assertFalse(mData.isProVersion());
    }

    @Test
    public void moonTabOverlayOffersTheUpgradeInTheFreeVersion() throws Exception {
        MainActivity main = startAtBerlin(BillingStandInService.class);
        selectTab(main, 2);
        Fragment moon = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        moon.getView().findViewById(R.id.upgradeButtonMoon).performClick();
        // The moon tab's upgrade button starts the same buy flow, with the same failed outcome for
        // a free user.
        BillingStandIn.finishBuyFlow(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(mData.isProVersion());
    }

    @Test
    public void purchaseOwnedAtStartUnlocksThePro() throws Exception {
        MainActivity main = startAtBerlin(BillingStandIn.Paid.class);
        // BillingStandIn.Paid lists the Pro item as owned, so the store's answer turns the Pro
        // flag on.
        awaitStore(mData::isProVersion);
        assertTrue(mData.isProVersion());
        // Pausing and resuming lets the main screen redraw with Pro unlocked before the moon tab
        // is checked.
        mMain.pause().resume();
        selectTab(main, 2);
        Fragment moon = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        assertEquals(View.GONE, moon.getView().findViewById(R.id.FreeVersionOverlay).getVisibility());
        // Unlocking Pro enables the moon widget's provider component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, main.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(main, MoonBasicWidgetProvider.class)));

        // Three more copies of the current place, each renamed, are added, and the add button must
        // still open AddPlaceActivity.
        for (int i = 0; i < 3; i++) {
            Place place = new Place(mData.getPlace());
            place.setName("Place " + i);
            mData.addPlace(place);
        }
        selectTab(main, 5);
        main.findViewById(R.id.addButton).performClick();
        assertEquals(AddPlaceActivity.class.getName(), nextStarted().getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, menu(R.id.settings)).setup().get();
        // Choosing the moon start page in settings writes StartPage.Moon to the model at once.
        settings.findViewById(R.id.radioMoonPage).performClick();
        assertEquals(DataModel.StartPage.Moon, mData.getStartPage());
    }
}
