package com.welbelia.sunfacts.model;

import android.content.Context;
import android.content.res.Resources;

import com.welbelia.sunfacts.logging.FileLog;

import java.util.Locale;

/**
 * Immutable value object. A country code may carry a "_" suffix naming a state or territory, and
 * its first two characters are used as the country.
 */
public class City {

    private final String mName;
    private final String mDetailedName;
    private final String mCountryCode;
    private final double mLongitude;
    private final double mLatitude;
    private final double mPopulation;
    private final String mAirportCodeIATA;
    private final String mAirportCodeICAO;

    /**
     * Construct City.
     * @param name City name.
     * @param countryCode Country code.
     * @param latitude Latitude of city in degree (positive north).
     * @param longitude Longitude of city in degree (positive east).
     * @param population City population.
     */
    public City(String name, String detailedName, String countryCode, String airportCodeIATA,
            String airportCodeICAO, double latitude, double longitude, double population) {
        mName = name;
        mDetailedName = detailedName;
        mCountryCode = countryCode;
        mAirportCodeIATA = airportCodeIATA;
        mAirportCodeICAO = airportCodeICAO;
        mLatitude = latitude;
        mLongitude = longitude;
        mPopulation = population;
    }

    /**
     * Get airport codes.
     */
    public String getAirportCodes() {
        // Both codes must be non-null. The result is "IATA / ICAO", either code alone, or "" when
        // both are empty.
        String codes = "";
        if (mAirportCodeIATA.length() > 0) {
            codes = mAirportCodeIATA;
        }
        if (mAirportCodeICAO.length() > 0) {
            if (codes.length() == 0) {
                codes = mAirportCodeICAO;
            }
            else {
                codes += " / " + mAirportCodeICAO;
            }
        }
        return codes;
    }

    /**
     * Get country for city
     * 
     * @param context Context to work with.
     */
    public String getCountry(Context context) {
        try {
            Resources resources = context.getResources();
            // Only the first two characters are used. A missing resource gives identifier 0,
            // getString then throws, and the catch returns "". A code shorter than two characters
            // ends the same way.
            return context.getString(resources.getIdentifier(
                    "ctry_" + mCountryCode.substring(0, 2), "string", context.getPackageName()));
        }
        catch (Exception e) {
            FileLog.e("Exception", "Failed to retrieve country name");
        }
        return "";
    }

    public String getDetailedName() {
        return mDetailedName;
    }

    /**
     * Get formatted country code.
     */
    public String getFormattedCountryCode(Context context) {
        Resources resources = context.getResources();
        try {
            if (mCountryCode.contains("_")) {
                // Formatted as "state, country": the full code looks up the state name and its
                // first two characters look up the country.
                return String.format(Locale.getDefault(), "%s, %s", context.getString(resources
                        .getIdentifier("ctry_" + mCountryCode, "string", context.getPackageName())),
                        context.getString(resources.getIdentifier(
                                "ctry_" + mCountryCode.substring(0, 2), "string",
                                context.getPackageName())));
            }
            else {
                // A code without "_" resolves directly to the country name.
                return context.getString(resources.getIdentifier("ctry_" + mCountryCode, "string",
                        context.getPackageName()));
            }
        }
        catch (Exception e) {
            FileLog.e("Exception", "Failed to retrieve country name");
        }
        return "";
    }

    /**
     * Get city latitude in degrees.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Get city longitude in degrees.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Get city name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get population of city.
     */
    public double getPopulation() {
        return mPopulation;
    }

    /**
     * Get state or territory for city. Returns empty string if no state
     * exists for country.
     * 
     * @param context Context to work with.
     */
    public String getState(Context context) {
        try {
            // A code without "_" has no state, so "" is returned.
            if (mCountryCode.contains("_")) {
                Resources resources = context.getResources();
                return context.getString(resources.getIdentifier("ctry_" + mCountryCode, "string",
                        context.getPackageName()));
            }
        }
        catch (Exception e) {
            FileLog.e("Exception", "Failed to retrieve state name");
        }
        return "";
    }
}
