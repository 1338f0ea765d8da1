/*
 * Shows one of several onboarding and challenge interstitial screens, chosen by the "linking
 * screen to load" string extra of the launching intent. onCreate reads the extras,
 * showScreenLayout inflates the matching layout, and a per-screen setup method then fills in text,
 * starts any countdown and wires the button. Only the generic layout's branch binds the shared
 * view fields. Most button handlers start another activity (main, questionnaire or breath test)
 * and finish this one. The high-baseline screen instead offers a timed retake or a reschedule, and
 * its timer is kept in countDownTimer so that leaving the screen can cancel it.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.UserPref;

import app.fragments.FragmentCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.charts.AnalyticsLogger;

import app.database.NotificationAdapter;
import app.database.BreathLogRepo;
import app.database.UserPrefRepository;

import app.challenge.ChallengeHelper;

import app.dialogs.ExhalationEndDialog;

/**
 * Also implements FragmentCallback, so hosted fragments can swap what is shown in linking_frame.
 */
public class LinkingScreenActivity extends AppCompatActivity implements FragmentCallback {
	/**
	 * Holds only the high-baseline retake timer, so onBackPressed, onDestroy and
	 * continueWithHighBaseline can cancel it. It is null when no retake countdown runs.
	 */
	private CountDownTimer countDownTimer;

	private boolean justSignedUp;
	int currentPage = 0;

	/**
	 * Values of the "linking screen to load" extra. onCreate and showScreenLayout switch on them,
	 * so a caller must pass one of these exact strings.
	 */
	private final static String GREAT_START = "great to meet you";
	private final static String SYMPTOM_TIME = "talking about your symptoms";
	private final static String BASICS = "lets start with some basics";
	private final static String WAIT_FOR_BREATH = "understanding your digestion";
	private final static String WELCOME_SCREEN = "come back soon";
	private final static String SET_UP_COMPLETE = "setup complete";
	private final static String START_CHALLENGE = "challenge practice breath complete";
	private final static String BREATH_ONBOARD = "practice breath complete";
	private final static String HIGH_BASELINE = "challenge high baseline reading";
	private final static String BREATH_TUTORIAL_6WP = "log breath tutorial for 6wp";
	private final static String GREAT_JOB = "great job";
	private final static String REACTIVE = "reactive screen";

	/**
	 * Questionnaire page that the setup-complete screen both stores in preferences and passes to
	 * QuestionnaireActivity.
	 */
	private final static int CURRENT_PAGE_QUESTIONNAIRE = 15;

	int practiceBreaths = 1;
	/**
	 * These fields are bound only by the default branch of showScreenLayout. Screens with their
	 * own layout leave them null and look up their views by id instead.
	 */
	TextView timeLeft;
	AppCompatButton button;
	TextView text1;
	TextView text2;
	TextView secondaryButton;
	ImageView screenImage;
	String screenName;
	ProgressBar progressBar;
	/**
	 * Filled by loadReactiveScreen for the reactive screen. problemFoods is the comma-separated
	 * extra, foodList is its split, and firstFoodPercent is the percentage looked up for the first
	 * food.
	 */
	Map<String, String> percentages;
	String[] foodList;
	String firstFoodPercent = "";
	String problemFoods;

	/**
	 * Button of the come-back-soon screen, which returns to MainActivity.
	 */
	public void setupReturnButton() {

		AppCompatButton b = (AppCompatButton) findViewById(R.id.linking_screen_btn);

		b.setOnClickListener(this::returnToMain);

	}

