/*
 * Tests the time zone database that DataModel.load() sets up. Each test clears the singleton
 * first, then calls init(context, "2019b") and asks getTimeZone for an id. The tests cover three
 * cases: a tzdata.bin copy in the cache directory when free space is reported, lookups straight
 * from the asset when it is not, and platform zones for ids the database lacks.
 */
package com.welbelia.lunasolcallibrary.timezones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The time zone database as DataModel.load() sets it up: init(context, "2019b"), then getTimeZone. */
@RunWith(RobolectricTestRunner.class)
public class ZoneInfoDBTest {
    /**
     * Milliseconds, the unit that TimeZone.getOffset and getRawOffset return.
     */
    private static final int HOUR = 3600000;

    /**
     * Month is zero-based, so callers pass Calendar constants. Noon UTC keeps each sample instant
     * well away from a midnight change of day.
     */
    private static long utc(int year, int month, int day) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, 12, 0);
        return c.getTimeInMillis();
    }

    // Robolectric keeps the app's statics between tests: start each from a fresh singleton, as a new
    // process would, so no zone comes from another test's cache instead of the source under test.
    @Before
    public void freshDatabase() throws Exception {
        // Clearing the static field makes getZoneInfoDB() hand each test a database that has not
        // been initialised yet.
        java.lang.reflect.Field instance = ZoneInfoDB.class.getDeclaredField("theZoneInfoDB");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void zoneFromCopiedDatabaseHasHistoricalOffsetsAndDst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reports free space for the cache directory. Without this, init makes no copy, as the
        // second test shows.
        ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
        ZoneInfoDB db = ZoneInfoDB.getZoneInfoDB();
        db.init(app, "2019b");
        assertTrue(new File(app.getCacheDir(), "tzdata.bin").length() > 0);

        // The padded id checks that surrounding blanks are ignored, since getID() returns the bare
        // id.
        TimeZone tz = db.getTimeZone(" Europe/Berlin ");
        assertEquals(ZoneInfo.class, tz.getClass());
        assertEquals("Europe/Berlin", tz.getID());
        assertEquals(HOUR, tz.getOffset(utc(2024, Calendar.JANUARY, 15)));
        assertEquals(2 * HOUR, tz.getOffset(utc(2024, Calendar.JULY, 15)));
        assertTrue(tz.inDaylightTime(new Date(utc(2024, Calendar.JULY, 15))));
        assertFalse(tz.inDaylightTime(new Date(utc(2024, Calendar.JANUARY, 15))));
        assertTrue(tz.useDaylightTime());
        assertEquals(HOUR, tz.getRawOffset());
        assertEquals(HOUR, tz.getDSTSavings());
        // Germany kept no daylight saving time from 1950 to 1979.
        assertEquals(HOUR, tz.getOffset(utc(1975, Calendar.JULY, 15)));

        // Local calendars use it: 2024-03-31 02:00 CET is the spring change.
        GregorianCalendar local = new GregorianCalendar(tz);
        // Noon UTC minus 11 hours plus 1 ms is 01:00:00.001 UTC. That is just after the 02:00 CET
        // change, so the local hour reads 3.
        local.setTimeInMillis(utc(2024, Calendar.MARCH, 31) - 11 * HOUR + 1);
        assertEquals(3, local.get(Calendar.HOUR_OF_DAY));

        // Places keep their zone serialised.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The round trip must keep both the id and the daylight rules, checked on the July offset.
        new ObjectOutputStream(bytes).writeObject(tz);
        TimeZone back = (TimeZone) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Europe/Berlin", back.getID());
        assertEquals(2 * HOUR, back.getOffset(utc(2024, Calendar.JULY, 15)));
    }

    @Test
    public void withoutLocalCopyZonesComeFromTheAsset() {
        // No free space reported anywhere: nothing is copied.
        Application app = RuntimeEnvironment.getApplication();
        ZoneInfoDB db = ZoneInfoDB.getZoneInfoDB();
        db.init(app, "2019b");
        // With no stats registered, init leaves no tzdata.bin in the cache.
        assertFalse(new File(app.getCacheDir(), "tzdata.bin").exists());

        TimeZone tz = db.getTimeZone("America/Santiago");
        assertEquals(ZoneInfo.class, tz.getClass());
        // Santiago is on its summer offset in January and its winter offset in July.
        assertEquals(-3 * HOUR, tz.getOffset(utc(2024, Calendar.JANUARY, 15)));
        assertEquals(-4 * HOUR, tz.getOffset(utc(2024, Calendar.JULY, 15)));
    }

    @Test
    public void idsOutsideTheDatabaseFallBackToThePlatform() {
        ZoneInfoDB db = ZoneInfoDB.getZoneInfoDB();
        db.init(RuntimeEnvironment.getApplication(), "2019b");
        // Europe/Vatican is missing from the "2019b" data, so a platform zone with the same id
        // comes back. An id that no source knows gives GMT.
        TimeZone vatican = db.getTimeZone("Europe/Vatican");
        assertFalse(vatican instanceof ZoneInfo);
        assertEquals("Europe/Vatican", vatican.getID());
        assertEquals("GMT", db.getTimeZone("Mars/Olympus_Mons").getID());
    }
}
