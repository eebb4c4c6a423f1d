package com.welbelia.sunfacts.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CityDatabase extends DatabaseBase {

    private static final String DATABASE_ASSET_NAME = "cityDB.sqlite";
    private static final String DATABASE_NAME = "city.db";
    private static final String PREF_VERSION_KEY = "PREF_VERSION_CITY_DB";
    private static final int DATABASE_VERSION = 7;

    public CityDatabase(Context context) {
        super(context, DATABASE_ASSET_NAME, DATABASE_NAME, PREF_VERSION_KEY, DATABASE_VERSION);
    }

    /**
     * Get city position.
     * @param rowId City row id.
     * @return City position or null in case of error.
     */
    public Cursor getPosition(int rowId) {
        // Looks up by SQLite rowid, not by nodeId. Returns null when the database is not open.
        return mSQLiteDatabase != null ? mSQLiteDatabase.query("citypos", null,
                "rowid = " + rowId, null, null, null, null) : null;
    }

    /**
     * Search cities that starts with input.
     * @param query Cities to search for.
     * @return List of found cities, or null in case of error.
     */
    public Cursor searchCity(String query) {
        if (mSQLiteDatabase != null) {
            try {
                // Double quotes are doubled and "*" is appended for full-text prefix matching.
                // The pattern is bound as it is.
                query = query.replace("\"", "\"\"") + "*";
                return mSQLiteDatabase.query("cityname", null, "name MATCH ?", new String[] { query }, null, null,
                        "name");
            }
            catch (Exception e) {
            }
        }
        // Reached when the database is not open or the query threw. Exceptions are dropped here
        // without logging.
        return null;
    }
}
