package com.welbelia.geocoordinateconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class GeoCoordinateConverterTest {

    private final GeoCoordinateConverter converter = new GeoCoordinateConverter();

    // The input hints of the coordinates page: both name a point at 40.86368 N, 73.95996 W.
    @Test
    public void hintPointBothWays() throws Exception {
        double[] expected = { 40.86368, -73.95996 };
        assertArrayEquals(expected, converter.utm2LatLon("18 T 587650 4524145"), 1e-5);
        assertArrayEquals(expected, converter.mgrs2LatLon("18TWL8765024145"), 1e-5);
        // UTM is rounded to the metre (587649.62 E, 4524144.93 N); MGRS names the 1 m square
        // that holds the point, so it truncates.
        assertEquals("18 T 587650 4524145", converter.latLon2UTM(40.86368, -73.95996));
        assertEquals("18TWL8764924144", converter.latLon2MGRS(40.86368, -73.95996));
    }

    // Band H lies south of the equator, so the northing counts from the false northing there.
    @Test
    public void southernPointBothWays() throws Exception {
        double[] expected = { -33.8688, 151.2093 };
        assertEquals("56 H 334369 6250948", converter.latLon2UTM(-33.8688, 151.2093));
        assertEquals("56HLH3436850948", converter.latLon2MGRS(-33.8688, 151.2093));
        assertArrayEquals(expected, converter.utm2LatLon("56 H 334369 6250948"), 1e-5);
        assertArrayEquals(expected, converter.mgrs2LatLon("56HLH3436850948"), 1e-5);
    }

    // DataModel shows its conversion error text on IllegalArgumentException for the polar areas.
    @Test
    public void polarLatitudesAreOutOfRange() {
        try {
            converter.latLon2UTM(84.5, 10.0);
            fail("UTM north of 84 N");
        } catch (IllegalArgumentException expected) {
        }
        try {
            converter.latLon2MGRS(-80.5, 10.0);
            fail("MGRS south of 80 S");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void malformedTextThrows() {
        String[] utm = { "18 T 587650", "18 I 587650 4524145", "61 T 587650 4524145", "abc" };
        for (String text : utm) {
            try {
                converter.utm2LatLon(text);
                fail(text);
            } catch (ParseException expected) {
            }
        }
        String[] mgrs = { "18TWL87650", "18TWL8765024145x", "abc" };
        for (String text : mgrs) {
            try {
                converter.mgrs2LatLon(text);
                fail(text);
            } catch (ParseException expected) {
            }
        }
    }
}
