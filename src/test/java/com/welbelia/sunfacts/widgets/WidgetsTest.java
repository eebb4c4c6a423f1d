package com.welbelia.sunfacts.widgets;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.BillingStandIn;
import com.welbelia.sunfacts.MainActivity;
import com.welbelia.sunfacts.R;
import com.welbelia.sunfacts.SunFactsApp;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.GeoCoordinateFormatter;
import com.welbelia.sunfacts.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import b.a.a.a.BillingStandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widgets, placed through Robolectric's AppWidgetManager as a launcher would, for the
 * app's current place and the widget look chosen in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * assertShows compares every listed view's getCurrentTextColor with this, so it must equal the
     * colour start picks with WidgetLook.colorIdx2colorEnum(1).
     */
    private static final int TEXT = 0xFFFFEB3B;       // "Yellow" in the settings' colour list
    /**
     * The top byte 0x80 is 128, the alpha that setTransparencyLevel(128) in start gives, and
     * 0x424242 must be the colour idx2backgroundColor(2) picks; the widget's ColorDrawable must
     * report exactly this ARGB value.
     */
    private static final int BACKGROUND = 0x80424242; // "Grey" at transparency level 128

    /**
     * Set by start and read by every helper, so each test calls start before placing a widget.
     */
    private SunFactsApp app;
    private DataModel data;
    private ShadowAppWidgetManager launcher;

    /** Starts the app, picks a place and a widget look as the app's screens do. */
    private void start(Class<? extends BillingStandInService> billing) throws InterruptedException {
        BillingStandIn.bind(billing);
        app = (SunFactsApp) Robolectric.buildActivity(MainActivity.class).setup().get().getApplication();
        data = app.getData();
        // The app looks for an owned purchase on a thread of its own.
        for (int i = 0; i < 100 && billing != BillingStandInService.class && !data.isProVersion(); i++) {
            Thread.sleep(100);
        }
        // Every expected "Berlin" text and DataModel value in the tests refers to this place.
        setPlace("Berlin", 52.5200, 13.4050);
        WidgetLook look = data.getWidgetLook();
        look.setTextColorId(WidgetLook.colorIdx2colorEnum(1));
        look.setBackgroundColor(WidgetLook.idx2backgroundColor(2));
        look.setTransparencyLevel(128);
        // The look is changed on the object getWidgetLook returns; setDirtyFlag, save and doCalc
        // then run in this order, all before any widget is placed.
        data.setDirtyFlag();
        data.save();
        data.doCalc();
        // place creates every widget through this shadow of the app's AppWidgetManager.
        launcher = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void setPlace(String name, double lat, double lon) {
        Place place = new Place();
        place.setName(name);
        place.setLatitude(lat);
        place.setLongitude(lon);
        // updateTimeZone runs before setPlace, so the place already carries the zone that time()
        // reads through getPlace().getTimezone().
        data.updateTimeZone(place);
        data.setPlace(place);
        // Runs the main-looper work the place change queued, so widgets already placed are redrawn
        // before the caller reads them; widgetsUpdateOnBroadcastsAndAtMidnight checks Munich right
        // after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View place(Class<? extends AppWidgetProvider> provider, int layoutId) {
        // createWidget returns the new widget's id and getViewFor the view the shadow inflated
        // from layoutId. The provider's later updates land on that same view object, which is why
        // tests keep it and read it again after a place change.
        return launcher.getViewFor(launcher.createWidget(provider, layoutId));
    }

    private String time(Calendar date) {
        // Formats with the app context's time format (12- or 24-hour as the device is set) in the
        // current place's zone rather than the JVM default, so expected times match the widget's.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(app);
        format.setTimeZone(data.getPlace().getTimezone());
        return format.format(date.getTime());
    }

    /** Asserts the texts, each in the chosen text colour, and the chosen background. */
    private void assertShows(View widget, Object... idsAndTexts) {
        // A widget root whose background is not a ColorDrawable fails here with
        // ClassCastException.
        assertEquals(BACKGROUND, ((ColorDrawable) widget.getBackground()).getColor());
        // idsAndTexts alternates a view id and its expected text, so its length must be even; an
        // odd length ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            TextView view = widget.findViewById((Integer) idsAndTexts[i]);
            // The view's resource entry name is the failure message, naming which view differs.
            assertEquals(view.getResources().getResourceEntryName(view.getId()), idsAndTexts[i + 1], view.getText().toString());
            assertEquals(TEXT, view.getCurrentTextColor());
        }
    }

    @Test
    public void sunSmallShowsRiseSetAndPlace() throws Exception {
        start(BillingStandInService.class);
        View widget = place(SunSmallWidgetProvider.class, R.layout.widget_provider_sun_small);
        assertShows(widget, R.id.SunSmallWidgetSunriseValue, time(data.getSunrise()),
                R.id.SunSmallWidgetSunsetValue, time(data.getSunset()), R.id.SunSmallWidgetPlaceValue, "Berlin");
        // The free version offers no moon widgets.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, MoonBasicWidgetProvider.class)));
        // A place without a name shows its coordinates in the app's format.
        data.setGeoCoordFormat(GeoCoordinateFormatter.Format.DegDec);
        // The format is set to DegDec before the place change, so the redraw that setPlace
        // triggers already uses it, and the expected string comes from getFormattedLatLon with the
        // same format. The widget placed for Berlin is reused, so this also checks the redraw.
        setPlace("", 48.2082, 16.3738);
        assertShows(widget, R.id.SunSmallWidgetPlaceValue, data.getFormattedLatLon(data.getPlace()));
    }

    @Test
    public void sunBasicAddsAzimuthsAndDayLength() throws Exception {
        start(BillingStandInService.class);
        View widget = place(SunBasicWidgetProvider.class, R.layout.widget_provider_sun_basic);
        // Azimuths and day length are compared with the strings DataModel returns, so only their
        // copying into the widget is checked here, not their formatting.
        assertShows(widget, R.id.SunBasicWidgetSunriseValue, time(data.getSunrise()),
                R.id.SunBasicWidgetSunsetValue, time(data.getSunset()),
                R.id.SunBasicWidgetSunriseAzimuthValue, data.getSunriseAzimuth(),
                R.id.SunBasicWidgetSunsetAzimuthValue, data.getSunsetAzimuth(),
                R.id.SunBasicWidgetDayLengthValue, data.getDayLength(), R.id.SunBasicWidgetPlaceValue, "Berlin");
    }

    @Test
    public void sunDetailsAddsTwilightsAndNoon() throws Exception {
        start(BillingStandInService.class);
        View widget = place(SunDetailsWidgetProvider.class, R.layout.widget_provider_sun_details);
        // One value of each twilight kind is checked: astronomical dawn, nautical dusk and civil
        // dawn, along with the noon time and altitude.
        assertShows(widget, R.id.SunDetailsWidgetSunriseValue, time(data.getSunrise()),
                R.id.SunDetailsWidgetDayLengthValue, data.getDayLength(),
                R.id.TwilightAstroDawnValue, time(data.getAstronomicalTwilightStart()),
                R.id.TwilightNautDuskValue, time(data.getNauticalTwilightEnd()),
                R.id.TwilightCivilDawnValue, time(data.getCivilTwilightStart()),
                R.id.NoonValue, time(data.getSunNoon()), R.id.NoonAltitudeValue, data.getSunnoonAltitude(),
                R.id.SunDetailsWidgetPlaceValue, "Berlin");
    }

    /** The rows and picture both moon widgets share: rise and set in time order, an event missing today last. */
    private void assertMoon(View widget, int row1, int row1Az, int row2, int row2Az, int phase, int image) {
        // A missing rise or set shows "-" with an empty azimuth.
        String[] rise = {data.isMoonriseValid() ? time(data.getMoonrise()) : "-", data.isMoonriseValid() ? data.getMoonriseAzimuth() : ""};
        String[] set = {data.isMoonsetValid() ? time(data.getMoonset()) : "-", data.isMoonsetValid() ? data.getMoonsetAzimuth() : ""};
        // The set goes to row 1 when it is valid and the rise is missing or later. For example, a
        // set at 06:10 and a rise at 18:40 put the set first, while a valid rise with no set keeps
        // the rise first and "-" second. With neither valid, both rows show "-".
        if (data.isMoonsetValid() && (!data.isMoonriseValid() || data.getMoonset().before(data.getMoonrise()))) {
            String[] first = set;
            set = rise;
            rise = first;
        }
        assertShows(widget, row1, rise[0], row1Az, rise[1], row2, set[0], row2Az, set[1],
                phase, BaseWidgetProvider.moonPhaseIdx2String(app, data.getMoonPhaseIdx()));
        // The moon picture must be a BitmapDrawable holding a bitmap; any other drawable fails
        // with ClassCastException.
        assertNotNull(((BitmapDrawable) ((ImageView) widget.findViewById(image)).getDrawable()).getBitmap());
    }

    @Test
    public void moonBasicInProShowsRiseSetPhaseAndPicture() throws Exception {
        start(BillingStandIn.Paid.class);
        View widget = place(MoonBasicWidgetProvider.class, R.layout.widget_provider_moon_basic);
        assertMoon(widget, R.id.MoonBasicWidgetMoonriseValue, R.id.MoonBasicWidgetMoonriseAzimuthValue,
                R.id.MoonBasicWidgetMoonsetValue, R.id.MoonBasicWidgetMoonsetAzimuthValue,
                R.id.MoonBasicWidgetMoonphaseValue, R.id.MoonBasicWidgetMoonImage);
        assertShows(widget, R.id.MoonBasicWidgetPlaceValue, "Berlin");
        // The visibility reads one to three digits, a percent sign and a trailing space, e.g. "57%
        // ".
        assertTrue(((TextView) widget.findViewById(R.id.MoonBasicWidgetVisibilityValue)).getText().toString().matches("\\d{1,3}% "));
    }

    @Test
    public void moonDetailsInProAddsNextFullAndNewMoonInOrder() throws Exception {
        start(BillingStandIn.Paid.class);
        // With Pro the moon widget component is enabled, the opposite of the free-version check in
        // sunSmallShowsRiseSetAndPlace.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, MoonDetailsWidgetProvider.class)));
        View widget = place(MoonDetailsWidgetProvider.class, R.layout.widget_provider_moon_detailed);
        assertMoon(widget, R.id.MoonDetailsWidgetMoonriseValue, R.id.MoonDetailsWidgetMoonriseAzimuthValue,
                R.id.MoonDetailsWidgetMoonsetValue, R.id.MoonDetailsWidgetMoonsetAzimuthValue,
                R.id.MoonDetailsWidgetMoonphaseValue, R.id.MoonDetailsWidgetMoonImage);
        // Whichever of the next full and next new moon comes first takes the first row.
        boolean fullFirst = data.getNextFullMoonDate().before(data.getNextNewMoonDate());
        assertShows(widget, R.id.NextMoonEvent1Label, app.getString(fullFirst ? R.string.nextFullMoon : R.string.nextNewMoon),
                R.id.NextMoonEvent2Label, app.getString(fullFirst ? R.string.nextNewMoon : R.string.nextFullMoon),
                R.id.MoonDetailsWidgetPlaceValue, "Berlin");
        String next1 = ((TextView) widget.findViewById(R.id.NextMoonEvent1Value)).getText().toString();
        // Only the end of the text is checked, so whatever precedes the time does not matter.
        assertTrue(next1, next1.endsWith(time(fullFirst ? data.getNextFullMoonDate() : data.getNextNewMoonDate())));
    }

    @Test
    public void widgetsUpdateOnBroadcastsAndAtMidnight() throws Exception {
        // Taken before start, the earliest moment from which the app could compute its midnight
        // alarm.
        long started = System.currentTimeMillis();
        start(BillingStandInService.class);
        TextView placeText = place(SunSmallWidgetProvider.class, R.layout.widget_provider_sun_small)
                .findViewById(R.id.SunSmallWidgetPlaceValue);
        // Drops the broadcasts sent during start, so the list below holds only those that setPlace
        // caused.
        shadowOf(app).clearBroadcastIntents();
        setPlace("Munich", 48.1374, 11.5755);
        assertEquals("Munich", placeText.getText().toString());

        // Each of the app's own update broadcasts, the date and the time-zone change redraw the widget.
        List<Intent> broadcasts = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        // Exactly two of the app's own broadcasts follow the place change; each is replayed below.
        assertEquals(2, broadcasts.size());
        broadcasts.add(new Intent(Intent.ACTION_DATE_CHANGED));
        broadcasts.add(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        for (Intent broadcast : broadcasts) {
            // The text is cleared first, so only a fresh redraw can put Munich back.
            placeText.setText("");
            app.sendBroadcast(broadcast);
            // Runs the receivers the broadcast queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(broadcast.getAction(), "Munich", placeText.getText().toString());
        }

        // The alarm set for the next local midnight redraws it too.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm with the earliest trigger; with none scheduled this is null and the next line
        // throws NullPointerException.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long trigger = alarm.getTriggerAtMs();
        // a run across midnight may see either day
        assertTrue(Math.abs(nextMidnight(started) - trigger) <= 1000 || Math.abs(nextMidnight(System.currentTimeMillis()) - trigger) <= 1000);
        placeText.setText("");
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Munich", placeText.getText().toString());
    }

    private static long nextMidnight(long now) {
        // Uses the JVM default time zone, not the place's zone.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        // Day + 1 relies on Calendar's lenient rollover, so 31 December gives 1 January of the
        // next year. set() keeps the milliseconds of now, so 10:15:07.250 gives 00:00:00.250 the
        // next day, which the one-second tolerance above absorbs.
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        return midnight.getTimeInMillis();
    }

    @Test
    public void tapOpensTheAppAtThePlaceOnTheSunOrMoonTab() throws Exception {
        start(BillingStandIn.Paid.class);
        // The expected action-bar navigation index for each widget: 1 after tapping the sun
        // widget, 2 after the moon widget.
        int[] tabs = {1, 2};
        View[] widgets = {place(SunSmallWidgetProvider.class, R.layout.widget_provider_sun_small),
                place(MoonBasicWidgetProvider.class, R.layout.widget_provider_moon_basic)};
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].performClick();
            // Takes the oldest recorded activity start, here the one the widget's click sent.
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            // The place changes to Munich before the tap intent is delivered, so finding Berlin
            // again afterwards shows the intent carries the widget's place.
            setPlace("Munich", 48.1374, 11.5755);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            assertEquals("Berlin", data.getPlace().getName());
            assertEquals(tabs[i], activity.getSupportActionBar().getSelectedNavigationIndex());
        }
    }
}
