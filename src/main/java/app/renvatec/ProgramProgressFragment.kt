/*
 * Shows the user's progress through the current program stage (baseline, reset or discovery) and
 * drives the button that moves to the next stage. Each refresh runs four steps in order, and each
 * step reads what the one before it wrote. loadStageData pulls the stage's data into fields.
 * updateStageFragments puts stage-specific child fragments in the top, middle and bottom
 * containers. bindStageContent pushes the data into those children and sets daysUntilNextStage and
 * nextStageEnabled, which updateNextStageUi uses to style the button. onCreateView runs the first
 * two steps, onViewCreated the last two, and onResume all four.
 */
package app.renvatec

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import app.zalmera.ZalmeRaSheet
import app.challenge.ChallengeHelper
import app.charts.BreathAnalytics
import app.charts.PlanManager
import app.charts.PlanManager.ProgramDetails
import app.charts.PlanManager.Stage
import app.charts.FodmapUiUtilsKt.removeFragmentsById
import app.charts.FodmapUiUtilsKt.replaceFragment
import app.database.ChallengeResultStore
import app.database.ScheduledChallengeDao
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.DataTypes.Challenge
import com.prirovo.pressdemo.DataTypes.MealLog
import com.prirovo.pressdemo.DataTypes.Test
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity
import com.prirovo.pressdemo.R
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils

/**
 * Must be hosted by MainActivity: onCreateView casts the activity to it, and both dismiss handlers
 * call its onBackPressed.
 */
class ProgramProgressFragment : Fragment() {

    /**
     * Set in onCreateView, like every lateinit view field below; a method that touches them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View;

    private lateinit var btnNextStage: AppCompatButton;
    /**
     * Secondary button, hidden in onCreateView and made visible only by the first next-stage click
     * in the reset stage; it opens the reset completed report.
     */
    private lateinit var btnProgressStage: AppCompatButton;

    private lateinit var ivDismiss: ImageView;
    private lateinit var ivInfo: ImageView;

    private lateinit var tvStageTitle: TextView;
    private lateinit var tvStageHeader: TextView;

    private lateinit var tvDiscoveryStageCount: TextView;
    private lateinit var tvDiscoveryStageCountdown: TextView;
    private lateinit var tvDiscoverySubHeader: TextView;

    private lateinit var tvEstimatedNextStage: TextView;
    private lateinit var tvNextStageTitle: TextView;
    private lateinit var tvTimeEstimatedNextStage: TextView;
    private lateinit var tvNextStageTitleBodyText: TextView;
    private lateinit var clNextStageContainer: ConstraintLayout;

    /**
     * Made visible only in the discovery stage by updateStageFragments; no code in this class
     * hides it again.
     */
    private lateinit var groupDiscoveryTitle: Group;

    /**
     * Size of the result map from ChallengeResultStore, shown as "N/4" when no challenge is
     * scheduled.
     */
    private var discoveryCompletedCount = 0;

    /**
     * Written by bindStageContent from a PlanManager or ChallengeHelper check and read by
     * updateNextStageUi; it is computed independently of daysUntilNextStage.
     */
    private var nextStageEnabled = false;

    private lateinit var mainActivity: MainActivity;

    /**
     * Holds the padded reset meal map, with two empty days after the last logged day, set each
     * time bindStageContent runs in the reset stage.
     */
    private var resetMealLogs: Map<Long, List<MealLog>>? = null

    /**
     * Padded reset test map that onDaySelected looks up; only bindStageContent in the reset stage
     * initialises it, and that is also the only place the chart listeners calling onDaySelected
     * are attached.
     */
    private lateinit var breathSortedData: Map<Long, List<Test>>
    /**
     * Scheduled challenge time keyed by challenge code, filled only in the discovery stage; an
     * empty map switches the discovery layout to the completed-count view.
     */
    private var challengeSchedule: Map<Int, Long> = emptyMap()

    /**
     * Read once when the fragment is constructed, so a program change made elsewhere shows up only
     * in a new fragment instance.
     */
    private val stageManager: ProgramDetails? = PlanManager.instance.getCurrentProgram();
    /**
     * Starts as an empty result and is replaced in the baseline stage by the stage summary, which
     * may be null; bindStageContent treats null as zero tests and empty log counts.
     */
    private var progressData: BreathAnalytics.BreathResult? = BreathAnalytics.BreathResult();

    /**
     * -1 means not computed; the discovery stage never sets it, so updateNextStageUi skips the
     * countdown branch there. Baseline and reset write a remaining count.
     */
    private var daysUntilNextStage = -1;

