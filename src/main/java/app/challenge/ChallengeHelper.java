package app.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.ScheduledChallenge;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NextChallengeBreathTest;
import com.prirovo.pressdemo.R;

import app.notification.ScheduledNotification;
import app.notification.NotificationFactory;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import app.fragments.DailyRefresher;

import java.util.List;
import java.util.Map;

import reporting.ActivityTracker;
import app.charts.AnalyticsLogger;
import app.charts.FodmapUiUtilsKt;

import app.database.ChallengeAdapter;
import app.database.ChallengeResultStore;
import app.database.NotificationAdapter;
import app.database.ScheduledChallengeDao;
import app.database.BreathLogRepo;

import app.dialogs.ExtendChallengeDialog;

/**
 * A hub for creating a challenge.
 *
 * USAGE:
 * ----- new challenge ------
 * 1. create a new challenge with createFodmapChallenge(id) or createCustomChallenge(id)
 * 2. start it with startChallenge(challengeToStart, interval, duration, endOnTwoPositive, activity)
 * 3. call finishChallenge()
 * ----- current challenge ------
 * 1. call checkEndOfChallenge() and show after test to determine if should end
 * 2. show reminder for next test: getMinutesUntilNextTest(), hasStartTime(), getStartTime()
 * 3. show end dialog (do not allow ending early): getChallengeEndTime()
 * 4. show challenge UI: hasChallenge(), getChallenge()
 */
public final class ChallengeHelper {
    public final static ChallengeHelper INSTANCE = new ChallengeHelper();

    private static Challenge currentChallenge = null;
    private static Long challengeStartMs = null;

    private static int intervalMinutes = 15;
    private static int durationMinutes = 180;

    private static int extensionCount = 0;
    private static boolean inulinRiseDetected = false;

    private static boolean passedHighBaselineCheck = false;
    private static boolean endOnTwoPositive = false;

