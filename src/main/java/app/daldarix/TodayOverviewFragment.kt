/*
 * Assembles the today screen. Widget fragments are placed into fixed containers and six numbered
 * slots, and a top card shows either a challenge-in-progress fragment or an assistant card for the
 * current mode. onCreateView runs setUpContainers, then createAdapters, then refreshData.
 * refreshData needs the adapters; it updates the top card and pushes today's records from each
 * repository into the widgets. refresh repeats that last step with forced redraws, and the top
 * card's measured height is stored for getHeight.
 */
package app.daldarix

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.challenge.ChallengeHelper
import app.charts.FodmapCalculator
import app.charts.FodmapUiUtilsKt.replaceFragment
import app.database.BreathLogRepo
import app.database.MealDao
import app.database.MedicationRepository
import app.database.NoteStore
import app.database.PeriodLogDao
import app.database.PoopRepository
import app.database.SleepScoreTable
import app.database.SymptomLogDao
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.DataTypes.Symptom
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import kotlin.math.roundToInt
import kotlin.math.floor
import kotlin.math.min

class TodayOverviewFragment : Fragment() {
    /**
     * Set by casting the host in onCreateView; any other host type throws.
     */
    private lateinit var mainActivity: MainActivity

    private lateinit var view: View
    private lateinit var testAdapter: BreathLogRepo
    private lateinit var mealAdapter: MealDao
    private lateinit var symptomAdapter: SymptomLogDao
    private lateinit var sleepAdapter: SleepScoreTable
    private lateinit var stressAdapter: PoopRepository
    private lateinit var noteAdapter: NoteStore
    private lateinit var medAdapter: MedicationRepository
    private lateinit var periodAdapter: PeriodLogDao

    /**
     * The widget fragments are created once with this fragment and put back into containers on
     * each setUpContainers, so refreshData always feeds the same instances.
     */
    private val breath_chart = DaldaRixFragment()
    private val meal_chart = MealWidgetFragment()
    private val symptom_chart = SymptomWidgetFragment()
    private val sleep_chart = MinorWidgetFragment.factory.create(3)
    private val stress_chart = MinorWidgetFragment.factory.create(4)
    private val med_chart = MinorWidgetFragment.factory.create(9)
    private val period_chart = MinorWidgetFragment.factory.create(10)
    private val symptom_score_chart = MinorWidgetFragment.factory.create(6)
    private val notes_card = MinorWidgetFragment.factory.create(7)

