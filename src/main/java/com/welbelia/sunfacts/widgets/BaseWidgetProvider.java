/*
 * Base class for the app's home-screen widgets. onReceive decides whether a broadcast needs a real
 * refresh: a date or time-zone change, the provider's own midnight alarm, a widget update, or the
 * app's custom update action. If so and at least one instance is placed, it reloads preferences
 * and runs onUpdate for every instance of the concrete provider, which it finds through mClassId.
 * onUpdate re-arms a one-shot alarm for the next local midnight, then builds each widget's
 * RemoteViews: first a click intent that opens MainActivity with the widget's place and type, then
 * the subclass's updateViews fills in the content. Subclasses must set mClassId, mLayoutId and
 * mWidgetId in their constructors and supply getType. mDataModel is the state all of these steps
 * share.
 */
package com.welbelia.sunfacts.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.R;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.Place;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "SunFactsWidget";
    public static final boolean DO_LOG = false;

    /**
     * Tells sun widgets from moon widgets; the value goes into each widget's click intent as the
     * "type" extra.
     */
    public enum WidgetType {
        SUN,
        MOON
    }

    /**
     * Set by each subclass constructor. onReceive builds a ComponentName from this value, so it
     * must be the provider's fully qualified class name, or no widget ids are found and nothing is
     * redrawn.
     */
    String mClassId = "";
    /**
     * Layout inflated anew for every widget on each update.
     */
    int mLayoutId = 0;
    /**
     * Root view id that receives the click handler.
     */
    int mWidgetId = 0;

    /**
     * Kept so a later createUpdateAlarm call on the same instance can cancel the alarm this one
     * armed before arming the next.
     */
    private PendingIntent mWidgetUpdateIntent;
    /**
     * One data model serves every widget this instance updates; it is initialized on the first
     * onReceive and its preferences are reloaded before each real update.
     */
    final WidgetDataModel mDataModel = new WidgetDataModel();

    protected abstract WidgetType getType();

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every real refresh schedules the next one, so the midnight alarm keeps repeating itself.
        createUpdateAlarm(context);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization must happen before any path below reads the model, including the
        // fall-through to super.onReceive.
        if (!mDataModel.isInitialized()) {
            mDataModel.init(context);
        }

        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName("com.welbelia.sunfacts", mClassId);
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisAppWidget);

            boolean doActualUpdate;

            String action = intent.getAction();
            if (action != null) {
                doActualUpdate = action.equals(Intent.ACTION_DATE_CHANGED);
                doActualUpdate = doActualUpdate || action.equals(Intent.ACTION_TIMEZONE_CHANGED);

                if (!doActualUpdate) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String msg = (String) extras.get("alarm_message");
                        // The cast throws if a non-String value sits under this key; the catch
                        // below logs it.
                        doActualUpdate = msg != null && msg.equals("UpdateSunFactsWidget");
                    }
                }

                if (!doActualUpdate) {
                    doActualUpdate = action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    doActualUpdate = doActualUpdate || action.equals("com.welbelia.sunfacts.UPDATE_WIDGET");
                }

            } else {
                // The alarm intent from createUpdateAlarm sets no action, so it lands here; the
                // extras check below is what still recognizes it.
                doActualUpdate = false;
            }

            if (!doActualUpdate) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String msg = (String) extras.get("alarm_message");
                    doActualUpdate = msg != null && msg.equals("UpdateSunFactsWidget");
                }
            }


            // With no placed widgets, or on any other broadcast, the base class dispatches it as
            // usual (enable, disable, delete, options).
            if (doActualUpdate && (appWidgetIds.length > 0)) {
                mDataModel.loadPreferences();
                this.onUpdate(context,  appWidgetManager, appWidgetIds);
            } else {
                super.onReceive(context, intent);
            }
        }
        catch (Exception exception) {
            // Any failure is logged and swallowed so the receiver never throws back to the system.
            FileLog.e(TAG, "failed to update widget: " + exception.getMessage());
            FileLog.e(TAG, Arrays.toString(exception.getStackTrace()));
        }
    }


    /***** internal implementation *****/

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), mLayoutId);

        Intent widgetIntent = new Intent(Intent.ACTION_MAIN);
        widgetIntent.setComponent(new ComponentName("com.welbelia.sunfacts", "com.welbelia.sunfacts.MainActivity"));

        Place place = mDataModel.getPlaceForWidgetId(appWidgetId, context);
        if (place != null) {
            try {
                // The place travels as a Base64-encoded serialized object. If encoding fails, the
                // extra is simply left out and the intent still carries the type.
                widgetIntent.putExtra("place", Base64.encodeObject(place));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        widgetIntent.putExtra("type", getType());
        // Using appWidgetId as the request code gives each widget its own PendingIntent. With one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras, and every widget would open
        // the place of the last one updated.
        PendingIntent widgetPendingIntent = PendingIntent.getActivity(context, appWidgetId, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(mWidgetId, widgetPendingIntent);

        // Content must be filled before the push on the next line, which sends the views as they
        // are at that moment.
        updateViews(context, mDataModel, appWidgetId, views);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Hook for subclasses, which override it and call super first.
     */
    void updateViews (Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        // default implementation does nothing.
    }


    private void createUpdateAlarm(Context context) {
        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (mWidgetUpdateIntent != null) {
            am.cancel(mWidgetUpdateIntent);
        }

        // Example: at 14:35:20 local on day D, second, minute and hour are zeroed to 00:00:00 on
        // D, and adding one day gives 00:00:00 on D+1; milliseconds keep their current value.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);

        Calendar calUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The instant in milliseconds does not depend on the calendar's zone, so the alarm time is
        // still the next local midnight.
        calUtc.setTimeInMillis(cal.getTimeInMillis());


        // The explicit component targets the concrete subclass, so each provider's alarm wakes
        // only that provider's onReceive.
        Intent intent = new Intent(context, getClass());
        intent.putExtra("alarm_message", "UpdateSunFactsWidget");

        // All subclasses share this request code, but their intents name different components, so
        // each provider still gets its own PendingIntent.
        mWidgetUpdateIntent = PendingIntent.getBroadcast(context, 1108, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC does not wake the device; the alarm is delivered once the device is next awake.
        am.set(AlarmManager.RTC, calUtc.getTimeInMillis(), mWidgetUpdateIntent);
    }


    /***** maintenance helper *****/

    static String moonPhaseIdx2String(Context context, int idx) {
        int stringId;
        // Indices 0 and 8 both map to new moon, so the cycle closes at both ends.
        switch (idx) {
            case 0:  stringId = R.string.moonPhaseNewMoon; break;
            case 1:  stringId = R.string.moonPhaseWaxingCrescent; break;
            case 2:  stringId = R.string.moonPhaseFirstQuarterMoon; break;
            case 3:  stringId = R.string.moonPhaseWaxingGibbous; break;
            case 4:  stringId = R.string.moonPhaseFullMoon; break;
            case 5:  stringId = R.string.moonPhaseWaningGibbous; break;
            case 6:  stringId = R.string.moonPhaseThirdQuarterMoon; break;
            case 7:  stringId = R.string.moonPhaseWaningCrescent; break;
            case 8:  stringId = R.string.moonPhaseNewMoon; break;
            default: stringId = 0;
        }

        return context.getString(stringId);
    }

    void updateBackground(RemoteViews views, int widgetId) {
        WidgetLook widgetLook = mDataModel.getWidgetLook();

        // A transparent look overrides the configured background color. The color is set on the
        // given view through its setBackgroundColor method.
        if (widgetLook.hasTransparentBackground()) {
            views.setInt(widgetId, "setBackgroundColor", Color.TRANSPARENT);
        } else {
            views.setInt(widgetId, "setBackgroundColor", widgetLook.getBackgroundColorValue());
        }
    }
}
