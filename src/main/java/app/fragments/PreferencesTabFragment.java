/*
 * Builds the preferences screen. It reads the user's stored answers for wake time (question 21)
 * and bed time (question 22), shows them as formatted times, and lets the user change them through
 * time pickers that save the choice back as seconds since midnight. One calendar field carries the
 * last chosen time between the two pickers. Rows for goals, reminders and theme open other
 * fragments or a dialog on the parent MainActivity. A switch stores whether trends is the start
 * page, both in default shared preferences and as user preference 32.
 */
package app.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

import app.charts.AnalyticsLogger;
import app.database.AnswerTable;
import app.database.UserPrefRepository;
import app.dialogs.ThemeChangeDialog;

/**
 * Fragment of user settings that houses wake and bed time, daily goals, reminders, theme settings
 * and the trends start page switch
 */
public class PreferencesTabFragment extends Fragment {

    /**
     * Set to the current time in onCreateView and replaced by each time pick. Both pickers read
     * and write it, so a picker opens at whatever time was last chosen in either one, always on
     * the date held when the view was created. It is null until onCreateView runs.
     */
    private Calendar calendar;
    /**
     * First resets the switch and the stored flag to false, then sets both, plus user preference
     * 32 as "t" or "f", to match isChecked. buttonView is not read.
     */
    private static void onTrendsDefaultChanged(SwitchCompat startupTrendsSwitch, SharedPreferences preferences, CompoundButton buttonView, boolean isChecked) {
        startupTrendsSwitch.setChecked(false);

        preferences.edit().putBoolean("set the default homepage to trends", false).apply();
        if (isChecked) {
            startupTrendsSwitch.setChecked(true);
            AppSettings.setUserPref(32, "t");
            preferences.edit().putBoolean("set the default homepage to trends", true).apply();
        } else {
            startupTrendsSwitch.setChecked(false);
            AppSettings.setUserPref(32, "f");
            preferences.edit().putBoolean("set the default homepage to trends", false).apply();
        }
    }


