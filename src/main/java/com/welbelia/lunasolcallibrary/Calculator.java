/*
 * Computes one day's sun and moon values for a latitude and longitude, stores them in two
 * RiseSetInfo records, and the public getters read those records back. Each calc overload first
 * fills the sun record from CelestialCalculator: rise, set, transit, twilights, blue hour and
 * golden hour. It then builds the moon record: a SunMoonCalculator run at the UTC hour of local
 * noon supplies transit and illumination, which is bucketed into a phase index and checked against
 * the real new/full moon dates, and CelestialCalculator supplies age, distance, visibility, rise
 * and set. Getters return what the latest calc stored, so calc must run before they are read.
 */
package com.welbelia.lunasolcallibrary;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

/**
 *  Provides sun and moon data (rise, set, transit, twilights, moon phase) for a location and date.
 *  */
public class Calculator {

	/**
	 * Multiplier from degrees to radians, e.g. 90 * DEG = π/2; used on latitude and longitude
	 * before they go to SunMoonCalculator.
	 */
	final private double DEG = Math.PI / 180.0;
	/**
	 * Multiplier from radians to degrees; turns the moon declination from SunMoonCalculator into
	 * degrees.
	 */
	final private double RAD = 180.0 / Math.PI;

	/**
	 * UTC zone for the calendars built in convert2Calendar and for the moon-details time, so their
	 * fields are read without any local offset.
	 */
	private TimeZone mTimeZoneUTC;
	private CelestialCalculator mCelestialCalculator;

	/**
	 * Mutable result record shared by sun and moon; each *Valid flag says whether the matching
	 * time may be used, and when it is false the time can be 0 or an unchecked value. Moon transit
	 * is kept as fractional hours, e.g. 14:30:36 becomes 14.51.
	 */
	private class RiseSetInfo {
		public double equationOfTime;
		public double declination;
		public CelestialObjectRiseSet.RiseSetType type;
		public double distance;
		public boolean valid;
		public boolean riseValid;
		public boolean setValid;
		public boolean transitValid;
		public double rise;
		public double set;
		public double transit;
		public double moonage;
		public double phase;
		public int phaseIdx;
		public boolean nauticalTwilightValid;
		public boolean civilTwilightValid;
		public boolean astronomicalTwilightValid;
		public boolean blueHourMorningValid;
		public boolean blueHourEveningValid;
		public boolean goldenHourValid;
		public double nauticalTwilightMorning;
		public double nauticalTwilightEvening;
		public double civilTwilightMorning;
		public double civilTwilightEvening;
		public double astronomicalTwilightMorning;
		public double astronomicalTwilightEvening;
		public double blueHourMorningBegin;
		public double blueHourMorningEnd;
		public double blueHourEveningBegin;
		public double blueHourEveningEnd;
		public double goldenHourMorning;
		public double goldenHourEvening;
	}

	/**
	 * Replaced by a fresh record at the start of each calc, so no sun value from an earlier call
	 * survives.
	 */
	private RiseSetInfo mSun;
	/**
	 * Replaced midway through calc, after the sun values are set, and then filled only by the moon
	 * steps.
	 */
	private RiseSetInfo mMoon;

	//////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////
	public Calculator() {
		// The default constructor only sets up the helpers; mSun.type stays null until calc runs,
		// so sunDayLength cannot be used before that.
		mTimeZoneUTC 			= TimeZone.getTimeZone("UTC");
		mCelestialCalculator 	= new CelestialCalculator();
		mSun					= new RiseSetInfo();		// Init Sun Data Structure
		mMoon					= new RiseSetInfo(); 		// Init Moon Data Structure
	}

