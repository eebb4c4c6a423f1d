package com.welbelia.lunasolcallibrary.eclipse;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The eclipse calculators as DataModel makes them and the details screens ask them: the next
 * eclipse of one type after a start one day before the shown date. Published times of greatest
 * eclipse (UT), two minutes tolerance.
 */
@RunWith(RobolectricTestRunner.class)
public class EclipseCalculatorTest {


	private static Calendar utc(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return cal;
	}

	// Within two minutes; the message gives the difference in minutes.
	private static void assertMinutes(Calendar expected, Calendar actual) {
		assertEquals(0.0, (actual.getTimeInMillis() - expected.getTimeInMillis()) / 60000.0, 2.0);
	}

	private static void assertSolar(SolarEclipse.Type type, Calendar maximum, SolarEclipse eclipse) {
		assertEquals(type, eclipse.getType());
		assertMinutes(maximum, eclipse.getMaximumEclipse());
	}

	@Test
	public void nextSolarEclipse() {
		SolarEclipseCalculator calculator = new SolarEclipseCalculator(RuntimeEnvironment.getApplication());
		calculator.init();
		assertSolar(SolarEclipse.Type.TOTAL, utc(2024, 4, 8, 18, 17),
				calculator.getNextEvent(32.0, -100.0, utc(2024, 4, 7, 12, 0), SolarEclipse.Type.TOTAL));
		// A start after it gives the next total one.
		assertSolar(SolarEclipse.Type.TOTAL, utc(2026, 8, 12, 17, 46),
				calculator.getNextEvent(32.0, -100.0, utc(2024, 4, 9, 12, 0), SolarEclipse.Type.TOTAL));
		assertSolar(SolarEclipse.Type.ANNULAR, utc(2023, 10, 14, 17, 59),
				calculator.getNextEvent(32.0, -100.0, utc(2023, 10, 13, 12, 0), SolarEclipse.Type.ANNULAR));
		assertSolar(SolarEclipse.Type.PARTIAL, utc(2025, 3, 29, 10, 47),
				calculator.getNextEvent(52.5, 13.4, utc(2025, 1, 1, 0, 0), SolarEclipse.Type.PARTIAL));
	}

	@Test
	public void nextLunarEclipse() {
		LunarEclipseCalculator calculator = new LunarEclipseCalculator(RuntimeEnvironment.getApplication());
		calculator.init();
		Calendar start = utc(2025, 1, 1, 0, 0);
		LunarEclipse total = calculator.getNextEvent(52.5, 13.4, start, LunarEclipse.Type.TOTAL);
		assertEquals(LunarEclipse.Type.TOTAL, total.getType());
		assertMinutes(utc(2025, 3, 14, 6, 59), total.getMid());
		LunarEclipse partial = calculator.getNextEvent(52.5, 13.4, start, LunarEclipse.Type.PARTIAL);
		assertEquals(LunarEclipse.Type.PARTIAL, partial.getType());
		assertMinutes(utc(2026, 8, 28, 4, 13), partial.getMid());
		LunarEclipse penumbral = calculator.getNextEvent(52.5, 13.4, start, LunarEclipse.Type.PENUMBRAL);
		assertEquals(LunarEclipse.Type.PENUMBRAL, penumbral.getType());
		assertMinutes(utc(2027, 2, 20, 23, 13), penumbral.getMid());
	}
}
