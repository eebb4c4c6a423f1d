/*
 * Static helpers that turn day lengths, clock times and time differences into display strings and
 * compute a place's UTC offset for a date.
 */
package com.welbelia.sunfacts.model;

import com.welbelia.sunfacts.Helpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {

    /**
     * Takes fractional hours, and the carries stop rounding from showing 60 seconds or minutes:
     * 10.99999 gives 59.96 seconds rounded to 60, which carries through to 11h00m00s.
     */
    public static String formatDayLengthString(double dayLength) {
        int hours = (int) dayLength;
        double min = (dayLength - hours) * 60.0;
        if (min >= 60.0) {
            hours++;
            min -= 60.0;
        }
        int sec = (int) ((min - (int) min) * 60.0 + 0.5);
        if (sec >= 60) {
            min += 1.0;
            sec -= 60;
        }
        if (min >= 60) {
            hours++;
            min -= 60.0;
        }
        return String.format(Locale.getDefault(), "%dh%02dm%02ds", hours, (int) min, sec);
    }

    public static String formatTime(DateFormat timeFormat, boolean timeValid, Calendar time) {
        return timeValid ? Helpers.formatTime(timeFormat, time) : "-";
    }

    public static double getUTCDiff(Place place, Calendar date) {
        // The place's zone is used only when its ID is non-empty; otherwise the device default
        // applies.
        TimeZone tz = TimeZone.getDefault();
        if (place.getTimezoneId() != null && place.getTimezoneId().length() > 0) {
            tz = place.getTimezone();
        }
        Calendar calLocal = Calendar.getInstance(tz);
        calLocal.set(Calendar.YEAR, date.get(Calendar.YEAR));
        calLocal.set(Calendar.MONTH, date.get(Calendar.MONTH));
        calLocal.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        // Noon on the given day decides whether daylight saving applies; a zone at UTC-5 with one
        // hour of saving gives -4.0 on a summer date.
        calLocal.set(Calendar.HOUR_OF_DAY, 12);
        calLocal.set(Calendar.MINUTE, 0);
        calLocal.set(Calendar.SECOND, 0);
        double utcDiffHours = tz.getRawOffset() / 1000.0 / 3600.0;
        if (tz.useDaylightTime() && tz.inDaylightTime(calLocal.getTime())) {
            utcDiffHours += tz.getDSTSavings() / 1000.0 / 3600.0;
        }
        return utcDiffHours;
    }

    public static String timeOffset(Calendar offsetTo, Calendar offsetFrom) {
        double offsetMin = (offsetTo.getTimeInMillis() - offsetFrom.getTimeInMillis()) / 1000.0 / 60;
        // Rounds half away from zero and takes the sign from the total, so -30 minutes prints
        // -0h30m while -90 minutes prints -1h30m.
        long offsetRoundedMin = (long) ((offsetMin < 0) ? offsetMin - 0.5 : offsetMin + 0.5);
        long timeOffsetH = (long) (offsetRoundedMin / 60.0);
        long timeOffsetM = Math.abs(offsetRoundedMin - timeOffsetH * 60);
        return String.format(Locale.getDefault(), "%s%dh%02dm", (offsetRoundedMin < 0) ? "-" : "+", Math.abs(timeOffsetH), timeOffsetM);
    }
}
