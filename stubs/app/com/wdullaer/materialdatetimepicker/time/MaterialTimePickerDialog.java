// Stand-in for a time picker under wdullaer's package (com.wdullaer.materialdatetimepicker.time),
// which can't be had here: the served wdullaer library has no class by this name. A dialog on the
// activity's (framework) FragmentManager with hour and minute wheels; OK hands the time (second 0)
// to the listener.
package com.wdullaer.materialdatetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

public class MaterialTimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(MaterialTimePickerDialog view, int hourOfDay, int minute, int second);
    }

    private OnTimeSetListener listener;
    private int hourOfDay, minute;
    private boolean is24HourMode;

    public static MaterialTimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        MaterialTimePickerDialog dialog = new MaterialTimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker hourPicker = picker(23, hourOfDay);
        if (!is24HourMode) {
            String[] hours = new String[24];
            for (int hour = 0; hour < 24; hour++)
                hours[hour] = String.format(Locale.US, "%d %s", hour % 12 == 0 ? 12 : hour % 12, hour < 12 ? "AM" : "PM");
            hourPicker.setDisplayedValues(hours);
        }
        final NumberPicker minutePicker = picker(59, minute);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(hourPicker);
        layout.addView(minutePicker);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onTimeSet(MaterialTimePickerDialog.this, hourPicker.getValue(), minutePicker.getValue(), 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker picker(int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