    /**
     * Day key to logs for the current stage, replaced by loadStageData; k treats these keys as
     * millisecond timestamps when it appends days.
     */
    private var mealLogsByDay: Map<Long, List<MealLog>> = LinkedHashMap()
    private var testsByDay: Map<Long, List<Test>> = LinkedHashMap()


    /**
     * Assigned only here in this class, so one fragment instance always shows the stage that was
     * current when it was built; BASELINE is used when there is no current program.
     */
    private var currentStage: Stage =
        stageManager?.programStage

            ?: Stage.BASELINE

    /**
     * Assigned by updateStageFragments for the current stage and cast to that stage's concrete
     * types in bindStageContent, so updateStageFragments has to run first.
     */
    private lateinit var topFragment: Fragment
    private lateinit var middleFragment: Fragment
    private lateinit var bottomFragment: Fragment

    /**
     * Both chart listeners pass the clicked day key to onDaySelected; they are attached only to
     * the reset stage's breath and meal charts in bindStageContent.
     */
    private var middleListener = object : BreathFragment.ViewBreathClickListener {
        override fun onViewBreath(epochDayUtcMs: Long) {
            onDaySelected(epochDayUtcMs)
        }
    }

    private var bottomListener = object : MealChartFragment.OnViewMealClickListener {
        override fun onViewMeal(epochDayUtcMs: Long) {
            onDaySelected(epochDayUtcMs)
        }
    }


    /**
     * The three click listeners are built once per fragment instance and attached to their views
     * in onCreateView.
     */
    private val onInfoClickListener = View.OnClickListener { v ->
        onInfoClick(v)
    }

    private val onNextStageClickListener = View.OnClickListener { v ->
        onNextStageClick(v)
    }

    private val onProgressClickListener = View.OnClickListener { v ->
        onResetCompletedClick(v)
    }

    /**
     * Sends isStandalone false and isStageChange true, the same extras the reset branch of
     * onNextStageClick sends when no review is needed.
     */
    private fun onResetCompletedClick(view: View) {
        startProgramFrame(ProgramFrameActivity.ProgramScreen.ResetReportCompleted, false, true)
    }