	/**
	 * Reads the test count from ChallengeHelper to choose a variant. At 4 or more tests the retry
	 * button becomes a test-tomorrow action with no countdown. Below 4 a 15-minute retake
	 * countdown runs, and on the first test the continue-with-high option is also hidden.
	 */
	public void setupHighBaselineScreen() {

		AnalyticsLogger.logEvent("high_baseline_retake_shown");

		TextView retryIn15Tv = findViewById(R.id.tv_retry_in_15);
		TextView rescheduleTv = findViewById(R.id.tv_reschedule);
		TextView continueHighTv = findViewById(R.id.tv_continue_high);
		LinearLayout llTips = findViewById(R.id.ll_tips);
		Button continueBtn = findViewById(R.id.continue_with_high_btn);
		Button retryBtn = findViewById(R.id.retry_btn);
		int breathCount = ChallengeHelper.INSTANCE.getTestCount();

		// For example, breathCount 4 hides the retry hint and the tips but keeps the reschedule
		// text. breathCount 2 shows the retry-first text, hides reschedule and keeps continue
		// visible.
		if (breathCount >= 4) {
			retryIn15Tv.setVisibility(View.GONE);
			retryBtn.setText(R.string.linking_high_baseline_test_tomorrow_btn);
			llTips.setVisibility(View.GONE);
		} else {
			retryIn15Tv.setText(R.string.linking_high_baseline_retry_first);
			rescheduleTv.setVisibility(View.GONE);
			if (breathCount == 1) {
				retryIn15Tv.setText(R.string.linking_high_baseline_retry_again);
				continueHighTv.setVisibility(View.GONE);
				continueBtn.setVisibility(View.GONE);
			}
		}

		Long startTime = ChallengeHelper.INSTANCE.getStartTime();
		// Without a recorded start time the retake window cannot be computed, so the screen
		// closes.
		if (startTime == null) {
			finish();
			return;
		}
		// retake is allowed 15 minutes after the start time
		long retakeEnd = startTime + (15 * 60 * 1000);

		// Goes negative once the window has passed. For example, a start 10 minutes ago leaves
		// 300000 ms, which shows as 5m 0s.
		long remainingTime = retakeEnd - System.currentTimeMillis();

		// Each one-second tick overwrites the retry label with the time left, and onFinish
		// restores the retry text.
		countDownTimer = breathCount >= 4 ? null : new CountDownTimer(remainingTime, 1000) {
			public void onTick(long millisUntilFinished) {
				retryBtn.setText(formatCountdown(millisUntilFinished));
			}

			public void onFinish() {
				retryBtn.setText(R.string.linking_high_baseline_retry_btn);
			}
		}.start();

		// breathCount and retakeEnd are captured now. handleRetry checks the clock against
		// retakeEnd when the button is tapped, not whether the timer has finished.
		retryBtn.setOnClickListener(v -> handleRetry(breathCount, retakeEnd, v));

		continueBtn.setOnClickListener(this::continueWithHighBaseline);


	}

