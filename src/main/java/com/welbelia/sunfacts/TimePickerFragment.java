/*
 * Shows a time picker preset to the current time in the selected timezone. When the user confirms,
 * it writes the picked hour and minute back into the shared data model as UTC. It then asks the
 * main activity to refresh its fields.
 */
package com.welbelia.sunfacts;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.welbelia.sunfacts.model.DataModel;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		SunFactsApp app = (SunFactsApp)getActivity().getApplication();
		DataModel rootData = app.getData();

		// Use the current time as the default values for the picker.
		Calendar c = rootData.utc2selectedTz(rootData.getCurrentTimeUTC());
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

		int style;
		// API 21 and up with the dark theme get their own dialog theme; otherwise the picker style
		// follows the dark or light theme setting.
		if((Build.VERSION.SDK_INT >= 21) && rootData.useDarkTheme())
		{
			style = R.style.MyDateTimePickerDialogTheme;
		}
		else
		{
			if (rootData.useDarkTheme())
			{
				style =  R.style.DateTimePickerStyleDark;
			}
			else
			{
				style =  R.style.DateTimePickerStyleLight;
			}
		}

        // Create a new instance of TimePickerDialog and return it.
        return new TimePickerDialog(getActivity(), style, this,
                hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		SunFactsApp app = (SunFactsApp)getActivity().getApplication();
		DataModel rootData = app.getData();

		// Starting from the current selected-timezone time keeps the date and seconds; only the
		// hour and minute are replaced before converting back to UTC.
		Calendar c = rootData.utc2selectedTz(rootData.getCurrentTimeUTC());
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		rootData.setCurrentTimeUTC(rootData.selected2utcTz(c));

		MainActivity main = (MainActivity)getActivity();
		main.updateFields();
	}

}
