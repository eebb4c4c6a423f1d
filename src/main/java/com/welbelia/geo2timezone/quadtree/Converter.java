package com.welbelia.geo2timezone.quadtree;

/**
 * Converts the unsigned projection units of the data files to degrees. A unit is a millionth of
 * a degree, counted from longitude -180 and latitude -90.
 */
public class Converter {
    private static final double UNITS_PER_DEGREE = 1e6;

    public static double Pu2Geox(long x) {
        return x / UNITS_PER_DEGREE - 180.0;
    }

    public static double Pu2Geoy(long y) {
        return y / UNITS_PER_DEGREE - 90.0;
    }
}
