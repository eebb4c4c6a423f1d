package com.welbelia.lunasolcallibrary;

/**
 *  Topocentric position of a celestial object, all values in degrees. Azimuth counts from north
 *  through east (90) and south (180); altitude is geometric, without refraction.
 *  */
public class CelestialObjectPosition {
	public double azimuth;
	public double altitude;
	public double ra;
	public double decl;
}
