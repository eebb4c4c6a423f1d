package com.welbelia.geo2timezone.quadtree;

/**
 * The outline of a time zone as stored in tz_polygons.bin.
 */
public class TimeZoneShape {
    public GeoPolygon Polygon;

    public TimeZoneShape(int shapeId, BoundingBox bbox, GeoPolygon polygon) {
        Polygon = polygon;
    }
}