	/**
	 * Logs a date as day, month, year, then hour, minute, second, then the zone name; MONTH is
	 * zero-based in Calendar, hence the +1.
	 */
	private void DumpDate(String comment, Calendar cal) {
		Log.i("Calculator", comment + " " +String.format("%02d%02d%d - %02d%02d%02d %s",
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.MONTH)+1,
				cal.get(Calendar.YEAR),
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND),
				cal.getTimeZone().getDisplayName()
		));
	}

	// Replaces a new/full moon index by a neighbouring phase when the exact new/full moon is not on the selected day
	private int checkFullNewMoon(int phase, Calendar selectedDate) {

		// A copy at midnight, so the five-day offset below is counted in whole days and the
		// caller's calendar is not changed.
		Calendar selectedDate_startOfDay = (Calendar) selectedDate.clone();
		selectedDate_startOfDay.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate_startOfDay.set(Calendar.MINUTE, 0);
		selectedDate_startOfDay.set(Calendar.SECOND, 0);
		selectedDate_startOfDay.set(Calendar.MILLISECOND, 0);

		// Only indices 0 and 4 are checked; every other index is returned unchanged.
		if ((phase == 0) || (phase == 4)) {

			Calendar searchStart = (Calendar) selectedDate_startOfDay.clone();
			// Starting five days before the selected day lets the returned dates include an event
			// lying a few days before it, not only after it.
			searchStart.add(Calendar.DATE, -5);
			Calendar[] fullNewMoonDates = mCelestialCalculator.calcNextFullNewMoonDates(searchStart);
			// Both dates are put into the caller's zone so that the day comparisons below use
			// local day boundaries.
			Calendar fullNewMoon0Date = utc2selectedTz(fullNewMoonDates[0], selectedDate.getTimeZone());
			Calendar fullNewMoon1Date = utc2selectedTz(fullNewMoonDates[1], selectedDate.getTimeZone());

			// Entry 0 is tested against index 0. Example: if that event falls two days after the
			// selected day, the index becomes 7; if it falls before, it becomes 1.
			if (phase == 0) {
				if (!isSameDay(fullNewMoon0Date, selectedDate)) {
					if (isBefore(selectedDate, fullNewMoon0Date))
						phase = 7;
					else
						phase = 1;
				}
			}

			// Entry 1 is tested against index 4: an event after the selected day gives 3, one
			// before it gives 5.
			if (phase == 4) {
				if (!isSameDay(fullNewMoon1Date, selectedDate)) {
					if (isBefore(selectedDate, fullNewMoon1Date))
						phase = 3;
					else
						phase = 5;
				}
			}
		}
		return phase;
	}

	/**
	 * Builds a UTC calendar from [year, month (1-based), day, hour, minute, second] and then
	 * shifts it by the offset in minutes. Its fields then show local wall-clock values even though
	 * the zone stays UTC. Example: 22:30 with offset +2 reads 00:30 on the next day.
	 */
	private Calendar convert2Calendar(int[] dateFields, double utcOffset) {

		Calendar dateTime = Calendar.getInstance(mTimeZoneUTC);
		dateTime.set(Calendar.YEAR, dateFields[0]);
		dateTime.set(Calendar.MONTH, dateFields[1]-1);
		dateTime.set(Calendar.DAY_OF_MONTH, dateFields[2]);
		dateTime.set(Calendar.HOUR_OF_DAY, dateFields[3]);
		dateTime.set(Calendar.MINUTE, dateFields[4]);
		dateTime.set(Calendar.SECOND, dateFields[5]);
		dateTime.set(Calendar.MILLISECOND,0);

		// Fractional offsets are kept to the minute: 5.5 h adds 330 minutes.
		dateTime.add(Calendar.MINUTE,(int)(utcOffset * 60));

		return dateTime;
	}

	/**
	 * Logs the zone and the date fields line by line; the month is shown zero-based as Calendar
	 * stores it.
	 */
	private void dumpCalendar(String title, Calendar gCal){
		Log.i("Calculator", title);
		Log.i("Calculator", String.format("TimeZone: %s", gCal.getTimeZone().getDisplayName()));
		Log.i("Calculator", String.format("Year: %d", gCal.get(Calendar.YEAR)));
		Log.i("Calculator", String.format("Month: %d", gCal.get(Calendar.MONTH)));
		Log.i("Calculator", String.format("Day: %d", gCal.get(Calendar.DAY_OF_MONTH)));
		Log.i("Calculator", String.format("Hour: %d", gCal.get(Calendar.HOUR_OF_DAY)));
		Log.i("Calculator", String.format("Minute: %d", gCal.get(Calendar.MINUTE)));
	}

	/**
	 * Compares whole days only, using year and day of year in each calendar's own zone; the same
	 * day gives false, and the time of day is ignored.
	 */
	private boolean isBefore(Calendar date1, Calendar date2) {

		int year1 = date1.get(Calendar.YEAR);
		int year2 = date2.get(Calendar.YEAR);
		int dayOfYear1 = date1.get(Calendar.DAY_OF_YEAR);
		int dayOfYear2 = date2.get(Calendar.DAY_OF_YEAR);

		if (year1 == year2) {
			return dayOfYear1 < dayOfYear2;
		}
		return year1 < year2;
	}

	/**
	 * True when era, year and day of year match, each read in its own calendar's zone; null
	 * arguments raise IllegalArgumentException.
	 */
	private static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return ((cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)) &&
				(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
				(cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)));
	}

	/**
	 * Keeps the same instant but reads it in selectedTz, so get() returns local fields; null input
	 * gives null.
	 */
	private Calendar utc2selectedTz(Calendar utcTime, TimeZone selectedTz) {
		if (utcTime != null) {
			Calendar selectedTime = Calendar.getInstance(selectedTz);
			selectedTime.setTimeInMillis(utcTime.getTimeInMillis());
			return selectedTime;
		}
		return null;
	}

	/**
	 * These getters return the sun record from the latest calc; the times are only meaningful when
	 * the matching *Valid getter is true.
	 */
	public double astronomicalTwilightEvening() { return mSun.astronomicalTwilightEvening; }

	public double astronomicalTwilightMorning() { return mSun.astronomicalTwilightMorning; }

	public boolean astronomicalTwilightValid() { return mSun.astronomicalTwilightValid; }

	public double blueHourEveningBegin() { return mSun.blueHourEveningBegin; }

	public double blueHourEveningEnd() { return mSun.blueHourEveningEnd; }

	public boolean blueHourEveningValid() { return mSun.blueHourEveningValid; }

	public double blueHourMorningBegin() { return mSun.blueHourMorningBegin; }

	public double blueHourMorningEnd() { return mSun.blueHourMorningEnd; }

	public boolean blueHourMorningValid() { return mSun.blueHourMorningValid; }

	/**
	 * Variant with two calendars: selectedDateTime drives the sun details, twilights, blue and
	 * golden hour, and the new/full moon check; selectedDate drives sun and moon rise/set, the
	 * SunMoonCalculator date and the same-day tests for the moon transit. gmtOffset is in hours.
	 */
	public void calc(double latDeg, double lonDeg, Calendar selectedDateTime, Calendar selectedDate, double gmtOffset) {

		mSun 			= new RiseSetInfo();		// Init Sun
  		CelestialSunDetails sunDetails = mCelestialCalculator.calcSunDetails( selectedDateTime, gmtOffset, latDeg );
		mSun.equationOfTime 			= sunDetails.eot;
		mSun.declination  				= sunDetails.decl;
		CelestialObjectRiseSet sunRiseSet = mCelestialCalculator.calcSunRiseSet(selectedDate, latDeg, lonDeg);
		// A day without a crossing of the horizon has neither rise nor set; every other type marks
		// both as valid.
		if (( sunRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ) ||
				(sunRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon ) ) {	// No rise/set
			mSun.riseValid			= false;
			mSun.setValid			= false;
		}else{
			mSun.riseValid			= true;
			mSun.setValid			= true;
		}
		mSun.rise 				= sunRiseSet.rise;
		mSun.set 				= sunRiseSet.set;
		mSun.type 				= sunRiseSet.type;
		mSun.distance 			= sunRiseSet.distance;
		// A transit still counts when the sun stays above the horizon all day; it is dropped only
		// when the sun stays below all day.
		mSun.transitValid 		= ( sunRiseSet.type != CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon );
		mSun.transit 			= sunRiseSet.transit;

  		CelestialObjectRiseSet astronomicalTwilight = mCelestialCalculator.calcAstronomicalTwilight(selectedDateTime,latDeg,lonDeg);
  		CelestialObjectRiseSet nauticalTwilight = mCelestialCalculator.calcNauticalTwilight(selectedDateTime,latDeg,lonDeg);
  		CelestialObjectRiseSet civilTwilight = mCelestialCalculator.calcCivilTwilight(selectedDateTime,latDeg,lonDeg);
  		CelestialObjectRiseSet blueHour4 = mCelestialCalculator.calcBlueHour4(selectedDateTime,latDeg,lonDeg);
  		CelestialObjectRiseSet blueHour8 = mCelestialCalculator.calcBlueHour8(selectedDateTime,latDeg,lonDeg);
  		CelestialObjectRiseSet goldenHour = mCelestialCalculator.calcGoldenHour(selectedDateTime,latDeg,lonDeg);
		mSun.astronomicalTwilightValid = (astronomicalTwilight.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.nauticalTwilightValid = (nauticalTwilight.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.civilTwilightValid = (civilTwilight.type == CelestialObjectRiseSet.RiseSetType.Normal);
		// Blue hour needs both the 4 and the 8 result to be Normal, because each period spans one
		// time from each. The morning runs from the 8 rise to the 4 rise, and the evening from the
		// 4 set to the 8 set.
		mSun.blueHourMorningValid = (blueHour4.type == CelestialObjectRiseSet.RiseSetType.Normal) && (blueHour8.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.blueHourEveningValid = (blueHour4.type == CelestialObjectRiseSet.RiseSetType.Normal) && (blueHour8.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.goldenHourValid = (goldenHour.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.astronomicalTwilightMorning  = astronomicalTwilight.rise;
		mSun.astronomicalTwilightEvening  = astronomicalTwilight.set;
		mSun.nauticalTwilightMorning  = nauticalTwilight.rise;
		mSun.nauticalTwilightEvening  = nauticalTwilight.set;
		mSun.civilTwilightMorning  = civilTwilight.rise;
		mSun.civilTwilightEvening  = civilTwilight.set;
		mSun.blueHourMorningBegin  = blueHour8.rise; // BH8
		mSun.blueHourMorningEnd  = blueHour4.rise; // BH4
		mSun.blueHourEveningBegin  = blueHour4.set; // BH4
		mSun.blueHourEveningEnd  = blueHour8.set; // BH8
		mSun.goldenHourMorning  = goldenHour.rise;
		mSun.goldenHourEvening  = goldenHour.set;

        double latRad = latDeg * DEG;
        double lonRad = lonDeg * DEG;

        mMoon = new RiseSetInfo(); 		// Init Moon Data Structure

        Calendar transitCalendar = Calendar.getInstance();
        // UTC hour of local noon. Offset +2 gives 10.0, so 10:00; offset +5.5 gives 6.5, so 6:30.
        // The casts truncate toward zero, so an offset above 12 yields a negative hour and minute.
        double localNoonTime = 12.0 - gmtOffset;
		int localNoonHour = (int) localNoonTime;
		int localNoonMinute = (int) ((localNoonTime - localNoonHour) * 60);

        try {

			// The Calendar month is zero-based, hence +1; the angles go in as radians.
			SunMoonCalculator smc = new SunMoonCalculator(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH)+1, selectedDate.get(Calendar.DAY_OF_MONTH),
					localNoonHour,
					localNoonMinute,
					0,
					lonRad,
					latRad);

			smc.calcSunAndMoon();

			// Each of the three transit candidates is turned into date fields, and the first one
			// that lands on the selected local day is used.
			int[] todayMoonTransit1Array = smc.getDate(smc.moon.transit1);
			int[] todayMoonTransit2Array = smc.getDate(smc.moon.transit2);
			int[] todayMoonTransit3Array = smc.getDate(smc.moon.transit3);

			// Use the first moon transit that falls on the selected day
			Calendar calTransit1 = convert2Calendar(todayMoonTransit1Array,gmtOffset);

			if (isSameDay(calTransit1, selectedDate)) {
				transitCalendar = calTransit1;
				// Hours plus minutes/60 plus seconds/3600 from the UTC date fields; the offset
				// that convert2Calendar applied is not included in this value.
				mMoon.transit = todayMoonTransit1Array[3] + (double) todayMoonTransit1Array[4] / 60 + (double) todayMoonTransit1Array[5] / 3600;
				mMoon.transitValid = true;
			} else {
				Calendar calTransit2 = convert2Calendar(todayMoonTransit2Array,gmtOffset);

				if (isSameDay(calTransit2, selectedDate)) {
					transitCalendar = calTransit2;
					mMoon.transit = todayMoonTransit2Array[3] + (double) todayMoonTransit2Array[4] / 60 + (double) todayMoonTransit2Array[5] / 3600;
					mMoon.transitValid = true;
				} else {
					Calendar calTransit3 = convert2Calendar(todayMoonTransit3Array,gmtOffset);

					if (isSameDay(calTransit3, selectedDate)) {
						transitCalendar = calTransit3;
						mMoon.transit = todayMoonTransit3Array[3] + (double) todayMoonTransit3Array[4] / 60 + (double) todayMoonTransit3Array[5] / 3600;
						mMoon.transitValid = true;
					} else {
						mMoon.transitValid = false;
						mMoon.transit = 0;
					}
				}
			}

			// Wraps the hour value into 0..24 in case it falls outside that range.
			if (mMoon.transit > 24) {
				mMoon.transit = mMoon.transit-24;
			} else {
				if (mMoon.transit < 0)
					mMoon.transit = mMoon.transit+24;
			}

			// The illumination stored in phase is overwritten later by calcMoonDetails; here only
			// smc's value is used, for the phase index.
			mMoon.declination = smc.moon.declination*RAD;
			mMoon.phase = smc.moon.illuminationPhase;

			// Buckets illumination (a 0..100 scale by these limits) into eight indices. Below 1
			// gives 0 and above 99 gives 4. Otherwise the age splits the cycle at 14.765 days,
			// half a synodic month: while waxing, below 49 gives 1, up to 51 gives 2, and anything
			// else gives 3. While waning, 51 or more gives 5, 49 or more gives 6, and anything
			// else gives 7. Example: 30 at age 20 days gives 7.
			if (smc.moon.illuminationPhase < 1) {
				mMoon.phaseIdx = 0;
			} else {
				if (smc.moon.illuminationPhase > 99){
					mMoon.phaseIdx = 4;
				} else {
					if (smc.moonAge < 14.765){  // growing moon
						if (smc.moon.illuminationPhase < 49){
							mMoon.phaseIdx = 1;
						} else {
							if (smc.moon.illuminationPhase < 51){
								mMoon.phaseIdx = 2;
							} else {
								mMoon.phaseIdx = 3;
							}
						}
					} else { // shrinking moon
						if (smc.moon.illuminationPhase >= 51) {
							mMoon.phaseIdx = 5;
						} else {
							if (smc.moon.illuminationPhase >= 49) {
								mMoon.phaseIdx = 6;
							} else {
								mMoon.phaseIdx = 7;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// On any failure the transit stays invalid and phaseIdx keeps its default 0, so the
			// new-moon check below still runs on it.
			Log.e("LunaSolCalLib", "Calculator::calc: excecption: " + e.getMessage());
		}

		// A 0 or 4 from the illumination limits is kept only when the real event falls on the
		// selected day; otherwise it becomes a neighbouring index.
		if ((mMoon.phaseIdx == 0) || (mMoon.phaseIdx == 4)) {
			mMoon.phaseIdx = checkFullNewMoon(mMoon.phaseIdx, selectedDateTime);
		}

        Calendar moonDetailsTime = Calendar.getInstance(mTimeZoneUTC);
        if (mMoon.transitValid) {
			// Undoes the forward shift from convert2Calendar, so the fields again show the UTC
			// transit instant passed to calcMoonDetails. Without a transit, the instant of
			// selectedDate is used.
			moonDetailsTime = (Calendar) transitCalendar.clone();
			moonDetailsTime.add(Calendar.MINUTE, (int)(gmtOffset * 60) * -1);
        } else {
            moonDetailsTime.setTimeInMillis(selectedDate.getTimeInMillis());
        }
		CelestialMoonDetails moonDetails = mCelestialCalculator.calcMoonDetails(moonDetailsTime);
		// These values replace the illumination taken from smc, so moonphase and moonPercentage
		// report the visibility from calcMoonDetails.
		mMoon.phase  = moonDetails.visibility;
		mMoon.moonage  = moonDetails.age;
		mMoon.distance  = moonDetails.distance;

		CelestialObjectRiseSet moonRiseSet = mCelestialCalculator.calcMoonRiseSet(selectedDate, gmtOffset, latDeg, lonDeg);
		// Rise is valid for Normal or SetInvalid, and set is valid for Normal or RiseInvalid. For
		// the two all-day types, rise, set and type are left at their defaults (0 and null).
		if (( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ) ||
			(moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon ) ) {	// No rise/set
			mMoon.riseValid			= false;
			mMoon.setValid			= false;
		}else{
			mMoon.riseValid			= ( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.Normal) ||
					( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.SetInvalid);
			mMoon.setValid			= ( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.Normal ) ||
					( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.RiseInvalid);
			mMoon.rise 				= moonRiseSet.rise;
			mMoon.set 				= moonRiseSet.set;
			mMoon.type 				= moonRiseSet.type;
		}
	}

	public double civilTwilightEvening() { return mSun.civilTwilightEvening; }

	public double civilTwilightMorning() { return mSun.civilTwilightMorning; }

	public boolean civilTwilightValid() { return mSun.civilTwilightValid; }

	/**
	 * Equation of time exactly as calcSunDetails returned it.
	 */
	public double equationOfTime() { return mSun.equationOfTime; };

	public double goldenHourEvening() { return mSun.goldenHourEvening; }

	public double goldenHourMorning() { return mSun.goldenHourMorning; }

	public boolean goldenHourValid() { return mSun.goldenHourValid; }

	public double moonAge() { return mMoon.moonage; };

	public double moonDeclination() { return mMoon.declination; };

	public double moonDistance() { return mMoon.distance; };

	/**
	 * The stored visibility times 100.
	 */
	public double moonPercentage() { return mMoon.phase*100; };

	/**
	 * Moon transit in fractional hours; the two calc variants derive it differently, so its
	 * meaning depends on the variant used.
	 */
	public double moonnoon() { return mMoon.transit; };

	public boolean moonnoonValid() { return mMoon.transitValid; };

	public double moonphase() { return mMoon.phase; };

	public int moonphaseIdx() { return mMoon.phaseIdx; };

	public double moonrise() { return mMoon.rise; };

	public boolean moonriseValid() { return mMoon.riseValid; };

	public double moonset() { return mMoon.set; };

	public boolean moonsetValid() { return mMoon.setValid; };

	public double nauticalTwilightEvening() { return mSun.nauticalTwilightEvening; }

	public double nauticalTwilightMorning() { return mSun.nauticalTwilightMorning; }

	public boolean nauticalTwilightValid() { return mSun.nauticalTwilightValid; }

	/**
	 * All day above gives 24 and all day below gives 0. Any other type gives set minus rise,
	 * wrapped by 24 when it is negative. Example: rise 22.0 and set 4.0 give -18, which becomes 6.
	 */
	public double sunDayLength() {
		double dayLength = 24.0;
		switch (mSun.type) {
			case AllDayAboveHorizon:
				break;
			case AllDayBelowHorizon:
				dayLength = 0;
				break;
			default:
				dayLength = mSun.set-mSun.rise;
				if (dayLength < 0.0 )
					dayLength += 24;
				break;
		}
		return dayLength;
	};

	public double sunDeclination() { return mSun.declination; };

	/**
	 * Multiplies the stored distance by CelestialCalculator.AU.
	 */
	public double sunDistance() { return mSun.distance*CelestialCalculator.AU; };

	public double sunnoon() { return mSun.transit; };

	public boolean sunnoonValid() { return mSun.transitValid; };

	public double sunrise() { return mSun.rise; };

	public boolean sunriseValid() { return mSun.riseValid; };

	/**
	 * May be null if calc has not run.
	 */
	public CelestialObjectRiseSet.RiseSetType sunrisesetType() { return mSun.type; };

	public double sunset() { return mSun.set; };

	public boolean sunsetValid() { return mSun.setValid; };

	/**
	 * Single-calendar variant: selectedDate serves every step that the other overload splits
	 * between two calendars.
	 */
	public void calc(double latDeg, double lonDeg, Calendar selectedDate, double gmtOffset) {

		mSun 			= new RiseSetInfo();		// Init Sun
		CelestialSunDetails sunDetails = mCelestialCalculator.calcSunDetails( selectedDate, gmtOffset, latDeg );
		mSun.equationOfTime 			= sunDetails.eot;
		mSun.declination  				= sunDetails.decl;
		CelestialObjectRiseSet sunRiseSet = mCelestialCalculator.calcSunRiseSet(selectedDate, latDeg, lonDeg);
		if (( sunRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ) ||
				(sunRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon ) ) {	// No rise/set
			mSun.riseValid			= false;
			mSun.setValid			= false;
		}else{
			mSun.riseValid			= true;
			mSun.setValid			= true;
		}
		mSun.rise 				= sunRiseSet.rise;
		mSun.set 				= sunRiseSet.set;
		mSun.type 				= sunRiseSet.type;
		mSun.distance 			= sunRiseSet.distance;
		mSun.transitValid 		= ( sunRiseSet.type != CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon );
		mSun.transit 			= sunRiseSet.transit;

		CelestialObjectRiseSet astronomicalTwilight = mCelestialCalculator.calcAstronomicalTwilight(selectedDate,latDeg,lonDeg);
		CelestialObjectRiseSet nauticalTwilight = mCelestialCalculator.calcNauticalTwilight(selectedDate,latDeg,lonDeg);
		CelestialObjectRiseSet civilTwilight = mCelestialCalculator.calcCivilTwilight(selectedDate,latDeg,lonDeg);
		CelestialObjectRiseSet blueHour4 = mCelestialCalculator.calcBlueHour4(selectedDate,latDeg,lonDeg);
		CelestialObjectRiseSet blueHour8 = mCelestialCalculator.calcBlueHour8(selectedDate,latDeg,lonDeg);
		CelestialObjectRiseSet goldenHour = mCelestialCalculator.calcGoldenHour(selectedDate,latDeg,lonDeg);
		mSun.astronomicalTwilightValid = (astronomicalTwilight.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.nauticalTwilightValid = (nauticalTwilight.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.civilTwilightValid = (civilTwilight.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.blueHourMorningValid = (blueHour4.type == CelestialObjectRiseSet.RiseSetType.Normal) && (blueHour8.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.blueHourEveningValid = (blueHour4.type == CelestialObjectRiseSet.RiseSetType.Normal) && (blueHour8.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.goldenHourValid = (goldenHour.type == CelestialObjectRiseSet.RiseSetType.Normal);
		mSun.astronomicalTwilightMorning  = astronomicalTwilight.rise;
		mSun.astronomicalTwilightEvening  = astronomicalTwilight.set;
		mSun.nauticalTwilightMorning  = nauticalTwilight.rise;
		mSun.nauticalTwilightEvening  = nauticalTwilight.set;
		mSun.civilTwilightMorning  = civilTwilight.rise;
		mSun.civilTwilightEvening  = civilTwilight.set;
		mSun.blueHourMorningBegin  = blueHour8.rise; // BH8
		mSun.blueHourMorningEnd  = blueHour4.rise; // BH4
		mSun.blueHourEveningBegin  = blueHour4.set; // BH4
		mSun.blueHourEveningEnd  = blueHour8.set; // BH8
		mSun.goldenHourMorning  = goldenHour.rise;
		mSun.goldenHourEvening  = goldenHour.set;

		double latRad = latDeg * DEG;
		double lonRad = lonDeg * DEG;

		mMoon = new RiseSetInfo(); 		// Init Moon Data Structure

		Calendar transitCalendar = Calendar.getInstance();
		// Same noon conversion as in the other overload: the UTC hour of local noon, truncated
		// toward zero.
		double localNoonTime = 12.0 - gmtOffset;
		int localNoonHour = (int) localNoonTime;
		int localNoonMinute = (int) ((localNoonTime - localNoonHour) * 60);

		try {

			SunMoonCalculator smc = new SunMoonCalculator(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH)+1, selectedDate.get(Calendar.DAY_OF_MONTH),
					localNoonHour,
					localNoonMinute,
					0,
					lonRad,
					latRad);

			smc.calcSunAndMoon();

			int[] todayMoonTransit1Array = smc.getDate(smc.moon.transit1);
			int[] todayMoonTransit2Array = smc.getDate(smc.moon.transit2);
			int[] todayMoonTransit3Array = smc.getDate(smc.moon.transit3);

			// Use the first moon transit that falls on the selected day
			Calendar calTransit1 = convert2Calendar(todayMoonTransit1Array,gmtOffset);

			// Here the transit is taken from the Julian day rather than from date fields.
			// Subtracting 2440587.5, the Julian day of the Unix epoch, gives days since the epoch.
			// Subtracting the local epoch-day number of selectedDate (its millis plus the zone
			// offset, divided by 86400000 and floored) leaves a day fraction, which times 24 gives
			// hours. Example: a JD of 2440589.0 on local epoch day 1 gives 0.5 × 24 = 12.0.
			if (isSameDay(calTransit1, selectedDate)) {
				transitCalendar = calTransit1;
				mMoon.transit = (smc.moon.transit1 - 2440587.5 - Math.floor((selectedDate.getTimeInMillis() + selectedDate.getTimeZone().getOffset(selectedDate.getTimeInMillis())) / 86400000.0)) * 24;
				mMoon.transitValid = true;
			} else {
				Calendar calTransit2 = convert2Calendar(todayMoonTransit2Array,gmtOffset);

				if (isSameDay(calTransit2, selectedDate)) {
					transitCalendar = calTransit2;
					mMoon.transit = (smc.moon.transit2 - 2440587.5 - Math.floor((selectedDate.getTimeInMillis() + selectedDate.getTimeZone().getOffset(selectedDate.getTimeInMillis())) / 86400000.0)) * 24;
					mMoon.transitValid = true;
				} else {
					Calendar calTransit3 = convert2Calendar(todayMoonTransit3Array,gmtOffset);

					if (isSameDay(calTransit3, selectedDate)) {
						transitCalendar = calTransit3;
						mMoon.transit = (smc.moon.transit3 - 2440587.5 - Math.floor((selectedDate.getTimeInMillis() + selectedDate.getTimeZone().getOffset(selectedDate.getTimeInMillis())) / 86400000.0)) * 24;
						mMoon.transitValid = true;
					} else {
						// In this variant an invalid transit leaves moon transit at the record
						// default of 0, and no wrap to 0..24 follows.
						mMoon.transitValid = false;
					}
				}
			}

			mMoon.declination = smc.moon.declination*RAD;
			mMoon.phase = smc.moon.illuminationPhase;

			// Same eight-way bucketing as in the other overload, using illumination and age.
			if (smc.moon.illuminationPhase < 1) {
				mMoon.phaseIdx = 0;
			} else {
				if (smc.moon.illuminationPhase > 99){
					mMoon.phaseIdx = 4;
				} else {
					if (smc.moonAge < 14.765){  // growing moon
						if (smc.moon.illuminationPhase < 49){
							mMoon.phaseIdx = 1;
						} else {
							if (smc.moon.illuminationPhase < 51){
								mMoon.phaseIdx = 2;
							} else {
								mMoon.phaseIdx = 3;
							}
						}
					} else { // shrinking moon
						if (smc.moon.illuminationPhase >= 51) {
							mMoon.phaseIdx = 5;
						} else {
							if (smc.moon.illuminationPhase >= 49) {
								mMoon.phaseIdx = 6;
							} else {
								mMoon.phaseIdx = 7;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are only logged, and the default index 0 then goes through the new-moon
			// check.
			Log.e("LunaSolCalLib", "Calculator::calc: excecption: " + e.getMessage());
		}

		if ((mMoon.phaseIdx == 0) || (mMoon.phaseIdx == 4)) {
			mMoon.phaseIdx = checkFullNewMoon(mMoon.phaseIdx, selectedDate);
		}

		Calendar moonDetailsTime = Calendar.getInstance(mTimeZoneUTC);
		if (mMoon.transitValid) {
			// Same restoration of the UTC transit instant as in the other overload.
			moonDetailsTime = (Calendar) transitCalendar.clone();
			moonDetailsTime.add(Calendar.MINUTE, (int)(gmtOffset * 60) * -1);
		} else {
			moonDetailsTime.setTimeInMillis(selectedDate.getTimeInMillis());
		}
		CelestialMoonDetails moonDetails = mCelestialCalculator.calcMoonDetails(moonDetailsTime);
		mMoon.phase  = moonDetails.visibility;
		mMoon.moonage  = moonDetails.age;
		mMoon.distance  = moonDetails.distance;

		// Moonrise and moonset are computed for the local day given by selectedDate and gmtOffset,
		// and flagged the same way as in the other overload.
		CelestialObjectRiseSet moonRiseSet = mCelestialCalculator.calcMoonRiseSet(selectedDate, gmtOffset, latDeg, lonDeg);
		if (( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ) ||
			(moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon ) ) {	// No rise/set
			mMoon.riseValid			= false;
			mMoon.setValid			= false;
		}else{
			mMoon.riseValid			= ( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.Normal) ||
					( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.SetInvalid);
			mMoon.setValid			= ( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.Normal ) ||
					( moonRiseSet.type == CelestialObjectRiseSet.RiseSetType.RiseInvalid);
			mMoon.rise 				= moonRiseSet.rise;
			mMoon.set 				= moonRiseSet.set;
			mMoon.type 				= moonRiseSet.type;
		}
	}
}
