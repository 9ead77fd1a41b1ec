// Stand-in for PersianMaterialDateTimePicker's DatePickerDialog
// (com.mohamadamin.persianmaterialdatetimepicker.date), which can't be had here: no registry serves
// that library. A dialog on the activity's (framework) FragmentManager with year, month and day
// wheels in the Persian calendar; OK hands the date (month 0-based) to the listener.
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

/**
 * Shows the date as three NumberPicker wheels (day, month by name, and year within 100 of the
 * start year) in a plain AlertDialog, not the library's calendar page. The day wheel's maximum
 * follows the chosen year and month, and only OK calls the listener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, month, day;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker yearPicker = picker(year - 100, year + 100, year);
        final NumberPicker monthPicker = picker(0, 11, month);
        monthPicker.setDisplayedValues(PersianCalendar.MONTH_NAMES);
        final NumberPicker dayPicker = picker(1, PersianCalendar.monthLength(year, month), day);
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                dayPicker.setMaxValue(PersianCalendar.monthLength(yearPicker.getValue(), monthPicker.getValue()));
            }
        };
        yearPicker.setOnValueChangedListener(monthLength);
        monthPicker.setOnValueChangedListener(monthLength);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(dayPicker);
        layout.addView(monthPicker);
        layout.addView(yearPicker);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onDateSet(DatePickerDialog.this, yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
