package com.welbelia.geo2timezone.timezonefinder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TimeZoneFinder as DataModel.init() makes it, on the shipped quadtree.bin, tz_polygons.bin and tzIDs.bin. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneFinderTest {
    private final TimeZoneFinder finder =
            new TimeZoneFinder(RuntimeEnvironment.getApplication().getApplicationContext());

    @Test
    public void pointsInDifferentZones() {
        assertEquals("Europe/Berlin", finder.findTimeZone(52.52, 13.405));
        assertEquals("America/New_York", finder.findTimeZone(40.7128, -74.006));
        assertEquals("Australia/Sydney", finder.findTimeZone(-33.8688, 151.2093));
        assertEquals("America/Argentina/Buenos_Aires", finder.findTimeZone(-34.6037, -58.3816));
        assertEquals("Asia/Tokyo", finder.findTimeZone(35.6762, 139.6503));
    }

    @Test
    public void polygonDecidesWhereBoxesOverlap() {
        // Strasbourg and Freiburg lie in the boxes of both France and Germany.
        assertEquals("Europe/Paris", finder.findTimeZone(48.5734, 7.7521));
        assertEquals("Europe/Berlin", finder.findTimeZone(47.999, 7.8421));
    }

    @Test
    public void pointInNoShapeTakesTheNearestZone() {
        // In the Channel, inside the boxes of England and France but in neither shape; the English
        // coast is nearer.
        assertEquals("Europe/London", finder.findTimeZone(50.3, -1.0));
    }

    @Test
    public void pointOutsideAllDataGivesEmptyResult() {
        assertEquals("", finder.findTimeZone(0.0, -140.0));
    }
}
