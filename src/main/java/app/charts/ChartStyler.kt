package app.charts

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import app.database.RoundedBarChartRenderer
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.DataTypes.FermentationScore
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import q5.a_2
import q5.i_2
import q5.j_2
import r5.m_2
import r5.o_2

class ChartStyler {

    private val intervalMinutes = 30
    private val dateFormatter: s5.e_2 = DateAxisFormatter()

    fun padEntries(entries: ArrayList<m_2>): ArrayList<m_2> {
        val first = entries[0]
        val last = entries[entries.size - 1]
        entries.add(0, m_2(first.f(), first.c()))
        entries.add(m_2(last.f(), last.c()))
        return entries
    }

    fun styleBreathChart(breathChart: LineChart, activity: Activity) {
        val colorTextOnSecondary = activity.resources.getColor(R.color.textColorOnSecondary)
        val colorPrimaryGrey = activity.resources.getColor(R.color.primaryGrey)
        val colorTextSecondary = activity.resources.getColor(R.color.textSecondary)
        breathChart.setPinchZoom(false)
        breathChart.setScaleXEnabled(false)
        breathChart.setScaleYEnabled(false)
        breathChart.setDescription(null)
        breathChart.getLegend().g(false)
        breathChart.setDragEnabled(true)
        breathChart.setHighlightPerDragEnabled(true)
        breathChart.setHighlightPerTapEnabled(true)
        val xAxis = breathChart.getXAxis()
        xAxis.H(48f)
        xAxis.I((6 * 60.0 / 30).toFloat())
        xAxis.O(7, true)
        xAxis.K(true)
        xAxis.V(i_2.a_2.BOTTOM)
        xAxis.i(12f)
        xAxis.h(colorTextOnSecondary)
        xAxis.G(0.2f)
        xAxis.M(colorPrimaryGrey)
        xAxis.F(colorTextSecondary)
        xAxis.R(IndexAxisFormatter())
        val leftAxis = breathChart.getAxisLeft()
        leftAxis.L(true)
        leftAxis.F(colorPrimaryGrey)
        leftAxis.M(colorPrimaryGrey)
        leftAxis.I(0f)
        leftAxis.H(100f)
        leftAxis.i(12f)
        leftAxis.h(colorTextOnSecondary)
        leftAxis.G(0.2f)
        leftAxis.O(3, true)
        com.prirovo.pressdemo.R(ScaledYAxisFormatter())
        val rightAxis = breathChart.getAxisRight()
        rightAxis.L(false)
        rightAxis.J(false)
        rightAxis.K(false)
        rightAxis.H(100f)
        rightAxis.I(0f)
        breathChart.invalidate()
    }


    fun styleTimeChart(
        breathChart: CombinedChart,
        maxMinutes: Int,
        startMillis: Long
    ) {
        breathChart.setPinchZoom(false)
        breathChart.setScaleXEnabled(false)
        breathChart.setScaleYEnabled(false)
        breathChart.setDescription(null)
        breathChart.getLegend().g(false)
        breathChart.setDragEnabled(true)
        breathChart.setHighlightPerDragEnabled(true)
        breathChart.setHighlightPerTapEnabled(true)
        val paddedMax = Math.max(maxMinutes.toDouble(), 180.0).toInt()
        val xAxis = breathChart.getXAxis()
        xAxis.V(i_2.a_2.BOTTOM)
        xAxis.K(false)
        xAxis.i(z5.i_2.e(4f))
        xAxis.h(Color.rgb(155, 155, 155))
        xAxis.I(-4f)
        xAxis.H((paddedMax + 4).toFloat())
        xAxis.R(TimeAxisFormatter(startMillis))
        val leftAxis = breathChart.getAxisLeft()
        leftAxis.M(Color.rgb(220, 220, 220))
        leftAxis.i(z5.i_2.e(4f))
        leftAxis.h(Color.rgb(155, 155, 155))
        leftAxis.I(0f)
        leftAxis.H(10.5f)
        leftAxis.O(3, true)
        com.prirovo.pressdemo.R(createStressFormatter())
        val rightAxis = breathChart.getAxisRight()
        rightAxis.L(false)
        rightAxis.K(false)
        breathChart.invalidate()
    }


