package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.CustomFood;
import com.prirovo.pressdemo.DataTypes.DailyCardFilter;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.FoodSynonym;
import com.prirovo.pressdemo.DataTypes.Photo;
import com.prirovo.pressdemo.DataTypes.Recipe;
import com.prirovo.pressdemo.DataTypes.RecipeContent;
import com.prirovo.pressdemo.DataTypes.RecipeStep;
import com.prirovo.pressdemo.DataTypes.RecipeTag;
import com.prirovo.pressdemo.DataTypes.RecipeTagMap;
import com.prirovo.pressdemo.DataTypes.ScheduledChallenge;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.LogTutorials.TutorialIntroActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import kotlin.Unit;

import app.firmware.ActivityHooks;
import app.challenge.ChallengeHelper;
import app.charts.AnalyticsLogger;
import app.charts.CrispChatHelper;
import app.charts.PlanManager;
import app.database.AnswerTable;
import app.database.ChallengeAdapter;
import app.database.ChallengeResultStore;
import app.database.CheckSubscriptionsKt;
import app.database.DatabaseHelper;
import app.database.DiscoveryNotificationDao;
import app.database.DownloadAnswersTask;
import app.database.FeatureValueRepository;
import app.database.FoodDownloadTask;
import app.database.FoodSearchAdapter;
import app.database.LoadingListener;
import app.database.MealDao;
import app.database.MealDownloadTask;
import app.database.MedicationRepository;
import app.database.NoteStore;
import app.database.PoopRepository;
import app.database.ProblemFoodsDownloadTask;
import app.database.ReminderAdapter;
import app.database.ScheduledChallengeDao;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;
import app.database.UserPrefRepository;
import app.download.MedsDownloadTask;
import app.download.NotesDownloadTask;
import app.download.PlanProgressDownloadTask;
import app.download.UserPrefsDownloadTask;
import app.dialogs.SubscriptionStatusDialog;
import app.dialogs.SubscriptionStatusDialog.Companion.SubType;
import app.fragments.ActivityResult;
import app.fragments.ChallengesFragment;
import app.fragments.EventBus;
import app.fragments.FaqAndTutorialsFragment;
import app.fragments.FoodScreenFragment;
import app.fragments.FragmentCallback;
import app.fragments.GoalsFragment;
import app.fragments.HomeFragment;
import app.fragments.IndexedTable;
import app.fragments.LogMenuSheet;
import app.fragments.MixingGuideFragment;
import app.fragments.PeriodChangeListener;
import app.fragments.PrepChecklistFragment;
import app.fragments.ReminderTabFragment;
import app.fragments.ScheduleFodmapFragment;
import app.fragments.SettingsFragment;
import app.renvatec.ProgramProgressFragment;

/**
 * The launcher and the app's hub. As the launcher it is a gate: the first launch shows the onboarding pages,
 * a logged-out user gets the log-in screen, and a logged-in user the hub.
 * The hub shows one screen at a time in R.id.content_frame (Home with its Today and Trends tabs first), has a
 * navigation bar for the top-level screens, routes the "frag to load" extra and the actions other screens send
 * it, and downloads the user's data from the server after a log-in.
 */
