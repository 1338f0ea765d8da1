/*
 * Handles the time picker's result for one reminder row: it sets the chosen hour and minute on the
 * shared Calendar, formats it, and writes it into that row's time field. That text change fires
 * the adapter's TextWatcher, which parses it and saves it when edits are enabled.
 */
package app.database;

import android.app.TimePickerDialog;
import android.widget.TimePicker;


import java.util.Calendar;
import com.prirovo.pressdemo.AppUtils;

/**
 * Keeps the date part from the Calendar given by showTimePicker, so only the hour and minute
 * change.
 */
class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final ReminderAdapter adapter;
    final Calendar calendar;
    final ReminderAdapter.ReminderViewHolder holder;

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        String formatted_time = AppUtils.formatTime(calendar.getTimeInMillis());
        this.holder.timeText.setText(formatted_time);
    }

    TimeSetListener(ReminderAdapter adapter, Calendar calendar, ReminderAdapter.ReminderViewHolder holder) {

        this.adapter = adapter;
        this.calendar = calendar;
        this.holder = holder;
    }
}
