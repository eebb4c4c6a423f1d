/*
 * Keeps a fixed list of time zone IDs and lets callers work with positions in it: getTzIdx turns
 * an ID into a position, while getTimeZoneId and getTimeZoneCity turn a position back into an ID
 * or a display name. getOffset formats the UTC offset of any TimeZone at a given instant.
 */
package com.welbelia.lunasolcallibrary.timezones;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time zones offered for selection, ordered by their standard offset from UTC.
 */
public final class TimeZones {

    /**
     * The position of each entry is the key that the lookup methods exchange, so inserting or
     * reordering entries shifts the position of every zone that follows.
     */
    public static final String[] selectedTimeZones = {
            "Pacific/Pago_Pago",
            "Pacific/Honolulu",
            "America/Anchorage",
            "America/Los_Angeles",
            "America/Denver",
            "America/Phoenix",
            "America/Chicago",
            "America/Mexico_City",
            "America/Bogota",
            "America/Lima",
            "America/New_York",
            "America/Toronto",
            "America/Caracas",
            "America/Halifax",
            "America/Santiago",
            "America/Santo_Domingo",
            "America/St_Johns",
            "America/Argentina/Buenos_Aires",
            "America/Sao_Paulo",
            "Atlantic/South_Georgia",
            "Atlantic/Azores",
            "Atlantic/Cape_Verde",
            "Africa/Dakar",
            "Atlantic/Reykjavik",
            "Europe/Lisbon",
            "Europe/London",
            "Africa/Lagos",
            "Europe/Berlin",
            "Europe/Madrid",
            "Europe/Paris",
            "Europe/Rome",
            "Europe/Vienna",
            "Africa/Cairo",
            "Africa/Johannesburg",
            "Europe/Athens",
            "Europe/Helsinki",
            "Asia/Jerusalem",
            "Africa/Nairobi",
            "Asia/Riyadh",
            "Europe/Istanbul",
            "Europe/Moscow",
            "Asia/Tehran",
            "Asia/Dubai",
            "Asia/Kabul",
            "Asia/Karachi",
            "Asia/Kolkata",
            "Asia/Kathmandu",
            "Asia/Dhaka",
            "Asia/Yangon",
            "Asia/Bangkok",
            "Asia/Jakarta",
            "Asia/Hong_Kong",
            "Asia/Shanghai",
            "Asia/Singapore",
            "Australia/Perth",
            "Asia/Seoul",
            "Asia/Tokyo",
            "Australia/Adelaide",
            "Australia/Darwin",
            "Australia/Brisbane",
            "Australia/Melbourne",
            "Australia/Sydney",
            "Pacific/Noumea",
            "Antarctica/McMurdo",
            "Pacific/Auckland",
            "Pacific/Fiji",
            "Pacific/Tongatapu",
            "Pacific/Kiritimati"
    };

    private TimeZones() {
    }

    /**
     * Returns the position of the time zone in the list, -1 if it is not listed.
     */
    public static int getTzIdx(String tzId) {
        // This is a linear scan with exact, case-sensitive String.equals matching, so a null or
        // differently spelled ID falls through to -1.
        for (int i = 0; i < selectedTimeZones.length; i++) {
            if (selectedTimeZones[i].equals(tzId)) {
                return i;
            }
        }
        return -1;
    }

    public static String getTimeZoneId(int pos) {
        // A position outside 0..length-1, including the -1 from getTzIdx, throws
        // ArrayIndexOutOfBoundsException.
        return selectedTimeZones[pos];
    }

    /**
     * Returns the city that names the time zone, e.g. "Buenos Aires" for
     * "America/Argentina/Buenos_Aires".
     */
    public static String getTimeZoneCity(int pos, Context ctx) {
        String id = selectedTimeZones[pos];
        // Only the last path segment is kept, with underscores turned into spaces, so
        // "America/St_Johns" gives "St Johns". IDs with no slash come back whole because
        // lastIndexOf returns -1.
        return id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
    }

    /**
     * Returns the offset from UTC in force at the date, daylight saving included, e.g.
     * "UTC+05:30".
     */
    public static String getOffset(TimeZone tz, Calendar date) {
        // The offset in milliseconds is cut down to whole minutes. For example, -12600000 ms gives
        // -210 minutes, which becomes 3 hours and 30 minutes with a "-" sign.
        int minutes = tz.getOffset(date.getTimeInMillis()) / 60000;
        // The sign is taken separately so that the hours and minutes print from the absolute
        // value; an offset of zero gives "UTC+00:00".
        return String.format(Locale.getDefault(), "UTC%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
