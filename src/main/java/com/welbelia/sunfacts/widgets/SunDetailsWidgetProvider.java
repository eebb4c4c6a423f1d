/*
 * Detailed sun widget. Once the data model has calculated for a widget, it shows sunrise, sunset
 * and day length, and the dawn and dusk times for astronomical, nautical and civil twilight. It
 * also shows solar noon with the sun's altitude and the place name, then applies the background.
 * The constructor binds the class name, layout and root view id that the base class uses to find
 * and draw it.
 */
package com.welbelia.sunfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.R;

public class SunDetailsWidgetProvider  extends BaseWidgetProvider {
    public static final String TAG = "SunDetailsWidget";

    public SunDetailsWidgetProvider() {
        // Must equal this class's own name; the base onReceive looks up placed instances through
        // it.
        mClassId = "com.welbelia.sunfacts.widgets.SunDetailsWidgetProvider";
        mLayoutId = R.layout.widget_provider_sun_details;
        mWidgetId = R.id.SunDetailsWidget;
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

            views.setTextColor(R.id.SunDetailsWidgetSunriseValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunDetailsWidgetSunsetValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunDetailsWidgetDayLengthValue, widgetLook.getTextColorId());
            // The static TwilightLabel and NoonLabel get the text color too, though their text is
            // never set here.
            views.setTextColor(R.id.TwilightLabel, widgetLook.getTextColorId());
            views.setTextColor(R.id.TwilightAstroDawnValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.TwilightAstroDuskValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.TwilightNautDawnValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.TwilightNautDuskValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.TwilightCivilDawnValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.TwilightCivilDuskValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.NoonLabel, widgetLook.getTextColorId());
            views.setTextColor(R.id.NoonValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.NoonAltitudeValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.SunDetailsWidgetPlaceValue, widgetLook.getTextColorId());
            views.setTextViewText(R.id.SunDetailsWidgetSunriseValue, dataModel.getFormattedSunRise());
            views.setTextViewText(R.id.SunDetailsWidgetSunsetValue, dataModel.getFormattedSunSet());
            views.setTextViewText(R.id.SunDetailsWidgetDayLengthValue, dataModel.getFormattedDayLength());
            // The twilight rows come in dawn and dusk pairs per kind, each read from the model
            // already formatted.
            views.setTextViewText(R.id.TwilightAstroDawnValue, dataModel.getFormattedTwilightAstroDawn());
            views.setTextViewText(R.id.TwilightAstroDuskValue, dataModel.getFormattedTwilightAstroDusk());
            views.setTextViewText(R.id.TwilightNautDawnValue, dataModel.getFormattedTwilightNautDawn());
            views.setTextViewText(R.id.TwilightNautDuskValue, dataModel.getFormattedTwilightNautDusk());
            views.setTextViewText(R.id.TwilightCivilDawnValue, dataModel.getFormattedTwilightCivilDawn());
            views.setTextViewText(R.id.TwilightCivilDuskValue, dataModel.getFormattedTwilightCivilDusk());
            views.setTextViewText(R.id.NoonValue, dataModel.getFormattedNoon());
            views.setTextViewText(R.id.NoonAltitudeValue, dataModel.getFormattedNoonAltitude());
            views.setTextViewText(R.id.SunDetailsWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));

            // The background is applied last, on the root view that also holds the click handler.
            updateBackground(views, R.id.SunDetailsWidget);
        }
    }
}
