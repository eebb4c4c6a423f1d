/*
 * Robolectric tests drive the settings screen: each test starts MainActivity with Berlin set as
 * the current place, opens SettingsActivity through the menu and changes choices there. Then each
 * test checks the shared DataModel, the recreated or resumed main screen, or the home-screen
 * widget. The helpers follow the real activity lifecycle: the main screen is paused and stopped
 * while settings runs, then restarted afterwards. Queued main-looper work is drained after each
 * click so that results are visible before any assert.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.widgets.SunSmallWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import b.a.a.a.BillingStandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen as a new user meets it: the app tab, the theme, Reset and the widgets tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Controller for the main screen; it is kept across the settings round trip so the same
     * activity can be restarted.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * Application-wide model shared by both activities, so the tests can read what the settings
     * screen stored.
     */
    private DataModel mData;

    /**
     * The billing binding is made before MainActivity is built. A fixed place is set so that the
     * coordinate samples are known: 52.52 and 13.405 appear later as "52.52000° N   13.40500° E".
     */
    @Before
    public void startAtBerlin() {
        BillingStandIn.bind(BillingStandInService.class);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mData = ((SunFactsApp) RuntimeEnvironment.getApplication()).getData();
        Place berlin = new Place();
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.405);
        berlin.setTimezone(TimeZone.getTimeZone("Europe/Berlin"));
        mData.setPlace(berlin);
        idle();
    }

    /**
     * Runs every task posted to the main looper, such as view updates and dialog callbacks, so
     * that asserts see their effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the settings activity from the very intent the menu click started, so it gets that
     * intent's extras, after first checking which class the intent targets.
     */
    private ActivityController<SettingsActivity> openSettings() {
        shadowOf(mMain.get()).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        mMain.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /**
     * Stops settings and restarts the main screen as the back stack would. It then selects a tab
     * by index, so the fields on that tab exist before the caller reads them.
     */
    private MainActivity backToMain(ActivityController<SettingsActivity> settings, int tab) {
        settings.pause().stop();
        mMain.restart().resume();
        ActionBar actionBar = mMain.get().getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(tab));
        idle();
        return mMain.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each click is followed by idle so that listener work posted to the looper has finished.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void appTabChoicesAreStoredAndShown() {
        ActivityController<SettingsActivity> settings = openSettings();
        Activity screen = settings.get();
        assertTrue(mData.getShowTimeOffsets());
        // Clicking a checkbox toggles it; the time-offset box starts checked (see the assert
        // above), so this click turns it off.
        click(screen, R.id.radioGeoCoordLatLonFormatDegDec);
        click(screen, R.id.radioDistUnitKM);
        click(screen, R.id.radioEotFormatDec);
        click(screen, R.id.checkboxShowDottedLines);
        click(screen, R.id.checkboxShowTimeOffsets);
        assertEquals("52.52000° N   13.40500° E", text(screen, R.id.geoCoordFormatSample));
        assertTrue(text(screen, R.id.distUnitSample).endsWith(" km"));
        // Decimal equation of time: an optional minus sign, digits, and exactly two decimals, for
        // example "-3.25 min".
        assertTrue(text(screen, R.id.eotFormatSample).matches("-?\\d+\\.\\d\\d min"));

        MainActivity main = backToMain(settings, 1);
        // Reloads the model from storage, so the asserts below test what was persisted, not values
        // still held in memory.
        mData.reload(main); // read back what the settings stored
        assertEquals(DataModel.DistUnit.KM, mData.getDistUnit());
        assertFalse(mData.getShowDottedLines());
        assertFalse(mData.getShowTimeOffsets());
        main.updateFields();
        assertEquals("52.52000° N   13.40500° E", text(main, R.id.LocationText));
        assertTrue(text(main, R.id.DetailsDistanceValue).endsWith(" km"));
        assertTrue(text(main, R.id.DetailsEquationOfTimeValue).endsWith(" min"));
        // Time offsets were switched off above, so the sunrise offset field is gone from the
        // layout, not just left empty.
        assertEquals(View.GONE, main.findViewById(R.id.DetailsSunriseOffsetValue).getVisibility());
        // the start page is a pro choice: the free version shows it but cannot change it
        assertFalse(settings.get().findViewById(R.id.radioMoonPage).isEnabled());
    }

    @Test
    public void darkThemeRecreatesTheScreens() {
        ActivityController<SettingsActivity> settings = openSettings();
        Activity before = settings.get();
        click(before, R.id.radioColorSchemeDark);
        // Picking the dark scheme recreates the activity, so the controller now holds a new
        // instance with the dark theme.
        assertNotSame(before, settings.get());
        assertEquals(R.style.DarkAppTheme, (int) shadowOf(settings.get()).callGetThemeResId());

        Activity mainBefore = mMain.get();
        MainActivity main = backToMain(settings, 0);
        // The main screen must also be recreated on restart to pick up the new theme.
        assertNotSame(mainBefore, main);
        assertEquals(R.style.DarkAppTheme, (int) shadowOf(main).callGetThemeResId());
    }

    @Test
    public void resetClearsAllStoredDataAfterConfirmation() {
        // Adds a copy of the current place named Home, so Reset has a favourite to delete.
        Place home = new Place(mData.getPlace());
        home.setName("Home");
        mData.addPlace(home);
        ActivityController<SettingsActivity> settings = openSettings();
        // Moves off the default coordinate format; the DMS check after Reset then proves the
        // settings were set back.
        click(settings.get(), R.id.radioGeoCoordFormatUTM);

        click(settings.get(), R.id.resetButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling keeps the single favourite.
        assertEquals(1, mData.getFavoritePlaces().size());

        click(settings.get(), R.id.resetButton);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mData.getFavoritePlaces().isEmpty());
        assertFalse(mData.hasValidPosition());
        assertTrue(((RadioButton) settings.get().findViewById(R.id.radioGeoCoordLatLonFormatDMS)).isChecked());
        // Stored preferences are read only after pause, once the settings screen has gone through
        // its pause step.
        settings.pause();
        assertFalse(settings.get().getSharedPreferences("Overview", 0).contains("FAV0"));
    }

    @Test
    public void widgetLookIsStoredAndSentToTheWidgets() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Registers one small sun widget; its id is used later to fetch the views that were sent
        // to it.
        int widgetId = widgets.createWidget(SunSmallWidgetProvider.class, R.layout.widget_provider_sun_small);
        ActivityController<SettingsActivity> settings = openSettings();
        AppCompatActivity screen = settings.get();
        screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(1));
        idle();
        ((Spinner) screen.findViewById(R.id.spinnerBackground)).setSelection(2); // grey
        ((Spinner) screen.findViewById(R.id.spinnerColor)).setSelection(1); // yellow
        ((EditText) screen.findViewById(R.id.transparencyValue)).setText("50");
        settings.pause(); // the percent is taken when the page is left
        idle();

        View widget = widgets.getViewFor(widgetId);
        // Grey 0x424242 with alpha 0x80 (128, about half of 255) matches the 50 percent entered
        // above.
        assertEquals(0x80424242, ((ColorDrawable) widget.findViewById(R.id.SunSmallWidget).getBackground()).getColor());
        assertEquals(0xFFFFEB3B, ((TextView) widget.findViewById(R.id.SunSmallWidgetSunriseValue)).getCurrentTextColor());

        settings.resume();
        ((Spinner) screen.findViewById(R.id.spinnerBackground)).setSelection(3); // transparent
        idle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.transparencyValue).getVisibility());
        assertEquals(0, ((ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.SunSmallWidget).getBackground()).getColor());
    }
}
