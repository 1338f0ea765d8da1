package app.renvatec

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zalmera.ZalmeRaSheet
import app.charts.PlanManager
import app.ui.adapters.CalendarDayAdapter
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.DataTypes.MealLog
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity
import com.prirovo.pressdemo.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.SortedMap

class BaselineMealFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var progressText: TextView
    private lateinit var goalsList: RecyclerView
    private lateinit var bodyText: TextView
    private lateinit var helpInfoText: TextView
    private lateinit var baselineProfileLayout: ConstraintLayout

    private var isComplete = false
    private var daysLogged = 0

    private val dayClickListener = object : CalendarDayAdapter.OnMealClickListener {
        override fun onMealClick(date: Long) {
            showMealMenu(date)
        }
    }

    private val goalsAdapter = CalendarDayAdapter()
    private var mealsByDay: Map<Long, List<MealLog>> = LinkedHashMap()

    private fun showCompletedState() {
        // Views are only filled in directly once the root has been laid out with no pending
        // layout. Otherwise the same work waits for the next layout change.
        if (ViewCompat.isLaidOut(rootView) && !rootView.isLayoutRequested) {
            helpInfoText.visibility = View.GONE
            baselineProfileLayout.visibility = View.VISIBLE
            bodyText.text = "You have logged 2 meals (lunch & dinner) per day for 5 days."
            progressText.text = "Complete"
            progressText.backgroundTintList = CustomApplication.getAppContext().resources.getColorStateList(R.color.resultLow, null)
            baselineProfileLayout.setOnClickListener(BaselineProfileClickListener(this@BaselineMealFragment))
            // filter out the days with only one meal
            val filteredMap = mealsByDay
                .filterValues { it.size > 1 }

            // now order this filtered map by date and grab the first date
            val filteredFirstDate = filteredMap.toSortedMap().keys.first()
            //set the baseline profile date text
            (baselineProfileLayout.getViewById(R.id.tv_profile_date) as TextView).text =
                SimpleDateFormat("EEE, d MMM", Locale.US).format(filteredFirstDate)
        } else {
            // Not laid out yet: fill in the completed state after the next layout pass
            rootView.addOnLayoutChangeListener(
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
                        // Remove this listener so it only runs once
                        view.removeOnLayoutChangeListener(this)
                        // This repeats the laid-out branch above, so edits to one branch must be
                        // mirrored in the other.
                        helpInfoText.visibility = View.GONE
                        baselineProfileLayout.visibility = View.VISIBLE
                        bodyText.text = "You have logged 2 meals (lunch & dinner) per day for 5 days."
                        progressText.text = "Complete"
                        progressText.backgroundTintList = CustomApplication.getAppContext().resources.getColorStateList(R.color.resultLow, null)
                        baselineProfileLayout.setOnClickListener(BaselineProfileClickListener(this@BaselineMealFragment))
                        // filter out the days with only one meal
                        val filteredMap = mealsByDay
                            .filterValues { it.size > 1 }

                        // now order this filtered map by date and grab the first date
                        val filteredFirstDate = filteredMap.toSortedMap().keys.first()
                        //set the baseline profile date text
                        (baselineProfileLayout.getViewById(R.id.tv_profile_date) as TextView).text =
                            SimpleDateFormat("EEE, d MMM", Locale.US).format(filteredFirstDate)
                }
            }
        )
        }
    }
    private class BaselineProfileClickListener(val fragment: BaselineMealFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // This cast assumes the fragment is hosted inside ProgramProgressFragment. Any other
            // parent throws ClassCastException.
            val mealProgressFragment = fragment.parentFragment as ProgramProgressFragment
            mealProgressFragment.startProgramFrame(ProgramFrameActivity.ProgramScreen.BaselineRDAIntro, true)
        }
    }

    private fun showMealMenu(date: Long) {
        val meals = mealsByDay[date]

        val menuFragment = ZalmeRaSheet(PlanManager.Stage.BASELINE)
        menuFragment.setSelectedDate(date)
        // A tapped date must be a key of mealsByDay, or the !! throws. Padded days hold empty
        // lists, so they pass with an empty list.
        menuFragment.setMealLogs(meals!!.toList())
        // This needs the fragment to be attached, since activity!! throws once it is detached.
        menuFragment.show(activity!!.supportFragmentManager, "MenuFragment")
    }

    public fun padWithEmptyDays(data: SortedMap<Long, List<MealLog>>): SortedMap<Long, List<MealLog>> {


        // make sure there are at least three days before padding
        if (data.size < 3) {
            // With fewer than three days, append one empty day a day after the last key and
            // recurse until three exist; the recursive result, which already holds the two
            // extra days, is returned. An empty map throws here, since lastKey() needs at least one
            // entry.
            val nextDayTimestamp: Long = data.lastKey() + (24 * 60 * 60 * 1000)
            data[nextDayTimestamp] = ArrayList()
            return padWithEmptyDays (data)

        }

        // After the minimum is reached, always add two more empty days. For example, one logged
        // day at T becomes T, T+1d, T+2d from the recursion, then T+3d and T+4d here, giving five
        // columns.
        val nextDayTimestamp: Long = data.lastKey() + (24 * 60 * 60 * 1000)
        val secondDayFromNowTimestamp = nextDayTimestamp + (24 * 60 * 60 * 1000) // pad with two days of no data

        data[nextDayTimestamp] = ArrayList()
        data[secondDayFromNowTimestamp] = ArrayList()

        return data

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.item_baseline_meal_widget, container, false)
        progressText = rootView.findViewById(R.id.widget_overall_progress)
        goalsList = rootView.findViewById(R.id.widget_grid_rv)
        bodyText =  rootView.findViewById (R.id.widget_body_text)
        helpInfoText = rootView.findViewById(R.id.widget_meal_help_info)
        baselineProfileLayout = rootView.findViewById(R.id.view_baseline_meal_profile)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        goalsAdapter.setMealClickListener(dayClickListener)
        goalsList.adapter = goalsAdapter
        goalsList.layoutManager = mLayoutManager
        // With more than ten day columns, the list scrolls after a short delay so the adapter and
        // layout have settled before moving.
        if (mealsByDay.size > 10) {
            Handler().postDelayed({
                scrollToLatest()
            }, 500)
        }
        if (isComplete) {
            showCompletedState()
        } else {
            progressText.text = "$daysLogged of 5 days"
        }

        // The super call comes after the list and state are set up, so it does not affect them.
        super.onViewCreated(view, savedInstanceState)
    }

    public fun updateMeals(data: Map<Long,List<MealLog>>, daysLogged: Int) {
        // Keys are sorted ascending by timestamp so padding can extend from the latest day, and
        // the adapter gets days in date order.
        mealsByDay =  data
            .toSortedMap(compareBy{it}) // sort by key, which is date
            .toMutableMap()
            .let { padWithEmptyDays(it.toSortedMap()) }

        // Five or more logged days switches onView creation to the completed state, otherwise the
        // "x of 5 days" text is shown.
        isComplete = daysLogged >= 5
        this.daysLogged = daysLogged
        goalsAdapter.setMealLogs(mealsByDay)

    }

    private fun scrollToLatest() {
        // This scrolls to a fixed position, not to the last index of mealsByDay.
        goalsList.smoothScrollToPosition(25)
    }
}