    fun createLineDataSet(
        entries: List<m_2>,
        circleColor: Int,
        circleHoleColor: Int,
        lineColor: Int
    ): o_2 {
        val dataSet = o_2(entries, "")
        dataSet.O0(true)
        dataSet.N0(true)
        dataSet.r0(lineColor)
        dataSet.E0(0)
        dataSet.G0(2f)
        dataSet.M0(5f)
        dataSet.L0(2.5f)
        dataSet.K0(circleHoleColor)
        dataSet.J0(circleColor)
        dataSet.B(false)
        dataSet.A0(false)
        return dataSet
    }

    fun styleBarChart(
        barChart: BarChart,
        activity: Activity
    ) {
        barChart.setDoubleTapToZoomEnabled(false)
        barChart.getAxisRight().g(false)
        barChart.getXAxis().H(6.5f)
        barChart.getXAxis().I(-0.5f)
        barChart.getXAxis().V(i_2.a_2.BOTTOM)
        barChart.getXAxis().h(activity.resources.getColor(R.color.textColorOnSecondary))
        barChart.getXAxis().M(activity.resources.getColor(R.color.primaryGrey))
        barChart.getXAxis().F(activity.resources.getColor(R.color.textSecondary))
        barChart.getXAxis().J(false)
        barChart.getXAxis().R(getDateFormatter())
        barChart.setXAxisRenderer(
            MultiLineXAxisRenderer(
                barChart.getViewPortHandler(),
                barChart.getXAxis(), barChart.c(
                    j_2.a_2.LEFT
                )
            )
        )
        barChart.getAxisLeft().I(0f)
        barChart.getAxisLeft().H(10f)
        barChart.getAxisLeft().h(activity.resources.getColor(R.color.textColorOnSecondary))
        barChart.getAxisLeft().M(activity.resources.getColor(R.color.primaryGrey))
        barChart.getAxisLeft().F(activity.resources.getColor(R.color.textSecondary))
        barChart.getAxisLeft().N(1)
        barChart.getDescription().g(false)
        barChart.setExtraBottomOffset(20f)
        barChart.setExtraTopOffset(-20f)
        barChart.getLegend().H(
            q5.e_2.c_2.CIRCLE
        )
        barChart.getLegend().I(20f)
        barChart.setHighlightPerTapEnabled(false)
        barChart.setHighlightPerDragEnabled(false)
    }

    fun createColoredDataSet(
        entries: ArrayList<m_2>,
        color: Int,
        circleColor: Int,
        lineWidth: Float,
        context: androidx.fragment.app.e_2
    ): o_2 {
        val dataSet = o_2(entries, "")
        dataSet.N0(false)
        dataSet.O0(false)
        dataSet.D0(true)
        dataSet.N0(false)
        dataSet.r0(color)
        dataSet.G0(lineWidth)
        dataSet.F0(color)
        dataSet.E0(circleColor)
        dataSet.B(false)
        dataSet.A0(false)

        if (color == context.resources.getColor(R.color.breathHydrogen, null)) {
            dataSet.p0(context.resources.getColor(R.color.primaryColor))
            dataSet.G0(1F)
        }
        return dataSet
    }

    fun createSeriesDataSet(
        entries: ArrayList<m_2>,
        color: Int,
        setCircleToWhite: Boolean = false
    ): o_2 {
        val dataSet = o_2(entries, "")
        if (!setCircleToWhite) {
            dataSet.J0(color)
            dataSet.N0(true)
            dataSet.O0(true)
            dataSet.N0(false)
        } else {
            dataSet.N0(false)
            dataSet.O0(false)
            dataSet.N0(false)
        }
        dataSet.r0(color)
        dataSet.E0(0)
        dataSet.G0(2f)
        dataSet.B(false)
        dataSet.A0(false)
        return dataSet
    }

