/*
 * Draws a line chart with one averaged f_score per entry of the breath data map. Each point sits
 * at the entry's index, and the labels count back in days to today. The host must call
 * setBreathData before the view is created, because onViewCreated sizes the x axis from the map
 * and then builds the chart data from it. Tapping the info text sends the last map key to the
 * listener set through setViewBreathClickListener.
 */
package app.renvatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.prirovo.pressdemo.DataTypes.Test
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.github.mikephil.charting.charts.CombinedChart

import app.charts.ChartStyler

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import kotlin.math.max

class BreathFragment : Fragment() {
    /**
     * Gets the key of the last map entry when the info text is tapped.
     */
    interface ViewBreathClickListener {
        fun onViewBreath(time: Long)
    }

    /**
     * Starts empty until setBreathData replaces it. Plotting uses only the iteration order, with
     * each entry becoming one x position; the keys are only passed to the listener.
     */
    private var breathData: Map<Long, List<Test>> = mutableMapOf()
    lateinit var activity: MainActivity
    private lateinit var view: View
    private lateinit var breathChart: CombinedChart
    private var chartData = CombinedData()
    private lateinit var breathLineData: ArrayList<ILineDataSet>
    private lateinit var onViewBreathClickListener: ViewBreathClickListener
    private var yAxisFormatter: ValueFormatter = BreathLabelFormatter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The cast throws if any other activity hosts the fragment; buildBreathLineData reads its
        // colors through this field.
        activity = getActivity() as MainActivity

