package com.welbelia.sunfacts.model;

import com.welbelia.sunfacts.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Some conversion methods
 */
public class Convert {

	/*
	 * Most calculation methods return results in UTC.
	 */
    static TimeZone sTimeZoneUTC = TimeZone.getTimeZone("UTC");

    /**
     * Convert hour format (decimal hour) to calendar.
     * @param calendar Day to use to create calendar.
     * @param hour Hour expressed as decimal number. The saved one expressed as
     * HH:MM in UTC.
     * @return Calendar Calendar in UTC representing the hour.
     */
    public static Calendar convert2Calendar(Calendar calendar, double hour) {
        // Minutes are truncated, except that 59.5 or more rolls over into the next hour. Example:
        // 6.9958 gives 6 h 59.75 min, which becomes 7 h -0.25 min and sets 07:00.
        int hours = (int)hour;
        double minutes = (hour - hours) * 60;
        if (minutes >= 59.5) {
            hours++;
            minutes -= 60;
        }
        // The calendar is cloned so the caller's calendar is unchanged. The time zone is set
        // before the fields, so the date kept is the input's date in UTC and the new hours and
        // minutes are read as UTC. An hour of 24 rolls into the next day in a lenient Calendar.
        calendar = (Calendar)calendar.clone();
        calendar.setTimeZone(sTimeZoneUTC);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, (int)minutes);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Convert given calendar into calendar in UTC.
     * @param calendar Calendar to be converted into Calendar in UTC.
     * @return calendar Calendar with same time displayed, but in UTC.
     */
    public static Calendar convert2UTC(Calendar calendar) {
    	// Keeps the same instant; only the field view changes to UTC.
    	Calendar utcCal = Calendar.getInstance(sTimeZoneUTC);
    	utcCal.setTimeInMillis(calendar.getTimeInMillis());
        return utcCal;
    }

    /**
     * Convert an astronomical julian day into an UTC calendar.
     * 
     * @param jd
     *            The julian day in astronomical notation, i.e. day begins at
     *            noon.
     * @return Calendar in UTC time zone (seconds not set).
     */
    public static Calendar double2CalendarUTC(double jd) {
        int year, month, day, hour, minute;

        // Shifts the noon-based day start to midnight, so Z is the civil day number and jd - Z is
        // the fraction of that day.
        jd += 0.5;
        double Z = Math.floor(jd);
        double A;
        // Worked example: jd 2451545.0 gives Z 2451545, alpha 15, A 2451558, B 2453082, C 6715 and
        // E 14. That yields day 1, month 1, year 2000, 12:00.
        double alpha = Math.floor((Z - 1867216.25) / 36524.25);
        A = Z + 1 + alpha - Math.floor(alpha / 4);

        double B = A + 1524;
        double C = Math.floor((B - 122.1) / 365.25);
        double D = Math.floor(365.25 * C);
        double E = Math.floor((B - D) / 30.6001);
        double dday = Math.floor(B - D + 0.5) - Math.floor(30.6001 * E);
        double dmonth = (E < 14) ? E - 1 - 12 * Math.floor(E / 14) : E - 13;
        double dyear = C - 4715 - Math.floor((7 + dmonth) / 10);
        jd -= Z;
        jd *= 24;
        double dhour = jd;
        double dminute = Math.abs(jd) - Math.floor(Math.abs(jd));
        dminute = Math.round(dminute * 60);
        // Rounding can give 60 minutes, which carries into the hour. The hour may then reach 24
        // and roll into the next day when set.
        if (dminute == 60) {
            dminute = 0;
            dhour++;
        }
        year = (int)dyear;
        month = (int)dmonth;
        day = (int)dday;
        hour = (int)dhour;
        minute = (int)dminute;

        // Results are returned in UTC time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(sTimeZoneUTC);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        return calendar;
    }

    /**
     * Convert moon index to string id for use with getString() of resources.
     * 
     * @param moonPhaseIdx
     *            MoonPhase index.
     * @param wantShort
     *            True for short text, false for long text.
     * @return String resource id.
     */
    public static int moonPhaseIdx2StringResId(int moonPhaseIdx, boolean wantShort) {
        int resId;
        switch (moonPhaseIdx) {
        // Index 8 wraps around to new moon, the same as 0.
        case 0: // 0%
        case 8:
            resId = R.string.moonPhaseNewMoon;
            break;
        case 1: // up to 50%
            resId = R.string.moonPhaseWaxingCrescent;
            break;
        case 2: // ~50%
            resId = R.string.moonPhaseFirstQuarterMoon;
            break;
        case 3: // up to 100%
            resId = wantShort ? R.string.moonPhaseWaxingGibbousShort
                    : R.string.moonPhaseWaxingGibbous;
            break;
        case 4: // 100%
            resId = R.string.moonPhaseFullMoon;
            break;
        case 5: // down to 50%
            resId = wantShort ? R.string.moonPhaseWaningGibbousShort
                    : R.string.moonPhaseWaningGibbous;
            break;
        case 6: // ~50%
            resId = R.string.moonPhaseThirdQuarterMoon;
            break;
        case 7: // down to 0%
            resId = R.string.moonPhaseWaningCrescent;
            break;
        default: // Unexpected input
            // 0 is never a valid resource id, so callers must check for it before calling
            // getString().
            resId = 0;
            break;
        }
        return resId;
    }
}
