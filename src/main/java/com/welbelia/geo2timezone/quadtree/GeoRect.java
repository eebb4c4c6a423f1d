/*
 * Axis-aligned geographic rectangle given by a top-left and a bottom-right corner, where top is
 * the larger latitude and right the larger longitude. It offers inclusive containment and
 * intersection tests, plus the width and height the quadtree uses to split nodes.
 */
package com.welbelia.geo2timezone.quadtree;

public class GeoRect {
    GeoPoint TopLeft;
    GeoPoint BottomRight;
    /**
     * Set to true only by the no-argument constructor, for which Width and Height return 0.
     */
    final boolean IsEmpty;

    public GeoRect() {
        IsEmpty = true;
    }

    boolean Contains(double longitude, double latitude) {
        // Bounds are inclusive. With TopLeft (0, 10) and BottomRight (10, 0), the corner point
        // (10, 0) counts as inside.
        return (longitude >= TopLeft.Longitude) && (longitude <= BottomRight.Longitude) && (latitude >= BottomRight.Latitude) && (latitude <= TopLeft.Latitude);
    }

    double Height() {
        if (IsEmpty) return 0;
        else return (Math.abs(TopLeft.Latitude - BottomRight.Latitude));
    }

    boolean IntersectsWith(GeoRect r) {
        // All four comparisons are inclusive, so rectangles that only share an edge count as
        // intersecting.
        return r.TopLeft.Longitude <= BottomRight.Longitude && r.BottomRight.Longitude >= TopLeft.Longitude &&
                r.BottomRight.Latitude <= TopLeft.Latitude && r.TopLeft.Latitude >= BottomRight.Latitude;
    }

    double Width() {
        if (IsEmpty) return 0;
        else return (Math.abs(BottomRight.Longitude - TopLeft.Longitude));
    }

    boolean Contains(GeoRect r) {
        return (Contains(r.TopLeft) && Contains(r.BottomRight));
    }

    GeoRect(GeoPoint topLeft, GeoPoint bottomRight) {
        TopLeft = topLeft;
        BottomRight = bottomRight;
        IsEmpty = false;
    }

    boolean Contains(GeoPoint pt) {
        return pt.Longitude >= TopLeft.Longitude &&
                pt.Longitude <= BottomRight.Longitude &&
                pt.Latitude >= BottomRight.Latitude &&
                pt.Latitude <= TopLeft.Latitude;
    }
}