    /**
     * The user id and preferences are captured when the fragment is constructed.
     */
    private val user_id: Int = AppSettings.getUserId()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())

    // -1 means that no digestive assistant card is shown
    private var digestiveMode = -1
    /**
     * True exactly when digestiveMode is not -1.
     */
    private var digestiveActive = false
    /**
     * Programme days 1 and 7 never show the card, days 4 and 10 force fixed modes, and any other day,
     * or no programme (0), uses the activity's own mode.
     */
    private fun updateDigestiveState() {
        when (mainActivity.programDay) {
            1 -> {
                digestiveMode = -1
            }

            4 -> {
                digestiveMode = 3
            }

            7 -> {
                digestiveMode = -1
            }

            10 -> {
                digestiveMode = 12
            }

            else  -> {
                digestiveMode = mainActivity.getDigestiveMode()
            }
        }

        digestiveActive = digestiveMode != -1
        // Written on every update, so the stored flag always matches the mode computed last.
        PreferenceManager.getDefaultSharedPreferences(mainActivity).edit().putBoolean("Digestive assistant is active or not", digestiveActive).apply()
    }

    /**
     * Set from the digestive card container's measured height and read back through getHeight.
     */
    private var height: Int = 0

    /**
     * Each fragment is removed in its own transaction; any exception is caught and ignored, so a
     * failed removal does not stop the view from being built. The widgets were added on the back
     * stack, which kept them in their old slots: popping it first frees them for other slots.
     */
    private fun removeChildFragments() {
        try {
            val fm = childFragmentManager
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fm.fragments.forEach { f ->
                fm.beginTransaction().remove(f).commit()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Places the three large widgets first, then sleep, symptom score and stress in slots 0 to 2,
     * then packs the optional widgets into the following slots. For example, with medications off
     * and period on, period goes to slot 3 and notes to slot 4, leaving one slot hidden.
     */
    private fun setUpContainers() {
        removeChildFragments()

        replaceFragment(
            breath_chart,
            R.id.middle_container,
            null,
            childFragmentManager
        )

        replaceFragment(
            meal_chart,
            R.id.bottom_container,
            null,
            childFragmentManager
        )

        replaceFragment(
            symptom_chart,
            R.id.symptom_container,
            null,
            childFragmentManager
        )

        // Counts filled slots and doubles as the index of the next free slot; it ends between 4
        // and 6.
        var visible_widgets = 3

        replaceFragment(sleep_chart, widget_ids[0], null, childFragmentManager)
        replaceFragment(symptom_score_chart, widget_ids[1], null, childFragmentManager)
        replaceFragment(stress_chart, widget_ids[2], null, childFragmentManager)

        // Medication tracking defaults to off; period tracking defaults to
        // AppSettings.isPeriodTrackedByDefault().
        val track_medications = prefs.getBoolean("track medication", false)
        val track_period = prefs.getBoolean("track period", AppSettings.isPeriodTrackedByDefault())

        if (track_medications) {
            replaceFragment(med_chart, widget_ids[visible_widgets], null, childFragmentManager)
            visible_widgets += 1
        }

        if (track_period) {
            replaceFragment(period_chart, widget_ids[visible_widgets], null, childFragmentManager)
            visible_widgets += 1
        }

        // Notes always take the first slot left after the optional widgets.
        replaceFragment(notes_card, widget_ids[visible_widgets], null, childFragmentManager)
        visible_widgets += 1

        setWidgetVisibility(visible_widgets)
    }


    /**
     * Six slots in display order; setWidgetVisibility shows the first n and hides the rest.
     */
    private val widget_ids = intArrayOf(
        R.id.widget_1,
        R.id.widget_2,
        R.id.widget_3,
        R.id.widget_4,
        R.id.widget_5,
        R.id.widget_6
    )

    /**
     * Removes every fragment with the tag, including ones nested in child fragments, in a single
     * transaction.
     */
    private fun removeFragments(fm: FragmentManager, name: String) {
        val list = findFragments(fm, name)

        val ft = fm.beginTransaction()
        list.forEach {
            ft.remove(it)
        }

        ft.commit()
    }

    private fun createAdapters() {
        testAdapter = BreathLogRepo()
        mealAdapter = MealDao()
        symptomAdapter = SymptomLogDao()
        sleepAdapter = app.database.SleepScoreTable()
        stressAdapter = app.database.PoopRepository()
        noteAdapter = NoteStore()
        medAdapter = MedicationRepository()
        periodAdapter = PeriodLogDao()
    }

    /**
     * Walks the tree depth-first: a fragment with a matching tag is added before the matches
     * inside its own children.
     */
    private fun findFragments(fm: FragmentManager, name: String): List<Fragment> {
        var list =
            mutableListOf<Fragment>()

        fm.fragments.forEach {
            if (it.tag == name) {
                list.add(it)
            }

            if (it.childFragmentManager.fragments.isNotEmpty()) {
                list.addAll(
                    findFragments(
                        it.childFragmentManager,
                        name
                    )
                )
            }
        }

        return list
    }

    /**
     * Update visibility of Challenge in Progress and Digestive Assistant cards
     */
    private fun updateCardVisibility() {
        // Both cards are hidden first, so only the branch below decides which one shows.
        view.findViewById<androidx.cardview.widget.CardView>(R.id.widget_cip_card).visibility = View.GONE
        view.findViewById<androidx.cardview.widget.CardView>(R.id.widget_da_card).visibility = View.GONE

        // Check Challenge status ...
        if (ChallengeHelper.INSTANCE.hasChallenge()) {
            // Top card should display Challenge in Progress
            removeFragments(childFragmentManager, "DACardFragment")
            removeFragments(childFragmentManager, "CIPCardFragment")

            // A running challenge takes precedence over any assistant mode. Both tagged fragments
            // are removed first, so a single top card sits in da_container.
            replaceFragment(ChallengeInProgressFragment.newInstance(), R.id.da_container, "CIPCardFragment", childFragmentManager)

            view.findViewById<androidx.cardview.widget.CardView>(R.id.widget_cip_card).visibility = View.VISIBLE
            view.findViewById<FrameLayout>(R.id.da_container).visibility = View.VISIBLE
        } else {
            // Runs only when there is no challenge, and refreshes digestiveMode and the stored
            // active flag before the check below.
            updateDigestiveState()

            if (digestiveMode != -1) {
                view.findViewById<androidx.cardview.widget.CardView>(R.id.widget_da_card).visibility = View.VISIBLE

                removeFragments(childFragmentManager, "DACardFragment")
                removeFragments(childFragmentManager, "CIPCardFragment")
                replaceFragment(DigestiveAssistantFragment.newInstance(digestiveMode), R.id.da_container, "DACardFragment", childFragmentManager)

                view.findViewById<FrameLayout>(R.id.da_container).visibility = View.VISIBLE
                view.findViewById<FrameLayout>(R.id.da_container).run {
                    // When the container is already laid out and has no pending layout, its height
                    // is read at once. Otherwise a one-shot listener records the height after the
                    // next layout and then removes itself.
                    if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                        setHeight(this@TodayOverviewFragment.view.findViewById<FrameLayout>(R.id.da_container).height)
                    } else {
                        addOnLayoutChangeListener(
                            object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    view: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    view.removeOnLayoutChangeListener(this)
                                    setHeight(this@TodayOverviewFragment.view.findViewById<FrameLayout>(R.id.da_container).height)
                                }
                            }
                        )
                    }
                }
            } else {
                view.findViewById<FrameLayout>(R.id.da_container).visibility = View.GONE
            }
        }
    }

    /**
     * amount_visible must be between 0 and 6, since the first loop indexes widget_ids directly.
     */
    private fun setWidgetVisibility(amount_visible: Int) {
        val widgets_count = 6

        for (i in 0 until amount_visible) {
            view.findViewById<FrameLayout>(widget_ids[i]).visibility = View.VISIBLE
        }

        for (i in amount_visible until widgets_count) {
            view.findViewById<FrameLayout>(widget_ids[i]).visibility = View.GONE
        }
    }

    /**
     * Updates the top card, then reads today's data from midnight to now and passes it to each
     * widget, forcing a redraw when force_draw is set.
     */
    private fun refreshData(force_draw: Boolean = false) {
        updateCardVisibility()

        val start = AppUtils.startOfDay(System.currentTimeMillis())
        // Sleep data starts one day earlier, at yesterday's midnight, so last night's score is
        // included.
        val sleep_start = AppUtils.addDays(start, -1)
        val end = System.currentTimeMillis()

        // first() needs the returned map to hold at least one entry and takes the first value as
        // today's logs; the meal query below relies on the same thing.
        val breath_scores = testAdapter.getBreathLogs(
            user_id,
            start,
            end
        ).values.first()

        val meals = mealAdapter.getMealLogsByDay(
            user_id,
            start,
            end
        ).values.first() as LinkedHashMap<Float, FodmapCalculator.MealResult>

        val symptoms = symptomAdapter.getSymptoms(
            user_id,
            start,
            end,
            false
        ) as LinkedHashMap<Long, Symptom>

        val sleep_scores = sleepAdapter.getScoresHistory(
            user_id,
            sleep_start,
            end
        )

        val stress_scores = stressAdapter.getScoresWithMargin(
            user_id,
            start,
            end
        )

        val notes = noteAdapter.queryNotesByDate(
            user_id,
            start,
            end
        )

        val medications = medAdapter.getRegimens(true)
        val med_logs = medAdapter.getMedsLogsBetween(user_id, start, end)

        val meals_symptoms_count = symptomAdapter.countEntries(user_id, start, end, true)
        val last_symptom_score = symptomAdapter.getLatestScore(user_id)

        val len_period = periodAdapter.getLatestPeriod(user_id).duration
        val pertains_to = periodAdapter.getLatestPeriod(user_id).pertains_to

        // Earliest entry, capped at 360, in hours rounded down to a multiple of 3
        val min_range = (
            floor((min(findMinimum(breath_scores.keys), min(360.0f, findMinimum(meals.keys))) / 60f / 3.0f).toDouble()) * 3.0f
        ).roundToInt()

        // For example, a first breath at 200 and a first meal at 500 give min(200, min(360, 500))
        // = 200, and 200 / 60 / 3 ≈ 1.11 floors to 1, so the range is 3. Empty sets give
        // findMinimum's maximum value, which the 360 cap reduces to a range of 6.
        breath_chart.setScores(min_range, breath_scores, force_draw)
        meal_chart.setFoodLogs(min_range, meals, force_draw)
        symptom_chart.setSymptomLog(symptoms, force_draw)
        sleep_chart.setSleepOrStressScores(sleep_scores, force_draw)
        stress_chart.setSleepOrStressScores(stress_scores, force_draw)
        notes_card.setNotes(notes, force_draw)
        med_chart.setMedications(medications, med_logs, force_draw)
        symptom_score_chart.setScore(meals_symptoms_count, last_symptom_score, force_draw)
        period_chart.setPeriod(len_period, pertains_to, force_draw)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainActivity = activity as MainActivity
        view = inflater.inflate(R.layout.fragment_today_overview, container, false)

        // Containers are built before the adapters are created, and refreshData comes after both
        // because it reads every lateinit adapter.
        setUpContainers()
        createAdapters()

        refreshData()

        return view
    }

    /**
     * Removes the child widgets again when the fragment is destroyed.
     */
    override fun onDestroy() {
        removeChildFragments()
        super.onDestroy()
    }

    // Smallest value in the set, Float.MAX_VALUE if the set is empty
    private fun findMinimum(set: Set<Float>): Float {
        var min = Float.MAX_VALUE
        for (value in set) {
            if (value < min) {
                min = value
            }
        }
        return min
    }

    /**
     * Public entry point that reloads all widgets with forced redraws.
     */
    fun refresh() {
        refreshData(true)
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun getHeight(): Int {
        return height
    }
}
