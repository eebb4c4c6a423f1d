/*
 * Checks GeoCoordinateFormatter's three output formats for a north-east and a south-west
 * coordinate, its in-place split into components and direction, and TimeFormatter's day-length
 * string. The en-US qualifiers fix which resource strings the direction words come from.
 */
package com.welbelia.sunfacts.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welbelia.sunfacts.R;
import com.welbelia.sunfacts.model.GeoCoordinateFormatter.Format;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class GeoCoordinateFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GeoCoordinateFormatter formatter = new GeoCoordinateFormatter(context);

    @Test
    public void formatsNorthEastPlace() {
        // The direction follows the value after one space.
        String n = " " + context.getString(R.string.north);
        String e = " " + context.getString(R.string.east);
        // 0.51 degrees is 30.6 minutes: DMS keeps 30 minutes and 0.6 × 60 = 36 seconds, MinDec
        // prints 30.600 with three decimals, and DegDec prints five.
        assertEquals("48\u00B030'36\"" + n, formatter.formatLatitude(48.51, Format.DMS));
        assertEquals("48\u00B030.600'" + n, formatter.formatLatitude(48.51, Format.MinDec));
        assertEquals("48.51000\u00B0" + n, formatter.formatLatitude(48.51, Format.DegDec));
        // 0.3725 × 60 = 22.35 minutes, and 0.35 × 60 = 21 seconds.
        assertEquals("16\u00B022'21\"" + e, formatter.formatLongitude(16.3725, Format.DMS));
        assertEquals("16\u00B022.350'" + e, formatter.formatLongitude(16.3725, Format.MinDec));
        assertEquals("16.37250\u00B0" + e, formatter.formatLongitude(16.3725, Format.DegDec));
    }

    // Magnitudes with S/W; seconds that round to 60 carry into the minutes and degrees.
    @Test
    public void formatsSouthWestPlace() {
        String s = " " + context.getString(R.string.south);
        String w = " " + context.getString(R.string.west);
        // The sign becomes the direction: 0.8688 × 60 = 52.128 minutes, and 0.128 × 60 = 7.68
        // seconds, which rounds to 08.
        assertEquals("33\u00B052'08\"" + s, formatter.formatLatitude(-33.8688, Format.DMS));
        assertEquals("33\u00B052.128'" + s, formatter.formatLatitude(-33.8688, Format.MinDec));
        assertEquals("33.86880\u00B0" + s, formatter.formatLatitude(-33.8688, Format.DegDec));
        // 0.99999 × 60 = 59.9994 minutes and 0.9994 × 60 = 59.964 seconds; these round to 60 and
        // carry to 71°00'00", while MinDec rounds 59.9994 to 59.999 with no carry.
        assertEquals("71\u00B000'00\"" + w, formatter.formatLongitude(-70.99999, Format.DMS));
        assertEquals("70\u00B059.999'" + w, formatter.formatLongitude(-70.99999, Format.MinDec));
        assertEquals("70.99999\u00B0" + w, formatter.formatLongitude(-70.99999, Format.DegDec));
    }

    // The coordinates page fetches the components and direction once and reads them after
    // each split, so the split must fill those same objects.
    @Test
    public void splitFillsSharedComponentsAndDirection() {
        // Both references are taken before any split, and the assertions read them again after
        // each split.
        Double[] components = formatter.getComponents();
        StringBuffer direction = formatter.getDirection();
        formatter.splitLatitude(-33.8688);
        assertArrayEquals(new Double[] { 33.0, 52.0, 8.0 }, components);
        assertEquals(context.getString(R.string.south), direction.toString());
        formatter.splitLongitude(-70.99999);
        assertArrayEquals(new Double[] { 71.0, 0.0, 0.0 }, components);
        assertEquals(context.getString(R.string.west), direction.toString());
    }

    // Seconds that round to 60 carry into the minutes, and minutes into the hours.
    @Test
    public void formatsDayLengthsNearAMinuteOrHour() {
        // 59.7 minutes is 59 minutes and 0.7 × 60 = 42 seconds.
        assertEquals("4h59m42s", TimeFormatter.formatDayLengthString(4 + 59.7 / 60));
        // 30 minutes 59.8 seconds: the seconds round to 60, giving 31m00s.
        assertEquals("10h31m00s", TimeFormatter.formatDayLengthString(10 + (30 + 59.8 / 60) / 60));
        // 4 hours 59 minutes 59.8 seconds carries twice, to 5h00m00s.
        assertEquals("5h00m00s", TimeFormatter.formatDayLengthString(4 + (59 + 59.8 / 60) / 60));
    }
}
