// Stand-in for a Gregorian date picker under wdullaer's package
// (com.wdullaer.materialdatetimepicker.date), which can't be had here: the served wdullaer library
// has no class by this name. A dialog on the activity's (framework) FragmentManager with year,
// month and day wheels, month names in the set locale; OK hands the date (month 0-based) to the
// listener.
package com.wdullaer.materialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Locale;

public class MaterialDatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(MaterialDatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private Locale locale = Locale.getDefault();

    public static MaterialDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        MaterialDatePickerDialog dialog = new MaterialDatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker yearPicker = picker(year - 100, year + 100, year);
        final NumberPicker monthPicker = picker(0, 11, month);
        monthPicker.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance(locale).getMonths(), 12));
        final NumberPicker dayPicker = picker(1, YearMonth.of(year, month + 1).lengthOfMonth(), day);
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                dayPicker.setMaxValue(YearMonth.of(yearPicker.getValue(), monthPicker.getValue() + 1).lengthOfMonth());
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
                            listener.onDateSet(MaterialDatePickerDialog.this, yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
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
