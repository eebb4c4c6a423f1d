/*
 * Mutable longitude/latitude pair used as the corner type of the quadtree rectangles, with exact
 * value equality and a formatted text form.
 */
package com.welbelia.geo2timezone.quadtree;

import java.util.Locale;

public class GeoPoint {
    public double Longitude; // long,x
    public double Latitude; // lat,y

    public GeoPoint() {
    }

    public String ToString() {
        // Uses the default locale, so the decimal separator follows the device settings.
        return String.format(Locale.getDefault(), "( %f, %f )", Longitude, Latitude);
    }

    @Override
    public boolean equals(Object v) {
        if (v == null)
            return false;
        else if (!(v instanceof GeoPoint))
            return false;
        else
            try {
                GeoPoint p1 = (GeoPoint) v;
                // Coordinates are compared with == and no tolerance, so 1.0 and 1.0000001 are
                // different points.
                return Longitude == p1.Longitude && Latitude == p1.Latitude;
            } catch (ClassCastException ex) {
                return false;
            }
    }


    public GeoPoint(double longitude, double latitude) {
        Longitude = longitude;
        Latitude = latitude;
    }
}
