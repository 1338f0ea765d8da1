/*
 * Configures MPAndroidChart line, bar and combined charts, builds their data sets, and turns
 * breath fermentation scores into plotted entries. Styling methods set fixed axis ranges and
 * forced label counts, and the nested formatters label only chosen ticks, so a range and its
 * formatter must change together. On the time charts x is counted in 30-minute slots; the weekly
 * bar and line charts use day indexes 0..6. `MultiLineXAxisRenderer` draws the two-line labels
 * from `DateAxisFormatter`. The only shared state is the one `DateAxisFormatter` instance returned
 * by `getDateFormatter`.
 */
package app.charts

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import app.database.RoundedBarChartRenderer
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.FermentationScore
import com.prirovo.pressdemo.DataTypes.Symptom
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.roundToInt

class ChartStyler {

    /**
     * Width of one x slot in minutes; `styleTimeAxis` divides hours times 60 by it, so hour 6
     * becomes x = 12.
     */
    private val intervalMinutes = 30
    /**
     * Created once and handed to every chart that asks for it, so those charts share one formatter
     * object.
     */
    private val dateFormatter: ValueFormatter = DateAxisFormatter()

    /**
     * Mutates the list it is given and returns that same list. The list must not be empty, or
     * `entries[0]` throws. Example: [a, b] becomes [a', a, b, b'], where a' and b' are new entries
     * with the same x and y as a and b.
     */
    fun padEntries(entries: ArrayList<Entry>): ArrayList<Entry> {
        val first = entries[0]
        val last = entries[entries.size - 1]
        entries.add(0, Entry(first.x, first.y))
        entries.add(Entry(last.x, last.y))
        return entries
    }

    /**
     * Gives the breath line chart a fixed, non-zoomable window that can still be dragged and
     * highlighted by tap or drag.
     */
    fun styleBreathChart(breathChart: LineChart, activity: Activity) {
        val colorTextOnSecondary = activity.resources.getColor(R.color.textColorOnSecondary)
        val colorPrimaryGrey = activity.resources.getColor(R.color.primaryGrey)
        val colorTextSecondary = activity.resources.getColor(R.color.textSecondary)
        breathChart.setPinchZoom(false)
        breathChart.setScaleXEnabled(false)
        breathChart.setScaleYEnabled(false)
        breathChart.setDescription(null)
        breathChart.getLegend().setEnabled(false)
        breathChart.setDragEnabled(true)
        breathChart.setHighlightPerDragEnabled(true)
        breathChart.setHighlightPerTapEnabled(true)
        val xAxis = breathChart.getXAxis()
        // The x range is in 30-minute slots: min 6*60/30 = 12 (hour 6) and max 48 (hour 24). Seven
        // forced labels fall every 6 slots, at 12, 18, …, 48.
        xAxis.setAxisMaximum(48f)
        xAxis.setAxisMinimum((6 * 60.0 / 30).toFloat())
        xAxis.setLabelCount(7, true)
        xAxis.setDrawGridLines(true)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextSize(12f)
        xAxis.setTextColor(colorTextOnSecondary)
        xAxis.setAxisLineWidth(0.2f)
        xAxis.setGridColor(colorPrimaryGrey)
        xAxis.setAxisLineColor(colorTextSecondary)
        // `IndexAxisFormatter` halves the slot value, turning these positions into hours 6, 9, …,
        // 24.
        xAxis.setValueFormatter(IndexAxisFormatter())
        val leftAxis = breathChart.getAxisLeft()
        leftAxis.setDrawLabels(true)
        leftAxis.setAxisLineColor(colorPrimaryGrey)
        leftAxis.setGridColor(colorPrimaryGrey)
        leftAxis.setAxisMinimum(0f)
        leftAxis.setAxisMaximum(100f)
        leftAxis.setTextSize(12f)
        leftAxis.setTextColor(colorTextOnSecondary)
        leftAxis.setAxisLineWidth(0.2f)
        // Three forced labels on 0..100 land at 0, 50 and 100, which `ScaledYAxisFormatter` shows
        // as 0, 5 and 10.
        leftAxis.setLabelCount(3, true)
        leftAxis.setValueFormatter(ScaledYAxisFormatter())
        val rightAxis = breathChart.getAxisRight()
        rightAxis.setDrawLabels(false)
        rightAxis.setDrawAxisLine(false)
        rightAxis.setDrawGridLines(false)
        // The hidden right axis gets the same 0..100 range as the left axis, so data bound to
        // either axis scales the same way.
        rightAxis.setAxisMaximum(100f)
        rightAxis.setAxisMinimum(0f)
        breathChart.invalidate()
    }


