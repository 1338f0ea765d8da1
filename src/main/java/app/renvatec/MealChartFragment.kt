/*
 * Draws a bar chart with one bar per day of meal logs, each bar the average score that
 * FodmapCalculator gives for that day's meals, on a fixed 0–200 scale with a dashed target line at
 * 100. Callers must set the day map with setMealsByDay and the listener with
 * setViewMealClickListener before the view is created. onViewCreated runs setupChart, which sizes
 * the x axis from the map, and then refreshChart, which builds the bars from the same map. The
 * missing-meal button reports the first day through the listener.
 */
package app.renvatec

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.charts.ChartStyler
import app.charts.FodmapCalculator
import app.database.RoundedBarChartRenderer
import app.fragments.ProgressDataSet
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.DataTypes.MealLog
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.ArrayList
import java.util.LinkedHashMap

class MealChartFragment : Fragment()
{
    /**
     * Set in onCreateView; buildBarData and setupChart read colors and dp sizes from it, so both
     * must run after that.
     */
    lateinit var mainActivity: MainActivity

    private lateinit var rootView: View
    private lateinit var mealBarChart: BarChart
    private lateinit var mealBarData: BarData

    private lateinit var viewMealClickListener: OnViewMealClickListener

    private var mealsByDay: Map<Long, List<MealLog>> = LinkedHashMap()

