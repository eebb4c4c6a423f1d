package com.welbelia.sunfacts.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database giving access to airport codes, names, cities and positions.
 */
public class AirportDatabase extends DatabaseBase {

    /**
     * The asset is copied to DATABASE_NAME on first use. Raising DATABASE_VERSION makes init copy
     * it again, because the version stored under PREF_VERSION_KEY no longer matches.
     */
    private static final String DATABASE_ASSET_NAME = "airportsDB.sqlite";
    private static final String DATABASE_NAME = "airports.db";
    private static final String PREF_VERSION_KEY = "PREF_VERSION_AIRPORT_DB";
    private static final int DATABASE_VERSION = 12;

    /**
     * Construct database connection.
     */
    public AirportDatabase(Context context) {
        super(context, DATABASE_ASSET_NAME, DATABASE_NAME, PREF_VERSION_KEY, DATABASE_VERSION);
    }

    /**
     * Returns the first column of the first row for the airport and code type. Returns "" when the
     * database is not open or no row matches. Type 0 is read by getIataCode and type 1 by
     * getIcaoCode.
     */
    private String getCode(int nodeId, int type) {
        String code = "";
        if (mSQLiteDatabase != null) {
            Cursor cursor = mSQLiteDatabase.query("airportcode", null, "nodeId = \"" + nodeId
                    + "\" AND type = \"" + Integer.toString(type) + "\"", null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    code = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return code;
    }

    /**
     * Get city for airport.
     * @param rowId Airport rowId
     * @return City the airport is in.
     */
    public Cursor getCity(int rowId) {
        // Returns null when the database is not open. Otherwise the caller owns the cursor and
        // must close it; getName and getPosition follow the same rule.
        return mSQLiteDatabase != null ? mSQLiteDatabase.query("airportcity", null,
                "nodeId = " + rowId, null, null, null, null) : null;
    }

    /**
     * Get IATA code of given airport.
     * @param rowId Row id of airport.
     * @return IATA code of airport.
     */
    public String getIataCode(int rowId) {
        return getCode(rowId, 0);
    }

    /**
     * Get ICAO code of given airport.
     * @param rowId row id of airport.
     * @return ICAO code of airport.
     */
    public String getIcaoCode(int rowId) {
        return getCode(rowId, 1);
    }

    /**
     * Get airport name.
     * @param rowId Airport rowId
     * @return Airport name.
     */
    public Cursor getName(int rowId) {
        return mSQLiteDatabase != null ? mSQLiteDatabase.query("airportname", null,
                "nodeId = " + rowId, null, null, null, null) : null;
    }

    /**
     * Get airport position.
     * @param rowId Airport rowId
     * @return Position of given airport.
     */
    public Cursor getPosition(int rowId) {
        return mSQLiteDatabase != null ? mSQLiteDatabase.query("airportpos", null,
                "nodeId = " + rowId, null, null, null, null) : null;
    }

    /**
     * Search airports whose code starts with the given text.
     * @param query Code the airports shall match.
     * @return List of airports sorted by code, or null in case of error.
     */
    public Cursor searchAirport(String query) {
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                // Prefix match: "%" is appended, and any "%" or "_" in the input also act as
                // wildcards. The text is bound as an argument, not spliced into the SQL.
                String selection = "code" + " LIKE ?";
                String[] selectionArgs = { query + "%" };
                cursor = mSQLiteDatabase
                        .query("airportcode", null, selection, selectionArgs, null, null, "code");
            }
        } catch (Exception e) {
            // Errors are only logged, so callers get null here as well as when the database is not
            // open.
            Log.e("db log", "searchAirport: Failed to search: " + e.getMessage());
        }
        return cursor;
    }

}
