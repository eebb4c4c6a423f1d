/*
 * Lets the user choose the home-screen widget's text color, background color and transparency.
 * When the view is created it loads the current values from the app-wide DataModel. Spinner picks
 * go through handleItemSelected, and the transparency field is checked and saved when it loses
 * focus and again on pause. Every save marks the model dirty, persists it and broadcasts an update
 * so the widgets redraw. Transparency is shown to the user as a percent (0–100) but stored in
 * WidgetLook as a level (0–255), so the two conversion methods must stay inverse to each other.
 */
package com.welbelia.sunfacts;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.sunfacts.model.DataModel;

import java.text.NumberFormat;
import java.text.ParseException;

public class SettingsWidgetFragment extends Fragment {

    private Spinner mColorSpinner;
    private Spinner mBackgroundSpinner;
    /**
     * Holds the transparency as a percent typed by the user; it is converted to a level before it
     * is stored.
     */
    private EditText mTransparencyValue;
    private TextView mTransparencyLabel;
    private TextView mTransparencyPercent;

    /**
     * checks if textfield transparency holds a valid value and store it in model
     */
    private void CheckAndSaveTransparencyValue() {
        // An empty field skips parsing and keeps trans at 0, which is then saved as level 255.
        String sTrans = mTransparencyValue.getText().toString();
        int trans = 0;
        int len = sTrans.length();
        if (len > 0) {
            try {
                // NumberFormat uses the default locale and parses only a leading number, so
                // "50abc" gives 50; intValue drops any fraction, so "40.7" gives 40.
                trans = NumberFormat.getInstance().parse(sTrans).intValue();
            } catch (ParseException ipe) {
                trans = 0;
            }
            // Clamping to 0..100 keeps the converted level within 0..255.
            if (trans < 0) {
                trans = 0;
            } else if (trans > 100) {
                trans = 100;
            }
        }
        SunFactsApp app = (SunFactsApp) getActivity().getApplication();
        DataModel data = app.getData();
        WidgetLook widgetLook = data.getWidgetLook();
        // Without a WidgetLook in the model nothing is saved and the widgets are not refreshed.
        if (widgetLook != null) {
            widgetLook.setTransparencyLevel((int)percent2TransparencyLevel(trans));
            data.setDirtyFlag();
            data.save();
            updateWidgets();
        }
    }

    /**
     * Shared by both spinner listeners. It tells the spinners apart by comparing the parent's
     * identity. The position is mapped to a color through WidgetLook's index helpers, so the order
     * of the resource arrays must match those mappings.
     */
    private void handleItemSelected(AdapterView<?> parent, int pos) {
        SunFactsApp app = (SunFactsApp) getActivity().getApplication();
        DataModel data = app.getData();
        WidgetLook widgetLook = data.getWidgetLook();
        if (widgetLook != null) {
            if (parent == mColorSpinner) {
                widgetLook.setTextColorId(WidgetLook.colorIdx2colorEnum(pos));
                data.setDirtyFlag();
            }
            if (parent == mBackgroundSpinner) {
                WidgetLook.BackgroundColor bgColor = WidgetLook.idx2backgroundColor(pos);
                // The transparent flag is kept in step with the chosen color, and updateVisibility
                // hides the transparency input while that flag is set.
                if (bgColor == WidgetLook.BackgroundColor.BG_COLOR_TRANSPARENT) {
                    widgetLook.setTransparentBackgroundFlag(true);
                }
                else {
                    widgetLook.setTransparentBackgroundFlag(false);
                }
                widgetLook.setBackgroundColor(bgColor);
                data.setDirtyFlag();
                updateVisibility(bgColor);
            }
            // Save and refresh run on every selection, even when the selected value did not
            // change.
            data.save();
            updateWidgets();
        }
    }

    /**
     * converts a percent value into a transparency value
     */
    private long percent2TransparencyLevel(int percent) {
    // Inverse linear mapping, for example 40% gives round(255 - 102) = 153, 0% gives 255 and 100%
    // gives 0.
    long trans = Math.round(255 - percent*2.55);
        return trans;
    }

