package app.renvatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.Test
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.github.mikephil.charting.charts.CombinedChart

import app.charts.ChartStyler

import r5.c_2
import r5.k_2
import r5.m_2
import r5.n_2
import r5.o_2

import q5.e_2
import q5.j_2

import kotlin.math.max

class BreathFragment : Fragment() {
    interface ViewBreathClickListener {
        fun onViewBreath(time: Long)
    }

    private var breathData: Map<Long, List<Test>> = mutableMapOf()
    lateinit var activity: MainActivity
    private lateinit var view: View
    private lateinit var breathChart: CombinedChart
    private var chartData = k_2()
    private lateinit var breathLineData: ArrayList<v5.e_2>
    private lateinit var onViewBreathClickListener: ViewBreathClickListener
    private var yAxisFormatter: s5.e_2 = BreathLabelFormatter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        activity = getActivity() as MainActivity

        view = inflater.inflate(R.layout.item_reset_breath_widget, container, false)
        breathChart = view.findViewById(R.id.breathChart)
        return view
    }


    /**
     * Breath data must be set before the view is created, since the chart range and points are
     * built from it here and never rebuilt afterwards.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AppSettings.initialize()
        setupChart()
        updateChart()

        // hide the missing breath data notice
        view.findViewById<TextView>(R.id.widget_breath_missing).visibility = View.GONE

        view.findViewById<TextView>(R.id.widget_breath_missing_info)
            .setOnClickListener { notifyViewBreathClick(breathData.keys.last()) }

        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Only stores the map; the chart is not redrawn, so call this before the view is created.
     */
    fun setBreathData(data: Map<Long, List<Test>>) {
        this.breathData = data
    }

    private fun buildBreathLineData(): ArrayList<v5.e_2> {
        val sets: ArrayList<v5.e_2> = ArrayList()

        val breath: ArrayList<m_2> = ArrayList()
        // Each map entry becomes one x position by its iteration order, so index 0 is the first
        // key in the map.
        breathData.onEachIndexed { idx, item ->
            // keep one test per creation time
            val dailyTestsMap = item.value.associateBy { it.test_created_on }
            val dailyTests = dailyTestsMap.values
            if (dailyTests.size != 0) {
                // calculate daily average f-score
                var f = 0f
                dailyTests.forEach {
                    f += it.f_score
                }
                val dailyF = f / dailyTests.size.toFloat()
                // Averages below 1 are raised to 1, e.g. scores 0 and 1 average 0.5 and plot as 1.
                breath.add(c_2(idx, max(1.0, dailyF.toDouble()).toFloat()))
            }
        }


        val f_scores = o_2(breath, "")
        f_scores.N0(false)
        f_scores.O0(true)
        f_scores.D0(true)

        f_scores.J0(activity.resources.getColor(R.color.breathHydrogen, null))
        f_scores.p0(activity.resources.getColor(R.color.breathHydrogen, null))

        f_scores.E0(0)

        f_scores.G0(1.5f)
        f_scores.M0(6f)
        f_scores.B(false)
        f_scores.A0(false)
        sets.add(f_scores)

        return sets
    }

    private fun updateChart() {
        breathLineData = buildBreathLineData()

        val history = n_2(breathLineData)
        chartData = k_2()
        chartData.F(history)

        breathChart.data = chartData
        breathChart.u()
        breathChart.invalidate()
    }

    private fun setupChart() {

        breathChart.apply {
            setDoubleTapToZoomEnabled(false)
            axisRight.g(false)
            setPinchZoom(false)
            setDrawBarShadow(false)

            isScaleXEnabled = false
            isScaleYEnabled = false

            description = null
            legend.g(false)

            isDragEnabled = false
            isHighlightPerDragEnabled = false
            setMinOffset(4f)
            v(
                4f,
                5f,
                5.5f,
                10f
            )

            drawOrder = arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE)


            val viewPortHandler = getViewPortHandler()
            val xAxis = getXAxis()
            val leftTranformer = c(j_2.a_2.LEFT)
            setXAxisRenderer(
                ChartStyler.MultiLineXAxisRenderer(
                    viewPortHandler,
                    xAxis,
                    leftTranformer
                )
            )

            setExtraBottomOffset(20f)
            legend.H(e_2.c_2.CIRCLE)
            legend.I(20f)

            isHighlightPerTapEnabled = false
            isHighlightPerDragEnabled = false


            val xAxis1 = xAxis
            // The x range runs from -0.5 to size + 0.5, leaving half a slot of padding around the
            // points; with 7 days it spans -0.5 to 7.5.
            xAxis1.H(breathData.size.toFloat() + 0.5f)
            xAxis1.I(-0.5f)

            xAxis1.K(false)
            xAxis1.J(false)

            xAxis1.V(q5.i_2.a_2.BOTTOM)

            xAxis1.h(resources.getColor(R.color.textColorOnSecondary, null))
            xAxis1.M(resources.getColor(R.color.primaryGrey, null))
            xAxis1.F(resources.getColor(R.color.textSecondary, null))


            xAxis1.R(object : s5.e_2() {
                override fun a(value: Float, axis: q5.a_2): String {
                    // Labels count backwards from today, so the last index is today and index 0 is
                    // size - 1 days ago; this assumes one entry per consecutive day ending today.
                    val date = gh.b_2.i0().f0(breathData.size - 1 - value.toInt())
                    return """
                         ${date.Q("E")}
                         ${date.Q("MMM d")}
                         """.trimIndent()
                }
            })

            val yAxis: j_2 = axisLeft
            // The y range is fixed at 0 to 100 with three labels, which BreathLabelFormatter maps
            // to 0, blank and 10.
            yAxis.I(0.0f)
            yAxis.H(100.0f)
            com.prirovo.pressdemo.R(yAxisFormatter)
            yAxis.h(resources.getColor(R.color.textColorOnSecondary, null))
            yAxis.M(resources.getColor(R.color.primaryGrey, null))
            yAxis.F(resources.getColor(R.color.textSecondary, null))
            yAxis.O(3, true)

        }

    }

    private fun notifyViewBreathClick(time: Long) {
        // Throws if no listener was set through setViewBreathClickListener.
        onViewBreathClickListener.onViewBreath(time)
    }


    fun setViewBreathClickListener(viewBreathClickListener: ViewBreathClickListener) {
        this.onViewBreathClickListener = viewBreathClickListener
    }


}
