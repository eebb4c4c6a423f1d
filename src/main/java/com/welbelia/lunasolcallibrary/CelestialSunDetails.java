package com.welbelia.lunasolcallibrary;

/**
 *  Equation of time (minutes, positive when the sundial is ahead of the clock) and declination
 *  (degrees) of the sun.
 *  */
public class CelestialSunDetails {
	public double eot;
	public double decl;
}
