/*
 * Shows a list of symptom levels for one date and time and saves them as symptom log entries,
 * either as new entries or as updates to a group of existing entries. The factory methods put a
 * day offset, a previous destination, a return flag or a logged-on timestamp into the arguments.
 * onCreate reads these arguments and switches to edit mode when entries exist near the given
 * timestamp. onCreateView then fills logCalendar and the list adapter, wires the date picker and
 * the save button, and runs the walkthrough steps. saveSymptomLog writes the entries from that
 * shared state and then sends the user to a challenge dialog, the goals screen, the protection
 * guidelines, the callback or the daily card.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.challenge.ChallengeHelper;
import app.charts.AnalyticsLogger;
import app.database.SymptomLogCallback;
import app.database.SymptomLogDao;
import app.database.SymptomLogUpdater;
import app.dialogs.ConfirmDialogProvider;
import app.dialogs.MixingGuideDialog;
import app.notification.NotificationScheduler;
import app.ui.adapters.SymptomAdapter;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry;
import com.prirovo.pressdemo.DataTypes.SymptomLogFullEntry;
import com.prirovo.pressdemo.LogTutorials.TutorialOutroActivity;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SymptomLogFragment extends Fragment {
    /**
     * Built with -1 in onCreateView; supplies the default symptoms, the symptoms to show, and the
     * values already logged, which prefill each row.
     */
    private app.database.SymptomAdapter symptomSession;
    private RecyclerView symptomList;
    /**
     * Time the log is stored under. It is created in onCreateView, shifted by daysOffset or set to
     * the existing entry's time, replaced by the pickers, and read by saveSymptomLog.
     */
    private Calendar logCalendar;
    /**
     * Set in onCreate only when the range query finds entries. It sends the save through
     * SymptomLogUpdater, skips the challenge branch and hides the custom-symptom button.
     */
    private boolean editingExisting = false;
    private int daysOffset = 0;
    private String prevDestination = "";
    private Boolean returnToDailyCard= false;
    private boolean dateChanged = false;
    private boolean timeChanged = false;
    // keep track of existing entries
    private List<SymptomLogFullEntry> existingEntries = new ArrayList<>();
    /**
     * Cleared in edit mode and in challenge mode; read once in onCreateView to show or hide the
     * custom-symptom link.
     */
    boolean showCustomButton = true;
    SymptomAdapter adapter;
    /**
     * Only the factory methods set this, not the arguments. When it is non-null, saving calls
     * onFinished instead of MainActivity.returnToDailyCard, and the parent sheet is dismissed.
     */
    private SymptomLogCallback callback = null;


    /**
     * The argument keys must match the literal keys read back in onCreate.
     */
    public static SymptomLogFragment newInstance(int daysOffset, String prevDestination, boolean returnToDailyCard) {
        SymptomLogFragment fragment = new SymptomLogFragment();
        Bundle args = new Bundle();
        args.putInt("days offset", daysOffset);
        args.putString("prev destination", prevDestination);
        args.putBoolean("return to daily card", returnToDailyCard);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a fragment that reports completion through the callback
     * instead of returning to the main screen
     * @param daysOffset amount of days +/- from today, if applicable
     * @return fragment
     */
    public static SymptomLogFragment newInstanceWithCallback(int daysOffset, SymptomLogCallback callback) {
        SymptomLogFragment fragment = new SymptomLogFragment();
        Bundle args = new Bundle();
        args.putInt("days offset", daysOffset);
        // No previous destination is stored here, so onCreate reads null and falls back to an
        // empty string.
        args.putBoolean("return to daily card", true);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    /**
     * Stores only the timestamp, so daysOffset stays 0 and prevDestination becomes empty. A
     * timestamp of 0 is treated by onCreate as having no entry to edit.
     */
    public static SymptomLogFragment newInstanceForSymptom(long symptomLoggedOn, SymptomLogCallback callback) {
        SymptomLogFragment fragment = new SymptomLogFragment();
        Bundle args = new Bundle();
        args.putLong("symptom_logged_on", symptomLoggedOn);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    /**
     * The picker starts at logCalendar's hour and minute. The 24-hour flag is read once here and
     * passed to onTimeSet, which uses it to choose the button text format.
     */
    private TimePickerDialog createTimePicker(Button datetimeButton) {
        final boolean is24h = DateFormat.is24HourFormat(getContext());
        final TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), (timePicker, hourOfDay, minute) -> onTimeSet(is24h, datetimeButton, timePicker, hourOfDay, minute), logCalendar.get(Calendar.HOUR_OF_DAY), logCalendar.get(Calendar.MINUTE), is24h);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        return timePickerDialog;
    }

    /**
     * Returns early once state is saved, because DialogFragment.show commits a transaction, and
     * committing after state is saved throws. Flag 0 pops the entries above "root fragment" but
     * keeps that entry. ConfirmDialogProvider is a shared instance, so it is shown only when it is
     * not already added.
     */
    private void showDialog() {
        FragmentManager fm = (getActivity()).getSupportFragmentManager();
        if (fm.isStateSaved())
            return;

        fm.popBackStack("root fragment", 0);
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);

        if (!(ConfirmDialogProvider.getInstance().isAdded())) {
            ConfirmDialogProvider.getInstance().show(ft, "dialog");
        }
    }

    /**
     * Returns true only on the first call for this preference and writes false as a side effect,
     * so a second call returns false.
     */
    private boolean isFirstTime() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean firstTime = sharedPref.getBoolean("symptom log 1st time", true);
        if (firstTime) {
            sharedPref.edit().putBoolean("symptom log 1st time", false).apply();
        }
        return firstTime;
    }


    /**
     * Example: 14:05 gives "14:05" in 24-hour mode and "2:05 PM" otherwise. Locale.US keeps the
     * digits and the AM/PM marker in that fixed form.
     */
    private String formatTime(Calendar logCalendar) {

        final boolean is24h = DateFormat.is24HourFormat(getContext());

        SimpleDateFormat sdf = is24h
                ? new SimpleDateFormat("HH:mm", Locale.US)
                : new SimpleDateFormat("h:mm aa", Locale.US);

        return sdf.format(logCalendar.getTime());
    }


    /**
     * Keeps the year, month and day and replaces the hour and minute. The GregorianCalendar
     * constructor leaves seconds and milliseconds at zero.
     */
    private void onTimeSet(boolean is24h, Button datetimeButton, TimePicker view, int hourOfDay, int minute) {
        logCalendar = new GregorianCalendar(
                logCalendar.get(Calendar.YEAR),
                logCalendar.get(Calendar.MONTH),
                logCalendar.get(Calendar.DAY_OF_MONTH),
                hourOfDay,
                minute);

        if(is24h) {
            // The button reads as the weekday name in the device locale plus the time, for example
            // "Monday at 14:05".
            String text24H = logCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())+" at "+ AppUtils.formatTime24Hour(logCalendar.getTimeInMillis());
            datetimeButton.setText(text24H);
        }else{
            String text12H = logCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())+" at "+ AppUtils.formatTime12Hour(logCalendar.getTimeInMillis());
            datetimeButton.setText(text12H);
        }

        timeChanged = true;
    }

    /**
     * Moving the walkthrough to step 6 is what makes saveSymptomLog launch the symptom outro
     * screen.
     */
    private static void hideTutorialSlide(RelativeLayout tutorialSlide, SharedPreferences sharedPref) {
        tutorialSlide.setVisibility(View.INVISIBLE);
        sharedPref.edit().putInt("6wp walkthrough steps", 6).apply();
    }

    private void onCustomSymptomClick(View v) {
        // Does nothing unless this fragment is hosted inside a LogMenuSheet.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LogMenuSheet) {
            ((LogMenuSheet) parentFragment).showCommonSymptoms();
        }
    }

    private void smoothScrollToTop(LinearLayoutManager layoutManager) {
        // SymptomScroller moves at a fixed slower speed than the default, so the scroll back to
        // row 0 is visible.
        RecyclerView.SmoothScroller smoothScroller = new SymptomScroller(this, symptomList.getContext());
        smoothScroller.setTargetPosition(0);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    private void onDateSet(Button datetimeButton, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Keeps the previously chosen hour and minute and zeroes the seconds. The time picker then
        // opens at once, so the date and the time are picked in sequence.
        logCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth, logCalendar.get(Calendar.HOUR_OF_DAY), logCalendar.get(Calendar.MINUTE));

        dateChanged = true;
        final TimePickerDialog timePickerDialog = createTimePicker(datetimeButton);
        timePickerDialog.show();
    }

    private void showDatePicker(Button datetimeButton, View unused) {
        // The picker opens on logCalendar's current date, which may already be shifted by
        // daysOffset or set from an existing entry.
        final Dialog datePickerDialog = new DatePickerDialog(getContext(), (view, year, monthOfYear, dayOfMonth) -> onDateSet(datetimeButton, view, year, monthOfYear, dayOfMonth), logCalendar.get(Calendar.YEAR), logCalendar.get(Calendar.MONTH), logCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle(R.string.dialog_select_date);
        datePickerDialog.show();
    }

    private void dismissAndOpenMain(MainActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Restarts MainActivity after the challenge message is acknowledged.
        startActivity(new Intent(activity, MainActivity.class));
    }

    private void saveSymptomLog(SharedPreferences sharedPref, View unused) {
        AnalyticsLogger.logEvent("logged_symptom");
        List<Long> symptomIds = new ArrayList<>();
        List<Float> values = new ArrayList<>();

        // The ids and values stay in adapter order. In edit mode that order matches
        // existingEntries, because the list was built from them in onCreateView.
        for (Symptom item : adapter.symptoms) {
            // 1. symptom id
            symptomIds.add(item.symptom_created_on);
            // 2. symptom value
            values.add(item.value);
        }

        // Both timestamps are fixed before the loops, so every entry in one save shares one base
        // time.
        long logOfDataMs = logCalendar.getTimeInMillis();
        long currentMillis = System.currentTimeMillis();

        // Edits go through the updater and skip notification rescheduling; only new logs call
        // NotificationScheduler.initAll().
        if (editingExisting) {
            SymptomLogUpdater updater = new SymptomLogUpdater();
            // fill entries
            for (int i = 0; i < existingEntries.size(); i++) {
                SymptomLogEntry e = new SymptomLogEntry(
                        AppSettings.getUserId(),
                        // offset each entry by 10 ms
                        currentMillis + i * 10L,
                        logOfDataMs + i * 10L,
                        symptomIds.get(i),
                        values.get(i));
                updater.updateSymptomLog(existingEntries.get(i).uid, existingEntries.get(i).logged_on, e);
            }
            updater.uploadUpdatedLogs();
        } else {
            SymptomLogDao dao = new SymptomLogDao();
            int size = symptomIds.size();
            for (int i = 0; i < size; i++) {
                SymptomLogEntry e = new SymptomLogEntry(
                        AppSettings.getUserId(),
                        // offset each entry by 10 ms
                        currentMillis + i * 10L,
                        logOfDataMs + i * 10L,
                        symptomIds.get(i),
                        values.get(i));
                // Inserts stay local until dao.upload sends them after the loop.
                dao.insertEntry(e, false);
            }
            dao.upload();
            NotificationScheduler.initAll();
        }

        MainActivity activity = (MainActivity) getActivity();

        String activeStudy = AppSettings.getOrganizationName();
        ChallengeHelper challengeHelper = ChallengeHelper.INSTANCE;
        Challenge challenge = challengeHelper.getChallenge();
        // The challenge flow applies only to a new log, with a challenge set, challenge mode on, a
        // test count of exactly 1, and arrival from BreathActivity.
        if (challenge != null && AppSettings.isChallengeMode() && challengeHelper.getTestCount() == 1 && prevDestination.equals("BreathActivity") && !editingExisting) {
            // One listed study gets a plain alert naming the challenge label; every other study
            // gets the mixing guide, which cannot be cancelled.
            if (activeStudy.equals("GASSI Study")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Great! Please now consume the " + challenge.label)
                        .setPositiveButton(R.string.exhalationEndDone, (dialog, which) -> dismissAndOpenMain(activity, dialog, which));
                builder.show();
            } else {
                final DialogFragment newFragment = MixingGuideDialog.newInstance();
                newFragment.setCancelable(false);
                AppUtils.showDialog(activity, newFragment);
            }
        } else if (!sharedPref.getBoolean("show user goal fragment", false) && prevDestination.equals("BreathActivity") &&
                !activeStudy.equals("Johns Hopkins Medicine") && !activeStudy.equals("GASSI Study") &&
                !activeStudy.equals("Atrantil - real world study") && !activeStudy.equals("Juvia pilot study")) {
            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("frag to load", "GoalsFragment"));
        } else if (sharedPref.getInt(("protection guide display state"), -1) == 0 && prevDestination.equals("BreathActivity")) {
            sharedPref.edit().putInt("protection guide display state", 1).apply();
            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("frag to load", "ProtectionGuidelinesFragment"));
        } else {
            // return to daily card
            if(this.callback != null){
                this.callback.onFinished();
            } else {
                activity.returnToDailyCard();
            }

            // The parent must be a LogMenuSheet or absent: a null parent casts to null and is
            // skipped, while any other parent type throws ClassCastException.
            LogMenuSheet sheet = ((LogMenuSheet) getParentFragment());
            if (sheet != null) {
                sheet.resetLogPanel();
                // close the sheet when a callback is set, a previous destination is known or the daily card is the target
                if (this.callback != null || !prevDestination.isEmpty() || returnToDailyCard) {
                    sheet.dismiss();
                }
            }
        }

        // Runs after whichever branch ran above, when the walkthrough has reached step 6.
        if(sharedPref.getInt("6wp walkthrough steps", -1) == 6) {
            Intent outroActivityIntent = new Intent(getContext(), TutorialOutroActivity.class);
            outroActivityIntent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialOutroActivity.OutroScreen.SymptomLogOutro.name());

            this.startActivity(outroActivityIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logEvent("viewed_log_symptom_screen");

        // Arguments are normally present because every factory sets them. Without arguments the
        // fragment opens as a new log for today.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            prevDestination = bundle.getString("prev destination");
            daysOffset = bundle.getInt("days offset");
            returnToDailyCard = bundle.getBoolean("return to daily card");
            // Bundle.getLong returns 0 for a missing key, so the two factories without this key
            // never enter edit mode.
            long symptomLoggedOn = bundle.getLong("symptom_logged_on");

            if (symptomLoggedOn != 0) {
                SymptomLogDao dao = new SymptomLogDao();
                SymptomLogFullEntry curSymptom = dao.getEntryByLoggedMs(AppSettings.getUserId(), symptomLoggedOn);

                // check if we are editing existing value or displaying new one
                if (curSymptom != null) {
                    // Collects every entry whose pertains-to time lies within ±100 ms of the
                    // chosen entry, which is how entries saved together are grouped.
                    existingEntries = dao.getEntriesInRange(AppSettings.getUserId(),
                            curSymptom.pertains_to - 100,
                            curSymptom.pertains_to + 100);
                    editingExisting = existingEntries.size() > 0;
                    showCustomButton = !editingExisting;
                }
            }
        }


        // Bundle.getString returns null when the key is missing, as in both callback factories.
        // The later equals and isEmpty calls need a non-null value.
        if (prevDestination == null) {
            prevDestination = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_symptom_log, container, false);

        TextView symptomTimeText = rootView.findViewById(R.id.symptom_time_text);
        TextView symptomHeading = rootView.findViewById(R.id.symptom_heading);
        Button symptomLogButton = rootView.findViewById(R.id.symptom_log_button);
        Button datetimeButton = rootView.findViewById(R.id.symptom_log_datetime);
        TextView tvNoSymptoms = rootView.findViewById(R.id.tv_no_symptom);

        RelativeLayout symptomTutorialSlide = rootView.findViewById(R.id.symptom_tutorial_slide);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int walkthroughSteps = sharedPref.getInt("6wp walkthrough steps", -1);
        // At walkthrough step 5 the tutorial slide shows for 1.5 s; hideTutorialSlide then hides
        // it and advances the walkthrough to step 6.
        if (walkthroughSteps == 5) {
            symptomTutorialSlide.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> hideTutorialSlide(symptomTutorialSlide, sharedPref), 1500);
        } else {
            symptomTutorialSlide.setVisibility(View.INVISIBLE);
        }

        DateFormat.is24HourFormat(getContext());
        symptomList = rootView.findViewById(R.id.rv);
        // Starts at the current time; for example, daysOffset -1 gives yesterday at the same clock
        // time.
        logCalendar = Calendar.getInstance();

        if (daysOffset != 0) {
            logCalendar.add(Calendar.DATE, daysOffset);
        }

        datetimeButton.setText(AppUtils.formatDate(logCalendar.getTimeInMillis()));

        // isFirstTime runs first, so the first-time flag is used up even when prevDestination is
        // empty and no dialog is shown.
        if (isFirstTime() && !prevDestination.equals("")) {
            showDialog();
        }

        // Writes 0 under this preference every time the view is built.
        sharedPref.edit().putInt("Returned from Symptom Log so do not reload.", 0).apply();

        // symptoms from current session
        symptomSession = new app.database.SymptomAdapter(-1);

        List<Symptom> symptoms;
        // In edit mode the button shows the first entry's date and time. logCalendar takes that
        // same time, so saving without using the pickers keeps the original time.
        if (editingExisting) {
            // fill existing values
            Calendar existingEntryCal = Calendar.getInstance();
            // The edit flag is true only when existingEntries is non-empty, so index 0 exists
            // here.
            existingEntryCal.setTimeInMillis(existingEntries.get(0).pertains_to);

            datetimeButton.setText(AppUtils.formatDate(existingEntryCal.getTimeInMillis()) + " at " + formatTime(existingEntryCal));
            logCalendar.setTimeInMillis(existingEntries.get(0).pertains_to);
            showCustomButton = false;
            symptoms = new ArrayList<>();
            for (SymptomLogFullEntry s: existingEntries) {
                Symptom existing = s.toSymptom();
                symptoms.add(existing);
            }
        } else {
            // only used in challenge mode
            String activeStudy = AppSettings.getOrganizationName();
            // In challenge mode with a challenge or one of the listed studies, the date button is
            // hidden. The log then keeps the current time plus daysOffset and shows only the
            // default symptoms.
            if (AppSettings.isChallengeMode() &&
                    (ChallengeHelper.INSTANCE.hasChallenge() || activeStudy.equals("Johns Hopkins Medicine")
                            || activeStudy.equals("GASSI Study") || activeStudy.equals("Atrantil - real world study") || activeStudy.equals("Juvia pilot study"))) {
                datetimeButton.setVisibility(View.GONE);
                symptomHeading.setText("Set your symptom levels");
                symptoms = symptomSession.getDefaultSymptoms();
                showCustomButton = false;
            } else {
                symptoms = symptomSession.getSymptomsToShow();
            }

            // Each row is prefilled with the value the session reports for that symptom between
            // the log time and the end of that day.
            for (Symptom entry : symptoms) {
                long logTime = logCalendar.getTimeInMillis();
                long endOfDay = AppUtils.endOfDay(logTime);
                entry.value = symptomSession.getSymptomValue(entry.symptom_created_on, endOfDay, logTime);
            }


        }

        // custom symptom
        TextView customSymptomBtn = rootView.findViewById(R.id.tv_custom_symptom);
        // Applies the final showCustomButton value, which edit mode and challenge mode have
        // already cleared.
        customSymptomBtn.setVisibility(showCustomButton ? View.VISIBLE : View.GONE);
        customSymptomBtn.setOnClickListener(this::onCustomSymptomClick);

        // At walkthrough step 3 with user progress 2, the common-symptom list is opened at once on
        // the parent LogMenuSheet.
        if (sharedPref.getInt("6wp walkthrough steps", -1) == 3 &&
                sharedPref.getInt("User progress", 0) == 2) {
            final Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof LogMenuSheet) {
                ((LogMenuSheet) parentFragment).showCommonSymptoms();
            }
        }

        // saveSymptomLog reads this same list, so values changed in the rows are the ones saved.
        adapter = new SymptomAdapter(symptoms);
        symptomList.setAdapter(adapter);
        symptomList.setNestedScrollingEnabled(true);

        LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
        symptomList.setLayoutManager(llm);
        // Jumps to the last row; 500 ms later smoothScrollToTop animates back to row 0. An empty
        // list gives position -1.
        symptomList.scrollToPosition(adapter.getItemCount() - 1);
        new Handler().postDelayed(() -> smoothScrollToTop(llm), 500);

        datetimeButton.setOnClickListener(v -> showDatePicker(datetimeButton, v));
        // The preferences captured here are the ones saveSymptomLog reads and writes for routing
        // and the walkthrough.
        symptomLogButton.setOnClickListener(v -> saveSymptomLog(sharedPref, v));


        return rootView;
    }
}
