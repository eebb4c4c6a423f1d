package com.welbelia.geo2timezone.quadtree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rectangle overlap that QuadTreeNode's rectangle query relies on. */
public class GeoRectTest {

    private static GeoRect rect(double left, double top, double right, double bottom) {
        return new GeoRect(new GeoPoint(left, top), new GeoPoint(right, bottom));
    }

    @Test
    public void overlapWithoutAContainedCorner() {
        GeoRect square = rect(0, 10, 10, 0);
        // A plus sign, and a square that overlaps only the top-right corner
        assertTrue(rect(-5, 6, 15, 4).IntersectsWith(rect(4, 15, 6, -5)));
        assertTrue(square.IntersectsWith(rect(5, 15, 15, 5)) && rect(5, 15, 15, 5).IntersectsWith(square));
        assertFalse(square.IntersectsWith(rect(11, 10, 20, 0)));
    }
}
