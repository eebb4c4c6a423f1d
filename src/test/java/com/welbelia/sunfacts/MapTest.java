/*
 * Runs the map features under Robolectric against the app's shared DataModel. start() binds a
 * store class, builds MainActivity and makes Vienna the current place. openMap() then follows the
 * intent the menu starts into a real MapActivity. Assertions read pixels of the GoogleMap
 * snapshot, at a radius from the centre toward an azimuth, and compare them with the line colours;
 * others read DataModel after clicks, long presses and seek-bar changes. The main looper is idled
 * after each step so posted work has run before checking, and the store's answer from another
 * thread is polled with awaitStore. Only withoutPlayServicesNoMap runs without
 * ShadowGoogleApiAvailability and checks that the map entry points are hidden.
 */
package com.welbelia.sunfacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import b.a.a.a.BillingStandInService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Map jobs: the map screen, the add-place map tab, and what is hidden without Play services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class MapTest {
    /**
     * ARGB colours compared exactly with snapshot pixels: RISE, NOON and SET for the three sun or
     * moon lines, NOW for the line of the chosen time, which wins where it covers another, and
     * LAND for the plain map's background.
     */
    private static final int RISE = 0xFFFF9800, SET = 0xFFD32F2F, NOON = 0xFFFFEB3B, NOW = 0xFF2196F3, LAND = 0xFFEDE7D9;
    /**
     * Both are set by start(), which every test calls first; mData is the same DataModel the
     * activities read and write.
     */
    private MainActivity mMain;
    private DataModel mData;

    /** A reverse geocoder that finds an address without a locality (open country or sea). */
    @Implements(Geocoder.class)
    public static class ShadowNoLocalityGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only coordinates are set and maxResults is ignored, so any point yields exactly one
            // address with no locality or other name parts.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /**
     * The store class must be bound before MainActivity is built, so the app asks that store from
     * its first start; Paid makes isProVersion turn true once the store answers.
     */
    private void start(Class<? extends BillingStandInService> store) {
        // With Runnable::run as executor, each AsyncTask body runs on the calling thread as soon
        // as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BillingStandIn.bind(store);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its menu and views exist on return.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mData = ((SunFactsApp) mMain.getApplication()).getData();
        Place place = new Place();
        place.setName("Vienna");
        place.setLatitude(48.2);
        place.setLongitude(16.37);
        // The time zone is filled in from the coordinates before the place becomes current.
        mData.updateTimeZone(place);
        mData.setPlace(place);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper's clock by 500 ms and runs everything due by then,
        // including delayed posts such as frame callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The store answers on a thread of the billing helper; waits (real time, 20 s at most) for its answer. */
    private static void awaitStore(java.util.function.BooleanSupplier answered) {
        // At most 1000 rounds of 20 ms, about 20 s. It does not fail on time-out, so each caller
        // asserts the condition again afterward. Every round idles the main looper so results
        // posted back from the billing thread get handled.
        for (int i = 0; i < 1000 && !answered.getAsBoolean(); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns from Robolectric's queue, so two checks of the
        // same start need two starts.
        return shadowOf(mMain.getApplication()).getNextStartedActivity();
    }

    private MapActivity openMap() {
        // Robolectric only records the intent the menu item starts; the activity is then built
        // from that intent, which also checks that MapActivity is its target.
        shadowOf(mMain).clickMenuItem(R.id.mymap);
        Intent started = nextStarted();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, started).setup().get();
        idle();
        return map;
    }

    private static GoogleMap googleMap(MapActivity map) {
        return ((MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getGoogleMap();
    }

    private static Bitmap snapshot(MapActivity map) {
        // A one-element array lets the lambda store the result. This relies on the snapshot
        // callback having run before snapshot() returns; otherwise null comes back.
        Bitmap[] shot = new Bitmap[1];
        googleMap(map).snapshot(b -> shot[0] = b);
        return shot[0];
    }

    /** The map's pixel r px from the centre toward the azimuth (r = 170 falls in the gaps of the dotted lines). */
    private static int pixel(MapActivity map, double azimuth, int r) {
        Bitmap shot = snapshot(map);
        // Azimuth is clockwise from north. Sine moves right and screen y grows downward, hence the
        // minus. For 90 the pixel is r px right of the centre on the same row; for 180 it is r px
        // below the centre.
        double a = Math.toRadians(azimuth);
        return shot.getPixel((int) Math.round(shot.getWidth() / 2.0 + r * Math.sin(a)),
                (int) Math.round(shot.getHeight() / 2.0 - r * Math.cos(a)));
    }

    /** The line toward the azimuth has the colour, unless the "now" line lies over it. */
    private static void assertLine(MapActivity map, int color, double azimuth) {
        double fromNow = Math.abs(nowAzimuth(map) - azimuth) % 360;
        assertEquals(Math.min(fromNow, 360 - fromNow) < 3 ? NOW : color, pixel(map, azimuth, 170));
    }

    private static String text(MapActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static double nowAzimuth(MapActivity map) {
        // The regex keeps the number between the last space and the trailing degree sign; a text
        // such as "Azimuth 123.4°" becomes 123.4. A text not ending that way is left whole and
        // makes parseDouble throw.
        return Double.parseDouble(text(map, R.id.NowAzimuthValue).replaceAll(".* ([0-9.]+)\u00b0", "$1"));
    }

    /** Holds a finger on the view, dx/dy px from its centre, until the long press fires. */
    private static void longPress(View view, int dx, int dy) {
        // Coordinates are in the view's own frame, offset from its centre; negative dy is above
        // the centre, which on the map is north.
        float x = view.getWidth() / 2f + dx, y = view.getHeight() / 2f + dy;
        // obtain(downTime, eventTime, action, x, y, metaState): the down comes at 0 and the up
        // 1000 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time lets the platform's long-press timeout elapse while the finger
        // is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private int localMinutes() {
        // Minutes since local midnight in the selected zone; 10:00 gives 10 × 60 + 0 = 600,
        // matching the seek bar's scale.
        Calendar t = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        return t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE);
    }

    /**
     * The map can be reached three ways: the menu item inside openMap(), the overview's button,
     * and a start page set to Map, which makes a freshly built MainActivity start MapActivity at
     * once.
     */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void mapOpensFromMenuOverviewButtonAndStartPage() {
        start(BillingStandInService.class);
        openMap();
        mMain.findViewById(R.id.OpenMapButton).performClick();
        assertEquals(MapActivity.class.getName(), nextStarted().getComponent().getClassName());
        mData.setStartPage(DataModel.StartPage.Map);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MapActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * The camera is centred on the current place, the three lines point to the day's azimuths, and
     * the slider, step buttons and event rows all move the chosen time and the now line.
     */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void mapShowsSunLinesAndFollowsTheTime() {
        start(BillingStandInService.class);
        MapActivity map = openMap();
        assertEquals(new LatLng(48.2, 16.37), googleMap(map).getCameraPosition().target);
        // Lines as long as the visible region is wide reach the map's edge (its half height is 204 px).
        assertLine(map, RISE, mData.getSunriseAzimuthValue());
        assertLine(map, NOON, mData.getSunnoonAzimuthValue());
        assertLine(map, SET, mData.getSunsetAzimuthValue());

        SeekBar bar = map.findViewById(R.id.seekBarTime);
        // The listener is called directly with fromUser true; progress is minutes of the local
        // day, so 600 is 10:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10 * 60, true);
        assertEquals(10 * 60, localMinutes());
        double at10 = nowAzimuth(map);
        assertEquals(NOW, pixel(map, at10, 170));
        // One step forward makes 601. Two steps back make 599 (09:59), one minute before the
        // slider's time.
        map.findViewById(R.id.nextTimeImageButton).performClick();
        assertEquals(10 * 60 + 1, localMinutes());
        map.findViewById(R.id.prevTimeImageButton).performClick();
        map.findViewById(R.id.prevTimeImageButton).performClick();
        assertEquals(10 * 60 - 1, localMinutes());
        // A minute earlier the azimuth is smaller, so the now line has turned back
        // counter-clockwise.
        assertTrue(nowAzimuth(map) < at10);
        assertEquals(bar.getProgress(), 10 * 60 - 1);

        // Tapping an event row sets the chosen time to that event. Times are compared in whole
        // minutes by integer division of milliseconds by 60000.
        map.findViewById(R.id.MapRiseLayout).performClick();
        assertEquals(mData.getSunrise().getTimeInMillis() / 60000, mData.getCurrentTimeUTC().getTimeInMillis() / 60000);
        assertEquals(NOW, pixel(map, mData.getSunriseAzimuthValue(), 170));
        map.findViewById(R.id.MapNoonLayout).performClick();
        assertEquals(mData.getSunNoon().getTimeInMillis() / 60000, mData.getCurrentTimeUTC().getTimeInMillis() / 60000);
        assertEquals(NOW, pixel(map, mData.getSunnoonAzimuthValue(), 170));
        map.findViewById(R.id.MapSetLayout).performClick();
        assertEquals(mData.getSunset().getTimeInMillis() / 60000, mData.getCurrentTimeUTC().getTimeInMillis() / 60000);
        assertEquals(NOW, pixel(map, mData.getSunsetAzimuthValue(), 170));
    }

    /**
     * The free version covers the moon map with an overlay. Its button shows the price formatted
     * in the default locale's currency once the store answers, and cancel takes the overlay away
     * with the sun map still shown.
     */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void moonMapNeedsTheUpgrade() {
        start(BillingStandInService.class);
        MapActivity map = openMap();
        map.findViewById(R.id.SunMoonToggle).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.FreeVersionOverlay).getVisibility());
        String priced = map.getString(R.string.upgradeNowPrice, NumberFormat.getCurrencyInstance().format(1.99));
        awaitStore(() -> priced.equals(text(map, R.id.upgradeButton)));
        assertEquals(priced, text(map, R.id.upgradeButton));
        map.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.FreeVersionOverlay).getVisibility());
        assertEquals(map.getString(R.string.sunrise), map.findViewById(R.id.MapRiseImage).getContentDescription());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void proShowsTheMoonMap() {
        // Paid turns the Pro flag on only when the store answers from its own thread, so the test
        // waits for it before opening the map.
        start(BillingStandIn.Paid.class);
        awaitStore(mData::isProVersion);
        assertTrue(mData.isProVersion());
        MapActivity map = openMap();
        map.findViewById(R.id.SunMoonToggle).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.FreeVersionOverlay).getVisibility());
        assertTrue(map.findViewById(R.id.MapRiseImage).getContentDescription().toString().startsWith("Moon"));
        // The moon's noon line points south in the northern hemisphere (about one day a month has none).
        if (mData.isMoonNoonValid()) {
            assertLine(map, NOON, 180);
        }
        if (mData.isMoonriseValid()) {
            assertLine(map, RISE, mData.getMoonriseAzimuthValue());
        }
    }

    /**
     * The star adds the current place to the favourites and a second tap removes it. The map-type
     * toggle switches between satellite and plain tiles, told apart by the LAND colour in the
     * corners.
     */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void starAndMapTypeToggle() {
        start(BillingStandInService.class);
        MapActivity map = openMap();
        int before = mData.getFavoritePlaces().size();
        map.findViewById(R.id.FavoriteStar).performClick();
        assertTrue(mData.isCurrentPlaceFavorite());
        assertEquals(before + 1, mData.getFavoritePlaces().size());
        map.findViewById(R.id.FavoriteStar).performClick();
        assertFalse(mData.isCurrentPlaceFavorite());
        assertEquals(before, mData.getFavoritePlaces().size());
        // The free version keeps at most three favourites.
        for (int i = before; i < 3; i++) {
            Place other = new Place();
            other.setLatitude(i);
            other.setLongitude(i);
            mData.addPlace(other);
        }
        map.findViewById(R.id.FavoriteStar).performClick();
        assertFalse(mData.isCurrentPlaceFavorite());
        assertEquals(3, mData.getFavoritePlaces().size());

        // The first tap shows satellite tiles, the second brings the plain map back.
        map.findViewById(R.id.MapTypeToggle).performClick();
        Bitmap satellite = snapshot(map);
        map.findViewById(R.id.MapTypeToggle).performClick();
        Bitmap plain = snapshot(map);
        int land = 0;
        // Points one pixel in from each corner of the snapshot.
        for (int[] corner : new int[][] {{1, 1}, {1, 406}, {358, 1}, {358, 406}}) {
            assertNotEquals(LAND, satellite.getPixel(corner[0], corner[1]));
            land += plain.getPixel(corner[0], corner[1]) == LAND ? 1 : 0;
        }
        // A line may run through one corner.
        assertTrue(land >= 3);
    }

    /**
     * A long press at the centre, after the camera was moved to Tokyo's coordinates, moves the
     * place there. Its zone follows the coordinates, and the no-locality geocoder leaves the
     * displayed text to the formatted coordinates.
     */
    @Test
    @Config(shadows = {ShadowGoogleApiAvailability.class, ShadowNoLocalityGeocoder.class})
    public void longPressMovesThePlace() {
        start(BillingStandInService.class);
        MapActivity map = openMap();
        GoogleMap googleMap = googleMap(map);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.68, 139.77)));
        idle();
        // Child 0 of the locationMap container is the view that takes the map's touches.
        longPress(((ViewGroup) map.findViewById(R.id.locationMap)).getChildAt(0), 0, 0);
        assertEquals(35.68, mData.getPlace().getLatitude(), 1e-9);
        assertEquals(139.77, mData.getPlace().getLongitude(), 1e-9);
        assertEquals("Asia/Tokyo", mData.getPlace().getTimezone().getID());
        assertEquals(mData.getFormattedLatLon(mData.getPlace()), text(map, R.id.selectedLocationValue));
        // The camera stays on the pressed point instead of returning to the old place.
        assertEquals(139.77, googleMap.getCameraPosition().target.longitude, 1e-9);
    }

    /**
     * A zoom made on the map is stored in DataModel. The "My location" button takes the location
     * manager's last known position, Graz, as the place and centres the camera on it.
     */
    @Test
    @Config(shadows = {ShadowGoogleApiAvailability.class, ShadowNoLocalityGeocoder.class})
    public void zoomAndMyLocationButton() {
        start(BillingStandInService.class);
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity map = openMap();
        SeekBar bar = map.findViewById(R.id.seekBarTime);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10 * 60, true);
        // The chosen time is 10:00 before the zoom, so the now line points elsewhere than due
        // south.
        googleMap(map).animateCamera(CameraUpdateFactory.zoomTo(10));
        idle();
        assertEquals(10, mData.getMapZoomLevel(), 0);
        // The noon line (due south, below the padded centre) still reaches the edge of the wider region.
        assertEquals(NOON, pixel(map, 180, 170));

        Location graz = new Location(LocationManager.GPS_PROVIDER);
        graz.setLatitude(47.07);
        graz.setLongitude(15.44);
        graz.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, graz);
        ArrayList<View> buttons = new ArrayList<>();
        // The built-in button is found by the text it carries, searched only inside the map
        // container; the first match is taken.
        map.findViewById(R.id.locationMap).findViewsWithText(buttons, "My location", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        idle();
        assertEquals(47.07, mData.getPlace().getLatitude(), 1e-9);
        assertEquals(15.44, mData.getPlace().getLongitude(), 1e-9);
        assertEquals(new LatLng(47.07, 15.44), googleMap(map).getCameraPosition().target);
    }

    /**
     * Share opens a chooser around an ACTION_SEND intent with the sun text and a picture stream.
     * The picture is a JPEG of the whole window, with the map snapshot drawn where the map view
     * lies.
     */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void shareSendsScreenWithMapSnapshot() throws Exception {
        start(BillingStandInService.class);
        MapActivity map = openMap();
        // The write permission and a public directory under external storage let the picture be
        // saved where it is read back below.
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(map).getOptionsMenu().performIdentifierAction(R.id.menu_item_share, 0);
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mData.getTweetSun(), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The first file in the public Pictures directory is taken as the saved picture.
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        Bitmap shot;
        try (FileInputStream jpeg = new FileInputStream(shots[0])) {
            shot = BitmapFactory.decodeStream(jpeg);
        }
        assertEquals(map.getWindow().getDecorView().getHeight(), shot.getHeight());
        // The map part of the picture: the snapshot's land colour, drawn at the map's place.
        int[] at = new int[2];
        map.findViewById(R.id.locationMap).getLocationOnScreen(at);
        // A point 10 px inside the map view's top-left corner in screen coordinates, which should
        // show land.
        int land = shot.getPixel(at[0] + 10, at[1] + 10);
        // 0xED and 0xE7 are LAND's red and green; the tolerance of 8 allows for JPEG compression.
        assertEquals(0xED, Color.red(land), 8);
        assertEquals(0xE7, Color.green(land), 8);
    }

    /**
     * With Play services there are three tabs, and page 1 is a map. A long press 100 px above the
     * centre selects a point north of the current place, which shows the selection row and hides
     * the hint; adding makes that point the current favourite with the same longitude and a
     * greater latitude.
     */
    @Test
    @Config(shadows = {ShadowGoogleApiAvailability.class, ShadowNoLocalityGeocoder.class})
    public void addPlaceMapTab() {
        start(BillingStandInService.class);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        assertEquals(3, add.getSupportActionBar().getTabCount());
        ViewPager pager = add.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, add.findViewById(R.id.selectedLocationLayout).getVisibility());
        longPress(((ViewGroup) add.findViewById(R.id.map)).getChildAt(0), 0, -100);
        assertEquals(View.VISIBLE, add.findViewById(R.id.selectedLocationLayout).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.tapAndHoldHintLayout).getVisibility());
        add.findViewById(R.id.addPlaceButton).performClick();
        assertTrue(add.isFinishing());
        Place added = mData.getPlace();
        assertEquals(16.37, added.getLongitude(), 1e-9);
        assertTrue(added.getLatitude() > 48.2);
        assertEquals(mData.getFormattedLatLon(added), ((TextView) add.findViewById(R.id.selectedLocationValue)).getText().toString());
        assertTrue(mData.isCurrentPlaceFavorite());
    }

    /**
     * Without the availability shadow the map menu item is hidden, the overview button is
     * INVISIBLE, and the add-place screen has only two tabs, the second being the coordinates tab
     * with its title upper-cased.
     */
    @Test
    public void withoutPlayServicesNoMap() {
        start(BillingStandInService.class);
        assertFalse(shadowOf(mMain).getOptionsMenu().findItem(R.id.mymap).isVisible());
        assertEquals(View.INVISIBLE, mMain.findViewById(R.id.OpenMapButton).getVisibility());
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        assertEquals(2, add.getSupportActionBar().getTabCount());
        assertEquals(add.getString(R.string.placeCoords).toUpperCase(Locale.getDefault()),
                add.getSupportActionBar().getTabAt(1).getText().toString());
    }

    /**
     * A time picked on the slider must survive the clock ticking on. MainActivity is paused first
     * so that its own once-a-minute update is not what runs.
     */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void aTimeChosenWithTheSliderOutlastsTheMinuteTick() {
        start(BillingStandInService.class);
        MapActivity map = openMap();
        // the main screen goes to the background behind the map, and its own clock stops
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(mMain);
        SeekBar bar = map.findViewById(R.id.seekBarTime);
        // Twelve hours from now, wrapped past midnight. Example: 20:15 is 1215, and (1215 + 720) %
        // 1440 = 495, which is 08:15.
        int chosen = (localMinutes() + 12 * 60) % (24 * 60);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, chosen, true);
        // 61 s of looper time crosses at least one minute boundary, so any minute tick due in that
        // span has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(chosen, localMinutes());
    }

    /**
     * A place named by an earlier press must not carry its name over to a later press where the
     * geocoder finds nothing. The start place sits just south of the equator so that presses above
     * and below it land on either side.
     */
    @Test
    @Config(shadows = {ShadowGoogleApiAvailability.class, PlacesTest.SydneyGeocoder.class})
    public void addPlaceMapKeepsNoNamesOfAnEarlierPress() {
        start(BillingStandInService.class);
        Place equator = new Place();
        equator.setLatitude(-0.01);
        equator.setLongitude(32.58);
        mData.updateTimeZone(equator);
        mData.setPlace(equator);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        ((ViewPager) add.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        View map = ((ViewGroup) add.findViewById(R.id.map)).getChildAt(0);
        // 100 px below the centre is south of latitude 0, where SydneyGeocoder returns an address.
        longPress(map, 0, 100);     // south of the equator, where the geocoder names the place
        assertEquals("Sydney, New South Wales", ((TextView) add.findViewById(R.id.selectedLocationValue)).getText().toString());
        longPress(map, 0, -200);    // north of it (the map has moved to the first press), where it finds nothing
        add.findViewById(R.id.addPlaceButton).performClick();
        // The added place is the second, northern point, and its name and city are empty strings
        // rather than the Sydney ones.
        assertTrue(mData.getPlace().getLatitude() > 0);
        assertEquals("", mData.getPlace().getName());
        assertEquals("", mData.getPlace().getCity());
    }
}
