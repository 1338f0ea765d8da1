/*
 * Lets the user log a period's start date and length in days, or edit one already logged, using a
 * date picker and a duration picker dialog. newInstance fills the argument bundle that onCreate
 * reads, and onCreateView builds the screen and wires the click handlers. The calendar field holds
 * the chosen start date: onDateSet moves it, and saving cuts it to the start of the day. Saving
 * checks the local log for overlaps, then updates the edited period or stores a new one, uploads
 * pending periods, notifies the activity and goes back. The host must implement
 * PeriodChangeListener and be a MainActivity, as the casts in onCreateView require.
 */
package app.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Period;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.charts.AnalyticsLogger;
import app.charts.ToastMessage;

import app.database.PeriodLogDao;
import app.database.PeriodLogUpdater;

import app.dialogs.DurationPickerDialog;

public class PeriodTrackerFragment extends Fragment implements DurationPickerDialog.DurationListener {

	/**
	 * Empty until a duration is picked in add mode; onSaveClick reads its text as the duration.
	 */
	private TextView durationInput;
	private TextView doNotTrackButton;
	private AppCompatButton updateButton;

	// A calendar to display in the date picker
	private Calendar calendar;
	// An offset from the present day to use as the default date
	private int daysOffset;
	/**
	 * Default duration in days; replaced by the "duration" argument when one is given, which
	 * newInstance never sets.
	 */
	private int duration = 3;

	// Whether the fragment is only for editing an existing period
	private boolean editMode;
	// The creation time of the period to be edited
	private long loggedOn;