public class MainActivity extends AppCompatActivity implements FragmentCallback, PeriodChangeListener,
        MealDownloadTask.MealsDownloadListener, DownloadAnswersTask.Listener, MedsDownloadTask.MedsDownloadListener,
        UserPrefsDownloadTask.UserPrefsDownloadListener, NotesDownloadTask.NotesDownloadListener,
        PlanProgressDownloadTask.PlanProgressDownloadListener, FoodDownloadTask.FoodsCallback {

    /**
     * The download-done bits the downloads report through onDownloadFinished.
     */
    public static final int ANSWERS_DOWNLOADED = 1;
    public static final int NOTES_DOWNLOADED = 4;
    public static final int MEALS_DOWNLOADED = 8;
    public static final int PREFS_DOWNLOADED = 4096;
    public static final int PROBLEM_FOODS_DOWNLOADED = 8192;
    public static final int MEDS_DOWNLOADED = 16384;
    /**
     * The refresh in onDownloadFinished waits for exactly these bits, each a distinct power of
     * two. A download whose bit is not ORed in here is not waited for, and a reported bit outside
     * this mask keeps downloadStatus from ever equalling ALL_DOWNLOADED.
     */
    private static final int ALL_DOWNLOADED = ANSWERS_DOWNLOADED | NOTES_DOWNLOADED | MEALS_DOWNLOADED
            | PREFS_DOWNLOADED | PROBLEM_FOODS_DOWNLOADED | MEDS_DOWNLOADED;

    /**
     * The navigation bar's items, in the order of the tab positions selectTab takes.
     */
    private static final int[] NAV_ITEMS = {R.id.nav_home, R.id.nav_food, R.id.nav_challenges, R.id.nav_settings,
            R.id.nav_help};

    public HomeFragment homeFragment;
    public Fragment currentFragment;
    /**
     * The filter of the Trends tab's daily cards; it starts with no constraint, so every day shows.
     */
    public DailyCardFilter dailyCardFilter = new DailyCardFilter();
    public List<Photo> photos = new ArrayList<>();
    /**
     * The day of the 6-week programme the user is on, counted from 1; 0 outside the programme.
     */
    public int programDay;
    /**
     * Where to go once a subscription is confirmed; null when nothing waits for one.
     */
    public Intent subscriptionIntent;
    public Symptom lastNonStoolSymptomLogged;

    private int downloadStatus;
    private boolean downloadedNewRows;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Onboarding comes before the log-in check, and both return before setContentView, so a
        // gated instance never builds the hub.
        if (prefs.getBoolean("onboarding 1st time", true)) {
            startActivity(new Intent(this, OnboardActivity.class));
            finish();
            return;
        }
        if (!((CustomApplication) getApplicationContext()).isLoggedIn()) {
            startActivity(new Intent(this, AuthenticateActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // prefs is set only after both gates pass, so a null prefs marks an instance that is
        // finishing toward onboarding or log-in. onNewIntent and onResume check it for that
        // reason.
        this.prefs = prefs;

        findViewById(R.id.nav_home).setOnClickListener(v -> showHome());
        findViewById(R.id.nav_food).setOnClickListener(v -> openTab(1, new FoodScreenFragment(), "FoodScreenFragment"));
        findViewById(R.id.nav_challenges).setOnClickListener(v -> openTab(2, new ChallengesFragment(), "ChallengeTabFragment"));
        findViewById(R.id.nav_settings).setOnClickListener(v -> openTab(3, new SettingsFragment(), "SettingsFragment"));
        findViewById(R.id.nav_help).setOnClickListener(v -> openTab(4, FaqAndTutorialsFragment.factory.create(0), "UserFragment"));
        findViewById(R.id.nav_log).setOnClickListener(v -> new LogMenuSheet().show(getSupportFragmentManager(), "LogMenuSheet"));
        // Keeps currentFragment in step when back or clearBackStack pops a screen.
        getSupportFragmentManager().addOnBackStackChangedListener(() ->
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame));

        // Read before Home is shown, so the first Today dashboard sees the photos, the programme
        // day and the last symptom.
        loadDayState();
        // On a fresh start the intent is handled once. After a recreation the fragment manager
        // restores the screens, so they are looked up rather than created again, and the intent is
        // not handled again.
        if (savedInstanceState == null) {
            showHome();
            handleIntent(getIntent());
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            Fragment home = getSupportFragmentManager().findFragmentByTag("HomeFragment");
            if (home instanceof HomeFragment) homeFragment = (HomeFragment) home;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent, whose extras handleIntent then consumes.
        setIntent(intent);
        if (prefs != null) handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prefs == null) return;
        ActivityHooks.onActivityResumed(this);
        loadDayState();
        // A symptom log opened over the hub sets this until it closes; the screen under it is left as it is.
        if (prefs.getInt("Returned from Symptom Log so do not reload.", 0) != 1) {
            refreshHome();
        }
        int requested = prefs.getInt("open requested fragment", 0);
        if (requested != 0) {
            // Cleared before the screen opens, so the request is served on one resume only.
            prefs.edit().putInt("open requested fragment", 0).apply();
            if (requested == 1) {
                // From the day-1 summary's breakfast note: the reminder times.
                showFragment(new ReminderTabFragment(), "ReminderTabFragment", true);
            } else if (requested == 2) {
                // From the skip-tutorial dialog's "start tutorial": the tutorial list.
                showFragment(FaqAndTutorialsFragment.factory.create(1), "TutorialsFragment", true);
            }
        }
    }

    /**
     * Reads what the Today dashboard shows about the user's day: photos taken but not yet logged, the programme
     * day and the latest symptom other than stool.
     */
    private void loadDayState() {
        photos = new MealDao().getPhotosNotLogged();
        // The programme's day moves on with the first visit of each day; a paused plan waits for its resume.
        PlanManager.ProgramDetails program = PlanManager.instance.getCurrentProgram();
        if (program != null && !program.getPlanState().is_paused && !program.getPlanState().is_completed) {
            PlanManager.instance.updatePlanActive(null);
        }
        programDay = PlanManager.instance.getLatestProgressCount();
        lastNonStoolSymptomLogged = findLastNonStoolSymptom();
    }

    private Symptom findLastNonStoolSymptom() {
        int uid = AppSettings.getUserId();
        long now = System.currentTimeMillis();
        // Runs from yesterday's midnight until now, so the window is 24 to 48 hours long.
        long since = AppUtils.addDays(AppUtils.startOfDay(now), -1);
        SymptomLogDao dao = new SymptomLogDao();
        // Keyed by time, in time order, stool left out: the last one is the latest.
        Symptom last = null;
        for (Symptom symptom : dao.getSymptoms(uid, since, now, false).values()) last = symptom;
        if (last == null) return null;
        // The same query keyed by label gives the symptom's label id, which a new log of it needs.
        for (Map.Entry<Long, Symptom> entry : dao.getSymptoms(uid, since, now, true).entrySet()) {
            // When several entries share the label, the last one in the map's order sets the id.
            if (entry.getValue().label.equals(last.label)) last.symptom_created_on = entry.getKey();
        }
        return last;
    }

    // ---- what other screens ask the hub for ----

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // -1 means the intent carries no notification to clear.
        int notificationId = intent.getIntExtra("notification id", -1);
        if (notificationId != -1) {
            NotificationManagerCompat.from(this).cancel(notificationId);
        }
        if (intent.hasExtra("restart challenge")) {
            // The challenge-in-progress card's retry reads this to restart the challenge.
            prefs.edit().putBoolean("restart challenge", intent.getBooleanExtra("restart challenge", false)).apply();
        }
        if (intent.getBooleanExtra("just logged in", false) || intent.getBooleanExtra("just signed up", false)) {
            // Consumed here, so turning the screen does not download everything again.
            intent.removeExtra("just logged in");
            intent.removeExtra("just signed up");
            startDownloads();
            checkMembership();
        }

        String action = intent.getAction();
        if ("action open crisp".equals(action)) {
            CrispChatHelper.INSTANCE.openChat(this);
        } else if ("BreathActivity".equals(action)) {
            AppUtils.startBreathTest(this, false);
        }
        // Cleared so the same intent, read again, does not open the chat or the breath test a
        // second time.
        intent.setAction(null);

        String fragToLoad = intent.getStringExtra("frag to load");
        if (fragToLoad != null) {
            // Removed so the screen does not open again when this intent is read again.
            intent.removeExtra("frag to load");
            loadRequestedScreen(fragToLoad, intent);
        }
    }

    /**
     * Opens the screen that a "frag to load" value names. Notifications send their tags, other screens the
     * name of the screen to show next.
     */
    private void loadRequestedScreen(String fragToLoad, Intent intent) {
        // Without the extra the offset is 0.
        int dayOffset = intent.getIntExtra("frag day offset", 0);
        String previousDestination = intent.getStringExtra("Previous destination");
        switch (fragToLoad) {
            case "SymptomLogFragment":
                // An absent previous destination is passed on as an empty string.
                LogMenuSheet.newInstanceWithPrevious(dayOffset, previousDestination == null ? "" : previousDestination)
                        .show(getSupportFragmentManager(), "LogMenuSheet");
                break;
            case "SleepLogFragment":
                AppUtils.openLogScreen(this, 3, dayOffset);
                break;
            case "StressLogMenu":
                AppUtils.openLogScreen(this, 4, dayOffset);
                break;
            case "MedicationLogMenu":
                AppUtils.openLogScreen(this, 9, dayOffset);
                break;
            case "FoodLogFragment":
                // Request code 1 is what onActivityResult checks to refresh after the meal log.
                startActivityForResult(new Intent(this, MealLogActivity.class), 1);
                break;
            case "BreathActivity":
                AppUtils.startBreathTest(this, false);
                break;
            case "oldSettingsFragment":
                openTab(3, new SettingsFragment(), "SettingsFragment");
                break;
            case "ChallengeTabFragment":
                // Without page_to_load, page 0 opens.
                openTab(2, new ChallengesFragment(intent.getIntExtra("page_to_load", 0)), "ChallengeTabFragment");
                break;
            case "ProgramProgress":
                showFragment(new ProgramProgressFragment(), "ProgramProgress", true);
                break;
            case "GoalsFragment":
                showFragment(new GoalsFragment(), "GoalsFragment", true);
                break;
            case "RescheduleFragment": {
                Challenge challenge = intent.getParcelableExtra("challenge_to_schedule");
                showFragment(ScheduleFodmapFragment.newInstance(challenge, previousDestination), "RescheduleFragment", true);
                break;
            }
            case "MixingGuideFragment": {
                Challenge challenge = ChallengeHelper.INSTANCE.getChallenge();
                if (challenge != null) {
                    showFragment(MixingGuideFragment.newInstance(challenge.food_id), "MixingGuideFragment", true);
                }
                break;
            }
            case "PrepChecklistFragment": {
                Challenge challenge = ChallengeHelper.INSTANCE.getChallenge();
                // A scheduled challenge's test-time reminder: the challenge whose saved notifications hold this one.
                int notificationId = intent.getIntExtra("notification id", -1);
                // Starts from the current challenge. A scheduled challenge whose saved
                // notifications hold this id replaces it; when several match, the last one in the
                // list wins, and when none match, the current challenge stays.
                for (ScheduledChallenge scheduled : new ScheduledChallengeDao().getChallengesForUser(AppSettings.getUserId())) {
                    if (new DiscoveryNotificationDao().getNotificationIds(scheduled.notification_id).contains(notificationId)) {
                        challenge = scheduled.toChallenge();
                    }
                }
                if (challenge != null) {
                    showFragment(PrepChecklistFragment.newInstance(challenge), "PrepChecklistFragment", true);
                }
                break;
            }
            case "BreathFPTutorial":
                openTutorial(TutorialIntroActivity.TutorialScreenType.BreathLogIntro);
                break;
            case "Meal6WPTutorial":
                openTutorial(TutorialIntroActivity.TutorialScreenType.MealLogIntro);
                break;
            default:
                // "MainActivity" and the names of screens this build has not got: the home screen stays.
                break;
        }
    }

    private void openTutorial(TutorialIntroActivity.TutorialScreenType screenType) {
        Intent tutorial = new Intent(this, TutorialIntroActivity.class);
        // The enum goes across as its name string.
        tutorial.putExtra("ARG_TUTORIAL_SCREEN_TYPE", screenType.name());
        startActivity(tutorial);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera's picture, taken from a meal's details (AppSettings.openCamera), reaches its CameraCapture.
        EventBus.getInstance().post(new ActivityResult(resultCode, data, requestCode));
        if (requestCode == 1) {
            // Back from the meal log: the logged meal, and a photo it used, change the Today dashboard.
            photos = new MealDao().getPhotosNotLogged();
            refreshHome();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go out the same way, for whichever screen asked.
        EventBus.getInstance().post(new IndexedTable(requestCode, permissions, grantResults));
    }

    // ---- hosting ----

    /**
     * Shows fragment in the content frame under tag; with addToBackStack, back returns to the screen before.
     */
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        if (fragment instanceof HomeFragment) homeFragment = (HomeFragment) fragment;
        // Set at once, although the commit is asynchronous, so refreshHome and onBackPressed see
        // the new screen straight away.
        currentFragment = fragment;
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) transaction.addToBackStack(tag);
        // Allowing state loss lets this run from callbacks after the state is saved. A transaction
        // committed then can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onFragmentResult(Fragment fragment, String tag, boolean addToBackStack) {
        showFragment(fragment, tag, addToBackStack);
    }

    /**
     * The back stack is emptied first, which leaves the frame on Home, the one screen added
     * without a back stack entry. The tab then goes on the stack, so back from any tab returns to
     * Home.
     */
    private void openTab(int position, Fragment fragment, String tag) {
        clearBackStack();
        selectTab(position);
        showFragment(fragment, tag, true);
    }

    public void showHome() {
        // Home replaces the frame without a back stack entry, so it is the base that
        // clearBackStack and back return to.
        clearBackStack();
        selectTab(0);
        homeFragment = new HomeFragment();
        showFragment(homeFragment, "HomeFragment", false);
    }

    public void navigateBack() {
        // An empty back stack falls back to Home instead of leaving the screen as it is.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            showHome();
        }
    }

    public void clearBackStack() {
        // Pops every entry synchronously, so the replace that follows runs against an empty stack.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Marks the navigation bar item at position as the current one; a position without an item (the log
     * lists use 10) leaves none marked.
     */
    public void selectTab(int position) {
        // A position outside 0 to 4 leaves every item unselected.
        for (int i = 0; i < NAV_ITEMS.length; i++) {
            findViewById(NAV_ITEMS[i]).setSelected(i == position);
        }
    }

    /**
     * After a symptom log: the Today tab, whose assistant may now follow the symptom up.
     */
    public void returnToDailyCard() {
        // Set before the refresh so that getDigestiveMode can pick the follow-up card.
        prefs.edit().putBoolean("digestive assistant symptom follow up", true).apply();
        if (currentFragment instanceof HomeFragment) {
            refreshHome();
        } else {
            showHome();
        }
    }

    public void closeWeeklyReport() {
        navigateBack();
    }

    public void openFilters() {
        showFragment(new DailyCardFilterFragment(), "DailyCardFilterFragment", true);
    }

    @Override
    public void onBackPressed() {
        // With nothing stacked and another screen on show, back goes to Home. On Home, the default
        // back leaves the app.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !(currentFragment instanceof HomeFragment)) {
            showHome();
        } else {
            super.onBackPressed();
        }
    }

    // ---- refreshing after something changed ----

    /**
     * Rebuilds the Today dashboard from the database: the programme timeline, the untethered sync state, the
     * widgets and the top card; and the Trends tab's day cards once that tab was opened.
     */
    public void refreshHome() {
        // The views are checked because refreshes can arrive before Home or its Trends tab has
        // built one. The day cards reload only once the Trends tab was opened.
        if (homeFragment != null && homeFragment.getView() != null) {
            homeFragment.bindTimeline();
            homeFragment.updateUtState();
            if (homeFragment.trendsFragment.getView() != null) homeFragment.trendsFragment.dailyFragment.reload();
        }
        refreshTodayCards();
    }

    /**
     * Reloads the Today tab's widgets and picks its top card again.
     */
    public void refreshTodayCards() {
        if (homeFragment != null && homeFragment.getView() != null
                && homeFragment.getTodayOverviewFragment().getView() != null) {
            homeFragment.getTodayOverviewFragment().refresh();
        }
    }

    /**
     * Reloads the screen on show from the database: the home screen through its Today tab, any other screen by
     * building it again.
     */
    public void refreshAll() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof HomeFragment) {
            refreshHome();
        } else if (shown != null) {
            // Detaching and then attaching with commitNow destroys and rebuilds the fragment's
            // view synchronously, so it reads the database again.
            getSupportFragmentManager().beginTransaction().detach(shown).commitNowAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(shown).commitNowAllowingStateLoss();
        }
    }

    public void refreshGoals() {
        refreshHome();
    }

    public void refreshNotes() {
        refreshAll();
    }

    @Override
    public void onPeriodChanged() {
        refreshAll();
    }

    public void onMedicationsLogged() {
        refreshHome();
    }

    public void onCardDismissed() {
        refreshTodayCards();
    }

    public void onMealLogStarted() {
        AnalyticsLogger.logEvent("opened_meal_log_from_digestive_assistant");
    }

    public void onChallengeExited() {
        showHome();
    }

    /**
     * The food search walkthrough puts its own prompts over the screen: the navigation bar steps aside until
     * the walkthrough ends.
     */
    public void prepareFoodSearchStep() {
        findViewById(R.id.hub_nav).setVisibility(View.GONE);
    }

    public void onFoodWalkthroughFinished() {
        findViewById(R.id.hub_nav).setVisibility(View.VISIBLE);
    }

    public void onTestButtonClick() {
        AppUtils.startBreathTest(this, false);
    }

    // ---- what the Today dashboard reads ----

    /**
     * Which Digestive Assistant card the Today tab shows (the card types of DigestiveAssistantFragment), or -1
     * for none. Cards that wait on the user's own data come first, then the ones the user's logs and
     * dismissals turned on, then a fact.
     */
    public int getDigestiveMode() {
        long now = System.currentTimeMillis();
        long today = AppUtils.startOfDay(now);
        int uid = AppSettings.getUserId();
        // The checks run in priority order and the first that holds picks the card, so moving a
        // line changes which card wins.
        if (prefs.getBoolean("show tutorial boolean", false)) return 20;
        if (!photos.isEmpty()) return 18;
        if (!prefs.getBoolean("digestive assistant challenge preparation", true)) return 9;
        // The review card stops after it has been counted 3 times.
        if (prefs.getBoolean("ask for review", false) && prefs.getInt("ask for review count", 0) < 3) return 10;
        // A dismiss time before today's midnight means it was not dismissed today, so the sleep
        // and stool prompts come back each day. A default of 0 counts as never dismissed.
        if (prefs.getLong("digestive assistant dismiss time", 0) < today) {
            // Looks for sleep scores from the start of yesterday until now.
            if (new SleepScoreTable().getScoresHistory(uid, AppUtils.addDays(today, -1), now).isEmpty()) return 3;
            if (new PoopRepository().getScoresWithMargin(uid, today, now).isEmpty()) return 4;
        }
        if (prefs.getBoolean("digestive assistant high score", false)) return 1;
        // Shown only before 11:00 and only while no meal is logged today.
        if (prefs.getLong("digestive assistant breakfast dismiss time", 0) < today
                && new MealDao().countMealLogs(uid, today, now) == 0 && AppUtils.getHourOfDay(now) < 11) return 5;
        if (prefs.getBoolean("digestive assistant symptom follow up", false) && lastNonStoolSymptomLogged != null) return 11;
        if (prefs.getBoolean("digestive assistant sleep trend", false)) return 6;
        if (prefs.getBoolean("digestive assistant stress trend", false)) return 7;
        if (prefs.getBoolean("digestive assistant poop average", false)) return 12;
        if (prefs.getBoolean("digestive assistant breath amm", false)) return 8;
        if (prefs.getLong("digestive assistant blog dismiss time", 0) < today) {
            if (prefs.getBoolean("digestive assistant sleep blog card", false)
                    && prefs.getInt("digestive assistant show sleep blog count", 0) < 3) return 13;
            if (prefs.getBoolean("digestive assistant stress blog card", false)
                    && prefs.getInt("digestive assistant show stress blog count", 0) < 3) return 14;
            if (prefs.getBoolean("digestive assistant sleep tracking blog card", false)
                    && prefs.getInt("digestive assistant show sleep tracking blog count", 0) < 3) return 15;
        }
        // The weekly report card shows once the user has 3 logs in the 6 days before today, until the report is opened.
        if (!prefs.getBoolean("Weekly report for week 1 has been shown", false)
                && new app.charts.ChartDataProvider(this).totalEntryCount(uid, today - 518400000, today) >= 3) return 19;
        // Fact cards go on from the fact number the user prefs hold (pref 3), which the first sync stores.
        if (prefs.getBoolean("digestive assistant show fact cards", true) && AppSettings.getUserPref(3) != null
                && prefs.getLong("digestive assistant fact dismiss time", 0) < today) return 16;
        return -1;
    }

    public String getBlogTitle(int blog) {
        // Blogs are numbered from 1, so blog 1 reads index 0; 0 or a number past the array's
        // length throws.
        return getResources().getStringArray(R.array.blog_titles)[blog - 1];
    }

    public String getBlogDescription(int blog) {
        return getResources().getStringArray(R.array.blog_descriptions)[blog - 1];
    }

    /**
     * The blog's picture, or null when it has none.
     */
    public String getBlogImageUrl(int blog) {
        String url = getResources().getStringArray(R.array.blog_image_urls)[blog - 1];
        return url.isEmpty() ? null : url;
    }

    /**
     * The tutorial step the user is on ("User progress"): 1 meal, 2 symptom, 3 breath and so on; -1 once done.
     */
    public int getFlowState() {
        return prefs.getInt("User progress", 0);
    }

    public void setFlowState(int state) {
        prefs.edit().putInt("User progress", state).apply();
    }

    // ---- the user ----

    public String getUserName() {
        return AppSettings.getUserName();
    }

    public String getUserEmail() {
        return AppSettings.getUserEmail();
    }

    public DatabaseHelper getDatabaseHelper() {
        return AppSettings.getDatabaseHelper();
    }

    /**
     * Uploads everything not yet on the server, one kind after the other, then tells listener whether all of
     * it went up (setLoading(true)) or not.
     */
    public void uploadBackup(LoadingListener listener) {
        List<Consumer<LoadingListener>> uploads = Arrays.asList(
                l -> new MealDao().uploadUnsyncedData(l),
                l -> new SymptomLogDao().uploadUnsent(l),
                l -> new MedicationRepository().uploadUnsyncedData(l),
                l -> new NoteStore().uploadNotesAndNotify(l),
                l -> new AnswerTable().uploadAnswers(l),
                l -> new UserPrefRepository().syncPrefsWithCallback(l),
                l -> new SleepScoreTable().uploadScores(l),
                l -> new PoopRepository().uploadUnsent(l),
                l -> new FoodSearchAdapter(false).uploadProblemFoods(l),
                l -> new ChallengeAdapter().uploadUnsent(l),
                l -> new ChallengeResultStore().uploadPending(l),
                l -> new ReminderAdapter(this, AppSettings.getUserId()).uploadReminders(l),
                l -> new FeatureValueRepository().uploadValues(l));
        runUploads(uploads, 0, true, listener);
    }

    private void runUploads(List<Consumer<LoadingListener>> uploads, int next, boolean allUploaded, LoadingListener done) {
        // Also the end for an empty list, where done gets true at once.
        if (next == uploads.size()) {
            done.setLoading(allUploaded);
            return;
        }
        // Each upload starts only when the one before has reported, and one failed upload makes
        // the result false while the rest still run. With uploads reporting true, false and true,
        // done gets false after the third. An upload that never calls its listener stops the
        // chain, and done is never called.
        uploads.get(next).accept(uploaded -> runUploads(uploads, next + 1, allUploaded && uploaded, done));
    }

    /**
     * Ends the session: the account's keys go, the notifications on show are cleared, and the log-in screen
     * opens. The user's database stays on the device for the next log-in.
     */
    public void logoutUser() {
        AnalyticsLogger.setUserId(-1);
        NotificationManagerCompat.from(this).cancelAll();
        // Only the account's keys go. The onboarding flag and the other settings stay.
        prefs.edit()
                .remove("uid").remove("alias").remove("email").remove("pwd").remove("intercom_hmac")
                .remove("is_admin").remove("is_patient").remove("user created on")
                .apply();
        Intent intent = new Intent(this, AuthenticateActivity.class);
        // Clearing the task means back from the log-in screen cannot return to the hub.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // ---- membership ----

    /**
     * Asks the backend for the user's membership after a log-in: an active one's expiry is stored, where Settings
     * and the premium checks read it, and the status dialog welcomes it; without one the dialog offers to link
     * a membership by its code.
     */
    private void checkMembership() {
        CheckSubscriptionsKt.checkSubscription(response -> {
            // The reply is handled on the UI thread, which the dialog and the fragment manager
            // need.
            runOnUiThread(() -> onMembershipChecked(response));
            return Unit.INSTANCE;
        });
    }

    private void onMembershipChecked(String response) {
        // Also skipped once the state is saved, because showing a dialog then is not allowed. An
        // empty reply stops here before it is parsed.
        if (response == null || response.isEmpty() || isFinishing() || getSupportFragmentManager().isStateSaved()) return;
        JsonResponses.CheckSubsResponse reply = new Gson().fromJson(response, JsonResponses.CheckSubsResponse.class);
        // An 'E' reply without an expiry, and every code other than 'E' and 'N', shows nothing.
        if (reply.code == 'E' && reply.expires_epoch_ms != null) {
            prefs.edit().putLong("sub expiry time ms", reply.expires_epoch_ms).apply();
            AppUtils.showDialog(this, SubscriptionStatusDialog.Companion.newInstance(SubType.NEW_SUB));
        } else if (reply.code == 'N') {
            AppUtils.showDialog(this, SubscriptionStatusDialog.Companion.newInstance(SubType.NO_CUST_DATA));
        }
    }

    // ---- downloading the user's data ----

    /**
     * Downloads all the user's data, as after a log-in on a new device: foods, meals, answers, problem foods,
     * notes, prefs, medications and the programme's progress.
     */
    private void startDownloads() {
        // Reset so that a second log-in in the same instance waits for all its downloads again.
        downloadStatus = 0;
        downloadedNewRows = false;
        Map<String, String> foods = downloadRequest("get_foods.php");
        // The stored version goes with the request, -1 when no foods were ever stored. Only the
        // language code is sent, such as "en".
        foods.put("version", String.valueOf(prefs.getInt("foods version", -1)));
        foods.put("locale", Locale.getDefault().getLanguage());
        new FoodDownloadTask(this, this).execute(foods);
        new MealDownloadTask(this).execute(downloadRequest("get_meals.php"));
        new DownloadAnswersTask(this).execute(downloadRequest("get_answers.php"));
        new ProblemFoodsDownloadTask(this).execute(downloadRequest("get_problem_foods.php"));
        new NotesDownloadTask(this).execute(downloadRequest("get_notes.php"));
        new UserPrefsDownloadTask(this).execute(downloadRequest("get_user_prefs.php"));
        new MedsDownloadTask(this).execute(downloadRequest("get_meds.php"));
        new PlanProgressDownloadTask(this).execute(downloadRequest("get_plan_progress.php"));
    }

    private Map<String, String> downloadRequest(String script) {
        // A LinkedHashMap sends the parameters in insertion order, with script_name first.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("script_name", script);
        params.put("user_email", AppSettings.getUserEmail());
        params.put("user_password", AppSettings.getUserPassword());
        return params;
    }

    /**
     * A download reports its bit here when it is done; once every download is in, the screen shows what
     * arrived.
     */
    public void onDownloadFinished(int downloaded) {
        downloadStatus |= downloaded;
        // The screen is rebuilt only once every bit in ALL_DOWNLOADED has arrived and at least one
        // download stored rows. Reporting a bit twice changes nothing, because OR is idempotent.
        if (downloadStatus == ALL_DOWNLOADED && downloadedNewRows) {
            loadDayState();
            refreshAll();
        }
    }

    @Override
    public void onFoodsLoaded(List<Food> foods, List<CustomFood> customFoods, List<Combo> combos,
                              List<ComboContent> comboContents, List<Recipe> recipes,
                              List<RecipeContent> recipeContents, List<RecipeStep> recipeSteps,
                              List<RecipeTag> recipeTags, List<RecipeTagMap> recipeTagMap,
                              List<FoodSynonym> foodSynonyms, int version) {
        FoodSearchAdapter foodStore = new FoodSearchAdapter(false);
        foodStore.insertFoods(foods, foodSynonyms);
        foodStore.insertCustomFoods(customFoods, true);
        foodStore.insertCombos(combos, comboContents);
        foodStore.insertRecipeData(recipes, recipeContents, recipeSteps, recipeTags, recipeTagMap);
        // Stored after the inserts, so the next foods request goes out with this version.
        prefs.edit().putInt("foods version", version).apply();
    }

    @Override
    public void onPlanProgressInserted() {
        PlanManager.instance.reloadProgram();
        // Updated here so the dashboard has the new day before the download-done refresh runs.
        programDay = PlanManager.instance.getLatestProgressCount();
        downloadedNewRows = true;
    }

    // The downloads below call these only when they stored rows.

    @Override
    public void onMealsDownloaded() {
        downloadedNewRows = true;
    }

    @Override
    public void onAnswersInserted() {
        downloadedNewRows = true;
    }

    @Override
    public void onMedsInserted() {
        downloadedNewRows = true;
    }

    @Override
    public void onUserPrefsInserted() {
        downloadedNewRows = true;
    }

    @Override
    public void onNotesInserted() {
        downloadedNewRows = true;
    }
}