	/**
	 * Runs on the generic layout. NEXT records the walkthrough step and launches the breath test
	 * in tutorial mode.
	 */
	public void setupLogBreathScreen() {
		button.setVisibility(View.VISIBLE);
		button.setText("NEXT");

		secondaryButton.setVisibility(View.GONE);
		screenImage.setImageResource(R.drawable.ic_device_6wdp_w1);

		text1.setText(getResources().getString(R.string.linking_log_breath_6wp_txt_1));
		text2.setText(getResources().getString(R.string.linking_log_breath_6wp_txt_2));

		button.setOnClickListener(this::startLogBreathTutorial);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops the retake ticks from updating a screen that is being left.
		if (this.countDownTimer != null) {
			this.countDownTimer.cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent getIntentWithInfo = getIntent();

		// Each extra is read only if present; otherwise the field defaults stand (page 0, one
		// practice breath, null screen).
		if (getIntentWithInfo.hasExtra("current page"))
			currentPage = getIntentWithInfo.getIntExtra("current page", 0);

		if (getIntentWithInfo.hasExtra("linking screen to load"))
			screenName = getIntentWithInfo.getStringExtra("linking screen to load");

		if (getIntentWithInfo.hasExtra("how many practice breaths have happened"))
			practiceBreaths = getIntentWithInfo.getIntExtra("how many practice breaths have happened", 1);

		//need to set content view after getting intent so we know which screen to load
		showScreenLayout(screenName);

		// With no screen name, the generic layout stays empty. Switching on a null String would
		// throw, so the method returns here.
		if (screenName == null) return;

		//go to screen function
		switch (screenName) {

			case BASICS:
			case SYMPTOM_TIME:
				setupScreenActions();
				break;

			case BREATH_ONBOARD:
				setupBreathCountdownScreen();
				break;

			case HIGH_BASELINE:
				setupHighBaselineScreen();
				break;

			case WELCOME_SCREEN:
				setupReturnButton();
				break;

			case GREAT_START:
				setupScreenActions();
				break;

			case REACTIVE:
				loadReactiveScreen();
				break;

			case WAIT_FOR_BREATH:
			case SET_UP_COMPLETE:
				setupScreenActions();
				break;

			case START_CHALLENGE:
				setupBaselineCountdown();
				break;

			case BREATH_TUTORIAL_6WP:
				setupLogBreathScreen();
				break;

			case GREAT_JOB:
				setupGreatJobScreen();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.countDownTimer != null) {
			this.countDownTimer.cancel();
		}
	}

	/**
	 * Greets the user by the saved alias, or with an empty name when AppSettings reports
	 * anonymous. It hides both buttons and opens the main screen automatically after 4 seconds.
	 */
	public void setupGreatJobScreen() {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

		screenImage.setImageResource(R.drawable.greatjob);
		String alias = sharedPreferences.getString("alias", "not set");
		String userName = AppSettings.isAnonymous()
				? ""
				: alias;

		text1.setText(getResources().getString(R.string.linking_end_of_onboarding_txt_1, userName));

		text2.setText(getResources().getString(R.string.linking_end_of_onboarding_txt_2));

		button.setVisibility(View.GONE);
		secondaryButton.setVisibility(View.GONE);

		new Handler().postDelayed(this::openMainScreen, 4000);

	}

	/**
	 * Wires the button for screens that have their own layouts, looking views up by id. The shared
	 * fields are null for those layouts, which the null check below covers.
	 */
	public void setupScreenActions() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
		String alias = sharedPreferences.getString("alias", "not set");

		if (button != null && secondaryButton != null) {
			button.setVisibility(View.GONE);
			secondaryButton.setVisibility(View.GONE);
		}

		switch (screenName) {
			case GREAT_START:

				TextView mainText = (TextView) findViewById(R.id.linking_screen_text1);
				mainText.setText(getResources().getString(R.string.linking_great_to_meet, alias));

				AppCompatButton b = (AppCompatButton) findViewById(R.id.linking_screen_btn);
				b.setOnClickListener(this::openQuestionnaire);

				//reset the saved questionnaire page
				sharedPreferences
						.edit()
						.putInt("current page", 0)
						.apply();

				break;

			case SYMPTOM_TIME:

			case BASICS:

				b = (AppCompatButton) findViewById(R.id.linking_screen_btn);
				b.setOnClickListener(this::finishIntroScreen);

				break;

			// Depends on loadReactiveScreen having set foodList and firstFoodPercent first. The
			// text shows the first food and its percentage.
			case REACTIVE:
				TextView bodyTxt2 = findViewById(R.id.linking_screen_text2);
				bodyTxt2.setText(getResources().getString(R.string.linking_reactive_txt_2,
						firstFoodPercent, foodList[0]));

				AppCompatButton btn = findViewById(R.id.linking_screen_btn);

				btn.setOnClickListener(this::openQuestionnaireWithProblemFoods);
				break;

			case SET_UP_COMPLETE:

				// Stores page 15 in preferences. openQuestionnaireAtPage15 also passes the same
				// page as an intent extra.
				sharedPreferences.edit().putInt("current page",
						CURRENT_PAGE_QUESTIONNAIRE).apply();

				b = (AppCompatButton) findViewById(R.id.linking_screen_btn);
				b.setOnClickListener(this::openQuestionnaireAtPage15);

				break;

			case WAIT_FOR_BREATH:
				TextView digestTxt = (TextView) findViewById(R.id.linking_screen_text1);
				digestTxt.setText(getResources().getString(R.string.linking_digestion_txt_1, alias));

				b = (AppCompatButton) findViewById(R.id.linking_screen_btn);
				b.setOnClickListener(this::finishFromDigestion);
				break;

		}
	}

	/**
	 * Opens MainActivity without a transition and finishes, so back does not return to this
	 * screen.
	 */
	private void returnToMain(View view) {
		Intent returnToMain = new Intent(LinkingScreenActivity.this,
				MainActivity.class);
		returnToMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(returnToMain);
		finish();
	}

