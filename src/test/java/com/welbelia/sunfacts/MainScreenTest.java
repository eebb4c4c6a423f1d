/*
 * Runs MainActivity's tabs under Robolectric as a user would and checks the shown times, dates and
 * angles against each other or against known values for Berlin, Sydney and Singapore. start binds
 * the billing service class in mBilling, builds the activity and waits until the model's Pro flag
 * matches that choice; startAtBerlin then sets Berlin as the city search would. page selects a tab
 * and returns its fragment's view, and text, minutes and degrees parse what the views show. The
 * application's DataModel outlives activity restarts within a test, which is what the restart
 * tests rely on.
 */
package com.welbelia.sunfacts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.widgets.BaseWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import b.a.a.a.BillingStandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, tried as a new user would, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The controller of the activity started last, so a test can pause, stop and destroy it before
     * starting another.
     */
    private ActivityController<MainActivity> mController;
    /**
     * The billing service class bound at each start; the default owns nothing, and a test sets
     * BillingStandIn.Paid before starting to get Pro.
     */
    private Class<? extends BillingStandInService> mBilling = BillingStandInService.class;

    @Test
    public void overviewShowsTodaysSunAndOffersTheUpgradeForTheMoon() {
        MainActivity a = startAtBerlin();
        View v = page(a, 0);
        assertEquals("Berlin", text(v, R.id.LocationText));
        // the day length shown is the time from the sunrise shown to the sunset shown
        int length = Integer.parseInt(text(v, R.id.DayLengthValue).trim().replaceAll("h (\\d\\d)m.*", "")) * 60
                + Integer.parseInt(text(v, R.id.DayLengthValue).replaceAll(".*h (\\d\\d)m.*", "$1"));
        // Sunset minus sunrise minus the shown length may be 0 or 1 minute, since each time is
        // rounded separately; for "16h 50m" the length is 16 × 60 + 50 = 1010.
        int diff = minutes(text(v, R.id.SunsetValue)) - minutes(text(v, R.id.SunriseValue)) - length;
        assertTrue(text(v, R.id.DayLengthValue), diff >= 0 && diff <= 1);
        // Sunrise must lie between north-east and south-east and sunset between south-west and
        // north-west, on any day at Berlin's latitude.
        assertTrue(degrees(text(v, R.id.SunriseAzimuthValue)) > 30 && degrees(text(v, R.id.SunriseAzimuthValue)) < 135);
        assertTrue(degrees(text(v, R.id.SunsetAzimuthValue)) > 225 && degrees(text(v, R.id.SunsetAzimuthValue)) < 330);
        // The declination stays within the axial tilt of about 23.5°, and at 52.52° N the sun
        // rises at most about 90 − 52.52 + 23.44 ≈ 60.9° high.
        assertTrue(Math.abs(degrees(text(v, R.id.textViewSunDeclinationValue))) < 23.5);
        assertTrue(Math.abs(degrees(text(v, R.id.textViewSunAltitudeValue))) < 62);
        assertTrue(((SunPathPlotView) v.findViewById(R.id.sunPath)).mBitmap != null);

        v.findViewById(R.id.sunMoonToggleButton).performClick();
        // In the free version the moon toggle shows the upgrade overlay, and cancelling hides it
        // again with the sun still shown.
        assertEquals(View.VISIBLE, v.findViewById(R.id.FreeVersionOverlay).getVisibility());
        v.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.FreeVersionOverlay).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.SunLayout).getVisibility());
    }

    @Test
    public void aFreeRestartAfterTheMoonToggleStartsOnTheSun() {
        MainActivity a = startAtBerlin();
        page(a, 0).findViewById(R.id.sunMoonToggleButton).performClick();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The activity is torn down before start builds a new one from the same model.
        mController.pause().stop().destroy();
        View v = page(start(new Intent()), 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.SunLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.MoonLayout).getVisibility());
    }

    @Test
    public void browsingTimeAndDateRecalculates() {
        MainActivity a = startAtBerlin();
        View v = page(a, 0);
        DatePickerDialog date = (DatePickerDialog) menuDialog(a, R.id.changeDate);
        assertEquals(2999, year(date.getDatePicker().getMaxDate()));
        // Months count from 0 in the date picker, so 5 is June.
        date.updateDate(2024, 5, 21);
        ok(date);
        // The expected strings assume Robolectric's default US English locale and the Berlin zone
        // set by startAtBerlin.
        assertEquals("Friday, June 21, 2024", text(v, R.id.textViewDate));
        assertEquals("4:43 AM", text(v, R.id.SunriseValue));
        assertEquals("9:33 PM", text(v, R.id.SunsetValue));
        assertTrue(text(v, R.id.DayLengthValue), text(v, R.id.DayLengthValue).startsWith("16h 50m"));

        TimePickerDialog time = (TimePickerDialog) menuDialog(a, R.id.changeTime);
        time.updateTime(13, 14);
        ok(time);
        assertEquals("1:14 PM", text(v, R.id.textViewTime));
        // At 13:14 the sun is near its daily highest point, about 90 − 52.52 + 23.44 ≈ 61°,
        // checked to within 0.5°.
        assertEquals(61.0, degrees(text(v, R.id.textViewSunAltitudeValue)), 0.5);

        SeekBar timeBar = v.findViewById(R.id.seekBarTime);
        // The time bar's progress counts minutes of the day, so 6 × 60 = 360 is 6:00 AM.
        shadowOf(timeBar).getOnSeekBarChangeListener().onProgressChanged(timeBar, 6 * 60, true);
        assertEquals("6:00 AM", text(v, R.id.textViewTime));
        View next = v.findViewById(R.id.nextTimeImageButton);
        touch(next, MotionEvent.ACTION_DOWN);
        // Holding the button for 550 ms of Robolectric time steps three minutes, more than one
        // tap; the later click on the previous button steps back one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
        touch(next, MotionEvent.ACTION_UP);
        idle();
        assertEquals("6:03 AM", text(v, R.id.textViewTime));
        v.findViewById(R.id.prevTimeImageButton).performClick();
        assertEquals("6:02 AM", text(v, R.id.textViewTime));

        SunPathPlotView plot = v.findViewById(R.id.sunPath);
        dragSun(plot, plot.getWidth() / 2f);
        // The middle of the plot is read as noon, allowed 5 minutes either way.
        assertEquals(12 * 60, minutes(text(v, R.id.textViewTime)), 5);

        SeekBar dateBar = v.findViewById(R.id.seekBarDate);
        // The date bar's progress counts days from the first of the year, so 354 is the 355th day.
        shadowOf(dateBar).getOnSeekBarChangeListener().onProgressChanged(dateBar, 354, true);
        assertEquals("Friday, December 20, 2024", text(v, R.id.textViewDate));
        touch(v.findViewById(R.id.nextDateImageButton), MotionEvent.ACTION_DOWN);
        touch(v.findViewById(R.id.nextDateImageButton), MotionEvent.ACTION_UP);
        assertEquals("Saturday, December 21, 2024", text(v, R.id.textViewDate));
        assertEquals("8:15 AM", text(v, R.id.SunriseValue));

        java.text.DateFormat today = new java.text.SimpleDateFormat("EEEE, MMMM d, yyyy", java.util.Locale.US);
        today.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        String before = today.format(new java.util.Date());
        // The Today item returns to the current date, formatted in the Berlin zone and US locale
        // as built above.
        a.onOptionsItemSelected(menu(a).findItem(R.id.menu_item_today));
        String shown = text(v, R.id.textViewDate);
        // a run across midnight in Berlin may see either day
        assertTrue(shown, shown.equals(before) || shown.equals(today.format(new java.util.Date())));
    }

    @Test
    public void sunDetailsShowTwilightsDayLengthChangesAndEclipsesAndMoonDetailsNeedTheUpgrade() {
        MainActivity a = startAtBerlin();
        DatePickerDialog date = (DatePickerDialog) menuDialog(a, R.id.changeDate);
        date.updateDate(2024, 5, 10);
        ok(date);
        View v = page(a, 1);
        assertEquals("Monday, June 10, 2024", text(v, R.id.textViewDate));
        // no astronomical night in Berlin in June; nautical and civil twilight exist
        assertEquals("-", text(v, R.id.AstronomicalTwilightDawnValue));
        assertTrue(minutes(text(v, R.id.NauticalTwilightDawnValue)) < minutes(text(v, R.id.CivilTwilightDawnValue)));
        assertTrue(minutes(text(v, R.id.CivilTwilightDuskValue)) < minutes(text(v, R.id.NauticalTwilightDuskValue)));
        // In the days after the spring equinox the day is still lengthening, so the change to the
        // day before starts with a plus sign.
        assertTrue(text(v, R.id.DetailsDayLengthDiffValue).startsWith("+"));
        assertEquals("Winter solstice", text(v, R.id.DetailsDayLengthLastSolsticeDiffLabel));
        assertEquals("Summer solstice", text(v, R.id.DetailsDayLengthNextSolsticeDiffLabel));
        assertTrue(text(v, R.id.DetailsNextSolarEclipseDate1).startsWith("Wednesday, October 2, 2024"));
        assertEquals("Annular", text(v, R.id.DetailsNextSolarEclipseType1));
        assertTrue(text(v, R.id.DetailsNextSolarEclipseDate2).startsWith("Saturday, March 29, 2025"));
        assertEquals("Partial", text(v, R.id.DetailsNextSolarEclipseType2));
        assertTrue(text(v, R.id.DetailsNextSolarEclipseDate3).startsWith("Wednesday, August 12, 2026"));
        assertEquals("Total", text(v, R.id.DetailsNextSolarEclipseType3));

        View moon = page(a, 2);
        // The moon details page shows the upgrade overlay in the free version, and back returns to
        // tab 0 without finishing.
        assertEquals(View.VISIBLE, moon.findViewById(R.id.FreeVersionOverlay).getVisibility());
        a.onBackPressed();
        assertEquals(0, a.getSupportActionBar().getSelectedTab().getPosition());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void launchHonoursStartPageAndLastTabAndAWidgetTapOpensItsPlaceAndType() throws Exception {
        MainActivity a = startAtBerlin();
        // Visiting tab 4 first shows that the Sun start page overrides the last tab shown, opening
        // tab 1 on restart.
        page(a, 4);
        data().setStartPage(DataModel.StartPage.Sun);
        mController.pause().stop().destroy();
        assertEquals(1, start(new Intent()).getSupportActionBar().getSelectedTab().getPosition());
        mController.pause().stop().destroy();

        data().setStartPage(DataModel.StartPage.LastPage);
        // With LastPage, the tab left open, here 3, is the one a restart opens.
        page(start(new Intent()), 3);
        mController.pause().stop().destroy();
        assertEquals(3, start(new Intent()).getSupportActionBar().getSelectedTab().getPosition());
        mController.pause().stop().destroy();

        // A widget-style intent with a Base64-encoded place and the sun type opens the sun tab for
        // that place.
        a = start(new Intent(Intent.ACTION_MAIN).putExtra("place", Base64.encodeObject(place("Sydney", -33.87, 151.21)))
                .putExtra("type", BaseWidgetProvider.WidgetType.SUN));
        assertEquals(1, a.getSupportActionBar().getSelectedTab().getPosition());
        assertEquals("Sydney", text(page(a, 1), R.id.LocationText));
    }

    @Test
    public void aSunriseBeforeMidnightUtcStaysOnTheShownDay() {
        startAtBerlin();
        data().setPlace(place("Sydney", -33.87, 151.21));
        // 08:00 in Sydney is still the day before in UTC; sunrise at 06:59 is 20:59 UTC the day before
        data().getCurrentDate().set(2024, Calendar.JUNE, 21, 8, 0);
        data().doCalc();
        Calendar sunrise = data().local2selectedTz(data().getSunrise());
        assertEquals(21, sunrise.get(Calendar.DAY_OF_MONTH));
        // The converted sunrise must fall within 2 minutes of 7:00 on the shown day.
        assertEquals(7 * 60, sunrise.get(Calendar.HOUR_OF_DAY) * 60 + sunrise.get(Calendar.MINUTE), 2);
    }

    @Test
    public void calendarListsSunDaysAndATapSelectsTheDay() {
        MainActivity a = startAtBerlin();
        RecyclerView list = page(a, 3).findViewById(R.id.sunMonthList);
        View row = dayRow(list);
        // Parsing alone checks that the row shows clock times; minutes throws on other text.
        minutes(text(row, R.id.mvSunrise));
        minutes(text(row, R.id.mvSunset));
        // Day cells read like "21.", so the dot is removed before parsing.
        int day = Integer.parseInt(text(row, R.id.mvDay).replace(".", ""));
        row.performClick();
        idle();
        // A tapped day jumps back to tab 0 with that day selected.
        assertEquals(0, a.getSupportActionBar().getSelectedTab().getPosition());
        assertEquals(day, data().getCurrentDate().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void calendarShowsItsLastMonth() {
        MainActivity a = startAtBerlin();
        RecyclerView list = page(a, 3).findViewById(R.id.sunMonthList);
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        idle();
        View row = list.findViewHolderForAdapterPosition(last).itemView;
        Calendar end = (Calendar) data().getCurrentDate().clone();
        // The list ends with the month 23 months after the current one, 24 months in all, and its
        // last row shows that month's last day.
        end.add(Calendar.MONTH, 23);
        assertEquals(end.getActualMaximum(Calendar.DAY_OF_MONTH) + ".", text(row, R.id.mvDay));
        minutes(text(row, R.id.mvSunrise));
    }

    @Test
    public void seasonsOfAYearChangeWithTheBarAndTheButtons() {
        MainActivity a = startAtBerlin();
        View v = page(a, 4);
        int year = data().getCurrentDate().get(Calendar.YEAR);
        assertEquals(String.valueOf(year), text(v, R.id.textViewYear));
        v.findViewById(R.id.nextYearImageButton).performClick();
        assertEquals(String.valueOf(year + 1), text(v, R.id.textViewYear));
        SeekBar bar = v.findViewById(R.id.seekBarYear);
        // The year bar's progress is the year itself, so 2030 shows "2030".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2030, true);
        assertEquals("2030", text(v, R.id.textViewYear));
        assertEquals(2030, bar.getProgress());
        // Equinox and solstice times are shown in Berlin time.
        assertEquals("March 20, 2030 - 2:52 PM", text(v, R.id.springValue));
        assertEquals("December 21, 2030 - 9:09 PM", text(v, R.id.winterValue));
        assertEquals(a.getString(R.string.spring), text(v, R.id.springLabel));
        data().setPlace(place("Sydney", -33.87, 151.21));
        // updateFields redraws the page for the new place before its text is read.
        a.updateFields();
        // South of the equator the March equinox is labelled fall, and 14:52 at UTC+1 is 13:52
        // UTC, which is 00:52 the next day at UTC+11.
        assertEquals(a.getString(R.string.fall), text(v, R.id.springLabel));
        assertEquals("March 21, 2030 - 12:52 AM", text(v, R.id.springValue));
    }

    @Test
    public void proVersionShowsTheMoonBehindTheToggles() {
        mBilling = BillingStandIn.Paid.class;
        MainActivity a = startAtBerlin();
        View v = page(a, 0);
        v.findViewById(R.id.sunMoonToggleButton).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.MoonLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.FreeVersionOverlay).getVisibility());
        assertNotEquals("-", text(v, R.id.DetailedMoonphaseValue));

        // Both the date and doCalc are set before the moon page is read so its next eclipse is
        // computed from this date.
        data().getCurrentDate().set(2025, Calendar.MARCH, 1, 12, 0);
        data().doCalc();
        View moon = page(a, 2);
        a.updateFields();
        assertTrue(text(moon, R.id.DetailsNextLunarEclipseDate1).startsWith("Friday, March 14, 2025"));
        assertEquals("Total", text(moon, R.id.DetailsNextLunarEclipseType1));

        View calendar = page(a, 3);
        RecyclerView list = calendar.findViewById(R.id.sunMonthList);
        assertTrue(dayRow(list).findViewById(R.id.mvMoonrise) != null);
        // A day without moonrise shows "-", which is replaced so the text still parses as a time.
        minutes(text(dayRow(list), R.id.mvMoonrise).replace("-", "0:00 AM"));
        calendar.findViewById(R.id.sunMoonToggleButton).performClick();
        idle();
        // Toggling the calendar switches its rows from moon to sun times; toggling back leaves two
        // item decorations on the list.
        assertTrue(dayRow(list).findViewById(R.id.mvSunrise) != null);
        calendar.findViewById(R.id.sunMoonToggleButton).performClick();
        assertEquals(2, list.getItemDecorationCount());
    }

    @Test
    public void steppingSeveralMinutesPastMidnightMovesTheDateOneDay() {
        startAtBerlin();
        data().getCurrentDate().set(2024, Calendar.JUNE, 21, 12, 0);
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // 21:58 UTC is 23:58 in Berlin at UTC+2, and adding 5 minutes gives 00:03 on the next day.
        utc.set(2024, Calendar.JUNE, 21, 21, 58);    // 23:58 in Berlin
        data().setCurrentTimeUTC(utc);
        data().addMinuteToCurrentTime(5);
        assertEquals(22, data().getCurrentDate().get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the first child that has an mvDay view, so the first row shown that is a day row.
     */
    private static View dayRow(RecyclerView list) {
        for (int i = 0; ; i++) {
            if (list.getChildAt(i).findViewById(R.id.mvDay) != null) {
                return list.getChildAt(i);
            }
        }
    }

    private static View page(MainActivity a, int idx) {
        ActionBar bar = a.getSupportActionBar();
        bar.selectTab(bar.getTabAt(idx));
        idle();
        // The tag follows the ViewPager fragment adapter's naming, "android:switcher:" plus the
        // pager id plus the tab index.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + idx).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Splits on colons and spaces: "9:33 PM" gives (9 % 12 + 12) × 60 + 33 = 1293, and "12:14 AM"
     * gives 0 × 60 + 14 = 14.
     */
    private static int minutes(String time) {
        String[] f = time.split("[: ]");
        return (Integer.parseInt(f[0]) % 12 + (f[2].equals("PM") ? 12 : 0)) * 60 + Integer.parseInt(f[1]);
    }

    private static double degrees(String s) {
        // Removes the degree sign so a value like "61.2°" parses as 61.2.
        return Double.parseDouble(s.replace("\u00b0", ""));
    }

    /**
     * Reads the year in the default time zone.
     */
    private static int year(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(java.util.Calendar.YEAR);
    }

    private static void touch(View view, int action) {
        touch(view, action, 1, 1);
    }

    /**
     * Down time and event time are both the current uptime, and meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Presses the positive button, then lets the main looper run so the chosen date or time
     * reaches the views.
     */
    private static void ok(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Menu menu(MainActivity a) {
        return shadowOf(a).getOptionsMenu();
    }

    /**
     * Selects the menu item, runs the looper so the dialog is shown, and returns the most recent
     * dialog.
     */
    private static Dialog menuDialog(MainActivity a, int itemId) {
        a.onOptionsItemSelected(menu(a).findItem(itemId));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A place as the city search builds it, with the time zone found from its coordinates. */
    private static Place place(String name, double latitude, double longitude) {
        Place p = new Place();
        p.setName(name);
        p.setLatitude(latitude);
        p.setLongitude(longitude);
        data().updateTimeZone(p);
        return p;
    }

    private static DataModel data() {
        return ((SunFactsApp) RuntimeEnvironment.getApplication()).getData();
    }

    private static void idle() {
        // Moves Robolectric's clock 50 ms and runs whatever falls due in that time, which includes
        // short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private MainActivity start(Intent intent) {
        BillingStandIn.bind(mBilling);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits while the Pro flag differs from the billing choice: true for any class other than
        // the default, false for the default; at most 1000 rounds of 20 ms.
        for (int i = 0; i < 1000 && data().isProVersion() != (mBilling != BillingStandInService.class); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000); // real time: SystemClock.sleep only moves Robolectric's clock
            idle();
        }
        return mController.get();
    }

    /**
     * First start: GPS has no fix, so the user picks "select city", and the city search sets the
     * place as CitySearchSelectorAdapter does; then the main screen comes back.
     */
    private MainActivity startAtBerlin() {
        MainActivity a = start(new Intent());
        Place p = place("Berlin", 52.52, 13.405);
        data().setPlace(p);
        // The place is both selected and added to the saved places, as a chosen city is.
        data().addPlace(p);
        // Pausing and resuming stands for coming back from the city search, so the screen shows
        // Berlin.
        mController.pause().resume();
        idle();
        return a;
    }

    @Test
    public void draggingTheSunToTheMiddleOfAWidePlotGivesNoon() {
        MainActivity a = startAtBerlin();
        View v = page(a, 0);
        SunPathPlotView plot = v.findViewById(R.id.sunPath);
        // 1000 px do not divide the day's 86400 s evenly
        plot.layout(0, 0, 1000, plot.getHeight());
        // 500 of 1000 px is half the day, 43200 s, exactly 12:00 PM.
        dragSun(plot, 500);
        assertEquals("12:00 PM", text(v, R.id.textViewTime));
    }

    @Test
    public void releasingTheSunBeyondThePlotsEdgeLetsThePagesSwipeAgain() {
        MainActivity a = startAtBerlin();
        View v = page(a, 0);
        SunPathPlotView plot = v.findViewById(R.id.sunPath);
        dragSun(plot, plot.getWidth() + 40);
        // Paging must be enabled again after the release, read from the pager's isPagingEnabled
        // field by reflection.
        assertTrue(org.robolectric.util.ReflectionHelpers.<Boolean>getField(a.findViewById(R.id.pager), "isPagingEnabled"));
    }

    @Test
    public void draggingTheSunInTheTropicsFollowsThePlotsDirection() {
        MainActivity a = startAtBerlin();
        View v = page(a, 0);
        // in June the sun culminates in the north at Singapore, so the plot runs right to left
        data().setPlace(place("Singapore", 1.29, 103.85));
        data().getCurrentDate().set(2024, Calendar.JUNE, 21, 12, 0);
        data().doCalc();
        a.updateFields();
        SunPathPlotView plot = v.findViewById(R.id.sunPath);
        dragSun(plot, plot.getWidth() / 4f);
        // With the plot running right to left, a quarter of the width from the left is three
        // quarters of the day from the right edge, 0.75 × 24 h = 18:00, within 5 minutes.
        assertEquals(18 * 60, minutes(text(v, R.id.textViewTime)), 5);
    }

    // Draws the sun plot, then drags its sun to x and lets go.
    private static void dragSun(SunPathPlotView plot, float x) {
        // Drawing once fills mLastX and mLastY with the sun's drawn position, so the touch starts
        // on the sun itself.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(plot, MotionEvent.ACTION_DOWN, plot.mLastX, plot.mLastY);
        touch(plot, MotionEvent.ACTION_MOVE, x, plot.mLastY);
        touch(plot, MotionEvent.ACTION_UP, x, plot.mLastY);
    }
}
