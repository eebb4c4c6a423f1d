package com.welbelia.geocoordinateconverter;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mil.nga.grid.Hemisphere;
import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;
import mil.nga.mgrs.gzd.GridZones;
import mil.nga.mgrs.utm.UTM;

/**
 * Converts WGS84 latitude/longitude to and from UTM text ("18 T 587650 4524145": zone, latitude
 * band, easting and northing in metres) and MGRS text ("18TWL8765024145", 1 m precision).
 */
public class GeoCoordinateConverter {

	private static final Pattern UTM_PATTERN = Pattern.compile("^\\s*(\\d{1,2})\\s*([C-HJ-NP-X])\\s+(\\d+(?:\\.\\d*)?)\\s+(\\d+(?:\\.\\d*)?)\\s*$", Pattern.CASE_INSENSITIVE);

	// UTM and MGRS cover 80 S to 84 N; the polar areas would need UPS.
	private static Point toPoint(double latitude, double longitude) {
		if (latitude < -80.0 || latitude > 84.0) {
			throw new IllegalArgumentException("latitude outside the UTM range: " + latitude);
		}
		return Point.point(longitude, latitude);
	}

	public String latLon2UTM(double latitude, double longitude) {
		Point point = toPoint(latitude, longitude);
		UTM utm = UTM.from(point);
		return utm.getZone() + " " + GridZones.getBandLetter(latitude) + " " + Math.round(utm.getEasting()) + " " + Math.round(utm.getNorthing());
	}

	public String latLon2MGRS(double latitude, double longitude) {
		return MGRS.from(toPoint(latitude, longitude)).coordinate();
	}

	// Returns {latitude, longitude}. Bands N to X lie north of the equator.
	public double[] utm2LatLon(String utm) throws ParseException {
		Matcher matcher = UTM_PATTERN.matcher(utm);
		int zone = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
		if (zone < 1 || zone > 60) {
			throw new ParseException("Invalid UTM: " + utm, 0);
		}
		Hemisphere hemisphere = Character.toUpperCase(matcher.group(2).charAt(0)) >= 'N' ? Hemisphere.NORTH : Hemisphere.SOUTH;
		Point point = UTM.point(zone, hemisphere, Double.parseDouble(matcher.group(3)), Double.parseDouble(matcher.group(4)));
		return new double[] { point.getLatitude(), point.getLongitude() };
	}

	// Returns {latitude, longitude}.
	public double[] mgrs2LatLon(String mgrs) throws ParseException {
		Point point = MGRS.parse(mgrs).toPoint();
		return new double[] { point.getLatitude(), point.getLongitude() };
	}
}