	/**
	 * Renders milliseconds as minutes and seconds. For example, 125000 ms becomes 125 s, then 2
	 * minutes remainder 5, giving "2m 5s".
	 */
	private String formatCountdown(long ms) {

		int secondsLeft = (int) ms / 1000;
		int minutesLeft = secondsLeft / 60;
		secondsLeft %= 60;

		return String.format(Locale.ENGLISH, "%dm %ds", minutesLeft, secondsLeft);
	}

	private void finishFromDigestion(View view) {
		finish();
	}

	private void finishIntroScreen(View view) {
		finish();
	}

	/**
	 * Stops the retake countdown and records in ChallengeHelper that the high baseline was
	 * accepted. It then shows a non-cancelable exhalation-end dialog over this still-open
	 * activity.
	 */
	private void continueWithHighBaseline(View view) {

		AnalyticsLogger.logEvent("high_baseline_retake_continue");

		if (this.countDownTimer != null) {
			this.countDownTimer.cancel();
		}

		ChallengeHelper.INSTANCE.setPassedHighBaselineCheck(true);
		DialogFragment dialog = ExhalationEndDialog.newInstance();
		dialog.setCancelable(false);

		AppUtils.showDialog(this, dialog);

	}

	/**
	 * Sets the walkthrough step to 2 before launching the breath test. LogBreath6WPActivity writes
	 * the same key, to -1 on create and to 1 on completion.
	 */
	private void startLogBreathTutorial(View view) {
		PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
				.edit()
				.putInt("6wp walkthrough steps", 2)
				.apply();

		AppUtils.startBreathTest(this, true);
	}

	/**
	 * Handler of the practice-breath screen's button once its countdown ends. It records the
	 * high-baseline preference, then goes home and closes.
	 */
	private void completeBaselineFlow(View view) {
		saveHighBaselineReading();

		AppUtils.openHomeScreen(this);
		finish();
	}

	private void openMainScreen() {
		Intent openMainScreen = new Intent(LinkingScreenActivity.this, MainActivity.class);
		openMainScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// When justSignedUp is set, both the signed-up and logged-in extras go to the main screen.
		if (justSignedUp) {
			openMainScreen.putExtra("just signed up", true);
			openMainScreen.putExtra("just logged in", true);
		}
		startActivity(openMainScreen);
		finish();
	}