    fun createPlainDataSet(
        entries: ArrayList<m_2>,
        color: Int
    ): o_2 {
        val dataSet = o_2(entries, "")
        dataSet.N0(false)
        dataSet.O0(false)
        dataSet.N0(false)
        dataSet.r0(color)
        dataSet.E0(0)
        dataSet.G0(2f)
        dataSet.B(false)
        dataSet.A0(false)
        return dataSet
    }

    fun styleLineChart(
        lineChart: LineChart,
        activity: MainActivity
    ) {
        lineChart.setDoubleTapToZoomEnabled(false)
        lineChart.getDescription().g(false)
        lineChart.getLegend().H(
            q5.e_2.c_2.LINE
        )
        lineChart.getLegend().I(20f)
        lineChart.getAxisRight().g(false)
        lineChart.getXAxis().H(6.5f)
        lineChart.getXAxis().I(-0.5f)
        lineChart.getXAxis().V(i_2.a_2.BOTTOM)
        lineChart.getXAxis().h(activity.resources.getColor(R.color.textColorOnSecondary))
        lineChart.getXAxis().M(activity.resources.getColor(R.color.primaryGrey))
        lineChart.getXAxis().F(activity.resources.getColor(R.color.textSecondary))
        lineChart.getXAxis().J(false)
        lineChart.getXAxis().R(getDateFormatter())
        lineChart.setXAxisRenderer(
            MultiLineXAxisRenderer(
                lineChart.getViewPortHandler(),
                lineChart.getXAxis(), lineChart.c(
                    j_2.a_2.LEFT
                )
            )
        )
        lineChart.getAxisLeft().H(10f)
        lineChart.getAxisLeft().I(0f)
        lineChart.getAxisLeft().h(activity.resources.getColor(R.color.textColorOnSecondary))
        lineChart.getAxisLeft().M(activity.resources.getColor(R.color.primaryGrey))
        lineChart.getAxisLeft().F(activity.resources.getColor(R.color.textSecondary))
        lineChart.getAxisLeft().O(3, true)
        lineChart.setExtraBottomOffset(20f)
        lineChart.setHighlightPerTapEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
    }

    fun styleFodmapChart(fodmapChart: BarChart) {
        val renderer = RoundedBarChartRenderer(
            fodmapChart,
            fodmapChart.getAnimator(),
            fodmapChart.getViewPortHandler()
        )
        renderer.setCornerRadius(AppUtils.dpToPx(fodmapChart.getContext(), 10f).toFloat())
        fodmapChart.setRenderer(renderer)
        fodmapChart.setDoubleTapToZoomEnabled(false)
        fodmapChart.getAxisRight().g(false)
        fodmapChart.setPinchZoom(false)
        fodmapChart.setDrawBarShadow(false)
        fodmapChart.setScaleXEnabled(false)
        fodmapChart.setScaleYEnabled(false)
        fodmapChart.setDescription(null)
        fodmapChart.getLegend().g(false)
        fodmapChart.setDragEnabled(false)
        fodmapChart.setHighlightPerDragEnabled(false)
        fodmapChart.setMinOffset(4.0f)
        fodmapChart.v(4f, 5f, 5.5f, 10f)
        fodmapChart.setXAxisRenderer(
            MultiLineXAxisRenderer(
                fodmapChart.getViewPortHandler(),
                fodmapChart.getXAxis(), fodmapChart.c(j_2.a_2.LEFT)
            )
        )
        fodmapChart.setExtraBottomOffset(20f)
        fodmapChart.getLegend().H(q5.e_2.c_2.CIRCLE)
        fodmapChart.getLegend().I(20f)
        fodmapChart.setHighlightPerTapEnabled(false)
        fodmapChart.setHighlightPerDragEnabled(false)

        val xAxis = fodmapChart.getXAxis()
        xAxis.H((6.5f))
        xAxis.I(-0.5f)
        xAxis.K(false)
        xAxis.V(i_2.a_2.BOTTOM)
        xAxis.h(fodmapChart.resources.getColor(R.color.textSecondary, null))
        xAxis.J(false)
        xAxis.M(fodmapChart.resources.getColor(R.color.iconGrey, null))
        xAxis.R(getDateFormatter())

        val yAxis = fodmapChart.getAxisLeft()
        yAxis.I(0f)
        yAxis.H(200f)
        yAxis.h(fodmapChart.resources.getColor(R.color.textSecondary, null))
        yAxis.M(fodmapChart.resources.getColor(R.color.iconGrey, null))
        yAxis.O(5, true)
        yAxis.R(MealScaleFormatter())
    }

