package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;

import com.welbelia.lunasolcallibrary.CelestialCalculator;

import java.util.Calendar;

/**
 *  Finds the next lunar eclipse of a kind (Meeus, chapter 54).
 *  */
public class LunarEclipseCalculator {

	// Searches about a century ahead.
	private static final int MAX_LUNATIONS = 1237;

	public LunarEclipseCalculator(Context context) {
	}

	public void init() {
		// Pure computation: nothing to load.
	}

	/**
	 * First eclipse of the type whose middle comes after start; null if none within the search
	 * range.
	 */
	public LunarEclipse getNextEvent(double lat, double lon, Calendar start, LunarEclipse.Type type) {
		double first = EclipseElements.firstLunation(start) + 0.5;
		for (int i = 0; i < MAX_LUNATIONS; i++) {
			EclipseElements el = EclipseElements.of(first + i);
			if (el == null || CelestialCalculator.julianDay2Calendar(el.jd).compareTo(start) <= 0) {
				continue;
			}
			double g = Math.abs(el.gamma);
			double umbral = (1.0128 - el.u - g) / 0.5450;
			double penumbral = (1.5573 + el.u - g) / 0.5450;
			LunarEclipse.Type found;
			if (umbral >= 1.0) {
				found = LunarEclipse.Type.TOTAL;
			} else if (umbral > 0) {
				found = LunarEclipse.Type.PARTIAL;
			} else if (penumbral > 0) {
				found = LunarEclipse.Type.PENUMBRAL;
			} else {
				continue;
			}
			if (found == type) {
				return new LunarEclipse(found, CelestialCalculator.julianDay2Calendar(el.jd));
			}
		}
		return null;
	}
}