    /**
     * X values are minutes from `startMillis`. The axis spans at least 180 minutes and adds 4
     * minutes of margin on each side. For example, `maxMinutes` = 90 gives an axis of -4..184, and
     * 240 gives -4..244.
     */
    fun styleTimeChart(
        breathChart: CombinedChart,
        maxMinutes: Int,
        startMillis: Long
    ) {
        breathChart.setPinchZoom(false)
        breathChart.setScaleXEnabled(false)
        breathChart.setScaleYEnabled(false)
        breathChart.setDescription(null)
        breathChart.getLegend().setEnabled(false)
        breathChart.setDragEnabled(true)
        breathChart.setHighlightPerDragEnabled(true)
        breathChart.setHighlightPerTapEnabled(true)
        val paddedMax = Math.max(maxMinutes.toDouble(), 180.0).toInt()
        val xAxis = breathChart.getXAxis()
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawGridLines(false)
        xAxis.setTextSize(Utils.convertDpToPixel(4f))
        xAxis.setTextColor(Color.rgb(155, 155, 155))
        xAxis.setAxisMinimum(-4f)
        xAxis.setAxisMaximum((paddedMax + 4).toFloat())
        xAxis.setValueFormatter(TimeAxisFormatter(startMillis))
        val leftAxis = breathChart.getAxisLeft()
        leftAxis.setGridColor(Color.rgb(220, 220, 220))
        leftAxis.setTextSize(Utils.convertDpToPixel(4f))
        leftAxis.setTextColor(Color.rgb(155, 155, 155))
        leftAxis.setAxisMinimum(0f)
        // With 3 forced labels the ticks are 0, 5.25 and 10.5. `StressYAxisFormatter` truncates
        // them to 0, 5 and 10, so only the ends get text.
        leftAxis.setAxisMaximum(10.5f)
        leftAxis.setLabelCount(3, true)
        leftAxis.setValueFormatter(createStressFormatter())
        val rightAxis = breathChart.getAxisRight()
        rightAxis.setDrawLabels(false)
        rightAxis.setDrawGridLines(false)
        breathChart.invalidate()
    }


    /**
     * Line with hollow-centred circles and no fill or value text. The hole colour and ring colour
     * come from separate arguments.
     */
    fun createLineDataSet(
        entries: List<Entry>,
        circleColor: Int,
        circleHoleColor: Int,
        lineColor: Int
    ): LineDataSet {
        val dataSet = LineDataSet(entries, "")
        dataSet.setDrawCircles(true)
        dataSet.setDrawCircleHole(true)
        dataSet.setColors(lineColor)
        dataSet.setFillAlpha(0)
        dataSet.setLineWidth(2f)
        dataSet.setCircleRadius(5f)
        dataSet.setCircleHoleRadius(2.5f)
        dataSet.setCircleHoleColor(circleHoleColor)
        dataSet.setCircleColor(circleColor)
        dataSet.setDrawValues(false)
        dataSet.setDrawHighlightIndicators(false)
        return dataSet
    }