    fun minuteToSlot(minutes: Float): Int {
        return (minutes / 30f).toInt()
    }

    fun buildAverageEntries(averages: Map<Int, Double>): List<m_2> {
        val groups = ArrayList<ArrayList<m_2>>()
        groups.add(ArrayList())
        for ((slot, value) in averages) {
            val minutes = BreathAnalytics.findSlot(slot) ?: continue
            val xValue = minutes * 60 / 30f
            groups[groups.size - 1].add(
                m_2(
                    xValue,
                    Math.max(value, 0.1.toDouble()).toFloat()
                )
            )
        }
        return groups.flatten().sortedWith(BreathEntryComparator())
    }

    fun buildFermentationData(fScores: LinkedHashMap<Float, FermentationScore>): ChartDataSets {
        val breathGroups = ArrayList<ArrayList<m_2>>()
        val hGroups = ArrayList<ArrayList<m_2>>()
        val cGroups = ArrayList<ArrayList<m_2>>()

        breathGroups.add(ArrayList())
        hGroups.add(ArrayList())
        cGroups.add(ArrayList())

        var sumBreath = 0f
        var sumH = 0f
        var sumC = 0f
        var groupCount = 0
        var currentSlot = 0
        var totalScore = 0f

        for ((minute, score) in fScores) {
            val slot = minuteToSlot(minute)
            if (slot > currentSlot) {
                if (groupCount > 0) {
                    breathGroups[breathGroups.size - 1].add(
                        m_2(
                            currentSlot.toFloat(),
                            Math.max(sumBreath / groupCount.toFloat(), 0.1f)
                        )
                    )
                    hGroups[hGroups.size - 1].add(
                        m_2(
                            currentSlot.toFloat(),
                            Math.max(sumH / groupCount.toFloat(), 0.1f)
                        )
                    )
                    cGroups[cGroups.size - 1].add(
                        m_2(
                            currentSlot.toFloat(),
                            Math.max(
                                sumC / groupCount.toFloat(),
                                0.1f
                            )
                        )
                    )
                }
                // a jump of more than 11 slots starts a new segment
                val gap = slot - currentSlot - 11
                currentSlot = slot
                if (gap > 0) {
                    breathGroups.add(ArrayList())
                    hGroups.add(ArrayList())
                    cGroups.add(ArrayList())
                }
                sumBreath = 0f
                sumH = 0f
                sumC = 0f
                groupCount = 0
            }
            sumBreath += score.fermentation_score / 10f
            sumH += score.fermentation_score_h2 / 10f
            sumC += score.fermentation_score_ch4 / 10f
            totalScore += sumC

            groupCount++
        }
        if (groupCount > 0) {
            breathGroups[breathGroups.size - 1].add(
                m_2(
                    currentSlot.toFloat(),
                    Math.max(sumBreath / groupCount.toFloat(), 0.1f)
                )
            )
            hGroups[hGroups.size - 1].add(
                m_2(
                    currentSlot.toFloat(),
                    Math.max(sumH / groupCount.toFloat(), 0.1f)
                )
            )
            cGroups[cGroups.size - 1].add(
                m_2(
                    currentSlot.toFloat(),
                    Math.max(sumC / groupCount.toFloat(), 0.1f)
                )
            )
        }

        return ChartDataSets(breathGroups, hGroups, cGroups, totalScore)
    }


