/*
 * Turns an alarm broadcast into a posted notification. It holds a partial wake lock, makes sure
 * the notification channel exists, and rebuilds the scheduled notification from the stored record
 * plus the trigger and exit strategies carried in the intent's bundle. The record's own checks
 * decide whether it fires. Before posting, the shown notifications are scanned: one with the same
 * tag part lends its id, and any showing tag matching the special pattern suppresses the post.
 * After a post the record's exit handling runs and an analytics event is logged; when the record
 * is gone or its parcel cannot be read, the alarm that sent this intent is cancelled.
 */
package com.prirovo.pressdemo.AlarmReceivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.ExitStrategy.ExitStrategy;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.TriggerStrategy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.charts.AnalyticsLogger;
import app.database.NotificationAdapter;
import app.notification.ScheduledNotification;

public class DisplayNotification extends BroadcastReceiver {

    Context context;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running, not the screen, while the work below
        // completes; the acquire below uses a one-minute timeout, so it lapses by itself.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "prirovo:wake_lock_tag");

        //acquire the wakelock for 1 minute
        wakeLock.acquire(1000 * 60L);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Channels exist only from Android 8.0 on; creating one whose id already exists does
            // not reset the user's settings for it, so this can run on every broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("AIRE_channel", "PriroVo AIRE",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                manager.createNotificationChannel(channel);
            }
        } else {
            // Without a notification manager nothing can be posted, so the failure is reported and
            // the broadcast ends.
            final Exception exception = new Exception("Notification manager could not be instantiated");
            FirebaseCrashlytics.getInstance().recordException(exception);
            return;
        }

        // Both extras are required; with only the id present the notification is dismissed
        // instead, and with no id there is nothing to act on.
        if (!(intent.hasExtra("notification id") && intent.hasExtra("notification bundled trigger"))) {
            if (intent.hasExtra("notification id")){
                ScheduledNotification.dismiss(context,intent.getIntExtra("notification id",-1));
                Log.e("FM","AlarmReceiver received an intent without KEY_NOTIFICATION_BUNDLED_TRIGGERS set");
            } else Log.e("FM","AlarmReceiver received an intent without KEY_NOTIFICATION_ID or KEY_NOTIFICATION_BUNDLED_TRIGGERS set");
            return;
        }

        try {
            int id = intent.getIntExtra("notification id", -1);
            Bundle triggerBundle = intent.getBundleExtra("notification bundled trigger");
            // The class loader must be set before getParcelable so the bundle can find the app's
            // strategy classes while unparceling; a failure surfaces as BadParcelableException,
            // handled at the end.
            triggerBundle.setClassLoader(TriggerStrategy.class.getClassLoader());
            TriggerStrategy triggerStrategy = triggerBundle.getParcelable("notification trigger");

            // The exit strategy comes from the same bundle as the trigger, under its own key.
            Bundle exitBundle = intent.getBundleExtra("notification bundled trigger");
            exitBundle.setClassLoader(ExitStrategy.class.getClassLoader());
            ExitStrategy curExitStrategy = exitBundle.getParcelable("notification end");
            ScheduledNotification notificationTrigger = new NotificationAdapter().getNotification(id);
            // No stored record for this id: a PendingIntent rebuilt with the same request code and
            // an equal intent matches the alarm that fired, so cancel stops it from firing again.
            if (notificationTrigger == null) {
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(context, id, intent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                if (alarmManager != null)
                    alarmManager.cancel(pendingIntent);

                return;
            }

            if (AppSettings.getUserId() == -1)
                return;

            notificationTrigger.setTriggerStrategy(triggerStrategy);
            notificationTrigger.setExitStrategy(curExitStrategy);

            // A record that cannot trigger and has flags of -1 also runs the Delete exit for this
            // id.
            if (!notificationTrigger.canTrigger(id)) {
                if (notificationTrigger.flags == -1)
                    new Delete().onExit(id);
                return;
            }

            boolean shouldPost = true;
            int overlapping_id = -1;
            Notification notification = notificationTrigger.buildNotification(context, id, "AIRE_channel");
            // Posted tags have the form "<type>,<tag>", which the loop below relies on by
            // splitting on the comma and comparing the second part.
            String tag = notificationTrigger.type.toString() + "," + notificationTrigger.tag;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] notifications = manager.getActiveNotifications();

                // A showing tag "A,water" splits into ["A","water"], and if the new record's tag
                // is "water" its id is reused. A tag without a comma throws on index 1; the catch
                // logs it and the scan moves on. A match ends the scan.
                for (StatusBarNotification notif : notifications) {
                    try {
                        if (notif.getTag() != null) {
                            if (notif.getTag().matches("SIX_WDP_.*")) {
                                // a "special" notification is showing, so this one is not posted
                                shouldPost = false;
                            }
                            if (notif.getTag().split(",")[1].equals(notificationTrigger.tag)) {
                                overlapping_id = notif.getId();
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("FM", ex.toString());
                    }
                }
            }

            if (shouldPost) {
                // Reusing the id of the showing notification with the same tag part updates it in
                // place when the whole tag also matches, instead of adding a second one.
                if (overlapping_id == -1) {
                    manager.notify(tag, id, notification);
                } else {
                    manager.notify(tag, overlapping_id, notification);
                }
                // Exit handling and logging run only when the notification was actually posted.
                notificationTrigger.handleExit(id);
                logNotificationFired(notificationTrigger);
            }
        } catch (BadParcelableException e) {
            // Same cancellation as for a missing record, using the id extra straight from the
            // intent, followed by a crash report.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, intent.getIntExtra("notification id", -1), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null)
                alarmManager.cancel(pendingIntent);

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /* --------------------------------------------------------------------------------------
     *
     * Analytics logging methods
     *
     * -------------------------------------------------------------------------------------- */

    private void logNotificationFired(ScheduledNotification triggeredNotification) {
        // A null bundle means nothing to log, so no event is sent.
        Bundle bundle = triggeredNotification.toBundle();
        if (bundle == null)
            return;
        AnalyticsLogger.logEventWithBundle("notification_fired", bundle);
    }

}