    /**
     * With setLabelCount(5, true) on a 0–200 axis, labels fall at 0, 50, 100, 150 and 200, and
     * only 0, 100 and 200 get text; the rest stay blank.
     */
    private class AxisLabelFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return when (value.toInt()) {
                0 -> "0"
                100 -> "100"
                200 -> "200"
                else -> ""
            }
        }
    }

    /**
     * Bars follow the map's iteration order: the i-th day gets x = i, so with four days the bars
     * sit at x = 0, 1, 2 and 3.
     */
    private fun buildBarData(): BarData {
        val entries: MutableList<BarEntry> = mutableListOf()
        val calculator = FodmapCalculator()
        var i = 0
        for ((_, meals) in mealsByDay) {
            // Each meal is loaded again through the calculator by its logged_on value and the
            // current user id, then averaged into one bar height per day.
            val meals = meals.map {
                calculator.loadMeal(it.logged_on, AppSettings.getUserId())
            }
            val avgScore = calculator.averageTotal(meals)
            entries.add(BarEntry((i++).toFloat(), avgScore))
        }

        val dataSet = ProgressDataSet(entries, "Meals")
        val colors = ArrayList<Int>()
        colors.add(mainActivity.resources.getColor(R.color.mealPrimary, null))
        colors.add(mainActivity.resources.getColor(R.color.mealPrimary, null))
        colors.add(mainActivity.resources.getColor(R.color.resultMed, null))
        colors.add(mainActivity.resources.getColor(R.color.resultHigh, null))
        dataSet.setColors(colors)
        dataSet.setDrawValues(false)
        val chartData = BarData(dataSet)
        // Width is in x units, and bars are one unit apart, so each bar fills 30% of its slot.
        chartData.setBarWidth(0.3f)

        return chartData
    }

    /**
     * notifyDataSetChanged makes the chart recompute its ranges from the new data, and invalidate
     * makes it redraw.
     */
    private fun refreshChart() {
        mealBarData = buildBarData()
        mealBarChart.setData(mealBarData)
        mealBarChart.notifyDataSetChanged()
        mealBarChart.invalidate()
    }

    private fun setupChart() {
        val chart: BarChart = mealBarChart
        val barChartRenderer = RoundedBarChartRenderer(
            chart,
            chart.animator,
            chart.viewPortHandler
        )
        barChartRenderer.setCornerRadius(
            AppUtils.dpToPx(chart.context,  6f)
        )
        val targetLineLeftPadding = AppUtils.dpToPx(mainActivity, 5F)
        val targetLineBottomPadding = AppUtils.dpToPx(mainActivity, 3F)
        val targetHighLine = LimitLine(100f, "Target")
        targetHighLine.setLineColor(Color.WHITE)
        targetHighLine.setLineWidth(1f)
        targetHighLine.setTextColor(Color.WHITE)
        targetHighLine.setTextSize(12f)
        // The two dp values serve as the dash length (5dp) and the gap (3dp), with no phase
        // offset.
        targetHighLine.enableDashedLine(targetLineLeftPadding.toFloat(), targetLineBottomPadding.toFloat(), 0f)
        chart.setRenderer(barChartRenderer)
        chart.setDoubleTapToZoomEnabled(false)
        chart.axisRight.setEnabled(false)
        chart.setPinchZoom(false)
        chart.setDrawBarShadow(false)
        chart.setScaleXEnabled(false)
        chart.setScaleYEnabled(false)
        chart.setDescription(null)
        chart.legend.setEnabled(false)
        chart.setDragEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        chart.setMinOffset(4f)

        chart.setExtraOffsets(4f, 5f, 5.5f, 10f)
        val yAxis = chart.axisLeft
        val xAxis = chart.xAxis
        val yLeft = chart.getTransformer(YAxis.AxisDependency.LEFT)
        chart.setXAxisRenderer(
            ChartStyler.MultiLineXAxisRenderer(
                chart.viewPortHandler,
                xAxis,
                yLeft
            )
        )
        chart.setExtraBottomOffset(20f)
        chart.legend.setForm(Legend.LegendForm.CIRCLE)
        chart.legend.setFormSize(20f)
        chart.setHighlightPerTapEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        val xAxisLabel = chart.xAxis
        // The range runs from -0.5 to size + 0.5; for five days that is -0.5 to 5.5, so the bars
        // at 0–4 get a half-unit margin on the left and 1.5 units on the right.
        xAxisLabel.setAxisMaximum(mealsByDay.size + 0.5f)
        xAxisLabel.setAxisMinimum(-0.5f)
        xAxisLabel.setDrawGridLines(false)
        xAxisLabel.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxisLabel.setDrawAxisLine(false)
        xAxisLabel.setTextColor(chart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxisLabel.setGridColor(chart.resources.getColor(R.color.primaryGrey, null))
        xAxisLabel.setAxisLineColor(chart.resources.getColor(R.color.textSecondary, null))
        xAxisLabel.setValueFormatter(object : ValueFormatter() {
            // label each bar with its date, counted back from today
            override fun getAxisLabel(value: Float, axis: AxisBase): String {
                // Labels come from today's date, not from the map keys; the last index is taken as
                // today. With five days, index 0 gives today minus 4 days and index 4 gives today.
                val length = mealsByDay.size
                val index = value.toInt()

                val now = org.joda.time.DateTime.now()
                val date = now.minusDays((length - 1) - index)
                // trimIndent strips the shared indent, leaving two lines: the day name, then month
                // and day.
                return """
                         ${date.toString("E")}
                         ${date.toString("MMM d")}
                         """.trimIndent()
            }
        })
        yAxis.addLimitLine(targetHighLine)
        yAxis.setAxisMinimum(0f)
        // The y range is fixed at 0–200, so averages above 200 are drawn past the top of the axis.
        yAxis.setAxisMaximum(200f)
        yAxis.setTextColor(chart.resources.getColor(R.color.textColorOnSecondary, null))
        yAxis.setGridColor(chart.resources.getColor(R.color.primaryGrey, null))
        yAxis.setAxisLineColor(chart.resources.getColor(R.color.textSecondary, null))
        yAxis.setLabelCount(5, true)
        yAxis.setValueFormatter(AxisLabelFormatter())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = activity as MainActivity
        rootView = inflater.inflate(R.layout.item_reset_meal_widget, container, false)
        mealBarChart = rootView.findViewById(R.id.mealChart)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AppUtils.logScreenView("MealChartFragment")

        setupChart()
        refreshChart()

        // The missing-meal text is hidden, but the button still gets its click handler.
        view.findViewById<TextView>(R.id.widget_meal_missing).visibility = View.GONE
        view.findViewById<TextView>(R.id.widget_meal_missing_btn).setOnClickListener {
            onMissingMealClicked(it)
        }

        super.onViewCreated(view, savedInstanceState)
    }

    private fun notifyViewMeal(date: Long) {
        // Throws UninitializedPropertyAccessException if setViewMealClickListener was never
        // called.
        viewMealClickListener.onViewMeal(date)
    }

    interface OnViewMealClickListener {
        fun onViewMeal(date: Long)
    }

    public fun setMealsByDay(data: Map<Long, List<MealLog>>) {
        // Only stores the map; the chart shows it only when setupChart and refreshChart next run,
        // which onViewCreated does.
        mealsByDay = data
    }

    public fun setViewMealClickListener(listener: OnViewMealClickListener) {
        this.viewMealClickListener = listener
    }
    private fun onMissingMealClicked(view: View) {

        // Takes the first key in the map's iteration order; an empty map throws
        // NoSuchElementException.
        val date = mealsByDay.keys.first()
        notifyViewMeal(date)
    }

}
