/*
 * Keeps two counters in the default shared preferences: a usage counter and a satisfaction score.
 * When the score is high enough, the remote config switch is on and more than 14 days have passed
 * since the last request, it sets an "ask for review" flag. It also sends a single user review to
 * the server through UploadTask, using the email and password stored in the same preferences. One
 * shared instance is created on the first getInstance call.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.UserReview;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import upload.tasks.UploadTask;

import com.google.gson.Gson;

public class DailyRefresher {
	private static DailyRefresher instance;
	/**
	 * Read once, when the shared instance is built. While short challenge mode is on, updateScore
	 * returns early and both counters stay unchanged.
	 */
	private final boolean reviewsDisabled = AppSettings.isShortChallengeMode();

	public static DailyRefresher getInstance() {
		if (instance == null) {
			instance = new DailyRefresher();
		}
		return instance;
	}

	public void updateScore(int satisfactionPoints) {
		if (reviewsDisabled)
			return;

		Context context = CustomApplication.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The usage counter goes up by one on every call that gets past the early return. The
		// score is floored at -300, so a stored -290 plus -20 points is saved as -300.
		int daysUsed = prefs.getInt("app usage score", 0) + 1;
		int score = Math.max(prefs.getInt("app satisfaction score", 0) + satisfactionPoints, -300);
		// The window is 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which still fits in an int. A
		// missing previous time reads as 0, so the first check passes on time alone. A stored 50
		// plus 1 point gives 51, which is above 50 and passes.
		if (FirebaseRemoteConfig.getInstance().getBoolean("request_review_android") && System.currentTimeMillis() - prefs.getLong("ask for review previous time", 0) > 14 * 24 * 60 * 60 * 1000 && score > 50) {
			prefs.edit()
					.putBoolean("ask for review", true)
					.putLong("ask for review previous time", System.currentTimeMillis())
					.apply();

			// Reset after asking the user for a review
			score = 0;
		}

		// Both counters are written even when a request was just flagged, so the reset score of 0
		// is what gets stored.
		prefs.edit()
				.putInt("app usage score", daysUsed)
				.putInt("app satisfaction score", score)
				.apply();
	}

	/**
	 * Returns without sending anything if either stored credential is missing or empty. Otherwise
	 * the review is wrapped in a one-element list, serialized to a JSON array and sent with the
	 * script name and credentials in insertion order.
	 */
	public void sendReview(UserReview review) {
		Context context = CustomApplication.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String email = prefs.getString("email", "");
		String password = prefs.getString("pwd", "");

		if (email.isEmpty() || password.isEmpty())
			return;

		List<UserReview> reviewList = new ArrayList<>();
		reviewList.add(review);
		String postData = new Gson().toJson(reviewList);

		LinkedHashMap<String, String> parameter_map = new LinkedHashMap<>();
		parameter_map.put("script_name", "insert_reviews.php");
		parameter_map.put("user_email", email);
		parameter_map.put("user_password", password);
		parameter_map.put("post_data", postData);

		UploadTask inserter = new UploadTask();
		inserter.execute(parameter_map);
	}

	/**
	 * Each app open counts as one satisfaction point.
	 */
	public void onAppOpened() {
		updateScore(1);
	}
}