    fun buildTimedAverages(): List<m_2> {
        val entries = ArrayList<ArrayList<m_2>>()
        entries.add(ArrayList())
        for (slot in 0 until 8) {
            val minutes = BreathAnalytics.findSlot(slot) ?: continue
            val xValue = minutes * 60 / 30f
            val yValue = scaleForIndex(slot)
            entries[entries.size - 1].add(m_2(xValue, yValue))
        }
        return entries.flatten().sortedWith(EntryXComparator())
    }

    private fun scaleForIndex(index: Int): Float {
        return when (index) {
            4 -> 5f
            5, 7 -> 10f
            6, 8 -> 20f
            9 -> 40f
            10 -> 60f
            11 -> 80f
            12 -> 83f
            else -> 0f
        }
    }


    fun getDateFormatter(): s5.e_2 {
        return dateFormatter
    }

    fun createStressFormatter(): s5.e_2 {
        return StressYAxisFormatter()
    }


    class ChartDataSets(
        val breathLists: ArrayList<ArrayList<m_2>>,
        val hydrogenLists: ArrayList<ArrayList<m_2>>,
        val methaneLists: ArrayList<ArrayList<m_2>>,
        val totalScore: Float
    )

    enum class FodmapType {
        TOTAL,
        FRUCTOSE,
        LACTOSE,
        SORBITOL,
        INULIN,
        MANNITOL,
        FOS,
        GOS
    }


    class MultiLineXAxisRenderer(
        viewPortHandler: z5.j_2,
        xAxis: i_2,
        transformer: z5.g_2
    ) : y5.o_2(viewPortHandler, xAxis, transformer) {
        // draws the label's first and second line one below the other
        override fun f(
            canvas: Canvas,
            formattedLabel: String,
            x: Float,
            y: Float,
            anchor: z5.e_2,
            angleDegrees: Float
        ) {
            val lines = formattedLabel.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            z5.i_2.g(
                canvas,
                lines[0],
                x,
                y,
                e,
                anchor,
                angleDegrees
            )
            z5.i_2.g(
                canvas,
                lines[1],
                x,
                y + e.getTextSize(),
                e,
                anchor,
                angleDegrees
            )
        }
    }

    class TimeAxisFormatter(private val startTime: Long) : s5.e_2() {
        override fun a(f: Float, axis: a_2): String {
            val millis = startTime + f.toLong() * 60 * 1000
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = millis
            val sdf = SimpleDateFormat("", Locale.getDefault())
            return sdf.format(calendar.time)
        }
    }

    class DateAxisFormatter : s5.e_2() {
        override fun a(f: Float, axis: a_2): String {
            val time = gh.b_2.i0().f0(6 - f.toInt())
            val prefix: CharSequence = "" + time.Q("") + ""
            val dayName: CharSequence = "" + time.Q("MMM d") + ""
            val s = prefix.toString() + dayName.toString()
            return zf.h_2.f(s)
        }
    }

    class IndexAxisFormatter : s5.e_2() {
        override fun a(f: Float, axis: a_2): String {
            val day = sf.b_2.c(f / 2)
            return String.format("", day)
        }
    }

    class DayAxisFormatter : s5.e_2() {
        override fun a(f: Float, axis: a_2): String {
            val hour = Math.round(f / 2)
            return if (hour in setOf(6, 12, 18, 24)) {
                String.format("", hour)
            } else {
                ""
            }
        }
    }

    class ScaledYAxisFormatter : s5.e_2() {
        override fun d(f1: Float): String {
            val value = f1.toInt()
            return when (value) {
                0 -> "0"
                50 -> "5"
                100 -> "10"
                else -> ""
            }
        }
    }

    class BreathYAxisFormatter : s5.e_2() {
        override fun d(f: Float): String {
            return when (f.toInt()) {
                0 -> "0"
                100 -> "10"
                else -> ""
            }
        }
    }

