/*
 * Shows a progress widget for the baseline breath stage. onCreateView inflates the layout and
 * caches its views, and onViewCreated wires the reminder grid and click handlers before picking
 * one of two states. If setProgressData has flagged the baseline as ready, showBaselineProfile
 * replaces the next-reminder row with a tappable profile card; otherwise the next breath time from
 * NotificationAdapter is shown. Grid data arrives through setProgressData, which sorts it by key
 * and hands it to BreathTimeslotAdapter. Both profile click paths lead to the parent
 * ProgramProgressFragment opening the baseline breath profile screen.
 */
package app.renvatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.database.NotificationAdapter
import app.fragments.ReminderTabFragment
import app.ui.adapters.BreathTimeslotAdapter
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity
import com.prirovo.pressdemo.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.SortedMap

/**
 * Must be hosted by MainActivity, and for profile clicks must be a child of
 * ProgramProgressFragment, because both are cast without checks.
 */
class BaselineBreathFragment: Fragment() {

    lateinit var mainActivity: MainActivity
    private lateinit var rootView: View

    private lateinit var overallProgressText: TextView

    private lateinit var nextBreathTimeText: TextView

    private lateinit var manageRemindersText: TextView

    private lateinit var bodyText: TextView

    private lateinit var nextBreathTimeImage: ImageView

    private lateinit var gridRecyclerView: RecyclerView

    private lateinit var baselineProfileLayout: ConstraintLayout

    /**
     * Created with the fragment, so setProgressData can feed it before any view exists.
     */
    private val goalAdapter = BreathTimeslotAdapter()

    /**
     * Read only in onViewCreated, so setProgressData must run before the view is created for the
     * profile state to appear; a later call only refreshes the grid.
     */
    private var baselineReady = false

    /**
     * Holds keys in ascending order after setProgressData; the initial empty map is never passed
     * to the adapter.
     */
    private var sortedData: Map<Int, Int> = LinkedHashMap()

