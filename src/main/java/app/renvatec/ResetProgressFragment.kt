/*
 * Shows progress through the reset stage as a horizontal day-by-day list and an overall label. A
 * parent passes in meal logs, breath tests and a completed-day count through setData, which stores
 * them and hands the logs to the list adapter. onViewCreated then wires up the list and writes the
 * label from those fields. Tapping a day opens a sheet for that date with its meals and
 * breath-test times. Once the reset is complete, tapping the label opens the reset report through
 * the parent ProgramProgressFragment.
 */
package app.renvatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zalmera.ZalmeRaSheet
import app.charts.PlanManager
import app.ui.adapters.CalendarProgressAdapter
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.MealLog
import com.prirovo.pressdemo.DataTypes.Test
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity
import com.prirovo.pressdemo.R

class ResetProgressFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var widgetOverallProgress: TextView
    private lateinit var rvResetProgress: RecyclerView
    lateinit var mainActivity: MainActivity

    private var complete = false
    private var daysCompleted = 0
    /**
     * Target length of the reset stage in days, used both in the label text and in the completion
     * rule.
     */
    private val totalDays = 5
    private val adapter: CalendarProgressAdapter = CalendarProgressAdapter()
    /**
     * Keyed by the day time the adapter reports on a tap; showMenu looks up lists by that same
     * key.
     */
    private var mealLogs: Map<Long?, List<MealLog>> = LinkedHashMap()
    private var testResults: Map<Long?, List<Test>> = LinkedHashMap()

    private fun showMenu(time: Long) {
        // A day with no entry gets empty lists, so the sheet still opens for dates with no logs.
        val meals = mealLogs[time] ?: emptyList()
        val breaths = testResults[time] ?: emptyList()
        val sheet = ZalmeRaSheet(PlanManager.Stage.RESET)
        sheet.setSelectedDate(time)
        sheet.setMealLogs(meals)
        // Only the creation time of each breath test is passed to the sheet.
        sheet.setBreathLogs(breaths.map { it.test_created_on })
        sheet.show(mainActivity.supportFragmentManager, "MenuFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity
        rootView = inflater.inflate(R.layout.item_reset_progress_widget, container, false)
        rvResetProgress = rootView.findViewById(R.id.rvWidgetDayProgress)
        widgetOverallProgress = rootView.findViewById(R.id.widget_overall_progress)
        return rootView
    }

    /**
     * Forwards each day tap to showMenu with the tapped day's time.
     */
    private var dayClickListener: CalendarProgressAdapter.OnDayClickListener = object : CalendarProgressAdapter.OnDayClickListener {
        override fun onDayClick(time: Long) {
            showMenu(time)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        // stackFromEnd anchors the list at its last item, so the end of the day list is what shows
        // first.
        manager.stackFromEnd = true
        adapter.setDayClickListener(dayClickListener)
        rvResetProgress.adapter = adapter
        rvResetProgress.layoutManager = manager
        // Reads the fields set by setData, so setData must run before the view is created; for
        // example, 3 days gives "3 of 5 days".
        if (!complete) {
            widgetOverallProgress.text = "${daysCompleted} of ${totalDays} days"
        } else {
            widgetOverallProgress.text = "Complete"
        }
        // The report link depends on the stored reset flag, not on the complete field set by
        // setData.
        if (AppSettings.isResetComplete()) {
            widgetOverallProgress.setOnClickListener {
                onResetReportClicked(it)
            }
        }
        super.onViewCreated(view, savedInstanceState)

    }

    fun setData(
        mealData: Map<Long?, List<MealLog>>,
        breathData: Map<Long?, List<Test>>,
        daysCompletedResult: Int
    ) {
        mealLogs = mealData
        testResults = breathData
        // Complete only when the count is above totalDays: 6 gives "Complete", while 5 still shows
        // a day count.
        complete = daysCompletedResult > totalDays
        daysCompleted = daysCompletedResult
        adapter.setLogs(mealData, breathData)
    }

    private fun onResetReportClicked(view: View) {
        // The cast throws unless this fragment is nested inside a ProgramProgressFragment.
        val progressFrag = this.parentFragment as ProgramProgressFragment
        progressFrag.startProgramFrame(ProgramFrameActivity.ProgramScreen.ResetReportCompleted, isStandalone = true)
    }
}
