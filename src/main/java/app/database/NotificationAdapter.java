/*
 * Backs a RecyclerView list that shows, under a header row per recently consumed meal, the
 * notifications stored at fixed offsets after that meal. It also serves as the data-access layer
 * for the notifications table: it inserts, reads, updates and deletes rows, and schedules or
 * dismisses breath and lunch reminders. reload fills an insertion-ordered map from meal logs to
 * their follow-up rows. getItemCount, getItemViewType, onBindViewHolder and removeItemAt all walk
 * that map with the same running offset to turn a flat adapter position into a group and an index.
 * A delete goes through a confirmation dialog that calls back onDelete.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.Reminder;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.pressdemo.R;

import app.dialogs.DeleteReminderDialog;
import app.dialogs.MissingBreathRemindersDialog;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DeleteReminderDialog.DeleteListener {
    /**
     * Insertion-ordered so the meal groups, and therefore adapter positions, stay in the order
     * reload added them. reload only adds meals with at least one notification, so no group starts
     * empty.
     */
    private final LinkedHashMap<MealLog, List<ScheduledNotification>> mealLogNotifications = new LinkedHashMap<>();
    /**
     * Obtained once at construction; each query method opens a database from it and closes it
     * before returning.
     */
    private final DatabaseHelper dbHelper = AppSettings.getDatabaseHelper();
    /**
     * Set through setListener. removeItemAt calls it when a group empties, so it must be set
     * before any deletion can empty a group.
     */
    private NotificationListener listener;
    /**
     * Assigned by reload and used for the delete dialog, string lookup and dismissals, so reload
     * must run before rows are bound or deleted.
     */
    private MainActivity activity;

    /**
     * Schedules a one-off lunch reminder at the given epoch time that expires 30 minutes after
     * showing, always triggers and is deleted on exit. Returns the int id that scheduleWith
     * produces.
     */
    private int scheduleLunchNotification(long millis) {
        ScheduledNotification notification = NotificationFactory.createSimple(NotificationType.LUNCH, "Time to log a meal", "Tap to get started", "FoodLogFragment", TimeUnit.MINUTES.toMillis(30), millis);
        notification.setTriggerStrategy(new AlwaysTrigger());
        notification.setExitStrategy(new Delete());
        return notification.scheduleWith(CustomApplication.getAppContext(), this);
    }

    /**
     * Same as the lunch variant but with the breath type and a breath-test target; the returned id
     * is what scheduleBreathFollowUps uses as its map key.
     */
    private int scheduleBreathNotification(long millis) {
        ScheduledNotification notification = NotificationFactory.createSimple(NotificationType.BREATH, "Time to take a breath test", "Tap to get started", "BreathActivity", TimeUnit.MINUTES.toMillis(30), millis);
        notification.setTriggerStrategy(new AlwaysTrigger());
        notification.setExitStrategy(new Delete());
        return notification.scheduleWith(CustomApplication.getAppContext(), this);
    }

    /**
     * Converts hours to minutes for getIdsDueWithin, so cancelBreathNotifications(3) dismisses
     * every non-repeating breath notification firing before now plus 180 minutes, including ones
     * whose time has already passed.
     */
    private void cancelBreathNotifications(int hours) {
        List<Integer> list = getIdsDueWithin(hours * 60, NotificationType.BREATH);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ScheduledNotification.dismiss(CustomApplication.getAppContext(), list.get(i));
            }
        }
        Log.d("BB", "Number of notifications cancelled =  " + list.size());
    }

    /**
     * Lunch counterpart of cancelBreathNotifications; repeating rows are left alone because
     * getIdsDueWithin selects only repeat = 0.
     */
    private void cancelLunchNotifications(int hours) {
        List<Integer> list = getIdsDueWithin(hours * 60, NotificationType.LUNCH);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ScheduledNotification.dismiss(CustomApplication.getAppContext(), list.get(i));
            }
        }
        Log.d("BB", "Number of notifications cancelled =  " + list.size());
    }

    // Each meal occupies one header row followed by one row per notification.
    private void removeItemAt(int position) {
        // Walks the groups, keeping amount as the position of the current header. Example with
        // groups of 2 and 3 notifications: rows 0 to 2 are the first group and rows 3 to 6 the
        // second. For position 5 the first bound is 3; amount then becomes 3 and the bound becomes
        // 7, and index 5 - 3 - 1 = 1 selects the second notification of the second group. A header
        // position would give index -1, so only notification rows may be passed.
        int amount = 0;
        for (Map.Entry<MealLog, List<ScheduledNotification>> entry : mealLogNotifications.entrySet()) {
            int size = entry.getValue().size() + 1 + amount;
            if (position < size) {
                int i = position - amount - 1;
                ScheduledNotification removed = entry.getValue().get(i);
                entry.getValue().remove(i);
                notifyItemRemoved(position);
                // Rows after the removed one shift up, so their positions are reported as changed.
                notifyItemRangeChanged(position, getItemCount());
                // In-memory notifications are built without their _id column, so the database id
                // is recovered by exact trigger time; -1 means no row matched and nothing is
                // dismissed.
                int id = getIdAtTime(removed.triggerTime);
                if (id != -1) {
                    ScheduledNotification.dismiss(activity, id);
                }
                // When the last notification of a meal is removed, its header sits directly above
                // the removed row at position - 1 and is removed too. Returning right after the
                // map change keeps the entry-set loop from continuing over a modified map.
                if (entry.getValue().size() == 0) {
                    mealLogNotifications.remove(entry.getKey());
                    notifyItemRemoved(position - 1);
                    notifyItemRangeChanged(position - 1, getItemCount());
                    // An empty list is reported with onNotificationsChanged; otherwise the change
                    // is reported through onRemindersUpdated, inherited from the reminders
                    // listener interface.
                    if (getItemCount() == 0) {
                        listener.onNotificationsChanged();
                    } else {
                        listener.onRemindersUpdated();
                    }
                }
                return;
            }
            amount += entry.getValue().size() + 1;
        }
    }

    /**
     * Finds notifications firing exactly one, two and three intervals after the meal time. The
     * interval is 30 minutes when the user belongs to the organization matched by name, and 60
     * minutes otherwise. For a meal at 12:00 with the hour interval, rows must fire at exactly
     * 13:00, 14:00 and 15:00 to the millisecond; any other time is not returned. Rows of every
     * type match, since type is not filtered.
     */
    private List<ScheduledNotification> queryNotificationsForMeal(long mealTime) {
        String query;
        List<ScheduledNotification> notifications = new ArrayList<>();
        if (AppSettings.isOrganizationUser() && AppSettings.getOrganizationName().equals("Example Partner Clinic")) {
            query = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d OR %s = %d OR %s = %d", "type", "title", "text", "navigate_to", "expires_after_ms", "fires_at_ms", "repeat", "reminder_id", "notifications", "fires_at_ms", mealTime + ((long) 1800000), "fires_at_ms", mealTime + (((long) 1800000) * 2), "fires_at_ms", mealTime + (((long) 1800000) * 3));
        } else {
            query = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d OR %s = %d OR %s = %d", "type", "title", "text", "navigate_to", "expires_after_ms", "fires_at_ms", "repeat", "reminder_id", "notifications", "fires_at_ms", mealTime + ((long) 3600000), "fires_at_ms", mealTime + (((long) 3600000) * 2), "fires_at_ms", mealTime + (((long) 3600000) * 3));
        }
        // The database is closed on both paths; on failure a close error is attached as suppressed
        // and the original throwable is rethrown.
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                // Column order in the SELECT must match these cursor indexes, which feed
                // createWithOptions by position.
                notifications.add(NotificationFactory.createWithOptions(NotificationType.get(cursor.getInt(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getInt(6), cursor.getInt(7)));
            }
            cursor.close();
            readableDatabase.close();
            return notifications;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Reads the holder's adapter position at click time, not at creation, so rows shifted by
     * earlier deletions send the current index; the dialog hands it back through onDelete.
     */
    private void onDeleteClicked(RecyclerView.ViewHolder viewHolder, View view) {
        DeleteReminderDialog deleteReminderDialog = DeleteReminderDialog.newInstance(viewHolder.getAdapterPosition());
        deleteReminderDialog.setListener(this);
        AppUtils.showDialog(activity, deleteReminderDialog);
    }

    /**
     * Schedules one notification per epoch time without checking for existing ones;
     * scheduleReminderTimes cancels pending ones before calling this.
     */
    public void scheduleReminders(List<Long> list, boolean isBreath) {
        Log.d("BB", "Number of reminders set = " + list.size());
        for (Long l : list) {
            Log.d("BB", "setting reminder time: " + AppUtils.formatDateTime(l));
            if (isBreath) {
                scheduleBreathNotification(l);
            } else {
                scheduleLunchNotification(l);
            }
        }
    }

    /**
     * Schedules up to three breath follow-ups at one, two and three intervals after millis,
     * returning the scheduled ids mapped to their times. Once the third time has passed, nothing
     * is cancelled or scheduled. Otherwise pending non-repeating breath notifications due within
     * three hours are dismissed first. Each follow-up is also skipped if its time has passed or if
     * hourNumber reaches its bound of 8, 9 or 10. Example: hourNumber 8 with all times in the
     * future skips the first and schedules the second and third.
     */
    public HashMap<Integer, Long> scheduleBreathFollowUps(long millis, int hourNumber) {
        HashMap<Integer, Long> scheduled = new HashMap<>();
        int delay;
        if (AppSettings.isOrganizationUser() && AppSettings.getOrganizationName().equals("Example Partner Clinic")) {
            delay = 1800000;
        } else {
            delay = 3600000;
        }
        long first = millis + ((long) delay);
        // delay * 2 and delay * 3 stay within int range, at most 10,800,000.
        long second = millis + ((long) (delay * 2));
        long third = millis + ((long) (delay * 3));
        long currentTimeMillis = System.currentTimeMillis();
        boolean expired = currentTimeMillis > third;
        if (expired) {
            return scheduled;
        }
        cancelBreathNotifications(3);
        if (currentTimeMillis < first && hourNumber < 8) {
            scheduled.put(scheduleBreathNotification(first), first);
        }
        if (currentTimeMillis < second && hourNumber < 9) {
            scheduled.put(scheduleBreathNotification(second), second);
        }
        if (currentTimeMillis < third && hourNumber < 10) {
            scheduled.put(scheduleBreathNotification(third), third);
        }
        return scheduled;
    }

    /**
     * Each entry is a count of minutes after the start of the day returned by AppUtils.startOfDay;
     * a time already passed today moves to the next day. Example: 480 with the clock at 09:00
     * gives startOfDay plus 480 minutes, which is earlier than now, so tomorrow plus 480 minutes
     * is used. Pending non-repeating notifications of the type due within 24 hours are cancelled
     * before the new ones are scheduled, so the new ones survive.
     */
    public void scheduleReminderTimes(List<Integer> list, boolean isBreath) {
        long currentTimeMillis = System.currentTimeMillis();
        long startOfDay = AppUtils.startOfDay(currentTimeMillis);
        long tomorrow = startOfDay + 86400000;
        List<Long> times = new ArrayList<>();
        for (Integer num : list) {
            long minuteMs = (((long) num) * 60 * 1000L) + startOfDay;
            if (minuteMs < currentTimeMillis) {
                minuteMs = tomorrow + (((long) num) * 60 * 1000L);
            }
            times.add(minuteMs);
        }
        if (isBreath) {
            cancelBreathNotifications(24);
        } else {
            cancelLunchNotifications(24);
        }
        scheduleReminders(times, isBreath);
    }

    /**
     * Disabled reminders are dropped, and any type other than BREATH counts as lunch. Both lists
     * are always passed on, even when empty, so an empty list still clears that type's one-off
     * notifications due in the next 24 hours.
     */
    public void scheduleFromReminders(List<Reminder> list) {
        List<Integer> breathTimes = new ArrayList<>();
        List<Integer> lunchTimes = new ArrayList<>();
        for (Reminder reminder : list) {
            if (reminder.enabled) {
                if (reminder.type == NotificationType.BREATH) {
                    breathTimes.add(reminder.time);
                } else {
                    lunchTimes.add(reminder.time);
                }
            }
        }
        scheduleReminderTimes(breathTimes, true);
        scheduleReminderTimes(lunchTimes, false);
    }

    /**
     * Rewrites only title, text, expiry and fire time of the row with this _id; type, target,
     * repeat and reminder id keep their stored values. The object's when field is the value
     * written to expires_after_ms.
     */
    public void updateNotification(int id, ScheduledNotification scheduledNotification) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", scheduledNotification.title);
        contentValues.put("text", scheduledNotification.text);
        contentValues.put("expires_after_ms", scheduledNotification.when);
        contentValues.put("fires_at_ms", scheduledNotification.triggerTime);
        writableDatabase.update("notifications", contentValues, String.format("%s = ?", "_id"), new String[]{String.valueOf(id)});
        writableDatabase.close();
    }

    /**
     * Each group contributes one header row plus one row per notification; an empty map gives 0.
     */
    @Override
    public int getItemCount() {
        Iterator<List<ScheduledNotification>> it = mealLogNotifications.values().iterator();
        int amount = 0;
        while (it.hasNext()) {
            amount += it.next().size() + 1;
        }
        return amount;
    }

    // 2 is a meal header row, 1 is a notification row.
    @Override
    public int getItemViewType(int position) {
        // Uses the same offset walk as removeItemAt: position - amount is 0 on a group's header.
        // With groups of 2 and 3, position 3 fails the first bound of 3, amount becomes 3, and 3 -
        // 3 = 0 makes it a header. A position past all groups falls back to the default view type
        // 0, which onCreateViewHolder treats as a notification row.
        int amount = 0;
        for (List<ScheduledNotification> scheduledNotifications : mealLogNotifications.values()) {
            int headerEnd = amount + 1;
            if (position < scheduledNotifications.size() + headerEnd) {
                return position - amount == 0 ? 2 : 1;
            } else {
                amount = headerEnd + scheduledNotifications.size();
            }
        }
        return super.getItemViewType(position);
    }

    /**
     * Unlike cancelBreathNotifications, this dismisses every stored breath notification, including
     * repeating ones and ones due at any time.
     */
    public void cancelAllBreathNotifications(Context context) {
        for (Integer id : getIdsOfType(NotificationType.BREATH)) {
            ScheduledNotification.dismiss(context, id);
        }
    }

    /**
     * Deletes the row whose _id matches; an id with no row deletes nothing.
     */
    public void deleteNotification(long id) {
        String query = String.format(Locale.US, "DELETE FROM %s WHERE %s = %d", "notifications", "_id", id);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            writableDatabase.execSQL(query);
            writableDatabase.close();
        } catch (Throwable th) {
            try {
                writableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Returns null and logs an error when no row has this _id; otherwise rebuilds the notification
     * from the first row's columns.
     */
    public ScheduledNotification getNotification(int id) {
        ScheduledNotification scheduledNotification = null;
        String query = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d", "type", "title", "text", "navigate_to", "expires_after_ms", "fires_at_ms", "repeat", "reminder_id", "notifications", "_id", id);
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                scheduledNotification = NotificationFactory.createWithOptions(NotificationType.get(cursor.getInt(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getInt(6), cursor.getInt(7));
            } else {
                Log.e("FM", String.format(Locale.US, "Notification with ID `%d` does not exist", id));
            }
            cursor.close();
            readableDatabase.close();
            return scheduledNotification;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Collects the _id of every row, regardless of type, timing or repeat setting.
     */
    public List<Integer> getAllNotificationIds() {
        String query = String.format(Locale.US, "SELECT %s FROM %s", "_id", "notifications");
        List<Integer> ids = new ArrayList<>();
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
            readableDatabase.close();
            return ids;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Finds the group for the position with the same offset walk as getItemViewType. Header rows
     * show the label of the meal looked up by the log's creation time; notification rows show
     * which follow-up they are and their trigger time.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int divide;
        int amount = 0;
        if (viewHolder.getItemViewType() == 2) {
            RecentMealViewHolder recentMealViewHolder = (RecentMealViewHolder) viewHolder;
            for (Map.Entry<MealLog, List<ScheduledNotification>> entry : mealLogNotifications.entrySet()) {
                int headerEnd = amount + 1;
                if (position < entry.getValue().size() + headerEnd) {
                    recentMealViewHolder.recentMealTitle.setText(new MealDao().getMealByCreatedOn(entry.getKey().created_on, AppSettings.getUserId()).label);
                    return;
                } else {
                    amount = headerEnd + entry.getValue().size();
                }
            }
        } else if (viewHolder.getItemViewType() == 1) {
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) viewHolder;
            for (Map.Entry<MealLog, List<ScheduledNotification>> entry : mealLogNotifications.entrySet()) {
                int headerEnd = amount + 1;
                if (position < entry.getValue().size() + headerEnd) {
                    ScheduledNotification scheduledNotification = entry.getValue().get((position - amount) - 1);
                    // Dividing the gap from consumption to trigger by the interval numbers the
                    // follow-up. Example with the hour interval: eaten at 12:00 and firing at
                    // 14:00 gives 7,200,000 / 3,600,000 = 2. Integer division truncates, so a time
                    // between intervals rounds down.
                    long elapsed = scheduledNotification.triggerTime - entry.getKey().consumed_on;
                    if (AppSettings.isOrganizationUser() && AppSettings.getOrganizationName().equals("Example Partner Clinic")) {
                        divide = (int) (elapsed / (long) (30 * 60 * 1000));
                    } else {
                        divide = (int) (elapsed / (long) (60 * 60 * 1000));
                    }
                    notificationViewHolder.title.setText(activity.getString(R.string.text_breath_notification, divide));
                    notificationViewHolder.time.setText(AppUtils.formatTime(scheduledNotification.triggerTime));
                    return;
                } else {
                    amount = headerEnd + entry.getValue().size();
                }
            }
        }
    }

    /**
     * Type 2 gets the meal header layout; every other type, including the default 0, gets a
     * notification row with a delete button.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == 2) {
            itemView = inflater.inflate(R.layout.item_recent_meal_notification, viewGroup, false);
            viewHolder = new RecentMealViewHolder(itemView);
        } else {
            itemView = inflater.inflate(R.layout.item_notification, viewGroup, false);
            viewHolder = new NotificationViewHolder(itemView);
            // Copied into a final local because the lambda can only capture effectively final
            // variables, and viewHolder is assigned in both branches.
            RecyclerView.ViewHolder finalViewHolder = viewHolder;
            ((NotificationViewHolder) viewHolder).deleteButton.setOnClickListener(view -> NotificationAdapter.this.onDeleteClicked(finalViewHolder, view));
        }
        return viewHolder;
    }

    /**
     * Loads every row of the given type as notification objects. On failure the cursor is closed
     * first, and the outer handler then closes the database.
     */
    public List<ScheduledNotification> getNotificationsOfType(NotificationType notificationType) {
        String query = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d", "type", "title", "text", "navigate_to", "expires_after_ms", "fires_at_ms", "repeat", "reminder_id", "notifications", "type", notificationType.value);
        List<ScheduledNotification> notifications = new ArrayList<>();
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    notifications.add(NotificationFactory.createWithOptions(NotificationType.get(cursor.getInt(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getInt(6), cursor.getInt(7)));
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            cursor.close();
            readableDatabase.close();
            return notifications;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Loads all rows of the same type, together with their _id, into two lists filled in step, so
     * index i in one matches index i in the other. It then keeps the ids whose rebuilt
     * notification equals the given one by ScheduledNotification.equals. Equal duplicates all
     * match, so several ids may be returned.
     */
    public List<Integer> getIdsOfNotification(ScheduledNotification scheduledNotification) {
        String query = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d", "type", "title", "text", "navigate_to", "expires_after_ms", "fires_at_ms", "repeat", "reminder_id", "_id", "notifications", "type", scheduledNotification.type.value);
        List<ScheduledNotification> notifications = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            try {
                while (cursor.moveToNext()) {
                    notifications.add(NotificationFactory.createWithOptions(NotificationType.get(cursor.getInt(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getInt(6), cursor.getInt(7)));
                    ids.add(cursor.getInt(8));
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            cursor.close();
            readableDatabase.close();
            List<Integer> matchingIds = new ArrayList<>();
            for (int i = 0; i < notifications.size(); i++) {
                if (notifications.get(i).equals(scheduledNotification)) {
                    matchingIds.add(ids.get(i));
                }
            }
            return matchingIds;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Matches the fire time exactly. If several rows share it, the first row the cursor returns
     * wins; -1 means none.
     */
    public int getIdAtTime(long firesAt) {
        int id;
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d ", "_id", "notifications", "fires_at_ms", firesAt);
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            } else {
                id = -1;
            }
            cursor.close();
            readableDatabase.close();
            return id;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Selects rows by reminder_id, the column that insertNotification fills from the
     * notification's flags field.
     */
    public List<Integer> getIdsForReminder(long reminderId) {
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d", "_id", "notifications", "reminder_id", reminderId);
        List<Integer> ids = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
            database.close();
        } catch (Throwable th) {
            try {
                database.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
        return ids;
    }

    /**
     * Ids of every row of one type, repeating or not.
     */
    public List<Integer> getIdsOfType(NotificationType notificationType) {
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d", "_id", "notifications", "type", notificationType.value);
        List<Integer> ids = new ArrayList<>();
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
            readableDatabase.close();
            return ids;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Selects non-repeating rows of the type firing before now plus the window. There is no lower
     * bound, so rows whose time has passed are included.
     */
    public List<Integer> getIdsDueWithin(int minutes, NotificationType notificationType) {
        List<Integer> ids = new ArrayList<>();
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = 0 AND %s = %s AND %s < %d ", "_id", "notifications", "repeat", "type", notificationType.value, "fires_at_ms", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes));
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
            readableDatabase.close();
            return ids;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Looks for breath rows firing strictly between now and now plus the window, earliest first
     * with LIMIT 1, so the loop reads at most one value; -1 is returned when none match. The clock
     * is read twice, so the two bounds may differ by a few milliseconds.
     */
    public Long getNextBreathTime(int minutes) {
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %s AND %s > %d AND %s < %d ORDER BY %s LIMIT 1 ", "fires_at_ms", "notifications", "type", NotificationType.BREATH.value, "fires_at_ms", System.currentTimeMillis(), "fires_at_ms", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes), "fires_at_ms");
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.rawQuery(query, null);
            long firesAt = -1;
            while (cursor.moveToNext()) {
                firesAt = cursor.getLong(0);
            }
            cursor.close();
            readableDatabase.close();
            return firesAt;
        } catch (Throwable th) {
            try {
                readableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    /**
     * Rebuilds the groups from meals consumed within a lookback window ending now. The window
     * equals three follow-up intervals, 90 minutes or 3 hours, so it spans a meal's offsets up to
     * its third follow-up. Meals without matching rows are skipped, and the whole list is redrawn
     * with notifyDataSetChanged.
     */
    public void reload(MainActivity mainActivity) {
        long lookback;
        this.activity = mainActivity;
        mealLogNotifications.clear();
        long currentTimeMillis = System.currentTimeMillis();
        if (AppSettings.isOrganizationUser() && AppSettings.getOrganizationName().equals("Example Partner Clinic")) {
            lookback = TimeUnit.MINUTES.toMillis(90);
        } else {
            lookback = TimeUnit.HOURS.toMillis(3);
        }
        long start = currentTimeMillis - lookback;
        // Groups appear in the order in which getMealLogsInRange returns its values.
        for (MealLog log : new MealDao().getMealLogsInRange(AppSettings.getUserId(), start, currentTimeMillis).values()) {
            List<ScheduledNotification> notifications = new ArrayList<>();
            notifications = queryNotificationsForMeal(log.consumed_on);
            if (notifications.size() > 0) {
                mealLogNotifications.put(log, notifications);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores every field, mapping tag to navigate_to, when to expires_after_ms, repeatType to
     * repeat and flags to reminder_id. SQLiteDatabase.insert returns the new row id, or -1 on
     * error, and the value is narrowed here to int.
     */
    public int insertNotification(ScheduledNotification scheduledNotification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", scheduledNotification.type.value);
        contentValues.put("title", scheduledNotification.title);
        contentValues.put("text", scheduledNotification.text);
        contentValues.put("navigate_to", scheduledNotification.tag);
        contentValues.put("expires_after_ms", scheduledNotification.when);
        contentValues.put("fires_at_ms", scheduledNotification.triggerTime);
        contentValues.put("repeat", scheduledNotification.repeatType);
        contentValues.put("reminder_id", scheduledNotification.flags);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        try {
            long rowId = writableDatabase.insert("notifications", null, contentValues);
            writableDatabase.close();
            return (int) rowId;
        } catch (Throwable th) {
            try {
                writableDatabase.close();
            } catch (Throwable closeError) {
                th.addSuppressed(closeError);
            }
            throw th;
        }
    }

    public void setListener(NotificationListener notificationListener) {
        this.listener = notificationListener;
    }

    /**
     * Callback from DeleteReminderDialog once the user confirms, carrying the position captured in
     * onDeleteClicked.
     */
    @Override
    public void onDelete(int i) {
        removeItemAt(i);
    }

    /**
     * Adds the empty-list signal to the reminders-updated callback, which removeItemAt uses when
     * groups remain.
     */
    public interface NotificationListener extends MissingBreathRemindersDialog.RemindersListener {
        void onNotificationsChanged();
    }

    /**
     * Header row holding the meal label set in onBindViewHolder.
     */
    public class RecentMealViewHolder extends RecyclerView.ViewHolder {
        public TextView recentMealTitle;

        public RecentMealViewHolder(View view) {
            super(view);
            recentMealTitle = view.findViewById(R.id.recent_meal_title);
        }
    }

    /**
     * Row for one notification; the delete button's listener is attached once, in
     * onCreateViewHolder.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView time;
        public ImageView deleteButton;

        public NotificationViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.tv_notification_title);
            this.time = view.findViewById(R.id.tv_notification_time);
            this.deleteButton = view.findViewById(R.id.iv_notification_delete);
        }
    }
}
