package com.welbelia.lunasolcallibrary;

import java.util.Calendar;
import java.util.TimeZone;

/**
 *  Sun and moon positions, rise and set times, twilights and moon phases, after the methods of
 *  J. Meeus, Astronomical Algorithms (2nd ed.), chapters 13, 22, 25, 28, 40, 47, 48 and 49.
 *  Calendars passed in are only read. Rise, set and twilight times are those of the date the
 *  passed calendar shows in its own zone, as decimal hours UTC counted from 00:00 UTC of that
 *  date, which is where DataModel.convert2Calendar puts them.
 *  */
public class CelestialCalculator {

	static final double DEG = Math.PI / 180.0;
	static final double RAD = 180.0 / Math.PI;
	static final double AU = 149597870.7;
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	// Periodic terms of the moon's longitude and distance (Meeus table 47.A): D, M, M', F,
	// longitude in 1e-6 degrees, distance in metres.
	private static final int[][] MOON_LR = {
		{0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111}, {2, 0, 0, 0, 658314, -2955968},
		{0, 0, 2, 0, 213618, -569925}, {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
		{2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138}, {2, 0, 1, 0, 53322, -170733},
		{2, -1, 0, 0, 45758, -204586}, {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
		{0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321}, {0, 0, 1, 2, -12528, 0},
		{0, 0, 1, -2, 10980, 79661}, {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
		{4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208}, {2, 1, 0, 0, -6766, 30824},
		{1, 0, -1, 0, -5163, -8379}, {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831},
		{2, 0, 2, 0, 3994, -10445}, {4, 0, 0, 0, 3861, -11650}, {2, 0, -3, 0, 3665, 14403},
		{0, 1, -2, 0, -2689, -7003}, {2, 0, -1, 2, -2602, 0}, {2, -1, -2, 0, 2390, 10056},
		{1, 0, 1, 0, -2348, 6322}, {2, -2, 0, 0, 2236, -9884}, {0, 1, 2, 0, -2120, 5751},
		{0, 2, 0, 0, -2069, 0}, {2, -2, -1, 0, 2048, -4950}, {2, 0, 1, -2, -1773, 4130},
		{2, 0, 0, 2, -1595, 0}, {4, -1, -1, 0, 1215, -3958}, {0, 0, 2, 2, -1110, 0},
		{3, 0, -1, 0, -892, 3258}, {2, 1, 1, 0, -810, 2616}, {4, -1, -2, 0, 759, -1897},
		{0, 2, -1, 0, -713, -2117}, {2, 2, -1, 0, -700, 2354}, {2, 1, -2, 0, 691, 0},
		{2, -1, 0, -2, 596, 0}, {4, 0, 1, 0, 549, -1423}, {0, 0, 4, 0, 537, -1117},
		{4, -1, 0, 0, 520, -1571}, {1, 0, -2, 0, -487, -1739}, {2, 1, 0, -2, -399, 0},
		{0, 0, 2, -2, -381, -4421}, {1, 1, 1, 0, 351, 0}, {3, 0, -2, 0, -340, 0},
		{4, 0, -3, 0, 330, 0}, {2, -1, 2, 0, 327, 0}, {0, 2, 1, 0, -323, 1165},
		{1, 1, -1, 0, 299, 0}, {2, 0, 3, 0, 294, 0}, {2, 0, -1, -2, 0, 8752}};

	// Periodic terms of the moon's latitude (Meeus table 47.B, the larger ones): D, M, M', F,
	// latitude in 1e-6 degrees.
	private static final int[][] MOON_B = {
		{0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693}, {2, 0, 0, -1, 173237},
		{2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271}, {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198},
		{2, 0, 1, -1, 9266}, {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
		{2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463}, {2, -1, 0, 1, 2211},
		{2, -1, -1, -1, 2065}, {0, 1, -1, -1, -1870}, {4, 0, -1, -1, 1828}, {0, 1, 0, 1, -1794},
		{0, 0, 0, 3, -1749}, {0, 1, -1, 1, -1565}, {1, 0, 0, 1, -1491}, {0, 1, 1, 1, -1475},
		{0, 1, 1, -1, -1410}, {0, 1, 0, -1, -1344}, {1, 0, 0, -1, -1335}, {0, 0, 3, 1, 1107},
		{4, 0, 0, -1, 1021}, {4, 0, -1, 1, 833}};

	// Corrections of the new and full moon times (Meeus chapter 49), 1e-5 days: the coefficient
	// for a new moon, for a full moon, the power of E, then the multiples of M, M', F and Omega.
	private static final int[][] PHASE_TERMS = {
		{-40720, -40614, 0, 0, 1, 0, 0}, {17241, 17302, 1, 1, 0, 0, 0}, {1608, 1614, 0, 0, 2, 0, 0},
		{1039, 1043, 0, 0, 0, 2, 0}, {739, 734, 1, -1, 1, 0, 0}, {-514, -515, 1, 1, 1, 0, 0},
		{208, 209, 2, 2, 0, 0, 0}, {-111, -111, 0, 0, 1, -2, 0}, {-57, -57, 0, 0, 1, 2, 0},
		{56, 56, 1, 1, 2, 0, 0}, {-42, -42, 0, 0, 3, 0, 0}, {42, 42, 1, 1, 0, 2, 0},
		{38, 38, 1, 1, 0, -2, 0}, {-24, -24, 1, -1, 2, 0, 0}, {-17, -17, 0, 0, 0, 0, 1},
		{-7, -7, 0, 2, 1, 0, 0}, {4, 4, 0, 0, 2, -2, 0}, {4, 4, 0, 3, 0, 0, 0},
		{3, 3, 0, 1, 1, -2, 0}, {3, 3, 0, 0, 2, 2, 0}, {-3, -3, 0, 1, 1, 2, 0},
		{3, 3, 0, -1, 1, 2, 0}, {-2, -2, 0, -1, 1, -2, 0}, {-2, -2, 0, 1, 3, 0, 0},
		{2, 2, 0, 0, 4, 0, 0}};

	// Planetary arguments of the phase times (Meeus chapter 49): start, rate per lunation,
	// amplitude in 1e-6 days.
	private static final double[][] PHASE_PLANETARY = {
		{299.77, 0.107408, 325}, {251.88, 0.016321, 165}, {251.83, 26.651886, 164},
		{349.42, 36.412478, 126}, {84.66, 18.206239, 110}, {141.74, 53.303771, 62},
		{207.14, 2.453732, 60}, {154.84, 7.306860, 56}, {34.52, 27.261239, 47},
		{207.19, 0.121824, 42}, {291.34, 1.844379, 40}, {161.72, 24.198154, 37},
		{239.56, 25.513099, 35}, {331.55, 3.592518, 23}};

	public CelestialCalculator() {
	}

	//////////////////////////////////////////////////////////////////////
	// Time
	//////////////////////////////////////////////////////////////////////

	public static double julianDay(long millis) {
		return millis / 86400000.0 + 2440587.5;
	}

	public static Calendar julianDay2Calendar(double jd) {
		Calendar cal = Calendar.getInstance(UTC);
		cal.setTimeInMillis(Math.round((jd - 2440587.5) * 86400000.0));
		return cal;
	}

	// Julian Day of 00:00 UTC of the date the calendar shows in its own zone
	private static double fieldsDayStart(Calendar cal) {
		cal = (Calendar) cal.clone();
		Calendar day = Calendar.getInstance(UTC);
		day.clear();
		day.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		return julianDay(day.getTimeInMillis());
	}

	// Terrestrial Time minus Universal Time in days (polynomials of Espenak and Meeus)
	public static double deltaT(double jd) {
		double y = 2000.0 + (jd - 2451544.5) / 365.25;
		double t = y - 2000.0;
		double u = (y - 1820.0) / 100.0;
		double seconds;
		if (y >= 1986 && y < 2005) {
			seconds = 63.86 + t * (0.3345 + t * (-0.060374 + t * (0.0017275 + t * (0.000651814 + t * 0.00002373599))));
		} else if (y >= 2005 && y < 2050) {
			seconds = 62.92 + t * (0.32217 + t * 0.005589);
		} else if (y >= 2050 && y < 2150) {
			seconds = -20.0 + 32.0 * u * u - 0.5628 * (2150.0 - y);
		} else {
			seconds = -20.0 + 32.0 * u * u;
		}
		return seconds / 86400.0;
	}

	private static double norm360(double deg) {
		deg %= 360.0;
		return deg < 0 ? deg + 360.0 : deg;
	}

	static double norm180(double deg) {
		deg = norm360(deg);
		return deg >= 180.0 ? deg - 360.0 : deg;
	}

	//////////////////////////////////////////////////////////////////////
	// Ephemerides
	//////////////////////////////////////////////////////////////////////

	// Nutation in longitude and obliquity of the ecliptic (true), degrees; T in centuries TT
	private static double[] nutationObliquity(double T) {
		double omega = (125.04452 - 1934.136261 * T) * DEG;
		double l = (280.4665 + 36000.7698 * T) * DEG;
		double lm = (218.3165 + 481267.8813 * T) * DEG;
		double dPsi = (-17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * l) - 0.23 * Math.sin(2 * lm) + 0.21 * Math.sin(2 * omega)) / 3600.0;
		double dEps = (9.20 * Math.cos(omega) + 0.57 * Math.cos(2 * l) + 0.10 * Math.cos(2 * lm) - 0.09 * Math.cos(2 * omega)) / 3600.0;
		double eps0 = 23.0 + 26.0 / 60.0 + (21.448 - T * (46.8150 + T * (0.00059 - T * 0.001813))) / 3600.0;
		return new double[] {dPsi, eps0 + dEps};
	}

	// Apparent sidereal time at Greenwich, degrees
	static double siderealTime(double jd) {
		double T = (jd - 2451545.0) / 36525.0;
		double theta = 280.46061837 + 360.98564736629 * (jd - 2451545.0) + T * T * (0.000387933 - T / 38710000.0);
		double[] ne = nutationObliquity(T);
		return norm360(theta + ne[0] * Math.cos(ne[1] * DEG));
	}

	private static double[] ecliptic2Equatorial(double lambda, double beta, double eps) {
		double l = lambda * DEG, b = beta * DEG, e = eps * DEG;
		double ra = Math.atan2(Math.sin(l) * Math.cos(e) - Math.tan(b) * Math.sin(e), Math.cos(l)) * RAD;
		double dec = Math.asin(Math.sin(b) * Math.cos(e) + Math.cos(b) * Math.sin(e) * Math.sin(l)) * RAD;
		return new double[] {norm360(ra), dec};
	}

	// Apparent right ascension, declination (degrees), distance (km) and equation of time
	// (minutes) of the sun at a Julian Day UT
	static double[] sun(double jd) {
		double T = (jd + deltaT(jd) - 2451545.0) / 36525.0;
		double l0 = 280.46646 + T * (36000.76983 + T * 0.0003032);
		double m = (357.52911 + T * (35999.05029 - T * 0.0001537)) * DEG;
		double e = 0.016708634 - T * (0.000042037 + T * 0.0000001267);
		double c = (1.914602 - T * (0.004817 + T * 0.000014)) * Math.sin(m)
				+ (0.019993 - T * 0.000101) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
		double r = 1.000001018 * (1 - e * e) / (1 + e * Math.cos(m + c * DEG));
		double[] ne = nutationObliquity(T);
		double lambda = l0 + c - 0.00569 + ne[0];
		double[] eq = ecliptic2Equatorial(lambda, 0, ne[1]);
		double eot = norm180(l0 - 0.0057183 - eq[0] + ne[0] * Math.cos(ne[1] * DEG)) * 4.0;
		return new double[] {eq[0], eq[1], r * AU, eot};
	}

	// Apparent right ascension, declination (degrees) and distance (km) of the moon at a
	// Julian Day UT
	static double[] moon(double jd) {
		double T = (jd + deltaT(jd) - 2451545.0) / 36525.0;
		double lp = 218.3164477 + T * (481267.88123421 + T * (-0.0015786 + T * (1.0 / 538841.0 - T / 65194000.0)));
		double d = 297.8501921 + T * (445267.1114034 + T * (-0.0018819 + T * (1.0 / 545868.0 - T / 113065000.0)));
		double m = 357.5291092 + T * (35999.0502909 + T * (-0.0001536 + T / 24490000.0));
		double mp = 134.9633964 + T * (477198.8675055 + T * (0.0087414 + T * (1.0 / 69699.0 - T / 14712000.0)));
		double f = 93.2720950 + T * (483202.0175233 + T * (-0.0036539 + T * (-1.0 / 3526000.0 + T / 863310000.0)));
		double a1 = (119.75 + 131.849 * T) * DEG;
		double a2 = (53.09 + 479264.290 * T) * DEG;
		double a3 = (313.45 + 481266.484 * T) * DEG;
		double e = 1 - T * (0.002516 + T * 0.0000074);
		double sl = 0, sr = 0, sb = 0;
		for (int[] t : MOON_LR) {
			double arg = (t[0] * d + t[1] * m + t[2] * mp + t[3] * f) * DEG;
			double fe = Math.pow(e, Math.abs(t[1]));
			sl += t[4] * fe * Math.sin(arg);
			sr += t[5] * fe * Math.cos(arg);
		}
		for (int[] t : MOON_B) {
			double arg = (t[0] * d + t[1] * m + t[2] * mp + t[3] * f) * DEG;
			sb += t[4] * Math.pow(e, Math.abs(t[1])) * Math.sin(arg);
		}
		sl += 3958 * Math.sin(a1) + 1962 * Math.sin((lp - f) * DEG) + 318 * Math.sin(a2);
		sb += -2235 * Math.sin(lp * DEG) + 382 * Math.sin(a3) + 175 * Math.sin(a1 - f * DEG)
				+ 175 * Math.sin(a1 + f * DEG) + 127 * Math.sin((lp - mp) * DEG) - 115 * Math.sin((lp + mp) * DEG);
		double[] ne = nutationObliquity(T);
		double[] eq = ecliptic2Equatorial(lp + sl / 1e6 + ne[0], sb / 1e6, ne[1]);
		return new double[] {eq[0], eq[1], 385000.56 + sr / 1000.0};
	}

	// Topocentric azimuth (from north), altitude, right ascension and declination, degrees,
	// of a body at {ra, dec, distance km} seen from sea level (Meeus chapters 13 and 40)
	private static CelestialObjectPosition topocentric(double[] body, double jd, double latDeg, double lonDeg) {
		double phi = latDeg * DEG;
		double u = Math.atan(0.99664719 * Math.tan(phi));
		double rhoSin = 0.99664719 * Math.sin(u);
		double rhoCos = Math.cos(u);
		double sinPar = 6378.14 / body[2];
		double h = (siderealTime(jd) + lonDeg - body[0]) * DEG;
		double dec = body[1] * DEG;
		double den = Math.cos(dec) - rhoCos * sinPar * Math.cos(h);
		double dRa = Math.atan2(-rhoCos * sinPar * Math.sin(h), den);
		double decT = Math.atan2((Math.sin(dec) - rhoSin * sinPar) * Math.cos(dRa), den);
		double hT = h - dRa;
		CelestialObjectPosition pos = new CelestialObjectPosition();
		pos.ra = norm360(body[0] + dRa * RAD);
		pos.decl = decT * RAD;
		pos.altitude = Math.asin(Math.sin(phi) * Math.sin(decT) + Math.cos(phi) * Math.cos(decT) * Math.cos(hT)) * RAD;
		pos.azimuth = norm360(Math.atan2(Math.sin(hT), Math.cos(hT) * Math.sin(phi) - Math.tan(decT) * Math.cos(phi)) * RAD + 180.0);
		return pos;
	}

	// Julian Day (TT) of the new moon (full = false) or full moon of lunation k (Meeus chapter 49)
	private static double phaseJDE(double k, boolean full) {
		if (full) {
			k += 0.5;
		}
		double T = k / 1236.85;
		double jde = 2451550.09766 + 29.530588861 * k + T * T * (0.00015437 + T * (-0.000000150 + T * 0.00000000073));
		double e = 1 - T * (0.002516 + T * 0.0000074);
		double m = (2.5534 + 29.10535670 * k - T * T * (0.0000014 + T * 0.00000011)) * DEG;
		double mp = (201.5643 + 385.81693528 * k + T * T * (0.0107582 + T * (0.00001238 - T * 0.000000058))) * DEG;
		double f = (160.7108 + 390.67050284 * k - T * T * (0.0016118 + T * (0.00000227 - T * 0.000000011))) * DEG;
		double omega = (124.7746 - 1.56375588 * k + T * T * (0.0020672 + T * 0.00000215)) * DEG;
		for (int[] t : PHASE_TERMS) {
			jde += (full ? t[1] : t[0]) * 1e-5 * Math.pow(e, t[2]) * Math.sin(t[3] * m + t[4] * mp + t[5] * f + t[6] * omega);
		}
		for (int i = 0; i < PHASE_PLANETARY.length; i++) {
			double[] a = PHASE_PLANETARY[i];
			double arg = a[0] + a[1] * k - (i == 0 ? 0.009173 * T * T : 0);
			jde += a[2] * 1e-6 * Math.sin(arg * DEG);
		}
		return jde;
	}

	// Julian Day UT of the first new or full moon after jd
	private static double nextPhase(double jd, boolean full) {
		double k = Math.floor((jd - 2451550.09766) / 29.530588861) - 1;
		double event;
		do {
			event = phaseJDE(k++, full);
			event -= deltaT(event);
		} while (event <= jd);
		return event;
	}

	//////////////////////////////////////////////////////////////////////
	// Sun
	//////////////////////////////////////////////////////////////////////

	public CelestialSunDetails calcSunDetails(Calendar dateTime, double gmtOffset, double latDeg) {
		double[] sun = sun(julianDay(dateTime.getTimeInMillis()));
		CelestialSunDetails details = new CelestialSunDetails();
		details.eot = sun[3];
		details.decl = sun[1];
		return details;
	}

	public CelestialObjectPosition calcSunCelestialObjectPosition(Calendar utc, double latDeg, double lonDeg) {
		double jd = julianDay(utc.getTimeInMillis());
		return topocentric(sun(jd), jd, latDeg, lonDeg);
	}

	// Crossings of the sun's centre through the altitude h0 on the date the calendar shows in
	// its own zone: rise = transit - half arc, set = transit + half arc.
	private CelestialObjectRiseSet calcSunCrossing(Calendar date, double latDeg, double lonDeg, double h0) {
		int offset = date.getTimeZone().getOffset(date.getTimeInMillis());
		// Start from local noon and find the transit, where the hour angle is zero.
		double dayStart = fieldsDayStart(date);
		double transit = dayStart + 0.5 - offset / 86400000.0;
		for (int i = 0; i < 3; i++) {
			double[] sun = sun(transit);
			transit -= norm180(siderealTime(transit) + lonDeg - sun[0]) / 360.0;
		}
		CelestialObjectRiseSet result = new CelestialObjectRiseSet();
		double[] sunAtTransit = sun(transit);
		result.distance = sunAtTransit[2] / AU;
		double cosH0 = cosHourAngle(sunAtTransit, latDeg, h0);
		if (cosH0 > 1.0) {
			result.type = CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon;
			result.rise = transit;
			result.set = transit;
		} else if (cosH0 < -1.0) {
			result.type = CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon;
			result.rise = transit - 0.5;
			result.set = transit + 0.5;
		} else {
			result.type = CelestialObjectRiseSet.RiseSetType.Normal;
			result.rise = refineCrossing(transit - Math.acos(cosH0) * RAD / 360.0, -1, latDeg, lonDeg, h0);
			result.set = refineCrossing(transit + Math.acos(cosH0) * RAD / 360.0, 1, latDeg, lonDeg, h0);
		}
		result.rise = (result.rise - dayStart) * 24.0;
		result.set = (result.set - dayStart) * 24.0;
		result.transit = (transit - dayStart) * 24.0;
		return result;
	}

	private static double cosHourAngle(double[] sun, double latDeg, double h0) {
		double dec = sun[1] * DEG;
		double phi = latDeg * DEG;
		return (Math.sin(h0 * DEG) - Math.sin(phi) * Math.sin(dec)) / (Math.cos(phi) * Math.cos(dec));
	}

	// Moves the time until the sun's hour angle equals the rising (sign -1) or setting (+1) one
	private static double refineCrossing(double jd, int sign, double latDeg, double lonDeg, double h0) {
		for (int i = 0; i < 3; i++) {
			double[] sun = sun(jd);
			double target = sign * Math.acos(Math.max(-1.0, Math.min(1.0, cosHourAngle(sun, latDeg, h0)))) * RAD;
			double hourAngle = siderealTime(jd) + lonDeg - sun[0];
			jd += norm180(target - hourAngle) / 360.0;
		}
		return jd;
	}

	public CelestialObjectRiseSet calcSunRiseSet(Calendar date, double latDeg, double lonDeg) {
		// Upper limb with standard refraction
		return calcSunCrossing(date, latDeg, lonDeg, -0.8333);
	}

	public CelestialObjectRiseSet calcAstronomicalTwilight(Calendar date, double latDeg, double lonDeg) {
		return calcSunCrossing(date, latDeg, lonDeg, -18.0);
	}

	public CelestialObjectRiseSet calcNauticalTwilight(Calendar date, double latDeg, double lonDeg) {
		return calcSunCrossing(date, latDeg, lonDeg, -12.0);
	}

	public CelestialObjectRiseSet calcCivilTwilight(Calendar date, double latDeg, double lonDeg) {
		return calcSunCrossing(date, latDeg, lonDeg, -6.0);
	}

	public CelestialObjectRiseSet calcBlueHour4(Calendar date, double latDeg, double lonDeg) {
		return calcSunCrossing(date, latDeg, lonDeg, -4.0);
	}

	public CelestialObjectRiseSet calcBlueHour8(Calendar date, double latDeg, double lonDeg) {
		return calcSunCrossing(date, latDeg, lonDeg, -8.0);
	}

	public CelestialObjectRiseSet calcGoldenHour(Calendar date, double latDeg, double lonDeg) {
		return calcSunCrossing(date, latDeg, lonDeg, 6.0);
	}

	//////////////////////////////////////////////////////////////////////
	// Moon
	//////////////////////////////////////////////////////////////////////

	public CelestialObjectPosition calcMoonCelestialObjectPosition(Calendar utc, double latDeg, double lonDeg) {
		double jd = julianDay(utc.getTimeInMillis());
		return topocentric(moon(jd), jd, latDeg, lonDeg);
	}

	public CelestialMoonDetails calcMoonDetails(Calendar utcInstant) {
		double jd = julianDay(utcInstant.getTimeInMillis());
		double[] moon = moon(jd);
		double[] sun = sun(jd);
		double a = moon[0] * DEG, d = moon[1] * DEG, a0 = sun[0] * DEG, d0 = sun[1] * DEG;
		// Elongation and phase angle (Meeus chapter 48)
		double psi = Math.acos(Math.sin(d0) * Math.sin(d) + Math.cos(d0) * Math.cos(d) * Math.cos(a0 - a));
		double i = Math.atan2(sun[2] * Math.sin(psi), moon[2] - sun[2] * Math.cos(psi));
		CelestialMoonDetails details = new CelestialMoonDetails();
		details.visibility = (1 + Math.cos(i)) / 2.0;
		// The last new moon lies less than 29.9 days back (the longest lunation is 29.84 days).
		double newMoon = nextPhase(jd - 29.9, false);
		for (double next = nextPhase(newMoon, false); next <= jd; next = nextPhase(newMoon, false)) {
			newMoon = next;
		}
		details.age = jd - newMoon;
		details.distance = moon[2];
		return details;
	}

	// Topocentric altitude of the moon's centre minus the one of a rising upper limb
	private static double moonAltitudeAboveRise(double jd, double latDeg, double lonDeg) {
		double[] moon = moon(jd);
		double parallax = Math.asin(6378.14 / moon[2]) * RAD;
		return topocentric(moon, jd, latDeg, lonDeg).altitude + 0.5667 + 0.2725 * parallax;
	}

	public CelestialObjectRiseSet calcMoonRiseSet(Calendar date, double gmtOffset, double latDeg, double lonDeg) {
		// Scans the local day in hour steps and bisects each crossing to about a second.
		double dayStart = fieldsDayStart(date);
		double start = dayStart - gmtOffset / 24.0;
		double rise = Double.NaN;
		double set = Double.NaN;
		double before = moonAltitudeAboveRise(start, latDeg, lonDeg);
		boolean aboveAtStart = before >= 0;
		for (int hour = 1; hour <= 24; hour++) {
			double t0 = start + (hour - 1) / 24.0;
			double t1 = start + hour / 24.0;
			double after = moonAltitudeAboveRise(t1, latDeg, lonDeg);
			if ((before < 0) != (after < 0)) {
				boolean rising = before < 0;
				for (int i = 0; i < 12; i++) {
					double mid = (t0 + t1) / 2.0;
					if ((moonAltitudeAboveRise(mid, latDeg, lonDeg) < 0) == rising) {
						t0 = mid;
					} else {
						t1 = mid;
					}
				}
				if (rising && Double.isNaN(rise)) {
					rise = (t0 + t1) / 2.0;
				} else if (!rising && Double.isNaN(set)) {
					set = (t0 + t1) / 2.0;
				}
			}
			before = after;
		}
		CelestialObjectRiseSet result = new CelestialObjectRiseSet();
		if (!Double.isNaN(rise)) {
			result.rise = (rise - dayStart) * 24.0;
		}
		if (!Double.isNaN(set)) {
			result.set = (set - dayStart) * 24.0;
		}
		if (!Double.isNaN(rise) && !Double.isNaN(set)) {
			result.type = CelestialObjectRiseSet.RiseSetType.Normal;
		} else if (!Double.isNaN(rise)) {
			result.type = CelestialObjectRiseSet.RiseSetType.SetInvalid;
		} else if (!Double.isNaN(set)) {
			result.type = CelestialObjectRiseSet.RiseSetType.RiseInvalid;
		} else {
			result.type = aboveAtStart ? CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon
					: CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon;
		}
		return result;
	}

	// [0] the next new moon, [1] the next full moon after the given instant, as UTC calendars
	public Calendar[] calcNextFullNewMoonDates(Calendar from) {
		double jd = julianDay(from.getTimeInMillis());
		return new Calendar[] {julianDay2Calendar(nextPhase(jd, false)), julianDay2Calendar(nextPhase(jd, true))};
	}
}
