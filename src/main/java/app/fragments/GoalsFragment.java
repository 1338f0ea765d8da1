/*
 * Shows the goals form and fills it from the current user's recent answers. On save, it stores the
 * form as answers to question ids 15 to 19, uploads them and sets a preference flag. It then asks
 * the activity to refresh its goals and show the home screen. Tapping a hitbox shows or hides the
 * matching explanation view, and the save button drives the whole store, refresh and navigate
 * sequence.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.AnswerTable;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoalsFragment extends Fragment {

	/**
	 * Kept across saves. Each save overwrites the same five keys, 15 to 19, and LinkedHashMap
	 * keeps them in that insertion order for saveAnswers.
	 */
	private final LinkedHashMap<Integer, String> answers = new LinkedHashMap<>();
	/**
	 * Set in onCreateView and used later by the save and back handlers.
	 */
	private MainActivity activity;

	/**
	 * A view that is VISIBLE becomes GONE. Any other state, INVISIBLE or GONE, becomes VISIBLE.
	 * The three goal toggles below follow the same rule for their own views.
	 */
	private static void toggleBreathsText(View rootView, View view) {
		boolean showText = rootView.findViewById(R.id.breath_test_text).getVisibility() == View.VISIBLE;
		rootView.findViewById(R.id.breath_test_text).setVisibility(showText ? View.GONE : View.VISIBLE);
	}

	private static void toggleSleepGoal(View rootView, View view) {
		boolean showGoal = rootView.findViewById(R.id.sleep_goal).getVisibility() == View.VISIBLE;
		rootView.findViewById(R.id.sleep_goal).setVisibility(showGoal ? View.GONE : View.VISIBLE);
	}

	private static void toggleStressGoal(View rootView, View view) {
		boolean showGoal = rootView.findViewById(R.id.stress_goal).getVisibility() == View.VISIBLE;
		rootView.findViewById(R.id.stress_goal).setVisibility(showGoal ? View.GONE : View.VISIBLE);
	}

	private static void toggleSymptomGoal(View rootView, View view) {
		boolean showGoal = rootView.findViewById(R.id.symptom_goal).getVisibility() == View.VISIBLE;
		rootView.findViewById(R.id.symptom_goal).setVisibility(showGoal ? View.GONE : View.VISIBLE);
	}

	/**
	 * SRC_IN keeps each drawable's shape but paints it entirely in colorSecondary. Null slots,
	 * such as a side with no icon, are skipped.
	 */
	private void tintDrawables(TextView tv) {
		for (Drawable d : tv.getCompoundDrawablesRelative()) {
			if (d != null)
				d.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorSecondary), PorterDuff.Mode.SRC_IN));
		}
	}

	/**
	 * Every answer from one save gets the same timestamp. Each one is inserted locally first, and
	 * the upload runs once after the loop.
	 */
	private void saveAnswers(LinkedHashMap<Integer, String> answers) {
		long time = System.currentTimeMillis();
		AnswerTable answerTable = new AnswerTable();

		for (Map.Entry<Integer, String> entry : answers.entrySet()) {

			Answer answer = new Answer(entry.getKey(), AppSettings.getUserId(), time, entry.getValue());
			answerTable.insertAnswer(answer, false);
		}

		answerTable.uploadAnswersQuietly();
	}

	private List<Answer> loadAnswers() {
		AnswerTable table = new AnswerTable();
		List<Answer> recentAnswers = table.getRecentAnswers(AppSettings.getUserId());
		return recentAnswers;
	}

	private void saveGoals(EditText numberMeals, CheckBox checkSymptoms, CheckBox checkSleep, CheckBox checkStress, SharedPreferences preferences, View view) {
		// An empty meal field is stored as "0". Id 16 is always "3". The checkboxes are stored as
		// "true" or "false" strings, which Boolean.parseBoolean reads back in onCreateView.
		answers.put(15, numberMeals.getText().toString().equals("") ? "0" : numberMeals.getText().toString());
		answers.put(16, "3");
		answers.put(17, String.valueOf(checkSymptoms.isChecked()));
		answers.put(18, String.valueOf(checkSleep.isChecked()));
		answers.put(19, String.valueOf(checkStress.isChecked()));

		// The order is: set the flag, store and upload, refresh the activity's goals, then
		// navigate home.
		preferences.edit().putBoolean("show user goal fragment", true).apply();
		saveAnswers(answers);
		activity.refreshGoals();

		activity.showHome();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();

		List<Answer> userAnswers = loadAnswers();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
		View view = inflater.inflate(R.layout.fragment_goals, container, false);

		final EditText numberMeals = view.findViewById(R.id.et_meals_quantity);
		final CheckBox checkSleep = view.findViewById(R.id.cb_sleep);
		final CheckBox checkStress = view.findViewById(R.id.cb_stress);
		final CheckBox checkSymptoms = view.findViewById(R.id.cb_symptom);

		final TextView breathNumberTextView = view.findViewById(R.id.tv_breaths_per_day);
		final TextView symptomsTextView = view.findViewById(R.id.tv_symptom_logging);
		final TextView sleepTextView = view.findViewById(R.id.tv_sleep_rating);
		final TextView stressTextView = view.findViewById(R.id.tv_stress_rating);

		final View breathsHitbox = view.findViewById(R.id.breaths_hitbox);
		final View symptomsHitbox = view.findViewById(R.id.symptom_hitbox);
		final View sleepHitbox = view.findViewById(R.id.sleep_hitbox);
		final View stressHitbox = view.findViewById(R.id.stress_hitbox);

		final View saveGoalBtn = view.findViewById(R.id.btn_goal);
		final View backArrow = view.findViewById(R.id.back_arrow);
		final TextView headingName = view.findViewById(R.id.heading_name);

		headingName.setText(R.string.settings_preferences);

		backArrow.setOnClickListener(v -> onBackClicked(v));

		tintDrawables(symptomsTextView);
		tintDrawables(sleepTextView);
		tintDrawables(stressTextView);

		// If several answers share a question id, the later one in the list overwrites the earlier
		// one in the map. An id with no answer gives null, and Boolean.parseBoolean(null) is
		// false, so that box stays unchecked.
		if (userAnswers.size() > 0) {
			LinkedHashMap<Integer, String> answers = new LinkedHashMap<>();
			for (Answer a : userAnswers) {
				answers.put(a.qid, a.answer);
			}

			numberMeals.setText(answers.get(15));
			checkSymptoms.setChecked(Boolean.parseBoolean(answers.get(17)));
			checkSleep.setChecked(Boolean.parseBoolean(answers.get(18)));
			checkStress.setChecked(Boolean.parseBoolean(answers.get(19)));
		}

		breathsHitbox.setOnClickListener(v -> toggleBreathsText(view, v));

		sleepHitbox.setOnClickListener(v -> toggleSleepGoal(view, v));
		stressHitbox.setOnClickListener(v -> toggleStressGoal(view, v));
		symptomsHitbox.setOnClickListener(v -> toggleSymptomGoal(view, v));

		// The preferences and form widgets are captured here, so every save reads the widgets'
		// state at click time.
		saveGoalBtn.setOnClickListener(v -> saveGoals(numberMeals, checkSymptoms, checkSleep, checkStress, preferences, v));
		return view;
	}

	private void onBackClicked(View view) {
		activity.onBackPressed();
	}
}