    /**
     * converts a transparency level into transparency percent value
     */
    private long transparencyLevel2Percent(int transparencyLevel) {
        // Reverses percent2TransparencyLevel, for example level 153 gives round(100 - 60) = 40, so
        // stored values round-trip to the percent that was entered.
        long trans = Math.round(100 - transparencyLevel/2.55);
        return trans;
    }

    private void updateVisibility(WidgetLook.BackgroundColor bgColor) {
        int visibility;
        if (bgColor == WidgetLook.BackgroundColor.BG_COLOR_TRANSPARENT) {
            // INVISIBLE rather than GONE keeps the layout space, so the spinners do not shift
            // position.
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }
        mTransparencyLabel.setVisibility(visibility);
        mTransparencyValue.setVisibility(visibility);
        mTransparencyPercent.setVisibility(visibility);
    }

    /**
     * send signal to widget to update, e.g. change background and/ or font color
     */
    private void updateWidgets() {
        // getContext returns null while the fragment is detached, and then no broadcast is sent.
        Context ctx = getContext();
        if (ctx != null) {
            // Below API 26 an app-specific action is broadcast as well; the standard widget-update
            // action is sent on every version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent updIntent = new Intent("com.welbelia.sunfacts.UPDATE_WIDGET");
                ctx.sendBroadcast(updIntent);
            }
            Intent widgetUpdateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            ctx.sendBroadcast(widgetUpdateIntent);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_settings_widget, container, false);

        // get reference to background spinner view
        mBackgroundSpinner = (Spinner) view.findViewById(R.id.spinnerBackground);

        // fill spinner for background colors
        ArrayAdapter<CharSequence> bgAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.backgrounds, android.R.layout.simple_spinner_item);
        bgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // connect spinner with adapter
        mBackgroundSpinner.setAdapter(bgAdapter);
        mBackgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                handleItemSelected(parent, pos);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // get reference to color spinner view
        mColorSpinner = (Spinner) view.findViewById(R.id.spinnerColor);

        // fill spinner for colors
        ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.colors, android.R.layout.simple_spinner_item);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // connect spinner with adapter
        mColorSpinner.setAdapter(colorAdapter);
        mColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                handleItemSelected(parent, pos);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // get reference to transparency value editor and label
        mTransparencyLabel = (TextView) view.findViewById(R.id.transparencyLabel);
        mTransparencyValue = (EditText) view.findViewById(R.id.transparencyValue);
        mTransparencyPercent = (TextView) view.findViewById(R.id.transparencyPercent);
        // Saving on focus loss catches edits when the user moves to another control. onPause
        // covers the case where the field still has focus.
        mTransparencyValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    CheckAndSaveTransparencyValue();
                }
            }
        });

        // fill spinners and transparency value with data from model
        SunFactsApp app = (SunFactsApp) getActivity().getApplication();
        DataModel data = app.getData();
        WidgetLook widgetLook = data.getWidgetLook();
        if (widgetLook != null) {
            // The model stores a color enum, and the spinner needs its index.
            int textColorIdx = WidgetLook.colorEnum2colorIdx(widgetLook.getTextColorId());
            if (mColorSpinner != null)
                mColorSpinner.setSelection(textColorIdx);
            int bgColorIdx = widgetLook.getBackgroundColorIdx();
            if (mBackgroundSpinner != null)
                mBackgroundSpinner.setSelection(bgColorIdx);
            // The stored level is shown as a percent, matching what CheckAndSaveTransparencyValue
            // expects to read back.
            int transparencyPercent = (int)transparencyLevel2Percent(widgetLook.getTransparencyLevel());
            if (mTransparencyValue != null)
                mTransparencyValue.setText(String.valueOf(transparencyPercent));
            // Hides or shows the transparency controls to match the stored background before the
            // user interacts.
            updateVisibility(widgetLook.getBackgroundColor());
        }
        // Widgets are refreshed every time this view is created.
        updateWidgets();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the field even if it never lost focus, so the last edit is kept when the screen is
        // left.
        CheckAndSaveTransparencyValue();
    }
}
