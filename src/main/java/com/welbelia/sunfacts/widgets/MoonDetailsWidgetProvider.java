/*
 * Detailed moon widget. It shows everything the basic moon widget does, plus the next full moon
 * and next new moon, listed in the order they occur. After doCalc succeeds for a widget,
 * updateViews hands the work to a static helper that reads only the passed data model and context,
 * then applies the background. The constructor binds the class name, layout and root view id that
 * the base class uses to find and draw this widget.
 */
package com.welbelia.sunfacts.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.R;

import java.util.Locale;

public class MoonDetailsWidgetProvider  extends BaseWidgetProvider {
    public static final String TAG = "MoonDetailsWidget";

    public MoonDetailsWidgetProvider() {
        // Must equal this class's own name; the base onReceive looks up placed instances through
        // it.
        mClassId = "com.welbelia.sunfacts.widgets.MoonDetailsWidgetProvider";
        mLayoutId = R.layout.widget_provider_moon_detailed;
        mWidgetId = R.id.MoonDetailsWidget;
    }

    @Override
    protected WidgetType getType() {
        return WidgetType.MOON;
    }

    /**
     * Static, so it depends only on its arguments. It assumes doCalc has already succeeded for
     * appWidgetId, because every getter below reads the results of that calculation.
     */
    private static void updateMoonDetailsViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views) {
        WidgetLook widgetLook = dataModel.getWidgetLook();

        // Every text view gets the look's text color, including the two event labels, whose text
        // also changes below.
        views.setTextColor(R.id.MoonDetailsWidgetMoonriseValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonsetValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonriseAzimuthValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonsetAzimuthValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetMoonphaseValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetVisibilityValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.MoonDetailsWidgetPlaceValue, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent1Label, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent1Value, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent2Label, widgetLook.getTextColorId());
        views.setTextColor(R.id.NextMoonEvent2Value, widgetLook.getTextColorId());

        String moonRiseText;
        String moonSetText;
        String moonriseAzimuthText;
        String moonsetAzimuthText;

        // When the model reports moonset before moonrise, the times and azimuths are swapped
        // together, so the first row holds the earlier event and each azimuth stays with its own
        // time.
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

        views.setTextViewText(R.id.MoonDetailsWidgetMoonriseValue, moonRiseText);
        views.setTextViewText(R.id.MoonDetailsWidgetMoonsetValue, moonSetText);
        views.setTextViewText(R.id.MoonDetailsWidgetMoonriseAzimuthValue, moonriseAzimuthText);
        views.setTextViewText(R.id.MoonDetailsWidgetMoonsetAzimuthValue, moonsetAzimuthText);

        // The result has a trailing space and default-locale digits; for example, 63 gives "63% ".
        String visibility = String.format(Locale.getDefault(), "%d%% ", dataModel.getMoonPhasePercent());
        views.setTextViewText(R.id.MoonDetailsWidgetMoonphaseValue, moonPhaseIdx2String(context, dataModel.getMoonPhaseIdx()));

        views.setTextViewText(R.id.MoonDetailsWidgetVisibilityValue, visibility);

        views.setTextViewText(R.id.MoonDetailsWidgetPlaceValue, dataModel.getFormattedPlace(appWidgetId, context));

        // The image depends on whether the widget's place lies in the northern hemisphere.
        views.setBitmap(R.id.MoonDetailsWidgetMoonImage, "setImageBitmap",  dataModel.getMoonBitmap(context.getResources(), dataModel.isNorthernHemisphere(appWidgetId, context)));

        int nextEvent1LabelId;
        int nextEvent2LabelId;
        String nextEvent1Text;
        String nextEvent2Text;

        // The labels are swapped along with the dates, so each date keeps its correct name.
        // Example: if the next full moon comes in 4 days and the next new moon in 19, row 1 reads
        // next full moon and row 2 next new moon; otherwise the order flips.
        if (dataModel.isNextFullMoonBeforeNextNewMoon()) {
            nextEvent1LabelId = R.string.nextFullMoon;
            nextEvent2LabelId = R.string.nextNewMoon;
            nextEvent1Text = dataModel.getFormattedNextFullMoon();
            nextEvent2Text = dataModel.getFormattedNextNewMoon();
        } else {
            nextEvent1LabelId = R.string.nextNewMoon;
            nextEvent2LabelId = R.string.nextFullMoon;
            nextEvent1Text = dataModel.getFormattedNextNewMoon();
            nextEvent2Text = dataModel.getFormattedNextFullMoon();
        }

        // Labels come from string resources at update time, so they follow the current locale on
        // each refresh.
        views.setTextViewText(R.id.NextMoonEvent1Label, context.getText(nextEvent1LabelId));
        views.setTextViewText(R.id.NextMoonEvent1Value, nextEvent1Text);
        views.setTextViewText(R.id.NextMoonEvent2Label, context.getText(nextEvent2LabelId));
        views.setTextViewText(R.id.NextMoonEvent2Value, nextEvent2Text);
}

    @Override
    public void updateViews(Context context, WidgetDataModel dataModel, int appWidgetId, RemoteViews views)
    {
        super.updateViews(context, dataModel, appWidgetId, views);
        // When doCalc returns false, neither content nor background is set, and the base class
        // pushes the plain inflated layout.
        if (dataModel.doCalc(context, appWidgetId)) {
            updateMoonDetailsViews(context, dataModel, appWidgetId, views);
            // The background is applied to the root view, the same id that holds the click
            // handler.
            updateBackground(views, R.id.MoonDetailsWidget);
        }
    }
}
