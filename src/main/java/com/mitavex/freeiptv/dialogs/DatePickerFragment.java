/*
 * Opens a date picker preset to today and passes the chosen date to a TVScheduleActivity host;
 * with any other host the choice is dropped.
 */
package com.mitavex.freeiptv.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.mitavex.freeiptv.activities.TVScheduleActivity;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), the same base the picker uses, so no shift
        // is needed here or in onDateSet.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if(getActivity() instanceof TVScheduleActivity){
            ((TVScheduleActivity)getActivity()).setDate(year,month,day);
        }
    }
}
