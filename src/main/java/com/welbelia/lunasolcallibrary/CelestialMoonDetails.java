package com.welbelia.lunasolcallibrary;

/**
 *  Illuminated fraction (0..1), age in days since the last new moon and geocentric distance
 *  in km of the moon.
 *  */
public class CelestialMoonDetails {
	public double visibility;
	public double age;
	public double distance;
}
