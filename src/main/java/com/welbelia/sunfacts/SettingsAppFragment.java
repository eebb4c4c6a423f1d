/*
 * Shows and edits the app-wide display settings held in the DataModel taken from the application
 * object. Every click on a setting writes the new value into that shared model, then UpdateFields
 * reads the whole model back and re-checks every widget and sample text, so the model is the
 * single source of what appears checked. Start-page choices are spread over three RadioGroups that
 * a shared mIsChecking flag keeps mutually exclusive. Reset asks for confirmation, wipes one
 * SharedPreferences file, reloads the model and refreshes the screen.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.DataModel;
import com.welbelia.sunfacts.model.GeoCoordinateFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsAppFragment extends Fragment {

    /**
     * Sample texts below each radio section are filled from the model in its current format, so
     * they show the effect of a choice right after it is clicked.
     */
    private TextView mGeoFormatSampleTextView;
    private RadioButton mRadioGeoCoordLatLonFormatDMS;
    private RadioButton mRadioGeoCoordLatLonFormatMinDec;
    private RadioButton mRadioGeoCoordLatLonFormatDegDec;
    private RadioButton mRadioGeoCoordFormatLatLon;
    private RadioButton mRadioGeoCoordFormatUTM;
    private RadioButton mRadioGeoCoordFormatMGRS;

    private TextView mStartPageTextView;
    private RadioGroup mRadioGroupStartPage1;
    private RadioGroup mRadioGroupStartPage2;
    private RadioGroup mRadioGroupStartPage3;
    private RadioButton mRadioOverviewPage;
    private RadioButton mRadioMapPage;
    private RadioButton mRadioSunPage;
    private RadioButton mRadioMoonPage;
    private RadioButton mRadioPlacesPage;
    private RadioButton mRadioLastPage;
    /**
     * These two lists are how the geo-coordinate buttons are kept exclusive: Check walks a list
     * and sets exactly one member (or none) checked.
     */
    private List<RadioButton> mRadioGroupGeoCoordLatLon;
    private List<RadioButton> mRadioGroupGeoCoordFormat;

    private RadioButton mRadioDistUnitKM;
    private RadioButton mRadioDistUnitMI;
    private TextView mDistUnitSampleTextView;

    private RadioButton mRadioEotFormatDec;
    private RadioButton mRadioEotFormatMS;
    private TextView mEotFormatSampleTextView;

    private RadioButton mRadioDark;
    private RadioButton mRadioLight;
    private CheckBox mCheckBoxShowDottedLines;
    private CheckBox mCheckBoxShowTimeOffsets;

    private DataModel mData;
    /**
     * Guards handleResetRequest against stacking confirmation dialogs.
     */
    private boolean mShowingResetAlert;
    /**
     * Starts false; the start-page group listeners use it to tell a user check from the clearCheck
     * calls they make themselves.
     */
    private boolean mIsChecking;

    public SettingsAppFragment() { }

    // The listener that handles the callbacks from the RadioButtons
    private final View.OnClickListener radioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One shared listener serves every settings radio button; it identifies the sender by
            // reference comparison against the fields, so a button must be assigned before it is
            // compared here.
            RadioButton radioButton = (RadioButton) v;

            // isStartPageRadioButton both tests and stores the start page, so start-page buttons
            // are fully handled by the time it returns true.
            if(!isStartPageRadioButton(radioButton))
            {
                if (radioButton == mRadioGeoCoordFormatUTM) {
                    mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.UTM);
                } else if (radioButton == mRadioGeoCoordFormatMGRS) {
                    mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.MGRS);
                } else if (radioButton == mRadioGeoCoordLatLonFormatDMS
                        || radioButton == mRadioGeoCoordFormatLatLon) {
                    mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.DMS);
                } else if (radioButton == mRadioGeoCoordLatLonFormatMinDec) {
                    mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.MinDec);
                } else if (radioButton == mRadioGeoCoordLatLonFormatDegDec) {
                    mData.setGeoCoordFormat(GeoCoordinateFormatter.Format.DegDec);
                } else if (radioButton == mRadioDistUnitKM) {
                    mData.setDistUnit(DataModel.DistUnit.KM);
                } else if (radioButton == mRadioDistUnitMI) {
                    mData.setDistUnit(DataModel.DistUnit.MI);
                } else if (radioButton == mRadioEotFormatDec) {
                    mData.setEotFormat(DataModel.EOTFormat.Dec);
                } else if (radioButton == mRadioEotFormatMS) {
                    mData.setEotFormat(DataModel.EOTFormat.MS);
                } else if (radioButton == mRadioDark) {
                    mData.setUseDarkTheme(true);
                    // recreate rebuilds the activity so the newly chosen theme is applied to it;
                    // without an attached activity only the model is changed.
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.recreate();
                    }
                } else if (radioButton == mRadioLight) {
                    mData.setUseDarkTheme(false);
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.recreate();
                    }
                }
            }

            // Runs after every click, including ones that matched nothing, so widgets always end
            // up matching the model rather than whatever the click alone toggled.
            UpdateFields();
        }

    };

    /**
     * Returns true only for the six start-page buttons, and as a side effect writes the matching
     * StartPage into the model; any other button returns false with no change.
     */
    private boolean isStartPageRadioButton(RadioButton radioButton)
    {
        if (radioButton == mRadioOverviewPage) {
            mData.setStartPage(DataModel.StartPage.Overview);
        } else if (radioButton == mRadioSunPage) {
            mData.setStartPage(DataModel.StartPage.Sun);
        } else if (radioButton == mRadioMoonPage) {
            mData.setStartPage(DataModel.StartPage.Moon);
        } else if (radioButton == mRadioPlacesPage) {
            mData.setStartPage(DataModel.StartPage.Places);
        } else if (radioButton == mRadioMapPage) {
            mData.setStartPage(DataModel.StartPage.Map);
        } else if (radioButton == mRadioLastPage) {
            mData.setStartPage(DataModel.StartPage.LastPage);
        }
        else {
            return false;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment host attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_settings_app, container, false);


        Activity activity = getActivity();
        if(activity != null) {
            // The model is the application's shared instance, so setters called from this screen
            // change settings seen by the rest of the app.
            mData = ((SunFactsApp) activity.getApplication()).getData();
        }

        mGeoFormatSampleTextView = (TextView)rootView.findViewById(R.id.geoCoordFormatSample);
        mRadioGeoCoordLatLonFormatDMS = (RadioButton)rootView.findViewById(R.id.radioGeoCoordLatLonFormatDMS);
        mRadioGeoCoordLatLonFormatMinDec = (RadioButton)rootView.findViewById(R.id.radioGeoCoordLatLonFormatMinDec);
        mRadioGeoCoordLatLonFormatDegDec = (RadioButton)rootView.findViewById(R.id.radioGeoCoordLatLonFormatDegDec);
        mRadioGeoCoordFormatLatLon = (RadioButton)rootView.findViewById(R.id.radioGeoCoordFormatLatLon);
        mRadioGeoCoordFormatUTM = (RadioButton)rootView.findViewById(R.id.radioGeoCoordFormatUTM);
        mRadioGeoCoordFormatMGRS = (RadioButton)rootView.findViewById(R.id.radioGeoCoordFormatMGRS);
        mRadioDark = (RadioButton)rootView.findViewById(R.id.radioColorSchemeDark);
        mRadioLight = (RadioButton)rootView.findViewById(R.id.radioColorSchemeLight);
        mRadioDark.setOnClickListener(radioListener);
        mRadioLight.setOnClickListener(radioListener);

        mStartPageTextView = (TextView)rootView.findViewById(R.id.startPage);
        mRadioGroupStartPage1 = (RadioGroup)rootView.findViewById(R.id.radio_group_startpage1);
        mRadioGroupStartPage2 = (RadioGroup)rootView.findViewById(R.id.radio_group_startpage2);
        mRadioGroupStartPage3 = (RadioGroup)rootView.findViewById(R.id.radio_group_startpage3);

        mRadioOverviewPage = (RadioButton)rootView.findViewById(R.id.radioOverviewPage);
        mRadioMapPage = (RadioButton)rootView.findViewById(R.id.radioMapPage);
        mRadioSunPage = (RadioButton)rootView.findViewById(R.id.radioSunPage);
        mRadioMoonPage = (RadioButton)rootView.findViewById(R.id.radioMoonPage);
        mRadioPlacesPage = (RadioButton)rootView.findViewById(R.id.radioPlacesPage);
        mRadioLastPage = (RadioButton)rootView.findViewById(R.id.radioLastPage);
        // Outside the pro version the start-page buttons are disabled and get no listener, so the
        // stored start page cannot change here, though UpdateFields still shows it checked.
        if(mData.isProVersion()) {
            mRadioOverviewPage.setOnClickListener(radioListener);
            mRadioMapPage.setOnClickListener(radioListener);
            mRadioSunPage.setOnClickListener(radioListener);
            mRadioMoonPage.setOnClickListener(radioListener);
            mRadioPlacesPage.setOnClickListener(radioListener);
            mRadioLastPage.setOnClickListener(radioListener);
        }
        else {
            // Choosing the start page is only available in the pro version
            mStartPageTextView.setText(R.string.startPageProOnly);
            mRadioOverviewPage.setEnabled(false);
            mRadioMapPage.setEnabled(false);
            mRadioSunPage.setEnabled(false);
            mRadioMoonPage.setEnabled(false);
            mRadioPlacesPage.setEnabled(false);
            mRadioLastPage.setEnabled(false);
        }


        mRadioGeoCoordLatLonFormatDMS.setOnClickListener(radioListener);
        mRadioGeoCoordLatLonFormatMinDec.setOnClickListener(radioListener);
        mRadioGeoCoordLatLonFormatDegDec.setOnClickListener(radioListener);
        mRadioGeoCoordFormatLatLon.setOnClickListener(radioListener);
        mRadioGeoCoordFormatUTM.setOnClickListener(radioListener);
        mRadioGeoCoordFormatMGRS.setOnClickListener(radioListener);

        mDistUnitSampleTextView = (TextView)rootView.findViewById(R.id.distUnitSample);
        mRadioDistUnitKM = (RadioButton)rootView.findViewById(R.id.radioDistUnitKM);
        mRadioDistUnitMI = (RadioButton)rootView.findViewById(R.id.radioDistUnitMI);
        mRadioDistUnitKM.setOnClickListener(radioListener);
        mRadioDistUnitMI.setOnClickListener(radioListener);

        mEotFormatSampleTextView = (TextView)rootView.findViewById(R.id.eotFormatSample);
        mRadioEotFormatDec = (RadioButton)rootView.findViewById(R.id.radioEotFormatDec);
        mRadioEotFormatMS = (RadioButton)rootView.findViewById(R.id.radioEotFormatMS);
        mRadioEotFormatDec.setOnClickListener(radioListener);
        mRadioEotFormatMS.setOnClickListener(radioListener);

        mRadioGroupGeoCoordLatLon = new ArrayList<>(); // Add all radio buttons that selects lat and lon format to this list
        mRadioGroupGeoCoordLatLon.add(mRadioGeoCoordLatLonFormatDMS);
        mRadioGroupGeoCoordLatLon.add(mRadioGeoCoordLatLonFormatMinDec);
        mRadioGroupGeoCoordLatLon.add(mRadioGeoCoordLatLonFormatDegDec);

        // The outer format choice: exactly one of LatLon, UTM and MGRS is checked by UpdateFields.
        mRadioGroupGeoCoordFormat = new ArrayList<>();
        mRadioGroupGeoCoordFormat.add(mRadioGeoCoordFormatLatLon);
        mRadioGroupGeoCoordFormat.add(mRadioGeoCoordFormatUTM);
        mRadioGroupGeoCoordFormat.add(mRadioGeoCoordFormatMGRS);

        mCheckBoxShowDottedLines = (CheckBox)rootView.findViewById(R.id.checkboxShowDottedLines);
        mCheckBoxShowDottedLines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick fires the checkbox has already toggled, so isChecked is the
                // new value to store.
                mData.setShowDottedLines(mCheckBoxShowDottedLines.isChecked());
            }
        });

        mCheckBoxShowTimeOffsets = (CheckBox)rootView.findViewById(R.id.checkboxShowTimeOffsets);
        mCheckBoxShowTimeOffsets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mData.setShowTimeOffsets(mCheckBoxShowTimeOffsets.isChecked());
            }
        });

        // The reset button only opens the confirmation flow; nothing is cleared until YES is
        // pressed.
        rootView.findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleResetRequest();
            }
        });

        // Each group listener is installed only if the layout provides that group.
        if (null != mRadioGroupStartPage1) {
            mRadioGroupStartPage1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A real selection (checkedId not -1) with the flag set clears the other two
                    // groups; the flag is dropped first so the resulting events, which report -1,
                    // do nothing, and every call leaves it true. Because the flag starts false,
                    // the first check after the view is built clears nothing.
                    if (-1 != checkedId && mIsChecking) {
                        mIsChecking = false;
                        mRadioGroupStartPage2.clearCheck();
                        mRadioGroupStartPage3.clearCheck();
                    }
                    mIsChecking = true;
                }
            });
        }

        if (null != mRadioGroupStartPage2) {
            mRadioGroupStartPage2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (-1 != checkedId && mIsChecking) {
                        mIsChecking = false;
                        mRadioGroupStartPage1.clearCheck();
                        mRadioGroupStartPage3.clearCheck();
                    }
                    mIsChecking = true;
                }
            });
        }

        if (null != mRadioGroupStartPage3) {
            mRadioGroupStartPage3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (-1 != checkedId && mIsChecking) {
                        mIsChecking = false;
                        mRadioGroupStartPage1.clearCheck();
                        mRadioGroupStartPage2.clearCheck();
                    }
                    mIsChecking = true;
                }
            });
        }

        // Must run after every field, list and listener above is set up, since it reads all of
        // them; its start-page setChecked is the first group event and meets mIsChecking still
        // false.
        UpdateFields();


        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle button activities
        if (item.getItemId() == android.R.id.home) {
            // Up navigation goes to the parent declared for this activity; with no activity
            // attached the event is still reported handled.
            FragmentActivity activity = getActivity();
            if(activity != null) {
                NavUtils.navigateUpFromSameTask(activity);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks only the button that equals radioToCheck and unchecks the rest. Passing null unchecks
     * the whole list, which is how UTM and MGRS clear the lat/lon sub-format buttons.
     */
    private void Check(List<RadioButton> group, RadioButton radioToCheck) {
        for (RadioButton radioBtn : group) {
            radioBtn.setChecked(radioBtn == radioToCheck);
        }
    }

    /**
     * One-way sync from model to widgets; each switch has no default, so a value it does not list
     * leaves its buttons as they were.
     */
    private void UpdateFields() {

        // Geo coord format
        switch (mData.getGeoCoordFormat()) {
            case DMS:
                Check(mRadioGroupGeoCoordLatLon, mRadioGeoCoordLatLonFormatDMS);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatLatLon);
                break;
            case MinDec:
                Check(mRadioGroupGeoCoordLatLon, mRadioGeoCoordLatLonFormatMinDec);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatLatLon);
                break;
            case DegDec:
                Check(mRadioGroupGeoCoordLatLon, mRadioGeoCoordLatLonFormatDegDec);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatLatLon);
                break;
            case UTM:
                // Passing null to Check leaves all three lat/lon sub-format buttons unchecked
                // while UTM or MGRS is chosen.
                Check(mRadioGroupGeoCoordLatLon, null);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatUTM);
                break;
            case MGRS:
                Check(mRadioGroupGeoCoordLatLon, null);
                Check(mRadioGroupGeoCoordFormat, mRadioGeoCoordFormatMGRS);
                break;
        }

        // Checking one start-page button fires its group's listener, which clears the other two
        // groups when mIsChecking is set.
        switch (mData.getStartPage())
        {
            case Overview:
                mRadioOverviewPage.setChecked(true);
                break;
            case Map:
                mRadioMapPage.setChecked(true);
                break;
            case Sun:
                mRadioSunPage.setChecked(true);
                break;
            case Moon:
                mRadioMoonPage.setChecked(true);
                break;
            case Places:
                mRadioPlacesPage.setChecked(true);
                break;
            case LastPage:
                mRadioLastPage.setChecked(true);
                break;
        }

        // Distance unit format
        switch (mData.getDistUnit()) {
            case KM:
                mRadioDistUnitKM.setChecked(true);
                break;
            case MI:
                mRadioDistUnitMI.setChecked(true);
                break;
        }

        // EOT format
        switch (mData.getEotFormat()) {
            case Dec:
                mRadioEotFormatDec.setChecked(true);
                break;
            case MS:
                mRadioEotFormatMS.setChecked(true);
                break;
        }


        // Color scheme
        if(mData.useDarkTheme()) {
            mRadioDark.setChecked(true);
        }
        else {
            mRadioLight.setChecked(true);
        }

        // Samples
        mGeoFormatSampleTextView.setText(mData.getFormattedCurrentLatLon());
        mEotFormatSampleTextView.setText(mData.getEquationOfTime());
        mDistUnitSampleTextView.setText(mData.getSunDistance());

        // Dotted lines and time offsets settings
        mCheckBoxShowDottedLines.setChecked(mData.getShowDottedLines());
        mCheckBoxShowTimeOffsets.setChecked(mData.getShowTimeOffsets());
    }

    /**
     * mShowingResetAlert stops a second confirmation dialog from opening while one is showing. It
     * is set only when an activity exists, and cleared by the YES and NO handlers and when the
     * dialog is cancelled.
     */
    private void handleResetRequest() {
        // A second tap while the dialog is open is ignored; with no activity the flag stays false
        // and no dialog is shown.
        if (!mShowingResetAlert) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                mShowingResetAlert = true;
                // The dialog style follows the stored theme choice so it matches the screen.
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(
                                activity,
                                mData.useDarkTheme() ?
                                        R.style.AlertDialogStyleDark : R.style.AlertDialogStyleLight);
                alertBuilder.setMessage(R.string.confirmReset);
                alertBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The activity is fetched again because the fragment may have been
                            // detached between showing the dialog and the tap.
                            Activity activity = getActivity();
                            if(activity != null) {
                                // Clear all shared settings
                                SharedPreferences.Editor editor = activity.getSharedPreferences("Overview", Context.MODE_PRIVATE).edit();
                                editor.clear();
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so reads of this file later in the
                                // process see it empty.
                                editor.apply();

                                // Reset all settings
                                mData.reload(activity);

                                // Refreshes every widget from the reloaded model so the screen
                                // shows the reset values.
                                UpdateFields();
                            }

                            mShowingResetAlert = false;
                        } catch (Exception ex) {
                            // Errors from the reset are only reported when SunFacts logging is
                            // enabled; the dialog still closes.
                            String errorMsg = String.format(Locale.getDefault(), "exception in AlertDialog::onClick() - %s", ex.getMessage());
                            if (SunFactsApp.DO_LOG)
                                FileLog.e("SunFacts", errorMsg);
                        }
                    }
                });
                alertBuilder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        mShowingResetAlert = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mShowingResetAlert = false;
                    }
                });
                // show both builds and displays the dialog; the three handlers above are the ways
                // it can end.
                alertBuilder.show();
            }
        }
    }
}
