/*
 * Shows a home card for the day's meals: a ring of points, a bar chart of meal scores by half-hour
 * slot, a legend, and the next meal reminder. setFoodLogs stores the log map and can run
 * refreshAll. refreshAll clears the chart, has computeFodmapTotals fold the logs into per-slot bar
 * entries and per-type totals through accumulateFodmap, and then redraws the ring and legend. The
 * dropdown and chart selection callbacks switch between two views. The total view is drawn from
 * totalEntries with a ProgressDataSet, and the stacked breakdown view from breakdownEntries. These
 * paths share the ring, the chart data, the legend views and several running totals, so the totals
 * must be computed before either view is drawn.
 */
package app.daldarix

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Layout
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.charts.AnalyticsLogger
import app.charts.FodmapCalculator
import app.charts.FodmapCalculator.MealResult
import app.database.FoodSearchAdapter
import app.database.MealDao
import app.database.ReminderAdapter
import app.database.RoundedBarChartRenderer
import app.dialogs.FeatureDialogFragment
import app.ring.ArcSegment
import app.fragments.LogListFragment
import app.fragments.MarkerOffsetView
import app.fragments.ProgressDataSet
import app.ui.symptoms.CheckboxAdapter
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.CustomView.PointRingView
import com.prirovo.pressdemo.DataTypes.NotificationType
import com.prirovo.pressdemo.DataTypes.Reminder
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.MealLogActivity
import com.prirovo.pressdemo.R
import com.prirovo.pressdemo.Utils.DropDown
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Every view field is bound in onCreateView, so the other methods may only run after it, including
 * setFoodLogs with refresh set to true.
 */
class MealWidgetFragment : Fragment() {
    /**
     * Seven per-type day totals, where position i holds the type fodmapIndices[i]. They are zeroed
     * and refilled on each computeFodmapTotals and drawn as ring arcs in the breakdown view.
     */
    private lateinit var fodmapArray: ArrayList<Float>
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Sum of each log's fodmapAdjusted, with each score rounded before adding; e.g. 12.4 and 30.6
     * give 12 + 31 = 43.
     */
    private var  totalPoints = 0
    /**
     * Keys are divided by 30 into bar slots, and the first value in iteration order supplies the
     * time shown under the ring.
     */
    private var foodLogs = LinkedHashMap<Float, FodmapCalculator.MealResult>()
    /**
     * Total-view bars: one entry per slot, with y never below 5.
     */
    private val totalEntries = ArrayList<BarEntry>()
    /**
     * Breakdown-view bars: stacked entries whose data array carries a score followed by seven
     * shares.
     */
    private val breakdownEntries = ArrayList<BarEntry>()
    /**
     * Stays -1 until a log scores above 100. It then holds that rounded score, which
     * updateLegendText uses to raise the y-axis maximum.
     */
    private var highlightedIndex: Int = -1

    private val totalDataSet = BarDataSet(totalEntries, "Meals")
    /**
     * Type 5 is skipped, so these seven types map onto positions 0..6 of fodmapArray and of the
     * stacked bars.
     */
    private val fodmapIndices = intArrayOf(1, 2, 3, 4, 6, 7, 8) // FODMAP type indices, fructose through GOS
    /**
     * Sized 9 so they can be indexed directly by type number up to 8; slots 0 and 5 are never
     * written.
     */
    private val fodmapPercents = FloatArray(9)
    private val fodmapAmounts = FloatArray(9)
    /**
     * Breakfast, lunch and dinner reminders sorted by time; entry n is shown as the next meal once
     * n logs exist.
     */
    private lateinit var remindMealsList: ArrayList<Reminder>
    /**
     * Read once when the fragment object is made. In simple mode no ring arcs are drawn and the
     * y-axis shows Low and High.
     */
    private val isSimpleMode = AppSettings.isSimpleMode()
    private val fodmapCalculator = FodmapCalculator()
    private lateinit var mainActivity: MainActivity
    /**
     * Hour at which the chart's x-axis starts. resetChart turns it into half-hour units, so 6
     * gives a minimum of 12.
     */
    private var mealStartHour: Int = 0
    /**
     * Holds the last log's penalized amount for one type, written by accumulateFodmap and read by
     * computeFodmapTotals right after.
     */
    private var fodmapShare1: Float = 0f
    private var fodmapShare2: Float = 0f
    private var fodmapShare3: Float = 0f
    private var fodmapShare4: Float = 0f
    private var fodmapShare6: Float = 0f
    private var fodmapShare7: Float = 0f
    private var fodmapShare8: Float = 0f
    /**
     * Rounded score of the bar picked in the total view. 0 means no bar is picked, and the ring
     * then falls back to totalPoints.
     */
    private var highlightedValue: Int = 0
    private lateinit var mealPointBarView: PointRingView
    private lateinit var mealsTitle: TextView
    private lateinit var widgetMealTime: TextView
    private lateinit var mealChart: BarChart
    private lateinit var mealCountRV: RecyclerView
    private lateinit var barData: BarData
    private lateinit var breakdownDD: DropDown
    private lateinit var legendContainer: ConstraintLayout
    private lateinit var additionalLegends: ConstraintLayout
    private lateinit var tvLegendPos1: TextView
    private lateinit var tvLegendPos2: TextView
    private lateinit var tvLegendPos3: TextView
    private lateinit var tvLegendPos4: TextView
    private lateinit var tvLegendPos5: TextView
    private lateinit var tvLegendPos6: TextView
    private lateinit var tvLegendPos7: TextView
    private lateinit var ivLegendPos1: ImageView
    private lateinit var ivLegendPos2: ImageView
    private lateinit var ivLegendPos3: ImageView
    private lateinit var ivLegendPos4: ImageView
    private lateinit var ivLegendPos5: ImageView
    private lateinit var ivLegendPos6: ImageView
    private lateinit var ivLegendPos7: ImageView
    private lateinit var ivInfo: ImageView
    private lateinit var nextMealLog: TextView
    private lateinit var nextMealLogImage: ImageView
    private val mealCountAdapter = CheckboxAdapter()

