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
import com.prirovo.pressdemo.DataTypes.MealLog
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.github.mikephil.charting.charts.BarChart
import java.util.ArrayList
import java.util.LinkedHashMap

class MealChartFragment : Fragment()
{
    lateinit var mainActivity: MainActivity

    private lateinit var rootView: View
    private lateinit var mealBarChart: BarChart
    private lateinit var mealBarData: r5.a_2

    private lateinit var viewMealClickListener: OnViewMealClickListener

    private var mealsByDay: Map<Long, List<MealLog>> = LinkedHashMap()

    private class AxisLabelFormatter : s5.e_2() {
        // Only the 0, 100 and 200 gridlines get text. Every other value gets an empty label.
        override fun d(value: Float): String {
            return when (value.toInt()) {
                0 -> "0"
                100 -> "100"
                200 -> "200"
                else -> ""
            }
        }
    }

    private fun buildBarData(): r5.a_2 {
        val entries: MutableList<r5.c_2> = mutableListOf()
        val calculator = FodmapCalculator()
        var i = 0
        // Bars are indexed 0, 1, 2… in mealsByDay iteration order, not by timestamp. The x axis
        // formatter below relies on that position.
        for ((_, meals) in mealsByDay) {
            // Each log's logged_on time is turned into a calculator meal using the app's time zone
            // offset, and the day's bar is their average score.
            val meals = meals.map {
                calculator.loadMeal(it.logged_on, AppSettings.getTimeZoneOffset())
            }
            val avgScore = calculator.averageScore(meals)
            entries.add(r5.c_2(i++, avgScore))
        }

        val dataSet = ProgressDataSet(entries, "Meals")
        // The colours are passed in this order to the data set. mealPrimary appears twice.
        val colors = ArrayList<Int>()
        colors.add(mainActivity.resources.getColor(R.color.mealPrimary, null))
        colors.add(mainActivity.resources.getColor(R.color.mealPrimary, null))
        colors.add(mainActivity.resources.getColor(R.color.resultMed, null))
        colors.add(mainActivity.resources.getColor(R.color.resultHigh, null))
        dataSet.q0(colors)
        dataSet.B(false)
        val chartData = r5.a_2(dataSet)
        chartData.x(0.3f)

        return chartData
    }

    private fun refreshChart() {
        mealBarData = buildBarData()
        mealBarChart.setData(mealBarData)
        mealBarChart.u()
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
            AppSettings.dpToPx(chart.context,  6f)
        )
        val targetLineLeftPadding = AppSettings.dpToPx(mainActivity, 5F)
        val targetLineBottomPadding = AppSettings.dpToPx(mainActivity, 3F)
        val targetHighLine = q5.g_2(100f, "Target")
        targetHighLine.r(Color.WHITE)
        targetHighLine.s(1f)
        targetHighLine.h(Color.WHITE)
        targetHighLine.i(12f)
        targetHighLine.j(targetLineLeftPadding, targetLineBottomPadding, 0f)
        chart.setRenderer(barChartRenderer)
        chart.setDoubleTapToZoomEnabled(false)
        chart.axisRight.g(false)
        chart.setPinchZoom(false)
        chart.setDrawBarShadow(false)
        chart.setScaleXEnabled(false)
        chart.setScaleYEnabled(false)
        chart.setDescription(null)
        chart.legend.g(false)
        chart.setDragEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        chart.setMinOffset(4f)

        chart.v(4f, 5f, 5.5f, 10f)
        val yAxis = chart.axisLeft
        val xAxis = chart.xAxis
        val yLeft = chart.c(q5.j_2.a_2.LEFT)
        chart.setXAxisRenderer(
            ChartStyler.MultiLineXAxisRenderer(
                chart.viewPortHandler,
                xAxis,
                yLeft
            )
        )
        chart.setExtraBottomOffset(20f)
        chart.legend.H(q5.e_2.c_2.CIRCLE)
        chart.legend.I(20f)
        chart.setHighlightPerTapEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        val xAxisLabel = chart.xAxis
        // The x range runs from -0.5 to size+0.5, so bars at integer positions 0…size-1 get half a
        // slot of margin on the left.
        xAxisLabel.H(mealsByDay.size + 0.5f)
        xAxisLabel.I(-0.5f)
        xAxisLabel.K(false)
        xAxisLabel.V(q5.i_2.a_2.BOTTOM)
        xAxisLabel.J(false)
        xAxisLabel.h(chart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxisLabel.M(chart.resources.getColor(R.color.primaryGrey, null))
        xAxisLabel.F(chart.resources.getColor(R.color.textSecondary, null))
        com.prirovo.pressdemo.R(object : s5.e_2() {
            // label each bar with its date, counted back from today
            override fun a(value: Float, axis: q5.a_2): String {
                // Labels count back from today rather than reading the map keys: the last index is
                // today and index 0 is size-1 days ago. For example, with 7 days, index 4 is
                // labelled two days before today.
                val length = mealsByDay.size
                val index = value.toInt()

                val now = gh.b_2.i0()
                val date = now.f0((length - 1) - index)
                // This gives a two-line label, weekday over month and day, which the multi-line x
                // axis renderer and the extra bottom offset make room for.
                return """
                         ${date.Q("E")}
                         ${date.Q("MMM d")}
                         """.trimIndent()
            }
        })
        yAxis.j(targetHighLine)
        // The y axis is fixed at 0–200 with five forced labels. The target line sits at 100.
        yAxis.I(0f)
        yAxis.H(200f)
        yAxis.h(chart.resources.getColor(R.color.textColorOnSecondary, null))
        yAxis.M(chart.resources.getColor(R.color.primaryGrey, null))
        yAxis.F(chart.resources.getColor(R.color.textSecondary, null))
        yAxis.O(5, true)
        com.prirovo.pressdemo.R(AxisLabelFormatter())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This assumes the host activity is MainActivity. Other hosts fail the cast.
        mainActivity = activity as MainActivity
        rootView = inflater.inflate(R.layout.item_reset_meal_widget, container, false)
        mealBarChart = rootView.findViewById(R.id.mealChart)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AppSettings.trackScreenView()

        setupChart()
        refreshChart()

        view.findViewById<TextView>(R.id.widget_meal_missing).visibility = View.GONE
        view.findViewById<TextView>(R.id.widget_meal_missing_btn).setOnClickListener {
            onMissingMealClicked(it)
        }

        super.onViewCreated(view, savedInstanceState)
    }

    private fun notifyViewMeal(date: Long) {
        viewMealClickListener.onViewMeal(date)
    }

    interface OnViewMealClickListener {
        fun onViewMeal(date: Long)
    }

    public fun setMealsByDay(data: Map<Long, List<MealLog>>) {
        mealsByDay = data
    }

    public fun setViewMealClickListener(listener: OnViewMealClickListener) {
        this.viewMealClickListener = listener
    }
    private fun onMissingMealClicked(view: View) {

        // This throws NoSuchElementException when mealsByDay is empty. It also needs
        // setViewMealClickListener to have been called first, or the lateinit listener throws.
        val date = mealsByDay.keys.first()
        notifyViewMeal(date)
    }

}
