/*
 * Backs a RecyclerView of reminder rows with the per-user reminders table in SQLite, and keeps
 * each row's scheduled notifications in step with it. Rows are loaded into an in-memory list whose
 * indexes are the adapter positions. An edit made through a row's switch, day spinner, time field
 * or type spinner updates that list entry. It then writes the column with the uploaded flag
 * cleared, posts every unuploaded row for the user to the server, and cancels and rebuilds that
 * row's alarms. The spinner and time listeners act only while userEditsEnabled is true, so binding
 * data into the views does not echo back as an edit. Alarm creation maps a reminder's type to
 * text, target screen and trigger/exit strategies, and maps its day code to one or more schedules.
 */
package app.database;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.Reminder;
import com.prirovo.pressdemo.Notifications.ExitStrategy.ExitStrategy;
import com.prirovo.pressdemo.Notifications.ExitStrategy.NextInGroup;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Nothing;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.MissedSleepLog;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.MissedStressLog;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NextChallengeBreathTest;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NoFoodLogInLastHour;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.TriggerStrategy;
import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;
import app.fragments.ReminderUploadTask;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;
import app.ui.adapters.SpinnerStringAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.Gson;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    /**
     * The database is opened per user, so every query here runs against that user's own database
     * file.
     */
    private final int userId;
    /**
     * List index equals adapter position; every position-based helper below reads and writes
     * through this list.
     */
    private List<Reminder> reminders;
    private final Context context;
    private final DatabaseHelper dbHelper;
    /**
     * Collects the enable switch of every holder created, added in the holder constructor.
     */
    private final List<SwitchCompat> switches = new ArrayList<>();
    /**
     * Guard for the spinner and time listeners: setSelection and setText during binding fire those
     * listeners too, and with this false they do nothing. Starts false, so edits stay ignored
     * until a caller turns them on.
     */
    private boolean userEditsEnabled = false;

    /**
     * Loads the list right away, so getItemCount is valid as soon as the adapter is constructed.
     */
    public ReminderAdapter(Context context, int userId) {

        this.context = context;
        this.userId = userId;
        this.dbHelper = DatabaseHelper.getInstance(context, "user" + userId);
        loadReminders();
    }

    /**
     * Flips the enabled flag in memory, persists it as 1 or 0, then rebuilds alarms. Unlike the
     * spinner listeners, it does not check userEditsEnabled, because it listens for clicks, which
     * only a user produces.
     */
    private void onSwitchToggled(ReminderViewHolder holder, View v) {

        // Adapter position can be NO_POSITION (-1) if the item is being removed, in which case
        // the tap is ignored.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Reminder reminder = reminders.get(position);
        reminder.enabled = !reminder.enabled;
        AnalyticsLogger.logEvent("toggled_reminder_individual_switch");

        // Update field in db
        updateField("enabled", position, reminder.enabled ? 1 : 0);

        // Dis/reable notification reminder
        rescheduleAlarm(position);
    }

    /**
     * The dialog opens at the current clock time in 24-hour mode. The same Calendar is handed to
     * the listener, which keeps today's date and changes only the hour and minute.
     */
    private void showTimePicker(final Context context, final ReminderViewHolder holder, View v) {

        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimeSetListener(this, calendar, holder),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();
    }

    /**
     * Reads the global notification switch from default preferences; a missing key counts as
     * enabled.
     */
    private boolean areNotificationsEnabled() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("notifications enabled", true);
    }

    /**
     * Converts a clock string to minutes after midnight, or -1 when the shape is not recognised.
     * Digits that do not parse throw NumberFormatException. Hours and minutes are not
     * range-checked.
     */
    public static int parseTimeToMinutes(String timeField) {

        // The branches are ordered by shape: "9:00" must be caught by the colon check before the
        // plain four-digit branch, which would otherwise read "9:" as the hours.
        if (timeField.length() == 5 && timeField.charAt(2) == ':') {
            // "13:00"
            int hours = Integer.parseInt(timeField.substring(0, 2));
            int minutes = Integer.parseInt(timeField.substring(3, 5));
            // "13:00" gives 13 * 60 + 0 = 780.
            return hours * 60 + minutes;
        } else if (timeField.length() == 4 && timeField.charAt(1) == ':') {
            // "9:00"
            int hours = Integer.parseInt(timeField.substring(0, 1));
            int minutes = Integer.parseInt(timeField.substring(2, 4));
            return hours * 60 + minutes;
        } else if (timeField.length() == 4) {
            // "1900"
            int hours = Integer.parseInt(timeField.substring(0, 2));
            // "1900" splits into "19" and "00", giving 19 * 60 = 1140.
            int minutes = Integer.parseInt(timeField.substring(2, 4));
            return hours * 60 + minutes;
        } else {
            // Any other length, such as "9.5" or "13:00:00", ends here; callers treat -1 as "leave
            // the reminder unchanged".
            return -1;
        }
    }

    /**
     * Writes one integer column for the reminder at this list position. It also clears uploaded
     * and rewrites uid to this adapter's user, so the row is picked up by the next upload. The
     * upload then runs immediately.
     */
    private void updateField(String fieldName, int position, int newValue) {

        Reminder reminder = reminders.get(position);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // update the reminders table, and also set the [uploaded = 0] flag on it
        String command = String.format("UPDATE %s SET %s = %s, %s = %s, %s = %s WHERE %s = %s",
                "reminders", fieldName, newValue,
                "uploaded", 0,
                "uid", this.userId,
                "_id", reminder.row_id);
        // Values are formatted straight into the SQL text; newValue is an int and the column names
        // come from the callers in this class.
        db.execSQL(command);
        db.close();
        // Create/update this reminder on the server!
        uploadPendingReminders();
    }

    /**
     * Deletes by primary key only, then posts whatever rows are still flagged unuploaded.
     */
    private void deleteRow(int rowId) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String command = String.format("DELETE FROM %s WHERE %s = %s",
                "reminders", "_id", rowId);
        Log.d("FM", "DELETE: '" + command + "'");
        db.execSQL(command);
        db.close();
        uploadPendingReminders();
    }

    /**
     * Selects six columns without _id, so it uses the six-argument Reminder constructor; the
     * resulting objects carry no row id.
     */
    private List<Reminder> getUnuploadedReminders() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String command = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                "uid",
                "epoch_ms",
                "enabled",
                "day",
                "time",
                "type",
                "reminders",
                "uid", userId,
                "uploaded", 0
        );

        // Column indexes 0 to 5 below follow the SELECT order: uid, epoch_ms, enabled, day, time,
        // type.
        Cursor cursor = db.rawQuery(command, null);
        List<Reminder> unsentEntries = new ArrayList<>();

        while (cursor.moveToNext()) {
            Reminder reminder = new Reminder(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getInt(2) == 1,
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5));
            unsentEntries.add(reminder);
        }
        cursor.close();
        db.close();
        return unsentEntries;
    }

    /**
     * Looks up by type and time only, across all uids, and returns the _id of the last matching
     * row.
     */
    private int findReminderId(int type, int time) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String command = String.format("SELECT DISTINCT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                "_id", "uid", "epoch_ms", "enabled",
                "day", "time", "type",
                "reminders", "type", type, "time", time);

        Cursor cursor = db.rawQuery(command, null);

        // 0 is the not-found value; cancelMedicationReminder relies on it to skip deletion.
        int reminderId = 0;
        while (cursor.moveToNext()) {
            reminderId = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return reminderId;
    }

    /**
     * Inserts an enabled reminder stamped with the current time, appends it to the list, and
     * schedules its alarms. Returns the new row id.
     */
    public int createReminder(NotificationType type, int day, int time) {

        // Capture the size before adding; it is the index the new reminder will occupy.
        int position = reminders.size();
        long millis = System.currentTimeMillis();

        // Create new reminder in database
        setUserEditsEnabled(false);
        // SQLiteDatabase.insert returns -1 on failure; that value would flow into the Reminder and
        // the alarm ids unchanged.
        int reminderId = (int) insertReminder(userId, millis, true, day, time, type);
        Reminder reminder = new Reminder(reminderId, userId, millis, true, day, time, type.value);

        // Add to list
        reminders.add(reminder);
        // Edits are switched off just above, so binding this new row does not write its spinner
        // and text values back to the database.
        notifyItemInserted(position);

        // Schedule notification
        scheduleAlarm(type, day, time, reminderId);
        Log.d("FM", "Created new reminder! ID: " + reminderId + " type: " + type);

        return reminderId;
    }

    /**
     * Holds the four editable views of a row. It is an inner class because it adds each switch to
     * the adapter's switches list.
     */
    public class ReminderViewHolder extends RecyclerView.ViewHolder {

        public SwitchCompat enableSwitch;
        public Spinner dayPicker;
        public EditText timeText;
        public Spinner typePicker;

        public ReminderViewHolder(View itemView) {
            super(itemView);
            this.enableSwitch = itemView.findViewById(R.id.enable_switch);
            this.dayPicker = itemView.findViewById(R.id.day_picker);
            this.timeText = itemView.findViewById(R.id.time_edit_text);
            this.typePicker = itemView.findViewById(R.id.what_picker);
            // The time field is not focusable in touch mode, so a tap fires the click listener
            // that opens the time picker instead of starting keyboard input.
            timeText.setTextIsSelectable(true);
            timeText.setFocusableInTouchMode(false);
            switches.add(enableSwitch);
        }
    }

    /**
     * Listeners are attached once per holder and resolve the row through getAdapterPosition when
     * they fire, so a recycled holder always edits the reminder it is currently bound to.
     */
    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_reminder, parent, false);
        final ReminderViewHolder holder = new ReminderViewHolder(itemView);

        // Spinner order must match the day and type lookups: day positions map to day ids by +1,
        // and type positions are matched by label text.
        holder.dayPicker.setAdapter(new ArrayAdapter<>(context, R.layout.item_spinner, Reminder.getDayOptions()));
        holder.typePicker.setAdapter(new SpinnerStringAdapter(Reminder.getTypeOptions()));

        holder.enableSwitch.setEnabled(true);
        holder.enableSwitch.setOnClickListener(v -> onSwitchToggled(holder, v));

        holder.dayPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (userEditsEnabled) {
                    // Spinner positions start at 0 and day ids at 1, so position 0 becomes day 1;
                    // onBindViewHolder applies the reverse, day - 1.
                    int day_id = position + 1;
                    int reminderPosition = holder.getAdapterPosition();
                    Reminder reminder = reminders.get(reminderPosition);
                    reminder.day = day_id;

                    updateField("day", reminderPosition, day_id);
                    rescheduleAlarm(reminderPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The context captured here is the parent's context, which the dialog needs in order to
        // attach to the screen.
        holder.timeText.setOnClickListener(v -> showTimePicker(context, holder, v));
        // Both manual picks and programmatic setText end up here; only the picker path runs while
        // edits are enabled.
        holder.timeText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (userEditsEnabled) {
                    int reminderPosition = holder.getAdapterPosition();
                    Reminder reminder = reminders.get(reminderPosition);
                    // The text comes from TimeSetListener or binding, and must match one of the
                    // three shapes parseTimeToMinutes accepts to be saved.
                    int newTime = parseTimeToMinutes(s.toString());

                    // On -1 nothing is written and the alarms are left as they were.
                    if (newTime != -1) {
                        reminder.time = newTime;

                        // Update field in db
                        updateField("time", reminderPosition, newTime);

                        // Dis/reable notification reminder
                        rescheduleAlarm(reminderPosition);
                    }
                }
            }
        });

        holder.typePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long idx) {
                // Reverse lookup from the shown label to the enum. NONE is kept if no label
                // matches, and if two entries share a label the last one visited wins.
                if (userEditsEnabled) {
                    String newTypeLabel = Reminder.getTypeOptions().get(position);
                    NotificationType newType = NotificationType.NONE;

                    for (Map.Entry<NotificationType, String> entry : Reminder.type_labels.entrySet()) {
                        if (entry.getValue().equals(newTypeLabel)) {
                            newType = entry.getKey();
                        }
                    }

                    int reminderPosition = holder.getAdapterPosition();
                    Reminder reminder = reminders.get(reminderPosition);
                    reminder.type = newType;

                    // The enum's integer value is what is stored in the type column.
                    updateField("type", reminderPosition, newType.value);
                    rescheduleAlarm(reminderPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return holder;
    }

    /**
     * Setting the switch, selections and text here fires the listeners above; they stay inert
     * while userEditsEnabled is false.
     */
    @Override
    public void onBindViewHolder(ReminderViewHolder holder, int position) {

        Reminder reminder = reminders.get(position);
        String time = AppUtils.formatMinutesOfDay(reminder.time);

        holder.enableSwitch.setChecked(reminder.enabled);
        // Day ids are 1-based; day 1 selects spinner position 0.
        holder.dayPicker.setSelection(reminder.day - 1);
        holder.timeText.setText(time);
        int typeSelection = 0;

        // Reverse enum lookup to find the position of this reminder's type in the list of type options
        for (int i = 0; i < Reminder.getTypeOptions().size(); i++) {
            // The last matching label wins; if none matches, position 0 is shown.
            if (Reminder.getTypeOptions().get(i).equals(Reminder.type_labels.get(reminder.type))) {
                typeSelection = i;
            }
        }
        holder.typePicker.setSelection(typeSelection);

    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    /**
     * Deletes the database row, removes the list entry, then cancels alarms using the row id saved
     * before removal.
     */
    public void removeReminder(int position) {

        // Remove row from database and screen
        Reminder reminder = reminders.get(position);
        deleteRow(reminder.row_id);
        reminders.remove(position);
        notifyItemRemoved(position);
        // Later items shift down by one, so their holders are rebound to pick up their new
        // positions.
        notifyItemRangeChanged(position, reminders.size());

        // Stop the notifications
        cancelAlarms(reminder.row_id);
    }

    /**
     * Sets uploaded = 1 on every row of the table, with no uid filter.
     */
    public void markAllUploaded() {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.update("reminders", values, null, null);
        db.close();
    }

    /**
     * Replaces the list with this user's rows plus the uid 0 default rows, in query order.
     */
    public void loadReminders() {

        this.reminders = getRemindersForUser(this.userId);
        // For this organization, hide the three default reminders from the list;
        // the records themselves stay in the database
        if (AppSettings.getOrganizationName().equals("Partner Clinic")) {
            // For the organization checked here, default rows with these exact creation stamps are
            // dropped from the list only; the database keeps them.
            List<Reminder> reminders_to_hide = new ArrayList<>();
            for (Reminder reminder : this.reminders) {
                if ( reminder.user_id == 0 && (reminder.created_on == 1476835200000L || reminder.created_on == 1476835200002L || reminder.created_on == 1476835200004L) ) {
                    reminders_to_hide.add(reminder);
                }
            }
            // Matching is collected first and removed after the loop, so the list is not modified
            // while it is being iterated.
            this.reminders.removeAll(reminders_to_hide);
        }
    }

    /**
     * Always cancels first, so a disabled reminder, or notifications turned off globally, leaves
     * the row with no alarms. Scheduling again after the cancel avoids duplicate alarms.
     */
    public void rescheduleAlarm(int position) {

        Reminder reminder = reminders.get(position);
        cancelAlarms(reminder.row_id);

        if (!reminder.enabled) {
            // Don't reschedule an alarm that the user canceled
            return;
        } else if (!areNotificationsEnabled()) {
            // Don't reschedule a notification at all if the user has turned notifications off
            return;
        }

        scheduleAlarm(reminder.type, reminder.day, reminder.time, reminder.row_id);
    }

    /**
     * Walks positions in order; each call cancels and, if allowed, reschedules that row's alarms.
     */
    public void rescheduleAll() {
        for (int i = 0; i < reminders.size(); i++) {
            rescheduleAlarm(i);
        }
    }

    /**
     * Serialises every unuploaded row for this user to JSON and hands it, with the stored email
     * and password preferences (empty string when missing), to the upload task. Runs even when the
     * list is empty.
     */
    public void uploadPendingReminders() {

        List<Reminder> unsentReminders = getUnuploadedReminders();
        String postData = new Gson().toJson(unsentReminders);

        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        params.put("script_name", "insert_reminders.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", postData);

        new ReminderUploadTask().execute(params);
    }

    /**
     * Same request as uploadPendingReminders, but returns early when nothing is pending and passes
     * the listener to the task. On that early return it calls setLoading(true) if a listener was
     * given.
     */
    public void uploadReminders(LoadingListener listener) {

        List<Reminder> unsentReminders = getUnuploadedReminders();
        if (unsentReminders.size() == 0) {
            if (listener != null) {
                listener.setLoading(true);
            }
            return;
        }

        String postData = new Gson().toJson(unsentReminders);

        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        params.put("script_name", "insert_reminders.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", postData);

        new ReminderUploadTask(listener).execute(params);
    }

    /**
     * Looks up every notification id recorded for this reminder row and dismisses each one; a row
     * can own several, as the weekday and weekend schedules below show.
     */
    public void cancelAlarms(int reminderId) {

        List<Integer> ids = new NotificationAdapter().getIdsForReminder(reminderId);
        for (int id : ids) {
            ScheduledNotification.dismiss(context, id);
        }
    }

    /**
     * Cancels alarms, deletes the database row and drops the list entry for every reminder of the
     * given type. The list is edited after the loop to avoid changing it mid-iteration.
     */
    public void cancelAlarmsOfType(NotificationType type) {

        List<Reminder> reminders_to_remove = new ArrayList<>();

        for (Reminder reminder : this.reminders) {
            if (type.equals(reminder.type)) {
                cancelAlarms(reminder.row_id);
                deleteRow(reminder.row_id);
                reminders_to_remove.add(reminder);
                Log.d("BB", "Canceled alarm");
            }
        }
        this.reminders.removeAll(reminders_to_remove);
    }

    /**
     * Only the database rows and alarms are affected; the adapter's own list is left unchanged.
     */
    public void cancelAlarmsFor(List<Reminder> reminders) {

        for (Reminder reminder : reminders) {
            cancelAlarms(reminder.row_id);
            deleteRow(reminder.row_id);
        }
    }

    /**
     * Targets the medication reminder at this minute-of-day; it does nothing when findReminderId
     * returns 0.
     */
    public void cancelMedicationReminder(int time) {

        int reminderId = findReminderId(NotificationType.MEDICATION.value, time);
        if (reminderId != 0) {
            cancelAlarms(reminderId);
            deleteRow(reminderId);
        }
    }

    /**
     * Builds and schedules the notifications for one reminder. The type selects the strings,
     * target screen name and trigger/exit strategies; the day code selects which schedule or
     * schedules are created. All of them carry reminder_id, so cancelAlarms can find them later.
     */
    public void scheduleAlarm(NotificationType type, int day, int time, int reminder_id) {

        ScheduledNotification notif;
        TriggerStrategy trigger = null;
        ExitStrategy exit = null;

        String title;
        String text;
        String activity;
        // Stays 0 for non-meal types; only the meal branches set it and use it.
        int logCardId = 0;

        switch (type) {
            case BREATH:
                title = context.getString(R.string.notification_title_breath);
                text = context.getString(R.string.notification_text_breath);
                activity = "BreathActivity";
                trigger = new NextChallengeBreathTest();
                exit = new Nothing();
                break;
            case FODMAP_TEST:
                title = context.getString(R.string.notification_title_challenge);
                text = context.getString(R.string.notification_text_challenge);
                activity = "PrepChecklistFragment";
                trigger = new AlwaysTrigger();
                exit = new Nothing();
                break;
            // The meal types pass empty title and text and route through createByType with a log
            // card id; their exit strategy wraps another NoFoodLogInLastHour for that card.
            case BREAKFAST:
                title = "";
                text = "";
                activity = "FoodLogFragment";
                logCardId = 19;
                trigger = new NoFoodLogInLastHour();
                exit = new NextInGroup(logCardId, new NoFoodLogInLastHour());
                break;
            case LUNCH:
                title = "";
                text = "";
                activity = "FoodLogFragment";
                logCardId = 20;
                trigger = new NoFoodLogInLastHour();
                exit = new NextInGroup(logCardId, new NoFoodLogInLastHour());
                break;
            case DINNER:
                title = "";
                text = "";
                activity = "FoodLogFragment";
                logCardId = 21;
                trigger = new NoFoodLogInLastHour();
                exit = new NextInGroup(logCardId, new NoFoodLogInLastHour());
                break;
            case STRESS:
                title = context.getString(R.string.notification_title_log_stress);
                text = context.getString(R.string.notification_text_log_stress);
                activity = "StressLogMenu";
                trigger = new MissedStressLog(0);
                exit = new Nothing();
                break;
            case SLEEP:
                title = context.getString(R.string.notification_title_log_sleep);
                text = context.getString(R.string.notification_text_log_sleep);
                activity = "SleepLogFragment";
                trigger = new MissedSleepLog(1440);
                exit = new Nothing();
                break;
            case MEDICATION:
                title = context.getString(R.string.notification_title_log_medication);
                text = context.getString(R.string.notification_text_log_medication);
                activity = "MedicationLogMenu";
                trigger = new AlwaysTrigger();
                exit = new Nothing();
                break;
            // Unknown types, NONE included, log an error and schedule nothing.
            default:
                Log.e("FM", "Error: invalid or missing reminder type!");
                return;
        }

        // Create the notification reminder

        long interval = 1000 * 60 * 30;
        // interval is 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes. The first fire time is today's
        // start plus time minutes; for example time 480 adds 28,800,000 ms. Using 60L and 1000L
        // keeps that multiplication in long arithmetic.
        switch (day) {
            case Reminder.NOTIFY_EVERY_DAY:
                switch (type) {
                    case BREAKFAST:
                    case LUNCH:
                    case DINNER:
                        // Only in the every-day case do meal types get createByType; on any other
                        // day code they fall through to createWithOptions with their empty title
                        // and text.
                        notif = NotificationFactory.createByType(logCardId, type, activity, interval, (time * 60L * 1000L) + AppUtils.startOfDay(System.currentTimeMillis()), reminder_id);
                        break;
                    default:
                        notif = NotificationFactory.createWithOptions(type, title, text, activity, interval, AppUtils.startOfDay(System.currentTimeMillis()) + (time * 60L * 1000L), 8, reminder_id);
                        break;
                }
                // Strategies are set after construction and before schedule, so the scheduled
                // notification carries them.
                notif.setTriggerStrategy(trigger);
                notif.setExitStrategy(exit);
                notif.schedule(context);
                break;
            case Reminder.NOTIFY_WEEKDAYS:
                // Calendar days 2..6: Monday to Friday
                for (int i = 2; i <= 6; i++) {
                    // One notification per weekday, five in all, with i as the day value and the
                    // same reminder_id on each.
                    notif = NotificationFactory.createWithOptions(type, title, text, activity, interval, AppUtils.startOfDay(System.currentTimeMillis()) + (time * 60L * 1000L), i, reminder_id);
                    notif.setTriggerStrategy(trigger);
                    notif.setExitStrategy(exit);
                    notif.schedule(context);
                }
                break;
            case Reminder.NOTIFY_WEEKENDS:
                // Sunday and Saturday
                for (int i = 1; i <= 7; i += 6) {
                    // i takes 1 and then 7; the next value, 13, ends the loop. That gives two
                    // notifications, Sunday and Saturday.
                    notif = NotificationFactory.createWithOptions(type, title, text, activity, interval, AppUtils.startOfDay(System.currentTimeMillis()) + (time * 60L * 1000L), i, reminder_id);
                    notif.setTriggerStrategy(trigger);
                    notif.setExitStrategy(exit);
                    notif.schedule(context);
                }
                break;
            case Reminder.NOTIFY_EVERY_OTHER_DAY:
                interval = 1000 * 60 * 30;  // TODO: Make these timing constants
                notif = NotificationFactory.createWithOptions(type, title, text, activity, interval, AppUtils.startOfDay(System.currentTimeMillis()) + (time * 60L * 1000L), 9, reminder_id);
                notif.setTriggerStrategy(trigger);
                notif.setExitStrategy(exit);
                notif.schedule(context);
                break;
            case Reminder.NOTIFY_EVERY_OTHER_WEEK:
                interval = 1000 * 60 * 30;
                notif = NotificationFactory.createWithOptions(type, title, text, activity, interval, AppUtils.startOfDay(System.currentTimeMillis()) + (time * 60L * 1000L), 10, reminder_id);
                notif.setTriggerStrategy(trigger);
                notif.setExitStrategy(exit);
                notif.schedule(context);
                break;
            case Reminder.NOTIFY_ONCE_A_MONTH:
                interval = 1000 * 60 * 30;
                notif = NotificationFactory.createWithOptions(type, title, text, activity, interval, AppUtils.startOfDay(System.currentTimeMillis()) + (time * 60L * 1000L), 11, reminder_id);
                notif.setTriggerStrategy(trigger);
                notif.setExitStrategy(exit);
                notif.schedule(context);
                break;
            // Any other day code is treated as a single weekday. For example, day 4 gives calDay 2
            // (Monday), day 10 gives 8, which wraps to 1 (Sunday). Codes that still fall outside 1
            // to 7 schedule nothing.
            default:
                // Calendar.MONDAY == 2, etc.
                int calDay = day - 2;
                if (calDay == 8) {
                    calDay = 1;
                }
                if (calDay >= 1 && calDay <= 7) {
                    notif = NotificationFactory.createWithOptions(type, title, text, activity, interval, AppUtils.startOfDay(System.currentTimeMillis()) + (time * 60L * 1000L), calDay, reminder_id);
                    notif.setTriggerStrategy(trigger);
                    notif.setExitStrategy(exit);
                    notif.schedule(context);
                }
                break;
        }

        // Logs the type and day labels with the formatted time; it runs after every non-default
        // type, whether or not the day code scheduled anything.
        Log.d("FM", "♦ Create / update reminder alarm (" + Reminder.type_labels.get(type) + ", " + Reminder.day_labels.get(day) + ", " + AppUtils.formatMinutesOfDay(time) + ")");
    }

    /**
     * Removes every row of the table regardless of uid. It neither touches the in-memory list nor
     * cancels alarms.
     */
    public void deleteAll() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String command = String.format("DELETE FROM %s ",
                "reminders");
        db.execSQL(command);
        db.close();
    }

    /**
     * Filters on day = 1 and on the type passed in, despite the parameter name; the SELECT
     * includes _id, so the seven-argument constructor is used.
     */
    public List<Reminder> getRemindersForDay(int type) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String command = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 1 AND %s = %s",
                "_id",
                "uid",
                "epoch_ms",
                "enabled",
                "day",
                "time",
                "type",
                "reminders",
                "day",
                "type", type
        );

        // Column indexes 0 to 6 follow the SELECT order: _id, uid, epoch_ms, enabled, day, time,
        // type.
        Cursor cursor = db.rawQuery(command, null);
        List<Reminder> unsentEntries = new ArrayList<>();

        while (cursor.moveToNext()) {
            Reminder reminder = new Reminder(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getLong(2),
                    cursor.getInt(3) == 1,
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6));
            unsentEntries.add(reminder);
        }

        cursor.close();
        db.close();

        return unsentEntries;
    }

    /**
     * Returns the given user's rows together with the uid 0 rows, which are the shared defaults.
     */
    public List<Reminder> getRemindersForUser(int id) {

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String command = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s OR %s = %s",
                "_id",
                "uid",
                "epoch_ms",
                "enabled",
                "day",
                "time",
                "type",
                "reminders",
                "uid",
                id,
                "uid",
                0 // User ID 0 means global default reminder
        );

        Cursor cursor = db.rawQuery(command, null);
        List<Reminder> unsentEntries = new ArrayList<>();

        while (cursor.moveToNext()) {
            Reminder reminder = new Reminder(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getLong(2),
                    cursor.getInt(3) == 1,
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6));
            unsentEntries.add(reminder);
        }

        cursor.close();
        db.close();
        return unsentEntries;
    }

    /**
     * Inserts one row and returns its new _id, or -1 if SQLite rejects the insert.
     */
    public long insertReminder(int userId, long timestamp, boolean enabled, int day, int time, NotificationType type) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("epoch_ms", timestamp);
        values.put("enabled", enabled ? 1 : 0);
        values.put("day", day);
        values.put("time", time);
        values.put("type", type.value);
        // New reminders are NEVER considered uploaded
        values.put("uploaded", 0);
        // uploaded is 0 here so the following upload call sends this row.
        long inserted_id = db.insert("reminders", null, values);
        db.close();

        return inserted_id;
    }

    /**
     * Bulk-inserts reminders in one transaction, stamping each with this adapter's userId rather
     * than the reminder's own user_id. The rows are marked uploaded, so they are not sent back to
     * the server.
     */
    public void saveReminders(List<Reminder> reminders) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (Reminder reminder : reminders) {

            int enabled = reminder.enabled ? 1 : 0;

            ContentValues values = new ContentValues();
            values.put("uid", userId);
            values.put("epoch_ms", reminder.created_on);
            values.put("enabled", enabled);
            values.put("day", reminder.day);
            values.put("time", reminder.time);
            values.put("type", reminder.type.value);
            // Don't flag these reminders for re-uploading
            values.put("uploaded", 1);
            db.insert("reminders", null, values);
        }
        // Marking success before endTransaction is what commits the inserts; without it the batch
        // rolls back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Callers turn this on once programmatic binding is done, and createReminder turns it off.
     */
    public void setUserEditsEnabled(boolean on) {
        this.userEditsEnabled = on;
    }
}
