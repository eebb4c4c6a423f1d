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
        assertEquals("Europe/Oslo", finder.findTimeZone(59.9139, 10.7522));
        assertEquals("America/Anchorage", finder.findTimeZone(61.2181, -149.9003));
    }

    @Test
    public void polygonDecidesWhereBoxesOverlap() {
        // On the Rhine, on an edge that boxes of Germany and France share; Germany's comes first,
        // but the point lies in France's shape.
        assertEquals("Europe/Paris", finder.findTimeZone(48.8, 8.0));
    }

    @Test
    public void pointInNoShapeTakesTheNearestZone() {
        // In the sea off the Inner Hebrides, on the western edge of two boxes of Scotland, which
        // the ray casting leaves out: in neither shape, so the nearest one (both at distance 0,
        // the first wins) decides.
        assertEquals("Europe/London", finder.findTimeZone(56.0, -7.0));
    }

    @Test
    public void pointOutsideAllDataGivesEmptyResult() {
        assertEquals("", finder.findTimeZone(0.0, -140.0));
    }
}
