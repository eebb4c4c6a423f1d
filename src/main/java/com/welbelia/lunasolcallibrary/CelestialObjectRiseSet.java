package com.welbelia.lunasolcallibrary;

/**
 *  Rise, set and transit of a celestial object on one day. Times are decimal hours UTC, counted
 *  from 00:00 UTC of the date the given calendar shows; they may be negative or above 24.
 *  */
public class CelestialObjectRiseSet {

	public enum RiseSetType {
		Normal,
		AllDayAboveHorizon,
		AllDayBelowHorizon,
		RiseInvalid,
		SetInvalid
	}

	public RiseSetType type;
	public double rise;
	public double set;
	public double transit;
	// Sun-Earth distance in AU (sun only)
	public double distance;
}