    class MealYAxisFormatter : s5.e_2() {
        override fun d(f: Float): String {
            return when (f.toInt()) {
                0 -> if (AppUtils.useQualitativeLabels()) "" else "0"
                200 -> if (AppUtils.useQualitativeLabels()) "High" else "200"
                else -> ""
            }
        }
    }

    class MealScaleFormatter : s5.e_2() {
        override fun d(f1: Float): String {
            val value = f1.toInt()
            return when (value) {
                0 -> "0"
                200 -> "200"
                else -> ""
            }
        }
    }

    class PoopAxisFormatter : s5.e_2() {
        override fun a(f: Float, axis: a_2): String {
            return (d2.a_2.a(arrayOf<String>()) as Array<String>)[f.toInt()]
        }
    }

    class StressYAxisFormatter : s5.e_2() {
        override fun d(f: Float): String {
            return when (f.toInt()) {
                0 -> "0"
                10 -> "10"
                else -> ""
            }
        }
    }

    class BreathEntryComparator : Comparator<m_2> {
        override fun compare(
            left: m_2,
            right: m_2
        ): Int {
            return compareValues(left.f(), right.f())
        }
    }

    class EntryXComparator : Comparator<m_2> {
        override fun compare(
            left: m_2,
            right: m_2
        ): Int {
            return compareValues(left.f(), right.f())
        }
    }

    fun applyChartOffsets(lineChart: LineChart, chartType: String) {
        lineChart.setDoubleTapToZoomEnabled(false)
        lineChart.setExtraBottomOffset(20f)
        lineChart.setHighlightPerTapEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
        lineChart.getDescription().g(false)
        lineChart.getLegend().g(false)
        lineChart.getAxisRight().g(false)

        when (chartType) {
            "Symptom Chart" -> lineChart.setExtraTopOffset(25f)
            "Poop Chart" -> {
                lineChart.getLegend().H(
                    q5.e_2.c_2.LINE
                )
                lineChart.getLegend().I(20f)
            }
        }
    }

    fun styleYAxisForChart(yAxis: j_2, chartType: String, activity: MainActivity) {
        yAxis.h(activity.getResources().getColor(R.color.textColorOnSecondary))
        yAxis.M(activity.getResources().getColor(R.color.primaryGrey))
        yAxis.F(activity.getResources().getColor(R.color.textSecondary))
        yAxis.I(0f)
        yAxis.i(13f)
        yAxis.O(3, true)
        when (chartType) {
            "Meal Chart" -> {
                yAxis.H(200f)
                yAxis.R(MealYAxisFormatter())
            }

            "Poop Chart" -> {
                yAxis.H(7f)
                yAxis.I(1f)
                yAxis.R(PoopAxisFormatter())
            }

            "Breath Chart" -> {
                yAxis.H(100f)
                yAxis.R(BreathYAxisFormatter())
            }

            "Symptom Chart" -> {
                yAxis.H(10f)
                yAxis.R(createStressFormatter())
            }

            "Stress Chart" -> {
                yAxis.H(10f)
                yAxis.O(3, true)
                yAxis.R(createStressFormatter())
            }
        }
    }

    fun styleTimeAxis(xAxis: i_2, startHour: Int, activity: MainActivity) {
        xAxis.H((24 * 60.0 / intervalMinutes).toFloat())
        xAxis.I((startHour * 60.0 / intervalMinutes).toFloat())
        xAxis.O((24 - startHour) / 3 + 1, true)
        xAxis.K(false)
        xAxis.V(i_2.a_2.BOTTOM)
        xAxis.h(activity.getResources().getColor(R.color.textColorOnSecondary))
        xAxis.M(activity.getResources().getColor(R.color.primaryGrey))
        xAxis.F(activity.getResources().getColor(R.color.textSecondary))
        xAxis.i(13f)
        xAxis.R(DayAxisFormatter())
    }
}
