// Stand-in for PersianMaterialDateTimePicker's RadialPickerLayout
// (com.mohamadamin.persianmaterialdatetimepicker.time), which can't be had here: no registry serves
// that library. The hour and minute wheels of the stand-in TimePickerDialog, handed to its listener.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class RadialPickerLayout extends LinearLayout {
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    public RadialPickerLayout(Context context, int hourOfDay, int minute, boolean is24HourMode) {
        super(context);
        hourPicker = picker(23, hourOfDay);
        if (!is24HourMode) {
            String[] hours = new String[24];
            for (int hour = 0; hour < 24; hour++)
                hours[hour] = (hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? " AM" : " PM");
            hourPicker.setDisplayedValues(hours);
        }
        minutePicker = picker(59, minute);
        addView(hourPicker);
        addView(minutePicker);
    }

    public int getHours() {
        return hourPicker.getValue();
    }

    public int getMinutes() {
        return minutePicker.getValue();
    }

    private NumberPicker picker(int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