    static {
        endOnTwoPositive = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getBoolean("prefEndOnTwoPositive", false);
        extensionCount = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("prefNumberOfExtension", 0);
        inulinRiseDetected = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getBoolean("prefInulinRiseDetected", false);
        passedHighBaselineCheck = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getBoolean("prefPassedHighBaselineCheck", false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        long currentStartMs = sharedPref.getLong("prefChallengeStartMS", -1L);
        if (currentStartMs != -1) {
            // The challenge id is its creation timestamp, which is the same value that the tests
            // are keyed by.
            currentChallenge = new ChallengeAdapter().getChallenge(currentStartMs);

            // get start time
            List<Test> tests = new BreathLogRepo().fetchTests(AppSettings.getUserId(), currentStartMs, false);
            Test firstTest = tests.isEmpty() ? null : tests.get(0);

            // The start time stays null until the first test exists. hasStartTime() reflects that.
            challengeStartMs = firstTest != null ? firstTest.test_created_on : null;
        }

        // get interval and duration
        INSTANCE.setInterval(sharedPref.getInt("prefChallengeInterval", Challenge.getDefaultStartingInterval(currentChallenge != null ? currentChallenge.food_id : 0)));
        INSTANCE.setDuration(sharedPref.getInt("prefChallengeDuration", Challenge.getDefaultDuration(currentChallenge != null ? currentChallenge.food_id : 0)));
    }


    private ChallengeHelper() {
    }

    // OPERATIONS FOR CONTROLLING CHALLENGES

    /**
     * Starts a challenge with the given interval and ending Thresholds.
     *
     * @param challengeToStart The challenge to start
     * @param interval The interval to use for this challenge. If null, uses the default interval for that challenge
     * @param duration The duration to use for this challenge, in minutes. If null, uses the default duration for that challenge
     * @param activity The calling activity
     */
    public Challenge startChallenge(Challenge challengeToStart, @Nullable Integer interval, @Nullable Integer duration, @Nullable Boolean endOnTwoPositive, Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        int userId = AppSettings.getUserId();
        challengeToStart.challenge_created_on = System.currentTimeMillis();
        currentChallenge = challengeToStart;
        currentChallenge.uid = userId;

        // The start time is cleared because it is set only when the first test is taken (see
        // updateStartTime). Extension and rise state from a previous challenge must not carry
        // over.
        challengeStartMs = null;
        setExtensionCount(0);
        setInulinRiseDetected(false);
        setPassedHighBaselineCheck(false);

        // The start key is persisted before the save so that the static initializer can find this
        // challenge after a restart.
        sharedPref.edit().putLong("prefChallengeStartMS", challengeToStart.challenge_created_on).apply();

        ChallengeAdapter challengeAdapter = new ChallengeAdapter();
        challengeAdapter.insertChallenge(currentChallenge);
        challengeAdapter.uploadPending();

        if (interval != null) {
            setInterval(interval);
        } else {
            setInterval(Challenge.getDefaultStartingInterval(currentChallenge.food_id));
        }

        if (duration != null) {
            setDuration(duration);
        } else {
            setDuration(Challenge.getDefaultDuration(currentChallenge.food_id));
        }

        if (endOnTwoPositive != null) {
            setEndOnTwoPositive(endOnTwoPositive);
        } else {
            setEndOnTwoPositive(false);
        }

        // Reminders left over from any earlier challenge are cancelled before this one runs.
        new NotificationAdapter().cancelAllBreathNotifications(activity);
        ScheduledChallengeDao scheduledChallengeDao = new ScheduledChallengeDao();
        List<ScheduledChallenge> scheduledChallenges = scheduledChallengeDao.getChallengesForUser(userId);

        // cancel similar scheduled challenges
        for (ScheduledChallenge scheduledChallenge : scheduledChallenges) {
            if (scheduledChallenge.food_id == challengeToStart.food_id) {
                scheduledChallengeDao.deleteByNotificationId(scheduledChallenge.notification_id);
                ScheduledNotification.dismiss(activity, scheduledChallenge.notification_id);
            }
        }


        return currentChallenge;
    }

    /**
     * Checks the state of the current challenge and ends it, or offers to extend it, when its time is up
     *
     * @param callback The callback to call; true if existing challenge and it's time to end
     */
    public void checkEndOfChallenge(Activity activity, Function2<? super Boolean, ? super Challenge, Unit> callback) {
        if (currentChallenge != null) {
            Long challengeEndTime = getChallengeEndTime();
            Long nextBreathTime = getWarningTime();

            // The end is reached when no further warning falls before the end time. This happens
            // when the warning is null or is later than the end.
            if (challengeEndTime != null && (nextBreathTime == null || nextBreathTime >= challengeEndTime)) {
                // no more warnings, I guess it's time to end?
                // if it's an inulin challenge (-7) with no rise yet, ask the user if they want to extend it by one hour.

                if (currentChallenge.food_id == -7 && !inulinRiseDetected) {
                    // Two extensions (4 and then 5 hours) is the limit. After that the challenge
                    // ends without asking again.
                    if (extensionCount >= 2) {
                        Log.d("ChallengeHelper", "Inulin challenge ended at 5 hours, still no rise detected.");
                        // final test, no rise
                        showNoRiseDialog(activity);

                        callback.invoke(true, finishChallenge());
                    } else {
                        Log.d("ChallengeHelper", "Ask user to extend.");

                        ExtendChallengeDialog dialog = new ExtendChallengeDialog();
                        dialog.setListener(new ExtendListener(callback));
                        AppUtils.showDialog((AppCompatActivity) activity, dialog);
                    }
                } else {
                    callback.invoke(true, finishChallenge());
                }
            } else {
                callback.invoke(false, null);
            }
        } else {
            callback.invoke(false, null);
        }
    }

    /**
     * Stops the current challenge.
     *
     * @return The challenge that was just stopped. NULLABLE, in the case that there is no current
     *   challenge.
     */
    public Challenge finishChallenge() {
        return endChallenge(false);
    }


    /**
     * Stops the current challenge. ChallengeResult object can be created.
     *
     * @return The challenge that was just stopped. NULLABLE, in the case that there is no current
     *   challenge.
     */
    public Challenge endChallenge(boolean success) {
        Log.d("ChallengeHelper", "endChallenge()");

        Challenge challenge = currentChallenge;
        if (currentChallenge != null) {
            AnalyticsLogger.logEvent("completed_challenge");
            Log.d("FM", "completed challenge " + currentChallenge.label);

            BreathLogRepo adapter = new BreathLogRepo();
            List<Test> tests = adapter.fetchTests(AppSettings.getUserId(), currentChallenge.challenge_created_on, false);

            // A caller passing true skips the criteria check. Otherwise success depends on the
            // test count and span in shouldEndChallenge.
            if (!success) {
                success = shouldEndChallenge(currentChallenge, tests);
            }

            // A result is stored only on success. A failed challenge leaves no ChallengeResult.
            if (success) {
                ChallengeResult cr = new ChallengeResult(
                    AppSettings.getUserId(),
                    currentChallenge.challenge_created_on,
                    tests
                );

                ChallengeResultStore resultAdapter = new ChallengeResultStore();
                resultAdapter.insertResult(cr);
                resultAdapter.upload();

                DailyRefresher.getInstance().updateScore(10);
            } else {
                DailyRefresher.getInstance().updateScore(-200);
                AnalyticsLogger.logEvent("failed_challenge");
            }

            new ChallengeAdapter().uploadPending();

            // The state is cleared last so that the fields above are still readable while the
            // result is built.
            clearChallenge();
            Log.d("FM", "Stopped challenge, created on " + (challenge != null ? challenge.challenge_created_on : null));

        }
        return challenge;
    }

    public void clearChallenge() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        sharedPref.edit().remove("prefChallengeStartMS").apply();

        currentChallenge = null;
        challengeStartMs = null;

        setExtensionCount(0);
        setInulinRiseDetected(false);
        setPassedHighBaselineCheck(false);
    }