    /**
     * Switches the widget to its completed state. It hides the reminder link and the next-time
     * icon and text, shows the profile card, marks the pill "Complete" and tints it, then sets the
     * card's icon, colours, date and click handler.
     */
    private fun showBaselineProfile() {
        // Apply now if the root view is already laid out, otherwise after its next layout
        if (ViewCompat.isLaidOut(rootView) && !rootView.isLayoutRequested) {
            manageRemindersText.visibility = View.GONE
            nextBreathTimeImage.visibility = View.GONE
            nextBreathTimeText.visibility = View.GONE
            baselineProfileLayout.visibility = View.VISIBLE
            overallProgressText.text = "Complete"
            overallProgressText.backgroundTintList =
                CustomApplication.getAppContext().resources.getColorStateList(R.color.resultLow, null)
            bodyText.text = "You have taken enough breath tests to determine your baseline breath profile."

            (baselineProfileLayout.getViewById(R.id.tv_profile_title) as TextView).text = "Baseline Breath Profile"
            (baselineProfileLayout.getViewById(R.id.tv_profile_date) as TextView).text = "Don't forget to set the date"

            (baselineProfileLayout.getViewById(R.id.iv_btn_image) as ImageView).apply {
                // Tints and filters are cleared so the drawable shows in its own colours rather
                // than the layout's tint.
                setImageDrawable(resources.getDrawable(R.drawable.breathgaugeicon, null))
                backgroundTintList = null
                imageTintList = null
                clearColorFilter()
            }

            baselineProfileLayout.backgroundTintList =
                CustomApplication.getAppContext().resources.getColorStateList(R.color.breathSecondary, null)

            // Holds the fragment so the card's click can reach its parent fragment.
            baselineProfileLayout.setOnClickListener(BaselineProfileClickListener(this))
            
            // Formats today as a short day name, day of month and short month name; Locale.US
            // keeps the names in English whatever the device locale.
            val timeFormat = SimpleDateFormat("EEE, d MMM", Locale.US)
            (baselineProfileLayout.getViewById(R.id.tv_profile_date) as TextView).text = timeFormat.format(System.currentTimeMillis())
        } else {
            // Before the first layout, the same updates are deferred until the root view has been
            // laid out.
            rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // The listener removes itself first so the updates run once, not on every
                    // later layout change.
                    v!!.removeOnLayoutChangeListener(this)

                    manageRemindersText.visibility = View.GONE
                    nextBreathTimeImage.visibility = View.GONE
                    nextBreathTimeText.visibility = View.GONE
                    baselineProfileLayout.visibility = View.VISIBLE
                    overallProgressText.text = "Complete"
                    overallProgressText.backgroundTintList =
                        CustomApplication.getAppContext().resources.getColorStateList(R.color.resultLow, null)
                    bodyText.text = "You have taken enough breath tests to determine your baseline breath profile."

                    (baselineProfileLayout.getViewById(R.id.tv_profile_title) as TextView).text = "Baseline Breath Profile"
                    (baselineProfileLayout.getViewById(R.id.tv_profile_date) as TextView).text = "Don't forget to set the date"

                    (baselineProfileLayout.getViewById(R.id.iv_btn_image) as ImageView).apply {
                        setImageDrawable(resources.getDrawable(R.drawable.breathgaugeicon, null))
                        backgroundTintList = null
                        imageTintList = null
                        clearColorFilter()
                    }

                    baselineProfileLayout.backgroundTintList =
                        CustomApplication.getAppContext().resources.getColorStateList(R.color.breathSecondary, null)

                    // A plain `this` here would be the layout listener, so the fragment is named
                    // explicitly.
                    baselineProfileLayout.setOnClickListener(BaselineProfileClickListener(this@BaselineBreathFragment))

                    val timeFormat = SimpleDateFormat("EEE, d MMM", Locale.US)
                    (baselineProfileLayout.getViewById(R.id.tv_profile_date) as TextView).text = timeFormat.format(System.currentTimeMillis())
                }
            })
        }
    }

    /**
     * Only inflates the layout and looks up views; the widget's state depends on data set later
     * and is chosen in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity

        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.item_baseline_breath_widget, container, false)

        overallProgressText = rootView.findViewById(R.id.widget_overall_progress)
        nextBreathTimeText = rootView.findViewById(R.id.widget_next_breath_time_text)
        bodyText = rootView.findViewById(R.id.widget_body_text)
        manageRemindersText = rootView.findViewById(R.id.widget_manage_reminders)
        nextBreathTimeImage = rootView.findViewById(R.id.widget_next_time_image)
        gridRecyclerView = rootView.findViewById(R.id.widget_grid_rv)
        baselineProfileLayout = rootView.findViewById(R.id.view_baseline_breath_profile)

        return rootView
    }

    /**
     * Runs after onCreateView, so all lateinit views are set before they are used here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        gridRecyclerView.apply {
            adapter = goalAdapter

            // Lays the timeslot cells out in four columns.
            layoutManager = GridLayoutManager(this@BaselineBreathFragment.context, 4)
        }

        manageRemindersText.setOnClickListener(this::onManageRemindersClick)

        // The pill is clickable only when the app setting enables progress navigation; otherwise
        // it stays a plain label.
        if (AppSettings.isProgressNavigationEnabled()) {
            overallProgressText.setOnClickListener(this::onBaselineProfileClick)
        }

        if (baselineReady) {
            showBaselineProfile()
        } else {
            // Takes the current time as minutes since midnight and passes it as the start point
            // for finding the next reminder.
            val timeNowMinutes = AppUtils.getMinutesOfDay(System.currentTimeMillis())
            val nextBreathTime = NotificationAdapter().getNextBreathTime(timeNowMinutes.toInt())
            // A result of -1 from getNextBreathTime hides the row instead of showing a time.
            if (nextBreathTime != null && nextBreathTime == -1L) {
                nextBreathTimeText.visibility = View.GONE
                nextBreathTimeImage.visibility = View.GONE
            } else {
                nextBreathTimeText.text = "Next at " + AppUtils.formatTime(nextBreathTime!!)
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Stores the data and the ready flag and refreshes the grid. Call it before the view is
     * created if baselineReady should decide the widget's state. For example, {9:1, 3:2} becomes
     * {3:2, 9:1}.
     */
    fun setProgressData(data: Map<Int, Int>, isBaselineReady: Boolean) {
        // toSortedMap returns a SortedMap, which is what lets the adapter call cast it to
        // SortedMap.
        sortedData = data.toSortedMap(IntegerKeyComparator<Int>())
        baselineReady = isBaselineReady
        goalAdapter.setBreathLogs(sortedData as SortedMap<Int, Int>)
    }

    /**
     * Orders Int keys ascending through compareValues, the same as natural Int order.
     */
    class IntegerKeyComparator<T: Comparable<Int>> : Comparator<Int> {

        override fun compare(firstValue: Int, secondValue: Int) : Int {
            return compareValues(firstValue, secondValue)
        }

    }

    private fun onManageRemindersClick(view: View) {
        // Replaces the current screen with the reminders tab through MainActivity.
        mainActivity.showFragment(ReminderTabFragment(), "ReminderFragment", false)
    }

    /**
     * Does the same as BaselineProfileClickListener, but is attached to the progress pill.
     */
    private fun onBaselineProfileClick(view: View) {
        val parentFragment = parentFragment as ProgramProgressFragment
        parentFragment.startProgramFrame(ProgramFrameActivity.ProgramScreen.BaselineBreathProfile, true)
    }

    /**
     * Click handler for the profile card. It is given an explicit fragment reference because it is
     * a nested class, not an inner one.
     */
    private class BaselineProfileClickListener(fragment: BaselineBreathFragment): View.OnClickListener {

        private val fragment: BaselineBreathFragment

        init {
            this.fragment = fragment
        }

        override fun onClick(v: View?) {
            val parentFragment = fragment.parentFragment as ProgramProgressFragment
            parentFragment.startProgramFrame(ProgramFrameActivity.ProgramScreen.BaselineBreathProfile, true)
        }

    }

}
