/*
 * Shows a non-cancelable dialog for choosing a time range, either from preset radio options or as
 * a custom range set through date and time pickers. When the cached language is "fa" the range
 * lives in PersianCalendar fields edited with the Persian picker library; otherwise it lives in
 * Calendar fields edited with the wdullaer pickers, so the class implements both libraries' date
 * and time listeners. A chosen date opens a time picker under the same tag, and isFrom carries
 * which end is being edited into the time callback. getStartTime and getEndTime rebuild preset
 * ranges from the checked option and otherwise return the custom values.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout;
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.component.CustomFontButton;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryDialog implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener, com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener {

    private Dialog dialog;
    private RadioGroup radiogroup;
    private TextView fromTextView, toTextView;
    /**
     * Public so the caller can attach its own click handler for showing the history; the dialog
     * itself sets no listener on it.
     */
    public CustomFontButton button;
    /**
     * Used only when the cached language is "fa"; built by the custom option or the preset
     * getters, then edited in place by the Persian pickers.
     */
    private PersianCalendar jalaliStartTime, jalaliEndTime;
    /**
     * Gregorian counterparts used for every other language, edited in place by the wdullaer
     * pickers.
     */
    private Calendar miladiStarttime, miladiEndtime;
    private Activity activity;
    /**
     * Fragment tags that tell the date callbacks which end of the range a picker belongs to; the
     * time pickers reuse the same tags.
     */
    private final String FROM_DATEPICKER = "fromDatePicker";
    private final String TO_DATEPICKER = "toDatePicker";
    /**
     * Set in onDateSet before a time picker opens, because the time callbacks receive no tag; true
     * means the start of the range is being edited.
     */
    private boolean isFrom = true;


    public HistoryDialog() {
    }

    /**
     * Builds and shows the dialog with no title; it cannot be cancelled by the back key or an
     * outside tap, so only the back button or dismissDialog closes it. Each call creates a fresh
     * Dialog and replaces the stored activity, whose fragment manager the pickers use.
     */
    public void showDialog(final Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_history);
        radiogroup = dialog.findViewById(R.id.radiogroup);

        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing the custom option resets the range to the whole of today, 00:00:00 to
                // 23:59:59, in the calendar type for the current language, and shows the range
                // row; any other option hides the row and leaves the range to the getters.
                if (checkedId == R.id.custom) {
                    // change start time
                    if (Cache.getLanguage().equals("fa")) {
                        jalaliStartTime = new PersianCalendar();
                        // Milliseconds are not cleared, so the start keeps those of the moment the
                        // calendar was created.
                        jalaliStartTime.set(Calendar.HOUR_OF_DAY, 0);
                        jalaliStartTime.set(Calendar.MINUTE, 0);
                        jalaliStartTime.set(Calendar.SECOND, 0);
                        fromTextView.setText(Utility.getTrans(R.string.from) + jalaliStartTime.getPersianShortDateTime());
                        // change end time
                        jalaliEndTime = new PersianCalendar();
                        jalaliEndTime.set(Calendar.HOUR_OF_DAY, 23);
                        jalaliEndTime.set(Calendar.MINUTE, 59);
                        jalaliEndTime.set(Calendar.SECOND, 59);
                        toTextView.setText(Utility.getTrans(R.string.to) + jalaliEndTime.getPersianShortDateTime());
                    } else {
                        // change start time
                        miladiStarttime = new GregorianCalendar();
                        miladiStarttime.set(Calendar.HOUR_OF_DAY, 0);
                        miladiStarttime.set(Calendar.MINUTE, 0);
                        miladiStarttime.set(Calendar.SECOND, 0);
                        // The millisecond value is divided by 1000 before formatting, e.g.
                        // 1,700,000,000,500 becomes 1,700,000,000; every Gregorian label uses the
                        // same conversion.
                        fromTextView.setText(Utility.getTrans(R.string.from) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiStarttime.getTimeInMillis() / 1000));
                        // change end time
                        miladiEndtime = new GregorianCalendar();
                        miladiEndtime.set(Calendar.HOUR_OF_DAY, 23);
                        miladiEndtime.set(Calendar.MINUTE, 59);
                        miladiEndtime.set(Calendar.SECOND, 59);
                        toTextView.setText(Utility.getTrans(R.string.to) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiEndtime.getTimeInMillis() / 1000));
                    }
                    dialog.findViewById(R.id.rangeLayout).setVisibility(View.VISIBLE);
                } else {
                    dialog.findViewById(R.id.rangeLayout).setVisibility(View.GONE);
                }
            }
        });

        // Nothing is checked between registering the radio listener above and these lookups, so
        // the listener finds both text views assigned when it runs.
        fromTextView = dialog.findViewById(R.id.fromDateTextView);
        fromTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Persian picker opens on the stored start date, so jalaliStartTime must
                // already exist, as the custom branch of the radio listener ensures.
                if (Cache.getLanguage().equals("fa")) {
                    DatePickerDialog.newInstance(HistoryDialog.this
                            , jalaliStartTime.getPersianYear(), jalaliStartTime.getPersianMonth(), jalaliStartTime.getPersianDay()
                    ).show(activity.getFragmentManager(), FROM_DATEPICKER);
                } else {
                    // The Gregorian picker opens on today's date rather than the stored start; the
                    // chosen date is written into miladiStarttime in onDateSet.
                    Calendar calendar = Calendar.getInstance();
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(HistoryDialog.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                    // Dari uses the English picker locale
                    if (Cache.getLanguage().equals("prd")) {
                        datePickerDialog.setLocale(new Locale("en"));
                    } else {
                        // Any other language code is passed straight to Locale as the picker's
                        // language.
                        datePickerDialog.setLocale(new Locale(Cache.getLanguage()));
                    }

                    // The tag is how onDateSet tells this picker apart from the end-date one.
                    datePickerDialog.show(activity.getFragmentManager(), FROM_DATEPICKER);
                }
            }
        });
        toTextView = dialog.findViewById(R.id.toDateTextView);
        toTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the start picker, but reading jalaliEndTime and tagged as the end
                // picker.
                if (Cache.getLanguage().equals("fa")) {
                    DatePickerDialog.newInstance(HistoryDialog.this
                            , jalaliEndTime.getPersianYear(), jalaliEndTime.getPersianMonth(), jalaliEndTime.getPersianDay()
                    ).show(activity.getFragmentManager(), TO_DATEPICKER);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(HistoryDialog.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                    // Dari uses the English picker locale
                    if (Cache.getLanguage().equals("prd")) {
                        datePickerDialog.setLocale(new Locale("en"));
                    } else {
                        datePickerDialog.setLocale(new Locale(Cache.getLanguage()));
                    }

                    datePickerDialog.show(activity.getFragmentManager(), TO_DATEPICKER);
                }
            }
        });

        button = dialog.findViewById(R.id.showhistory);
        ImageButton back = dialog.findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without touching the range fields, so values chosen so far remain
                // readable through the getters.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Relies on showDialog having run, since dialog is only assigned there.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }


    /**
     * Rebuilds jalaliStartTime for the checked preset and returns it; for the custom option, or
     * any unlisted id, the field is returned as the custom branch and pickers left it. Presets
     * give an hour before the shifted current time, today at 00:00:00, yesterday at 00:00:00, or
     * exactly seven days before now.
     */
    private PersianCalendar getJalaliStartTime() {
        int checkId = radiogroup.getCheckedRadioButtonId();
        if (checkId == R.id.hourago) {
            jalaliStartTime = new PersianCalendar();
            // Adds the default zone's offset at this instant to the epoch millis; at an offset of
            // +3:30 that is 12,600,000 ms later.
            jalaliStartTime.setTimeInMillis(jalaliStartTime.getTime().getTime()
                    + TimeZone.getDefault().getOffset(jalaliStartTime.getTime().getTime()));
            jalaliStartTime.addPersianDate(Calendar.HOUR_OF_DAY, -1);
        } else if (checkId == R.id.today) {
            jalaliStartTime = new PersianCalendar();
            jalaliStartTime.set(Calendar.HOUR_OF_DAY,0);
            jalaliStartTime.set(Calendar.MINUTE,0);
            jalaliStartTime.set(Calendar.SECOND,0);
        } else if (checkId == R.id.yesterday) {
            jalaliStartTime = new PersianCalendar();
            // The day is moved back before the time is zeroed, so the result is the start of the
            // previous day.
            jalaliStartTime.addPersianDate(Calendar.DAY_OF_YEAR, -1);
            jalaliStartTime.set(Calendar.HOUR_OF_DAY,0);
            jalaliStartTime.set(Calendar.MINUTE,0);
            jalaliStartTime.set(Calendar.SECOND,0);
        } else if (checkId == R.id.weekago) {
            jalaliStartTime = new PersianCalendar();
            // Only the date moves back; the clock time stays that of the current moment.
            jalaliStartTime.addPersianDate(Calendar.DAY_OF_YEAR, -7);
        }
        return jalaliStartTime;
    }

    /**
     * For hour-ago, today and week-ago the end is the current time with the same zone-offset shift
     * the hour-ago start uses; yesterday ends at 23:59:59 of the previous day; the custom option
     * returns the field unchanged.
     */
    private PersianCalendar getJalaliEndTime() {
        int checkId = radiogroup.getCheckedRadioButtonId();
        if (checkId == R.id.hourago || checkId == R.id.today || checkId == R.id.weekago) {
            jalaliEndTime = new PersianCalendar();
            jalaliEndTime.setTimeInMillis(jalaliEndTime.getTime().getTime()
                    + TimeZone.getDefault().getOffset(jalaliEndTime.getTime().getTime()));
        } else if (checkId == R.id.yesterday) {
            jalaliEndTime = new PersianCalendar();
            jalaliEndTime.addPersianDate(Calendar.DAY_OF_YEAR, -1);
            jalaliEndTime.set(Calendar.HOUR_OF_DAY,23);
            jalaliEndTime.set(Calendar.MINUTE,59);
            jalaliEndTime.set(Calendar.SECOND,59);
        }
        return jalaliEndTime;
    }

    /**
     * Gregorian-side start time following the same preset rules as getJalaliStartTime, using
     * Calendar.add where that one uses addPersianDate.
     */
    private Calendar getMiladiStarttime() {
        int checkId = radiogroup.getCheckedRadioButtonId();
        if (checkId == R.id.hourago) {
            miladiStarttime = new GregorianCalendar();
            miladiStarttime.setTimeInMillis(miladiStarttime.getTime().getTime()
                    + TimeZone.getDefault().getOffset(miladiStarttime.getTime().getTime()));
            miladiStarttime.add(Calendar.HOUR_OF_DAY, -1);
        } else if (checkId == R.id.today) {
            miladiStarttime = new PersianCalendar();
            miladiStarttime.set(Calendar.HOUR_OF_DAY,0);
            miladiStarttime.set(Calendar.MINUTE,0);
            miladiStarttime.set(Calendar.SECOND,0);
        } else if (checkId == R.id.yesterday) {
            miladiStarttime = new GregorianCalendar();
            miladiStarttime.add(Calendar.DAY_OF_YEAR, -1);
            miladiStarttime.set(Calendar.HOUR_OF_DAY,0);
            miladiStarttime.set(Calendar.MINUTE,0);
            miladiStarttime.set(Calendar.SECOND,0);
        } else if (checkId == R.id.weekago) {
            miladiStarttime = new GregorianCalendar();
            miladiStarttime.add(Calendar.DAY_OF_YEAR, -7);
        }

        return miladiStarttime;
    }

    /**
     * Gregorian-side end time following the same preset rules as getJalaliEndTime.
     */
    private Calendar getMiladiEndtime() {
        int checkId = radiogroup.getCheckedRadioButtonId();
        if (checkId == R.id.hourago || checkId == R.id.today || checkId == R.id.weekago) {
            miladiEndtime = new PersianCalendar();
            miladiEndtime.setTimeInMillis(miladiEndtime.getTime().getTime()
                    + TimeZone.getDefault().getOffset(miladiEndtime.getTime().getTime()));
        } else if (checkId == R.id.yesterday) {
            miladiEndtime = new PersianCalendar();
            miladiEndtime.add(Calendar.DAY_OF_YEAR, -1);
            miladiEndtime.set(Calendar.HOUR_OF_DAY,23);
            miladiEndtime.set(Calendar.MINUTE,59);
            miladiEndtime.set(Calendar.SECOND,59);
        }
        return miladiEndtime;
    }

    /**
     * Persian date callback: the tag picks the range end, the date is written into that calendar,
     * then a 24-hour time picker opens on its current hour and minute under the same tag. The
     * label is refreshed now with the new date and again once a time is set.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        if (datePickerDialog.getTag().equals(FROM_DATEPICKER)) {
            isFrom = true;
            jalaliStartTime.setPersianDate(year, month, day);
            TimePickerDialog.newInstance(this, jalaliStartTime.get(Calendar.HOUR_OF_DAY), jalaliStartTime.get(Calendar.MINUTE), true)
                    .show(activity.getFragmentManager(), FROM_DATEPICKER);
            fromTextView.setText(Utility.getTrans(R.string.from) + jalaliStartTime.getPersianShortDateTime());
        } else if (datePickerDialog.getTag().equals(TO_DATEPICKER)) {
            isFrom = false;
            jalaliEndTime.setPersianDate(year, month, day);
            TimePickerDialog.newInstance(this, jalaliEndTime.get(Calendar.HOUR_OF_DAY), jalaliEndTime.get(Calendar.MINUTE), true)
                    .show(activity.getFragmentManager(), TO_DATEPICKER);
            toTextView.setText(Utility.getTrans(R.string.to) + jalaliEndTime.getPersianShortDateTime());
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // for jalali
        if (isFrom) {
            jalaliStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            jalaliStartTime.set(Calendar.MINUTE, minute);
            fromTextView.setText(Utility.getTrans(R.string.from) + jalaliStartTime.getPersianShortDateTime());
        } else {
            jalaliEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            jalaliEndTime.set(Calendar.MINUTE, minute);
            toTextView.setText(Utility.getTrans(R.string.to) + jalaliEndTime.getPersianShortDateTime());
        }
    }

    // miladi
    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        if (datePickerDialog.getTag().equals(FROM_DATEPICKER)) {
            isFrom = true;
            miladiStarttime.set(year, monthOfYear, dayOfMonth);
            com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(this, miladiStarttime.get(Calendar.HOUR_OF_DAY), miladiStarttime.get(Calendar.MINUTE), true)
                    .show(activity.getFragmentManager(), FROM_DATEPICKER);
            fromTextView.setText(Utility.getTrans(R.string.from) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiStarttime.getTimeInMillis() / 1000));
        } else if (datePickerDialog.getTag().equals(TO_DATEPICKER)) {
            isFrom = false;
            miladiEndtime.set(year, monthOfYear, dayOfMonth);
            com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(this, miladiEndtime.get(Calendar.HOUR_OF_DAY), miladiEndtime.get(Calendar.MINUTE), true)
                    .show(activity.getFragmentManager(), TO_DATEPICKER);
            toTextView.setText(Utility.getTrans(R.string.to) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiEndtime.getTimeInMillis() / 1000));
        }
    }

    @Override
    public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second) {
        // for miladi
        if (isFrom) {
            miladiStarttime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            miladiStarttime.set(Calendar.MINUTE, minute);
            fromTextView.setText(Utility.getTrans(R.string.from) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiStarttime.getTimeInMillis() / 1000));
        } else {
            miladiEndtime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            miladiEndtime.set(Calendar.MINUTE, minute);
            toTextView.setText(Utility.getTrans(R.string.to) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiEndtime.getTimeInMillis() / 1000));
        }
    }

    /**
     * Calls the preset getter for its effect on the field, then returns that field; the language
     * is read again here and each language fills a different field, so it must match the language
     * the dialog was shown under.
     */
    public Calendar getStartTime() {
        if (Cache.getLanguage().equals("fa")) {
            getJalaliStartTime();
            return jalaliStartTime;
        } else {
            getMiladiStarttime();
            return miladiStarttime;
        }
    }

    /**
     * Same selection as getStartTime, for the end of the range.
     */
    public Calendar getEndTime() {
        if (Cache.getLanguage().equals("fa")) {
            getJalaliEndTime();
            return jalaliEndTime;
        } else {
            getMiladiEndtime();
            return miladiEndtime;
        }
    }
}
