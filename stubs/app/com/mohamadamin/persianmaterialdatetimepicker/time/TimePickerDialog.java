// Stand-in for PersianMaterialDateTimePicker's TimePickerDialog
// (com.mohamadamin.persianmaterialdatetimepicker.time), which can't be had here: no registry serves
// that library. A dialog on the activity's (framework) FragmentManager with hour and minute wheels;
// OK hands the time to the listener.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    /**
     * Set only by newInstance and not saved with the fragment, so a recreated dialog opens at 0:00
     * with no listener; the library's dialog restores its time and mode.
     */
    private OnTimeSetListener listener;
    private int hourOfDay, minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout layout = new RadialPickerLayout(getActivity(), hourOfDay, minute, is24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onTimeSet(layout, layout.getHours(), layout.getMinutes());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
