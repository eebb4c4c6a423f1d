package com.welbelia.geo2timezone.quadtree;

import java.util.ArrayList;

/**
 * A closed ring of vertices; the last vertex joins the first.
 */
public class GeoPolygon {
    public ArrayList<GeoPoint> Points;

    public GeoPolygon(ArrayList<GeoPoint> points) {
        Points = points;
    }
}