    public void restartChallenge(Activity activity) {
        AnalyticsLogger.logEvent("restarted_challenge");

        if (currentChallenge != null) {
            Challenge challenge = currentChallenge;
            // The settings are captured before clearChallenge, because it resets the flags.
            // startChallenge then restores the interval, duration and endOnTwo.
            int interval = intervalMinutes;
            int duration = durationMinutes;
            boolean endOnTwo = endOnTwoPositive;

            clearChallenge();

            challenge.challenge_created_on = System.currentTimeMillis();

            startChallenge(challenge, interval, duration, endOnTwo, activity);
        }
    }

    // CHALLENGE LIFECYCLE STATUS
    public boolean hasChallenge() {
        return currentChallenge != null;
    }

    public Challenge getChallenge() {
        return currentChallenge;
    }

    public boolean hasStartTime() {
        return challengeStartMs != null;
    }

    public Long getStartTime() {
        return challengeStartMs;
    }

    public void updateStartTime() {
        if (currentChallenge != null) {
            // the first test of the challenge marks its start
            List<Test> tests = new BreathLogRepo().fetchTests(AppSettings.getUserId(), currentChallenge.challenge_created_on, false);
            // This assumes at least one test is stored for the current challenge. An empty list
            // throws.
            challengeStartMs = tests.get(0).test_created_on;
        }
    }

    public int getCurrentInterval() {
        // for inulin challenge and if rise detected, change the interval to half of the user's choice
        if (currentChallenge != null && currentChallenge.food_id == -7 && INSTANCE.isInulinRiseDetected()) {
            // After a rise is detected on inulin, testing runs twice as often. For example, a 20
            // minute interval becomes 10 minutes, using integer division.
            return INSTANCE.getIntervalMinutes() / 2;
        }

        // otherwise just use the regular interval time
        return intervalMinutes;
    }

