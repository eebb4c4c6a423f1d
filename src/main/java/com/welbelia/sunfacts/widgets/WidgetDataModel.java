package com.welbelia.sunfacts.widgets;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.R;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.MoonImages;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Today's sun and moon values for the widgets. All widgets show the app's current place as
 * DataModel.save() last stored it, so the widget id does not change the place. The calculation
 * and the formatting are DataModel's own: this model keeps a DataModel of its own that is never
 * loaded or saved, only given the place and the coordinate format, so the app's model and its selected date stay untouched.
 */
public class WidgetDataModel {

    // Keys of the "Overview" preferences that DataModel.save() writes.
    private static final String PREFS_NAME = "Overview";
    private static final String CURRENT_PLACE = "CURRENT_PLACE";
    private static final String WIDGET_BG = "WIDGETBG";
    private static final String WIDGET_BG_COLOR = "WIDGETBGCOLOR";
    private static final String WIDGET_TRANSPARENT_BG = "WIDGETTRANSPARENTBG";
    private static final String WIDGET_TEXT_COLOR = "WIDGETTEXTCOLOR";
    private static final String WIDGET_TRANSPARENCY_LEVEL = "WIDGETTRANSPARENCYLEVEL";
    private static final String GEOCOORD_FORMAT = "GEOCOORD_FORMAT";

    private Context mContext;
    private DataModel mData;
    private Place mPlace;
    private WidgetLook mWidgetLook;
    private DateFormat mTimeFormat;

    public boolean isInitialized() {
        return mContext != null;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mData = new DataModel();
        mData.init((Application) mContext);
        loadPreferences();
    }

    /**
     * Reads the current place, the widget look and the app's coordinate format. Without stored settings the look is the
     * default DataModel uses: white text on dark blue.
     */
    public void loadPreferences() {
        SharedPreferences sharedData = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        mPlace = null;
        String sPlace = sharedData.getString(CURRENT_PLACE, "");
        if (sPlace.length() > 0) {
            try {
                Place place = (Place) Base64.decodeToObject(sPlace);
                // The same rule as DataModel: a coordinate of exactly 0.0 means no position.
                if (place.getLatitude() != 0.0 && place.getLongitude() != 0.0) {
                    mPlace = place;
                }
            } catch (Exception ex) {
                FileLog.e(BaseWidgetProvider.TAG, "failed to read the current place: " + ex.getMessage());
            }
        }

        WidgetLook.BackgroundColor bgColor = WidgetLook.BackgroundColor.get(sharedData.getInt(WIDGET_BG_COLOR, WidgetLook.BackgroundColor.BG_COLOR_UNDEF.getValue()));
        if (bgColor == WidgetLook.BackgroundColor.BG_COLOR_UNDEF) {
            bgColor = WidgetLook.backgroundResourceId2BackgroundColor(sharedData.getInt(WIDGET_BG, R.drawable.dark_blue_background));
        }
        int textColor = sharedData.getInt(WIDGET_TEXT_COLOR, Color.WHITE);
        boolean transparentBackground = sharedData.getBoolean(WIDGET_TRANSPARENT_BG, false);
        int transparencyLevel = sharedData.getInt(WIDGET_TRANSPARENCY_LEVEL, 255);
        mWidgetLook = new WidgetLook(bgColor, textColor, transparencyLevel, transparentBackground);
        mData.setGeoCoordFormat(DataModel.toGeoCoordFormat(sharedData.getInt(GEOCOORD_FORMAT, -1)));
    }

    public WidgetLook getWidgetLook() {
        return mWidgetLook;
    }

    /**
     * Null while the app has no place with a position.
     */
    public Place getPlaceForWidgetId(int appWidgetId, Context context) {
        return mPlace;
    }

    /**
     * Calculates today at the place, today being the current date in the place's time zone.
     * False when there is no place, and the widget then keeps its layout's defaults.
     */
    public boolean doCalc(Context context, int appWidgetId) {
        Place place = getPlaceForWidgetId(appWidgetId, context);
        if (place == null) {
            return false;
        }
        mData.setPlace(place);
        mData.today();
        mData.doCalc();

        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        mTimeFormat.setTimeZone(getTimezone());
        return true;
    }

    public TimeZone getTimezone() {
        TimeZone timeZone = (mPlace != null) ? mPlace.getTimezone() : null;
        return (timeZone != null) ? timeZone : TimeZone.getDefault();
    }

