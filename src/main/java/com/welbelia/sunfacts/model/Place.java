/*
 * Holds one location's names, coordinates and time zone, and is serialized as a whole. Each
 * coordinate setter also splits the absolute value into whole degrees, minutes and rounded
 * seconds, and equals() compares only those split parts. The time zone is kept both as an object
 * and as its ID, with the object rebuilt from the ID when it is null. isSet() turns true once a
 * coordinate is set and false again after reset().
 */
package com.welbelia.sunfacts.model;

import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;

import java.io.Serializable;
import java.util.TimeZone;

@SuppressWarnings("FieldCanBeLocal")
public class Place implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mName;               // place name
    private String mCountry;            // country name
    private String mState;              // state name (like "Connecticut", "California", etc)
    private String mCity;               // city name
    /**
     * The split parts stay -1 until a coordinate is set or reset() runs, even though mLatitude
     * starts at 0.0.
     */
    private int mLatDeg = -1;           // latitude degree
    private int mLatMin = -1;           // latitude minutes
    private int mLatSec = -1;           // latitude seconds
    private double mLatitude;           // latitude full value (integer plus fractional part)
    private int mLonDeg = -1;           // longitude degree
    private int mLonMin = -1;           // longitude minutes
    private int mLonSec = -1;           // longitude seconds
    private double mLongitude;          // longitude full value (integer plus fractional part)
    private String mTimezoneId;         // time zone ID string
    private TimeZone mTimezone;         // time zone instantiated from time zone ID string
    private boolean mTimezoneSetByUser; // indicates if the time zone was set by the user
    /**
     * No constructor sets this, so copies start with a null key.
     */
    private String mKey;                // identifier key of the place
    private boolean mIsSet;             // TRUE for place instances storing valid location data

    public Place() {
        mName = "";
        mCountry = "";
        mState = "";
        mCity = "";
        mTimezoneId = "";
        // A new place uses the device default zone while its ID stays empty.
        mTimezone = TimeZone.getDefault();
        mTimezoneSetByUser = false;
        mIsSet = false;
    }

    private Place(String country, String state, String city, double latitude, double longitude,
          String name, String timezoneId, TimeZone timezone, boolean isSet, boolean timezoneSetByUser) {
        mName = name;
        mCountry = country;
        mState = state;
        mCity = city;
        mLatitude = latitude;
        splitLat(latitude);
        mLongitude = longitude;
        splitLon(longitude);
        mTimezoneId = timezoneId;
        mTimezone = timezone;
        mTimezoneSetByUser = timezoneSetByUser;
        mIsSet = isSet;
    }

    /**
     * Copies every field except the key; calling getTimezone() on the source may first resolve its
     * zone from the ID.
     */
    public Place(Place place) {
        this(place.getCountry(), place.getState(), place.getCity(),
                place.getLatitude(), place.getLongitude(),
                place.getName(), place.getTimezoneId(), place.getTimezone(), place.isSet(),
                place.isTimezoneSetByUser());
    }

    private int getLatMin() {
        return mLatMin;
    }

    private int getLatSec() {
        return mLatSec;
    }

    private int getLonMin() {
        return mLonMin;
    }

    private int getLonSec() {
        return mLonSec;
    }

    private void resetNames() {
        mName = "";
        mCountry = "";
        mState = "";
        mCity = "";
    }

    private void splitLat(double latitude) {
        // The sign is dropped, so the hemisphere comes only from mLatitude. Example: 40.7128 gives
        // 40 degrees, 42.768 so 42 minutes, then 46.08 rounded to 46 seconds.
        final double l = Math.abs(latitude);
        mLatDeg = (int) Math.floor(l);
        double minutes = 60.0 * (l - mLatDeg);
        mLatMin = (int) Math.floor(minutes);
        double seconds = 60.0 * (minutes - mLatMin);
        mLatSec = (int) Math.round(seconds);
    }

    private void splitLon(double longitude) {
        final double l = Math.abs(longitude);
        mLonDeg = (int) Math.floor(l);
        double minutes = 60.0 * (l - mLonDeg);
        mLonMin = (int) Math.floor(minutes);
        double seconds = 60.0 * (minutes - mLonMin);
        mLonSec = (int) Math.round(seconds);
    }

    /**
     * Places whose coordinates round to the same degree, minute and second compare equal; names,
     * time zones and the exact doubles are ignored.
     */
    public boolean equals(Place place) {
        return place != null &&
                mLatDeg == place.getLatDeg() &&
                mLatMin == place.getLatMin() &&
                mLatSec == place.getLatSec() &&
                mLonDeg == place.getLonDeg() &&
                mLonMin == place.getLonMin() &&
                mLonSec == place.getLonSec();
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }

    String getKey() {
        return mKey;
    }

    public int getLatDeg() {
        return mLatDeg;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public int getLonDeg() {
        return mLonDeg;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }

    public String getState() {
        return mState;
    }

    public TimeZone getTimezone() {
        // Runs only when the zone object is null, as after setTimezone(null); the looked-up zone
        // is then cached in the field.
        if (mTimezone == null && mTimezoneId != null) {
            // Only the time zone ID is available - look the time zone up by its ID
            ZoneInfoDB zoneInfoDB = ZoneInfoDB.getZoneInfoDB();
            mTimezone = zoneInfoDB.getTimeZone(mTimezoneId);
        }
        return mTimezone;
    }

    public String getTimezoneId() {
        return mTimezoneId;
    }

    public boolean isSet() {
        return mIsSet;
    }

    boolean isTimezoneSetByUser() {
        return mTimezoneSetByUser;
    }

    public boolean northernHemisphere() {
        // Zero latitude counts as northern.
        return (mLatitude >= 0) ? true : false;
    }

    /**
     * Re-splitting zero sets the parts to 0 rather than -1; the zone object, the user flag and the
     * key are kept.
     */
    public void reset() {
        resetNames();
        mLatitude = 0.0; splitLat(mLatitude);
        mLongitude = 0.0; splitLon(mLongitude);
        mTimezoneId = "";
        mIsSet = false;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    void setKey(String key) {
        this.mKey = key;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
        splitLat(mLatitude);
        // Setting either coordinate alone marks the place as set.
        mIsSet = true;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
        splitLon(mLongitude);
        mIsSet = true;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public void setTimezone(TimeZone timezone) {
        this.mTimezone = timezone;
        // A null zone keeps the old ID, so getTimezone() later rebuilds the zone from that ID.
        if (timezone != null) {
            mTimezoneId = timezone.getID();
        }
    }

    public void setTimezoneSetByUser(boolean timezoneSetByUser) {
        this.mTimezoneSetByUser = timezoneSetByUser;
    }
}
