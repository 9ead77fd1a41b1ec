/*
 * Shows a dialog of event-type checkboxes and a speed range bar, seeded from Cache.selectedEvents
 * and the cached speed thresholds. On submit the checked boxes are written back into
 * Cache.selectedEvents as event names, some boxes standing for a pair of names, and then the
 * caller's listener runs; the dialog stays open until dismissed. The caller reads the range pins
 * through getLeftValue and getRightValue.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.appyvet.rangebar.RangeBar;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.ui.component.CustomFontButton;

import java.util.ArrayList;
import java.util.List;

public class MapEventsDialog {
    private Dialog dialog;
    /**
     * Index order is fixed in showDialog and relied on by the restore and submit code and by
     * getCheckBoxes callers: alarm, overspeed, geofence, idling, trip, stop.
     */
    private List<AppCompatCheckBox> checkBoxes;
    private RangeBar rangebar;
    public CustomFontButton button;
    /**
     * Run after the event list is rebuilt on submit; when null, submit only updates the cache.
     */
    private View.OnClickListener submitListener;

    public MapEventsDialog() {
    }

    public void showDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_historyevents);
        checkBoxes = new ArrayList<>();
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.alarmburgularCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.overspeedCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.geofenceCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.idlingCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.tripCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.stopCheckBox));
        // A box is checked when either name of its pair is present, so a list holding only
        // "tripEnd" still checks the trip box.
        if (Cache.selectedEvents != null) {
            // set events check marks from cache
            if (Cache.selectedEvents.contains("alarmBurgularOn"))
                checkBoxes.get(0).setChecked(true);
            if (Cache.selectedEvents.contains("deviceOverspeedOn") || Cache.selectedEvents.contains("deviceOverspeedOff"))
                checkBoxes.get(1).setChecked(true);
            if (Cache.selectedEvents.contains("geofenceEnter") || Cache.selectedEvents.contains("geofenceExit"))
                checkBoxes.get(2).setChecked(true);
            if (Cache.selectedEvents.contains("idlingEnd"))
                checkBoxes.get(3).setChecked(true);
            if (Cache.selectedEvents.contains("tripStart") || Cache.selectedEvents.contains("tripEnd"))
                checkBoxes.get(4).setChecked(true);
            if (Cache.selectedEvents.contains("stops"))
                checkBoxes.get(5).setChecked(true);
        }

        rangebar = dialog.findViewById(R.id.rangebar);
        // Clamps the thresholds to at least 0 and at most 200 and writes them back to Cache before
        // placing the pins, e.g. a yellow of -5 becomes 0 and a red of 250 becomes 200.
        Cache.yellowSpeedThreshold = Math.max(Cache.yellowSpeedThreshold, 0);
        Cache.redSpeedThreshold = Math.min(Cache.redSpeedThreshold, 200);
        rangebar.setRangePinsByValue(Cache.yellowSpeedThreshold, Cache.redSpeedThreshold);

        ImageButton back = dialog.findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        button = dialog.findViewById(R.id.submitmap);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing list is cleared in place rather than replaced, so other holders of
                // that list see the new selection.
                if (Cache.selectedEvents == null) {
                    Cache.selectedEvents = new ArrayList<>();
                } else {
                    Cache.selectedEvents.clear();
                }

                if (checkBoxes.get(0).isChecked())
                    Cache.selectedEvents.add("alarmBurgularOn");
                // Paired boxes add both names, so one checked box yields two entries.
                if (checkBoxes.get(1).isChecked()) {
                    Cache.selectedEvents.add("deviceOverspeedOn");
                    Cache.selectedEvents.add("deviceOverspeedOff");
                }
                if (checkBoxes.get(2).isChecked()) {
                    Cache.selectedEvents.add("geofenceEnter");
                    Cache.selectedEvents.add("geofenceExit");
                }
                if (checkBoxes.get(3).isChecked())
                    Cache.selectedEvents.add("idlingEnd");
                if (checkBoxes.get(4).isChecked()) {
                    Cache.selectedEvents.add("tripStart");
                    Cache.selectedEvents.add("tripEnd");
                }
                if (checkBoxes.get(5).isChecked())
                    Cache.selectedEvents.add("stops");

                if (submitListener != null)
                    submitListener.onClick(v);
            }
        });
        dialog.show();
    }

    /**
     * Stores the submit callback; it may be set before or after showDialog because the submit
     * handler reads the field when clicked.
     */
    public void setOnClickListner(View.OnClickListener listener) {
        this.submitListener = listener;
    }

    /**
     * Parses the left pin's text value as an int; valid only after showDialog has assigned
     * rangebar.
     */
    public int getLeftValue() {
        return Integer.parseInt(rangebar.getLeftPinValue());
    }

    public int getRightValue() {
        return Integer.parseInt(rangebar.getRightPinValue());
    }

    /**
     * Returns the live list, in the index order set in showDialog.
     */
    public List<AppCompatCheckBox> getCheckBoxes() {
        return checkBoxes;
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
