/*
 * Lets the user pick a date and then a time for each of four challenges (fructose, lactose,
 * inulin, sorbitol) and holds the chosen instants for the caller to read through the getters. Each
 * challenge has its own calendar, seeded to now in onCreateView, and a millisecond field that is 0
 * while nothing valid is chosen. Tapping a date field opens a date picker limited to three days
 * ahead, and its result opens a time picker. The chosen instant must be in the future and at least
 * two days from every other chosen challenge before it is shown and its row is filled with color.
 * The section number argument decides which of three screens is visible.
 */
package app.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fragment used to schedule the challenges. The section number passed in the arguments
 * selects which of the three screens is shown.
 */
public class ScheduleChallengesFragment extends Fragment {
    /**
     * Hold the date and time last used in each challenge's pickers. They must be set, as
     * onCreateView does, before any picker opens.
     */
    Calendar fructoseCalendar;
    Calendar lactoseCalendar;
    Calendar inulinCalendar;
    Calendar sorbitolCalendar;
    /**
     * Chosen instant per challenge in epoch milliseconds. 0 means none, and allTimesSeparated
     * skips 0 entries. A time that failed the future check is still kept here.
     */
    long fructoseTimeMillis = 0L;
    long lactoseTimeMillis = 0L;
    long inulinTimeMillis = 0L;
    long sorbitolTimeMillis = 0L;
    private int daysOffset;

