/*
 * Adds reminders through Settings and checks the alarms, notifications and uploads they lead to. A
 * reminder's alarms are found by reading the notification id from each scheduled alarm's intent.
 * The ScheduledNotification's flags must then match the reminder's row id, and its type must match
 * too. An alarm is fired by sending its PendingIntent, then reading what the notification manager
 * holds. The sleep test also logs sleep from the notification's tap, then replays a boot broadcast
 * after cancelling every alarm. The medication test sets weekends and a time through the row's
 * spinner and time picker.
 */
package com.prirovo.pressdemo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.database.NotificationAdapter;
import app.database.ReminderAdapter;
import app.fragments.LogMenuSheet;
import app.fragments.ScheduledRemindersFragment;
import app.notification.ScheduledNotification;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.Reminder;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminders: added in Settings' preferences, scheduled with the alarm manager at their time; when one fires its
 * notification shows unless its log was made, a tap opens that log, and a reboot sets the alarms again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReminderTest extends SignedInUserTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's alarm manager, so set alarms can be listed with their trigger
     * times and operations.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The alarms set for the notifications of the reminder the user added last, of this type. */
    private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms(NotificationType type) {
        List<Reminder> reminders = new ReminderAdapter(app, uid).getRemindersForUser(uid);
        // The last reminder in the user's list is taken as the one just added. Its row_id is what
        // a matching notification carries in flags.
        int reminder = reminders.get(reminders.size() - 1).row_id;
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // An alarm whose notification is not found, giving null, is skipped.
            ScheduledNotification n = new NotificationAdapter().getNotification(fired.getIntExtra("notification id", -1));
            if (n != null && n.flags == reminder && n.type == type) out.add(alarm);
        }
        return out;
    }

    private List<Notification> fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Cleared first, so the returned list holds only what this firing posted. An empty list
        // means the reminder stayed silent.
        notifications.cancelAll();
        alarm.operation.send();
        // Lets the work the broadcast posts on the main looper finish before notifications are
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(notifications).getAllNotifications();
    }

    /** Adds a reminder of this type in Settings > Preferences > Notifications; its row. */
    private View addReminder(MainActivity hub, NotificationType type) {
        hub.findViewById(R.id.nav_settings).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame), R.id.flPreferences);
        click(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame), R.id.rlNotifications);
        ScheduledRemindersFragment scheduled = shown(hub.getSupportFragmentManager(), ScheduledRemindersFragment.class);
        click(scheduled, R.id.btn_add_reminder);
        // The new reminder comes after the ones every user starts with.
        RecyclerView rows = scheduled.getView().findViewById(R.id.rv_reminders);
        // The added row is the last adapter position, after the reminders the user started with.
        int added = rows.getAdapter().getItemCount() - 1;
        rows.scrollToPosition(added);
        // Idled after scrolling so the row's holder is bound. findViewHolderForAdapterPosition
        // gives null for an unbound position.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = rows.findViewHolderForAdapterPosition(added).itemView;
        ((Spinner) row.findViewById(R.id.what_picker)).setSelection(Reminder.getTypeOptions().indexOf(Reminder.type_labels.get(type)));
        // Idled so the spinner's selection is handled before the row is returned.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return row;
    }

    @Test
    public void aSleepReminderIsScheduledShownUnlessSleepWasLoggedAndSetAgainAfterAReboot() throws Exception {
        MainActivity hub = startHub();
        addReminder(hub, NotificationType.SLEEP);

        // Every day at 9:00, the next one first.
        List<ShadowAlarmManager.ScheduledAlarm> sleep = reminderAlarms(NotificationType.SLEEP);
        assertEquals(1, sleep.size());
        assertTrue(reminderAlarms(NotificationType.BREATH).isEmpty());
        // Expected trigger: the start of today plus 9 × 3 600 000 ms. If that time is already
        // past, one day of 86 400 000 ms is added. Example: at 14:00 the alarm is due at 9:00
        // tomorrow.
        long nine = AppUtils.startOfDay(System.currentTimeMillis()) + 9 * 3_600_000L;
        if (nine < System.currentTimeMillis()) nine += 86_400_000L;
        assertEquals(nine, sleep.get(0).getTriggerAtMs());
        await("reminder upload", () -> {
            for (com.google.gson.JsonElement row : serverRows("reminders")) {
                com.google.gson.JsonObject r = row.getAsJsonObject();
                // Time is stored as minutes after midnight, so 9 × 60 = 540. The type is compared
                // by its numeric value.
                if (r.get("time").getAsInt() == 540 && r.get("type").getAsInt() == NotificationType.SLEEP.value) return true;
            }
            return false;
        });

        // No sleep logged: the notification shows, and its tap opens the sleep log.
        List<Notification> shown = fire(sleep.get(0));
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.notification_title_log_sleep), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The content intent's saved Intent starts MainActivity, which must then show the
        // LogMenuSheet with the sleep log title.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LogMenuSheet sheet = (LogMenuSheet) opened.getSupportFragmentManager().findFragmentByTag("LogMenuSheet");
        assertTrue(Screens.texts(sheet.getView()).contains(app.getString(R.string.sleep_log_title)));

        // Once sleep is logged the reminder stays silent.
        click(sheet, R.id.log_button);
        assertTrue(fire(sleep.get(0)).isEmpty());

        // Every alarm is cancelled, so the boot broadcast alone has to set the reminder again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // Limited to the app's package, so only its own receivers get the boot broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The restored alarm must have the same trigger time as before.
        assertEquals(nine, reminderAlarms(NotificationType.SLEEP).get(0).getTriggerAtMs());
    }

    @Test
    public void aMedicationReminderAtAPickedTimeOnWeekendsIsSetForSaturdayAndSunday() {
        View row = addReminder(startHub(), NotificationType.MEDICATION);
        Spinner days = row.findViewById(R.id.day_picker);
        // Days are chosen the same way as the type: the index of the weekends label among the day
        // options.
        days.setSelection(Reminder.getDayOptions().indexOf(Reminder.day_labels.get(Reminder.NOTIFY_WEEKENDS)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View time = row.findViewById(R.id.time_edit_text);
        // The time field must be visible and laid out before it is tapped.
        assertTrue(time.isShown() && time.getHeight() > 0);
        time.performClick();
        // The tap opens a TimePickerDialog. updateTime sets 20:30 and the positive button confirms
        // it.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(20, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // One alarm for the next Saturday and one for the next Sunday, each at 20:30.
        List<ShadowAlarmManager.ScheduledAlarm> medication = reminderAlarms(NotificationType.MEDICATION);
        assertEquals(2, medication.size());
        Set<Integer> weekdays = new HashSet<>();
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : medication) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // 20 × 60 + 30 = 1230 minutes after midnight, the same value the upload is checked
            // for.
            assertEquals(20 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
            // Each alarm must fall after now and within seven days, so it is the next occurrence
            // of its weekday.
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 7 * 86_400_000L);
            weekdays.add(at.get(Calendar.DAY_OF_WEEK));
        }
        // The set must be exactly one Saturday and one Sunday. A duplicate weekday would leave the
        // set smaller than the two alarms.
        assertEquals(Set.of(Calendar.SATURDAY, Calendar.SUNDAY), weekdays);
        await("reminder upload", () -> {
            for (com.google.gson.JsonElement r : serverRows("reminders")) {
                if (r.getAsJsonObject().get("time").getAsInt() == 1230 && r.getAsJsonObject().get("day").getAsInt() == Reminder.NOTIFY_WEEKENDS) return true;
            }
            return false;
        });
    }
}