	/**
	 * Returns true, after showing a toast, when the new range clashes with a logged period. It
	 * reads this.calendar, not startDate, so it relies on onSaveClick having just set the calendar
	 * to the start date. Two windows are checked: periods starting from the start date to start
	 * plus duration days, and periods starting in the 10 days before the start.
	 */
	private boolean hasOverlap(PeriodChangeListener listener, long startDate, int duration) {

		Calendar calendar = (Calendar) this.calendar.clone();
		calendar.add(Calendar.DAY_OF_MONTH, duration);

		final long endDate = calendar.getTimeInMillis();
		calendar = (Calendar) this.calendar.clone();
		calendar.add(Calendar.DAY_OF_MONTH, -10);
		final long beginningCheck = calendar.getTimeInMillis();

		PeriodLogDao queries = new PeriodLogDao();
		// The list of periods starting within the new period
		List<Period> startLowerBound = queries.getPeriodsBetween(AppSettings.getUserId(), startDate, endDate);
		// The list of periods in the previous 10 days
		List<Period> endUpperBound = queries.getPeriodsBetween(AppSettings.getUserId(), beginningCheck, startDate);

		// An edited period would clash with its own stored copy, so the first entry whose
		// created_on equals loggedOn is dropped from each list.
		if (editMode) {

			for (int i = 0; i < startLowerBound.size(); i += 1) {
				if ( loggedOn == startLowerBound.get(i).created_on ) {
					startLowerBound.remove(i);
					break;
				}
			}
			for (int i = 0; i < endUpperBound.size(); i += 1) {
				if ( loggedOn == endUpperBound.get(i).created_on ) {
					endUpperBound.remove(i);
					break;
				}
			}
		}

		boolean hasDayConflict = false;
		for (int i = 0; i < endUpperBound.size(); i += 1) {  // Check that there is not an overlap

			// Integer division gives whole days. With a start on the 10th and an earlier period
			// starting on the 7th, the difference is 3: a duration of 5 overlaps, while a duration
			// of 3 ends the day before and does not.
			long dayDifference = (startDate - endUpperBound.get(i).pertains_to) / 86400000L;
			if (dayDifference < endUpperBound.get(i).duration) { // if there is an overlap
				hasDayConflict = true;
			}
		}

		if (startLowerBound.size() > 0 || hasDayConflict) {

			Activity activity = getActivity();
			Toast.makeText(activity,
					getResources().getString(R.string.toast_period_overlapping),
					Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	@Override
	public void onDurationSaved(int pickedDuration) {

		if (durationInput != null) {
			durationInput.setText(Integer.toString(pickedDuration));
		}
	}

	/**
	 * Builds an add-mode instance; "duration" and "logged on" are left unset, so onCreate keeps
	 * the default duration and loggedOn is 0.
	 */
	public static Fragment newInstance(int currentOffset) {

		Fragment fragment = new PeriodTrackerFragment();
		Bundle args = new Bundle();
		args.putInt("days offset", currentOffset);
		args.putBoolean("edit mode", false);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (getArguments() != null) {

			// The keys here must match those written into the argument bundle; missing ones read
			// as false and 0.
			editMode = getArguments().getBoolean("edit mode");
			daysOffset = getArguments().getInt("days offset");
			// In add mode there is no "duration" argument, and the default stays.
			duration = getArguments().getInt("duration", duration);
			loggedOn = getArguments().getLong("logged on");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AnalyticsLogger.logEvent("viewed_period_dialog");

		View rootView = inflater.inflate(R.layout.fragment_about_me_update, container, false);
        // Both casts throw ClassCastException if the host activity lacks the interface or is not a
        // MainActivity.
        PeriodChangeListener listener = (PeriodChangeListener) getActivity();
        MainActivity main_activity = (MainActivity) getActivity();

		ConstraintLayout period_tracking = rootView.findViewById(R.id.period_tracking_container);
		period_tracking.setVisibility(View.VISIBLE);

		RelativeLayout toolbar = rootView.findViewById(R.id.simple_toolbar);

		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		TextView heading_name = rootView.findViewById(R.id.heading_name);
		ImageView back_arrow = rootView.findViewById(R.id.back_arrow);
		heading_name.setText(R.string.about_me);

		PeriodTrackerFragment self = this;
		back_arrow.setOnClickListener(v -> self.onBackClick(v));
		((TextView) rootView.findViewById(R.id.tv_update_title)).setText(R.string.period_tracker_title);

		EditText lastPeriodInput = rootView.findViewById(R.id.last_period_et);
		durationInput = rootView.findViewById(R.id.period_duration_et);

		updateButton = rootView.findViewById(R.id.btn_update_answer);
		doNotTrackButton = rootView.findViewById(R.id.period_do_not_track_button);
		doNotTrackButton.setVisibility(View.GONE);

		View period_image = rootView.findViewById(R.id.period_iv);
		period_image.setVisibility(View.VISIBLE);

		// The default start is now shifted by daysOffset days; an offset of -2 gives two days ago
		// at the current time of day.
		calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, daysOffset);

		// Only edit mode pre-fills the duration; in add mode the empty field makes a save click do
		// nothing until a duration is picked.
		if (editMode) {

			String durationString = Integer.toString(duration);
			durationInput.setText(durationString);
			updateButton.setText(R.string.period_tracker_button_text_update);
		}
		else {
			updateButton.setText(R.string.period_tracker_button_text);
		}

		durationInput.setOnClickListener(view -> self.onDurationClick(view));
		lastPeriodInput.setOnClickListener(view -> self.onDateClick(lastPeriodInput, view));
		updateButton.setOnClickListener(view -> self.onSaveClick(main_activity, listener, view));
		doNotTrackButton.setOnClickListener(view -> self.onDoNotTrackClick(view));
		return rootView;
	}

	/* ----------------- layout listeners ----------------- */

	// ON USER CLICKING THE PERIOD DURATION TEXT VIEW
	private void onDurationClick(View view) {

		// In add mode the field is empty until a duration is picked: the picker starts at the default.
		String text = durationInput.getText().toString();
		int duration = text.isEmpty() ? this.duration : Integer.parseInt(text);
		AppUtils.showDialog((AppCompatActivity)getActivity(), DurationPickerDialog.newInstance(this, duration));
	}

	// Date set listener
	private void onDateSet(EditText editText, DatePicker view, int year, int month, int day) {

		// DatePicker months are zero-based, as GregorianCalendar expects. The previous hour and
		// minute are kept, and seconds reset to 0.
		calendar = new GregorianCalendar(year, month, day,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE)
		);
		editText.setText(AppUtils.formatDate(calendar.getTimeInMillis()));
	}

	private void onDateClick(EditText editText, View view) {

		PeriodTrackerFragment self = this;
		DatePickerDialog pickerDialog = new DatePickerDialog(
				getContext(),
				(candidateView, year, month, day) -> self.onDateSet(editText, candidateView, year, month, day),
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);

		pickerDialog.setTitle("Select Date");
		// Caps the picker at today so a future start cannot be chosen.
		pickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		pickerDialog.show();
	}

	private void onSaveClick(MainActivity intentActivity, PeriodChangeListener listener, View view) {

		if (!durationInput.getText().toString().isEmpty()) {

			// startOfDay's result replaces the field before the time is read, so startDate and the
			// calendar hasOverlap reads agree.
			this.calendar = AppUtils.startOfDay(this.calendar);

			final long startDate = this.calendar.getTimeInMillis();
			final int duration = Integer.parseInt(durationInput.getText().toString());

			if (editMode) {

				PeriodLogUpdater updater = new PeriodLogUpdater(intentActivity);
				// The rewritten record gets a fresh creation time, while the field this.loggedOn,
				// the old one, tells queuePeriodUpdate which stored period to replace.
				final long loggedOn = System.currentTimeMillis();
				Period update = new Period(AppSettings.getUserId(), loggedOn, startDate, duration);

				if (!hasOverlap(listener, startDate, duration)) {
					updater.queuePeriodUpdate(AppSettings.getUserId(), this.loggedOn, update);

					updater.uploadPendingPeriods();
					new ToastMessage(CustomApplication.getAppContext().getString(R.string.toast_period_updated), Toast.LENGTH_LONG).show(intentActivity);
					if (listener instanceof MainActivity) {
						((MainActivity) listener).onPeriodChanged();
					}

					// Leaves the screen only after a successful save; on overlap the toast shows
					// and the form stays open.
					requireActivity().onBackPressed();
				}
			}
			else {
				// Add mode runs the same overlap check before storing.
				if (!hasOverlap(listener, startDate, duration)) {

					savePeriod(listener, startDate, duration);
					requireActivity().onBackPressed();
				}
			}
		}
	}

	private void onDoNotTrackClick(View view) {

		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Any code that decides whether to track periods has to read this same preference key.
		String tracking_key = "track period";
		SharedPreferences.Editor editor = shared_preferences.edit();
		editor.putBoolean(tracking_key, false);
		editor.apply();
		requireActivity().onBackPressed();
	}

	private void onBackClick(View view) {
		requireActivity().onBackPressed();
	}

	private void savePeriod(PeriodChangeListener listener, long startDate, int duration) {

		AnalyticsLogger.logEvent("logged_period");
		// Becomes the new record's creation time, the value edit mode compares against created_on
		// to find it.
		final long createdOn = System.currentTimeMillis();

		PeriodLogDao logger = new PeriodLogDao(AppSettings.getUserId(),createdOn, startDate, duration);
		logger.uploadPendingPeriods();
		DailyRefresher.getInstance().onAppOpened();
		if (listener instanceof MainActivity) {
			((MainActivity) listener).onPeriodChanged();
		}
	}
}
