package com.welbelia.sunfacts.model;

/*
 * Information for where the location data comes from.
 */

public enum LocationSource {
    UNKNOWN,            // device GPS was not found or did not return any valid coordinates
    CITY_SELECTOR,      // location was selected using City Selector
    GPS_RECEIVER,       // device GPS returned valid coordinates
    LOCATION_COORDS,    // location was set by entering coordinates
    LOCATION_HISTORY,   // location was shared from location history activity
    LOCATION_PLACES     // location was returned from Google Places API
}
