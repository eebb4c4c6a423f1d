package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;

import com.welbelia.lunasolcallibrary.CelestialCalculator;

import java.util.Calendar;

/**
 *  Finds the next solar eclipse of a kind, as seen from the whole Earth (Meeus, chapter 54).
 *  */
public class SolarEclipseCalculator {

	// Searches about a century ahead.
	private static final int MAX_LUNATIONS = 1237;

	public SolarEclipseCalculator(Context context) {
	}

	public void init() {
		// Pure computation: nothing to load.
	}

	/**
	 * First eclipse of the type whose greatest eclipse comes after start; null if none within
	 * the search range. Hybrid eclipses count as total.
	 */
	public SolarEclipse getNextEvent(double lat, double lon, Calendar start, SolarEclipse.Type type) {
		double first = EclipseElements.firstLunation(start);
		for (int i = 0; i < MAX_LUNATIONS; i++) {
			EclipseElements el = EclipseElements.of(first + i);
			if (el == null || CelestialCalculator.julianDay2Calendar(el.jd).compareTo(start) <= 0) {
				continue;
			}
			double g = Math.abs(el.gamma);
			SolarEclipse.Type found;
			if (g > 1.5433 + el.u) {
				continue;
			} else if (g < 0.9972) {
				boolean total = el.u < 0 || (el.u <= 0.0047 && el.u < 0.00464 * Math.sqrt(1 - el.gamma * el.gamma));
				found = total ? SolarEclipse.Type.TOTAL : SolarEclipse.Type.ANNULAR;
			} else if (g < 0.9972 + Math.abs(el.u)) {
				found = el.u < 0 ? SolarEclipse.Type.TOTAL : SolarEclipse.Type.ANNULAR;
			} else {
				found = SolarEclipse.Type.PARTIAL;
			}
			if (found == type) {
				return new SolarEclipse(found, CelestialCalculator.julianDay2Calendar(el.jd));
			}
		}
		return null;
	}
}
