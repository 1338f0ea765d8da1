/*
 * Lets the user pick a date and time for a food challenge and then records it. Recording removes
 * any existing schedule for the same food, schedules the reminder notifications, stores the
 * scheduled challenge and offers to add a calendar event. Factory puts the challenge and the
 * previous destination into the arguments, and onCreate reads them back. onCreateView wires the
 * date field, which opens the date picker and then the time picker, and the time field, which
 * opens the time picker alone. Both pickers replace the shared calendar field and set the
 * dateSelected and timeSelected flags that submit requires. After submit, the calendar dialog
 * either inserts an event and navigates, or just navigates. Calendar permissions use request codes
 * 2 and 3.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.charts.AnalyticsLogger;
import app.database.DiscoveryNotificationDao;
import app.database.ScheduledChallengeDao;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.ScheduledChallenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.pressdemo.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class ScheduleFodmapFragment extends Fragment {
    /**
     * Single shared instance used by newInstance; Factory's private constructor prevents others.
     */
    public static final Factory FACTORY = new Factory();
    /**
     * Null when the arguments lack "challenge_to_schedule"; onSubmitClick tests for this before
     * saving.
     */
    private Challenge challenge;
    /**
     * Starts at the current time in onCreateView. Each picker then replaces it with a new
     * GregorianCalendar holding the chosen date and time.
     */
    private Calendar calendar;
    /**
     * Maps calendar display name to calendar id, refilled by queryCalendars each time the user
     * confirms adding an event.
     */
    private LinkedHashMap<String, Integer> calendarIdsByName;
    private boolean hasReadCalendarPermission;
    private boolean hasWriteCalendarPermission;
    /**
     * Decides in navigateAfterSchedule whether to open ProgramProgress or simply go back.
     */
    private String previousDestination;
    /**
     * Both flags must be true before submit saves anything. Picking only a date leaves
     * timeSelected false, even though calendar already carries an hour.
     */
    private boolean dateSelected;
    private boolean timeSelected;
    /**
     * Compared against calendar display names to choose which calendar receives the event.
     */
    private String userEmail;

    /**
     * The picker opens at the hour and minute currently held in calendar, in the device's 12- or
     * 24-hour style.
     */
    private final TimePickerDialog createTimePickerDialog(final MainActivity activity, final EditText time_edit_text) {
        final boolean is24HourFormat = DateFormat.is24HourFormat(activity);
        // The picker reports hour in 0 to 23 in either display style, which onTimeSet feeds
        // straight into the calendar.
        final TimePickerDialog.OnTimeSetListener timeSetListener = (timePicker, hour, minute) -> onTimeSet(this, is24HourFormat, time_edit_text, timePicker, hour, minute);
        int currentHour = this.calendar.get(Calendar.HOUR_OF_DAY);
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, timeSetListener, currentHour, this.calendar.get(Calendar.MINUTE), is24HourFormat);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        return timePickerDialog;
    }

    /**
     * Keeps the day from the current calendar and replaces hour and minute. Seconds and
     * milliseconds become zero through this constructor. Example: 5 March 09:15 with 14:30 picked
     * gives 5 March 14:30:00. The text uses the same 12- or 24-hour style as the picker.
     */
    private static final void onTimeSet(ScheduleFodmapFragment fragment, boolean is24HourFormat, EditText time_edit_text, TimePicker view, int hour, int minute) {
        int year = fragment.calendar.get(Calendar.YEAR);
        int month = fragment.calendar.get(Calendar.MONTH);
        Calendar calendar = new GregorianCalendar(year, month, fragment.calendar.get(Calendar.DAY_OF_MONTH), hour, minute);
        fragment.calendar = calendar;
        if (is24HourFormat) {
            time_edit_text.setText(AppUtils.formatTime24Hour(calendar.getTimeInMillis()));
        } else {
            time_edit_text.setText(AppUtils.formatTime12Hour(calendar.getTimeInMillis()));
        }
        fragment.timeSelected = true;
    }

    private static final void showDatePicker(final MainActivity activity, final ScheduleFodmapFragment fragment, final EditText date_edit_text, final EditText final_time_edit_text, View view) {
        DatePickerDialog.OnDateSetListener listener = (datePicker, year, month, dayOfMonth) -> onDateSet(fragment, date_edit_text, activity, final_time_edit_text, datePicker, year, month, dayOfMonth);
        int currentYear = fragment.calendar.get(Calendar.YEAR);
        int currentMonth = fragment.calendar.get(Calendar.MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, listener, currentYear, currentMonth, fragment.calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle(R.string.dialog_select_date);
        // Disables days before today in the picker.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Keeps the current hour and minute and replaces the date. The month is zero-based in both
     * DatePicker and Calendar, so it passes through unchanged. The time picker is then shown at
     * once, so one tap on the date field leads through both choices.
     */
    private static final void onDateSet(ScheduleFodmapFragment fragment, EditText date_edit_text, MainActivity activity, EditText final_time_edit_text, DatePicker view, int year, int month, int dayOfMonth) {
        int hour = fragment.calendar.get(Calendar.HOUR_OF_DAY);
        fragment.calendar = new GregorianCalendar(year, month, dayOfMonth, hour, fragment.calendar.get(Calendar.MINUTE));
        java.text.DateFormat format = java.text.DateFormat.getDateInstance();
        date_edit_text.setText(format.format(fragment.calendar.getTime()));
        fragment.dateSelected = true;
        fragment.createTimePickerDialog(activity, final_time_edit_text).show();
    }

    private static final void onSubmitClick(ScheduleFodmapFragment fragment, MainActivity activity, View rootView, View v) {
        String scheduled_newsfeed_text;
        // Without both picks, only the snackbar at the end is shown asking for a date and time.
        if (fragment.dateSelected && fragment.timeSelected) {
            // Shows a toast and leaves the screen without saving anything.
            if (fragment.challenge == null) {
                Toast.makeText(activity, R.string.snackbar_schedule_problem, Toast.LENGTH_LONG).show();
                activity.navigateBack();
                return;
            }
            AnalyticsLogger.logEvent("scheduled_challenge");
            ScheduledChallengeDao challengeDao = new ScheduledChallengeDao();
            boolean replace =  false;
            // Deletes every stored challenge of this user with the same food id and dismisses its
            // notification, so at most one schedule per food remains. Any deletion switches the
            // message to the reschedule text.
            for (ScheduledChallenge scheduledChallenge : challengeDao.getChallengesForUser(AppSettings.getUserId())) {
                if (scheduledChallenge.food_id == fragment.challenge.food_id) {
                    challengeDao.deleteByNotificationId(scheduledChallenge.notification_id);
                    ScheduledNotification.dismiss(activity, scheduledChallenge.notification_id);
                    replace = true;
                }
            }

            if (replace) {
                scheduled_newsfeed_text = fragment.getString(R.string.snackbar_schedule_reschedule);
            } else {
                scheduled_newsfeed_text = fragment.getString(R.string.snackbar_schedule_schedule);
            }
            long testTimeInMs = fragment.calendar.getTimeInMillis();
            // Preparation starts 18 hours before the test
            long prepTimeInMs = fragment.calendar.getTimeInMillis() + -64800000;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Resets the preparation flag and records the challenge label before the notifications
            // for it are scheduled.
            prefs.edit().putBoolean("digestive assistant challenge preparation", false).apply();
            prefs.edit().putString("name_of_current_challenge", fragment.challenge.label).apply();

            // The id returned for the saved group of notification ids is stored with the scheduled
            // challenge.
            int notificationGroupId = fragment.scheduleNotifications(testTimeInMs, prepTimeInMs, prefs, fragment.challenge);
            // Inserted after scheduling because the stored challenge carries the notification
            // group id.
            challengeDao.insert(fragment.challenge.toScheduledChallenge(testTimeInMs, notificationGroupId));

            Snackbar scheduleBar = Snackbar.make(rootView, scheduled_newsfeed_text, Snackbar.LENGTH_LONG);
            // The snackbar action opens the challenges tab.
            scheduleBar.setAction(R.string.snackbar_schedule_view, actionView -> openChallengeTab(activity, actionView));
            scheduleBar.show();
            // The screen stays until the user answers. Yes goes to onAddToCalendarConfirmed with
            // the test time, and No only navigates away.
            new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.challenge_google_calendar).setMessage(fragment.getString(R.string.challenge_add_to_google, fragment.challenge.label)).setPositiveButton(R.string.action_yes, (dialog, which) -> onAddToCalendarConfirmed(fragment, testTimeInMs, dialog, which)).setNegativeButton(R.string.action_no, (dialog, which) -> onAddToCalendarDeclined(fragment, dialog, which)).show();
            return;
        }
        Snackbar.make(activity.findViewById(R.id.content_frame), R.string.snackbar_schedule_date_time, Snackbar.LENGTH_LONG).show();
    }

    private static final void openChallengeTab(MainActivity activity, View v) {
        ChallengesFragment fragment = new ChallengesFragment();
        activity.showFragment(fragment, "ChallengeTabFragment", true);
    }

    /**
     * Without write permission, this only runs the permission check, which may show the rationale
     * dialog. It then neither inserts an event nor navigates.
     */
    private static final void onAddToCalendarConfirmed(ScheduleFodmapFragment fragment, long testTimeInMs, DialogInterface dialog, int which) {
        if (!fragment.hasWriteCalendarPermission) {
            fragment.checkWriteCalendarPermission();
        } else {
            MainActivity main = (MainActivity) fragment.getActivity();
            fragment.userEmail = main.getUserEmail();
            fragment.calendarIdsByName = fragment.queryCalendars(fragment.getActivity());
            // An event is added only when some calendar's display name equals the user's email.
            // Navigation follows in either case.
            if (fragment.calendarIdsByName.containsKey(fragment.userEmail)) {
                Integer calendarId = fragment.calendarIdsByName.get(fragment.userEmail);
                fragment.insertCalendarEvent(fragment.challenge, testTimeInMs, calendarId.intValue());
            }
            fragment.navigateAfterSchedule();
        }
    }

    /**
     * Codes 2 and 3 must match the branches in onRequestPermissionsResult.
     */
    @TargetApi(23)
    private final void requestWriteCalendarPermission() {
        requestPermissions(new String[]{"android.permission.WRITE_CALENDAR"}, 2);
    }

    @TargetApi(23)
    private final void requestReadCalendarPermission() {
        requestPermissions(new String[]{"android.permission.READ_CALENDAR"}, 3);
    }

    /**
     * Coming from the digestive profile starts a new MainActivity with "frag to load" set to
     * "ProgramProgress". Otherwise it pops back to the previous screen.
     */
    private final void navigateAfterSchedule() {
        MainActivity activity = (MainActivity) getActivity();
        if (isFromDigestiveProfile()) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("frag to load", "ProgramProgress");
            startActivity(intent);
            return;
        }
        activity.navigateBack();
    }

    /**
     * Sets title, image and button tint from the challenge's food id. For -6 the challenge's own
     * label is used and the image is hidden.
     */
    private final void setupChallengeView(View view) {
        int color;
        ImageView challengeImage = (ImageView) view.findViewById(R.id.fodmap_challenge_image);
        TextView challengeTitle = (TextView) view.findViewById(R.id.fodmap_challenge_title);
        AppCompatButton submitButton = (AppCompatButton) view.findViewById(R.id.fodmap_setup_submit_button);
        switch (this.challenge.food_id) {
            case -9:
                challengeTitle.setText("Lactose");
                challengeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_lactose_revised));
                color = R.color.lactose;
                break;
            case -7:
                challengeTitle.setText("Inulin");
                challengeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_inulin_revised));
                color = R.color.inulin;
                break;
            case -10:
                challengeTitle.setText("Fructose");
                challengeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_fructose_revised));
                color = R.color.fructose;
                break;
            case -8:
                challengeTitle.setText("Sorbitol");
                challengeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_sorbitol_revised));
                color = R.color.sorbitol;
                break;
            case -6:
                challengeTitle.setText(this.challenge.label);
                challengeImage.setVisibility(View.GONE);
                color = R.color.colorPrimaryDay;
                break;
            default:
                color = 0;
                break;
        }
        // Applies the color resource chosen in the switch above as the submit button's tint.
        submitButton.setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(color, null));
    }

    private final void checkWriteCalendarPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_CALENDAR");
        // Any result other than denied counts as granted.
        if (permissionCheck != PackageManager.PERMISSION_DENIED) {
            this.hasWriteCalendarPermission = true;
            return;
        }
        this.hasWriteCalendarPermission = false;
        // The dialog's single OK button is what triggers the system permission request.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_permission_required_title).setMessage(R.string.dialog_calendar_permission_text).setNeutralButton(android.R.string.ok, (dialog, which) -> onPermissionRationaleConfirmed(this, dialog, which)).show();
    }

    private final boolean isFromDigestiveProfile() {
        String destination = this.previousDestination;
        // A null destination counts as not coming from the digestive profile.
        if (destination != null) {
            return destination.equals("DigestiveProfile");
        }
        return false;
    }

    /**
     * Schedules the preparation reminder, the challenge reminders from AppUtils, and the
     * test-time reminder. Returns the id under which all their ids are saved together.
     */
    private final int scheduleNotifications(long testTimeInMs, long prepTimeInMs, SharedPreferences prefs, Challenge challenge) {
        NotificationType notificationType = NotificationType.FODMAP_TEST;
        String title = "Time to prepare for your Food Challenge";
        String msg = "Press for Low FODMAP meal ideas";
        String content = "MainActivity";
        long delay = TimeUnit.MINUTES.toMillis(30L);
        // First reminder, at the preparation time, opening MainActivity.
        ScheduledNotification notification = NotificationFactory.createSimple(
                NotificationType.FODMAP_TEST,
                title,
                msg,
                content,
                delay,
                prepTimeInMs
        );
        title = getString(R.string.notification_title_challenge);
        msg = getString(R.string.notification_text_challenge);
        content = "PrepChecklistFragment";
        delay = TimeUnit.MINUTES.toMillis(30L);
        // Second reminder, at the test time, opening PrepChecklistFragment.
        ScheduledNotification notification2 = NotificationFactory.createSimple(
                notificationType,
                title,
                msg,
                content,
                delay,
                testTimeInMs
        );
        // Trigger and exit strategies are set before schedule is called on each notification.
        notification.setTriggerStrategy(new AlwaysTrigger());
        notification.setExitStrategy(new Delete());


        // The preparation notification's id is passed on to AppUtils and also added last to the
        // saved list.
        int notifId1 = notification.schedule(requireActivity());
        // The result is copied into an ArrayList so more ids can be appended. The saved order is
        // the AppUtils ids, then the test-time id, then the preparation id.
        List<Integer> notifIds = new ArrayList(AppUtils.scheduleChallengeNotifications(requireActivity(), testTimeInMs, prefs, challenge, notifId1));
        notification2.setTriggerStrategy(new AlwaysTrigger());
        notification2.setExitStrategy(new Delete());

        notifIds.add(notification2.schedule(requireActivity()));
        notifIds.add(notifId1);
        // The id returned for the saved list is what onSubmitClick stores with the scheduled
        // challenge.
        return new DiscoveryNotificationDao().saveNotifications(notifIds);
    }

    /**
     * Reads the _id and display name of every calendar from the calendar provider. If two
     * calendars share a display name, the later id replaces the earlier one. No rows yield an
     * empty map.
     */
    private final LinkedHashMap<String, Integer> queryCalendars(Context context) {
        Integer calendarId;
        String[] projection = {"_id", "calendar_displayName"};
        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        LinkedHashMap<String, Integer> myCalendar = new LinkedHashMap<>();
        Cursor managedCursor = context.getContentResolver().query(calendars, projection, null, null, null);
        if (managedCursor.moveToFirst()) {
            int nameCol = managedCursor.getColumnIndex(projection[1]);
            int idCol = managedCursor.getColumnIndex(projection[0]);
            do {
                String name = managedCursor.getString(nameCol);
                String id = managedCursor.getString(idCol);
                // The provider returns the id as text here, so it is parsed to an int.
                calendarId = Integer.valueOf(Integer.parseInt(id));
                myCalendar.put(name, calendarId);
            } while (managedCursor.moveToNext());
            managedCursor.close();
        }
        return myCalendar;
    }

    /**
     * Builds an event named after the challenge label, such as "<label> test". It is checked for
     * write permission again right before inserting, and a denied check returns without inserting.
     */
    private final void insertCalendarEvent(Challenge challenge, long testTimeInMs, int calendarID) {
        String takeTest = challenge.label + " test";
        Context activity = getActivity();
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("dtstart", Long.valueOf(testTimeInMs));
        // The event lasts three hours
        values.put("dtend", Long.valueOf(10800000 + testTimeInMs));
        values.put("title", takeTest);
        values.put("description", takeTest);
        values.put("calendar_id", Integer.valueOf(calendarID));
        values.put("eventTimezone", TimeZone.getDefault().getDisplayName());
        int access = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_CALENDAR");
        if (access == PackageManager.PERMISSION_DENIED) {
            return;
        }
        cr.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys read here are the ones Factory.create writes.
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            this.challenge = arguments.getParcelable("challenge_to_schedule");
            this.previousDestination = getArguments().getString("Previous destination");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsLogger.logEvent("viewed_schedule_challenge_screen");

        View root = inflater.inflate(R.layout.fragment_schedule_fodmap_test, container, false);
        MainActivity activity = (MainActivity) getActivity();
        // Records the current write permission, so the first confirmation can skip the permission
        // check when it is already granted.
        int access = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_CALENDAR");
        this.hasWriteCalendarPermission = access == PackageManager.PERMISSION_GRANTED;
        setupChallengeView(root);
        // The pickers open at this time until the user changes it.
        this.calendar = Calendar.getInstance();
        final EditText date_edit_text = (EditText) root.findViewById(R.id.fodmap_setup_date);
        final EditText final_time_edit_text = (EditText) root.findViewById(R.id.fodmap_setup_time);
        date_edit_text.setOnClickListener(v -> showDatePicker(activity, this, date_edit_text, final_time_edit_text, v));
        final_time_edit_text.setOnClickListener(v -> onTimeClick(this, activity, final_time_edit_text, v));
        ((Button) root.findViewById(R.id.fodmap_setup_submit_button)).setOnClickListener(v -> onSubmitClick(this, activity, root, v));
        return root;
    }

    // Request code 2: write calendar permission, 3: read calendar permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For code 2, a grant sets the write flag and then requests read permission. For code 3, a
        // grant sets the read flag. An empty result, as from a cancelled request, leaves the flags
        // unchanged, and other codes are ignored.
        if (requestCode != 2) {
            if (requestCode == 3 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("FM", "♦ Read Calendar permission granted");
                this.hasReadCalendarPermission = true;
                return;
            }
            return;
        }
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("FM", "♦ Write Calendar permission granted");
            this.hasWriteCalendarPermission = true;
            requestReadCalendarPermission();
        }
        // Reads the same grant result as the check above.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("FM", "♦ Read Calendar permission granted");
            this.hasReadCalendarPermission = true;
        }
    }

    /**
     * Opens only the time picker; the date stays whatever calendar already holds.
     */
    private static final void onTimeClick(ScheduleFodmapFragment fragment, MainActivity activity, EditText final_time_edit_text, View v) {
        TimePickerDialog timePickerDialog = fragment.createTimePickerDialog(activity, final_time_edit_text);
        timePickerDialog.show();
    }

    private static final void onAddToCalendarDeclined(ScheduleFodmapFragment fragment, DialogInterface dialog, int which) {
        fragment.navigateAfterSchedule();
    }

    private static final void onPermissionRationaleConfirmed(ScheduleFodmapFragment fragment, DialogInterface dialog, int which) {
        fragment.requestWriteCalendarPermission();
    }

    public static final class Factory {
        private Factory() {
        }

        public final ScheduleFodmapFragment create(Challenge challenge, String previousDestination) {
            ScheduleFodmapFragment fragment = new ScheduleFodmapFragment();
            Bundle args = new Bundle();
            args.putParcelable("challenge_to_schedule", challenge);
            // A null destination is not stored, so onCreate reads back null for it.
            if (previousDestination != null) {
                args.putString("Previous destination", previousDestination);
            }
            fragment.setArguments(args);
            return fragment;
        }

        // Uses null as previous destination when bit 2 of the mask is set
        public static ScheduleFodmapFragment createWithDefaults(Factory factory, Challenge challenge, String previousDestination, int mask, Object marker) {
            // Example: a mask of 2 or 3 has the 2 bit set and clears the destination, while a mask
            // of 1 keeps it.
            if ((mask & 2) != 0) {
                previousDestination = null;
            }
            return factory.create(challenge, previousDestination);
        }
    }

    /**
     * Delegates to the shared FACTORY, so both entry points build identical arguments.
     */
    public static final ScheduleFodmapFragment newInstance(Challenge challenge, String previousDestination) {
        return FACTORY.create(challenge, previousDestination);
    }
}