    public void setInterval(int interval) {
        intervalMinutes = interval;
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
            .edit().putInt("prefChallengeInterval", interval).apply();
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setDuration(int duration) {
        durationMinutes = duration;
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
        .edit().putInt("prefChallengeDuration", duration).apply();
    }

    /**
     * @return The challenge's end time as a timestamp, or NULL if no challenge exists
     */
    public Long getChallengeEndTime() {
        if (hasChallenge() && hasStartTime()) {
            long endTime;
            //if Inulin challenge, extension count determine the end time
            if (currentChallenge.food_id == -7) {
                // Inulin challenges (food id -7) run one extra hour per extension. With a 180
                // minute duration and extensionCount 2, the end is the start plus 300 minutes
                // before the grace period.
                endTime = challengeStartMs + minutesToMillis(durationMinutes + (extensionCount * 60));
            } else {
              endTime = challengeStartMs + minutesToMillis(durationMinutes);
            }
            // add grace period for measurements
            return endTime + minutesToMillis(getCurrentInterval()) / 2;
        }
        return null;
    }

    /**
     * @return The time to give a warning for user to take a test. If a test should be given before
     *   the challenge ends, this will return a time. If nothing is needed for the user to do, or a
     *   challenge hasn't started, returns NULL.
     */
    public Long getWarningTime() {
        if (hasChallenge() && hasStartTime()) {
            // check last test
            List<Test> tests = new BreathLogRepo().fetchTests(AppSettings.getUserId(), currentChallenge.challenge_created_on, false);
            Test lastTest = tests.isEmpty() ? null : tests.get(tests.size() - 1);
            long endTime = getChallengeEndTime();
            // Once the end time has passed, no further warning is due and null is returned.
            // Callers such as checkEndOfChallenge then treat the challenge as ready to end.
            if (System.currentTimeMillis() > endTime) {
                // past the end time
                return null;
            }

            // if should give warning, do so
            long nextTime = lastTest.test_created_on + minutesToMillis(getCurrentInterval());
            if (nextTime < endTime) {
                return nextTime;
            }
        }
        return null;
    }

    /**
     * Gets the number of test intervals left until the challenge ends
     * @return intervals from the last test to the end, or the planned number of tests if the challenge hasn't started
     */
    public int getMinutesUntilNextTest() {
        if (hasChallenge() && hasStartTime()) {
            List<Test> tests = new BreathLogRepo().fetchTests(AppSettings.getUserId(), currentChallenge.challenge_created_on, false);
            Test lastTest = tests.isEmpty() ? null : tests.get(tests.size() - 1);
            long endMs = getChallengeEndTime();
            int minutes = getCurrentInterval();

            // This result counts whole intervals and not minutes. With 120 minutes left and a 15
            // minute interval it returns 8.
            return (int) ((endMs - lastTest.test_created_on) / minutesToMillis(minutes));
        } else {
            // Before the first test this is the planned number of tests. It includes the baseline,
            // so 180 / 15 + 1 = 13.
            return durationMinutes / intervalMinutes + 1;
        }
    }

    /**
     * Gets the number of tests that have been taken for the current challenge, or 0 if there's no
     * current challenge.
     */
    public int getTestCount() {
        if (currentChallenge != null) {
            List<Test> tests = new BreathLogRepo().fetchTests(AppSettings.getUserId(), currentChallenge.challenge_created_on, false);
            return tests.size();
        }
        return 0;
    }

    /**
     * Gets a dictionary with the most recent test results for each FODMAP challenge type.
     *
     * @return LinkedHashMap of a FODMAP Challenge id and the user's last test result.
     */
    public Map<Integer, Float> getLatestFodmapResults() {
        return new ChallengeResultStore().getFoodResults();
    }

    public boolean hasAllFodmapResults() {
        Map<Integer, Float> results = getLatestFodmapResults();
        return
            results.containsKey(-10) &&
            results.containsKey(-9) &&
            results.containsKey(-8) &&
            results.containsKey(-7);
    }

    /**
     * Creates an unsaved challenge of the given challengeId.
     *
     * @param challengeId The ID for this challenge
     * @return The created challenge object
     */
    public Challenge createFodmapChallenge(int challengeId) {
        return new Challenge(
            AppSettings.getUserId(),
            System.currentTimeMillis(),
            challengeId,
            Challenge.getFodmapTitle(challengeId),
            getFodmapThreshold(challengeId),
            Units.LABEL.get(2)
        );
    }

    /**
     * Creates an unsaved custom challenge for the given challengeId.
     *
     * @param challengeId The ID for this challenge
     * @return The created challenge object
     */
    public Challenge createCustomChallenge(int challengeId) {
        return new Challenge(
            AppSettings.getUserId(),
            System.currentTimeMillis(),
            FodmapUiUtilsKt.toFodmapId(challengeId),
            FodmapUiUtilsKt.typeName(challengeId),
            getDefaultRiseThreshold(challengeId),
            Units.LABEL.get(2)
        );
    }

    // UTIL

    public void checkInulinRise() {
        // only inulin challenges without a detected rise need the check
        if (currentChallenge != null && currentChallenge.food_id == -7 && !inulinRiseDetected) {
            if (hasPpmJump(currentChallenge)) {
                setInulinRiseDetected(true);
            }
        }
    }

    /**
     * Starts a dialog asking the user to take a test 1 hour later, and schedules test reminder.
     */
    private void showNoRiseDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Still no rise detected")
            .setMessage("It seems that there's still no rise detected, the challenge will end now. Let's take a casual breath test 1 hour later for good measure.")
            .setPositiveButton("OK", (di, i) -> {
                scheduleTestReminder(activity, System.currentTimeMillis() + 60*60*1000);
            })
            .setNegativeButton("Don't set reminder", ChallengeHelper::onSkipReminder)
            .show();
    }

