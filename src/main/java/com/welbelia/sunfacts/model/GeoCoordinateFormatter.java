package com.welbelia.sunfacts.model;

import android.content.Context;

import com.welbelia.sunfacts.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats latitude and longitude as degrees/minutes/seconds, degrees with decimal minutes or
 * decimal degrees, followed by the localized direction (north, south, east, west).
 */
public class GeoCoordinateFormatter {

    public enum Format { DMS, MinDec, DegDec, MGRS, UTM }

    private final Context mContext;
    // Shared with the callers: splitLatitude and splitLongitude overwrite them in place.
    private final Double[] mComponents = { 0.0, 0.0, 0.0 };
    private final StringBuffer mDirection = new StringBuffer();

    public GeoCoordinateFormatter(Context context) {
        mContext = context;
    }

    public Double[] getComponents() {
        return mComponents;
    }

    public StringBuffer getDirection() {
        return mDirection;
    }

    // Latitude 0 counts as north, longitude 0 as east; negative values are south and west.
    private String direction(double value, boolean latitude) {
        int id = latitude ? (value < 0 ? R.string.south : R.string.north) : (value < 0 ? R.string.west : R.string.east);
        return mContext.getString(id);
    }

    // Whole degrees, whole minutes and rounded seconds of the magnitude, carrying 60 seconds on.
    private void split(double value, boolean latitude) {
        long seconds = Math.round(Math.abs(value) * 3600.0);
        mComponents[0] = (double) (seconds / 3600);
        mComponents[1] = (double) (seconds % 3600 / 60);
        mComponents[2] = (double) (seconds % 60);
        mDirection.setLength(0);
        mDirection.append(direction(value, latitude));
    }

    public void splitLatitude(double latitude) {
        split(latitude, true);
    }

    public void splitLongitude(double longitude) {
        split(longitude, false);
    }

    private String format(double value, Format format, boolean latitude) {
        String direction = direction(value, latitude);
        double magnitude = Math.abs(value);
        switch (format) {
            case DMS: {
                long seconds = Math.round(magnitude * 3600.0);
                return String.format(Locale.getDefault(), "%d\u00B0%02d'%02d\" %s", seconds / 3600, seconds % 3600 / 60, seconds % 60, direction);
            }
            case MinDec: {
                long milliMinutes = Math.round(magnitude * 60000.0);
                return String.format(Locale.getDefault(), "%d\u00B0%06.3f' %s", milliMinutes / 60000, (milliMinutes % 60000) / 1000.0, direction);
            }
            default:
                return String.format(Locale.getDefault(), "%.5f\u00B0 %s", magnitude, direction);
        }
    }

    public String formatLatitude(double latitude, Format format) {
        return format(latitude, format, true);
    }

    public String formatLongitude(double longitude, Format format) {
        return format(longitude, format, false);
    }

    // Uses the default locale's decimal separator, as the edit fields parse it back with
    // NumberFormat.getInstance().
    public static String formatDouble(double value) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(5);
        return nf.format(value);
    }
}