        view = inflater.inflate(R.layout.item_reset_breath_widget, container, false)
        breathChart = view.findViewById(R.id.breathChart)
        return view
    }


    /**
     * setupChart runs first, so the axes, bounded by the current map size, are in place before
     * updateChart attaches the data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupChart()
        updateChart()

        // hide the missing breath data notice
        view.findViewById<TextView>(R.id.widget_breath_missing).visibility = View.GONE

        // keys.last() throws on an empty map, so a tap here needs non-empty breath data.
        view.findViewById<TextView>(R.id.widget_breath_missing_info)
            .setOnClickListener { notifyViewBreathClick(breathData.keys.last()) }

        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Only stores the map and never redraws, so call it before the view is created.
     */
    fun setBreathData(data: Map<Long, List<Test>>) {
        this.breathData = data
    }

    private fun buildBreathLineData(): ArrayList<ILineDataSet> {
        val sets: ArrayList<ILineDataSet> = ArrayList()

        val breath: ArrayList<Entry> = ArrayList()
        // idx is the entry's position, not its key, so x runs from 0 to size-1 in map order.
        breathData.onEachIndexed { idx, item ->
            // keep one test per creation time
            val dailyTestsMap = item.value.associateBy { it.test_created_on }
            val dailyTests = dailyTestsMap.values
            // A day with no tests adds no point, so the line joins its neighbours across that x.
            if (dailyTests.size != 0) {
                // calculate daily average f-score
                var sum = 0f
                dailyTests.forEach {
                    sum += it.f_score
                }
                val dailyF = sum / dailyTests.size.toFloat()
                // Continuing the example, (40+60)/2 = 50. The average is floored at 1, so 0.4
                // plots as 1. BarEntry is an Entry, so it fits in the line set.
                breath.add(BarEntry(idx.toFloat(), max(1.0, dailyF.toDouble()).toFloat()))
            }
        }


        val f_scores = LineDataSet(breath, "")
        f_scores.setDrawCircleHole(false)
        f_scores.setDrawCircles(true)
        f_scores.setDrawFilled(true)

        f_scores.setCircleColor(activity.resources.getColor(R.color.breathHydrogen, null))
        f_scores.setColor(activity.resources.getColor(R.color.breathHydrogen, null))

        // The fill is drawn but fully transparent.
        f_scores.setFillAlpha(0)

        f_scores.setLineWidth(1.5f)
        f_scores.setCircleRadius(6f)
        f_scores.setDrawValues(false)
        f_scores.setDrawHighlightIndicators(false)
        sets.add(f_scores)

        return sets
    }

    private fun updateChart() {
        breathLineData = buildBreathLineData()

        val history = LineData(breathLineData)
        // A fresh CombinedData replaces the old one; notifyDataSetChanged recomputes the bounds
        // and invalidate redraws.
        chartData = CombinedData()
        chartData.setData(history)

        breathChart.data = chartData
        breathChart.notifyDataSetChanged()
        breathChart.invalidate()
    }

    private fun setupChart() {

        breathChart.apply {
            setDoubleTapToZoomEnabled(false)
            axisRight.setEnabled(false)
            setPinchZoom(false)
            setDrawBarShadow(false)

            isScaleXEnabled = false
            isScaleYEnabled = false

            description = null
            legend.setEnabled(false)

            isDragEnabled = false
            isHighlightPerDragEnabled = false
            setMinOffset(4f)
            setExtraOffsets(
                4f,
                5f,
                5.5f,
                10f
            )

            // Only line data is ever set, so the bar layer draws nothing.
            drawOrder = arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE)


            val viewPortHandler = getViewPortHandler()
            val xAxis = getXAxis()
            val leftTranformer = getTransformer(YAxis.AxisDependency.LEFT)
            setXAxisRenderer(
                ChartStyler.MultiLineXAxisRenderer(
                    viewPortHandler,
                    xAxis,
                    leftTranformer
                )
            )

            setExtraBottomOffset(20f)
            legend.setForm(Legend.LegendForm.CIRCLE)
            legend.setFormSize(20f)

            isHighlightPerTapEnabled = false
            isHighlightPerDragEnabled = false


            // Adds half a unit of padding on each side of points 0 to size-1; for example, 7
            // entries give -0.5 to 7.5.
            xAxis.setAxisMaximum(breathData.size.toFloat() + 0.5f)
            xAxis.setAxisMinimum(-0.5f)

            xAxis.setDrawGridLines(false)
            xAxis.setDrawAxisLine(false)

            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)

            xAxis.setTextColor(resources.getColor(R.color.textColorOnSecondary, null))
            xAxis.setGridColor(resources.getColor(R.color.primaryGrey, null))
            xAxis.setAxisLineColor(resources.getColor(R.color.textSecondary, null))


            xAxis.setValueFormatter(object : ValueFormatter() {
                override fun getAxisLabel(value: Float, axis: AxisBase): String {
                    // The last index maps to today: with 7 entries, value 0 is six days ago and 6
                    // is today. The labels assume one entry per consecutive day. The two lines,
                    // weekday and month-day, are laid out by the multi-line renderer.
                    val date = org.joda.time.DateTime.now().minusDays(breathData.size - 1 - value.toInt())
                    return """
                         ${date.toString("E")}
                         ${date.toString("MMM d")}
                         """.trimIndent()
                }
            })

            val yAxis: YAxis = axisLeft
            yAxis.setAxisMinimum(0.0f)
            yAxis.setAxisMaximum(100.0f)
            yAxis.setValueFormatter(yAxisFormatter)
            yAxis.setTextColor(resources.getColor(R.color.textColorOnSecondary, null))
            yAxis.setGridColor(resources.getColor(R.color.primaryGrey, null))
            yAxis.setAxisLineColor(resources.getColor(R.color.textSecondary, null))
            // Forcing 3 labels on 0..100 puts them at 0, 50 and 100, which BreathLabelFormatter
            // turns into "0", a blank and "10".
            yAxis.setLabelCount(3, true)

        }

    }

    private fun notifyViewBreathClick(time: Long) {
        // Throws if setViewBreathClickListener was never called, because the listener is lateinit.
        onViewBreathClickListener.onViewBreath(time)
    }


    fun setViewBreathClickListener(viewBreathClickListener: ViewBreathClickListener) {
        this.onViewBreathClickListener = viewBreathClickListener
    }


}
