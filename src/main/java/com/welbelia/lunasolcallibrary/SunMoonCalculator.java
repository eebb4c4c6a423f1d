package com.welbelia.lunasolcallibrary;

import java.util.Calendar;
import java.util.TimeZone;

/**
 *  Moon transits, declination, illumination and age around one instant for an observer.
 *  Times are Julian Days in Universal Time; angles are radians.
 *  */
public class SunMoonCalculator {

	public static class Moon {
		// The transit before, nearest to and after the instant
		public double transit1;
		public double transit2;
		public double transit3;
		public double declination;
		// Illuminated fraction in percent
		public double illuminationPhase;
	}

	public Moon moon;
	// Days since the last new moon
	public double moonAge;

	private final double mJd;
	private final double mLonDeg;

	/**
	 * Month is 1-based; the time is UTC and its fields may lie outside their usual ranges.
	 */
	public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second, double obsLon, double obsLat) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day);
		mJd = CelestialCalculator.julianDay(cal.getTimeInMillis()) + (hour + minute / 60.0 + second / 3600.0) / 24.0;
		mLonDeg = obsLon * CelestialCalculator.RAD;
	}

	public void calcSunAndMoon() {
		moon = new Moon();
		moon.transit2 = transit(mJd);
		// One lunar day is about 24.84 hours.
		moon.transit1 = transit(moon.transit2 - 1.035);
		moon.transit3 = transit(moon.transit2 + 1.035);
		moon.declination = CelestialCalculator.moon(mJd)[1] * CelestialCalculator.DEG;
		CelestialMoonDetails details = new CelestialCalculator().calcMoonDetails(CelestialCalculator.julianDay2Calendar(mJd));
		moon.illuminationPhase = details.visibility * 100.0;
		moonAge = details.age;
	}

	// Upper transit nearest to jd: the moon's hour angle is zero there and grows about 347.8
	// degrees a day.
	private double transit(double jd) {
		for (int i = 0; i < 4; i++) {
			double hourAngle = CelestialCalculator.norm180(CelestialCalculator.siderealTime(jd) + mLonDeg - CelestialCalculator.moon(jd)[0]);
			jd -= hourAngle / 347.8;
		}
		return jd;
	}

	/**
	 * Year, month (1-12), day, hour, minute and second in UTC of a Julian Day.
	 */
	public int[] getDate(double jd) {
		Calendar cal = CelestialCalculator.julianDay2Calendar(jd + 0.5 / 86400.0);
		return new int[] {cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)};
	}
}
