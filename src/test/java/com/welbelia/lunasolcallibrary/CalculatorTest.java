package com.welbelia.lunasolcallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Calculator and CelestialCalculator as DataModel calls them: a calendar in the place's zone and
 * that zone's offset; hour values are counted from 00:00 UTC of the calendar's date.
 */
public class CalculatorTest {

	private static final long MINUTE = 60000;
	private static final double BERLIN_LAT = 52.52, BERLIN_LON = 13.405;

	private static Calendar local(String zone, int year, int month, int day, int hour) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
		cal.clear();
		cal.set(year, month - 1, day, hour, 0);
		return cal;
	}

	private static long utc(int year, int month, int day, int hour, int minute) {
		return local("UTC", year, month, day, hour).getTimeInMillis() + minute * MINUTE;
	}

	private static Calculator calc(double lat, double lon, Calendar date) {
		Calculator calculator = new Calculator();
		calculator.calc(lat, lon, date, date.getTimeZone().getOffset(date.getTimeInMillis()) / 3600000.0);
		return calculator;
	}

	// The instant of an hour value: 00:00 UTC of the calendar's date plus the hours.
	private static long instant(Calendar date, double hours) {
		return utc(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), 0, 0)
				+ Math.round(hours * 3600000.0);
	}

	@Test
	public void sunriseAndSunset() {
		// Berlin, 2024-06-21: sunrise 04:43, sunset 21:33 CEST
		Calendar berlin = local("Europe/Berlin", 2024, 6, 21, 12);
		Calculator calculator = calc(BERLIN_LAT, BERLIN_LON, berlin);
		assertTrue(calculator.sunriseValid() && calculator.sunsetValid() && calculator.sunnoonValid());
		assertMinutes(utc(2024, 6, 21, 2, 43), instant(berlin, calculator.sunrise()));
		assertMinutes(utc(2024, 6, 21, 19, 33), instant(berlin, calculator.sunset()));
		assertEquals(16 + 50 / 60.0, calculator.sunDayLength(), 2 / 60.0);
		// Tokyo, 2024-12-01 at 08:00: sunrise 06:32 JST lies on the previous UTC day, sunset 16:28 JST
		Calendar tokyo = local("Asia/Tokyo", 2024, 12, 1, 8);
		calculator = calc(35.6762, 139.6503, tokyo);
		assertMinutes(utc(2024, 11, 30, 21, 32), instant(tokyo, calculator.sunrise()));
		assertMinutes(utc(2024, 12, 1, 7, 28), instant(tokyo, calculator.sunset()));
	}

	@Test
	public void polarDayAndNight() {
		// Tromsø (69.65 N): midnight sun at the June solstice, polar night at the December one
		Calculator calculator = calc(69.65, 18.96, local("Europe/Oslo", 2024, 6, 21, 12));
		assertFalse(calculator.sunriseValid() || calculator.sunsetValid() || calculator.civilTwilightValid());
		assertTrue(calculator.sunnoonValid());
		assertEquals(24.0, calculator.sunDayLength(), 0.0);
		calculator = calc(69.65, 18.96, local("Europe/Oslo", 2024, 12, 21, 12));
		assertFalse(calculator.sunriseValid() || calculator.sunsetValid() || calculator.sunnoonValid());
		assertEquals(0.0, calculator.sunDayLength(), 0.0);
		// The sun still climbs above -6 degrees at noon.
		assertTrue(calculator.civilTwilightValid());
		// Oslo (59.91 N) at the June solstice: the sun dips below -4 degrees but not below -8, so no blue hour.
		calculator = calc(59.91, 10.75, local("Europe/Oslo", 2024, 6, 21, 12));
		assertFalse(calculator.blueHourMorningValid() || calculator.blueHourEveningValid());
	}

	@Test
	public void daysWithoutMoonsetOrMoonrise() {
		// Berlin, 2024-04-11: moonrise 07:07 CEST, the moon sets only after midnight
		Calendar date = local("Europe/Berlin", 2024, 4, 11, 12);
		Calculator calculator = calc(BERLIN_LAT, BERLIN_LON, date);
		assertTrue(calculator.moonriseValid());
		assertFalse(calculator.moonsetValid());
		assertMinutes(utc(2024, 4, 11, 5, 7), instant(date, calculator.moonrise()));
		// Berlin, 2024-04-26: moonset 06:18 CEST, the moon rises only after midnight
		date = local("Europe/Berlin", 2024, 4, 26, 12);
		calculator = calc(BERLIN_LAT, BERLIN_LON, date);
		assertFalse(calculator.moonriseValid());
		assertTrue(calculator.moonsetValid());
		assertMinutes(utc(2024, 4, 26, 4, 18), instant(date, calculator.moonset()));
	}

	@Test
	public void moonTransitKeepsItsDate() {
		// Berlin, 2024-04-23: the moon culminates at 00:19 CEST, 22:19 UTC of the day before.
		Calendar date = local("Europe/Berlin", 2024, 4, 23, 12);
		Calculator calculator = calc(BERLIN_LAT, BERLIN_LON, date);
		assertTrue(calculator.moonnoonValid());
		assertMinutes(utc(2024, 4, 22, 22, 19), instant(date, calculator.moonnoon()));
		// No culmination on 2024-04-22: the one before is at 23:39 CEST on the 21st.
		assertFalse(calc(BERLIN_LAT, BERLIN_LON, local("Europe/Berlin", 2024, 4, 22, 12)).moonnoonValid());
	}

	@Test
	public void phaseIndexOnAndBesideNewAndFullMoon() {
		// New moon 2024-04-08 18:21 UTC, full moon 2024-04-23 23:49 UTC (04-24 01:49 CEST)
		int[][] dayAndIndex = {{7, 7}, {8, 0}, {9, 1}, {23, 3}, {24, 4}, {25, 5}};
		for (int[] expected : dayAndIndex) {
			Calculator calculator = calc(BERLIN_LAT, BERLIN_LON, local("Europe/Berlin", 2024, 4, expected[0], 12));
			assertEquals("2024-04-" + expected[0], expected[1], calculator.moonphaseIdx());
		}
		assertTrue(calc(BERLIN_LAT, BERLIN_LON, local("Europe/Berlin", 2024, 4, 8, 12)).moonphase() < 0.01);
		assertTrue(calc(BERLIN_LAT, BERLIN_LON, local("Europe/Berlin", 2024, 4, 24, 12)).moonphase() > 0.99);
	}

	@Test
	public void nextNewAndFullMoon() {
		Calendar[] dates = new CelestialCalculator().calcNextFullNewMoonDates(local("Europe/Berlin", 2024, 4, 1, 12));
		assertMinutes(utc(2024, 4, 8, 18, 21), dates[0].getTimeInMillis());
		assertMinutes(utc(2024, 4, 23, 23, 49), dates[1].getTimeInMillis());
	}

	@Test
	public void equinoxAndSolstice() {
		assertMinutes(utc(2024, 3, 20, 3, 6), julianDayMillis(CelestialSeasons.calcMarchEquinox(2024)));
		assertMinutes(utc(2024, 6, 20, 20, 51), julianDayMillis(CelestialSeasons.calcJuneSolstice(2024)));
	}

	// Within one minute; the message gives the difference in minutes.
	private static void assertMinutes(long expected, long actual) {
		assertEquals(0.0, (actual - expected) / (double) MINUTE, 1.0);
	}

	private static long julianDayMillis(double jd) {
		return Math.round((jd - 2440587.5) * 86400000.0);
	}
}
