/*
 * Runs a single-screen wizard that walks the user through Baseline, Reset and Discovery program
 * pages and the reports at the end of each stage. The current ProgramScreen value decides
 * everything: updateView clears the content area and header, then stacks freshly built fragments
 * into generated FrameLayouts for that screen. The three buttons and the back arrow each map the
 * current screen to the next or previous one through showScreen, which redraws only when the
 * screen changes. Intent extras read in onCreate choose the starting screen, standalone mode,
 * whether a stage just changed, and which challenge to show. Report screens average meal,
 * breath-test and symptom data from PlanManager for display.
 */
package com.prirovo.pressdemo.ProgramOverview;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.PlanState;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import kotlin.Pair;

import app.renvatec.DigestiveProfileFragment;

import app.breath.BaseFragment;
import app.breath.BreathChartFragment;
import app.breath.BreathProfileFragment;
import app.breath.BreathProfileExampleFragment;
import app.breath.ReminderFragment;
import app.breath.ChallengeListFragment;
import app.breath.ChallengeResultFragment;
import app.breath.ComparisonFragment;
import app.breath.RoundedContainerFragment;
import app.breath.ImageFragment;
import app.breath.MealGoalsFragment;
import app.breath.MealProfileExampleFragment;
import app.breath.MealProfileFragment;
import app.breath.MiniIndexFragment;
import app.breath.ProgressTimelineFragment;
import app.breath.RdaComparisonFragment;
import app.breath.ScheduleChallengeFragment;
import app.breath.TextFragment;
import app.breath.TextImageFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import app.charts.FodmapCalculator;
import app.charts.FodmapUiUtilsKt;
import app.charts.PlanManager;

import app.database.ChallengeAdapter;
import app.database.ChallengeResultStore;
import app.database.ScheduledChallengeDao;

import kotlin.jvm.functions.Function1;

/**
 * Keeps all of its wizard state in instance fields. Nothing in the shown code saves or restores
 * that state, so the starting screen comes only from the launching Intent each time the activity
 * is created.
 */
public final class ProgramFrameActivity extends AppCompatActivity {
    /**
     * Each constant is one page of the wizard. Navigation order is not taken from declaration
     * order but is hard-coded in updateView, onBackPressed and the button handlers. onCreate
     * resolves the starting page with valueOf on a String extra, so renaming a constant breaks any
     * caller that passes the old name.
     */
    public enum ProgramScreen {
        BaselineWhatIs,
        BaselineBreathIntro,
        BaselineUnlockBreathProfile,
        BaselineBreathReminder,
        BaselineMealIntro,
        BaselineUnlockMealProfile,
        BaselineMealReminder,
        BaselineSymptomIntro,
        BaselineTrackingProgress,
        BaselineComplete,
        BaselineBreathProfile,
        BaselineBreathGauge,
        BaselineRDAIntro,
        BaselineMealProfile,
        BaselineMealRing,
        BaselineWhatNext,
        BaselinePrepareForReset1,
        BaselinePrepareForReset2,
        ResetSkip,
        ResetWhatIs,
        ResetMealGoals,
        ResetBreathGoals,
        ResetMonitor,
        ResetReportCompleted,
        ResetReportMealProfile,
        ResetReportBreathProfile,
        ResetReportSymptomProfile,
        ResetReportWhatNext,
        DiscoveryWhatIs,
        DiscoveryBeforeYouStart,
        DiscoveryChallengeList,
        DiscoveryScheduleChallenge,
        DiscoveryChallengeSuccess,
        DiscoveryChallengeResult,
        DiscoveryUpdatedDigestiveProfile,
        DiscoveryWhatThisMeansForYou,
        DiscoveryResultExamplePart1,
        DiscoveryResultExamplePart2,
        DiscoveryDigestiveProfileExamplePart1,
        DiscoveryDigestiveProfileExamplePart2,
        DiscoveryRDAChanges,
        DiscoveryNextChallenge
    }
    /**
     * Sole instance of the nested Companion holder; its constructor is private and this is the
     * only place that calls it.
     */
    public static final Companion Companion = new Companion();
    private LinearLayout contentLayout;
    /**
     * Set only from the ARG_PLAN_SCREEN_STANDALONE extra. When true, the breath and meal profile
     * screens show a single Done button and finish the activity instead of moving on through the
     * Baseline report.
     */
    private boolean isStandalone;
    /**
     * Set only from the ARG_PLAN_STAGE_CHANGE extra. It decides whether the last page of a
     * sequence leads on to the next stage's pages (BaselineMealRing to BaselineWhatNext,
     * ResetReportSymptomProfile to ResetReportWhatNext) or simply finishes. It also decides
     * whether finishing BaselineTrackingProgress opens MainActivity first.
     */
    private boolean isStageChanged;
    private TextView titleTextView;
    private ImageView frameImage;
    private TextView subtitleTextView;
    private TextView bigTitleTextView;
    private TextView noteTextView;
    private ProgressBar progressBar;
    private Button button1;
    private Button button2;
    private Button button3;
    private ImageButton backButton;
    /**
     * Id passed to ScheduleChallengeFragment when DiscoveryScheduleChallenge is drawn.
     * scheduleChallenge overwrites it. The starting value is used only if that screen is reached
     * some other way, for example through the launch extra.
     */
    private int selectedChallengeId = 6;
    /**
     * Screen drawn by updateView and checked by every navigation switch. It starts at
     * BaselineWhatIs unless onCreate reads a name from the Intent. Change it only through
     * showScreen so that the view is redrawn with it.
     */
    private ProgramScreen currentScreen = ProgramScreen.BaselineWhatIs;
    /**
     * Loaded in onCreate only when a non-zero ARG_CHALLENGE_CREATED_ON extra is present. The
     * Discovery result screens read its label, creation time and food id without a null check, so
     * they need that extra.
     */
    private Challenge challenge;
    /**
     * Looked up from ChallengeResultStore with the same creation time as challenge.
     * DiscoveryRDAChanges reads its result field directly, so that screen needs a stored result
     * for the challenge.
     */
    private ChallengeResult challengeResult;
    /**
     * Creation timestamp from the launch Intent; 0 means no challenge was supplied. It is also the
     * key used to look up both challenge and challengeResult.
     */
    private long challengeCreatedOn;
    /**
     * Built in the constructor and attached in onCreate. Each listener forwards to a static
     * handler that receives this activity and switches on currentScreen, so the buttons act
     * differently on every page.
     */
    private final View.OnClickListener button1Listener;
    private final View.OnClickListener button2Listener;
    private final View.OnClickListener button3Listener;

    /**
     * Sends the on-screen back arrow through onBackPressed, so the arrow and the system back key
     * follow the same previous-screen map.
     */
    private static void handleBackButtonClick(ProgramFrameActivity activity, View view) {
        activity.onBackPressed();
    }

    /**
     * Builds the button listeners here so that each captures this instance. They are only attached
     * to views in onCreate, after setContentView has created the buttons.
     */
    public ProgramFrameActivity() {
        super();
        this.button1Listener = view -> handleButton1Click(this, view);
        this.button2Listener = view -> handleButton2Click(this, view);
        this.button3Listener = view -> handleButton3Click(this, view);
    }

