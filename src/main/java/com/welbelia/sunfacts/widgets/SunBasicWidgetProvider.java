/*
 * Basic sun widget. Once the data model has calculated for a widget, it shows sunrise and sunset
 * times with their azimuths, the day length and the place name, then applies the background. The
 * constructor binds the class name, layout and root view id that the base class uses to find and
 * draw it.
 */
package com.welbelia.sunfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.R;

public class SunBasicWidgetProvider  extends BaseWidgetProvider {
    public static final String TAG = "SunBasicWidget";

    public SunBasicWidgetProvider() {
        // Must equal this class's own name; the base onReceive looks up placed instances through
        // it.
        mClassId = "com.welbelia.sunfacts.widgets.SunBasicWidgetProvider";
        mLayoutId = R.layout.widget_provider_sun_basic;
        mWidgetId = R.id.SunBasicWidget;
    }

    @Override
    protected WidgetType getType() {
        return WidgetType.SUN;
    }

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        super.updateViews(context, dataModel, appWidgetId, views);

        // When doCalc returns false, nothing is filled in, and the widget shows the freshly
        // inflated layout.
        if (dataModel.doCalc(context, appWidgetId)) {
            // This is the same object as dataModel, because the base class passes mDataModel in.
            WidgetLook widgetLook = mDataModel.getWidgetLook();

            views.setTextColor(R.id.SunBasicWidgetSunriseValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetSunsetValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetDayLengthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetSunriseAzimuthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetSunsetAzimuthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunBasicWidgetPlaceValue, widgetLook.getTextColorId());
            // Sunrise and sunset are shown in fixed order, with no swap as in the moon widgets.
            views.setTextViewText(R.id.SunBasicWidgetSunriseValue, dataModel.getFormattedSunRise());
            views.setTextViewText(R.id.SunBasicWidgetSunsetValue, dataModel.getFormattedSunSet());
            views.setTextViewText(R.id.SunBasicWidgetSunriseAzimuthValue, dataModel.getSunriseAzimuth());
            views.setTextViewText(R.id.SunBasicWidgetSunsetAzimuthValue, dataModel.getSunsetAzimuth());
            views.setTextViewText(R.id.SunBasicWidgetDayLengthValue, dataModel.getFormattedDayLength());
            views.setTextViewText(R.id.SunBasicWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));

            updateBackground(views, R.id.SunBasicWidget);
        }
    }
}