    /**
     * As the place banner of the app: the place's name, else city, state and country, else its
     * coordinates.
     */
    public String getFormattedPlace(int appWidgetId, Context context) {
        Place place = getPlaceForWidgetId(appWidgetId, context);
        if (place == null) {
            return "";
        }
        String placeText = place.getName();
        if (placeText.length() == 0) {
            placeText = mData.getFormattedLocation(place);
        }
        if (placeText.length() == 0) {
            placeText = mData.getFormattedLatLon(place);
        }
        return placeText;
    }

    public boolean isNorthernHemisphere(int appWidgetId, Context context) {
        Place place = getPlaceForWidgetId(appWidgetId, context);
        return place == null || place.northernHemisphere();
    }

    /***** sun *****/

    public String getFormattedSunRise() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isSunriseValid(), mData.getSunrise());
    }

    public String getFormattedSunSet() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isSunsetValid(), mData.getSunset());
    }

    public String getFormattedDayLength() {
        return mData.getDayLength();
    }

    public String getSunriseAzimuth() {
        return mData.isSunriseValid() ? mData.getSunriseAzimuth() : "";
    }

    public String getSunsetAzimuth() {
        return mData.isSunsetValid() ? mData.getSunsetAzimuth() : "";
    }

    public String getFormattedNoon() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isSunNoonValid(), mData.getSunNoon());
    }

    public String getFormattedNoonAltitude() {
        return mData.isSunNoonValid() ? mData.getSunnoonAltitude() : "-";
    }

    // Dawn and dusk of each twilight kind share one validity flag, as on the sun details page.

    public String getFormattedTwilightAstroDawn() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isAstronomicalTwilightValid(), mData.getAstronomicalTwilightStart());
    }

    public String getFormattedTwilightAstroDusk() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isAstronomicalTwilightValid(), mData.getAstronomicalTwilightEnd());
    }

    public String getFormattedTwilightNautDawn() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isNauticalTwilightValid(), mData.getNauticalTwilightStart());
    }

    public String getFormattedTwilightNautDusk() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isNauticalTwilightValid(), mData.getNauticalTwilightEnd());
    }

    public String getFormattedTwilightCivilDawn() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isCivilTwilightValid(), mData.getCivilTwilightStart());
    }

    public String getFormattedTwilightCivilDusk() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isCivilTwilightValid(), mData.getCivilTwilightEnd());
    }

    /***** moon *****/

    public String getFormattedMoonRise() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isMoonriseValid(), mData.getMoonrise());
    }

    public String getFormattedMoonSet() {
        return TimeFormatter.formatTime(mTimeFormat, mData.isMoonsetValid(), mData.getMoonset());
    }

    public String getMoonriseAzimuth() {
        return mData.isMoonriseValid() ? mData.getMoonriseAzimuth() : "";
    }

    public String getMoonsetAzimuth() {
        return mData.isMoonsetValid() ? mData.getMoonsetAzimuth() : "";
    }

    /**
     * The order of the overview: an event that does not happen today goes last, and of two that
     * do, the earlier comes first.
     */
    public boolean isMoonSetBeforeMoonRise() {
        if (!mData.isMoonsetValid()) {
            return false;
        }
        if (!mData.isMoonriseValid()) {
            return true;
        }
        return !mData.getMoonrise().before(mData.getMoonset());
    }

    public int getMoonPhaseIdx() {
        return mData.getMoonPhaseIdx();
    }

    /**
     * Rounded to whole percent, with new moon pinned to 0 and full moon to 100 as DataModel shows
     * them.
     */
    public int getMoonPhasePercent() {
        int moonPhaseIdx = mData.getMoonPhaseIdx();
        if (moonPhaseIdx == 0) {
            return 0;
        }
        if (moonPhaseIdx == 4) {
            return 100;
        }
        return (int) (mData.getMoonPhasePercent() + 0.5);
    }

    /**
     * The picture of today's moon, turned upside down for the southern hemisphere.
     */
    public Bitmap getMoonBitmap(Resources resources, boolean northernHemisphere) {
        Bitmap bitmap = MoonImages.moonAge2Bitmap(resources, mData.getMoonAge());
        if (!northernHemisphere) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Equal instants count as full moon first, as on the moon details page.
     */
    public boolean isNextFullMoonBeforeNextNewMoon() {
        return !mData.getNextNewMoonDate().before(mData.getNextFullMoonDate());
    }

    public String getFormattedNextFullMoon() {
        return formatDateTime(mData.getNextFullMoonDate());
    }

    public String getFormattedNextNewMoon() {
        return formatDateTime(mData.getNextNewMoonDate());
    }

    private String formatDateTime(Calendar date) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        dateFormat.setTimeZone(getTimezone());
        return dateFormat.format(date.getTime()) + " " + mTimeFormat.format(date.getTime());
    }
}