    /**
     * Calls onConfirm on every top-level fragment that is a BaseFragment, giving each one the
     * chance to act on its input before the next updateView removes it. Navigation handlers call
     * this before showScreen wherever the page holds editable fragments such as reminders or meal
     * goals.
     */
    private void refreshCurrentFragments() {
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onConfirm();
            }
        }
    }

    /**
     * Public route into DiscoveryScheduleChallenge. It confirms the fragments currently shown,
     * stores the requested id and switches screen. If the activity is already on
     * DiscoveryScheduleChallenge, showScreen does not redraw, so the new id only takes effect on
     * the next draw.
     */
    public final void scheduleChallenge(int challengeId) {
        this.refreshCurrentFragments();
        this.selectedChallengeId = challengeId;
        this.showScreen(ProgramScreen.DiscoveryScheduleChallenge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state bundle is not passed to the superclass, and none of the fields are
        // restored from it.
        super.onCreate(null);
        this.setContentView(R.layout.activity_program_frame);
        // The extra must match a ProgramScreen constant name exactly; valueOf throws
        // IllegalArgumentException for any other non-null string. A null value keeps the
        // BaselineWhatIs default.
        if (this.getIntent().hasExtra("ARG_PLAN_SCREEN_TYPE")) {
            String screenName = this.getIntent().getStringExtra("ARG_PLAN_SCREEN_TYPE");
            if (screenName != null) {
                this.currentScreen = ProgramScreen.valueOf(screenName);
            }
        }
        if (this.getIntent().hasExtra("ARG_PLAN_SCREEN_STANDALONE")) {
            this.isStandalone = this.getIntent().getBooleanExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        }
        if (this.getIntent().hasExtra("ARG_PLAN_STAGE_CHANGE")) {
            this.isStageChanged = this.getIntent().getBooleanExtra("ARG_PLAN_STAGE_CHANGE", false);
        }
        // The assignment inside the condition stores the timestamp in challengeCreatedOn as part
        // of the test. A missing extra or a value of 0 skips loading, which leaves challenge and
        // challengeResult null.
        if (this.getIntent().hasExtra("ARG_CHALLENGE_CREATED_ON") && (this.challengeCreatedOn = this.getIntent().getLongExtra("ARG_CHALLENGE_CREATED_ON", 0L)) != 0L) {
            Challenge fetchedChallenge = new ChallengeAdapter().getChallenge(this.challengeCreatedOn);
            // Fails with NullPointerException if no challenge exists for the given timestamp, so a
            // bad timestamp stops the activity at creation rather than at the first result screen.
            Objects.requireNonNull(fetchedChallenge);
            this.challenge = fetchedChallenge;
            // Unlike the challenge, this result is not checked for null here.
            this.challengeResult = new ChallengeResultStore().getResult(this.challengeCreatedOn);
        }

        // These lookups only work after setContentView has inflated activity_program_frame. Every
        // setter below relies on these fields being non-null.
        this.titleTextView = (TextView) this.findViewById(R.id.program_frame_title);
        this.frameImage = (ImageView) this.findViewById(R.id.program_frame_image);
        this.subtitleTextView = (TextView) this.findViewById(R.id.program_frame_subtitle);
        this.bigTitleTextView = (TextView) this.findViewById(R.id.program_frame_title_big);
        this.noteTextView = (TextView) this.findViewById(R.id.bottom_note);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        this.backButton = (ImageButton) this.findViewById(R.id.back_button);
        this.contentLayout = (LinearLayout) this.findViewById(R.id.program_frame_content_ll);
        this.button1 = (Button) this.findViewById(R.id.program_frame_button1);
        this.button2 = (Button) this.findViewById(R.id.program_frame_button2);
        this.button3 = (Button) this.findViewById(R.id.program_frame_button3);

        // The three buttons are reused on every screen. setButtonLabels changes only their text
        // and visibility, and each listener decides what to do from currentScreen when it is
        // clicked.
        this.button1.setOnClickListener(this.button1Listener);
        this.button2.setOnClickListener(this.button2Listener);
        this.button3.setOnClickListener(this.button3Listener);
        this.backButton.setOnClickListener(view -> handleBackButtonClick(this, view));
    }

    /**
     * Drawing happens here rather than in onCreate, so the current screen is rebuilt from scratch
     * every time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.updateView();
    }

    /**
     * Redraws the whole page for currentScreen. It removes all fragments and views, hides the
     * header views, and then runs one switch case that adds fragments and sets the title, progress
     * and button labels. It is called from onResume and showScreen, and both call it on the main
     * thread.
     */
    private void updateView() {
        Log.d("PFActivity", "updateView to " + this.currentScreen);

        // Removes every top-level fragment in one transaction. The transaction is committed
        // asynchronously, while the new fragments for this screen are added in their own
        // transactions below.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            fragmentTransaction = fragmentTransaction.remove(f);
        }
        fragmentTransaction.commit();

        // Drops the FrameLayout hosts that addFragment created for the previous screen, so each
        // screen starts with an empty content column.
        contentLayout.removeAllViews();
        Resources resources = getResources();

        // Only these header views are reset. The back button's visibility and tint, the title and
        // subtitle colours, the progress tint and button1's tint are not reset, so a value set by
        // one screen stays on later screens unless they set it again.
        titleTextView.setVisibility(View.GONE);
        frameImage.setVisibility(View.GONE);
        subtitleTextView.setVisibility(View.GONE);
        bigTitleTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noteTextView.setVisibility(View.GONE);

        switch (currentScreen) {
            // First Baseline page, step 1 of 9. It sets the title colour and progress tint that
            // the following Baseline intro pages keep, because they do not set them again.
            case BaselineWhatIs: {
                setTitle("Baseline");
                setTitleTextColor(getResources().getColor(R.color.textColorOnPrimary3, null));
                setSubtitle("Introduction");
                setProgress(1, 9);
                setProgressTint(ColorStateList.valueOf(getResources().getColor(R.color.colorSecondary, null)));

                // Every RoundedContainerFragment in this switch is added with commitNow true and
                // only then given its child fragments. The card is therefore attached before
                // anything is added to it.
                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(resources.getString(R.string.frame_baseline_what_if_title1),
                                resources.getString(R.string.frame_baseline_what_if_text1)), this, true);
                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_what_if_text1a), 12, 20, 0, 0),
                        this, true);

                RoundedContainerFragment secondCard = new RoundedContainerFragment();
                addFragment(secondCard, true);
                secondCard.addFragment(
                        textFactory.newInstance(
                                resources.getString(R.string.frame_baseline_what_if_title2),
                                resources.getString(R.string.frame_baseline_what_if_text2), 0, 20, 0, 0),
                        this, true);

                // The six rows use newInstanceWithPadding with different leading values (20 for
                // the first two, 15 for the rest, and a second value of 20 on the last row), which
                // spaces the list unevenly on purpose within this card.
                TextImageFragment.Companion textImageFactory = TextImageFragment.Companion;
                secondCard.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.ic_aire_2, "Breath tests", 20, 0, 0, 0), this, false);
                secondCard.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.ic_meal, "Meals, snacks & drinks", 20, 0, 0, 0), this, false);
                secondCard.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.ic_symptoms, "Symptoms", 15, 0, 0, 0), this, false);
                secondCard.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.ic_poop, "Poop", 15, 0, 0, 0), this, false);
                secondCard.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.ic_sleep, "Sleep", 15, 0, 0, 0), this, false);
                secondCard.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.ic_da_stress, "Stress", 15, 20, 0, 0), this, false);

                secondCard.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_what_if_text3), 15, 20, 0, 0),
                        this, true);

                // Only button1 is shown. Its tint is set here explicitly, which overrides any tint
                // left by an earlier screen in the same activity.
                setButtonLabels("Next", null, null);
                button1.setBackgroundTintList(getResources().getColorStateList(R.color.primaryColor, null));
                button1.setTextColor(getResources().getColor(R.color.secondaryColor, null));
                break;
            }
            // Step 2 of 9. From here to BaselineSymptomIntro each page shows a frame image, the
            // "Introduction" subtitle and a Next button, and moves forward only through
            // handleButton1Click.
            case BaselineBreathIntro: {
                setTitle("Baseline");
                setFrameImage(R.drawable.ic_aire_2);
                setSubtitle("Introduction");
                setProgress(2, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(resources.getString(R.string.frame_baseline_intro_title1),
                                resources.getString(R.string.frame_baseline_intro_text1)), this, true);
                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_intro_text2), 12, 0, 0, 0),
                        this, true);
                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_intro_text3), 12, 0, 0, 0),
                        this, true);

                // Embeds the live breath profile widget below the explanatory text. Its input is
                // confirmed through refreshCurrentFragments when the user leaves a later intro
                // page.
                card.addFragment(BreathProfileFragment.factory.create(), this, true);

                // The note view was hidden at the top of updateView, so it appears only on screens
                // that call setNoteText.
                setNoteText("Note: You can only fill one blue segment per time slot each day.");
                setButtonLabels("Next", null, null);
                break;
            }
            case BaselineUnlockBreathProfile: {
                setTitle("Baseline");
                setFrameImage(R.drawable.ic_aire_2);
                setSubtitle("Introduction");
                setProgress(3, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(resources.getString(R.string.frame_baseline_unlock_bp_title1),
                                resources.getString(R.string.frame_baseline_unlock_bp_text1)), this, true);

                // Shows the example breath profile rather than the user's own data.
                card.addFragment(BreathProfileExampleFragment.factory.create(), this, true);

                RoundedContainerFragment secondCard = new RoundedContainerFragment();
                addFragment(secondCard, true);
                secondCard.addFragment(
                        textFactory.newInstance(resources.getString(R.string.frame_baseline_unlock_bp_title2), null),
                        this, true);
                secondCard.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_unlock_bp_text2), 6, 0, 20, 0),
                        this, true);
                secondCard.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_unlock_bp_text3), 10, 0, 20, 0),
                        this, true);

                setButtonLabels("Next", null, null);
                break;
            }
            // Step 4 of 9: the breath reminder editor. Leaving this page with Next calls
            // refreshCurrentFragments first, so the ReminderFragment's onConfirm runs before
            // updateView removes it.
            case BaselineBreathReminder: {
                setTitle("Baseline");
                setFrameImage(R.drawable.ic_aire_2);
                setSubtitle("Introduction");
                setProgress(4, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        TextFragment.factory.newInstance(resources.getString(R.string.frame_baseline_breath_reminder_title1),
                                resources.getString(R.string.frame_baseline_breath_reminder_text1)), this, true);

                // The second argument is false here and true on ResetBreathGoals, which is the
                // only place the breath reminder is created with true.
                card.addFragment(
                        ReminderFragment.Companion.newInstance(NotificationType.BREATH.value, false),
                        this, true);

                setNoteText(resources.getString(R.string.frame_baseline_breath_reminder_note));
                setButtonLabels("Next", null, null);
                break;
            }
            // Step 5 of 9. It embeds MealGoalsFragment, which refreshCurrentFragments confirms
            // when Next is pressed.
            case BaselineMealIntro: {
                setTitle("Baseline");
                setFrameImage(R.drawable.ic_da_meal);
                setSubtitle("Introduction");
                setProgress(5, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(resources.getString(R.string.frame_baseline_meal_intro_title1),
                                resources.getString(R.string.frame_baseline_meal_intro_text1)), this, true);
                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_meal_intro_text2), 12, 0, 0, 0),
                        this, true);

                card.addFragment(MealGoalsFragment.Companion.create(), this, true);

                setButtonLabels("Next", null, null);
                break;
            }
            // Step 6 of 9. It shows the example meal profile, in the same pattern as the breath
            // example two pages earlier.
            case BaselineUnlockMealProfile: {
                setTitle("Baseline");
                setFrameImage(R.drawable.ic_da_meal);
                setSubtitle("Introduction");
                setProgress(6, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        TextFragment.factory.newInstance(resources.getString(R.string.frame_baseline_unlock_mp_title1),
                                resources.getString(R.string.frame_baseline_unlock_mp_text1)), this, true);

                card.addFragment(MealProfileExampleFragment.Companion.newInstance(), this, true);

                setButtonLabels("Next", null, null);
                break;
            }
            // Step 7 of 9. It edits the reminder for NotificationType.BREAKFAST, the same type
            // that ResetMealGoals shows again later.
            case BaselineMealReminder: {
                setTitle("Baseline");
                setFrameImage(R.drawable.ic_da_meal);
                setSubtitle("Introduction");
                setProgress(7, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(resources.getString(R.string.frame_baseline_meal_reminder_title1),
                                resources.getString(R.string.frame_baseline_meal_reminder_text1)), this, true);
                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_meal_reminder_text2), 12, 0, 0, 0),
                        this, true);

                card.addFragment(
                        ReminderFragment.Companion.newInstance(NotificationType.BREAKFAST.value, false),
                        this, true);

                setNoteText(resources.getString(R.string.frame_baseline_meal_reminder_note));

                setButtonLabels("Next", null, null);
                break;
            }
            // Step 8 of 9. It explains symptom logging with text blocks and a static graph image.
            // It has no interactive fragment, but Next still calls refreshCurrentFragments.
            case BaselineSymptomIntro: {
                setTitle("Baseline");
                setFrameImage(R.drawable.ic_symptom_goal);
                setSubtitle("Introduction");
                setProgress(8, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(
                                resources.getString(R.string.frame_baseline_symptom_intro_title1),
                                resources.getString(R.string.frame_baseline_symptom_intro_text1), 0, 20, 0, 0),
                        this, true);

                // This passes a title with a null body, giving a heading-only text block.
                card.addFragment(
                        textFactory.newInstance(getResources().getString(R.string.frame_baseline_symptom_intro_title2), null),
                        this, true);

                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_symptom_intro_text2), 0, 0, 40, 0),
                        this, true);

                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_baseline_symptom_intro_text3), 20, 0, 0, 0),
                        this, true);

                card.addFragment(
                        ImageFragment.Companion.newInstance(R.drawable.baseline_symptom_profile_graph, 1),
                        this, true);

                setButtonLabels("Next", null, null);
                break;
            }
            // Last intro step, 9 of 9. Its Complete button finishes the activity, opening
            // MainActivity first only when isStageChanged is set.
            case BaselineTrackingProgress: {
                setTitle("Baseline");
                setSubtitle("Introduction");
                setProgress(9, 9);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        TextFragment.factory.newInstance(resources.getString(R.string.frame_baseline_plan_progress_title1),
                                resources.getString(R.string.frame_baseline_plan_progress_text1)), this, true);

                // The timeline is told which stage to draw by the plain string "Baseline";
                // ResetMonitor passes "RESET".
                card.addFragment(ProgressTimelineFragment.Companion.newInstance("Baseline"), this, true);
                setButtonLabels("Complete", null, null);
                break;
            }
            // Celebration page with no back arrow. Back is not handled for this screen in
            // onBackPressed, so the system back goes to the default behaviour.
            case BaselineComplete: {
                backButton.setVisibility(View.GONE);

                // Builds the heading from the stored user name. It uses the big title view, which
                // updateView hid and which only setBigTitle shows again.
                setBigTitle("Congratulations " + AppSettings.getUserName() + ", you've completed Baseline!");

                addFragment(ImageFragment.Companion.newInstance(R.drawable.ic_celebrate, 1), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(textFactory.newInstance("What you've accomplished", null), this, true);
                TextImageFragment.Companion textImageFactory = TextImageFragment.Companion;
                // The two summary rows go through addFragmentWithPadding with 25 as the last
                // argument, while the closing text block uses plain addFragment.
                card.addFragmentWithPadding(
                        textImageFactory.newInstance(R.drawable.ic_aire_2, "We now know how your breath scores change over the day."),
                        this, false, 25);
                card.addFragmentWithPadding(
                        textImageFactory.newInstance(R.drawable.ic_meal_goal, "We also know what your FODMAP intake is like."),
                        this, false, 25);

                card.addFragment(
                        textFactory.newInstance(null, "Let\u2019s take a look at your baseline report for an in-depth analysis."),
                        this, true);

                // Switches button1 to the white background with night text colour. Every later
                // Baseline report screen either calls this again or keeps it.
                setButtonTint1Night();
                setButtonLabels("See Baseline Report", null, null);
                break;
            }
            // First Baseline report page (1 of 5), or a single page in standalone mode. The back
            // arrow is made visible first because BaselineComplete hides it, and standalone mode
            // then hides it again.
            case BaselineBreathProfile: {
                backButton.setVisibility(View.VISIBLE);
                if (!isStandalone) {
                    setTitle("Baseline Report");
                    setProgress(1, 5);
                } else {
                    backButton.setVisibility(View.GONE);
                }

                // Finds the current program's start time. It falls back to null when there is no
                // program or no plan state, and the default below then applies.
                PlanManager.ProgramDetails program = PlanManager.instance.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }
                // without a plan start date the report covers the last 30 days
                long started;
                if (startedOn == null) {
                    // 2592000000 ms is 30 × 24 × 60 × 60 × 1000, which is thirty days before the
                    // current time.
                    started = System.currentTimeMillis() - 2592000000L;
                } else {
                    started = startedOn;
                }

                // Builds the header date range. The start and end times come from separate calls
                // to currentTimeMillis, matching how the chart receives them below.
                String dateStr = formatDateRange(started, System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Breath Profile", dateStr, R.drawable.ic_breath_illustration_tertiary), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                // The chart covers the same window as the header, from the plan start or thirty
                // days back up to now.
                card.addFragment(
                        BreathChartFragment.factory.newInstance(started, System.currentTimeMillis()), this, true);

                card.addFragment(
                        TextFragment.factory.newInstance(null,
                                "Based on your baseline breath readings, this is how your fermentation scores vary throughout the day.\n\n"),
                        this, true);

                setButtonTint1Night();
                // In standalone mode Done replaces Next, and both the Done button and back finish
                // the activity instead of moving to BaselineBreathGauge.
                if (isStandalone) {
                    setButtonLabels("Done", null, null);
                    break;
                }
                setButtonLabels("Next", null, null);
                break;
            }
            // Report page 2 of 5. It shows a static gauge image, with the same date range header
            // as the profile page.
            case BaselineBreathGauge: {
                setTitle("Baseline Report");
                setProgress(2, 5);

                PlanManager.ProgramDetails program = PlanManager.instance.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }

                // This is the same thirty-day fallback as BaselineBreathProfile, written inline.
                String dateStr = formatDateRange(startedOn == null ? System.currentTimeMillis() - 2592000000L : startedOn.longValue(),
                        System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Breath Profile", dateStr, R.drawable.ic_breath_illustration_tertiary), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        ImageFragment.Companion.newInstance(R.drawable.example_breath_gauge, 1),
                        this, true);

                card.addFragment(
                        TextFragment.factory.newInstance(null,
                                "The Breath Meter shows how your breath reading compares to what you normally get at a particular time of day.\n\n\"This profile can change over time and we\u2019ll continue to adjust it for you.\""),
                        this, true);

                setButtonTint1Night();
                setButtonLabels("Next", null, null);
                break;
            }
            // Report page 3 of 5, which introduces the RDA unit before the meal profile. In
            // standalone mode the back arrow is hidden, and onBackPressed finishes the activity
            // from this screen.
            case BaselineRDAIntro: {
                if (!isStandalone) {
                    setTitle("Baseline Report");
                    setProgress(3, 5);
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }

                PlanManager.ProgramDetails program = PlanManager.instance.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }

                String dateStr = formatDateRange(startedOn == null ? System.currentTimeMillis() - 2592000000L : startedOn.longValue(),
                        System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Meal Profile", dateStr, R.drawable.ic_meal_illustration_tertiary), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance("Recommended Daily Allowance (RDA) of FODMAPs",
                                "Before we show you your baseline meal profile, we want to introduce you to the unit we use to calculate your FODMAP intake."),
                        this, true);

                card.addFragment(
                        textFactory.newInstance(null,
                                "We\u2019ve been measuring your logged meals as a percentage of your recommended Daily Allowance (RDA) of FODMAPs.",
                                20, 0, 0, 0), this, true);

                // The message text contains a double space; it is shown as written.
                card.addFragment(
                        textFactory.newInstance(null,
                                "Using too much of your  RDA can lead to higher fermentation scores and worse symptoms.",
                                20, 20, 0, 0), this, true);

                setButtonTint1Night();
                setButtonLabels("Next", null, null);
                break;
            }
            // Report page 4 of 5, or a standalone page. It does not change the back arrow, so the
            // arrow keeps whatever visibility the previous screen set.
            case BaselineMealProfile: {
                if (!isStandalone) {
                    setTitle("Baseline Report");
                    setProgress(4, 5);
                }

                PlanManager.ProgramDetails program = PlanManager.instance.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }
                long started;
                if (startedOn == null) {
                    started = System.currentTimeMillis() - 2592000000L;
                } else {
                    started = startedOn;
                }

                String dateStr = formatDateRange(started, System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Meal Profile", String.valueOf(dateStr), R.drawable.ic_meal_illustration_tertiary), false);
                // The meal profile is added directly, not inside a card, and receives the same
                // start and end window as the header.
                addFragment(MealProfileFragment.Companion.newInstance(started, System.currentTimeMillis()), false);
                setButtonTint1Night();
                // In standalone mode, Done finishes the activity from handleButton1Click.
                if (isStandalone) {
                    setButtonLabels("Done", null, null);
                    break;
                }
                setButtonLabels("Next", null, null);
                break;
            }
            // Last Baseline report page (5 of 5). Next continues to BaselineWhatNext only when
            // isStageChanged is set; otherwise it finishes.
            case BaselineMealRing: {
                setTitle("Baseline Report");
                setProgress(5, 5);

                PlanManager.ProgramDetails program = PlanManager.instance.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }

                String dateStr = formatDateRange(startedOn == null ? System.currentTimeMillis() - 2592000000L : startedOn.longValue(),
                        System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Meal Profile", dateStr, R.drawable.ic_meal_illustration_tertiary), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        ImageFragment.Companion.newInstance(R.drawable.example_rda_ring, 1),
                        this, true);
                card.addFragment(
                        TextFragment.factory.newInstance(null,
                                "The Meal RDA Ring shows your how much of your RDA you\u2019ve used during the day.\n\nThis feature will help you maintain a low FODMAP diet during the Reset Stage.\n\nAccessible via: Home Screen, Meal Logging, Food Library"),
                        this, true);

                setButtonTint1Night();
                setButtonLabels("Next", null, null);
                break;
            }
            // Bridge to Reset. Its button asks PlanManager.isBaselineFailing to choose between
            // ResetSkip and starting Reset directly.
            case BaselineWhatNext: {
                setBigTitle("What's next?");
                addFragment(ImageFragment.Companion.newInstance(R.drawable.timer_illustration, 1), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        TextFragment.factory.newInstance(null,
                                "Up next is the Reset Stage, where we\u2019ll aim to reduce your FODMAP intake to bring down your gas levels."),
                        this, true);
                setButtonTint1Night();
                setButtonLabels("Go to Reset", null, null);
                break;
            }
            // Two-choice page. button1 starts Discovery and closes the activity, and button2
            // starts Reset and shows ResetWhatIs. It is the only Baseline-to-Reset page with a
            // second button.
            case ResetSkip: {
                setBigTitle("Do you want to skip RESET stage?");
                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance("What is the RESET stage?",
                                "RESET gets your gut ready for the DISCOVERY stage. You\u2019ll reduce hard-to-digest FODMAPs in your diet. This should lower gas and symptom levels."),
                        this, true);
                RoundedContainerFragment secondCard = new RoundedContainerFragment();
                addFragment(secondCard, true);
                secondCard.addFragment(
                        textFactory.newInstance("Why should I skip it?",
                                "Your gas levels are low enough already to start the DISCOVERY stage."),
                        this, true);
                setButtonLabels("Yes, let's skip RESET", "No, I'd like to do RESET", null);
                break;
            }
            // First Reset intro page, step 1 of 4. It sets the title colour and progress tint used
            // by the following Reset intro pages. Back is not handled for it in onBackPressed, so
            // the system back goes to the default behaviour.
            case ResetWhatIs: {
                setTitle("Reset");
                setTitleTextColor(getResources().getColor(R.color.colorSecondary, null));
                setSubtitle("Introduction");
                setProgress(1, 4);
                setProgressTint(ColorStateList.valueOf(getResources().getColor(R.color.colorSecondary, null)));

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(resources.getString(R.string.frame_reset_intro_title1),
                                resources.getString(R.string.frame_reset_intro_text1)), this, true);

                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_reset_intro_text2), 0, 0, 20, 0),
                        this, true);

                card.addFragment(
                        textFactory.newInstance(null,
                                resources.getString(R.string.frame_reset_intro_text3), 20, 0, 0, 0),
                        this, true);

                setButtonLabels("Next", null, null);
                break;
            }
            // Reset step 2 of 4. It lists the meal targets and embeds the breakfast reminder
            // editor, which is confirmed by refreshCurrentFragments when Next is pressed.
            case ResetMealGoals: {
                setTitle("Reset");
                setSubtitle("Introduction");
                setProgress(2, 4);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(textFactory.newInstance("Meal targets", "For at least 5 days:"), this, true);

                TextImageFragment.Companion textImageFactory = TextImageFragment.Companion;
                card.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.goal_circle,
                        "Log at least 2 meals per day", 20, 0, 0, 0), this, false);
                // The wider second row uses addFragmentWithPadding, while the first row uses plain
                // addFragment; the padding values differ (20 and 8) so the rows stack with
                // different spacing.
                card.addFragmentWithPadding(
                        textImageFactory.newInstanceWithPadding(R.drawable.goal_circle,
                                "Reduce FODMAPs to 100% (or less) of the Recommended Daily Allowance (RDA) target.", 8, 0,
                                0, 0), this, false, 25);

                card.addFragmentWithPadding(
                        ImageFragment.Companion.newInstance(R.drawable.reset_meal_graph, 1),
                        this, true, 25);

                card.addFragmentWithPadding(
                        textFactory.newInstance(null, "Feel free to edit your meal reminder times:", 20, 0, 0, 0),
                        this, true, 25);

                card.addFragment(
                        ReminderFragment.Companion.newInstance(NotificationType.BREAKFAST.value, false),
                        this, true);

                setButtonLabels("Next", null, null);
                break;
            }
            // Reset step 3 of 4. It lists the breath targets and embeds the breath reminder,
            // created with true as its second argument, unlike on BaselineBreathReminder.
            case ResetBreathGoals: {
                setTitle("Reset");
                setSubtitle("Introduction");
                setProgress(3, 4);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(textFactory.newInstance("Breath targets", "For at least 5 days:"), this, true);
                TextImageFragment.Companion textImageFactory = TextImageFragment.Companion;
                card.addFragment(textImageFactory.newInstanceWithPadding(R.drawable.goal_circle,
                        "Take at least 3 breath tests per day, in the morning, afternoon and evening.", 20, 0, 0, 0), this, false);

                card.addFragmentWithPadding(
                        textImageFactory.newInstanceWithPadding(R.drawable.goal_circle,
                                "Lower your hydrogen gas levels.", 8, 0, 0, 0),
                        this, false, 25);

                card.addFragmentWithPadding(
                        ImageFragment.Companion.newInstance(R.drawable.reset_breath_graph, 1),
                        this, true, 25);

                card.addFragmentWithPadding(
                        textFactory.newInstance(null, "Feel free to edit your breath reminder times:", 20, 0, 0, 0),
                        this, true, 25);

                card.addFragmentWithPadding(
                        ReminderFragment.Companion.newInstance(NotificationType.BREATH.value, true),
                        this, true, 25);

                setButtonLabels("Next", null, null);
                break;
            }
            // Reset step 4 of 4. Complete starts MainActivity but, unlike the other exits, does
            // not call finish().
            case ResetMonitor: {
                setTitle("Reset");
                setSubtitle("Introduction");
                setProgress(4, 4);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        TextFragment.factory.newInstance(resources.getString(R.string.frame_reset_plan_progress_title1),
                                resources.getString(R.string.frame_reset_plan_progress_text1)), this, true);

                card.addFragment(ProgressTimelineFragment.Companion.newInstance("RESET"), this, true);

                setButtonLabels("Complete", null, null);
                break;
            }
            // Summary shown after Reset. It compares the user's highest baseline FODMAP item with
            // the same item in Reset, and the average breath score of the two stages, through two
            // formatted string resources.
            case ResetReportCompleted: {
                setTitle("Congratulations " + AppSettings.getUserName() + ", you've completed Reset!");
                setTitleTextColor(getResources().getColor(R.color.colorSecondary, null));
                backButton.setVisibility(View.GONE);

                addFragment(ImageFragment.Companion.newInstance(R.drawable.ic_celebrate, 1), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(textFactory.newInstance("What you've accomplished", null), this, true);

                // Each stage's meal logs are turned into eight per-FODMAP totals by
                // buildMealTotals, which counts at most five qualifying days per stage.
                PlanManager.Stage resetStage = PlanManager.Stage.RESET;
                PlanManager.Stage baselineStage = PlanManager.Stage.BASELINE;

                PlanManager planManager = PlanManager.instance;

                // this one is sorted based on the FODMAP intake in desc order
                List<Pair<Integer, Float>> orderedBaselineMealIntake = new ArrayList<>(buildMealTotals(planManager.getMealLogsByDay(baselineStage)));
                // After this sort, element 0 is the FODMAP id with the largest baseline total. The
                // Reset figure below is looked up for that same id, so both sentences describe one
                // item.
                Collections.sort(orderedBaselineMealIntake, (first, second) -> Float.compare(second.getSecond(), first.getSecond()));

                float itemResetAverage;
                // A zero-day stage gives 0 instead of dividing. Otherwise the total is divided by
                // the number of days, capped at 5 to match buildMealTotals. For example, a Reset
                // total of 250 over a 3-day span gives 250 / 3 ≈ 83.3.
                if (planManager.getStageSpanDays(resetStage) == 0) {
                    itemResetAverage = 0.0F;
                } else {
                    itemResetAverage = findFloatByKey(orderedBaselineMealIntake.get(0), buildMealTotals(planManager.getMealLogsByDay(resetStage)))
                            / Math.min(planManager.getStageSpanDays(resetStage), 5);
                }
                float itemBaseAverage;
                if (planManager.getStageSpanDays(baselineStage) == 0) {
                    itemBaseAverage = 0.0F;
                } else {
                    // For example, a top baseline total of 600 over a 7-day span is divided by
                    // min(7, 5) = 5, giving 120. Formatted with "%.0f", the row reads "120"
                    // against a Reset "83" and uses "reduced".
                    itemBaseAverage = orderedBaselineMealIntake.get(0).getSecond() / Math.min(planManager.getStageSpanDays(baselineStage), 5);
                }

                // The breath averages use computeAverageValue, which divides by the stage's full
                // span of days without the 5-day cap used for meals.
                float resetScoreAverage = computeAverageValue(resetStage, test -> (double) test.f_score);
                float baseScoreAverage = computeAverageValue(baselineStage, test -> (double) test.f_score);

                // For example, averages of 5.0 in Reset and 7.5 in baseline give |5.0 − 7.5| / 10
                // = 0.25, which "%.1f" renders as "0.3" (rounding may differ at exact halves
                // because of float error).
                float avgDelta = Math.abs(resetScoreAverage - baseScoreAverage) / 10;

                // A tie counts as "reduced", because only a strictly larger Reset value yields
                // "increased".
                String adjective = itemResetAverage > itemBaseAverage ? "increased" : "reduced";
                String recapAdjective = resetScoreAverage > baseScoreAverage ? "increased" : "reduced";

                TextImageFragment.Companion textImageFactory = TextImageFragment.Companion;
                // The meal row receives the adjective, then the baseline average, then the Reset
                // average, in the order the string resource expects its format arguments.
                card.addFragmentWithPadding(
                        textImageFactory.newInstanceWithPadding(R.drawable.ic_meal_goal,
                                resources.getString(R.string.reset_profile_overview_meal, adjective,
                                        String.format("%.0f", itemBaseAverage), String.format("%.0f", itemResetAverage)),
                                40, 0, 0, 0),
                        this, false, 25);

                card.addFragmentWithPadding(
                        textImageFactory.newInstanceWithPadding(R.drawable.ic_aire_2,
                                resources.getString(R.string.reset_profile_overview_breath, recapAdjective, String.format("%.1f", avgDelta)),
                                15, 15, 0, 0),
                        this, false, 25);

                card.addFragment(
                        textFactory.newInstance(null, "Let\u2019s take a look at your reset report for an in-depth analysis."),
                        this, true);

                setButtonLabels("See Reset Report", null, null);
                break;
            }
            // Reset report page 1 of 3. It makes the back arrow visible again because
            // ResetReportCompleted hides it, and it adds one comparison row per FODMAP id.
            case ResetReportMealProfile: {
                setSubtitle("Reset Report");
                setProgress(1, 3);
                backButton.setVisibility(View.VISIBLE);
                setProgressTint(ColorStateList.valueOf(getResources().getColor(R.color.textColorOnPrimary1, null)));

                PlanManager planManager = PlanManager.instance;
                PlanManager.ProgramDetails program = planManager.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }

                // The header range runs from the current program's start, not from the Reset
                // stage's own start, with the same thirty-day fallback.
                String dateStr = formatDateRange(startedOn == null ? System.currentTimeMillis() - 2592000000L : startedOn.longValue(),
                        System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Meal Profile", dateStr, R.drawable.ic_meal_illustration_tertiary), false);

                PlanManager.Stage baselineStage = PlanManager.Stage.BASELINE;
                Map<Long, List<MealLog>> foodListBaseline = planManager.getMealLogsByDay(baselineStage);
                PlanManager.Stage resetStage = PlanManager.Stage.RESET;
                Map<Long, List<MealLog>> foodListReset = planManager.getMealLogsByDay(resetStage);

                // Both lists hold the same eight ids in descending order of total. Rows appear in
                // baseline order, so the item the user ate most during baseline is listed first.
                List<Pair<Integer, Float>> orderedBaselineMealIntake = new ArrayList<>(buildMealTotals(foodListBaseline));
                Collections.sort(orderedBaselineMealIntake, (first, second) -> Float.compare(second.getSecond(), first.getSecond()));

                List<Pair<Integer, Float>> orderedResetMealIntake = new ArrayList<>(buildMealTotals(foodListReset));
                Collections.sort(orderedResetMealIntake, (first, second) -> Float.compare(second.getSecond(), first.getSecond()));

                // Span lengths are read once here and reused for every row below.
                int resetDayCount = planManager.getStageSpanDays(resetStage);
                int baselineDayCount = planManager.getStageSpanDays(baselineStage);

                for (Pair<Integer, Float> mealFodmap : orderedBaselineMealIntake) {
                    // Id 0 (the total) has no case in the icon and name lookups, so it gets the
                    // generic meal icon and the total_RDA label.
                    Integer fodmapIcon = getFodmapIcon(mealFodmap.getFirst());
                    String fodmapName = getFodmapName(mealFodmap.getFirst());
                    float resetAverage;
                    if (resetDayCount == 0) {
                        resetAverage = 0.0F;
                    } else {
                        // Both lists come from buildMealTotals, which always returns the same
                        // eight ids, so this search finds the Reset entry with the matching id.
                        Pair<Integer, Float> resetMealTotal = null;
                        for (Pair<Integer, Float> candidate : orderedResetMealIntake) {
                            if (candidate.getFirst().intValue() == mealFodmap.getFirst().intValue()) {
                                resetMealTotal = candidate;
                                break;
                            }
                        }
                        if (resetMealTotal == null) {
                            throw new NoSuchElementException("Collection contains no element matching the predicate.");
                        }
                        // This uses the same capped division as the summary page, for example a
                        // Reset fructose total of 90 over 4 days gives 90 / 4 = 22.5.
                        resetAverage = resetMealTotal.getSecond() / Math.min(resetDayCount, 5);
                    }

                    // ComparisonFragment takes the Reset value before the baseline value, and the
                    // baseline value gets the same zero-day guard and the cap of five days.
                    addFragment(ComparisonFragment.Companion.newInstance(
                            ComparisonFragment.ComparisonType.MEAL,
                            fodmapIcon,
                            fodmapName,
                            resetAverage,
                            baselineDayCount == 0 ? 0.0F : mealFodmap.getSecond() / Math.min(baselineDayCount, 5)),
                            false);
                }

                setButtonLabels("Next", null, null);
                break;
            }
            // Reset report page 2 of 3. It has three breath comparison rows (overall score,
            // hydrogen and methane), each computed through computeAverageValue with a different
            // field of Test.
            case ResetReportBreathProfile: {
                setSubtitle("Reset Report");
                setProgress(2, 3);
                setProgressTint(ColorStateList.valueOf(getResources().getColor(R.color.textColorOnPrimary1, null)));

                PlanManager.ProgramDetails program = PlanManager.instance.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }

                String dateStr = formatDateRange(startedOn == null ? System.currentTimeMillis() - 2592000000L : startedOn.longValue(),
                        System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Breath Profile", dateStr, R.drawable.ic_breath_illustration_tertiary), false);

                ComparisonFragment.Companion comparisonFactory = ComparisonFragment.Companion;
                ComparisonFragment.ComparisonType type = ComparisonFragment.ComparisonType.BREATH;
                String description = getResources().getString(R.string.reset_profile_average_breath);
                PlanManager.Stage resetStage = PlanManager.Stage.RESET;
                float resetScoreAverage = computeAverageValue(resetStage, test -> (double) test.f_score);
                PlanManager.Stage baselineStage = PlanManager.Stage.BASELINE;
                // Reset comes first and baseline second, the same argument order as the meal rows.
                addFragment(comparisonFactory.newInstance(type, null, description, resetScoreAverage,
                        computeAverageValue(baselineStage, test -> (double) test.f_score)), false);

                // Hydrogen uses f_score_h2 and methane, below, uses f_score_ch4. Each average is
                // divided by 10 and by the stage's span days inside computeAverageValue.
                addFragment(comparisonFactory.newInstance(type, null, getResources().getString(R.string.reset_profile_hydrogen),
                        computeAverageValue(resetStage, test -> (double) test.f_score_h2),
                        computeAverageValue(baselineStage, test -> (double) test.f_score_h2)), false);

                addFragment(comparisonFactory.newInstance(type, null, getResources().getString(R.string.reset_profile_methane),
                        computeAverageValue(resetStage, test -> (double) test.f_score_ch4),
                        computeAverageValue(baselineStage, test -> (double) test.f_score_ch4)), false);

                setButtonLabels("Next", null, null);
                break;
            }
            // Reset report page 3 of 3. It has one comparison row for every symptom label logged
            // in either stage.
            case ResetReportSymptomProfile: {
                setSubtitle("Reset Report");
                setProgress(3, 3);
                setProgressTint(ColorStateList.valueOf(getResources().getColor(R.color.textColorOnPrimary1, null)));

                PlanManager planManager = PlanManager.instance;
                PlanManager.ProgramDetails program = planManager.getCurrentProgram();
                PlanState state;
                Long startedOn;
                if (program != null && (state = program.getPlanState()) != null) {
                    startedOn = state.started_on;
                } else {
                    startedOn = null;
                }

                String dateStr = formatDateRange(startedOn == null ? System.currentTimeMillis() - 2592000000L : startedOn.longValue(),
                        System.currentTimeMillis());

                addFragment(MiniIndexFragment.Companion.newInstance("Symptom Profile", dateStr, R.drawable.ic_symptoms_log_inverted), false);

                PlanManager.Stage resetStage = PlanManager.Stage.RESET;
                // Symptom averages divide by the full stage span, with no cap of five days.
                int resetDayCount = planManager.getStageSpanDays(resetStage);
                PlanManager.Stage baselineStage = PlanManager.Stage.BASELINE;
                int baseDayCount = planManager.getStageSpanDays(baselineStage);

                // Each map goes from symptom label to every value logged for it across the stage,
                // in first-seen order.
                Map<String, List<Float>> baseValuesMap = groupSymptomValues(planManager.getSymptomsByDay(baselineStage));
                Map<String, List<Float>> resetValuesMap = groupSymptomValues(planManager.getSymptomsByDay(resetStage));

                // Baseline labels keep their order first, and labels seen only in Reset are
                // appended after them, so each label gets exactly one row.
                Set<String> allKeys = new LinkedHashSet<>(baseValuesMap.keySet());
                allKeys.addAll(resetValuesMap.keySet());
                for (String symptomName : allKeys) {
                    Integer symptomIcon = getSymptomIcon(symptomName);
                    // a symptom logged in only one of the stages counts as zero in the other
                    List<Float> resetValues = resetValuesMap.get(symptomName);
                    float resetValue = 0.0F;
                    if (resetValues != null) {
                        for (Float value : resetValues) {
                            resetValue += value;
                        }
                    }
                    // For example, Reset values [2, 1] for "Bloating" over a 4-day span give 3 / 4
                    // = 0.75.
                    float resetAverage = resetValue / resetDayCount;
                    float baseAverage;
                    if (baseDayCount == 0) {
                        baseAverage = 0.0F;
                    } else {
                        List<Float> baseValues = baseValuesMap.get(symptomName);
                        float baseValue = 0.0F;
                        if (baseValues != null) {
                            for (Float value : baseValues) {
                                baseValue += value;
                            }
                        }
                        // For example, baseline values [3, 2] over a 5-day span give 1.0, so the
                        // row compares 0.75 in Reset with 1.0 in baseline.
                        baseAverage = baseValue / baseDayCount;
                    }
                    addFragment(ComparisonFragment.Companion.newInstance(
                            ComparisonFragment.ComparisonType.SYMPTOM,
                            symptomIcon,
                            symptomName,
                            resetAverage,
                            baseAverage),
                            false);
                }

                setButtonLabels("Next", null, null);
                break;
            }
            // End of the Reset report when isStageChanged is set. button1 starts Discovery and
            // shows DiscoveryWhatIs, and button2 ("Continue RESET") just finishes.
            case ResetReportWhatNext: {
                setTitle("What's next?");
                setTitleTextColor(getResources().getColor(R.color.colorSecondary, null));
                backButton.setVisibility(View.GONE);

                addFragment(ImageFragment.Companion.newInstance(R.drawable.ic_discovery_lightbulb, 1), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        TextFragment.factory.newInstance(null,
                                "Up next is the Discovery Stage, where we\u2019ll test explore your tolerance to specific FODMAPs"),
                        this, true);

                setButtonLabels("Go to DISCOVERY", "Continue RESET", null);
                break;
            }
            // Shown without a title or progress bar; the MiniIndex header carries a fixed "in 2
            // days*" label.
            case BaselinePrepareForReset1: {
                addFragment(MiniIndexFragment.Companion.newInstance("Prepare for RESET", "in 2 days*", R.drawable.ic_6wdp_notification_reset), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        ImageFragment.Companion.newInstance(R.drawable.example_rda_ring, 1),
                        this, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(null,
                                "During Reset, we want to help you reduce your FODMAP intake. \n\nTo do this we\u2019ll be showing your logged meals as a percentage of your recommended Daily Allowance (RDA) of FODMAPs. "),
                        this, true);
                // The footnote is added directly to the content column, outside the card, so it
                // sits below it.
                addFragment(textFactory.newInstance(null, "*This estimate is based on adherence to the program"), false);
                setButtonLabels("Next", null, null);
                break;
            }
            // Second preparation page. Its "Food tutorial" button only finishes the activity, and
            // back returns to BaselinePrepareForReset1.
            case BaselinePrepareForReset2: {
                addFragment(MiniIndexFragment.Companion.newInstance("Prepare for RESET", "in 2 days*", R.drawable.ic_6wdp_notification_reset), false);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        ImageFragment.Companion.newInstance(R.drawable.example_rda_ring, 1),
                        this, true);
                TextFragment.Factory textFactory = TextFragment.factory;
                card.addFragment(
                        textFactory.newInstance(null,
                                "When Reset starts, you\u2019ll aim to keep your daily average RDA below 150%.\n\nWe have a few tips to help you reduce your FODMAP intake. Have a look at our Food Tutorial to get started."),
                        this, true);
                addFragment(textFactory.newInstance(null, "*This estimate is based on adherence to the program"), false);
                setButtonLabels("Food tutorial", null, null);
                break;
            }
            // Entry page for Discovery, reached after ResetSkip or ResetReportWhatNext. The back
            // arrow is hidden, and onBackPressed has no case for this screen.
            case DiscoveryWhatIs: {
                setBigTitle("What's next?");
                setTitleTextColor(getResources().getColor(R.color.colorSecondary, null));
                backButton.setVisibility(View.GONE);

                // The image factory gets 2 here, while the earlier image pages pass 1.
                addFragment(ImageFragment.Companion.newInstance(R.drawable.ic_discovery_lightbulb, 2), false);
                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(
                        TextFragment.factory.newInstance(null,
                                "Up next is the Discovery Stage, where we\u2019ll test explore your tolerance to specific FODMAPs"),
                        this, true);

                setButtonLabels("Go to Discovery", null, null);
                break;
            }
            // Caution page shown before the challenge list, with a single acknowledgement button.
            case DiscoveryBeforeYouStart: {
                setBigTitle("Before you start");
                setTitleTextColor(getResources().getColor(R.color.colorSecondary, null));

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragmentWithPadding(
                        TextFragment.factory.newInstance(null,
                                "The FODMAP Challenges are a great way to fast track the process of discovering what you can eat.\n\nIf you malabsorb the FODMAP that you\u2019re testing, you might experience some digestive discomfort. If you have concerns or if you\u2019re diabetic, it\u2019s best to talk to your doctor or dietician."),
                        this, true, 25);

                setButtonLabels("Good to know", null, null);
                break;
            }
            // Lists the challenges in four separate cards, in the order 2, 1, 3, 4, and hides all
            // three buttons. Leaving the page depends on the embedded list fragments or on back.
            case DiscoveryChallengeList: {
                setBigTitle("Which FODMAP would you like to test first?");
                setTitleTextColor(getResources().getColor(R.color.colorSecondary, null));

                ChallengeListFragment.Companion challengeListFactory = ChallengeListFragment.Companion;
                RoundedContainerFragment firstCard = new RoundedContainerFragment();
                addFragment(firstCard, true);
                firstCard.addFragment(challengeListFactory.newInstanceBackFromFodmap(2), this, true);
                RoundedContainerFragment secondCard = new RoundedContainerFragment();
                addFragment(secondCard, true);
                secondCard.addFragment(challengeListFactory.newInstanceBackFromFodmap(1), this, true);
                RoundedContainerFragment thirdCard = new RoundedContainerFragment();
                addFragment(thirdCard, true);
                thirdCard.addFragment(challengeListFactory.newInstanceBackFromFodmap(3), this, true);
                RoundedContainerFragment fourthCard = new RoundedContainerFragment();
                addFragment(fourthCard, true);
                fourthCard.addFragment(challengeListFactory.newInstanceBackFromFodmap(4), this, true);
                setButtonLabels(null, null, null);
                break;
            }
            // Draws the scheduler for selectedChallengeId. The Schedule button only calls
            // refreshCurrentFragments and does not change the screen, so the embedded fragment's
            // onConfirm has to act on the choice.
            case DiscoveryScheduleChallenge: {
                setBigTitle("Schedule Challenge");

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(ScheduleChallengeFragment.companion.newInstance(selectedChallengeId), this, true);

                setButtonLabels("Schedule", null, null);
                break;
            }
            // Uses INVISIBLE rather than GONE for the back arrow, so it keeps its layout space.
            // The page needs challenge to be loaded, because the message reads challenge.label.
            case DiscoveryChallengeSuccess: {
                setBackButtonVisibility(View.INVISIBLE);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                card.addFragment(ImageFragment.Companion.newInstance(R.drawable.ic_celebrate, 2), this, true);

                card.addFragmentWithPadding(
                        TextFragment.factory.newInstance(null, "Congratulations, " + AppSettings.getUserName()
                                + "! \n\n You've just finished your " + challenge.label + " Challenge!"),
                        this, true, 25);

                setButtonLabels("View result", null, null);
                setButtonTint1Day();
                break;
            }
            // Result page 1 of 3. It restores the back arrow and sets the subtitle and arrow
            // colours that the next two result pages keep.
            case DiscoveryChallengeResult: {
                setBackButtonVisibility(View.VISIBLE);
                setSubtitle(challenge.label + " Result");
                setSubtitleColor(getResources().getColor(R.color.textPrimary, null));
                setBackButtonTint(getResources().getColor(R.color.textPrimary, null));
                setProgress(1, 3);

                RoundedContainerFragment card = new RoundedContainerFragment();
                addFragment(card, true);
                // The result fragment is keyed by the challenge's creation time, the same key
                // onCreate used to load the challenge.
                card.addFragment(
                        ChallengeResultFragment.Companion.newInstance(challenge.challenge_created_on), this, true);

                setButtonLabels("Next", null, null);
                break;
            }
            case DiscoveryUpdatedDigestiveProfile: {
                setSubtitle(challenge.label + " Result");
                setSubtitleColor(getResources().getColor(R.color.textPrimary, null));
                setBackButtonTint(getResources().getColor(R.color.textPrimary, null));
                setProgress(2, 3);

                // The digestive profile is added directly, without a card, and is committed
                // immediately.
                addFragment(DigestiveProfileFragment.Companion.newInstance(challenge.challenge_created_on), true);

                setButtonLabels("Next", null, null);
                break;
            }
            case DiscoveryRDAChanges: {
                setSubtitle(challenge.label + " Result");
                setSubtitleColor(getResources().getColor(R.color.textPrimary, null));
                setBackButtonTint(getResources().getColor(R.color.textPrimary, null));
                setProgress(3, 3);

                // Compares RDA values for the challenge's food id using the stored result. This is
                // the only screen that reads challengeResult.
                addFragment(RdaComparisonFragment.Companion.newInstance(challenge.food_id, challengeResult.result), true);

                setButtonLabels("Next", null, null);
                break;
            }
            // Lists the remaining challenges. Scheduled ones come first with their scheduled time,
            // followed by the untested and unscheduled ones with a time of 0.
            case DiscoveryNextChallenge: {
                setSubtitle("Next Challenge");

                // Map from scheduled challenge id to its scheduled time, for the current user. A
                // null map skips the scheduled section entirely.
                LinkedHashMap<Integer, Long> scheduledChallenges = new ScheduledChallengeDao().getScheduledOnMap(AppSettings.getUserId());

                // Only the keys matter here: each food id that has a result is converted with
                // toProblemId and counts as completed.
                Map<? extends Number, ?> latestResults = new ChallengeResultStore().getFoodResults();
                List<Integer> completedStore = new ArrayList<>(latestResults.size());
                for (Map.Entry<? extends Number, ?> entry : latestResults.entrySet()) {
                    completedStore.add(FodmapUiUtilsKt.toProblemId(entry.getKey().intValue()));
                }

                // The four problem ids that can be offered, in display order. The ArrayList copy
                // allows removal, which the fixed-size list from Arrays.asList would not.
                List<Integer> allProblems = new ArrayList<>(Arrays.asList(3, 4, 1, 2));

                // removeAll drops every occurrence of each completed id, so a tested problem never
                // shows as available.
                allProblems.removeAll(completedStore);

                if (scheduledChallenges != null) {
                    // Scheduled keys are converted with toProblemId before removal too, then each
                    // scheduled entry gets its own card before the unscheduled ones.
                    for (Integer scheduledId : scheduledChallenges.keySet()) {
                        // The cast makes Java call remove(Object), which removes the first element
                        // equal to that id, rather than remove(int), which would remove by
                        // position.
                        allProblems.remove((Integer) FodmapUiUtilsKt.toProblemId(scheduledId));
                    }
                    // Scheduled cards follow the map's insertion order, and each passes its
                    // scheduled time as the second argument.
                    for (Map.Entry<Integer, Long> entry : scheduledChallenges.entrySet()) {
                        RoundedContainerFragment card = new RoundedContainerFragment();
                        addFragment(card, true);
                        card.addFragment(
                                ChallengeListFragment.Companion.newInstance(FodmapUiUtilsKt.toProblemId(entry.getKey()), entry.getValue()),
                                this, true);
                    }
                }

                // Ids left over here are neither completed nor scheduled; 0L is passed as their
                // time.
                for (Integer issueId : allProblems) {
                    RoundedContainerFragment card = new RoundedContainerFragment();
                    addFragment(card, true);
                    card.addFragment(
                            ChallengeListFragment.Companion.newInstance(FodmapUiUtilsKt.toProblemId(issueId), 0L), this, true);
                }

                setButtonLabels("Done", null, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Hosts one fragment in a new FrameLayout appended to the content column, so fragments stack
     * vertically in call order. Pass true when the caller uses the fragment right away, as with
     * cards that receive children next; false commits asynchronously.
     */
    private void addFragment(BaseFragment fragment, boolean commitNow) {
        FrameLayout newFrameLayout = new FrameLayout(this);
        this.contentLayout.addView(newFrameLayout);
        // A unique id from generateViewId is needed because replace finds its container by id, and
        // each call creates a new container.
        newFrameLayout.setId(View.generateViewId());

        // replace on a brand-new empty container simply adds the fragment there.
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction().replace(newFrameLayout.getId(), fragment);
        if (commitNow) {
            fragmentTransaction.commitNow();
        } else {
            fragmentTransaction.commit();
        }
    }

    /**
     * The tint stays on the progress bar until another screen sets one, because updateView does
     * not reset it.
     */
    private void setProgressTint(ColorStateList tint) {
        progressBar.setProgressTintList(tint);
    }

    /**
     * Each non-null label shows its button with that text, and null hides it. Every call in
     * updateView passes null for the third label, so button3 is never shown.
     */
    private void setButtonLabels(String label1, String label2, String label3) {
        if (label1 != null) {
            button1.setText(label1);
            button1.setVisibility(View.VISIBLE);
        } else {
            button1.setVisibility(View.GONE);
        }

        if (label2 != null) {
            button2.setText(label2);
            button2.setVisibility(View.VISIBLE);
        } else {
            button2.setVisibility(View.GONE);
        }

        if (label3 != null) {
            button3.setText(label3);
            button3.setVisibility(View.VISIBLE);
        } else {
            button3.setVisibility(View.GONE);
        }
    }

    /**
     * All callers pass a drawable id. The image is always tinted with textPrimary, so drawables
     * with their own colours appear in that single colour.
     */
    private void setFrameImage(Integer imageId) {
        if (imageId != null) {
            frameImage.setImageDrawable(getResources().getDrawable(imageId, null));
            frameImage.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.textPrimary, null)));
            frameImage.setVisibility(View.VISIBLE);
        } else {
            frameImage.setVisibility(View.GONE);
        }
    }

    private void setTitleTextColor(int color) {
        titleTextView.setTextColor(color);
    }

    private void setSubtitleColor(int color) {
        subtitleTextView.setTextColor(color);
    }

    /**
     * Background tint comes from the application context's resources, and text colour from the
     * activity's resources.
     */
    private void setButtonTint1Night() {
        button1.setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.white, null));
        button1.setTextColor(getResources().getColor(R.color.colorPrimaryNight, null));
    }

    /**
     * The reverse of the night style: a day-coloured background with white text. Only
     * DiscoveryChallengeSuccess uses it.
     */
    private void setButtonTint1Day() {
        button1.setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.colorPrimaryDay, null));
        button1.setTextColor(getResources().getColor(R.color.white, null));
    }

    /**
     * Null hides the subtitle. updateView already hides it before each screen, so only screens
     * that call this show it.
     */
    private void setSubtitle(String text) {
        if (text != null) {
            subtitleTextView.setText(text);
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Because this overload takes String, calls with a String argument choose it over Activity's
     * setTitle(CharSequence). It sets the in-layout title view, not the window title.
     */
    private void setTitle(String text) {
        if (text != null) {
            titleTextView.setText(text);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Big headline used by celebration and question pages, as an alternative to the smaller title.
     */
    private void setBigTitle(String text) {
        if (text != null) {
            bigTitleTextView.setText(text);
            bigTitleTextView.setVisibility(View.VISIBLE);
        } else {
            bigTitleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Null hides the note. On a non-null text, the footer note appears below the content.
     */
    private void setNoteText(String text) {
        if (text != null) {
            noteTextView.setText(text);
            noteTextView.setVisibility(View.VISIBLE);
        } else {
            noteTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Also reveals the bar, which updateView hides before each screen. For example, setProgress(3,
     * 9) fills three ninths of the bar.
     */
    private void setProgress(int progress, int max) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
        progressBar.setMax(max);
    }

    /**
     * Callers pass one of the View visibility constants; INVISIBLE keeps the arrow's space and
     * GONE removes it.
     */
    private void setBackButtonVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    /**
     * Tints the arrow image with a colour filter. The tint stays in effect on later screens
     * because updateView does not clear it.
     */
    private void setBackButtonTint(int color) {
        backButton.setColorFilter(color);
    }

    /**
     * Only redraws when the screen actually changes; asking for the current screen does nothing,
     * not even a refresh. Every navigation path goes through here.
     */
    public final void showScreen(ProgramScreen screen) {
        if (currentScreen != screen) {
            currentScreen = screen;
            updateView();
        }
    }

    /**
     * DateFormat.format accepts a Number and reads it as epoch milliseconds. The start is shown as
     * day and short month, and the end also has the year. Locale.US fixes English month names
     * whatever the device locale.
     */
    public final String formatDateRange(long startMilli, long endMilli) {
        String startAsDate = new SimpleDateFormat("d MMM", Locale.US).format(startMilli);
        String endAsDate = new SimpleDateFormat("d MMM yyyy", Locale.US).format(endMilli);

        return startAsDate + " - " + endAsDate;
    }

    /**
     * Maps each screen to its previous page. Screens without a case fall through to the default,
     * which uses the normal activity back behaviour.
     */
    @Override
    public void onBackPressed() {
        switch (currentScreen) {
            case BaselineBreathIntro:
                showScreen(ProgramScreen.BaselineWhatIs);
                break;
            case BaselineUnlockBreathProfile:
                showScreen(ProgramScreen.BaselineBreathIntro);
                break;
            case BaselineBreathReminder:
                showScreen(ProgramScreen.BaselineUnlockBreathProfile);
                break;
            case BaselineMealIntro:
                showScreen(ProgramScreen.BaselineBreathReminder);
                break;
            case BaselineUnlockMealProfile:
                showScreen(ProgramScreen.BaselineMealIntro);
                break;
            case BaselineMealReminder:
                showScreen(ProgramScreen.BaselineUnlockMealProfile);
                break;
            case BaselineSymptomIntro:
                showScreen(ProgramScreen.BaselineMealReminder);
                break;
            case BaselineTrackingProgress:
                showScreen(ProgramScreen.BaselineSymptomIntro);
                break;
            // Standalone mode finishes the activity. Otherwise back goes to BaselineComplete, the
            // celebration page before the report, not to the intro pages.
            case BaselineBreathProfile:
                if (isStandalone) {
                    finish();
                    break;
                }
                showScreen(ProgramScreen.BaselineComplete);
                break;
            case BaselineBreathGauge:
                showScreen(ProgramScreen.BaselineBreathProfile);
                break;
            // Standalone also finishes here, although standalone mode is entered on the profile
            // pages. Non-standalone goes back to the gauge page.
            case BaselineRDAIntro:
                if (isStandalone) {
                    finish();
                    break;
                }
                showScreen(ProgramScreen.BaselineBreathGauge);
                break;
            case BaselineMealProfile:
                showScreen(ProgramScreen.BaselineRDAIntro);
                break;
            case BaselineMealRing:
                showScreen(ProgramScreen.BaselineMealProfile);
                break;
            case BaselineWhatNext:
                showScreen(ProgramScreen.BaselineMealRing);
                break;
            // Back from the skip question returns to BaselineWhatNext without undoing anything in
            // PlanManager.
            case ResetSkip:
                showScreen(ProgramScreen.BaselineWhatNext);
                break;
            case ResetMealGoals:
                showScreen(ProgramScreen.ResetWhatIs);
                break;
            case ResetBreathGoals:
                showScreen(ProgramScreen.ResetMealGoals);
                break;
            case ResetMonitor:
                showScreen(ProgramScreen.ResetBreathGoals);
                break;
            // Goes back to the Reset summary page, which hides the back arrow again when drawn.
            case ResetReportMealProfile:
                showScreen(ProgramScreen.ResetReportCompleted);
                break;
            case ResetReportBreathProfile:
                showScreen(ProgramScreen.ResetReportMealProfile);
                break;
            case ResetReportSymptomProfile:
                showScreen(ProgramScreen.ResetReportBreathProfile);
                break;
            case ResetReportWhatNext:
                showScreen(ProgramScreen.ResetReportSymptomProfile);
                break;
            case BaselinePrepareForReset2:
                showScreen(ProgramScreen.BaselinePrepareForReset1);
                break;
            case DiscoveryBeforeYouStart:
                showScreen(ProgramScreen.DiscoveryWhatIs);
                break;
            case DiscoveryChallengeList:
                showScreen(ProgramScreen.DiscoveryBeforeYouStart);
                break;
            case DiscoveryScheduleChallenge:
                showScreen(ProgramScreen.DiscoveryChallengeList);
                break;
            // From the first result page, back returns to the celebration page, which hides the
            // arrow again.
            case DiscoveryChallengeResult:
                showScreen(ProgramScreen.DiscoveryChallengeSuccess);
                break;
            case DiscoveryUpdatedDigestiveProfile:
                showScreen(ProgramScreen.DiscoveryChallengeResult);
                break;
            case DiscoveryRDAChanges:
                showScreen(ProgramScreen.DiscoveryUpdatedDigestiveProfile);
                break;
            // Back from the challenge list skips DiscoveryRDAChanges' predecessors and steps just
            // one page back.
            case DiscoveryNextChallenge:
                showScreen(ProgramScreen.DiscoveryRDAChanges);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Handles the primary button, which means Next, Complete, Done or a stage change depending on
     * the page. Before leaving pages with interactive fragments it calls refreshCurrentFragments,
     * so their onConfirm runs before updateView removes them.
     */
    private static void handleButton1Click(ProgramFrameActivity activity, View view) {
        Log.d("PFActivity", "button click 1");

        switch (activity.currentScreen) {
            case BaselineWhatIs:
                activity.showScreen(ProgramScreen.BaselineBreathIntro);
                break;
            case BaselineBreathIntro:
                activity.showScreen(ProgramScreen.BaselineUnlockBreathProfile);
                break;
            case BaselineUnlockBreathProfile:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.BaselineBreathReminder);
                break;
            case BaselineBreathReminder:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.BaselineMealIntro);
                break;
            case BaselineMealIntro:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.BaselineUnlockMealProfile);
                break;
            case BaselineUnlockMealProfile:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.BaselineMealReminder);
                break;
            case BaselineMealReminder:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.BaselineSymptomIntro);
                break;
            case BaselineSymptomIntro:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.BaselineTrackingProgress);
                break;
            // Always finishes. Only when a stage has just changed does it first open MainActivity
            // with the "frag to load" extra set to "Meal6WPTutorial".
            case BaselineTrackingProgress:
                activity.refreshCurrentFragments();
                if (activity.isStageChanged) {
                    // The returned preferences object is not used.
                    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("frag to load", "Meal6WPTutorial");
                    activity.startActivity(intent);
                }
                activity.finish();
                break;
            // BaselineComplete leads into the report at BaselineBreathProfile, which restores the
            // back arrow.
            case BaselineComplete:
                activity.showScreen(ProgramScreen.BaselineBreathProfile);
                break;
            // Done in standalone mode closes the activity; otherwise it moves to report page 2.
            case BaselineBreathProfile:
                if (activity.isStandalone) {
                    activity.finish();
                    break;
                }
                activity.showScreen(ProgramScreen.BaselineBreathGauge);
                break;
            case BaselineBreathGauge:
                activity.showScreen(ProgramScreen.BaselineRDAIntro);
                break;
            case BaselineRDAIntro:
                activity.showScreen(ProgramScreen.BaselineMealProfile);
                break;
            case BaselineMealProfile:
                if (activity.isStandalone) {
                    activity.finish();
                    break;
                }
                activity.showScreen(ProgramScreen.BaselineMealRing);
                break;
            // End of the Baseline report: it goes on to BaselineWhatNext only after a stage
            // change, and otherwise returns to the caller.
            case BaselineMealRing:
                if (activity.isStageChanged) {
                    activity.showScreen(ProgramScreen.BaselineWhatNext);
                    break;
                }
                activity.finish();
                break;
            // PlanManager decides the route. When isBaselineFailing is true the user is offered
            // ResetSkip and Reset is not started yet; otherwise startReset(true) runs before the
            // Reset intro is shown.
            case BaselineWhatNext: {
                PlanManager planManager = PlanManager.instance;
                if (planManager.isBaselineFailing()) {
                    activity.showScreen(ProgramScreen.ResetSkip);
                    break;
                }
                planManager.startReset(true);
                activity.showScreen(ProgramScreen.ResetWhatIs);
                break;
            }
            case ResetSkip:
                // set status as discovery
                PlanManager.instance.startDiscovery();
                // The Discovery page is drawn and then immediately closed by finish, so the user
                // leaves the activity right after choosing to skip.
                activity.showScreen(ProgramScreen.DiscoveryWhatIs);
                activity.finish();
                break;
            case ResetWhatIs:
                activity.showScreen(ProgramScreen.ResetMealGoals);
                break;
            // Confirms the embedded breakfast reminder before moving on; ResetBreathGoals does the
            // same for the breath reminder.
            case ResetMealGoals:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.ResetBreathGoals);
                break;
            case ResetBreathGoals:
                activity.refreshCurrentFragments();
                activity.showScreen(ProgramScreen.ResetMonitor);
                break;
            // Opens MainActivity without an extra and leaves this activity open beneath it.
            case ResetMonitor:
                activity.startActivity(new Intent(activity, MainActivity.class));
                break;
            case ResetReportCompleted:
                activity.showScreen(ProgramScreen.ResetReportMealProfile);
                break;
            case ResetReportMealProfile:
                activity.showScreen(ProgramScreen.ResetReportBreathProfile);
                break;
            case ResetReportBreathProfile:
                activity.showScreen(ProgramScreen.ResetReportSymptomProfile);
                break;
            // Ends the Reset report. It shows the Discovery bridge only after a stage change, and
            // otherwise finishes.
            case ResetReportSymptomProfile:
                if (activity.isStageChanged) {
                    activity.showScreen(ProgramScreen.ResetReportWhatNext);
                    break;
                }
                activity.finish();
                break;
            case ResetReportWhatNext:
                // set status as discovery
                PlanManager.instance.startDiscovery();
                // Unlike ResetSkip, it stays open and shows the Discovery pages after changing the
                // stage.
                activity.showScreen(ProgramScreen.DiscoveryWhatIs);
                break;
            case BaselinePrepareForReset1:
                activity.showScreen(ProgramScreen.BaselinePrepareForReset2);
                break;
            case BaselinePrepareForReset2:
                activity.finish();
                break;
            case DiscoveryWhatIs:
                activity.showScreen(ProgramScreen.DiscoveryBeforeYouStart);
                break;
            case DiscoveryBeforeYouStart:
                activity.showScreen(ProgramScreen.DiscoveryChallengeList);
                break;
            case DiscoveryChallengeList:
                activity.showScreen(ProgramScreen.DiscoveryChallengeSuccess);
                break;
            // Stays on the page. The scheduler fragment's onConfirm is the only effect of this
            // button.
            case DiscoveryScheduleChallenge:
                activity.refreshCurrentFragments();
                break;
            case DiscoveryChallengeSuccess:
                activity.showScreen(ProgramScreen.DiscoveryChallengeResult);
                break;
            case DiscoveryChallengeResult:
                activity.showScreen(ProgramScreen.DiscoveryUpdatedDigestiveProfile);
                break;
            case DiscoveryUpdatedDigestiveProfile:
                activity.showScreen(ProgramScreen.DiscoveryRDAChanges);
                break;
            case DiscoveryRDAChanges:
                activity.showScreen(ProgramScreen.DiscoveryNextChallenge);
                break;
            // Confirms the list fragments, opens MainActivity with the "frag to load" extra set to
            // "ProgramProgress", and closes this activity.
            case DiscoveryNextChallenge: {
                activity.refreshCurrentFragments();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("frag to load", "ProgramProgress");
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            case DiscoveryWhatThisMeansForYou:
                activity.showScreen(ProgramScreen.DiscoveryResultExamplePart1);
                break;
            case DiscoveryResultExamplePart1:
                activity.showScreen(ProgramScreen.DiscoveryResultExamplePart2);
                break;
            case DiscoveryResultExamplePart2:
                activity.showScreen(ProgramScreen.DiscoveryDigestiveProfileExamplePart1);
                break;
            case DiscoveryDigestiveProfileExamplePart1:
                activity.showScreen(ProgramScreen.DiscoveryDigestiveProfileExamplePart2);
                break;
            case DiscoveryDigestiveProfileExamplePart2:
                activity.showScreen(ProgramScreen.DiscoveryRDAChanges);
                break;
            default:
                break;
        }
    }

    /**
     * The secondary button is labelled only on ResetSkip and ResetReportWhatNext, the two cases
     * handled here.
     */
    private static void handleButton2Click(ProgramFrameActivity activity, View view) {
        Log.d("PFActivity", "button click 2");

        switch (activity.currentScreen) {
            case ResetSkip:
                // Choosing to do Reset starts it through PlanManager with true, the same call that
                // BaselineWhatNext makes when baseline is not failing.
                PlanManager.instance.startReset(true);
                activity.showScreen(ProgramScreen.ResetWhatIs);
                break;
            case ResetReportWhatNext:
                activity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * The third button has no action on any screen, in line with its label always being null.
     */
    private static void handleButton3Click(ProgramFrameActivity activity, View view) {
        Log.d("PFActivity", "button click 3");

        switch (activity.currentScreen) {
            default:
                break;
        }
    }

    /**
     * Holds no members; the static Companion field on the activity is its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Matches exact symptom labels, case included. Any other label gets the generic symptom icon.
     */
    private int getSymptomIcon(String symptomName) {
        switch (symptomName) {
            case "Heartburn":
                return R.drawable.heartburn_icon;
            case "Nausea":
                return R.drawable.nausea_icon;
            case "Constipation":
                return R.drawable.constipation_icon;
            case "Bloating":
                return R.drawable.bloating_icon;
            case "Diarrhea":
                return R.drawable.diarrhea_icon;
            case "Fatigue":
                return R.drawable.fatigue_icon;
            case "Abdominal Pain":
                return R.drawable.abdominal_pain_icon;
            case "Cramps":
                return R.drawable.cramps_icon;
            case "Flatulence":
                return R.drawable.flatulence_icon;
            default:
                return R.drawable.ic_symptoms;
        }
    }

    /**
     * Uses the same ids as buildMealTotals. Id 0, the total, and any unlisted id fall back to the
     * generic meal icon.
     */
    private Integer getFodmapIcon(int fodmap) {
        switch (fodmap) {
            case 1:
                return R.drawable.ic_fructose_revised;
            case 2:
                return R.drawable.ic_lactose_revised;
            case 3:
                return R.drawable.ic_sorbitol_revised;
            case 4:
                return R.drawable.ic_inulin_revised;
            case 6:
                return R.drawable.ic_mannitol_discovery;
            case 7:
                return R.drawable.ic_fos_discovery;
            case 8:
                return R.drawable.ic_gos_discovery;
            default:
                return R.drawable.ic_meal;
        }
    }

    /**
     * Shares its ids with getFodmapIcon; the default, including id 0, is the total RDA label.
     */
    private String getFodmapName(int fodmap) {
        switch (fodmap) {
            case 1:
                return getResources().getString(R.string.fructose);
            case 2:
                return getResources().getString(R.string.lactose);
            case 3:
                return getResources().getString(R.string.sorbitol);
            case 4:
                return getResources().getString(R.string.inulin);
            case 6:
                return getResources().getString(R.string.mannitol);
            case 7:
                return getResources().getString(R.string.fos);
            case 8:
                return getResources().getString(R.string.gos);
            default:
                return getResources().getString(R.string.total_RDA);
        }
    }

    /**
     * Turns a map from day to meal logs into eight (FODMAP id, summed percentage) pairs. The ids
     * are 0 (total), 2, 1, 4, 3, 8, 7 and 6, always returned in that order, even when no day
     * qualifies and every sum is 0.
     */
    private List<Pair<Integer, Float>> buildMealTotals(Map<Long, ? extends List<? extends MealLog>> mealMap) {
        Map<Long, List<? extends MealLog>> mealMapFiltered = new LinkedHashMap<>();
        for (Map.Entry<Long, ? extends List<? extends MealLog>> entry : mealMap.entrySet()) {
            // Days with zero or one logged meal are dropped. For example, days with 3, 1 and 2
            // meals keep only the first and third.
            if (entry.getValue().size() > 1) {
                mealMapFiltered.put(entry.getKey(), entry.getValue());
            }
        }

        // only the first five days with more than one logged meal are counted
        FodmapCalculator calculator = new FodmapCalculator();
        List<FodmapCalculator.PercentageBreakdown> orderedMeal = new ArrayList<>();
        int dayCount = 0;
        // The check comes before the increment, so the loop stops after the fifth kept day,
        // following the input map's iteration order.
        for (List<? extends MealLog> meals : mealMapFiltered.values()) {
            if (dayCount >= 5) {
                break;
            }
            dayCount++;
            for (MealLog meal : meals) {
                // Each meal is reloaded by its logged_on time for the current user and broken down
                // into per-FODMAP percentages.
                orderedMeal.add(calculator.breakdownFor(calculator.loadMeal(meal.logged_on, AppSettings.getUserId())));
            }
        }

        // Each component is summed separately across all counted meals; adding 40% and 35% total
        // meals, for example, gives a total of 75.
        double total = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            total += (double) percent.getTotal();
        }
        double lactose = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            lactose += (double) percent.getLactose();
        }
        double fructose = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            fructose += (double) percent.getFructose();
        }
        double inulin = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            inulin += (double) percent.getInulin();
        }
        double sorbitol = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            sorbitol += (double) percent.getSorbitol();
        }
        double gos = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            gos += (double) percent.getGos();
        }
        double fos = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            fos += (double) percent.getFos();
        }
        double mannitol = 0.0;
        for (FodmapCalculator.PercentageBreakdown percent : orderedMeal) {
            mannitol += (double) percent.getMannitol();
        }

        // The ids pair each sum with the switch cases in getFodmapIcon and getFodmapName, so
        // changing an id here changes the icon and label shown for that row.
        return Arrays.asList(
                new Pair<>(0, (float) total),
                new Pair<>(2, (float) lactose),
                new Pair<>(1, (float) fructose),
                new Pair<>(4, (float) inulin),
                new Pair<>(3, (float) sorbitol),
                new Pair<>(8, (float) gos),
                new Pair<>(7, (float) fos),
                new Pair<>(6, (float) mannitol));
    }

    /**
     * Returns the value paired with mealKey's id in mealTotals. It uses the first match and gives
     * 0 when there is no match or the value is null.
     */
    private float findFloatByKey(Pair<Integer, Float> mealKey, List<Pair<Integer, Float>> mealTotals) {
        Pair<Integer, Float> match = null;
        for (Pair<Integer, Float> candidate : mealTotals) {
            if (candidate.getFirst().intValue() == mealKey.getFirst().intValue()) {
                match = candidate;
                break;
            }
        }
        float value = 0.0F;
        if (match != null) {
            Float second = match.getSecond();
            if (second != null) {
                value = second;
            }
        }
        return value;
    }

    /**
     * Averages one numeric field of every breath test in a stage. The sum is divided by 10 and
     * then by the stage's span in days, and a zero-day stage gives 0.
     */
    private float computeAverageValue(PlanManager.Stage stage, Function1<? super Test, Double> extractor) {
        PlanManager planManager = PlanManager.instance;
        Map<Long, List<Test>> testData = planManager.getTestsByDay(stage);
        int daysInStage = planManager.getStageSpanDays(stage);

        if (daysInStage == 0) {
            return 0.0F;
        }
        double sum = 0.0;
        // Every test on every day counts; no day limit applies here, unlike buildMealTotals.
        for (List<Test> tests : testData.values()) {
            for (Test test : tests) {
                sum += extractor.invoke(test);
            }
        }
        // For example, f_score values totalling 300 over a 6-day stage give 300 / 10 = 30, then 30
        // / 6 = 5.0.
        return (float) (sum / 10) / daysInStage;
    }

    /**
     * Flattens every day's symptom map into one list, then groups the values by label in
     * first-seen order. For example, day one with Bloating 3 and Nausea 1 and day two with
     * Bloating 2 give {Bloating: [3, 2], Nausea: [1]}.
     */
    private Map<String, List<Float>> groupSymptomValues(Map<Long, ? extends LinkedHashMap<Long, Symptom>> symptomSet) {
        List<Symptom> symptomList = new ArrayList<>();
        for (LinkedHashMap<Long, Symptom> daySymptoms : symptomSet.values()) {
            symptomList.addAll(daySymptoms.values());
        }

        Map<String, List<Symptom>> grouped = new LinkedHashMap<>();
        // Entries with the same label share one bucket, so a symptom logged on several days
        // contributes each of its values.
        for (Symptom symptom : symptomList) {
            List<Symptom> bucket = grouped.get(symptom.label);
            if (bucket == null) {
                bucket = new ArrayList<>();
                grouped.put(symptom.label, bucket);
            }
            bucket.add(symptom);
        }

        // The result keeps the grouping order and holds only the value of each symptom, ready for
        // summing in ResetReportSymptomProfile.
        Map<String, List<Float>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Symptom>> bucket : grouped.entrySet()) {
            List<Float> values = new ArrayList<>(bucket.getValue().size());
            for (Symptom symptom : bucket.getValue()) {
                values.add(symptom.value);
            }
            result.put(bucket.getKey(), values);
        }
        return result;
    }
}