    /**
     * Seven arc colors from the theme array chosen in onCreateView; index i colors fodmapArray[i].
     */
    private lateinit var fodmapColors: IntArray

    /**
     * Measured pixel width and text of one legend label; used is set once buildBreakdownLegend
     * places it in a slot.
     */
    data class FodmapLegendLocation(val width: Float, val text: String, var used: Boolean = false)


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /**
         * The host must be a MainActivity, since the cast throws otherwise; navigation and
         * startActivityForResult go through it.
         */
        mainActivity = activity as MainActivity
        val view = inflater.inflate(R.layout.item_home_meal_widget, container, false)
        mealPointBarView = view.findViewById(R.id.widget_meal_point_ring)
        mealsTitle = view.findViewById(R.id.widget_title)
        widgetMealTime = view.findViewById(R.id.widget_meal_time)
        mealChart = view.findViewById(R.id.meal_chart)
        mealCountRV = view.findViewById(R.id.widget_rv_meals_logged)
        breakdownDD = view.findViewById(R.id.widget_dropdown_breakdown)
        additionalLegends = view.findViewById(R.id.additional_legend_layout)
        legendContainer = view.findViewById(R.id.legend_container)
        tvLegendPos1 = view.findViewById(R.id.tv_legend_1)
        tvLegendPos2 = view.findViewById(R.id.tv_legend_2)
        tvLegendPos3 = view.findViewById(R.id.tv_legend_3)
        tvLegendPos4 = view.findViewById(R.id.tv_legend_4)
        tvLegendPos5 = view.findViewById(R.id.tv_legend_5)
        tvLegendPos6 = view.findViewById(R.id.tv_legend_6)
        tvLegendPos7 = view.findViewById(R.id.tv_legend_7)
        ivLegendPos1 = view.findViewById(R.id.iv_legend_1)
        ivLegendPos2 = view.findViewById(R.id.iv_legend_2)
        ivLegendPos3 = view.findViewById(R.id.iv_legend_3)
        ivLegendPos4 = view.findViewById(R.id.iv_legend_4)
        ivLegendPos5 = view.findViewById(R.id.iv_legend_5)
        ivLegendPos6 = view.findViewById(R.id.iv_legend_6)
        ivLegendPos7 = view.findViewById(R.id.iv_legend_7)
        ivInfo = view.findViewById(R.id.widget_meal_point_info)
        nextMealLog = view.findViewById(R.id.widget_next_meal_time_text)
        nextMealLogImage = view.findViewById(R.id.widget_next_time_image)
        /**
         * Seven zeroed totals, one per position in fodmapIndices; computeFodmapTotals and
         * setFodmapPoints index them 0..6, so the size must stay seven.
         */
        fodmapArray = arrayListOf(0f,0f,0f,0f,0f,0f,0f)
        remindMealsList = arrayListOf()
        mealCountRV.adapter = mealCountAdapter
        /**
         * The ring starts in its themed meal mode; the breakdown view later turns overrideColors
         * off.
         */
        mealPointBarView.overrideColors = true
        mealPointBarView.mealWidget = true
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        /**
         * The dark array is chosen only when the stored value equals colorPrimaryNight, which is
         * also the default when nothing is stored; any other value selects the light array.
         */
        fodmapColors =
            when(prefs.getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight)){
                R.color.colorPrimaryNight -> requireContext().resources.getIntArray(R.array.compatibility_fodmaps)
                else -> requireContext().resources.getIntArray(R.array.compatibility_fodmaps_light)
            }

        /**
         * The meal counter scrolls horizontally.
         */
        val layoutManager = LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false)
        mealCountRV.layoutManager = layoutManager
        barData = BarData(totalDataSet)

        view.findViewById<ImageView>(R.id.widget_add_meals).setOnClickListener {
            AnalyticsLogger.logEvent("pressed_log_meal_card")
            val intent = Intent(mainActivity, MealLogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // Started from the activity with request code 1, so the result goes to MainActivity,
            // not to this fragment.
            mainActivity.startActivityForResult(intent, 1)
        }

        mealsTitle.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        /**
         * The title opens the meal log list after clearing the back stack and selecting tab 10.
         */
        mealsTitle.setOnClickListener{
            mainActivity.clearBackStack()
            mainActivity.selectTab(10)
            mainActivity.showFragment(
                LogListFragment.newInstance(
                    0, "Meal Chart"
                ),
                "BreathMealListFragment",
                true
            )
        }

        ivInfo.setOnClickListener { AppUtils.showDialog(mainActivity, (FeatureDialogFragment.Companion).newInstance(
            FeatureDialogFragment.FeatureVariation.POINTRING)) }

        /**
         * Order matters. The dropdown and chart are configured before refreshAll fills and redraws
         * them, and the reminder row reads foodLogs as it stands at this point.
         */
        setupBreakdownDropDown()
        setupChart()
        updateNextMealReminder()
        refreshAll()
        return view
    }

    private fun setFodmapPoints(fodmaparray: ArrayList<Float>) {
        // Switches the ring into breakdown mode with theme colors off, then adds seven arcs, one
        // per type total rounded to whole points. In simple mode the ring is left cleared with no
        // arcs.
        mealPointBarView.clearArcs()
        mealPointBarView.mealWidgetBreakdownView = true
        mealPointBarView.overrideColors = false
        mealPointBarView.mealWidget = true
        for(i in 0..6){
            if (!isSimpleMode) {
                val value = fodmaparray[i].roundToInt()
                mealPointBarView.addArc(ArcSegment(value, fodmapColors[i]))
            }
        }
        mealPointBarView.invalidate()
    }

    private fun updateMealWidget(){
        mealPointBarView.overrideColors = true
        // When leaving breakdown mode, it first animates to the picked bar's score or the total.
        // It then clears the arcs and animates to totalPoints.
        if(mealPointBarView.mealWidgetBreakdownView)
            mealPointBarView.animateMealArc(if(highlightedValue == 0) totalPoints else highlightedValue)
        mealPointBarView.mealWidgetBreakdownView = false
        mealPointBarView.clearArcs()
        mealPointBarView.mealWidget = true
        mealPointBarView.mealWidgetBreakdownView = false
        mealPointBarView.animateMealArc(totalPoints)
        mealPointBarView.updatePassedPoints(totalPoints)
        // Uses the first entry in the map's order; with no logs the time line is hidden rather
        // than cleared.
        val latestLog = foodLogs.values.firstOrNull()
        if(latestLog != null) {
            widgetMealTime.text = "at ${AppUtils.formatTime(latestLog.mealId)}"
        }else{
            widgetMealTime.visibility = View.GONE
        }
    }

    private fun setupChart() {
        val textColorOnSecondary = mainActivity.resources.getColor(R.color.textColorOnSecondary, null)
        val secondaryText = mainActivity.resources.getColor(R.color.textSecondary, null)
        val primaryText = mainActivity.resources.getColor(R.color.primaryGrey, null)

        // Draws rounded bars with 5 dp corners; updateLegendText later swaps in a renderer with 3
        // dp corners.
        val renderer = RoundedBarChartRenderer(mealChart, mealChart.animator, mealChart.viewPortHandler)
        renderer.setCornerRadius(AppUtils.dpToPx(mealChart.context, 5f))

        val mv = MarkerOffsetView(mainActivity, R.layout.meal_chart_marker)

        val xAxis = mealChart.xAxis
        // The x-axis runs in half-hour units, so 12 to 48 covers 06:00 to 24:00 until resetChart
        // moves the minimum.
        xAxis.setAxisMaximum(48f)
        xAxis.setAxisMinimum(12f)
        xAxis.setDrawGridLines(false)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextSize(12f)
        xAxis.setTextColor(textColorOnSecondary)
        xAxis.setAxisLineWidth(0.2f)
        xAxis.setGridColor(primaryText)
        xAxis.setAxisLineColor(secondaryText)
        xAxis.setValueFormatter(object : ValueFormatter() {

            override fun getAxisLabel(value: Float, axis: AxisBase): String {
                // Halves the slot and rounds: 24 gives 12, shown as "12:00", and 25 gives 12.5,
                // which rounds to 13 and shows as "13:00".
                val timeInt = Math.round(value / 2)
                return String.format("%02d:00", timeInt)
            }
        })

        val yAxis = mealChart.axisRight
        yAxis.setDrawLabels(true)
        yAxis.setAxisLineColor(secondaryText)
        yAxis.setGridColor(primaryText)
        yAxis.setAxisMinimum(0f)
        yAxis.setAxisMaximum(100f)
        yAxis.setTextSize(12f)
        yAxis.setTextColor(textColorOnSecondary)
        yAxis.setAxisLineWidth(0.2f)
        // Five forced labels over 0..100 land on 0, 25, 50, 75 and 100.
        yAxis.setLabelCount(5, true)
        yAxis.setValueFormatter(object : ValueFormatter() {

            override fun getFormattedValue(value: Float): String {
                // In simple mode only values that round to 0 and 100 get labels, Low and High.
                // Otherwise the remainder mod 25 is 0 on every forced label, so each one shows its
                // number.
                val testing = if (isSimpleMode) value.roundToInt() else value.toInt() % 25

                return when (testing) {
                    0 -> {
                        if (isSimpleMode) { "Low" } else { String.format("%.0f", value) }
                    }
                    100 -> {
                        if (isSimpleMode) { "High" } else { String.format("%.0f", value) }
                    }
                    else -> ""
                }
            }
        })

        // In MPAndroidChart data sets depend on the left axis by default, so this hidden axis sets
        // the bar scale; it is kept equal to the right axis.
        val leftAxis = mealChart.axisLeft
        leftAxis.setDrawLabels(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawGridLines(false)
        leftAxis.setAxisMaximum(100f)
        leftAxis.setAxisMinimum(0f)

        mealChart.setRenderer(renderer)
        mealChart.setPinchZoom(false)
        mealChart.setDrawBarShadow(false)
        mealChart.setScaleXEnabled(false)
        mealChart.setScaleYEnabled(false)
        mealChart.description = null
        mealChart.legend.setEnabled(false)
        // Dragging and scaling are off, so a tap only selects or clears a bar.
        mealChart.isDragEnabled = false
        mealChart.isHighlightPerTapEnabled = true
        mealChart.isAutoScaleMinMaxEnabled = false
        mealChart.isHighlightFullBarEnabled = true
        mealChart.marker = mv
        mealChart.setExtraBottomOffset(4f)
        mealChart.setExtraLeftOffset(20f)
        mealChart.setOnChartGestureListener(object : OnChartGestureListener {
            override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
            override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {}
            override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
            override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {}
            override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {}
            override fun onChartLongPressed(me: MotionEvent) {}
            override fun onChartDoubleTapped(me: MotionEvent) {}
            override fun onChartSingleTapped(me: MotionEvent) {
                // Only stores the tap position.
                setTouchX(me.x)
                setTouchY(me.y)
            }
        })
        mealChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onNothingSelected() {
                // With no logs, clearing a selection changes nothing.
                if (foodLogs.size == 0) return
                mealChart.invalidate()

                // Clearing the selection returns to the total view, resetting the dropdown text,
                // the chart data and the ring.
                highlightedValue = 0
                breakdownDD.text = "Total RDA"
                showBreakdownFor("Total RDA")
                updateMealWidget()
            }


            override fun onValueSelected(e: Entry, h: Highlight) {
                // e.x is the slot number, so every log whose key maps to that slot matches. With
                // several logs in one slot the loop redraws for each one, and the last one's
                // values stay.
                val index = e.x
                val breakdown = e.data
                foodLogs.forEach{ (i, mr) ->
                    if (toMealIndex(i).toFloat() == index) {
                        // Only breakdown entries carry a data array, so non-null data means the
                        // breakdown view is active.
                        if(breakdown != null) {
                            breakdown as FloatArray
                            mealPointBarView.mealWidgetBreakdownView = true
                            mealPointBarView.clearArcs()
                            mealPointBarView.overrideColors = false
                            mealPointBarView.mealWidget = true
                            for(i in 0..6){
                                if (!isSimpleMode) {
                                    // Data index 0 holds a score, so the type shares start at
                                    // index 1.
                                    val value = breakdown[i + 1].roundToInt()
                                    mealPointBarView.addArc(ArcSegment(value, fodmapColors[i]))
                                }
                            }
                            // Looks up the stored log for this meal id and user on each match, to
                            // show the time it was consumed.
                            val mealLog = MealDao().getMealLogByLoggedOn(mr.mealId, AppSettings.getUserId())
                            widgetMealTime.text = "at ${AppUtils.formatTime(mealLog.consumed_on)}"
                        }else{
                            mealPointBarView.overrideColors = true
                            mealPointBarView.mealWidgetBreakdownView = false
                            mealPointBarView.clearArcs()
                            mealPointBarView.mealWidget = true
                            // A tap in the total view shows this log's own rounded score, not the
                            // slot total.
                            highlightedValue = mr.fodmapAdjusted.roundToInt()
                            mealPointBarView.animateMealArc(highlightedValue)
                            mealPointBarView.updatePassedPoints(highlightedValue)
                            val mealLog = MealDao().getMealLogByLoggedOn(mr.mealId, AppSettings.getUserId())
                            widgetMealTime.text = "at ${AppUtils.formatTime(mealLog.consumed_on)}"
                        }
                    }
                }
            }
        })

        mealChart.invalidate()
    }

    private fun setupBreakdownDropDown() {
        val options = ArrayList<String>()
        // Simple mode labels the first option "Total". showBreakdownFor treats both "Total" and
        // "Total RDA" as total.
        options.add(if (isSimpleMode) "Total" else "Total RDA")
        options.add("Breakdown")
        breakdownDD.setOptions(options)
        breakdownDD.setFilterStyle(R.layout.item_drop_down2)
        // The callback passes the chosen text straight to showBreakdownFor.
        breakdownDD.setCallback { _, option ->
            showBreakdownFor(option)
        }
    }

    private fun updateNextMealReminder() {
        val adapter = ReminderAdapter(mainActivity, AppSettings.getUserId())
        val reminders = adapter.getRemindersForUser(AppSettings.getUserId())
        // Only breakfast, lunch and dinner reminders count; other types are ignored.
        reminders.forEach {
            when(it.type){
                NotificationType.BREAKFAST,
                NotificationType.LUNCH,
                NotificationType.DINNER -> {
                    remindMealsList.add(it)
                }
                else -> {}
            }
        }
        if(remindMealsList.size > 1) {
            remindMealsList.sortBy { it.time }
        }
        // The next reminder is the one at index foodLogs.size. With three reminders and one log,
        // the second earliest is shown; once the logs reach the reminder count, the row is hidden.
        if(remindMealsList.size != 0 && foodLogs.size <= remindMealsList.size-1) {
            nextMealLogImage.visibility = View.VISIBLE
            nextMealLog.text =
                AppUtils.formatMinutesOfDay(remindMealsList[foodLogs.size].time)
            // The counter shows as many places as there are reminders.
            mealCountAdapter.setCounts(remindMealsList.size, foodLogs.size)
        }else{
            nextMealLog.visibility = View.GONE
            nextMealLogImage.visibility = View.GONE
            // With no pending reminder the counter falls back to three places.
            mealCountAdapter.setCounts(3, foodLogs.size)
        }
    }

    /**
     * Groups logs into bars by 30-unit bucket. Logs in the same bucket add up into one bar, and a
     * bar is written out when a higher bucket starts and once more after the loop. This relies on
     * foodLogs iterating in ascending bucket order; a lower bucket after a higher one is merged
     * into the current bar. totalEntries and breakdownEntries are rebuilt on each call.
     */
    private fun computeFodmapTotals() {
        // Passed to each penalizedByType call.
        val fa = FoodSearchAdapter(false)
        totalEntries.clear()
        breakdownEntries.clear()
        // Zeroing here keeps the day totals from doubling across refreshes, since accumulateFodmap
        // only adds to them.
        for (i in fodmapArray.indices) fodmapArray[i] = 0f
        totalPoints = 0
        // An empty map returns after totalPoints and the entries are reset.
        if (foodLogs.size <= 0) return
        // Per-slot sums of each FODMAP type
        var mealShare1 = 0f
        var mealShare2 = 0f
        var mealShare3 = 0f
        var mealShare4 = 0f
        var mealShare6 = 0f
        var mealShare7 = 0f
        var mealShare8 = 0f
        // mealCount counts the logs in the current slot. currentMeal starts at 0, so the first log
        // in a slot above 0 triggers a reset with nothing to write.
        var mealCount = 0
        var currentMeal = 0
        var totalCombinedFodmaps = 0f
        foodLogs.forEach { (logId, mr) ->
            val mealIndex = toMealIndex(logId)
            val points = mr.fodmapAdjusted
            // Each log is rounded before it is added to the day total, while the bar sums below
            // keep their fractions.
            totalPoints += points.roundToInt()
            // Sets the fodmapShare fields for this log and adds to fodmapArray. The shares join
            // the slot sums only after any flush below.
            accumulateFodmap(mr, fa)
            // Taken before this log's shares are added, so when the slot changes, the share values
            // in these arrays are the finished sums of the slot being closed.
            val breakdown = floatArrayOf(mealShare1, mealShare2, mealShare3, mealShare4, mealShare6, mealShare7, mealShare8)
            val breakdownAdjusted = floatArrayOf(points, mealShare1, mealShare2, mealShare3, mealShare4, mealShare6, mealShare7, mealShare8)
            if (mealIndex > currentMeal) {
                if(mealCount > 0){
                    // Bars below 5 are drawn at 5 so low meals stay visible; a slot summing to 2.3
                    // is drawn as 5.
                    this.totalEntries.add(BarEntry(currentMeal.toFloat(), totalCombinedFodmaps.coerceAtLeast(5f)))
                    this.breakdownEntries.add(BarEntry(currentMeal.toFloat(), breakdown, breakdownAdjusted))
                }
                currentMeal = mealIndex
                mealShare1 = 0f
                mealShare2 = 0f
                mealShare3 = 0f
                mealShare4 = 0f
                mealShare6 = 0f
                mealShare7 = 0f
                mealShare8 = 0f
                mealCount = 0
                totalCombinedFodmaps = 0f
            }
            // Any single log over 100 records its rounded score, and a later log over 100 replaces
            // it.
            if(points > 100f){
                this.highlightedIndex = points.roundToInt()
            }
            totalCombinedFodmaps += mr.fodmapAdjusted
            mealCount++
            mealShare1 += fodmapShare1
            mealShare2 += fodmapShare2
            mealShare3 += fodmapShare3
            mealShare4 += fodmapShare4
            mealShare6 += fodmapShare6
            mealShare7 += fodmapShare7
            mealShare8 += fodmapShare8
        }
        // The last slot is never closed inside the loop, so it is written here, with its data
        // array starting with the slot total.
        val breakdown = floatArrayOf(mealShare1, mealShare2, mealShare3, mealShare4, mealShare6, mealShare7, mealShare8)
        if(mealCount > 0){
            this.totalEntries.add(BarEntry(currentMeal.toFloat(), totalCombinedFodmaps.coerceAtLeast(5f)))
            this.breakdownEntries.add(BarEntry(currentMeal.toFloat(), breakdown, floatArrayOf(totalCombinedFodmaps, mealShare1, mealShare2, mealShare3, mealShare4, mealShare6, mealShare7, mealShare8)))
        }
    }

    /**
     * For each of the seven types, asks the calculator for a weight and a penalized amount. The
     * amount becomes that type's share field and is added to fodmapArray at the type's position in
     * fodmapIndices.
     */
    fun accumulateFodmap(value: MealResult, fa: FoodSearchAdapter){
        fodmapIndices.forEachIndexed { i, fodindex ->
            val percent = fodmapCalculator.weightByType(value, fodindex)
            val amount = fodmapCalculator.penalizedByType(value, fa, fodindex)
            fodmapPercents[fodindex] = percent
            fodmapAmounts[fodindex] = amount
            when (fodindex) {
                1 -> {
                    this.fodmapShare1 = amount
                }
                2 -> {
                    this.fodmapShare2 = amount
                }
                3 -> {
                    this.fodmapShare3 = amount
                }
                4 -> {
                    this.fodmapShare4 = amount
                }
                6 -> {
                    this.fodmapShare6 = amount
                }
                7 -> {
                    this.fodmapShare7 = amount
                }
                8 -> {
                    this.fodmapShare8 = amount
                }
                else -> {
                }
            }

            // i is the position in fodmapIndices, not the type number, so type 6 adds into
            // fodmapArray[4].
            fodmapArray[i] = fodmapArray[i]  + fodmapAmounts[fodindex]
        }
    }

    /**
     * Buckets keys by 30 with truncation: 750 and 779 both give 25, and 780 gives 26.
     */
    private fun toMealIndex(logId: Float): Int {
        return (logId / 30).toInt()
    }

    /**
     * Both total labels show the total view; any other option shows the stacked view.
     */
    private fun showBreakdownFor(value: String) {
        if(value == "Total RDA" || value == "Total"){
            updateMealWidget()
            updateLegendText()
        }else{
            // Colors follow the order of the seven shares in each breakdown entry, from fructose
            // first to GOS last.
            val colorsBreakDownためmeal = ArrayList<Int>()
            colorsBreakDownためmeal.add(activity!!.resources.getColor(R.color.fructose, null))
            colorsBreakDownためmeal.add(activity!!.resources.getColor(R.color.lactose, null))
            colorsBreakDownためmeal.add(activity!!.resources.getColor(R.color.sorbitol, null))
            colorsBreakDownためmeal.add(activity!!.resources.getColor(R.color.inulin, null))
            colorsBreakDownためmeal.add(activity!!.resources.getColor(R.color.mannitol, null))
            colorsBreakDownためmeal.add(activity!!.resources.getColor(R.color.fos, null))
            colorsBreakDownためmeal.add(activity!!.resources.getColor(R.color.gos, null))
            val breakdown = BarDataSet(breakdownEntries, "")
            breakdown.setColors(colorsBreakDownためmeal)
            val sets: ArrayList<IBarDataSet> = arrayListOf(breakdown)
            // Built from the entries, so only types with a nonzero share in some bar get a label.
            buildBreakdownLegend(breakdownEntries)
            barData = BarData(sets)
            barData.setBarWidth(1.2f)
            barData.setDrawValues(false)
            mealChart.data = barData
            mealChart.notifyDataSetChanged()
            mealChart.invalidate()
            // In the breakdown view the ring shows the day's total per type.
            setFodmapPoints(fodmapArray)
        }
    }


    /**
     * Together with setTouchY, stores the last single-tap position on the chart.
     */
    fun setTouchX(x: Float) {
        touchX = x
    }

    fun setTouchY(y: Float) {
        touchY = y
    }


    private fun updateLegendText() {
        // The total view uses at most three legend slots, so the second row is hidden.
        additionalLegends.visibility = View.GONE

        //Text

        tvLegendPos1.text = "Normal"
        tvLegendPos2.text = "High"
        tvLegendPos3.text = "Very High"

        //Icon
        ivLegendPos1.setColorFilter(activity!!.resources.getColor(R.color.mealPrimary, null))
        ivLegendPos2.setColorFilter(activity!!.resources.getColor(R.color.resultMed, null))
        ivLegendPos3.setColorFilter(activity!!.resources.getColor(R.color.resultHigh, null))

        //DATASET

        val createDataSet = ProgressDataSet(totalEntries, "Home")
        createDataSet.setColors(
            listOf(
                activity!!.resources.getColor(R.color.mealPrimary, null),
                activity!!.resources.getColor(R.color.mealModerateResult, null),
                activity!!.resources.getColor(R.color.resultMed, null),
                activity!!.resources.getColor(R.color.resultHigh, null)
            )
        )
        barData = BarData(createDataSet)
        barData.setBarWidth(1.2f)
        barData.setDrawValues(false)

        updateLegendVisibility(totalEntries)

        // Raises both y-axes to the next multiple of 50 above the top score; 130 gives (2 + 1) ×
        // 50 = 150.
        if(highlightedIndex != -1){
            val max = ((highlightedIndex/50+1)*50).toFloat()
            val yAxis = mealChart.axisRight
            yAxis.setAxisMaximum(max)
            yAxis.setLabelCount(5, true)
            // With five forced labels over 0..150 the marks are 0, 37.5, 75, 112.5 and 150. toInt
            // gives 37 and 112, which are not multiples of 25, so only 0, 75 and 150 show.
            yAxis.setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return if (value.toInt() % 25 == 0) {
                        String.format("%.0f", value)
                    } else ""
                }

            })

            val leftYAxis = mealChart.axisLeft
            // Bars scale by the left axis, so it must match the right one.
            leftYAxis.setAxisMaximum(max)
        }
        mealChart.data = barData
        // A fresh renderer with 3 dp corners replaces the one from setupChart.
        val renderer = RoundedBarChartRenderer(mealChart, mealChart.animator, mealChart.viewPortHandler)
        renderer.setCornerRadius(AppUtils.dpToPx(mealChart.context, 3f))
        mealChart.setRenderer(renderer)

        mealChart.notifyDataSetChanged()
        mealChart.invalidate()
    }

    /**
     * Always shows Normal, and adds High and Very High only when the tallest bar passes 40 and 70;
     * e.g. a top bar of 55 shows Normal and High.
     */
    private fun updateLegendVisibility(totalEntries: ArrayList<BarEntry>) {
        //Handle the visibility

        tvLegendPos1.visibility = View.VISIBLE
        ivLegendPos1.visibility = View.VISIBLE

        tvLegendPos2.visibility = View.GONE
        ivLegendPos2.visibility = View.GONE
        tvLegendPos3.visibility = View.GONE
        ivLegendPos3.visibility = View.GONE

        // With no bars only Normal shows.
        if(totalEntries.size <= 0) return

        // Non-null because the list was checked non-empty.
        val maxFodmap = totalEntries.maxByOrNull { it.y }!!

        if(maxFodmap.y > 40){
            tvLegendPos2.visibility = View.VISIBLE
            ivLegendPos2.visibility = View.VISIBLE
        }

        if(maxFodmap.y > 70){
            tvLegendPos3.visibility = View.VISIBLE
            ivLegendPos3.visibility = View.VISIBLE
        }

    }

    /**
     * Places the labels of the types present in the stacked bars into seven slots, in rows of
     * three, three and one. Each row is fitted to the chart width minus three icon widths.
     */
    private fun buildBreakdownLegend(breakdownEntries: ArrayList<BarEntry>) {
        val viewList = listOf(
            tvLegendPos1,
            tvLegendPos2,
            tvLegendPos3,
            tvLegendPos4,
            tvLegendPos5,
            tvLegendPos6,
            tvLegendPos7,
        )
        val iconList = listOf(
            ivLegendPos1,
            ivLegendPos2,
            ivLegendPos3,
            ivLegendPos4,
            ivLegendPos5,
            ivLegendPos6,
            ivLegendPos7
        )

        viewList.forEach {it.visibility = View.GONE}
        iconList.forEach {it.visibility = View.GONE}

        // Read from the laid-out views, so the result depends on the chart and icon already having
        // widths.
        val iconWidth = ivLegendPos1.width * 3

        val rowWidth = mealChart.width.toFloat() - iconWidth
        var parentWidth = rowWidth

        //Get the list of available items
        val list = listOf(
            FodmapLegendLocation(
                Layout.getDesiredWidth("Fructose", tvLegendPos1.paint),
                "Fructose",
                false
            ),
            FodmapLegendLocation(
                Layout.getDesiredWidth("Lactose", tvLegendPos1.paint),
                "Lactose",
                false
            ),
            FodmapLegendLocation(
                Layout.getDesiredWidth("Sorbitol", tvLegendPos1.paint),
                "Sorbitol",
                false
            ),
            FodmapLegendLocation(
                Layout.getDesiredWidth("Inulin", tvLegendPos1.paint),
                "Inulin",
                false
            ),
            FodmapLegendLocation(
                Layout.getDesiredWidth("Mannitol", tvLegendPos1.paint),
                "Mannitol",
                false
            ),
            FodmapLegendLocation(
                Layout.getDesiredWidth("FOS", tvLegendPos1.paint),
                "FOS",
                false
            ),
            FodmapLegendLocation(
                Layout.getDesiredWidth("GOS", tvLegendPos1.paint),
                "GOS",
                false
            )
        )

        var finalList: MutableList<FodmapLegendLocation> = ArrayList()

        // yVals positions match list positions, so a share above 0 at index 2 adds Sorbitol;
        // distinct then drops repeats across bars.
        breakdownEntries.forEach {
            for(index in it.yVals.indices){
                if(it.yVals[index] > 0f){
                    finalList.add(list[index])
                }
            }
        }

        finalList = finalList.distinct().toMutableList()

        var count = 0

        // Each pass tries the unused labels in order. The loop ends when all labels are placed or
        // the seven slots run out.
        while (!finalList.all { it.used } && count < viewList.size){
            val filterList = finalList.filter { !it.used }
            for(item in filterList){
                if(count >= viewList.size) break
                // Slots 3 and 6 start a new row, so the second legend row is shown and the width
                // budget is reset.
                if(count == 3 || count == 6){
                    additionalLegends.visibility = View.VISIBLE
                    parentWidth = rowWidth
                }
                // A label that fits takes the slot and uses up its width; e.g. with 300 px and
                // labels of 120, 110 and 100, the first two leave 70 px.
                if(item.width < parentWidth) {
                    viewList[count].text = item.text
                    viewList[count].visibility = View.VISIBLE
                    iconList[count].visibility = View.VISIBLE
                    setLegendColor(count, item.text, iconList)

                    parentWidth -= item.width
                    item.used = true
                }else if(finalList.filter { !it.used }.size == 1){

                }else{
                    continue
                }
                count++
            }
            // When nothing was placed on this pass, the remaining labels move on to the next row.
            if(finalList.count { !it.used } == filterList.size){
                // Jumps to the start of the next row: 3, then 6, then past the end.
                count = if(count < 3) 3 else if(count < 6) 6 else viewList.size
            }
        }
    }


    /**
     * Maps a label to its type color without regard to case, with white for unknown text; index
     * picks which icon is tinted.
     */
    fun setLegendColor(index: Int, text: String, allImageViews: List<ImageView>){
        val color = when(text.lowercase(Locale.ROOT)){
            "inulin"  -> R.color.inulin
            "fructose" -> R.color.fructose
            "lactose" -> R.color.lactose
            "fos" -> R.color.fos
            "gos" -> R.color.gos
            "mannitol" -> R.color.mannitol
            "sorbitol" -> R.color.sorbitol
            else -> R.color.white
        }

        allImageViews[index].setColorFilter(activity!!.resources.getColor(color, null))
    }

    /**
     * Clears the chart and starts the x-axis at the given hour in half-hour units; hour 6 gives a
     * minimum of 12 and (24 − 6) / 5 + 1 = 4 labels.
     */
    private fun resetChart() {
        val xAxis = mealChart.xAxis
        xAxis.setAxisMinimum((mealStartHour * 60.0 / 30).toFloat())
        xAxis.setLabelCount((24 - mealStartHour) / 5 + 1, true)

        val sets = ArrayList<IBarDataSet>()
        mealChart.data = BarData(sets)
        mealChart.notifyDataSetChanged()
        mealChart.invalidate()
    }

    private fun refreshChartLayout() {
        // Totals are computed first because both the ring value and the legend use them.
        computeFodmapTotals()

        // If the ring is already laid out it animates now. Otherwise a one-shot listener removes
        // itself on the first layout and animates then.
        if(ViewCompat.isLaidOut(mealPointBarView) && !mealPointBarView.isLayoutRequested){
            mealPointBarView.mealWidget = true
            // A picked bar's score wins over the day total.
            mealPointBarView.animateMealArc(if(highlightedValue != 0) highlightedValue else totalPoints)
        }else{
            mealPointBarView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    mealPointBarView.mealWidget = true
                    mealPointBarView.animateMealArc(if(highlightedValue != 0) highlightedValue else totalPoints)
                }
            })
        }

        // The chart's legend and data are rebuilt the same way, either now or on the next layout.
        if(ViewCompat.isLaidOut(mealChart) && !mealChart.isLayoutRequested){
            updateLegendText()
        }else{
            mealChart.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    updateLegendText()
                }

            })
        }
    }

    /**
     * Clears the chart, recomputes and redraws, then sets the time text from the first log; the !!
     * holds because the map was checked non-empty.
     */
    private fun refreshAll() {
        resetChart()
        refreshChartLayout()
        if(foodLogs.isNotEmpty()){
            val mr = foodLogs.values.firstOrNull()!!
            widgetMealTime.text = "at ${AppUtils.formatTime(mr.mealId)}"
        }
    }

    /**
     * Keeps the caller's map itself, not a copy, so the caller's later changes show on the next
     * refresh. With refresh false nothing is redrawn.
     */
    fun setFoodLogs(hour: Int, foodLogs: LinkedHashMap<Float, MealResult>, refresh: Boolean){
        mealStartHour = hour
        this.foodLogs = foodLogs
        if(refresh){
            refreshAll()
        }
    }
}
