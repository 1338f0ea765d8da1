/*
 * Lets the user pick a date and time for a food challenge on one FODMAP type, then schedules its
 * reminders and stores it. onCreate reads the type id from the arguments and builds a custom
 * challenge for it. onCreateView shows the type's name and icon and links the date and time fields
 * to pickers. The calendar field collects the chosen date and time, and two flags record which
 * parts were picked. Picking a date opens the time picker straight away. onConfirm needs both
 * flags; it writes preferences, schedules notifications, saves the challenge with the returned id,
 * then opens the program progress screen and finishes the host activity.
 */
package app.breath;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.challenge.ChallengeHelper;
import app.charts.AnalyticsLogger;
import app.charts.FodmapUiUtilsKt;
import app.database.DiscoveryNotificationDao;
import app.database.ScheduledChallengeDao;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScheduleChallengeFragment extends BaseFragment {
   /**
    * Set to now in onCreateView; each picker callback replaces it with a new calendar.
    */
   private Calendar calendar;
   /**
    * 0 when there are no arguments or newInstance received null.
    */
   private int fodmapId;
   private boolean dateSelected;
   private boolean timeSelected;
   /**
    * Stays null when the fragment has no arguments; onConfirm then shows the problem toast instead
    * of saving.
    */
   private Challenge challenge;
   public static final ScheduleChallengeFragment.Companion companion = new ScheduleChallengeFragment.Companion(null);

   // Schedules the preparation and challenge notifications and stores their ids
   private final int scheduleNotifications(long scheduledOn, long prepScheduledOn, SharedPreferences pref, Challenge challenge) {
      // The preparation notification opens MainActivity while the challenge notification opens the
      // checklist screen. Both get the same 30-minute value.
      ScheduledNotification prepNotification = NotificationFactory.createSimple(NotificationType.FODMAP_TEST, "Time to prepare for your Food Challenge", "Press for Low FODMAP meal ideas", "MainActivity", TimeUnit.MINUTES.toMillis(30L), prepScheduledOn);
      ScheduledNotification notification = NotificationFactory.createSimple(NotificationType.FODMAP_TEST, this.getString(R.string.notification_title_challenge), this.getString(R.string.notification_text_challenge), "PrepChecklistFragment", TimeUnit.MINUTES.toMillis(30L), scheduledOn);
      prepNotification.setTriggerStrategy(new AlwaysTrigger());
      prepNotification.setExitStrategy(new Delete());
      // Scheduled first because its id is passed into AppUtils.scheduleChallengeNotifications
      // below.
      int prepId = prepNotification.schedule(this.requireActivity());
      // Copied into a new list so more ids can be appended.
      List notificationIds = new ArrayList<>(AppUtils.scheduleChallengeNotifications(this.requireActivity(), scheduledOn, pref, challenge, prepId));
      notification.setTriggerStrategy(new AlwaysTrigger());
      notification.setExitStrategy(new Delete());
      notificationIds.add(Integer.valueOf(notification.schedule(this.requireActivity())));
      // The list ends with the helper's ids, then the challenge notification id, then the
      // preparation id.
      notificationIds.add(Integer.valueOf(prepId));
      // The int returned here becomes the notification id stored with the scheduled challenge.
      return new DiscoveryNotificationDao().saveNotifications(notificationIds);
   }

   private final void showDatePicker(final EditText dateEditText, final EditText timeEditText, View v) {
      DatePickerDialog dlg = new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
         @Override
         public final void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
            ScheduleChallengeFragment.this.onDateSet(picker, year, month, dayOfMonth, dateEditText, timeEditText);
         }
      }, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
      dlg.setTitle(R.string.dialog_select_date);
      // Dates before today cannot be chosen.
      dlg.getDatePicker().setMinDate(System.currentTimeMillis());
      dlg.show();
   }

   private final void onDateSet(DatePicker picker, int year, int month, int dayOfMonth, EditText dateEditText, EditText timeEditText) {
      // A new calendar is built, keeping the previously chosen hour and minute. Seconds are reset
      // to zero.
      this.calendar = new GregorianCalendar(year, month, dayOfMonth, this.calendar.get(Calendar.HOUR_OF_DAY), this.calendar.get(Calendar.MINUTE));
      // Shows the date in the default locale's standard date style.
      dateEditText.setText(java.text.DateFormat.getDateInstance().format(this.calendar.getTime()));
      this.dateSelected = true;
      // showTimePicker only builds the dialog, so it must be shown here.
      TimePickerDialog dlg = this.showTimePicker(timeEditText);
      dlg.show();
   }

   private final TimePickerDialog showTimePicker(final EditText timeEditText) {
      // Read once and used for both the dialog's clock and the text format, so they agree.
      final boolean is24hourFormatted = DateFormat.is24HourFormat(this.getActivity());
      TimePickerDialog dlg = new TimePickerDialog(this.getActivity(), new TimePickerDialog.OnTimeSetListener() {
         @Override
         public final void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            // Keeps the current date and replaces only hour and minute. The new calendar has
            // seconds and milliseconds at zero.
            ScheduleChallengeFragment.this.calendar = new GregorianCalendar(ScheduleChallengeFragment.this.calendar.get(Calendar.YEAR), ScheduleChallengeFragment.this.calendar.get(Calendar.MONTH), ScheduleChallengeFragment.this.calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
            if (is24hourFormatted) {
               timeEditText.setText(AppUtils.formatTime24Hour(ScheduleChallengeFragment.this.calendar.getTimeInMillis()));
            } else {
               timeEditText.setText(AppUtils.formatTime12Hour(ScheduleChallengeFragment.this.calendar.getTimeInMillis()));
            }

            // Set only when a time is confirmed; cancelling the dialog leaves the flag unchanged.
            ScheduleChallengeFragment.this.timeSelected = true;
         }
      }, this.calendar.get(Calendar.HOUR_OF_DAY), this.calendar.get(Calendar.MINUTE), is24hourFormatted);
      dlg.setTitle(R.string.dialog_select_time);
      return dlg;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         // getInt returns 0 if the key is missing.
         this.fodmapId = arguments.getInt("ARG_FODMAP");
         this.challenge = ChallengeHelper.INSTANCE.createCustomChallenge(this.fodmapId);
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View v = inflater.inflate(R.layout.item_schedule_challenge, container, false);
      TextView titleView = (TextView)v.findViewById(R.id.fodmap_challenge_title);
      ImageView imageView = (ImageView)v.findViewById(R.id.fodmap_challenge_image);
      final EditText dateEditText = (EditText)v.findViewById(R.id.fodmap_setup_date);
      final EditText timeEditText = (EditText)v.findViewById(R.id.fodmap_setup_time);
      titleView.setText(FodmapUiUtilsKt.typeName(this.fodmapId));
      Resources resources = this.getResources();
      Integer iconRes = FodmapUiUtilsKt.iconForType(this.fodmapId);
      // Throws if the icon helper has no icon for this id, so only types with icons can be shown.
      Intrinsics.checkNotNull(iconRes);
      imageView.setImageDrawable(resources.getDrawable(iconRes.intValue(), null));
      // Must be set before any picker opens, because the pickers and onDateSet read their starting
      // values from it.
      this.calendar = Calendar.getInstance();
      dateEditText.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            ScheduleChallengeFragment.this.showDatePicker(dateEditText, timeEditText, view);
         }
      });
      timeEditText.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Picking only a time leaves the calendar on today and dateSelected false, so
            // confirming still asks for a date.
            ScheduleChallengeFragment.this.showTimePicker(timeEditText).show();
         }
      });
      return v;
   }

   @Override
   public void onConfirm() {
      if (this.dateSelected && this.timeSelected) {
         if (this.challenge == null) {
            Toast.makeText(this.getActivity(), R.string.snackbar_schedule_problem, Toast.LENGTH_LONG).show();
         } else {
            AnalyticsLogger.logEvent("scheduled_challenge");
            ScheduledChallengeDao creator = new ScheduledChallengeDao();
            // The challenge start in epoch milliseconds, used both as its creation date and as the
            // notification time. For example, a challenge at 10:00 gives a preparation reminder at
            // 16:00 the day before.
            long creationDate = this.calendar.getTimeInMillis();
            // Preparation reminder goes off 18 hours before the challenge
            long prepReminderTime = this.calendar.getTimeInMillis() - TimeUnit.HOURS.toMillis(18L);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            // Clears a preparation flag before the new challenge is scheduled; the label is saved
            // so other screens can read it.
            pref.edit().putBoolean("digestive assistant challenge preparation", false).apply();
            pref.edit().putString("name_of_current_challenge", this.challenge.label).apply();
            // Must run before the insert, since its returned id is stored with the scheduled
            // challenge.
            int nid = this.scheduleNotifications(creationDate, prepReminderTime, pref, this.challenge);
            creator.insert(this.challenge.toScheduledChallenge(creationDate, nid));
         }
         // BaseFragment's onConfirm does nothing.
         super.onConfirm();
         // Reached whenever date and time were both picked, whether or not a challenge was saved.
         Intent intent = new Intent(this.getActivity(), MainActivity.class);
         intent.putExtra("frag to load", "ProgramProgress");
         this.startActivity(intent);
         Activity activity = this.getActivity();
         if (activity != null) {
            // getActivity can be null once the fragment is detached, hence the check.
            activity.finish();
         }
      } else {
         // Nothing is saved until both a date and a time have been picked.
         Toast.makeText(this.getActivity(), R.string.snackbar_schedule_date_time, Toast.LENGTH_LONG).show();
      }

   }

   public static final class Companion {
      /**
       * A null id is stored as 0.
       */
      public final ScheduleChallengeFragment newInstance(Integer fodmapId) {
         ScheduleChallengeFragment fragment = new ScheduleChallengeFragment();
         Bundle args = new Bundle();
         args.putInt("ARG_FODMAP", fodmapId == null ? 0 : fodmapId.intValue());
         fragment.setArguments(args);
         return fragment;
      }

      private Companion() {
      }

      /**
       * Lets the static field create the companion; the marker argument is ignored.
       */
      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
