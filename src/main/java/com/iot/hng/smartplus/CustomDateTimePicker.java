/*
 * Builds a scrollable dialog with a date picker, a time picker and two check boxes, starting from
 * the held calendar and hour format. Set writes the chosen moment into that calendar and hands the
 * listener every part of it, plus the on/off and every-day choices as strings; Reset and Cancel
 * only notify the listener. The setters must run before showDialog, because the dialog reads the
 * fields when it is built.
 */
package com.iot.hng.smartplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** A dialog to choose a date, time, the state to set and every day or once; Set, Reset and Cancel call the listener. */
public class CustomDateTimePicker {

    /**
     * Receives the result: onSet gets the same moment in many forms, and onReset and onCancel
     * carry nothing.
     */
    public interface ICustomDateTimeListener {
        void onSet(Dialog dialog, Calendar calendarSelected, Date dateSelected, int year,
                   String monthFullName, String monthShortName, int monthNumber, int date,
                   String weekDayFullName, String weekDayShortName, int hour24, int hour12,
                   int min, int sec, String AM_PM, String status, String everyday);

        void onCancel();

        void onReset();
    }

    private final Activity activity;
    private final ICustomDateTimeListener listener;
    /**
     * Defaults to false, so the time picker shows a 12-hour view unless set24HourFormat is called
     * first.
     */
    private boolean is24HourFormat;
    /**
     * Working calendar: it seeds the pickers and is overwritten on Set, so the Calendar given to
     * onSet is this shared object.
     */
    private Calendar calendar = Calendar.getInstance();

    public CustomDateTimePicker(Activity activity, ICustomDateTimeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void set24HourFormat(boolean is24HourFormat) {
        this.is24HourFormat = is24HourFormat;
    }

    public void setDate(Calendar calendar) {
        // Holds a clone, so a later Set does not change the caller's Calendar.
        this.calendar = (Calendar) calendar.clone();
    }

    public void showDialog() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(activity);
        // Calendar months are zero-based, as DatePicker expects, so no offset is needed.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(is24HourFormat);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        final CheckBox on = new CheckBox(activity);
        on.setText("Turn on (else off)");
        // Checked by default, so a plain Set means "turn on".
        on.setChecked(true);
        final CheckBox everyday = new CheckBox(activity);
        everyday.setText("Every day");
        layout.addView(datePicker);
        layout.addView(timePicker);
        layout.addView(on);
        layout.addView(everyday);
        // Wrapped in a scroll view because both pickers and the boxes may not fit on one screen.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(scrollView).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Seconds are forced to 0, matching the 0 passed as sec below.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                Date date = calendar.getTime();
                // HOUR reports 0 for both midnight and noon; e.g. 00:30 gives HOUR 0, shown as 12
                // with AM, and 12:15 gives 12 with PM.
                int hour12 = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
                // monthNumber stays zero-based (January is 0); status is "1" for on and "2" for
                // off; everyday is "YES" or "NO".
                listener.onSet(dialog, calendar, date, calendar.get(Calendar.YEAR),
                        format("MMMM", date), format("MMM", date), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), format("EEEE", date), format("EEE", date),
                        calendar.get(Calendar.HOUR_OF_DAY), hour12, calendar.get(Calendar.MINUTE), 0,
                        calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM",
                        on.isChecked() ? "1" : "2", everyday.isChecked() ? "YES" : "NO");
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                listener.onReset();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                listener.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * A new formatter per call in the device's default locale, so month and weekday names follow
     * the device language.
     */
    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