    /**
     * Launches the time picker to select the intake time for the Fructose Challenge
     * @param challengeDate - EditText in the challenge activity used to visually show the user the
     *                      date/time they've selected for the challenge
     * @param scheduleFructoseLayout - layout used for changing the color of the button once it's
     *                               been selected
     */
    private void showFructoseTimePicker(EditText challengeDate, LinearLayout scheduleFructoseLayout, DatePicker datePicker, int year, int month, int day) {
        // Keeps the picked date with the hour and minute from the last selection, or the current
        // time on first use. Seconds and milliseconds become 0 because this constructor sets only
        // the fields given.
        fructoseCalendar = new GregorianCalendar(year, month, day, fructoseCalendar.get(Calendar.HOUR_OF_DAY), fructoseCalendar.get(Calendar.MINUTE));

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                fructoseCalendar.set(Calendar.HOUR_OF_DAY, hour);
                fructoseCalendar.set(Calendar.MINUTE, min);
                // Stored before validation because allTimesSeparated reads all four fields,
                // including this one.
                fructoseTimeMillis = fructoseCalendar.getTimeInMillis();

                // A past time only triggers a toast. The label and background stay as they were,
                // while the field keeps the past value.
                if (!isInFuture(fructoseTimeMillis)) {
                    Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                } else if (allTimesSeparated(fructoseTimeMillis, lactoseTimeMillis, inulinTimeMillis, sorbitolTimeMillis)) {
                    challengeDate.setText(AppUtils.formatDateTime(fructoseCalendar.getTimeInMillis()));
                    scheduleFructoseLayout.setBackground(getResources().getDrawable(R.drawable.rounded_red_background));
                } else {
                    challengeDate.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    scheduleFructoseLayout.setBackground(getResources().getDrawable(R.drawable.rounded_red_border));
                    fructoseTimeMillis = 0L;
                }
            }
        }, fructoseCalendar.get(Calendar.HOUR_OF_DAY), fructoseCalendar.get(Calendar.MINUTE), false);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();

    }

    /**
     * Launches the date and time picker to select the intake day and time for the Fructose Challenge
     * @param challengeDate - EditText in the challenge activity used to visually show the user the
     *                      date/time they've selected for the challenge
     * @param scheduleFructoseLayout - layout used for changing the color of the button once it's
     *                               been selected
     */
    private void showFructoseDatePicker(EditText challengeDate, LinearLayout scheduleFructoseLayout, View v) {
        challengeDate.setCursorVisible(false);
        DatePickerDialog datePickerDialog;
        // Starts on the calendar's date, which is today on first use and the last picked date
        // afterwards.
        datePickerDialog = new DatePickerDialog(getContext(), (view, year, month, day) -> showFructoseTimePicker(challengeDate, scheduleFructoseLayout, view, year, month, day),
                fructoseCalendar.get(Calendar.YEAR), fructoseCalendar.get(Calendar.MONTH), fructoseCalendar.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // earliest selectable date is three days from today
        datePicker.setMinDate(AppUtils.startOfDay(System.currentTimeMillis()) + 259200000L);
        datePickerDialog.show();
    }

    private void showLactoseTimePicker(EditText challengeDate, LinearLayout scheduleLactoseLayout, DatePicker datePicker, int year, int month, int day){
        // Same flow as the fructose picker, using the lactose fields and the blue drawables.
        lactoseCalendar = new GregorianCalendar(year, month, day, lactoseCalendar.get(Calendar.HOUR_OF_DAY), lactoseCalendar.get(Calendar.MINUTE));
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                lactoseCalendar.set(Calendar.HOUR_OF_DAY, hour);
                lactoseCalendar.set(Calendar.MINUTE, min);
                lactoseTimeMillis = lactoseCalendar.getTimeInMillis();

                if (!isInFuture(lactoseTimeMillis)) {
                    Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                } else if (allTimesSeparated(fructoseTimeMillis, lactoseTimeMillis, inulinTimeMillis, sorbitolTimeMillis)) {
                    challengeDate.setText(AppUtils.formatDateTime(lactoseCalendar.getTimeInMillis()));
                    scheduleLactoseLayout.setBackground(getResources().getDrawable(R.drawable.rounded_blue_background));
                } else {
                    challengeDate.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    scheduleLactoseLayout.setBackground(getResources().getDrawable(R.drawable.rounded_blue_border));
                    lactoseTimeMillis = 0L;
                }
            }
        }, lactoseCalendar.get(Calendar.HOUR_OF_DAY), lactoseCalendar.get(Calendar.MINUTE), false);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();

    }
    private void showLactoseDatePicker(EditText challengeDate, LinearLayout scheduleLactoseLayout, View v) {
        challengeDate.setCursorVisible(false);
        DatePickerDialog datePickerDialog;
        datePickerDialog = new DatePickerDialog(getContext(), (view, year, month, day) -> showLactoseTimePicker(challengeDate, scheduleLactoseLayout, view, year, month, day),
                lactoseCalendar.get(Calendar.YEAR), lactoseCalendar.get(Calendar.MONTH), lactoseCalendar.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // Same three-day floor: 259200000 ms is 3 × 86,400,000 ms, added to the start of today.
        datePicker.setMinDate(AppUtils.startOfDay(System.currentTimeMillis()) + 259200000L);
        datePickerDialog.show();

}

    private void showInulinTimePicker(EditText challengeDate, LinearLayout scheduleInulinLayout, DatePicker datePicker, int year, int month, int day){
        // Inulin variant of the same flow, using the green drawables.
        inulinCalendar = new GregorianCalendar(year, month, day, inulinCalendar.get(Calendar.HOUR_OF_DAY), inulinCalendar.get(Calendar.MINUTE));

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                inulinCalendar.set(Calendar.HOUR_OF_DAY, hour);
                inulinCalendar.set(Calendar.MINUTE, min);
                inulinTimeMillis = inulinCalendar.getTimeInMillis();

                if (!isInFuture(inulinTimeMillis)) {
                    Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                } else if (allTimesSeparated(fructoseTimeMillis, lactoseTimeMillis, inulinTimeMillis, sorbitolTimeMillis)) {
                    challengeDate.setText(AppUtils.formatDateTime(inulinCalendar.getTimeInMillis()));
                    scheduleInulinLayout.setBackground(getResources().getDrawable(R.drawable.rounded_green_background));
                } else {
                    challengeDate.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    scheduleInulinLayout.setBackground(getResources().getDrawable(R.drawable.rounded_green_border));
                    inulinTimeMillis = 0L;
                }
            }
        }, inulinCalendar.get(Calendar.HOUR_OF_DAY), inulinCalendar.get(Calendar.MINUTE), false);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();

    }
    private void showInulinDatePicker(EditText challengeDate, LinearLayout scheduleInulinLayout, View v) {
        challengeDate.setCursorVisible(false);
        DatePickerDialog datePickerDialog;
        datePickerDialog = new DatePickerDialog(getContext(), (view, year, month, day) -> showInulinTimePicker(challengeDate, scheduleInulinLayout, view, year, month, day),
                inulinCalendar.get(Calendar.YEAR), inulinCalendar.get(Calendar.MONTH), inulinCalendar.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(AppUtils.startOfDay(System.currentTimeMillis()) + 259200000L);
        datePickerDialog.show();

    }

    private void showSorbitolTimePicker(EditText challengeDate, LinearLayout scheduleSorbitolLayout, DatePicker datePicker, int year, int month, int day){
        // Sorbitol variant of the same flow, using the yellow drawables.
        sorbitolCalendar = new GregorianCalendar(year, month, day, sorbitolCalendar.get(Calendar.HOUR_OF_DAY), sorbitolCalendar.get(Calendar.MINUTE));

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                sorbitolCalendar.set(Calendar.HOUR_OF_DAY, hour);
                sorbitolCalendar.set(Calendar.MINUTE, min);
                sorbitolTimeMillis = sorbitolCalendar.getTimeInMillis();

                if (!isInFuture(sorbitolTimeMillis)) {
                    Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                } else if (allTimesSeparated(fructoseTimeMillis, lactoseTimeMillis, inulinTimeMillis, sorbitolTimeMillis)) {
                    challengeDate.setText(AppUtils.formatDateTime(sorbitolCalendar.getTimeInMillis()));
                    scheduleSorbitolLayout.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_background));
                } else {
                    challengeDate.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    scheduleSorbitolLayout.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_border));
                    sorbitolTimeMillis = 0L;
                }
            }
        }, sorbitolCalendar.get(Calendar.HOUR_OF_DAY), sorbitolCalendar.get(Calendar.MINUTE), false);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        timePickerDialog.show();

    }
    private void showSorbitolDatePicker(EditText challengeDate, LinearLayout scheduleSorbitolLayout, View v) {
        challengeDate.setCursorVisible(false);
        DatePickerDialog datePickerDialog;
        datePickerDialog = new DatePickerDialog(getContext(), (view, year, month, day) -> showSorbitolTimePicker(challengeDate, scheduleSorbitolLayout, view, year, month, day),
                sorbitolCalendar.get(Calendar.YEAR), sorbitolCalendar.get(Calendar.MONTH), sorbitolCalendar.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(AppUtils.startOfDay(System.currentTimeMillis()) + 259200000L);
        datePickerDialog.show();

    }

    /**
     * Builds the fragment with only the section number in its arguments. onCreate and onCreateView
     * both read getArguments, so they rely on the arguments being set this way.
     */
    public static ScheduleChallengesFragment newInstance(int sectionNumber) {
        ScheduleChallengesFragment fragment = new ScheduleChallengesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Compares each of the six pairs of the four times (i from 0 to 2, j above i) and fails a pair
     * whose difference is under 172800000 ms, two days of 86,400,000 ms, in either direction. A
     * pair with a 0 entry is skipped. The loop does not stop at the first conflict, so one toast
     * appears per conflicting pair. Example: fructose on day 10 at 09:00 and lactose on day 11 at
     * 20:00 differ by 35 h, 126,000,000 ms, so the result is false; exactly 48 h apart passes.
     */
    public boolean allTimesSeparated(long fTime, long lTime, long iTime, long sTime) {
        boolean result = true;
        long[] challengeTimes = {fTime, lTime, iTime, sTime};
        // Loop through array and compare all times to ensure they are separated by at least two days
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (challengeTimes[i] == 0 || challengeTimes[j] == 0) {
                    continue;
                }
                long difference = challengeTimes[i] - challengeTimes[j];
                if (difference < 172800000L && difference > -172800000L) {
                    Toast.makeText(getContext(), R.string.schedule_challenges_toast_txt, Toast.LENGTH_SHORT).show();
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // newInstance stores no "days offset" key, and in that case Bundle.getInt returns 0.
        daysOffset = args.getInt("days offset");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_6wp_reset_week_challenges, container, false);
        LinearLayout screen1View = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_screen1);
        LinearLayout screen2View = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_screen2);
        LinearLayout screen3View = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_screen3);
        LinearLayout scheduleFructoseLayout = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_fructose);
        LinearLayout scheduleLactoseLayout = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_lactose);
        LinearLayout scheduleInulinLayout = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_inulin);
        LinearLayout scheduleSorbitolLayout = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_sorbitol);
        EditText fructoseDate = (EditText) rootView.findViewById(R.id.fructose_date);
        EditText lactoseDate = (EditText) rootView.findViewById(R.id.lactose_date);
        EditText inulinDate = (EditText) rootView.findViewById(R.id.inulin_date);
        EditText sorbitolDate = (EditText) rootView.findViewById(R.id.sorbitol_date);

        //disabling edit texts to take input from keyboard
        fructoseDate.setInputType(InputType.TYPE_NULL);
        lactoseDate.setInputType(InputType.TYPE_NULL);
        inulinDate.setInputType(InputType.TYPE_NULL);
        sorbitolDate.setInputType(InputType.TYPE_NULL);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The scheduled flag is cleared each time this view is created.
        preferences.edit().putBoolean("challenge has been scheduled", false).apply();

        // Each calendar starts at now, which seeds its pickers' first date and time. Each is set
        // before its field's click listener can fire.
        fructoseCalendar = Calendar.getInstance();
        fructoseDate.setOnClickListener(v -> showFructoseDatePicker(fructoseDate, scheduleFructoseLayout, v));

        lactoseCalendar = Calendar.getInstance();
        lactoseDate.setOnClickListener(v -> showLactoseDatePicker(lactoseDate, scheduleLactoseLayout, v));

        inulinCalendar = Calendar.getInstance();
        inulinDate.setOnClickListener(v -> showInulinDatePicker(inulinDate, scheduleInulinLayout, v));

        sorbitolCalendar = Calendar.getInstance();
        sorbitolDate.setOnClickListener(v -> showSorbitolDatePicker(sorbitolDate, scheduleSorbitolLayout, v));

        // Section numbers are 1-based, so 1 to 3 map to screens 1 to 3. Any other value leaves all
        // three screens as the layout defines them.
        int section = getArguments().getInt("section_number") - 1;
        if(section == 0) {
            screen1View.setVisibility(View.VISIBLE);
            screen2View.setVisibility(View.GONE);
            screen3View.setVisibility(View.GONE);
        } else if(section == 1) {
            screen1View.setVisibility(View.GONE);
            screen2View.setVisibility(View.VISIBLE);
            screen3View.setVisibility(View.GONE);
        } else if(section == 2) {
            screen1View.setVisibility(View.GONE);
            screen2View.setVisibility(View.GONE);
            screen3View.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    final boolean isInFuture(long testTime) {
        // Strictly later than the current clock reading, so an equal time counts as not in the
        // future.
        return testTime > System.currentTimeMillis();
    }

    /**
     * Each getter returns 0 when no time is chosen or the last choice conflicted with another
     * challenge.
     */
    public long getFructoseTimeMillis() {
        return fructoseTimeMillis;
    }

    public long getInulinTimeMillis() {
        return inulinTimeMillis;
    }

    public long getLactoseTimeMillis() {
        return lactoseTimeMillis;
    }

    public long getSorbitolTimeMillis() {
        return sorbitolTimeMillis;
    }
}
