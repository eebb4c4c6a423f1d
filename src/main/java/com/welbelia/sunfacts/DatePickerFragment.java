/*
 * Date picker dialog that opens on the data model's current date, writes the chosen day back to
 * the model and asks MainActivity to refresh its fields.
 */
package com.welbelia.sunfacts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.welbelia.sunfacts.model.DataModel;

import java.util.Calendar;

/*
   This DatePickerFragment is used by SunFacts' tabs to set the current date.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the current date as the default date in the picker
      DataModel data = ((SunFactsApp) getActivity().getApplication()).getData();
      Calendar c = data.getCurrentDate();
      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);

      int themeId;
      // The dark theme resource differs by platform level, while the light one is the same on
      // both.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
         themeId = data.useDarkTheme() ? R.style.DateTimePickerStyleDark :
                 R.style.DateTimePickerStyleLight;
      }
      else {
         themeId = data.useDarkTheme() ? R.style.MyDateTimePickerDialogTheme :
                 R.style.DateTimePickerStyleLight;
      }

      // Create a new instance of DatePickerDialog and return it
      DatePickerDialog dialog = new DatePickerDialog(getActivity(), themeId, this, year, month, day);
      // The limits allow years 0 to 2999; the other fields, such as time of day, come from the
      // present moment.
      Calendar min = Calendar.getInstance();
      min.set(Calendar.YEAR, 0);
      min.set(Calendar.MONTH, Calendar.JANUARY);
      min.set(Calendar.DAY_OF_MONTH, 1);
      dialog.getDatePicker().setMinDate(min.getTimeInMillis());

      Calendar max = Calendar.getInstance();
      max.set(Calendar.YEAR, 2999);
      max.set(Calendar.MONTH, Calendar.DECEMBER);
      max.set(Calendar.DAY_OF_MONTH, 31);
      dialog.getDatePicker().setMaxDate(max.getTimeInMillis());

      return dialog;
   }

   @Override
   public void onDateSet(DatePicker view, int year, int month, int day) {
      DataModel data = ((SunFactsApp) getActivity().getApplication()).getData();
      Calendar c = data.getCurrentDate();
      // Only year, month and day change, so the time of day of the current date is kept; the month
      // is zero-based both in the picker and in Calendar.
      c.set(Calendar.YEAR, year);
      c.set(Calendar.MONTH, month);
      c.set(Calendar.DAY_OF_MONTH, day);
      data.setCurrentDate(c);

      MainActivity activity = (MainActivity) getActivity();
      // Called after setCurrentDate so the refresh reads the new date.
      activity.updateFields(); // Notify
   }
}
