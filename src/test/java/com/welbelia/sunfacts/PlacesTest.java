/*
 * Drives the places screens under Robolectric against the one DataModel the application holds:
 * searching the city and airport databases, adding places by typed coordinates in five formats,
 * the favourites list, editing a place, picking time zones, and following GPS positions. Before
 * each test the free store is bound and storage statistics are registered so the databases can be
 * copied out. start() builds an activity and idles the main looper for 300 ms. Work on other
 * threads is polled by waitFor, which idles between tries, and searchesDone waits for queued
 * AsyncTask work. Positions come from the shadowed LocationManager, seeded by gps() and fix(), and
 * place names from SydneyGeocoder where a test configures it.
 */
package com.welbelia.sunfacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.GeoCoordinateFormatter.Format;
import com.welbelia.sunfacts.model.LocationSource;
import com.welbelia.sunfacts.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import b.a.a.a.BillingStandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The places jobs: search, add by coordinates, favourites, edit, time zones and the GPS position. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /**
     * The DataModel is fetched from this application on each data() call, so every test sees the
     * state its activities change.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, so it keeps counting across the tests of one run; the elapsed times it produces only
     * need to grow.
     */
    private static long fixes;

    @Before
    public void device() {
        // Runs before each test, so every test starts with the free store unless it binds Paid
        // itself, as proPlacesShowMoonValues does.
        BillingStandIn.bind(BillingStandInService.class);
        // free storage for the city and airport databases the search copies out of the assets
        ShadowStatFs.registerStats(app.getDatabasePath("city.db").getParentFile(), 100000, 100000, 100000);
    }

    /**
     * Each text typed into the search box starts a search off the main thread, so every result is
     * awaited with waitFor. Tapping a row makes it the current place and a favourite and closes
     * the screen; a second search adds an airport as a second favourite.
     */
    @Test
    public void searchMakesTappedCityOrAirportCurrentAndFavourite() throws Exception {
        AddPlaceActivity activity = start(AddPlaceActivity.class, null);
        TextView search = activity.findViewById(R.id.searchString);
        RecyclerView results = activity.findViewById(R.id.resultList);
        search.setText("Mumba");
        // "Mumba" matches more than one city; the test waits for the second row so that both rows
        // are bound.
        waitFor(() -> "Navi Mumbai".equals(rowText(results, 1, R.id.textLine1)));
        assertEquals("Mumbai", rowText(results, 0, R.id.textLine1));
        // A single letter yields no rows and a count of "0 results".
        search.setText("M");
        waitFor(() -> "0 results".equals(text(activity, R.id.resultCount)));
        assertEquals(0, results.getAdapter().getItemCount());

        search.setText("SYD");      // an IATA code: the airport comes ahead of the city
        waitFor(() -> "Sydney".equals(rowText(results, 1, R.id.textLine1)));
        assertEquals("SYD / YSSY", rowText(results, 0, R.id.textLine1));
        search.setText("KJF");      // an ICAO code
        waitFor(() -> "JFK / KJFK".equals(rowText(results, 0, R.id.textLine1)));
        search.setText("Oslo");     // places of the whole world
        waitFor(() -> "Norway".equals(rowText(results, 0, R.id.textLine2)));
        assertEquals("Oslo", rowText(results, 0, R.id.textLine1));
        search.setText("OSL");
        waitFor(() -> "OSL / ENGM".equals(rowText(results, 0, R.id.textLine1)));
        assertEquals("Oslo Gardermoen Airport, Oslo, Norway", rowText(results, 0, R.id.textLine2));
        search.setText("Springfield");  // same-named US cities show their states
        waitFor(() -> "Missouri, United States".equals(rowText(results, 0, R.id.textLine2)));
        assertEquals("Massachusetts, United States", rowText(results, 1, R.id.textLine2));
        search.setText("Santi");
        waitFor(() -> "Santiago".equals(rowText(results, 0, R.id.textLine1)));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();

        Place place = data().getPlace();
        assertEquals("Santiago", place.getName());
        // Coordinates are checked to 0.001 degrees.
        assertEquals(-33.457, place.getLatitude(), 0.001);
        assertEquals(-70.648, place.getLongitude(), 0.001);
        assertEquals("America/Santiago", place.getTimezoneId());
        assertEquals("Santiago", data().getFavoritePlaces().get(0).getName());
        assertTrue(activity.isFinishing());

        // A new AddPlaceActivity is built, since the first one finished after the tap.
        AddPlaceActivity again = start(AddPlaceActivity.class, null);
        RecyclerView airports = again.findViewById(R.id.resultList);
        ((TextView) again.findViewById(R.id.searchString)).setText("GRU");
        waitFor(() -> "GRU / SBGR".equals(rowText(airports, 0, R.id.textLine1)));
        airports.findViewHolderForAdapterPosition(0).itemView.performClick();
        // An airport row stores the airport's full name as the place name, while the list row
        // shows its codes.
        assertEquals("Guarulhos - Governador Andr\u00e9 Franco Montoro International Airport", data().getPlace().getName());
        assertEquals(-46.473, data().getPlace().getLongitude(), 0.001);
        assertEquals("America/Sao_Paulo", data().getPlace().getTimezoneId());
        assertEquals(2, data().getFavoritePlaces().size());
    }

    /**
     * Places are added by coordinates in each format the setting offers; every add creates a named
     * favourite whose zone follows the coordinates. An unreadable UTM value shows an error and
     * adds nothing.
     */
    @Test
    public void coordinatesInEachFormatAddANamedPlace() {
        start(MainActivity.class, null);
        AddPlaceActivity activity = coordinates(Format.DegDec);
        // In the decimal-degrees format the magnitude and the direction letter are separate
        // fields; S and W make the values negative, -34.6037 and -58.3816.
        type(activity, R.id.latitudeDegreesEntryDegDec, "34.6037");
        type(activity, R.id.latitudeDirectionEntryDegDec, "S");
        type(activity, R.id.longitudeDegreesEntryDegDec, "58.3816");
        type(activity, R.id.longitudeDirectionEntryDegDec, "W");
        assertAdded(activity, "Obelisco", -34.6037, -58.3816);
        assertEquals("America/Argentina/Buenos_Aires", data().getPlace().getTimezoneId());

        // The decimal-minutes fields come filled with the current place, south and west of 0.
        activity = coordinates(Format.MinDec);
        // 0.6037° × 60 = 36.222 minutes, shown for the current latitude of 34° 36.222' S.
        assertEquals("36.222", text(activity, R.id.latitudeMinutesEntryMinDec));
        assertEquals("W", text(activity, R.id.longitudeDirectionEntryMinDec));
        // The filled-in fields are kept unchanged, so a second favourite lands on the same
        // coordinates under another name.
        assertAdded(activity, "Plaza", -34.6037, -58.3816);

        activity = coordinates(Format.DMS);
        // 48° 30' 36" is 48 + 30/60 + 36/3600 = 48.51, and 7° 45' 0" is 7.75.
        type(activity, R.id.latitudeDegreesEntry, "48");
        type(activity, R.id.latitudeMinutesEntry, "30");
        type(activity, R.id.latitudeSecondsEntry, "36");
        type(activity, R.id.latitudeDirectionEntry, "N");
        type(activity, R.id.longitudeDegreesEntry, "7");
        type(activity, R.id.longitudeMinutesEntry, "45");
        type(activity, R.id.longitudeSecondsEntry, "0");
        type(activity, R.id.longitudeDirectionEntry, "E");
        assertAdded(activity, "Cathedral", 48.51, 7.75);
        assertEquals("Europe/Paris", data().getPlace().getTimezoneId());

        activity = coordinates(Format.UTM);
        // The UTM value and the MGRS value below describe the same point, and both must decode to
        // it within 0.001°.
        type(activity, R.id.geoCoordUTMMGRSValue, "18 T 587650 4524145");
        assertAdded(activity, "Bronx", 40.8637, -73.9600);

        activity = coordinates(Format.MGRS);
        type(activity, R.id.geoCoordUTMMGRSValue, "18TWL8765024145");
        assertAdded(activity, "Bronx MGRS", 40.8637, -73.9600);

        // A northing cut short cannot be read: the hint shows the format error, the favourites
        // stay at the five added above, and the screen stays open.
        type(activity = coordinates(Format.UTM), R.id.geoCoordUTMMGRSValue, "18 T 5876");
        type(activity, R.id.placeNameEntry, "Nowhere");
        activity.findViewById(R.id.addPlaceButton).performClick();
        assertEquals(app.getString(R.string.geoCoordFormatError), text(activity, R.id.geoCoordHint));
        assertEquals(5, data().getFavoritePlaces().size());
        assertFalse(activity.isFinishing());
    }

    /**
     * Favourites added straight into DataModel appear in the places tab with sunrise and sunset
     * but no moon values in the free version. A fourth add is refused with an offer to upgrade; a
     * row can be removed by long press, and tapping a row makes it the current place.
     */
    @Test
    public void placesTabListsFavouritesToOpenRemoveAndLimit() {
        MainActivity activity = start(MainActivity.class, null);
        favourite("Berlin", 52.52, 13.405);
        favourite("Sydney", -33.8688, 151.2093);
        favourite("Tokyo", 35.6762, 139.6503);
        shadowOf(activity).clickMenuItem(R.id.myplaces);
        idle();
        RecyclerView list = activity.findViewById(R.id.favoritiesEntryList);
        assertEquals("Berlin", rowText(list, 0, R.id.textLine1));
        // Two digits somewhere in the value, and an up arrow for sunrise or a down arrow for
        // sunset at the end.
        assertTrue(rowText(list, 0, R.id.FavItemSunriseValue).matches(".*\\d\\d.*\u2191"));
        assertTrue(rowText(list, 0, R.id.FavItemSunsetValue).matches(".*\\d\\d.*\u2193"));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.favItemMoonValues).getVisibility());

        // The free version keeps 3 places and offers the upgrade for a fourth.
        activity.findViewById(R.id.addButton).performClick();
        // The limit dialog's positive button leads to UpgradeActivity.
        AlertDialog limit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.placesLimit), shadowOf(limit).getMessage().toString());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Removing row 1 (Sydney) leaves two rows, and Tokyo moves up to row 1.
        longPressMenu(activity, list, 1, R.id.removePlace);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Tokyo", rowText(list, 1, R.id.textLine1));

        row(list, 1).performClick();
        idle();
        assertEquals("Tokyo", data().getPlace().getName());
        // A tapped favourite switches the location source to places and returns to tab 0, whose
        // location text shows the place.
        assertEquals(LocationSource.LOCATION_PLACES, data().getCurrentLocationSource());
        assertEquals(0, activity.getSupportActionBar().getSelectedTab().getPosition());
        assertEquals("Tokyo", text(activity, R.id.LocationText));
    }

    /**
     * With Paid bound before the activity is built, the favourites rows show moon values ending in
     * an up or down arrow.
     */
    @Test
    public void proPlacesShowMoonValues() throws Exception {
        BillingStandIn.bind(BillingStandIn.Paid.class);
        MainActivity activity = start(MainActivity.class, null);
        waitFor(() -> data().isProVersion());   // the app finds the purchase on a thread of its own
        favourite("Berlin", 52.52, 13.405);
        shadowOf(activity).clickMenuItem(R.id.myplaces);
        idle();
        RecyclerView list = activity.findViewById(R.id.favoritiesEntryList);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.favItemMoonValues).getVisibility());
        assertTrue(rowText(list, 0, R.id.FavItemMoonriseValue).matches(".*[\u2191\u2193]"));
    }

    /**
     * The editor shows name, city with country, coordinates and zone name. A new name and a zone
     * picked in SelectTimezoneActivity are kept across pause and resume, and going back saves both
     * to the favourite.
     */
    @Test
    public void editFavouriteRenamesItAndPicksItsTimeZone() {
        MainActivity main = start(MainActivity.class, null);
        favourite("Berlin", 52.52, 13.405);
        favourite("Tokyo", 35.6762, 139.6503);
        shadowOf(main).clickMenuItem(R.id.myplaces);
        idle();
        longPressMenu(main, main.findViewById(R.id.favoritiesEntryList), 0, R.id.editPlace);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The controller is kept so the editor can be paused and resumed after the zone screen
        // finishes.
        ActivityController<EditPlaceActivity> editor = Robolectric.buildActivity(EditPlaceActivity.class, edit).setup();
        EditPlaceActivity activity = editor.get();
        assertEquals("Berlin", text(activity, R.id.PlaceNameValue));
        // place() sets the country Germany only for Berlin, which yields "Berlin, Germany" here.
        assertEquals("Berlin, Germany", text(activity, R.id.PlaceText));
        assertEquals(data().getFormattedLatLon(data().getFavoritePlaces().get(0)), text(activity, R.id.PlaceCoordinates));
        assertTrue(text(activity, R.id.PlaceCoordinates).contains("52"));
        assertEquals("Central European Standard Time", text(activity, R.id.PlaceTimezone));

        type(activity, R.id.PlaceNameValue, "Zoo");
        activity.findViewById(R.id.editTimezoneButton).performClick();
        SelectTimezoneActivity select = start(SelectTimezoneActivity.class, shadowOf(activity).getNextStartedActivity());
        pickZone(select, "Asia/Kolkata", "Kolkata", "UTC+05:30");
        editor.pause().resume();
        assertEquals("India Standard Time", text(activity, R.id.PlaceTimezone));
        assertEquals("Zoo", text(activity, R.id.PlaceNameValue));

        // After saving, the edited place is found at index 1 and Tokyo at index 0.
        activity.onBackPressed();
        assertEquals("Tokyo", data().getFavoritePlaces().get(0).getName());
        assertEquals("Zoo", data().getFavoritePlaces().get(1).getName());
        assertEquals("Asia/Kolkata", data().getFavoritePlaces().get(1).getTimezoneId());
    }

    /**
     * The change-zone menu opens the zone list with the place's own zone marked. A zone picked
     * there becomes the place's zone and is kept when a later GPS position moves the place.
     */
    @Test
    public void menuSetsTheCurrentPlacesTimeZoneAsTheUsersChoice() {
        // The last known position and the one simulated below are both Berlin; the zone check
        // comes only after the simulated position has reached the app.
        LocationManager locations = gps(fix(52.52, 13.405, 1000));
        MainActivity main = start(MainActivity.class, null);
        shadowOf(locations).simulateLocation(fix(52.52, 13.405, 1000));
        idle();
        assertEquals("Europe/Berlin", data().getPlace().getTimezoneId());

        shadowOf(main).clickMenuItem(R.id.changeTZ);
        SelectTimezoneActivity select = start(SelectTimezoneActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = select.findViewById(R.id.entryList);
        View current = row(list, zoneRow(list, "Europe/Berlin"));
        // The row of the current zone has a light-grey background.
        assertEquals(Color.LTGRAY, ((ColorDrawable) current.getBackground()).getColor());   // the place's zone
        pickZone(select, "Asia/Tokyo", "Tokyo", "UTC+09:00");
        assertEquals("Asia/Tokyo", data().getPlace().getTimezoneId());

        // The user's choice stays when the next fix comes in.
        shadowOf(locations).simulateLocation(fix(52.53, 13.41, 1000));
        idle();
        assertEquals(52.53, data().getPlace().getLatitude(), 1e-6);
        assertEquals("Asia/Tokyo", data().getPlace().getTimezoneId());
    }

    /**
     * The GPS position is used from the start and named by the geocoder. The menu item brings the
     * position back after a favourite was picked, and the overview's button does the same; a
     * position with no zone data keeps the old zone.
     */
    @Test
    @Config(shadows = PlacesTest.SydneyGeocoder.class)
    public void gpsPositionOnStartFromMenuAndFromOverviewButton() throws Exception {
        LocationManager locations = gps(fix(-33.8688, 151.2093, 10));
        MainActivity activity = start(MainActivity.class, null);
        // The name comes from SydneyGeocoder, since the start position lies south of the equator.
        waitFor(() -> "Sydney".equals(data().getPlace().getName()));
        assertEquals(-33.8688, data().getPlace().getLatitude(), 1e-6);
        shadowOf(locations).simulateLocation(fix(-33.8688, 151.2093, 10));
        idle();
        assertEquals("Australia/Sydney", data().getPlace().getTimezoneId());

        // After picking a favourite, the menu item brings the GPS position back.
        favourite("Berlin", 52.52, 13.405);
        shadowOf(activity).clickMenuItem(R.id.myplaces);
        idle();
        // Tapping the Berlin favourite switches away from GPS, so the menu item below has
        // something to undo.
        row(activity.findViewById(R.id.favoritiesEntryList), 0).performClick();
        idle();
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.6762, 139.6503, 1000));
        shadowOf(activity).clickMenuItem(R.id.updateGPSPosition);
        // The menu item takes the last known Tokyo position at once, before any new position
        // arrives.
        assertEquals(LocationSource.GPS_RECEIVER, data().getCurrentLocationSource());
        assertEquals(35.6762, data().getPlace().getLatitude(), 1e-6);
        shadowOf(locations).simulateLocation(fix(35.6762, 139.6503, 1000));
        idle();
        assertEquals("Asia/Tokyo", data().getPlace().getTimezoneId());
        // A fix outside all time-zone data keeps the zone.
        shadowOf(locations).simulateLocation(fix(1.0, -140.0, 10));
        idle();
        assertEquals(1.0, data().getPlace().getLatitude(), 1e-6);
        assertEquals("Asia/Tokyo", data().getPlace().getTimezoneId());

        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-33.8688, 151.2093, 10));
        activity.findViewById(R.id.GPSUpdateButton).performClick();
        waitFor(() -> "Sydney".equals(data().getPlace().getName()));
        assertEquals(151.2093, data().getPlace().getLongitude(), 1e-6);
    }

    /**
     * Without the location permission a dialog asks for it and offers city selection instead;
     * denying the request opens AddPlaceActivity and makes the city selector the source. With
     * permission but location off, the menu shows a dialog whose positive button opens the
     * location settings.
     */
    @Test
    public void gpsWithoutPermissionOffersCitiesAndWithProvidersOffTheSettings() {
        MainActivity activity = start(MainActivity.class, null);
        android.support.v7.app.AlertDialog ask = null;
        // Of the shown dialogs, the last support-library AlertDialog is kept; the platform
        // AlertDialogs in the list are skipped.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.support.v7.app.AlertDialog) {
                ask = (android.support.v7.app.AlertDialog) dialog;
            }
        }
        assertEquals(app.getString(R.string.needLocationMessage), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.selectCity), ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight to the activity with the request code DataModel uses,
        // as the system would after the user refuses.
        activity.onRequestPermissionsResult(DataModel.PERMISSION_REQUEST_LOCATION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(AddPlaceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LocationSource.CITY_SELECTOR, data().getCurrentLocationSource());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        shadowOf(activity).clickMenuItem(R.id.updateGPSPosition);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.GPSreceiverOFF), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** A geocoder that names places south of the equator "Sydney" and knows nothing north of it. */
    @Implements(Geocoder.class)
    public static class SydneyGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitude 0 and above give an empty list, so the app gets no address there.
            List<Address> addresses = new ArrayList<>();
            if (latitude < 0) {
                Address address = new Address(Locale.US);
                address.setLocality("Sydney");
                address.setAdminArea("New South Wales");
                address.setCountryName("Australia");
                addresses.add(address);
            }
            return addresses;
        }
    }

    private DataModel data() {
        return ((SunFactsApp) app).getData();
    }

    /**
     * The format is set before the activity is built, so it shows the fields of that format.
     */
    private AddPlaceActivity coordinates(Format format) {
        data().setGeoCoordFormat(format);
        return start(AddPlaceActivity.class, null);
    }

    /**
     * Types the name, taps add and checks that the screen closed, the current place has that name
     * and lies within 0.001° of the coordinates, and exactly one favourite was added.
     */
    private void assertAdded(AddPlaceActivity activity, String name, double latitude, double longitude) {
        int count = data().getFavoritePlaces().size();
        type(activity, R.id.placeNameEntry, name);
        activity.findViewById(R.id.addPlaceButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(name, data().getPlace().getName());
        assertEquals(latitude, data().getPlace().getLatitude(), 1e-3);
        assertEquals(longitude, data().getPlace().getLongitude(), 1e-3);
        assertEquals(count + 1, data().getFavoritePlaces().size());
    }

    /**
     * Name and city are both the given text, with the country set only for Berlin. The zone comes
     * from the coordinates, as the app's own flow would set it.
     */
    private Place place(String city, double latitude, double longitude) {
        Place place = new Place();
        place.setName(city);
        place.setCity(city);
        place.setCountry(city.equals("Berlin") ? "Germany" : "");
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        data().updateTimeZone(place);
        return place;
    }

    /**
     * Adds straight to DataModel, without any screen; a list opened afterward shows it.
     */
    private void favourite(String city, double latitude, double longitude) {
        data().addPlace(place(city, latitude, longitude));
    }

    /** A device that lets the app use its location, with GPS on and a last known position. */
    private LocationManager gps(Location lastKnown) {
        // Both permissions are granted and the GPS provider is turned on before any activity is
        // built, so the app finds location available at its start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
        return locations;
    }

    /**
     * Accuracy is in metres, and the time is now, so the position is not stale. The elapsed time
     * grows 61 s per call: the first position gets 61 s, the second 122 s.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(++fixes * 61_000_000_000L);  // the app asks for a fix a minute at most
        return location;
    }

    private static void longPressMenu(Activity activity, RecyclerView list, int position, int itemId) {
        // The long click registers the row for its context menu. Robolectric shows no menu, so the
        // chosen item is then delivered to the activity directly with only its id.
        row(list, position).performLongClick();
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId));
    }

    private static int zoneRow(RecyclerView list, String zoneId) {
        // The list's adapter positions follow the zone index of TimeZones, so the index is also
        // the row position.
        int position = com.welbelia.lunasolcallibrary.timezones.TimeZones.getTzIdx(zoneId);
        list.scrollToPosition(position);
        // Scrolling only takes effect at the next layout; idling lets it happen so the row's
        // holder exists.
        idle();
        return position;
    }

    /**
     * Checks the row's city and UTC offset before tapping it, and that the zone screen closes
     * after the pick.
     */
    private static void pickZone(SelectTimezoneActivity select, String zoneId, String city, String offset) {
        RecyclerView list = select.findViewById(R.id.entryList);
        int position = zoneRow(list, zoneId);
        assertEquals(city, rowText(list, position, R.id.textLine1));
        assertEquals(offset, rowText(list, position, R.id.textLine2));
        row(list, position).performClick();
        assertTrue(select.isFinishing());
    }

    /**
     * A null intent gives the activity Robolectric's default intent.
     */
    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // 300 ms of main-looper time runs posts and frames due by then, including the list layouts
        // that bind rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Real time is needed because searches and the store run on other threads: at most 400 rounds
     * of 50 ms, about 20 s, each idling the main looper. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // AsyncTask.execute runs the searches one after another, so this waits for those started so far.
    private static void searchesDone() throws InterruptedException {
        // The latch's task goes into the same serial queue, so it can only count down after every
        // earlier task has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * setText notifies the view's text watchers; in the search box this starts a new search.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // An unbound row gives null. The waitFor conditions therefore call equals on the literal,
        // so a missing row counts as not yet there.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Tapping a row after the list learned of new data but before it was laid out again does
     * nothing: the places tab stays selected at position 5 instead of switching to 0 as a counted
     * tap does.
     */
    @Test
    public void aTapWhileTheListUpdatesIsIgnored() {
        MainActivity activity = start(MainActivity.class, null);
        favourite("Berlin", 52.52, 13.405);
        favourite("Tokyo", 35.6762, 139.6503);
        shadowOf(activity).clickMenuItem(R.id.myplaces);
        idle();
        RecyclerView list = activity.findViewById(R.id.favoritiesEntryList);
        View tokyo = row(list, 1);
        // the list hears of new data, and lays its rows out again on the next frame
        activity.updateFields();
        tokyo.performClick();
        idle();
        assertEquals(5, activity.getSupportActionBar().getSelectedTab().getPosition());
    }

    /**
     * After the next search finished but before its results reached the list, tapping the shown
     * row still adds the city it shows, Mumbai, and not a result of the new search.
     */
    @Test
    public void rowTappedWhileTheNextSearchRunsAddsTheShownCity() throws Exception {
        AddPlaceActivity activity = start(AddPlaceActivity.class, null);
        RecyclerView results = activity.findViewById(R.id.resultList);
        type(activity, R.id.searchString, "Mumba");
        waitFor(() -> "Mumbai".equals(rowText(results, 0, R.id.textLine1)));
        type(activity, R.id.searchString, "Oslo");
        searchesDone();     // the search for the new text has run on its thread; the list still shows Mumbai
        row(results, 0).performClick();
        assertEquals("Mumbai", data().getPlace().getName());
    }

    /**
     * Once new results are in the adapter but the list has not been laid out again, a tap on an
     * old row does nothing and the screen stays open. After the frame is released, the new results
     * show.
     */
    @Test
    public void rowTappedBeforeNewResultsAreLaidOutIsIgnored() throws Exception {
        AddPlaceActivity activity = start(AddPlaceActivity.class, null);
        RecyclerView results = activity.findViewById(R.id.resultList);
        type(activity, R.id.searchString, "Mumba");
        waitFor(() -> "Mumbai".equals(rowText(results, 0, R.id.textLine1)));
        View mumbai = row(results, 0);
        type(activity, R.id.searchString, "Oslo");
        searchesDone();
        ShadowChoreographer.setPaused(true);        // the next frame, which lays the list out anew, waits
        // Runs the main-looper work already due, which hands the Oslo results to the list without
        // drawing a frame.
        shadowOf(Looper.getMainLooper()).idle();    // the new results reach the list
        mumbai.performClick();
        assertFalse(activity.isFinishing());
        ShadowChoreographer.setPaused(false);
        waitFor(() -> "Oslo".equals(rowText(results, 0, R.id.textLine1)));
    }

    /** A toast as on a device: it can only be made on a thread with a looper. */
    @Implements(Toast.class)
    public static class LooperToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Looper.myLooper() is null on a thread that never prepared a looper, as on the
            // search's background thread; this throws there as a device would.
            if (Looper.myLooper() == null) {
                throw new RuntimeException("Can't toast on a thread that has not called Looper.prepare()");
            }
            // On a thread with a looper the ordinary Robolectric toast is made and recorded.
            return ShadowToast.makeText(context, text, duration);
        }
    }

    /**
     * With no free storage the cities database cannot be created. A toast says so when the screen
     * opens, searches find nothing, and after stop and restart the toast comes again; LooperToast
     * makes a toast from a thread without a looper throw, as on a device.
     */
    @Test
    @Config(shadows = PlacesTest.LooperToast.class)
    public void searchOnAFullDeviceTellsTheDatabaseFailedAlsoAfterARestart() throws Exception {
        // Total blocks stay 100000 while free and available blocks are 0.
        ShadowStatFs.registerStats(app.getDatabasePath("city.db").getParentFile(), 100000, 0, 0);   // no free storage
        ActivityController<AddPlaceActivity> controller = Robolectric.buildActivity(AddPlaceActivity.class).setup();
        assertTrue(ShadowToast.showedToast("Failed to create cities database"));
        type(controller.get(), R.id.searchString, "Oslo");
        // The search still completes with a count of "0 results" instead of failing.
        waitFor(() -> "0 results".equals(text(controller.get(), R.id.resultCount)));
        // Clears the recorded toasts so the wait below can only pass on a toast shown after the
        // restart.
        ShadowToast.reset();
        controller.pause().stop().restart().resume();   // the search runs again and opens the databases anew
        waitFor(() -> ShadowToast.showedToast("Failed to create cities database"));
    }
}
