/*
 * Basic moon widget. Once the data model has calculated for a widget, it fills in moonrise and
 * moonset times with their azimuths, the phase name, the illuminated percentage and the place
 * name. It also sets a moon image matched to the place's hemisphere and applies the background.
 * The constructor binds the class name, layout and root view id that the base class uses to find
 * and draw this widget.
 */
package com.welbelia.sunfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.R;

import java.util.Locale;

public class MoonBasicWidgetProvider  extends BaseWidgetProvider {
    public static final String TAG = "MoonBasicWidget";

    public MoonBasicWidgetProvider() {
        // Must equal this class's own name; the base onReceive looks up placed instances through
        // it.
        mClassId = "com.welbelia.sunfacts.widgets.MoonBasicWidgetProvider";
        mLayoutId = R.layout.widget_provider_moon_basic;
        mWidgetId = R.id.MoonBasicWidget;
    }

    @Override
    protected WidgetType getType() {
        return WidgetType.MOON;
    }

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        super.updateViews(context, dataModel, appWidgetId, views);

        // When doCalc returns false, nothing is filled in, and the base class pushes the freshly
        // inflated layout with only its click handler set.
        if (dataModel.doCalc(context, appWidgetId)) {
            // The base class passes mDataModel as dataModel, so both names refer to the same
            // object here.
            WidgetLook widgetLook = mDataModel.getWidgetLook();

            views.setTextColor(R.id.MoonBasicWidgetMoonriseValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.MoonBasicWidgetMoonsetValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.MoonBasicWidgetMoonphaseValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.MoonBasicWidgetVisibilityValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.MoonBasicWidgetMoonriseAzimuthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.MoonBasicWidgetMoonsetAzimuthValue, widgetLook.getTextColorId());
            views.setTextColor(R.id.MoonBasicWidgetPlaceValue, widgetLook.getTextColorId());

            String moonRiseText;
            String moonSetText;
            String moonriseAzimuthText;
            String moonsetAzimuthText;

            // When the model reports moonset before moonrise, the times and azimuths are swapped
            // together, so the first row holds the earlier event and each azimuth stays with its
            // own time.
            if (dataModel.isMoonSetBeforeMoonRise()) {
                moonRiseText = dataModel.getFormattedMoonSet();
                moonSetText = dataModel.getFormattedMoonRise();
                moonriseAzimuthText = dataModel.getMoonsetAzimuth();
                moonsetAzimuthText = dataModel.getMoonriseAzimuth();
            } else {
                moonRiseText = dataModel.getFormattedMoonRise();
                moonSetText = dataModel.getFormattedMoonSet();
                moonriseAzimuthText = dataModel.getMoonriseAzimuth();
                moonsetAzimuthText = dataModel.getMoonsetAzimuth();
            }

            views.setTextViewText(R.id.MoonBasicWidgetMoonriseValue, moonRiseText);
            views.setTextViewText(R.id.MoonBasicWidgetMoonsetValue, moonSetText);
            views.setTextViewText(R.id.MoonBasicWidgetMoonriseAzimuthValue, moonriseAzimuthText);
            views.setTextViewText(R.id.MoonBasicWidgetMoonsetAzimuthValue, moonsetAzimuthText);

            // The result has a trailing space and default-locale digits; for example, 63 gives
            // "63% ".
            String visibility = String.format(Locale.getDefault(), "%d%% ", dataModel.getMoonPhasePercent());
            views.setTextViewText(R.id.MoonBasicWidgetMoonphaseValue, moonPhaseIdx2String(context, dataModel.getMoonPhaseIdx()));
            views.setTextViewText(R.id.MoonBasicWidgetVisibilityValue, visibility);
            views.setTextViewText(R.id.MoonBasicWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));

            // Northern and southern hemispheres get differently oriented images, decided by the
            // place tied to this widget.
            views.setBitmap(R.id.MoonBasicWidgetMoonImage, "setImageBitmap",  mDataModel.getMoonBitmap(context.getResources(), mDataModel.isNorthernHemisphere(appWidgetId, context)));

            // The background is applied to the root view, the same id that holds the click
            // handler.
            updateBackground(views, R.id.MoonBasicWidget);
        }
    }
}
