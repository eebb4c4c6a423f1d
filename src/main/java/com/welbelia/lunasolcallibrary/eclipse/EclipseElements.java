package com.welbelia.lunasolcallibrary.eclipse;

import com.welbelia.lunasolcallibrary.CelestialCalculator;

import java.util.Calendar;

/**
 *  Eclipse elements at a new or full moon after Meeus, Astronomical Algorithms, chapter 54: the
 *  instant of greatest eclipse, gamma (least distance of the shadow axis from the Earth's
 *  centre, in Earth radii) and u (radius of the umbral cone in the fundamental plane).
 *  */
final class EclipseElements {

	private static final double DEG = Math.PI / 180.0;
	private static final double SYNODIC_MONTH = 29.530588861;

	// Julian Day UT of the greatest eclipse
	final double jd;
	final double gamma;
	final double u;

	private EclipseElements(double jd, double gamma, double u) {
		this.jd = jd;
		this.gamma = gamma;
		this.u = u;
	}

	// Number of the first lunation whose new moon lies before the instant; lunar eclipses add 0.5.
	static double firstLunation(Calendar start) {
		double jd = CelestialCalculator.julianDay(start.getTimeInMillis());
		return Math.floor((jd - 2451550.09766) / SYNODIC_MONTH) - 1;
	}

	// Elements of lunation k (integer: new moon, +0.5: full moon), null when the moon is too far
	// from a node for any eclipse.
	static EclipseElements of(double k) {
		boolean full = k != Math.floor(k);
		double t = k / 1236.85;
		double f = (160.7108 + 390.67050284 * k - t * t * (0.0016118 + t * (0.00000227 - t * 0.000000011))) * DEG;
		if (Math.abs(Math.sin(f)) > 0.36) {
			return null;
		}
		double jde = 2451550.09766 + SYNODIC_MONTH * k + t * t * (0.00015437 + t * (-0.000000150 + t * 0.00000000073));
		double m = (2.5534 + 29.10535670 * k - t * t * (0.0000014 + t * 0.00000011)) * DEG;
		double mp = (201.5643 + 385.81693528 * k + t * t * (0.0107582 + t * (0.00001238 - t * 0.000000058))) * DEG;
		double omega = (124.7746 - 1.56375588 * k + t * t * (0.0020672 + t * 0.00000215)) * DEG;
		double e = 1 - t * (0.002516 + t * 0.0000074);
		double f1 = f - 0.02665 * DEG * Math.sin(omega);
		double a1 = (299.77 + 0.107408 * k - 0.009173 * t * t) * DEG;
		jde += (full ? -0.4065 : -0.4075) * Math.sin(mp) + (full ? 0.1727 : 0.1721) * e * Math.sin(m)
				+ 0.0161 * Math.sin(2 * mp) - 0.0097 * Math.sin(2 * f1) + 0.0073 * e * Math.sin(mp - m)
				- 0.0050 * e * Math.sin(mp + m) - 0.0023 * Math.sin(mp - 2 * f1) + 0.0021 * e * Math.sin(2 * m)
				+ 0.0012 * Math.sin(mp + 2 * f1) + 0.0006 * e * Math.sin(2 * mp + m) - 0.0004 * Math.sin(3 * mp)
				- 0.0003 * e * Math.sin(m + 2 * f1) + 0.0003 * Math.sin(a1) - 0.0002 * e * Math.sin(m - 2 * f1)
				- 0.0002 * e * Math.sin(2 * mp - m) - 0.0002 * Math.sin(omega);
		double p = 0.2070 * e * Math.sin(m) + 0.0024 * e * Math.sin(2 * m) - 0.0392 * Math.sin(mp)
				+ 0.0116 * Math.sin(2 * mp) - 0.0073 * e * Math.sin(mp + m) + 0.0067 * e * Math.sin(mp - m)
				+ 0.0118 * Math.sin(2 * f1);
		double q = 5.2207 - 0.0048 * e * Math.cos(m) + 0.0020 * e * Math.cos(2 * m) - 0.3299 * Math.cos(mp)
				- 0.0060 * e * Math.cos(mp + m) + 0.0041 * e * Math.cos(mp - m);
		double w = Math.abs(Math.cos(f1));
		double gamma = (p * Math.cos(f1) + q * Math.sin(f1)) * (1 - 0.0048 * w);
		double u = 0.0059 + 0.0046 * e * Math.cos(m) - 0.0182 * Math.cos(mp) + 0.0004 * Math.cos(2 * mp)
				- 0.0005 * Math.cos(m + mp);
		return new EclipseElements(jde - CelestialCalculator.deltaT(jde), gamma, u);
	}
}