    private static void onSkipReminder(DialogInterface di, int i) {
    }

    void showLowFodmapMealDialog() {
        Activity activity = ActivityTracker.getCurrentActivity();
        new AlertDialog.Builder(activity)
        .setTitle("Low fodmap meal")
        .setMessage("You must be hungry right now! You can have a small amount of low fodmap meal without affecting the challenge result too much.")
        .setPositiveButton(android.R.string.yes, (di, i) -> {
            Intent intent = new Intent(activity, MealLogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("days_offset", 0);
            activity.startActivity(intent);
        })
        .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Schedules a breath test reminder for the user at the given time.
     */
    public void scheduleTestReminder(Context context, long nextBreathTime) {
        int minutesInterval = getCurrentInterval();
        String label = ChallengeHelper.INSTANCE.getChallenge() != null && ChallengeHelper.INSTANCE.getChallenge().label != null ?
            ChallengeHelper.INSTANCE.getChallenge().label : "FODMAP";

        ScheduledNotification notification = NotificationFactory.createSimple(
            NotificationType.BREATH,
            label + " " + context.getString(R.string.notification_challenge_test),
            context.getString(R.string.notification_title_breath),
            "BreathActivity",
            minutesInterval * 60000L - 60000L,
            nextBreathTime
        );

        notification.setTriggerStrategy(new NextChallengeBreathTest());
        notification.setExitStrategy(new Delete());
        notification.schedule(context);
        Log.d("ChallengeHelper", "Test reminder should appear in " + minutesInterval + " minutes!");
    }

    private float getDefaultRiseThreshold(int challengeId) {
        // Custom ids 1 and 2 use a 25 threshold and every other id uses 10.
        return (challengeId == 1 || challengeId == 2) ? 25 : 10;
    }

    public int getFodmapThreshold(int foodId) {
        switch(foodId) {
            case -10:
            case -9:
                return 25;

            case -12:
            case -8:
            case -7:
                return 10;

            case -13:
                return 50;

            case -11:
                return 75;
        }

        // Ids not listed here get a 0 threshold.
        return 0;
    }

    public long minutesToMillis(int minutes) {
        // The 1000L makes this long arithmetic, but minutes * 60 is still computed as an int
        // first.
        return minutes * 60 * 1000L;
    }

    private boolean hasPpmJump(Challenge challenge) {
        List<Test> challengeTests = new BreathLogRepo().fetchTests(AppSettings.getUserId(), challenge.challenge_created_on, false);

        // A single test cannot show a rise, so at least two tests are needed.
        if (challengeTests.size() <= 1) return false;

        double minTh2 = challengeTests.get(0).h2_ppm;
        for (Test test : challengeTests) {
            minTh2 = Math.min(minTh2, test.h2_ppm);
            if (test.h2_ppm - minTh2 > 10) return true;
        }

        double minCh4 = challengeTests.get(0).ch4_ppm;
        for (Test test : challengeTests) {
            minCh4 = Math.min(minCh4, test.ch4_ppm);
            if (test.ch4_ppm - minCh4 > 10) return true;
        }

        return false;
    }

    private boolean shouldEndChallenge(Challenge challenge, List<? extends Test> tests) {
        boolean endChallenge = false;

        // the current challenge ends after 60% of its planned tests, spanning at least its duration minus one hour
        int defaultTestNum;
        long defaultEndMs;
        // Only the current challenge uses its own interval and duration. Any other challenge falls
        // back to the fixed counts and spans below.
        if (challenge.equals(currentChallenge)) {
            Log.d("debuggg", "ending with custom criteria");

            // Custom criteria require 60% of the planned tests, rounded down. For 180 minutes at
            // 15 minute intervals that is floor(108 / 15) = 7 tests.
            defaultTestNum = (int) Math.floor((durationMinutes * 0.6) / intervalMinutes);
            // The span required is the duration minus one hour, but never less than 60 minutes.
            // For 180 minutes, the first and last tests must be at least 120 minutes apart.
            defaultEndMs = Math.max(60, durationMinutes - 60) * 60 * 1000L;
        } else {
            Log.d("debuggg", "ending with default criteria");

            if (AppSettings.useAltThresholds()) {
                defaultTestNum = 6;
                defaultEndMs = 90 * 60 * 1000;
            } else {
                defaultTestNum = 7;
                defaultEndMs = 120 * 60 * 1000;
            }

            // The inulin default overrides only the test count. The span requirement is kept from
            // the threshold branch above.
            if (challenge.food_id == -7) {
                defaultTestNum = 5;
            }
        }

        // Both the count and the time span must be met before the challenge counts as a success.
        // An empty list passes only when defaultTestNum is 0 or less, and in that case
        // tests.get(0) would throw.
        if (tests.size() >= defaultTestNum) {
            long duration = tests.get(tests.size() - 1).test_created_on - tests.get(0).test_created_on;
            endChallenge = duration >= defaultEndMs;
        } else {
            endChallenge = false;
        }

        return endChallenge;
    }

    public void setPassedHighBaselineCheck(boolean passed) {
        passedHighBaselineCheck = passed;
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
        .edit().putBoolean("prefPassedHighBaselineCheck", passed).apply();
    }

    public boolean shouldShowBaselinePrompt() {
        if (currentChallenge != null && !passedHighBaselineCheck) {
            List<Test> tests = new BreathLogRepo().fetchTests(AppSettings.getUserId(), currentChallenge.challenge_created_on, false);
            // The prompt is shown only after the baseline, which is the sole test of this
            // challenge. The cutoff depends on how many tests the user has taken overall: 35 below
            // three tests, 45 from three on.
            if (tests.size() == 1) {
                Test baseline = tests.get(0);
                int numTests = new BreathLogRepo().countTests();
                boolean highPpm = (numTests < 3 && baseline.f_score_h2 > 35) ||
                    (numTests >= 3 && baseline.f_score_h2 > 45);

                return highPpm;
            }
        }

        return false;
    }

    private void setEndOnTwoPositive(boolean value) {
        endOnTwoPositive = value;
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
        .edit().putBoolean("prefEndOnTwoPositive", value).apply();
    }

    public boolean isInulinRiseDetected() {
        return inulinRiseDetected;
    }

    private void setInulinRiseDetected(boolean detected) {
        inulinRiseDetected = detected;
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
        .edit().putBoolean("prefInulinRiseDetected", detected).apply();
    }

    public int getExtensionCount() {
        return extensionCount;
    }

    void setExtensionCount(int noOfExtension) {
        extensionCount = noOfExtension;
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
            .edit().putInt("prefNumberOfExtension", noOfExtension).apply();
    }
}