    /**
     * Sets up a seven-day bar chart: x runs from -0.5 to 6.5, so bars at indexes 0..6 sit centred
     * with half a slot of margin.
     */
    fun styleBarChart(
        barChart: BarChart,
        activity: Activity
    ) {
        barChart.setDoubleTapToZoomEnabled(false)
        barChart.getAxisRight().setEnabled(false)
        barChart.getXAxis().setAxisMaximum(6.5f)
        barChart.getXAxis().setAxisMinimum(-0.5f)
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM)
        barChart.getXAxis().setTextColor(activity.resources.getColor(R.color.textColorOnSecondary))
        barChart.getXAxis().setGridColor(activity.resources.getColor(R.color.primaryGrey))
        barChart.getXAxis().setAxisLineColor(activity.resources.getColor(R.color.textSecondary))
        barChart.getXAxis().setDrawAxisLine(false)
        // The shared date formatter returns "weekday\nmonth day". The multi-line renderer set
        // below draws that second line, and the extra bottom offset leaves room for it under the
        // axis.
        barChart.getXAxis().setValueFormatter(getDateFormatter())
        barChart.setXAxisRenderer(
            MultiLineXAxisRenderer(
                barChart.getViewPortHandler(),
                barChart.getXAxis(), barChart.getTransformer(
                    YAxis.AxisDependency.LEFT
                )
            )
        )
        barChart.getAxisLeft().setAxisMinimum(0f)
        barChart.getAxisLeft().setAxisMaximum(10f)
        barChart.getAxisLeft().setTextColor(activity.resources.getColor(R.color.textColorOnSecondary))
        barChart.getAxisLeft().setGridColor(activity.resources.getColor(R.color.primaryGrey))
        barChart.getAxisLeft().setAxisLineColor(activity.resources.getColor(R.color.textSecondary))
        // A label count of 1 is not forced, so the library picks the tick positions inside 0..10.
        barChart.getAxisLeft().setLabelCount(1)
        barChart.getDescription().setEnabled(false)
        barChart.setExtraBottomOffset(20f)
        barChart.setExtraTopOffset(-20f)
        barChart.getLegend().setForm(
            Legend.LegendForm.CIRCLE
        )
        barChart.getLegend().setFormSize(20f)
        barChart.setHighlightPerTapEnabled(false)
        barChart.setHighlightPerDragEnabled(false)
    }

    /**
     * Filled line with no circles. The value passed as `circleColor` becomes the fill alpha, not a
     * colour.
     */
    fun createColoredDataSet(
        entries: ArrayList<Entry>,
        color: Int,
        circleColor: Int,
        lineWidth: Float,
        context: androidx.fragment.app.FragmentActivity
    ): LineDataSet {
        val dataSet = LineDataSet(entries, "")
        dataSet.setDrawCircleHole(false)
        dataSet.setDrawCircles(false)
        dataSet.setDrawFilled(true)
        dataSet.setDrawCircleHole(false)
        dataSet.setColors(color)
        dataSet.setLineWidth(lineWidth)
        dataSet.setFillColor(color)
        dataSet.setFillAlpha(circleColor)
        dataSet.setDrawValues(false)
        dataSet.setDrawHighlightIndicators(false)

        // When the series colour equals the `breathHydrogen` resource, the line is redrawn in
        // `primaryColor` at width 1. The fill keeps the original colour, because `setFillColor`
        // ran before this override.
        if (color == context.resources.getColor(R.color.breathHydrogen, null)) {
            dataSet.setColor(context.resources.getColor(R.color.primaryColor))
            dataSet.setLineWidth(1F)
        }
        return dataSet
    }

    /**
     * If `setCircleToWhite` is true, no circles are drawn at all. If it is false, circles use the
     * series colour and are solid, because the later `setDrawCircleHole(false)` overrides the
     * earlier true.
     */
    fun createSeriesDataSet(
        entries: ArrayList<Entry>,
        color: Int,
        setCircleToWhite: Boolean = false
    ): LineDataSet {
        val dataSet = LineDataSet(entries, "")
        if (!setCircleToWhite) {
            dataSet.setCircleColor(color)
            dataSet.setDrawCircleHole(true)
            dataSet.setDrawCircles(true)
            dataSet.setDrawCircleHole(false)
        } else {
            dataSet.setDrawCircleHole(false)
            dataSet.setDrawCircles(false)
            dataSet.setDrawCircleHole(false)
        }
        dataSet.setColors(color)
        dataSet.setFillAlpha(0)
        dataSet.setLineWidth(2f)
        dataSet.setDrawValues(false)
        dataSet.setDrawHighlightIndicators(false)
        return dataSet
    }

    /**
     * Bare 2px line in one colour: no circles, fill, values or highlight lines.
     */
    fun createPlainDataSet(
        entries: ArrayList<Entry>,
        color: Int
    ): LineDataSet {
        val dataSet = LineDataSet(entries, "")
        dataSet.setDrawCircleHole(false)
        dataSet.setDrawCircles(false)
        dataSet.setDrawCircleHole(false)
        dataSet.setColors(color)
        dataSet.setFillAlpha(0)
        dataSet.setLineWidth(2f)
        dataSet.setDrawValues(false)
        dataSet.setDrawHighlightIndicators(false)
        return dataSet
    }

    /**
     * Same seven-day x layout and two-line date labels as `styleBarChart`. Its left axis is 0..10
     * with 3 forced labels, at 0, 5 and 10.
     */
    fun styleLineChart(
        lineChart: LineChart,
        activity: MainActivity
    ) {
        lineChart.setDoubleTapToZoomEnabled(false)
        lineChart.getDescription().setEnabled(false)
        lineChart.getLegend().setForm(
            Legend.LegendForm.LINE
        )
        lineChart.getLegend().setFormSize(20f)
        lineChart.getAxisRight().setEnabled(false)
        lineChart.getXAxis().setAxisMaximum(6.5f)
        lineChart.getXAxis().setAxisMinimum(-0.5f)
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM)
        lineChart.getXAxis().setTextColor(activity.resources.getColor(R.color.textColorOnSecondary))
        lineChart.getXAxis().setGridColor(activity.resources.getColor(R.color.primaryGrey))
        lineChart.getXAxis().setAxisLineColor(activity.resources.getColor(R.color.textSecondary))
        lineChart.getXAxis().setDrawAxisLine(false)
        lineChart.getXAxis().setValueFormatter(getDateFormatter())
        lineChart.setXAxisRenderer(
            MultiLineXAxisRenderer(
                lineChart.getViewPortHandler(),
                lineChart.getXAxis(), lineChart.getTransformer(
                    YAxis.AxisDependency.LEFT
                )
            )
        )
        lineChart.getAxisLeft().setAxisMaximum(10f)
        lineChart.getAxisLeft().setAxisMinimum(0f)
        lineChart.getAxisLeft().setTextColor(activity.resources.getColor(R.color.textColorOnSecondary))
        lineChart.getAxisLeft().setGridColor(activity.resources.getColor(R.color.primaryGrey))
        lineChart.getAxisLeft().setAxisLineColor(activity.resources.getColor(R.color.textSecondary))
        lineChart.getAxisLeft().setLabelCount(3, true)
        lineChart.setExtraBottomOffset(20f)
        lineChart.setHighlightPerTapEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
    }

    /**
     * Swaps in `RoundedBarChartRenderer` before the other settings so its bars get a 10dp corner
     * radius, converted to pixels for this chart's context.
     */
    fun styleFodmapChart(fodmapChart: BarChart) {
        val renderer = RoundedBarChartRenderer(
            fodmapChart,
            fodmapChart.getAnimator(),
            fodmapChart.getViewPortHandler()
        )
        renderer.setCornerRadius(AppUtils.dpToPx(fodmapChart.getContext(), 10f).toFloat())
        fodmapChart.setRenderer(renderer)
        fodmapChart.setDoubleTapToZoomEnabled(false)
        fodmapChart.getAxisRight().setEnabled(false)
        fodmapChart.setPinchZoom(false)
        fodmapChart.setDrawBarShadow(false)
        fodmapChart.setScaleXEnabled(false)
        fodmapChart.setScaleYEnabled(false)
        fodmapChart.setDescription(null)
        fodmapChart.getLegend().setEnabled(false)
        fodmapChart.setDragEnabled(false)
        fodmapChart.setHighlightPerDragEnabled(false)
        fodmapChart.setMinOffset(4.0f)
        // The bottom value 10 set here is replaced by the `setExtraBottomOffset(20f)` below,
        // because the later call wins.
        fodmapChart.setExtraOffsets(4f, 5f, 5.5f, 10f)
        fodmapChart.setXAxisRenderer(
            MultiLineXAxisRenderer(
                fodmapChart.getViewPortHandler(),
                fodmapChart.getXAxis(), fodmapChart.getTransformer(YAxis.AxisDependency.LEFT)
            )
        )
        fodmapChart.setExtraBottomOffset(20f)
        fodmapChart.getLegend().setForm(Legend.LegendForm.CIRCLE)
        fodmapChart.getLegend().setFormSize(20f)
        fodmapChart.setHighlightPerTapEnabled(false)
        fodmapChart.setHighlightPerDragEnabled(false)

        val xAxis = fodmapChart.getXAxis()
        xAxis.setAxisMaximum((6.5f))
        xAxis.setAxisMinimum(-0.5f)
        xAxis.setDrawGridLines(false)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(fodmapChart.resources.getColor(R.color.textSecondary, null))
        xAxis.setDrawAxisLine(false)
        xAxis.setGridColor(fodmapChart.resources.getColor(R.color.iconGrey, null))
        xAxis.setValueFormatter(getDateFormatter())

        val yAxis = fodmapChart.getAxisLeft()
        yAxis.setAxisMinimum(0f)
        // Five forced labels on 0..200 sit at 0, 50, 100, 150 and 200. `MealScaleFormatter` writes
        // text only at 0 and 200.
        yAxis.setAxisMaximum(200f)
        yAxis.setTextColor(fodmapChart.resources.getColor(R.color.textSecondary, null))
        yAxis.setGridColor(fodmapChart.resources.getColor(R.color.iconGrey, null))
        yAxis.setLabelCount(5, true)
        yAxis.setValueFormatter(MealScaleFormatter())
    }

    /**
     * Truncates toward zero: 75 minutes gives slot 2, 29.9 gives slot 0, and -10 also gives slot
     * 0.
     */
    fun minuteToSlot(minutes: Float): Int {
        return (minutes / 30f).toInt()
    }

    /**
     * Only one group is ever created, so the result is one flat list. Slots whose start hour is
     * null are skipped. X is the start hour doubled (for example 6 gives 360/30 = 12), matching
     * the 30-minute x scale of `styleBreathChart`.
     */
    fun buildAverageEntries(averages: Map<Int, Double>): List<Entry> {
        val groups = ArrayList<ArrayList<Entry>>()
        groups.add(ArrayList())
        for ((slot, value) in averages) {
            val minutes = BreathAnalytics.getTimeslotStartHour(slot) ?: continue
            val xValue = minutes * 60 / 30f
            groups[groups.size - 1].add(
                Entry(
                    xValue,
                    Math.max(value, 0.1.toDouble()).toFloat()
                )
            )
        }
        // Sorting by x makes the result ascending whatever order the map yields.
        return groups.flatten().sortedWith(BreathEntryComparator())
    }

    /**
     * Averages scores per 30-minute slot into three parallel segment lists: combined, H2 and CH4.
     * Each list gets its points and new segments at the same moments, so they always have the same
     * number of segments. X is the slot index itself, not doubled hours.
     */
    fun buildFermentationData(fScores: LinkedHashMap<Float, FermentationScore>): ChartDataSets {
        val breathGroups = ArrayList<ArrayList<Entry>>()
        val hGroups = ArrayList<ArrayList<Entry>>()
        val cGroups = ArrayList<ArrayList<Entry>>()

        breathGroups.add(ArrayList())
        hGroups.add(ArrayList())
        cGroups.add(ArrayList())

        var sumBreath = 0f
        var sumH = 0f
        var sumC = 0f
        var groupCount = 0
        // Starts at slot 0, so scores with minute under 30 join the first bucket without a flush.
        var currentSlot = 0
        var totalScore = 0f

        // Assumes keys ascend in insertion order. A score whose slot is lower than `currentSlot`
        // does not start a new bucket and is added to the current one.
        for ((minute, score) in fScores) {
            val slot = minuteToSlot(minute)
            // On entering a higher slot, the finished bucket's averages are emitted first.
            // Example: minutes 0 and 10 (slot 0), then 45 (slot 1), emit one point at x = 0
            // averaging the first two.
            if (slot > currentSlot) {
                if (groupCount > 0) {
                    breathGroups[breathGroups.size - 1].add(
                        Entry(
                            currentSlot.toFloat(),
                            Math.max(sumBreath / groupCount.toFloat(), 0.1f)
                        )
                    )
                    hGroups[hGroups.size - 1].add(
                        Entry(
                            currentSlot.toFloat(),
                            Math.max(sumH / groupCount.toFloat(), 0.1f)
                        )
                    )
                    cGroups[cGroups.size - 1].add(
                        Entry(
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
                // Example: moving from slot 1 to slot 13 gives gap = 13 - 1 - 11 = 1, so later
                // points go into new lists and the chart shows a break. The check runs against the
                // initial slot 0 too, so a first score past slot 11 leaves an empty first segment.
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
            // Raw scores are divided by 10 before averaging, e.g. 85 becomes 8.5.
            sumBreath += score.fermentation_score / 10f
            sumH += score.fermentation_score_h2 / 10f
            sumC += score.fermentation_score_ch4 / 10f
            // `totalScore` sums only the CH4 score, divided by 10, over every input score and is
            // never averaged.
            totalScore += score.fermentation_score_ch4 / 10f

            groupCount++
        }
        // Flushes the last open bucket, which the loop only emits when a higher slot arrives. An
        // empty map returns three lists that each hold one empty segment, with `totalScore` 0.
        if (groupCount > 0) {
            breathGroups[breathGroups.size - 1].add(
                Entry(
                    currentSlot.toFloat(),
                    Math.max(sumBreath / groupCount.toFloat(), 0.1f)
                )
            )
            hGroups[hGroups.size - 1].add(
                Entry(
                    currentSlot.toFloat(),
                    Math.max(sumH / groupCount.toFloat(), 0.1f)
                )
            )
            cGroups[cGroups.size - 1].add(
                Entry(
                    currentSlot.toFloat(),
                    Math.max(sumC / groupCount.toFloat(), 0.1f)
                )
            )
        }

        return ChartDataSets(breathGroups, hGroups, cGroups, totalScore)
    }


    /**
     * Builds a fixed curve for slots 0..7 from `scaleForIndex`, using the same x = start hour × 2
     * scale as `buildAverageEntries`. Slots with no start hour are skipped.
     */
    fun buildTimedAverages(): List<Entry> {
        val entries = ArrayList<ArrayList<Entry>>()
        entries.add(ArrayList())
        for (slot in 0 until 8) {
            val minutes = BreathAnalytics.getTimeslotStartHour(slot) ?: continue
            val xValue = minutes * 60 / 30f
            val yValue = scaleForIndex(slot)
            entries[entries.size - 1].add(Entry(xValue, yValue))
        }
        return entries.flatten().sortedWith(EntryXComparator())
    }

    /**
     * For indexes 0..3 the result is 0. Index 4 gives 5, 5 and 7 give 10, and 6 gives 20.
     */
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


    /**
     * Returns the same instance on every call, unlike `createStressFormatter`, which builds a new
     * one each time.
     */
    fun getDateFormatter(): ValueFormatter {
        return dateFormatter
    }

    fun createStressFormatter(): ValueFormatter {
        return StressYAxisFormatter()
    }


    /**
     * Holds the three segment lists from `buildFermentationData`, index-aligned so segment i
     * covers the same slots in each list, plus the summed CH4 score.
     */
    class ChartDataSets(
        val breathLists: ArrayList<ArrayList<Entry>>,
        val hydrogenLists: ArrayList<ArrayList<Entry>>,
        val methaneLists: ArrayList<ArrayList<Entry>>,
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


    /**
     * Expects each label to hold text both before and after a newline: `lines[1]` throws for a
     * label with no second line. Trailing empty pieces are dropped, so "Mon\n" also fails.
     */
    class MultiLineXAxisRenderer(
        viewPortHandler: ViewPortHandler,
        xAxis: XAxis,
        transformer: Transformer
    ) : XAxisRenderer(viewPortHandler, xAxis, transformer) {
        // draws the label's first and second line one below the other
        override fun drawLabel(
            canvas: Canvas,
            formattedLabel: String,
            x: Float,
            y: Float,
            anchor: MPPointF,
            angleDegrees: Float
        ) {
            val lines = formattedLabel.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Utils.drawXAxisValue(
                canvas,
                lines[0],
                x,
                y,
                mAxisLabelPaint,
                anchor,
                angleDegrees
            )
            // Draws the second line one text height below the first, using the same paint, anchor
            // and angle.
            Utils.drawXAxisValue(
                canvas,
                lines[1],
                x,
                y + mAxisLabelPaint.getTextSize(),
                mAxisLabelPaint,
                anchor,
                angleDegrees
            )
        }
    }

    /**
     * Treats the axis value as whole minutes after `startTime`: `f.toLong()` truncates, so -4.7
     * becomes -4 minutes. A new `Calendar` and `SimpleDateFormat` are built on each call, using
     * the default locale.
     */
    class TimeAxisFormatter(private val startTime: Long) : ValueFormatter() {
        override fun getAxisLabel(f: Float, axis: AxisBase): String {
            val millis = startTime + f.toLong() * 60 * 1000
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = millis
            val sdf = SimpleDateFormat("", Locale.getDefault())
            return sdf.format(calendar.time)
        }
    }

    /**
     * Index 6 maps to today and index 0 to six days ago, measured from the moment the label is
     * drawn, so the labels move when the date changes. The result is the weekday, a newline, then
     * month and day, which is what `MultiLineXAxisRenderer` needs.
     */
    class DateAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(f: Float, axis: AxisBase): String {
            val time = org.joda.time.DateTime.now().minusDays(6 - f.toInt())
            val prefix: CharSequence = "" + time.toString("EEE\n") + ""
            val dayName: CharSequence = "" + time.toString("MMM d") + ""
            val s = prefix.toString() + dayName.toString()
            return s.trimIndent()
        }
    }

    /**
     * Halves the slot value and rounds, so slot 12 gives hour 6 and slot 13 gives 6.5, which
     * rounds to 7.
     */
    class IndexAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(f: Float, axis: AxisBase): String {
            val day = (f / 2).roundToInt()
            return String.format("", day)
        }
    }

    /**
     * Only values that round to hours 6, 12, 18 or 24 get a label; every other tick returns an
     * empty string.
     */
    class DayAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(f: Float, axis: AxisBase): String {
            val hour = Math.round(f / 2)
            return if (hour in setOf(6, 12, 18, 24)) {
                String.format("", hour)
            } else {
                ""
            }
        }
    }

    /**
     * Shows a 0..100 axis on a 0..10 scale. Only exact integer parts 0, 50 and 100 are labelled;
     * for example 49.9 truncates to 49 and gets no label.
     */
    class ScaledYAxisFormatter : ValueFormatter() {
        override fun getFormattedValue(axisValue: Float): String {
            val value = axisValue.toInt()
            return when (value) {
                0 -> "0"
                50 -> "5"
                100 -> "10"
                else -> ""
            }
        }
    }

    /**
     * Labels only the ends of a 0..100 axis, writing 100 as 10.
     */
    class BreathYAxisFormatter : ValueFormatter() {
        override fun getFormattedValue(f: Float): String {
            return when (f.toInt()) {
                0 -> "0"
                100 -> "10"
                else -> ""
            }
        }
    }

    /**
     * Reads `AppSettings.useQualitativeLabels()` on every call, so a settings change shows at the
     * next redraw. 200 becomes "High" in qualitative mode.
     */
    class MealYAxisFormatter : ValueFormatter() {
        override fun getFormattedValue(f: Float): String {
            return when (f.toInt()) {
                0 -> if (AppSettings.useQualitativeLabels()) "" else "0"
                200 -> if (AppSettings.useQualitativeLabels()) "High" else "200"
                else -> ""
            }
        }
    }

    class MealScaleFormatter : ValueFormatter() {
        override fun getFormattedValue(axisValue: Float): String {
            val value = axisValue.toInt()
            return when (value) {
                0 -> "0"
                200 -> "200"
                else -> ""
            }
        }
    }

    /**
     * All text comes from `Symptom.simplifiedStoolFormScoreToText` for the raw axis value.
     */
    class PoopAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(f: Float, axis: AxisBase): String {
            return Symptom.simplifiedStoolFormScoreToText(f)
        }
    }

    /**
     * On a 0..10 axis, only the ends get text. A 10.5 tick also truncates to 10 and is labelled.
     */
    class StressYAxisFormatter : ValueFormatter() {
        override fun getFormattedValue(f: Float): String {
            return when (f.toInt()) {
                0 -> "0"
                10 -> "10"
                else -> ""
            }
        }
    }

    /**
     * Orders entries by ascending x only; entries with equal x compare as equal.
     */
    class BreathEntryComparator : Comparator<Entry> {
        override fun compare(
            left: Entry,
            right: Entry
        ): Int {
            return compareValues(left.x, right.x)
        }
    }

    /**
     * Same ascending-x rule as `BreathEntryComparator`; `buildTimedAverages` uses this one.
     */
    class EntryXComparator : Comparator<Entry> {
        override fun compare(
            left: Entry,
            right: Entry
        ): Int {
            return compareValues(left.x, right.x)
        }
    }

    /**
     * Applies common chart settings, then adds extras for exact chart names; any other name gets
     * only the common part.
     */
    fun applyChartOffsets(lineChart: LineChart, chartType: String) {
        lineChart.setDoubleTapToZoomEnabled(false)
        lineChart.setExtraBottomOffset(20f)
        lineChart.setHighlightPerTapEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
        lineChart.getDescription().setEnabled(false)
        lineChart.getLegend().setEnabled(false)
        lineChart.getAxisRight().setEnabled(false)

        when (chartType) {
            "Symptom Chart" -> lineChart.setExtraTopOffset(25f)
            "Poop Chart" -> {
                // The legend was disabled above, and setting its form and size does not enable it
                // again.
                lineChart.getLegend().setForm(
                    Legend.LegendForm.LINE
                )
                lineChart.getLegend().setFormSize(20f)
            }
        }
    }

    /**
     * Shared axis colours, a minimum of 0 and 3 forced labels come first. Each case then sets its
     * maximum and formatter; an unknown chart name leaves the maximum unset.
     */
    fun styleYAxisForChart(yAxis: YAxis, chartType: String, activity: MainActivity) {
        yAxis.setTextColor(activity.getResources().getColor(R.color.textColorOnSecondary))
        yAxis.setGridColor(activity.getResources().getColor(R.color.primaryGrey))
        yAxis.setAxisLineColor(activity.getResources().getColor(R.color.textSecondary))
        yAxis.setAxisMinimum(0f)
        yAxis.setTextSize(13f)
        yAxis.setLabelCount(3, true)
        when (chartType) {
            "Meal Chart" -> {
                yAxis.setAxisMaximum(200f)
                yAxis.setValueFormatter(MealYAxisFormatter())
            }

            "Poop Chart" -> {
                // The minimum of 1 replaces the shared 0, giving 1..7 with labels at 1, 4 and 7.
                yAxis.setAxisMaximum(7f)
                yAxis.setAxisMinimum(1f)
                yAxis.setValueFormatter(PoopAxisFormatter())
            }

            "Breath Chart" -> {
                // Forced labels at 0, 50 and 100; `BreathYAxisFormatter` leaves 50 blank.
                yAxis.setAxisMaximum(100f)
                yAxis.setValueFormatter(BreathYAxisFormatter())
            }

            "Symptom Chart" -> {
                yAxis.setAxisMaximum(10f)
                yAxis.setValueFormatter(createStressFormatter())
            }

            "Stress Chart" -> {
                yAxis.setAxisMaximum(10f)
                yAxis.setLabelCount(3, true)
                yAxis.setValueFormatter(createStressFormatter())
            }
        }
    }

    /**
     * Example: `startHour` 6 gives x 12..48 and (24-6)/3+1 = 7 labels, 6 slots apart.
     * `DayAxisFormatter` then shows only hours 6, 12, 18 and 24. A start hour not divisible by 3,
     * such as 5, gives 7 labels over 38 slots, so the ticks do not fall on whole hours.
     */
    fun styleTimeAxis(xAxis: XAxis, startHour: Int, activity: MainActivity) {
        xAxis.setAxisMaximum((24 * 60.0 / intervalMinutes).toFloat())
        xAxis.setAxisMinimum((startHour * 60.0 / intervalMinutes).toFloat())
        xAxis.setLabelCount((24 - startHour) / 3 + 1, true)
        xAxis.setDrawGridLines(false)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(activity.getResources().getColor(R.color.textColorOnSecondary))
        xAxis.setGridColor(activity.getResources().getColor(R.color.primaryGrey))
        xAxis.setAxisLineColor(activity.getResources().getColor(R.color.textSecondary))
        xAxis.setTextSize(13f)
        xAxis.setValueFormatter(DayAxisFormatter())
    }
}