    /**
     * Used when an answer already exists. Updates the stored answer identified by the user and its
     * original answered_on time, keeping that timestamp in the new Answer, then uploads updated
     * answers.
     */
    private void saveAnswerOnline(int question_id, String answer, long answered_on) {
        AnswerTable answerTable = new AnswerTable();
        answerTable.updateAnswer(AppSettings.getUserId(), answered_on, new Answer(question_id, AppSettings.getUserId(), answered_on, answer));
        answerTable.uploadUpdatedAnswers();
    }
    /**
     * Used when no answer existed. Inserts a new answer stamped with the current time, then calls
     * uploadAnswersQuietly.
     */
    private void saveAnswerOffline(int question_id, String answer) {
        long answered_on = System.currentTimeMillis();
        AnswerTable answerTable = new AnswerTable();
        answerTable.insertAnswer(new Answer(question_id, AppSettings.getUserId(), answered_on, answer), false);
        answerTable.uploadAnswersQuietly();
    }
    /**
     * Called by the wake-time dialog. Keeps the calendar's date, takes the chosen hour and minute,
     * stores the time of day under question 21 and shows it in the field. backup chooses update
     * versus insert; it and answerWakeTime are captured when the listener is built, so every pick
     * in the same view takes the same branch.
     */
    private void onWakeTimeSet(boolean backup, Answer answerWakeTime, EditText timeTextView, TimePicker view, int hour, int min) {
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), hour, min);

        // Stored as a decimal string; onCreateView parses it back and divides by 60 to get minutes
        // of the day.
        int secondsFromMidnight = (int) AppUtils.getSecondsFromMidnight(calendar.getTimeInMillis());
        if (backup) {
            // answerWakeTime is non-null here because backup is true only when an answer for
            // question 21 was found.
            saveAnswerOnline(21, String.valueOf(secondsFromMidnight), answerWakeTime.answered_on);
        } else {
            saveAnswerOffline(21, String.valueOf(secondsFromMidnight));
        }
        timeTextView.setText(AppUtils.formatTime(calendar.getTimeInMillis()));
    }

    private void showWakeTimePicker(final MainActivity parentActivity, boolean backup, Answer answerWakeTime, EditText timeTextView, boolean is24Hour, View v) {
        // The dialog opens at the hour and minute held in the shared calendar, in 24-hour mode
        // when the device clock uses it.
        TimePickerDialog timePickerDialog = new TimePickerDialog(parentActivity, (view, hour, min) -> onWakeTimeSet(backup, answerWakeTime, timeTextView, view, hour, min),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_wake_time");
    }

    /**
     * Same flow as onWakeTimeSet, but for question 22, the bed time.
     */
    private void onSleepTimeSet(boolean backup, Answer answerSleepTime, EditText timeTextView, TimePicker view, int hour, int min) {
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), hour, min);

        int secondsFromMidnight = (int) AppUtils.getSecondsFromMidnight(calendar.getTimeInMillis());
        if (backup) {
            saveAnswerOnline(22, String.valueOf(secondsFromMidnight), answerSleepTime.answered_on);
        } else {
            saveAnswerOffline(22, String.valueOf(secondsFromMidnight));
        }
        timeTextView.setText(AppUtils.formatTime(calendar.getTimeInMillis()));
    }

    /**
     * Mirrors showWakeTimePicker but takes the dialog context from requireContext() instead of the
     * activity.
     */
    private void showSleepTimePicker(boolean backup, Answer answerSleepTime, EditText timeTextView, boolean is24Hour, View v) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(requireContext(), (view, hour, min) -> onSleepTimeSet(backup, answerSleepTime, timeTextView, view, hour, min),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_sleep_time");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences_tab, container, false);

        final MainActivity parentActivity = (MainActivity) getActivity();

        final Context context = getContext();
        // Both lookups are checked before any wiring. On failure the exception is recorded and the
        // inflated layout is returned with no listeners or values set.
        if (context == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get the context associated with ReminderFragment"));
            return view;
        }
        if (parentActivity == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get MainActivity from the ReminderFragment."));
            return view;
        }

        final ImageView backButton = view.findViewById(R.id.back_arrow);
        final TextView headingNameText = view.findViewById(R.id.heading_name);
        headingNameText.setText(R.string.settings_preferences);
        backButton.setOnClickListener(v -> goBack(parentActivity, v));
        EditText editTextBedTime = view.findViewById(R.id.et_bed_time);
        EditText editTextWakeUpTime = view.findViewById(R.id.et_wakeup_time);
        RelativeLayout rlDailyGoals = view.findViewById(R.id.rlDailyGoals);
        RelativeLayout rlNotifications = view.findViewById(R.id.rlNotifications);
        RelativeLayout rlTheme = view.findViewById(R.id.rlTheme);
        SwitchCompat startupTrendsSwitch = view.findViewById(R.id.switchTrendsDefault);

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());


        // Applied before the change listener is attached below, so it does not run
        // onTrendsDefaultChanged or write preferences.
        startupTrendsSwitch.setChecked(preferences.getBoolean("set the default homepage to trends", false));

        // Must be set before either picker can open, since both read it.
        calendar = Calendar.getInstance();
        boolean is24Hour = DateFormat.is24HourFormat(getContext());

        AnswerTable answerTable = new AnswerTable();
        UserPrefRepository userPrefRepository = new UserPrefRepository();
        // Answers keyed by question id; only ids 21 and 22 are read here.
        LinkedHashMap<Integer, Answer> mapAnswersByQuestion = answerTable.getAnswersByUser(AppSettings.getUserId());
        userPrefRepository.getPrefsByUser(AppSettings.getUserId());
        // Getting wake time to be captured from the db

        boolean isWakeTimeBackup = false;
        String wakeTimeNotSet = getString(R.string.user_settings_time_not_set);
        Answer answerWakeTime = null;

        if (mapAnswersByQuestion.containsKey(21)) {
            String wtimeAnswer = mapAnswersByQuestion.get(21).answer;
            answerWakeTime = mapAnswersByQuestion.get(21);
            // A stored answer " 27000 " is trimmed, parsed to 27000, divided by 60 to 450 minutes
            // of the day and formatted. A null or non-numeric answer makes parseInt throw
            // NumberFormatException.
            editTextWakeUpTime.setText(AppUtils.formatMinutesOfDay(Integer.parseInt(wtimeAnswer != null ? wtimeAnswer.trim() : wtimeAnswer) / 60));
            // Makes later picks update this answer instead of inserting a new one.
            isWakeTimeBackup = true;
        } else {
            // Setting text to not set
            editTextWakeUpTime.setText(wakeTimeNotSet);
        }
        boolean isBedTimeBackup = false;
        String bedTimeNotSet = getString(R.string.user_settings_time_not_set);
        Answer answerBedTime = null;
        if (mapAnswersByQuestion.containsKey(22)) {
            String btimeAnswer = mapAnswersByQuestion.get(22).answer;
            answerBedTime = mapAnswersByQuestion.get(22);
            editTextBedTime.setText(AppUtils.formatMinutesOfDay(Integer.parseInt(btimeAnswer != null ? btimeAnswer.trim() : btimeAnswer) / 60));
            isBedTimeBackup = true;
        } else {
            // Setting text to not set
            editTextBedTime.setText(bedTimeNotSet);
        }

        // Time pickers for the wake and bed time
        editTextWakeUpTime.setOnClickListener(new ReminderTimeClickListener(this, parentActivity, isWakeTimeBackup, answerWakeTime, editTextWakeUpTime, is24Hour));
        // Copied into effectively final locals because isBedTimeBackup and answerBedTime are
        // reassigned above, and the lambda cannot capture them otherwise.
        boolean finalIsBedTimeBackup = isBedTimeBackup;
        Answer finalAnswerBedTime = answerBedTime;
        editTextBedTime.setOnClickListener(v -> showSleepTimePicker(finalIsBedTimeBackup, finalAnswerBedTime, editTextBedTime, is24Hour, v));
        // Hides the daily goals row only for the offline version with this one organization name;
        // its click listener is still attached below.
        boolean isUsingOfflineVersionWithSubstituteDailyGoal = AppSettings.isOfflineVersion() && AppSettings.getOrganizationName().equals("Example Partner Clinic");
        if (isUsingOfflineVersionWithSubstituteDailyGoal) {
            rlDailyGoals.setVisibility(View.GONE);
        }
        rlDailyGoals.setOnClickListener(v -> openGoals(parentActivity, v));
        rlNotifications.setOnClickListener(v -> openReminders(parentActivity, v));
        rlTheme.setOnClickListener(v -> openThemeSettings(parentActivity, v));
        // The lambda passes the switch and preferences captured here; buttonView is forwarded but
        // not read.
        startupTrendsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTrendsDefaultChanged(startupTrendsSwitch, preferences, buttonView, isChecked));
        return view;
    }

    /**
     * Click handler of the back arrow ImageView.
     *
     * @param view The View that handles the onClick event.
     */
    private static void goBack(final MainActivity activity, final View view) {
        activity.onBackPressed();
    }


    private static void openReminders(final MainActivity activity, final View view) {
        // Pushes ReminderTabFragment, using its class name as the tag.
        activity.showFragment(new ReminderTabFragment(), "ReminderTabFragment", true);
    }


    private static void openGoals(final MainActivity activity, final View view) {
        // Logs the goal-row press before showing GoalsFragment.
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_goal");
        activity.showFragment(new GoalsFragment(), "GoalsFragment", true);
    }

    private static void openThemeSettings(final MainActivity activity, final View view) {
       // Shows the theme dialog produced by ThemeChangeDialog's companion.
       AppUtils.showDialog(activity, ThemeChangeDialog.Companion.getCreate());
    }

    /**
     * Public static entry point that opens the private wake-time picker of a given fragment
     * instance. That fragment must already have run onCreateView so its calendar is set.
     */
    public static void startWakeTimePicker(PreferencesTabFragment preferencesTabFragment, MainActivity parentActivity, boolean isWakeTimeBackup, Answer answerWakeTime, EditText editTextWakeUpTime, boolean is24Hour, View v) {
        preferencesTabFragment.showWakeTimePicker(parentActivity, isWakeTimeBackup, answerWakeTime, editTextWakeUpTime, is24Hour, v);
    }
}