	/**
	 * Pops back to the "root fragment" entry while keeping it, then replaces linking_frame. When
	 * asked, it pushes under the same name, so the next call pops back to this point. Nothing
	 * happens once state is saved, since committing after onSaveInstanceState throws.
	 */
	@Override
	public void onFragmentResult(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		if (!fm.isStateSaved()) {
			fm.popBackStack("root fragment", 0);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.linking_frame, fragment, tag);
			if (addToBackStack)
				ft.addToBackStack("root fragment");
			ft.commit();
		}
	}

	private void openQuestionnaire(View view) {
		Intent openQuestionnaire = new Intent(this, QuestionnaireActivity.class);
		openQuestionnaire.putExtra("just logged in", true);
		this.startActivity(openQuestionnaire);
		finish();
	}

	private void openQuestionnaireWithProblemFoods(View view) {
		Intent openQuestionnaire = new Intent(this, QuestionnaireActivity.class);
		openQuestionnaire.putExtra("just logged in", true);
		// problemFoods is forwarded unchanged as the comma-separated string.
		openQuestionnaire.putExtra("list of problem foods", problemFoods);
		this.startActivity(openQuestionnaire);
		finish();
	}

	private void openQuestionnaireAtPage15(View view) {
		Intent openQuestionnaire = new Intent(this, QuestionnaireActivity.class);

		openQuestionnaire.putExtra("just logged in", true);
		openQuestionnaire.putExtra("current page",
				CURRENT_PAGE_QUESTIONNAIRE);
		this.startActivity(openQuestionnaire);
		finish();
	}

	private void exitToHome(View view) {
		AppUtils.openHomeScreen(this);
		finish();
	}

	private void showScreenLayout(String screenName) {
		// A null name is treated as empty and falls to the generic layout. The START_CHALLENGE,
		// GREAT_JOB and BREATH_TUTORIAL_6WP screens use this default branch and need the fields it
		// binds.
		if (screenName == null) screenName = "";
		switch (screenName) {

			case BREATH_ONBOARD:
				setContentView(R.layout.linking_screen_practice_breath_complete);
				break;

			case HIGH_BASELINE:
				setContentView(R.layout.linking_screen_high_baseline);
				break;

			case WELCOME_SCREEN:
				setContentView(R.layout.linking_screen_come_back_soon);
				break;

			case WAIT_FOR_BREATH:
				setContentView(R.layout.linking_screen_digestion);
				break;

			case SET_UP_COMPLETE:
				setContentView(R.layout.linking_screen_set_up_complete);
				break;

			case GREAT_START:
				setContentView(R.layout.linking_screen_great_to_meet);
				break;

			case SYMPTOM_TIME:
				setContentView(R.layout.linking_screen_symptoms);
				break;

			case BASICS:
				setContentView(R.layout.linking_screen_get_started);
				break;

			case REACTIVE:
				setContentView(R.layout.linking_screen_reactive);
				break;

			default:
				setContentView(R.layout.linking_screens);

				screenImage = (ImageView) findViewById(R.id.linking_screen_image);
				text1 = (TextView) findViewById(R.id.linking_screen_text1);
				text2 = (TextView) findViewById(R.id.linking_screen_text2);
				timeLeft = (TextView) findViewById(R.id.tv_time_left);
				button = (AppCompatButton) findViewById(R.id.linking_screen_btn);
				secondaryButton = (TextView) findViewById(R.id.linking_screen_btn2);
				progressBar = (ProgressBar) findViewById(R.id.progress_bar);

				// The progress bar is hidden on every screen that uses the generic layout.
				progressBar.setVisibility(View.GONE);

				break;

		}
	}

	/**
	 * Maps each food category to a display percentage. Keys must match the names in the
	 * problem-foods extra exactly, or the lookup yields null.
	 */
	private void initPercentages() {
		percentages = new HashMap<String, String>() {{
			put("Dairy", "31.7%");
			put("Meat", "6.5%");
			put("Eggs", "9.1%");
			put("High-fat", "13.8%");
			put("Bread", "24.0%");
			put("Pasta", "17.5%");
			put("Beans", "17.2%");
			put("Coffee", "12.8%");
			put("Sweeteners", "13.6%");
			put("Sodas", "10.6%");
			put("Alcohol", "15.4%");
			put("Garlic & Onions", "18.2%");
			put("Fruit", "5.5% ");
			put("Dried Fruit", "8.3%");
			put("Spicy Food", "14.9%");
		}};
	}

	private void loadReactiveScreen() {

		// The problem-foods string is stored under the extra key "12".
		problemFoods = getIntent().getExtras().getString(String.valueOf(12));

		initPercentages();

		// Splits on commas without trimming. For example, "Dairy,Bread" gives [Dairy, Bread] and a
		// first percent of "31.7%".
		foodList = problemFoods.split(",");
		firstFoodPercent = percentages.get(foodList[0]);
		setupScreenActions();

	}

	/**
	 * At 4 or more tests, it cancels breath notifications, reads the challenge and ends it, then
	 * opens the reschedule fragment one day ahead. Below 4, a tap does something only after
	 * retakeEnd, when it asks MainActivity to restart the challenge. Earlier taps do nothing.
	 */
	private void handleRetry(int breathCount, long retakeEnd, View view) {
		if (breathCount >= 4) {
			AnalyticsLogger.logEvent("high_baseline_reschedule_reschedule");
			new NotificationAdapter().cancelAllBreathNotifications(LinkingScreenActivity.this);
			Challenge challenge = ChallengeHelper.INSTANCE.getChallenge();
			ChallengeHelper.INSTANCE.finishChallenge();
			Intent i = new Intent(LinkingScreenActivity.this, MainActivity.class);
			i.putExtra("frag to load", "RescheduleFragment");
			i.putExtra("Previous destination", "BreathActivity");
			i.putExtra("frag day offset", 1);
			i.putExtra("challenge_to_schedule", challenge);
			startActivity(i);
			finish();
		} else if (System.currentTimeMillis() > retakeEnd) {
			AnalyticsLogger.logEvent("high_baseline_retake_waited");
			Intent i = new Intent(LinkingScreenActivity.this, MainActivity.class);
			i.putExtra("restart challenge", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Sets user preference 24 to "t". If none exists for the user, a new record stamped with the
	 * current time is inserted; otherwise AppSettings updates it.
	 */
	private void saveHighBaselineReading() {
		UserPrefRepository prefRepo = new UserPrefRepository();
		int current_user_id = AppSettings.getUserId();
		UserPref highBaselinePref = prefRepo.getPref(current_user_id, 24);

		if (highBaselinePref == null) {

			UserPref usedOnboardingChallengeKitPref = new UserPref(24,
					current_user_id,
					System.currentTimeMillis(),
					"t");

			prefRepo.insertPref(usedOnboardingChallengeKitPref, false);

		} else {
			AppSettings.setUserPref(24, "t");
		}
	}


	/**
	 * Runs a 2-minute countdown on the generic layout's button, which is disabled on each tick and
	 * re-enabled with the record-baseline label at the end. A tap goes home.
	 */
	public void setupBaselineCountdown() {

		screenImage.setImageResource(R.drawable.greatjob);
		text1.setText(getResources().getString(R.string.linking_end_of_onboarding_txt_1_no_user));

		text2.setText(getResources().getString(R.string.linking_start_challenge));

		timeLeft.setVisibility(View.INVISIBLE);

		button.setVisibility(View.VISIBLE);
		button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDay));

		secondaryButton.setVisibility(View.GONE);

		//2 minutes
		int countDownSecs = 60 * 2;

		// The initial label reads 02:00 until the first tick replaces it.
		int minutesLeft = countDownSecs / 60;
		int secondsLeft = countDownSecs % 60;

		button.setText(String.format(Locale.US, "%02d:%02d", minutesLeft, secondsLeft));

		new CountDownTimer((2 * 60000), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

				// Truncates to whole seconds. For example, 119600 ms becomes 119 s, shown as
				// 01:59.
				int countDownSecs = (int) (millisUntilFinished / 1000);

				int minutesLeft = countDownSecs / 60;
				int secondsLeft = countDownSecs % 60;
				String timeLeftNicely = String.format(Locale.US,
						"%02d:%02d", minutesLeft, secondsLeft);

				button.setText(timeLeftNicely);

				button.setEnabled(false);
			}

			@Override
			public void onFinish() {
				button.setEnabled(true);
				button.setText(R.string.breath_guide_btn_record_baseline);
			}
		}.start();

		button.setOnClickListener(this::exitToHome);
	}

	/**
	 * Runs the same 2-minute countdown on the practice-breath layout's own button, ending with the
	 * record-breath label in another text color. A tap completes the baseline flow.
	 */
	public void setupBreathCountdownScreen() {
		AppCompatButton breathBtn = (AppCompatButton) findViewById(R.id.linking_screen_btn);
		//2 minutes
		int countdownSeconds = 120 / 1;
		int minutesLeft = countdownSeconds / 60;
		int secondsLeft = countdownSeconds % 60;

		breathBtn.setText(String.format(Locale.US, "%02d:%02d", minutesLeft, secondsLeft));

		new CountDownTimer((120 * 1000), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

				int countdownSeconds = (int) (millisUntilFinished / 1000);
				int minutesLeft = countdownSeconds / 60;
				int secondsLeft = countdownSeconds % 60;
				String timeLeftNicely =
						String.format(Locale.US, "%02d:%02d", minutesLeft, secondsLeft);
				breathBtn.setText(timeLeftNicely);
				breathBtn.setEnabled(false);
			}

			@Override
			public void onFinish() {
				breathBtn.setEnabled(true);
				breathBtn.setTextColor(getResources().getColor(R.color.textColorOnTertiary1));
				breathBtn.setText(R.string.breath_guide_btn_record_breath);
			}
		}.start();

		breathBtn.setOnClickListener(this::completeBaselineFlow);
	}


}
