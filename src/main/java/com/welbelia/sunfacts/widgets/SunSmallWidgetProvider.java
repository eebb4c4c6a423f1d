/*
 * Smallest sun widget. Once the data model has calculated for a widget, it shows only sunrise,
 * sunset and the place name, then applies the background. The constructor binds the class name,
 * layout and root view id that the base class uses to find and draw it.
 */
package com.welbelia.sunfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.R;

public class SunSmallWidgetProvider  extends BaseWidgetProvider {
    public static final String TAG = "SunBasicWidget";

    public SunSmallWidgetProvider() {
        // Must equal this class's own name; the base onReceive looks up placed instances through
        // it.
        mClassId = "com.welbelia.sunfacts.widgets.SunSmallWidgetProvider";
        mLayoutId = R.layout.widget_provider_sun_small;
        mWidgetId = R.id.SunSmallWidget;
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
            WidgetLook widgetLook = mDataModel.getWidgetLook();

            views.setTextColor(R.id.SunSmallWidgetSunriseValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunSmallWidgetSunsetValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunSmallWidgetPlaceValue, widgetLook.getTextColorId());
            views.setTextViewText(R.id.SunSmallWidgetSunriseValue, dataModel.getFormattedSunRise());
            views.setTextViewText(R.id.SunSmallWidgetSunsetValue, dataModel.getFormattedSunSet());
            views.setTextViewText(R.id.SunSmallWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));

            // The background is applied to the root view, the same id that holds the click
            // handler.
            updateBackground(views, R.id.SunSmallWidget);
        }
    }
}