    /**
     * Styles the next-stage button and countdown area from nextStageEnabled and
     * daysUntilNextStage, so bindStageContent must have set both first. Enabled: primary tint, a
     * label for the stage, and the countdown texts hidden. Disabled with a count below 2 (and not
     * -1): the title, body and "starts in" texts are filled, and a count of 1 makes the button
     * read "Next stage in 1 days*". Any other disabled count: the countdown texts are hidden and
     * the container is tinted for the saved theme.
     */
    private fun updateNextStageUi() {
        if (nextStageEnabled) {
            // ---- Enabled state ----
            btnNextStage.backgroundTintList = CustomApplication.getAppContext()
                .resources.getColorStateList(R.color.colorPrimaryDay, null)

            val buttonText = when (currentStage) {
                Stage.BASELINE -> "Complete Baseline"
                Stage.RESET -> "Next Stage"
                Stage.DISCOVERY -> "Complete Program"
            }
            btnNextStage.text = buttonText
            btnNextStage.isEnabled = true

            tvEstimatedNextStage.visibility = View.GONE
            tvTimeEstimatedNextStage.visibility = View.GONE
            tvNextStageTitle.visibility = View.GONE
            tvNextStageTitleBodyText.visibility = View.GONE
            // The enabled state removes the container background entirely, whereas the disabled
            // branch without a countdown only changes its tint.
            clNextStageContainer.background = null

        } else {
            // ---- Disabled / waiting state ----
            // Check if a timer should be shown
            if (daysUntilNextStage != -1 && daysUntilNextStage < 2) {

                // 1. Set the Title based on the current stage
                tvNextStageTitle.text = when (currentStage) {
                    Stage.BASELINE -> "Prepare for Reset"
                    Stage.RESET -> "Prepare for Discovery"
                    Stage.DISCOVERY -> ""
                }

                // 2. Set the Body text based on the current stage
                tvNextStageTitleBodyText.text = when (currentStage) {
                    Stage.BASELINE -> "You’re almost finished the baseline stage. Up next is Reset, where we’ll aim to reduce your FODMAP intake and gas levels."
                    Stage.RESET -> "You’re almost finished the reset stage. Up next is Discovery, where you’ll schedule challenges to test your response to specific FODMAPs"
                    Stage.DISCOVERY -> ""
                }

                // This branch sets only the text and button state; the views' visibility stays as
                // the layout or an earlier call left it.
                tvTimeEstimatedNextStage.text = "starts in $daysUntilNextStage day*"

                btnNextStage.backgroundTintList =
                    CustomApplication.getAppContext().resources.getColorStateList(
                        R.color.iconGrey,
                        null
                    )

                btnNextStage.text = "Next stage in $daysUntilNextStage days*"
                btnNextStage.isEnabled = false

            } else {
                // No timer needed: hide all timer text elements and style the container
                tvNextStageTitle.visibility = View.GONE
                tvTimeEstimatedNextStage.visibility = View.GONE
                tvNextStageTitleBodyText.visibility = View.GONE

                // Logic for choosing color based on the existing theme preference
                val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
                // The preference holds a colour resource id; a missing value defaults to
                // colorPrimaryNight, so only a stored id other than that one selects the light
                // tint.
                val theme = sharedPreference.getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight)

                if (theme == R.color.colorPrimaryNight) {
                    clNextStageContainer.backgroundTintList = CustomApplication.getAppContext().resources.getColorStateList(
                        R.color.colorPrimaryNight, null)
                } else {
                    clNextStageContainer.backgroundTintList = CustomApplication.getAppContext().resources.getColorStateList(
                        R.color.colorPrimaryLight, null)
                }
                btnNextStage.backgroundTintList =
                    CustomApplication.getAppContext().resources.getColorStateList(
                        R.color.iconGrey,
                        null
                    )

                btnNextStage.text = "Next stage in $daysUntilNextStage days*"
                btnNextStage.isEnabled = false

                // In Discovery the next-stage container is hidden
                if (currentStage == Stage.DISCOVERY) {
                    // A fragment instance keeps one stage, and nothing in this class shows the
                    // container again, so in discovery it stays hidden for the instance's
                    // lifetime.
                    clNextStageContainer.visibility = View.GONE
                }
            }
            // Both disabled branches reach this line, so the estimate label is visible whenever
            // the button is disabled.
            tvEstimatedNextStage.visibility = View.VISIBLE
        }
    }


    /**
     * Sorts Long keys in ascending order; compareValues places null before any value.
     * bindStageContent uses it for the reset meal day keys.
     */
    class LongComparator : Comparator<Long> {
        override fun compare(a: Long?, b: Long?): Int {
            return compareValues(a, b)
        }

    }
    /**
     * Same ordering as LongComparator, used for the reset test day keys.
     */
    class LongComparatorTests : Comparator<Long> {
        override fun compare(a: Long?, b: Long?): Int {
            return compareValues(a, b)
        }

    }

    /**
     * Sets all three containers visible, then sets the stage title and header and swaps in that
     * stage's children through replaceFragment. Baseline hides the top container. Reset shows only
     * a "starting tomorrow" header when discovery is already allowed, and three progress fragments
     * otherwise. Discovery shows the next challenge countdown, or the completed count when nothing
     * is scheduled, and always puts a digestive profile at the bottom.
     */
    private fun updateStageFragments() {

        rootView.findViewById<FrameLayout>(R.id.middle_container).visibility =
            View.VISIBLE
        rootView.findViewById<FrameLayout>(R.id.bottom_container).visibility =
            View.VISIBLE
        rootView.findViewById<FrameLayout>(R.id.top_container).visibility =
            View.VISIBLE

        when (currentStage) {
            Stage.BASELINE -> {

                middleFragment = BaselineBreathFragment()
                bottomFragment = BaselineMealFragment()


                tvStageTitle.text = "Baseline"
                // The title becomes clickable only while this setting is on; with it off, no
                // listener is set here.
                if (AppSettings.isBaselineWhatIsEnabled()) {
                    tvStageTitle.setOnClickListener { onBaselineWhatIsClick(it) }
                }
                tvStageHeader.text = "Building your profile"

                // baseline shows no top section
                rootView.findViewById<FrameLayout>(R.id.top_container).visibility =
                    View.GONE

                replaceFragment(middleFragment, R.id.middle_container, null, childFragmentManager)
                replaceFragment(bottomFragment, R.id.bottom_container, null, childFragmentManager)

            }
            Stage.RESET -> {
                tvStageTitle.text = "Reset"
                // No fragment is assigned or replaced in the discovery-allowed branch, so the
                // containers keep their current children.
                if (PlanManager.instance.isDiscoveryAllowed()) {
                    tvStageHeader.text = "Stage starting tomorrow"

                } else {
                    tvStageHeader.visibility = View.GONE

                    rootView.findViewById<FrameLayout>(R.id.top_container).visibility =
                        View.VISIBLE

                    topFragment = ResetProgressFragment()
                    bottomFragment = MealChartFragment()
                    middleFragment = BreathFragment()

                    replaceFragment(topFragment, R.id.top_container, null, childFragmentManager)
                    replaceFragment(middleFragment, R.id.middle_container, null, childFragmentManager)
                    replaceFragment(bottomFragment, R.id.bottom_container, null, childFragmentManager)

                }

            }
            Stage.DISCOVERY -> {
                tvStageTitle.text = "Discovery"
                // INVISIBLE keeps the header's space in the layout, unlike the GONE used in the
                // reset stage.
                tvStageHeader.visibility = View.INVISIBLE
                groupDiscoveryTitle.visibility = View.VISIBLE
                if (challengeSchedule.isNotEmpty()) {
                    // Picks the challenge with the earliest scheduled time. sortedWith is stable
                    // and the map is ordered by code, so equal times go to the lowest code.
                    val entry: Map.Entry<Int, Long> =
                        challengeSchedule.entries.sortedWith(EntryValueComparatorDiscovery).first()
                    val code = entry.key
                    val time = entry.value

                    // Days until the challenge day, and hours until its start time
                    val msPerDay = 1000 * 60 * 60 * 24

                    val dayStart = AppUtils.startOfDay(time)
                    val todayStart = AppUtils.startOfDay(System.currentTimeMillis())
                    val diffDays = (dayStart - todayStart) / msPerDay
                    // diffDays divides the gap between the two day starts by msPerDay, while
                    // diffHours uses the exact times with Long division, which truncates toward
                    // zero: 90 minutes gives 1.
                    val diffHours = (time - System.currentTimeMillis()) / (60 * 60 * 1000)
                    val timeUntilSelectedDay = (diffDays).toInt()

                    // Example: 3 days ahead shows "3" "days until", the next day "1" "day until",
                    // and later today with 5 hours left "5" "hrs until". A start time already past
                    // shows "Start now" and hides the second label.
                    val selectedDayCountdownString = when {
                        diffDays > 1 -> diffDays.toString() to "days until"
                        timeUntilSelectedDay == 1 -> diffDays.toString() to "day until"
                        else -> {
                            if(diffHours < 0){
                            tvDiscoveryStageCountdown.visibility = View.GONE
                            "Start now" to ""
                                                   } else {
                                                    diffHours.toString() to "hrs until"
                                                }
                        }
                    }
                    tvDiscoveryStageCount.text = selectedDayCountdownString.first
                    tvDiscoveryStageCountdown.text = selectedDayCountdownString.second

                    val fodmapNameCapitalized = (Challenge.getFodmapTitle(code) + " challenge")
                    tvDiscoverySubHeader.text = fodmapNameCapitalized
                    rootView.findViewById<FrameLayout>(R.id.top_container).visibility =
                        View.VISIBLE
                    topFragment = NextChallengeFragment()
                    middleFragment = WhatYouNeedToDoFragment()
                    replaceFragment(topFragment, R.id.top_container, null, childFragmentManager)
                    replaceFragment(middleFragment, R.id.middle_container, null, childFragmentManager)
                } else {
                    // With nothing scheduled, the header shows results so far against a fixed
                    // total of four, e.g. "2/4".
                    val fodmapCountStringCompleted = (discoveryCompletedCount.toString()+"/4")
                    tvDiscoveryStageCount.text = fodmapCountStringCompleted
                    tvDiscoveryStageCountdown.visibility = View.GONE
                    tvDiscoverySubHeader.text = "Challenges completed"
                    rootView.findViewById<FrameLayout>(R.id.top_container).visibility =
                        View.GONE
                    rootView.findViewById<FrameLayout>(R.id.middle_container).visibility =
                        View.GONE
                }


                // Both discovery layouts place the digestive profile in the bottom container.
                bottomFragment = DigestiveProfileFragment()
                replaceFragment(bottomFragment, R.id.bottom_container, null, childFragmentManager)

            }
        }
    }

    /**
     * Pushes the loaded data into the children placed by updateStageFragments and sets
     * daysUntilNextStage and nextStageEnabled for updateNextStageUi. The casts assume the
     * containers hold the current stage's fragment types.
     */
    private fun bindStageContent() {
        when (currentStage) {

            Stage.BASELINE -> {
                // Baseline tests are done once there are eight or more FScore averages. Otherwise
                // a log count of 0 anywhere means 3 tests remain, else a count of 1 means 2, else
                // 1. The checks run in that order, so a 0 outranks a 1.
                val fscoreTestAmount = progressData?.averagesByGas?.get(BreathAnalytics.GasType.FScore)?.size ?: 0
                val fscoreTestsComplete = (fscoreTestAmount >= 8) ?: false
                val fscoreATest = progressData?.logCounts?.values?.any { it == 0 } == true
                val fscoreBTest = progressData?.logCounts?.values?.any { it == 1 } == true

                val testsRemaining = when {
                    fscoreTestsComplete -> { 0 } // all complete
                    fscoreATest -> { 3 }
                    fscoreBTest -> { 2 }
                    else -> { 1 }
                }

                // count days with at least 2 meals
                val daysCompleteBaseline = mealLogsByDay.values.count { it.size > 1 }
                // Five days with at least two meals are needed: 3 such days leave 2, and 6 days
                // leave 0, not -1.
                val mealsRemaining = if (daysCompleteBaseline < 5) 5 - daysCompleteBaseline else 0
                // The larger remaining count becomes the estimate: 2 meal days and 3 tests give 3,
                // which updateNextStageUi shows without a countdown because it is not below 2.
                val maxInfoNeeded = if (mealsRemaining > testsRemaining) { mealsRemaining } else { testsRemaining }

                daysUntilNextStage = maxInfoNeeded

                // pass progress to the baseline fragments
                (middleFragment as BaselineBreathFragment).setProgressData(progressData?.logCounts ?: LinkedHashMap(), fscoreTestsComplete)
                (bottomFragment as BaselineMealFragment).updateMeals(mealLogsByDay, daysCompleteBaseline)
                // The enabled flag comes from PlanManager and is computed apart from the counts
                // above.
                nextStageEnabled = PlanManager.instance.isBaselineComplete()
            }

            Stage.RESET -> {

                // 1. Raw data loaded in loadStageData
                val rawMealLogs = mealLogsByDay
                val rawTestLogs = testsByDay

                // 2. Apply Sorting (Comparators) and Padding
                // Ensure meal logs are sorted by date before padding
                val sortedMealLogs = rawMealLogs.toSortedMap(LongComparator()).toList().toMap()
                val sortedTestLogs = rawTestLogs.toSortedMap(LongComparatorTests()).toList().toMap()

                // Pad the maps with empty future days for row generation (k function is defined below)
                val paddedSortedMealLogs = k(sortedMealLogs.toSortedMap()) // Convert back to SortedMap for padding
                val paddedSortedTestLogs = k(sortedTestLogs.toSortedMap()) // Convert back to SortedMap for padding


                // 3. Prepare Final Fields for Click Handlers
                resetMealLogs = paddedSortedMealLogs
                breathSortedData = paddedSortedTestLogs // This field is used indirectly by middleListener

                // 4. Calculate Completion Count and Update Progress Display
                val completed = countCompletedDays(paddedSortedMealLogs, paddedSortedTestLogs)
                val dayRemaining = 5 - completed
                daysUntilNextStage = dayRemaining

                // 5. Pass the Final, Padded Data to the UI Fragments
                (topFragment as ResetProgressFragment).setData(paddedSortedMealLogs, paddedSortedTestLogs, completed)

                (middleFragment as BreathFragment).apply {
                    // The breath chart gets the unpadded test map and the meal chart the unpadded
                    // meal map, while the top progress view gets the padded ones.
                    setBreathData(rawTestLogs)
                    setViewBreathClickListener(middleListener)
                }
                (bottomFragment as MealChartFragment).apply {
                    setMealsByDay(getMealLogsByDay())
                    setViewMealClickListener(bottomListener)
                }
                // Reset can advance only when PlanManager reports it successful; the remaining-day
                // count plays no part in this.
                nextStageEnabled = PlanManager.instance.isResetSuccessful()
            }

            Stage.DISCOVERY -> {
                // Makes the same earliest-challenge choice as updateStageFragments, which must
                // have placed NextChallengeFragment and WhatYouNeedToDoFragment. With no schedule,
                // nothing is bound and only the enabled flag is set.
                if (challengeSchedule.isNotEmpty()) {
                    val entry = challengeSchedule.entries.sortedWith(EntryValueComparatorDiscovery).first()
                    val code = entry.key
                    val time = entry.value

                    // Days until the challenge day
                    val msPerDay = 1000 * 60 * 60 * 24

                    val dayStart = AppUtils.startOfDay(time)
                    val todayStart = AppUtils.startOfDay(System.currentTimeMillis())
                    val diffDays = (dayStart - todayStart) / msPerDay
                    val diff = (diffDays).toInt()
                    (topFragment as NextChallengeFragment).setChallengeState(time, code)
                    (middleFragment as WhatYouNeedToDoFragment).configure(diff, code)
                }
                nextStageEnabled = ChallengeHelper.INSTANCE.hasAllFodmapResults()
            }
        }
    }

    /**
     * Helper function to show the specific reset fragments (shown when clicking continue after viewing the 5 day review)
     */
    private fun showResetFragments() {

        tvStageTitle.text = "Reset"
        tvStageHeader.visibility = View.GONE
        rootView.findViewById<FrameLayout>(R.id.top_container).visibility =
            View.GONE

        removeFragmentsById(R.id.bottom_container, childFragmentManager);
        removeFragmentsById(R.id.middle_container, childFragmentManager);

        // Each review fragment is shown only when its PlanManager check holds; otherwise its
        // container is hidden. onNextStageClick calls this only when at least one check is true.
        if (PlanManager.instance.hasImproved()) {
            val failureBreathFragment = FailureBreathFragment()
            replaceFragment(failureBreathFragment, R.id.middle_container, null, childFragmentManager)
            rootView.findViewById<FrameLayout>(R.id.middle_container).visibility =
                View.VISIBLE
        } else {
            rootView.findViewById<FrameLayout>(R.id.middle_container).visibility =
                View.GONE
        }

        if (PlanManager.instance.needsReview()) {
            val failureMealFragment = ResetFailureMealFragment()
            replaceFragment(failureMealFragment, R.id.bottom_container, null, childFragmentManager)
            rootView.findViewById<FrameLayout>(R.id.bottom_container).visibility =
                View.VISIBLE
        } else {
            rootView.findViewById<FrameLayout>(R.id.bottom_container).visibility =
                View.GONE
        }

    }






    /**
     * Refreshes only the fields the current stage uses; fields of other stages keep their earlier
     * values. Callers run updateStageFragments and bindStageContent after it.
     */
    private fun loadStageData() {


        when (currentStage) {
            Stage.BASELINE -> {
                // store in fields for the UI
                mealLogsByDay = mealLogsFor(Stage.BASELINE).toMutableMap()
                progressData = summaryFor(Stage.BASELINE)
            }

            Stage.RESET -> {

                // get latest fields (always reload from source in case they changed)
                mealLogsByDay = mealLogsFor(Stage.RESET).toMutableMap()
                testsByDay = getResetTests().toMutableMap()
            }

            Stage.DISCOVERY -> {

                val scheduledFoodMap = ScheduledChallengeDao().getScheduledOnMap(AppSettings.getUserId())
                // Sorted by challenge code. The earliest time is chosen later by
                // EntryValueComparatorDiscovery, and this order only breaks ties.
                challengeSchedule = scheduledFoodMap.toSortedMap()
                discoveryCompletedCount = ChallengeResultStore().getResultsByLabelForFoods().size
            }
        }
    }


    /**
     * These three wrappers read stage data from the shared PlanManager instance.
     */
    private fun summaryFor(stage: Stage): BreathAnalytics.BreathResult? {
        return PlanManager.instance.getStageSummary(stage)
    }

    private fun mealLogsFor(stage: Stage): Map<Long, List<MealLog>> {
        return PlanManager.instance.getMealLogsByDay(stage)
    }


    private fun getResetTests(): Map<Long, List<Test>> {
        return PlanManager.instance.getTestsByDay(Stage.RESET)
    }


    /**
     * Opens the stage's explainer with isStandalone and isStageChange both false, unlike the
     * baseline title click, which sets isStandalone.
     */
    private fun onInfoClick(view: View) {
        // depending on current stage, go to explainer screens
        when (currentStage) {
            Stage.BASELINE -> startProgramFrame(
                ProgramFrameActivity.ProgramScreen.BaselineWhatIs,
                false,
                false
            )

            Stage.RESET -> startProgramFrame(
                ProgramFrameActivity.ProgramScreen.ResetWhatIs,
                false,
                false
            )

            Stage.DISCOVERY -> startProgramFrame(
                ProgramFrameActivity.ProgramScreen.DiscoveryWhatIs,
                false,
                false
            )
        }
    }

    /**
     * Baseline opens the completion screen. Reset is a two-click flow keyed on the button's own
     * text. The first click relabels it "Continue Reset", shows the secondary button, and either
     * shows the review fragments or opens the completed report. A click while the label is
     * "Continue Reset" removes the review fragments and reruns load, place and bind. Discovery
     * does nothing here.
     */
    private fun onNextStageClick(view: View) {

        when (currentStage) {

            Stage.BASELINE -> {
                // Go to the Completed/NextStage explainer frame
                // isStageChange = true marks this as the transition screen
                startProgramFrame(
                    ProgramFrameActivity.ProgramScreen.BaselineComplete,
                    false,
                    true
                )

            }

            Stage.RESET -> {

                if (btnNextStage.text == "Continue Reset") {
                    // After reviewing results, reload the regular reset view

                    removeFragmentsById(R.id.bottom_container, childFragmentManager);
                    removeFragmentsById(R.id.middle_container, childFragmentManager);

                    // updateNextStageUi is not called here, so the label stays "Continue Reset"
                    // until it runs again, e.g. in onResume.
                    loadStageData()          // refresh fields
                    updateStageFragments()   // show the updated fragments
                    bindStageContent()

                } else {


                    btnProgressStage.visibility = View.VISIBLE

                    // show 5 days review page if needed
                    btnNextStage.text = "Continue Reset"

                    // A review is shown if either check holds; the report screen opens only when
                    // neither does.
                    if (PlanManager.instance.needsReview() || PlanManager.instance.hasImproved()) {


                        showResetFragments()

                    } else {

                        // No additional reviews needed. Reset complete. Still need to run the completed screen.
                        startProgramFrame(
                            ProgramFrameActivity.ProgramScreen.ResetReportCompleted,
                            false,
                            true
                        )
                    }
                }
            }
            Stage.DISCOVERY -> {
            }


        }


    }



    /**
     * Opens a bottom sheet for one reset day. The key must match a day key in breathSortedData and
     * in the meal map exactly, and a missing key gives empty lists. breathSortedData must already
     * be set by a reset bindStageContent. The sheet gets test creation times, not test objects,
     * and is shown only while an activity is attached.
     */
    fun onDaySelected(date: Long) {


        val testListForDate = breathSortedData[date] ?: emptyList()
        val mealLogForDate = getMealLogsByDay()[date] ?: emptyList()

        val sheet = ZalmeRaSheet(PlanManager.Stage.RESET)
        sheet.setSelectedDate(date)

        val epochChart = testListForDate.map { it.test_created_on }

        sheet.setBreathLogs(epochChart)
        sheet.setMealLogs(mealLogForDate)
        activity?.supportFragmentManager?.let { sheet.show(it, "MenuFragment") }
    }


    /**
     * Binds the views and wires the clicks, then loads data and places child fragments; binding
     * data and styling the button are left to onViewCreated, which runs after this returns.
     */
    @SuppressLint("ResourceType")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View {

        mainActivity = activity as MainActivity

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_program_progress, container, false)

        btnNextStage = rootView.findViewById(R.id.btn_next_stage)
        btnProgressStage = rootView.findViewById(R.id.btn_next_stage_2)
        ivDismiss = rootView.findViewById(R.id.iv_dismiss)
        ivInfo = rootView.findViewById(R.id.iv_info)
        tvStageTitle = rootView.findViewById(R.id.stage_title)
        tvStageHeader = rootView.findViewById(R.id.stage_heading)
        tvEstimatedNextStage = rootView.findViewById(R.id.tv_estimated_next_stage)
        tvTimeEstimatedNextStage = rootView.findViewById(R.id.tv_time_estimated_next_stage)
        tvNextStageTitle = rootView.findViewById(R.id.next_stage_title)
        tvNextStageTitleBodyText = rootView.findViewById(R.id.next_stage_title_body_text)
        clNextStageContainer = rootView.findViewById(R.id.next_stage_container)
        groupDiscoveryTitle = rootView.findViewById(R.id.discovery_heading_group)
        tvDiscoveryStageCount = rootView.findViewById(R.id.discovery_stage_heading_count)
        tvDiscoveryStageCountdown = rootView.findViewById(R.id.discovery_stage_heading_days_until)
        tvDiscoverySubHeader = rootView.findViewById(R.id.discovery_stage_subheading)
        // The secondary button starts hidden each time the view is created; only the reset
        // next-stage click shows it.
        btnProgressStage.visibility = View.GONE

        ivInfo.setOnClickListener(onInfoClickListener)
        btnNextStage.setOnClickListener(onNextStageClickListener)
        btnProgressStage.setOnClickListener(onProgressClickListener)


        loadStageData()
        updateStageFragments()          // places correct fragments in containers


        return rootView
    }

    /**
     * Repeats the full refresh each time the fragment resumes, e.g. after returning from
     * ProgramFrameActivity, so data changed there is shown. The dismiss handler set here replaces
     * the one from onViewCreated; both call onBackPressed.
     */
    override fun onResume() {
        loadStageData()
        updateStageFragments()          // places correct fragments in containers
        bindStageContent()

        ivDismiss.setOnClickListener { onDismissClick(it) }

        updateNextStageUi()
        super.onResume()
    }



    /**
     * Runs after onCreateView, so the fragments placed there already exist when bindStageContent
     * casts them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        bindStageContent()

        ivDismiss.setOnClickListener { onBackClick(it) }

        updateNextStageUi()
        super.onViewCreated(view, savedInstanceState)
    }



    /**
     * The screen is sent as the enum constant's name, so renaming a constant changes the extra's
     * value; nothing starts when no activity is attached.
     */
    fun startProgramFrame(type: ProgramFrameActivity.ProgramScreen,
                          isStandalone:Boolean = false,
                          isStageChange: Boolean = false) {

        val intent = Intent(activity, ProgramFrameActivity::class.java)
        val typeInt = type.name
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", typeInt)        // Which screen for overview
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE",isStandalone) // Is it a button on the fragment or the workflow?
        intent.putExtra("ARG_PLAN_STAGE_CHANGE",isStageChange)   // Is it a stage change?
        activity?.startActivity(intent)
    }



    // Header dismiss handler set in onResume.
    private fun onDismissClick(view: View) {
        mainActivity.onBackPressed();
    }

    // Header dismiss handler set in onViewCreated.
    private fun onBackClick(view: View) {
        mainActivity.onBackPressed();
    }

    /**
     * Orders map entries by scheduled time, earliest first.
     */
    private val EntryValueComparatorDiscovery =
        Comparator<Map.Entry<Int, Long>> { e1, e2 ->
            compareValues(e1.value, e2.value)
        }

    /**
     * Opens the same explainer as the info icon does in baseline, but marked standalone.
     */
    private fun onBaselineWhatIsClick(view: View) {
        startProgramFrame(ProgramFrameActivity.ProgramScreen.BaselineWhatIs, isStandalone=true)
    }

    /**
     * Pairs days by position in iteration order, not by key: the first test day is matched with
     * the first meal day, and zip stops at the shorter list. A pair counts when the test day has
     * more than two tests and the meal day more than one meal. Example: meal days with 2, 1, 3
     * meals and test days with 3, 3, 4 tests count 2.
     */
    private fun countCompletedDays(
        mealLogsByDay: Map<Long, List<MealLog>>,
        testsByDay: Map<Long, List<Test>>
    ): Int {
        val mealsComplete = mealLogsByDay.values.map { it.size > 1 }
        val testsComplete = testsByDay.values.map { it.size > 2 }
        return testsComplete.zip(mealsComplete).count { (test, meal) -> test && meal }
    }


    /**
     * The map must not be empty, since SortedMap.lastKey throws NoSuchElementException on an empty
     * map. The argument is changed in place and returned. Example: one day D grows to D, D+1d,
     * D+2d and then D+3d, D+4d, five keys in all; four days become six. Every result ends with two
     * empty days.
     */
    private fun <V> k(map: java.util.SortedMap<Long, List<V>>): java.util.SortedMap<Long, List<V>> {
        // While there are fewer than three days, one empty day is added after the last key and the
        // method recurses; the recursive result, which already holds the two appends below, is
        // returned.
        if (map.size < 3) {
            var lastKey = map.lastKey()
            val date = lastKey + 24 * 60 * 60 * 1000L
            map[date] = ArrayList<V>()
            return k(map)
        }

        val today = map.lastKey() + 24 * 60 * 60 * 1000L
        val tomorrow = map.lastKey() + 2* 24 * 60 * 60 * 1000L
        map[today] = ArrayList<V>()
        map[tomorrow] = ArrayList<V>()
        return map
    }


    /**
     * Returns the meal logs loaded for the current stage.
     */
    fun getMealLogsByDay(): Map<Long, List<MealLog>> {
        // Returns the unpadded map; onDaySelected and the reset meal chart both read it through
        // this method.
        return mealLogsByDay
    }

}
