package app.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.prirovo.pressdemo.AlarmReceivers.DisplayNotification;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.ExitStrategy.ExitStrategy;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.TriggerStrategy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.NotificationAdapter;

/**
 * Base class for scheduled notifications. Contains methods for scheduling and displaying the created
 * notification.
 */
public abstract class ScheduledNotification {
    public final NotificationType type;      // the type of notification
    public String title;            // the title of the notification
    public String text;             // the content of the notification
    public final String tag;              // the fragment to load when the notification is opened
    public long when;               // the time shown on the notification
    public long triggerTime;        // the time the notification will be displayed to the user
    public final int repeatType;
    public TriggerStrategy trigger;
    public ExitStrategy exitStrategy;
    public final long flags;

    /**
     * Cancels the given notification, stops it from repeating and deletes its stored entry.
     *
     * @param context application context
     * @param id      notification's id
     */
    public static void dismiss(final Context context, final int id) {
        // The alarm is cancelled first so that it cannot post the notification again after the
        // drawer entry and the stored record have been removed.
        cancelAlarm(context, id);
        cancelNotification(context, id);
        final NotificationAdapter noteAdapter = new NotificationAdapter();
        noteAdapter.deleteNotification(id);
    }

    /**
     * Cancels alarm for a scheduled notification.
     *
     * @param context application context.
     * @param id      notification's id.
     */
    protected static void cancelAlarm(final Context context, final int id) {
        final Intent intent = new Intent(context, DisplayNotification.class);
        intent.setAction("com.prirovo.pressdemo.NOTIFICATION_ACTION");
        intent.setPackage(context.getPackageName());
        // The request code and the action, package and component set above must match the ones
        // used in setAlarm, because PendingIntent matching ignores extras; any difference means
        // cancel finds nothing and the alarm keeps firing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                id, intent, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.cancel(pendingIntent);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Alarm manager could not be instantiated"));
        }
    }

    /**
     * Removes a notification from the notification drawer.
     *
     * @param context application context
     * @param id      notification's id
     */
    protected static void cancelNotification(final Context context, final int id) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Notification manager could not be instantiated"));
        }
    }

    /**
     * Calculates a notification's next trigger time. For daily repeats, keeps today's date at the
     * same time of day if the daily cutoff is before that time, otherwise moves it to the next day.
     *
     * @param oldTrigger  time the notification is scheduled to be displayed.
     * @param repeatValue the interval at which the notification will repeat.
     * @return the updated trigger time.
     */
    protected long nextTriggerTime(long oldTrigger, int repeatValue) {
        // Millisecond offset of the old trigger from its own start of day; for a trigger at 07:30
        // this is 27,000,000.
        long oldTriggerTimeOfDay = oldTrigger - AppUtils.startOfDay(oldTrigger);
        // Repeat type 8 is daily: the trigger moves to today at the same time of day, and goes to
        // tomorrow unless the daily cutoff is earlier than that time.
        if (repeatValue == 8) {
            final long newTrigger =
                    AppUtils.startOfDay(System.currentTimeMillis()) + oldTriggerTimeOfDay;
            if ((System.currentTimeMillis() - AppUtils.startOfDay(System.currentTimeMillis())) < oldTriggerTimeOfDay)
                return newTrigger;
            else
                return newTrigger + 86400000L;
        }
        // Other repeat types start one repeat delay from now, and that delay may depend on the
        // time of day.
        return System.currentTimeMillis() + AppUtils.getRepeatDelay(repeatValue, oldTriggerTimeOfDay);
    }

    /**
     * Compares all stored fields of both notifications.
     * @param obj other object to compare with.
     * @return true if both objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScheduledNotification) {
            ScheduledNotification other = (ScheduledNotification) obj;
            // title, text and tag are dereferenced here, so a receiver with any of them null
            // throws NullPointerException; the trigger and exit strategies are not compared.
            return type == other.type
                    && title.equals(other.title)
                    && text.equals(other.text)
                    && tag.equals(other.tag)
                    && when == other.when
                    && triggerTime == other.triggerTime
                    && repeatType == other.repeatType
                    && flags == other.flags;
        }
        return false;
    }

    /**
     * Initializes a non-repeating notification with the given parameters.
     *
     * @param type        notification's type, represented by an instance of {@link NotificationType}.
     * @param title       notification's title.
     * @param text        notification's text.
     * @param tag         the fragment to load when the notification is opened.
     * @param when        the time shown on the notification.
     * @param triggerTime the time the notification should be displayed.
     */
    protected ScheduledNotification(final NotificationType type, final String title,
                                    final String text, final String tag, final long when, final long triggerTime) {
        // A repeat type of 0 gives a one-shot alarm in setAlarm, and the flags default to -1.
        this(type, title, text, tag, when, triggerTime, 0, -1);
    }

    /**
     * Initializes a notification with the given parameters.
     *
     * @param type        notification's type, represented by an instance of {@link NotificationType}.
     * @param title       notification's title.
     * @param text        notification's text.
     * @param tag         the fragment to load when the notification is opened.
     * @param when        the time shown on the notification.
     * @param triggerTime the time the notification should be displayed.
     * @param repeatType  represents the repeat interval for the repeating alarm: 0 (no repeat),
     *                    8 (every day), 9 (every two days), 10 (every two weeks), 11 (every 31 days),
     *                    any other value every week.
     */
    protected ScheduledNotification(final NotificationType type, final String title,
                                    final String text, final String tag,
                                    final long when, final long triggerTime, final int repeatType, final int flags) {
        this.type = type;
        this.title = title;
        this.text = text;
        this.tag = tag;
        this.when = when;
        this.triggerTime = triggerTime;
        this.repeatType = repeatType;
        this.flags = flags;
    }

    /**
     * Builds the notification to display.
     *
     * @param context   application context.
     * @param id        this notification's id.
     * @param channelId the notification channel to post on.
     * @return the built Notification, ready to be displayed.
     */
    public abstract Notification buildNotification(Context context, int id, String channelId);

    /**
     * Gets the time interval for the repeating alarm.
     *
     * @param repeatValue represents time interval for repeat.
     * @return the appropriate time interval for the given value.
     */
    protected long repeatIntervalFor(int repeatValue) {
        // Values are milliseconds: 8 is 1 day, 9 is 2 days, 10 is 14 days, 11 is 31 days, and any
        // other value, 0 included, is 7 days.
        switch (repeatValue) {
            case 8:
                return 86400000L;
            case 9:
                return 172800000L;
            case 10:
                return 1209600000L;
            case 11:
                return 2678400000L;
            default:
                return 604800000L;
        }
    }

    /**
     * Builds a bundle to be attached to an intent. Should contain the notification's information.
     *
     * @return the built bundle.
     */
    public abstract Bundle toBundle();

    /**
     * Sets this notification's exit strategy.
     *
     * @param exitStrategy the exit strategy to set.
     */
    public void setExitStrategy(ExitStrategy exitStrategy) {
        this.exitStrategy = exitStrategy;
    }

    /**
     * Sets this notification's trigger strategy.
     *
     * @param triggerStrategy the trigger strategy to set.
     */
    public void setTriggerStrategy(TriggerStrategy triggerStrategy) {
        this.trigger = triggerStrategy;
    }

    /**
     * If possible, calls this notification's exit strategy's action. Otherwise, logs a Crashlytics issue.
     *
     * @param id this notification's id.
     */
    public void handleExit(int id) {
        // A missing exit strategy is only logged, and the stored entry is left as it is.
        if (exitStrategy == null) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Notification without exit condition"));
        } else {
            exitStrategy.onExit(id);
        }
    }

    /**
     * Inserts this notification into the database and fires this notification's alarm.
     *
     * @param context applications context
     * @return this notification's id, as stored in the database.
     */
    public int schedule(Context context) {
        final NotificationAdapter noteAdapter = new NotificationAdapter();
        // The database id has to exist before the alarm is set, because it becomes the request
        // code and the "notification id" extra.
        final int noteId = noteAdapter.insertNotification(this);
        setAlarm(context, noteId);
        return noteId;
    }

    /**
     * Inserts this notification into the database and fires this notification's alarm.
     * Opened database must be passed as an argument.
     *
     * @param context applications context
     * @return this notification's id, as stored in the database.
     */
    public int scheduleWith(Context context, NotificationAdapter noteAdapter) {
        final int noteId = noteAdapter.insertNotification(this);
        setAlarm(context, noteId);
        return noteId;
    }

    /**
     * Sets an alarm for this notification.
     *
     * @param context applications context
     * @param id      this notification's id, as stored in the database
     */
    public void setAlarm(Context context, int id) {
        Bundle triggerBundle = new Bundle();
        // Both strategies go in as Parcelables in a nested bundle, so the receiver reads them back
        // from "notification bundled trigger".
        triggerBundle.putParcelable("notification trigger", trigger);
        triggerBundle.putParcelable("notification end", exitStrategy);
        final Intent intent = new Intent(context, DisplayNotification.class)
                .putExtra("notification id", id)
                .putExtra("notification bundled trigger", triggerBundle);

        intent.setAction("com.prirovo.pressdemo.NOTIFICATION_ACTION");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        // The id is passed as the request code so each stored notification gets its own
        // PendingIntent; two notifications sharing an id would overwrite each other's alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // A repeatType of 0 means a one-shot alarm; on API 23 and above it may fire in Doze,
            // while the repeating branch uses setRepeating, which the system may batch or delay.
            if (repeatType == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                } else {
                    manager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
            } else {
                // A repeating alarm starts from the recomputed next trigger rather than
                // triggerTime, so a stored time that is already in the past does not fire at once
                // on scheduling.
                manager.setRepeating(AlarmManager.RTC_WAKEUP,
                        nextTriggerTime(triggerTime, repeatType),
                        repeatIntervalFor(repeatType), pendingIntent);
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Alarm manager could not be instantiated"));
        }
    }

    /**
     * Asks this notification's trigger strategy whether it should trigger.
     * If no trigger strategy is present, logs a Crashlytics error and deletes the notification.
     *
     * @param id this notification's id.
     * @return whether the notification should be displayed.
     */
    public boolean canTrigger(int id) {
        // A notification with no trigger is logged, deleted through Delete and reported as not
        // triggerable.
        if (trigger == null) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Notification without trigger condition"));
            new Delete().onExit(id);
            return false;
        } else {
            return trigger.shouldTrigger();
        }
    }
}
