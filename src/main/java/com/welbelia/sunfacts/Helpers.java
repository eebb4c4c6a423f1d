/*
 * Independent static utilities: debug logging of dates, Google Play services availability checks,
 * and conversion between fractional hours and hour/minute/second parts. It also compares a
 * Calendar with the current UTC time, saves a screenshot as JPEG, and recolours an alert dialog
 * title from a theme attribute. checkGooglePlayServicesAvailable uses updateTitleColor to style
 * the error dialog it shows.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welbelia.sunfacts.logging.FileLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Helpers {

    /**
     * Logs only when DO_LOG is set, as DDMMYYYY - HHMMSS plus the zone name. Calendar.MONTH is
     * zero-based, so January prints as 00.
     */
    public static void DumpDate(String what, Calendar myDate) {
        if (SunFactsApp.DO_LOG) {
            Log.i("SunFacts", what + " " +
                    String.format("%02d%02d%d - %02d%02d%02d %s",
                            myDate.get(Calendar.DAY_OF_MONTH),
                            myDate.get(Calendar.MONTH),
                            myDate.get(Calendar.YEAR),
                            myDate.get(Calendar.HOUR_OF_DAY),
                            myDate.get(Calendar.MINUTE),
                            myDate.get(Calendar.SECOND),
                            myDate.getTimeZone().getDisplayName()
                    ));
        }
    }

    /**
     * Return whether the GooglePlayServices are available.
     * If not, optionally also shows the error dialog offered by the services.
     *
     * @return true - GooglePlayServices are available
     * false - GooglePlayServices are not available
     */
    @SuppressWarnings("UnusedReturnValue")
    static boolean checkGooglePlayServicesAvailable(Activity activity, Context context, boolean showErrorDialog) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            // Returns false whenever the result is not SUCCESS. The dialog is only shown if the flag is
            // set and googleAPI.isUserResolvableError(result) is true.
            if (showErrorDialog) {
                if (googleAPI.isUserResolvableError(result)) {
                    // The request code 0 is passed to getErrorDialog.
                    Dialog dialog = googleAPI.getErrorDialog(activity, result, 0);
                    dialog.show();
                    Helpers.updateTitleColor(dialog);
                }
            }
            return false;
        }
        return true;
    }

    public static String formatTime(DateFormat format, Calendar dateTime)
    {
        return format.format(dateTime.getTime());
    }


    /**
     * Return true if the phone has GooglePlayServices
     *
     * @return true if gpservies are available, false if not
     */
    static boolean hasGooglePlayServices(Context context) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS);
    }

    /**
     * Hours and minutes are truncated, and seconds are rounded to nearest. Example: 6.5125 gives
     * hours 6, minutes (int)30.75 = 30, seconds (int)(1845 - 1800 + 0.5) = 45.
     */
    public static TimeComps hoursToTimeComps(double localTime) {
        TimeComps ret = new TimeComps();
        ret.hours = (int)localTime;
        ret.minutes = (int)((localTime - ret.hours) * 60.0);
        ret.seconds = (int)(3600.0* (localTime - ret.hours) - ret.minutes * 60 + 0.5);
        // Round up
        if (ret.seconds >= 60) {
            ret.minutes++;
            ret.seconds -= 60;
            if (ret.minutes >= 60) {
                ret.hours++;
                ret.minutes -= 60;
            }
        }
        return ret;
    }

    /**
     * Matches down to the minute against the current UTC time. Each Calendar's fields are read in
     * its own zone, so date should itself be a UTC calendar for a meaningful match.
     */
    public static boolean isNow(Calendar date) {
        final Calendar now;
        now  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        DumpDate("utcDate: ", date);
        DumpDate("utcNow: ", now);
        return (date.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) &&
                date.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                date.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                date.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY) &&
                date.get(Calendar.MINUTE) == now.get(Calendar.MINUTE));
    }

    /**
     * Same UTC field comparison as isNow, but only to day precision.
     */
    static boolean isToday(Calendar date) {
        final Calendar today;
        today  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return (date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                date.get(Calendar.YEAR) == today.get(Calendar.YEAR));
    }

    /**
     * Draws the activity's root view into an RGB_565 bitmap and writes it as a JPEG at quality 90
     * to a new temp file in the public Pictures folder. Any exception is only logged. The return
     * value is null if the temp file could not be created, and otherwise may name an incomplete
     * file.
     */
    public static File takeScreenshotFile(Activity activity) {
        File picFile = null;
        try {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            picFile =  File.createTempFile("lunasolcal", ".jpg", folder);
            Bitmap bitmap;
            View v1 = activity.findViewById(android.R.id.content).getRootView();
            bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(),
                    Bitmap.Config.RGB_565);
            v1.draw(new Canvas(bitmap));

            FileOutputStream fos = new FileOutputStream(picFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                fos.flush();
            } finally {
                // Closed in finally so the stream is released even if compress or flush throws.
                fos.close();
            }
        } catch (Exception e) {
            FileLog.e("SunFacts", "Failed to take or save screenshot: " + e.getMessage());
        }
        return picFile;
    }


    /**
     * Helper function to convert hours, minutes and seconds into hours in double.
     *
     * @param comps the time components to convert
     * @return the value in hours
     */
    public static double timeCompsToHours(TimeComps comps) {
        // Inverse of hoursToTimeComps: 6h 30m 45s gives 6 + 0.5 + 0.0125 = 6.5125.
        return comps.hours + comps.minutes / 60.0 + comps.seconds / 3600.0;
    }

    public static void updateTitleColor(Dialog dialog) {
        // Looks up the framework alertTitle id by name. A result of 0 means the id is unknown, and
        // the dialog may still lack that view, hence both checks. The colour comes from the
        // alert_title_color theme attribute, resolved to a resource id.
        int titleId = dialog.getContext().getResources().getIdentifier(
                "android:id/alertTitle", null, null);
        if (titleId != 0) {
            TextView tv = (TextView) dialog.findViewById(titleId);
            if (tv != null) {
                TypedValue colTyped = new TypedValue();
                dialog.getContext().getTheme().resolveAttribute(R.attr.alert_title_color, colTyped, true);
                tv.setTextColor(dialog.getContext().getResources().getColor(colTyped.resourceId));
            }
        }
    }

}
