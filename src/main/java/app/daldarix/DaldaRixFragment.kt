/*
 * Shows one day's breath fermentation scores as a chart of hydrogen and methane lines with dashed
 * baseline segments, a gauge whose needle compares a score with a per-timeslot baseline, a score
 * readout with a split progress bar, and a row of checkboxes counting logs against breath
 * reminders. onCreateView binds the views, then runs setupChart, refreshReminders and bindScores
 * in that order. Later data arrives through setScores, which calls bindScores when asked.
 * bindScores rebuilds the line sets in applyLegendData and loads baselines into entriesByType.
 * Legend clicks and chart taps change selectedGasType and selectedScore, and every redraw goes
 * through updateChart on the shared chartDataSets.
 */
package app.daldarix

import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.charts.BreathAnalytics
import app.charts.ChartStyler
import app.database.ReminderAdapter
import app.dialogs.FeatureDialogFragment
import app.fragments.LogListFragment
import app.fragments.MarkerOffsetView
import app.ui.symptoms.CheckboxAdapter

import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.FermentationScore
import com.prirovo.pressdemo.DataTypes.NotificationType
import com.prirovo.pressdemo.DataTypes.Reminder
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import kotlin.math.roundToInt

class DaldaRixFragment : Fragment() {
    /**
     * Set in onCreateView by casting the host, so the fragment can only be hosted by MainActivity;
     * any other host throws ClassCastException there.
     */
    private lateinit var activity: MainActivity

    /**
     * Last single-tap coordinates in chart view pixels, written by the gesture listener through
     * setTouchX and setTouchY.
     */
    private var touchX = 0f
    private var touchY = 0f
    /**
     * The score shown last by showScore, or null until one is shown. Legend clicks pass it to
     * updateGauge again so the needle is rechecked against the newly chosen gas.
     */
    private var selectedScore: FermentationScore? = null
    /**
     * Hours cut from the start of the day. updateXAxis turns this into the first visible chart
     * slot.
     */
    private var hoursSpan: Int = 0

    /**
     * Keys become chart x positions through dataHelper.minuteToSlot. Insertion order is kept, and
     * bindScores treats the last value as the most recent score.
     */
    private var fScores: LinkedHashMap<Float, FermentationScore> = LinkedHashMap()
    /**
     * Chooses which gas map in entriesByType is used for the baseline lines and the gauge. It is
     * FScore while both gases are shown, and H2 or CH4 after a legend click narrows the chart to
     * one gas.
     */
    private var selectedGasType: BreathAnalytics.GasType = BreathAnalytics.GasType.FScore
    /**
     * Per gas, maps a timeslot key to its baseline average. This comes from
     * BreathAnalytics.getSummary in bindScores, or is three empty maps when no summary exists.
     */
    private var entriesByType: Map<BreathAnalytics.GasType, Map<Int, Double>> = emptyMap()
    /**
     * The line sets for the next draw. applyLegendData, setSingleGasData and setDualGasData clear
     * and refill it, and updateChart may append baseline sets to it.
     */
    private var chartDataSets = ArrayList<ILineDataSet>()
    private var chartData = CombinedData()
    /**
     * When true, updateChart adds no baseline lines, the log-count row is hidden and the gauge
     * needle stays at zero. onResume reads the value again.
     */
    private var hasProfile = AppSettings.isProfileBuilding()
    /**
     * Read in onCreateView. It picks gradient-coloured data sets when true and plain lines when
     * false.
     */
    private var combinedChartEnabled = true
    private val dataHelper = ChartStyler()

    /**
     * Every lateinit view below is bound in onCreateView. Any method that touches one before then
     * throws UninitializedPropertyAccessException, including setScores with update set to true.
     */
    private lateinit var breathsTitle: TextView
    private lateinit var breathScore: TextView
    private lateinit var breathScoreDescription: TextView
    private lateinit var widgetBreathTime: TextView
    private lateinit var currentBreathLevel: TextView
    private lateinit var timeOfDayText: TextView
    private lateinit var lowerText: TextView
    private lateinit var higherText: TextView
    private lateinit var chartFrame: ConstraintLayout

    private lateinit var breathChart: CombinedChart
    private lateinit var breathGaugeTicker: ImageView
    private lateinit var breathGauge: ImageView
    private lateinit var breathCountRV: RecyclerView

    private lateinit var checkboxAdapter: CheckboxAdapter
    private lateinit var breathScoreProgressbar: ProgressBar
    private lateinit var checkedHydrogenLegend: CheckedTextView
    private lateinit var checkedMethaneLegend: CheckedTextView
    private lateinit var ivHydrogenLegend: ImageView
    private lateinit var ivMethaneLegend: ImageView
    private lateinit var ivInfo: ImageView
    private lateinit var hydrogenLegendContainer: RelativeLayout
    private lateinit var methaneLegendContainer: RelativeLayout
    private lateinit var nextBreathLog: TextView
    private lateinit var nextBreathLogImage: ImageView

    /**
     * Breath reminders sorted by time. The entry at index fScores.size is the next log the user is
     * expected to make.
     */
    private lateinit var remindBreathsList: ArrayList<Reminder>

    /**
     * Resolved in onCreateView. Until then they are 0, so no data set may be built before that
     * point.
     */
    private var hydrogenColor = 0
    private var methaneColor = 0
    private var textPrimaryColor = 0

    /**
     * Baseline sets are appended to chartDataSets itself, not to a copy, before the list is
     * wrapped in a new LineData and the chart redraws.
     */
    private fun updateChart() {
        if (!hasProfile) addBaselineSets()
        chartData.setData(LineData(chartDataSets))
        breathChart.setData(chartData)
        breathChart.notifyDataSetChanged()
        breathChart.invalidate()
    }

    /**
     * Styles the chart once and installs the tap listeners. Scores are plotted on a 0–10 scale,
     * and the hidden left axis uses the same range as the labelled right axis so both line up.
     */
    private fun setupChart() {
        val textColor = activity.resources.getColor(R.color.textColorOnSecondary, null)
        val textSecondary = activity.resources.getColor(R.color.textSecondary, null)
        val gridColor = activity.resources.getColor(R.color.primaryGrey, null)

        breathChart.setPinchZoom(false)
        breathChart.setDrawBarShadow(false)
        breathChart.setScaleXEnabled(false)
        breathChart.setScaleYEnabled(false)
        breathChart.setDescription(null)
        breathChart.getLegend().setEnabled(false)
        breathChart.setDragEnabled(true)
        breathChart.setHighlightPerDragEnabled(true)
        breathChart.setHighlightPerTapEnabled(true)
        breathChart.setDrawOrder(arrayOf(CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.BAR))
        breathChart.setExtraBottomOffset(4f)
        breathChart.setExtraLeftOffset(20f)

        // The x axis counts half-hour slots, so 48 is the end of the day. AxisHourLabelFormatter
        // halves the value to get the hour.
        breathChart.getXAxis().setAxisMaximum(48f)
        breathChart.getXAxis().setDrawGridLines(false)
        breathChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM)
        breathChart.getXAxis().setTextSize(12f)
        breathChart.getXAxis().setTextColor(textColor)
        breathChart.getXAxis().setAxisLineWidth(0.2f)
        breathChart.getXAxis().setGridColor(gridColor)
        breathChart.getXAxis().setAxisLineColor(textSecondary)
        breathChart.getXAxis().setValueFormatter(AxisHourLabelFormatter())

        breathChart.getAxisRight().setDrawLabels(true)
        breathChart.getAxisRight().setAxisLineColor(textSecondary)
        breathChart.getAxisRight().setGridColor(gridColor)
        breathChart.getAxisRight().setAxisMinimum(0f)
        breathChart.getAxisRight().setAxisMaximum(10f)
        breathChart.getAxisRight().setTextSize(12f)
        breathChart.getAxisRight().setTextColor(textColor)
        breathChart.getAxisRight().setAxisLineWidth(0.2f)
        // Forcing exactly 3 labels on the 0–10 range puts them at 0, 5 and 10. The formatter
        // blanks 5, so only the ends are labelled.
        breathChart.getAxisRight().setLabelCount(3, true)
        breathChart.getAxisRight().setValueFormatter(AxisPercentLabelFormatter())

        breathChart.getAxisLeft().setDrawLabels(false)
        breathChart.getAxisLeft().setDrawAxisLine(false)
        breathChart.getAxisLeft().setDrawGridLines(false)
        breathChart.getAxisLeft().setAxisMaximum(10f)
        breathChart.getAxisLeft().setAxisMinimum(0f)

        val marker = MarkerOffsetView(activity, R.layout.chart_marker)
        breathChart.setMarker(marker)

        // Only single taps do anything here: they record the touch position.
        breathChart.setOnChartGestureListener(object : OnChartGestureListener {
            override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
            override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {}
            override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
            override fun onChartSingleTapped(me: MotionEvent) {
                setTouchX(me.x)
                setTouchY(me.y)
            }
            override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {}
            override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {}
            override fun onChartLongPressed(me: MotionEvent) {}
            override fun onChartDoubleTapped(me: MotionEvent) {}
        })

        breathChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onNothingSelected() {}
            // Finds the score behind the tapped point by converting each fScores key with
            // minuteToSlot and comparing it exactly with the entry's x. Each match is shown in
            // turn, so the last match wins. Points with no matching key show nothing, such as the
            // ±1 padding points added in applyLegendData.
            override fun onValueSelected(e: Entry, h: Highlight) {
                val x = e.x
                fScores.forEach { (key, value) ->
                    if (dataHelper.minuteToSlot(key).toFloat() == x) showScore(value)
                }
            }
        })

        breathChart.invalidate()
    }

    /**
     * Collects the current user's breath reminders, orders them, and sets the next-log text and
     * the expected log count. logsCompleted is true only while there are fewer scores than
     * reminders, which keeps remindBreathsList[fScores.size] in range. Example: 3 reminders and 2
     * scores gives 2 <= 2, so the third reminder's time is shown. With 3 scores it is false and
     * the next-log views are hidden.
     */
    private fun refreshReminders() {
        val reminderAdapter = ReminderAdapter(activity, AppSettings.getUserId())
        var reminders = reminderAdapter.getRemindersForUser(AppSettings.getUserId())

        for (reminder in reminders) {
            if (reminder.type == NotificationType.BREATH) {
                remindBreathsList.add(reminder)
            }
        }
        // The list must be in time order, so that indexing by the number of logged scores yields
        // the next reminder of the day.
        if (remindBreathsList.size > 1) {
            remindBreathsList.sortWith(ReminderTimeComparator())
        }
        val hasReminders = remindBreathsList.size != 0
        val logsCompleted = fScores.size <= (remindBreathsList.size - 1)

        // While the profile is building, the count row is hidden and the adapter counts are left
        // as they were.
        if (hasProfile) {
            breathCountRV.visibility = View.GONE
            if (hasReminders && logsCompleted) {
                nextBreathLogImage.visibility = View.VISIBLE
                nextBreathLog.text = AppUtils.formatMinutesOfDay(remindBreathsList[fScores.size].time)
            } else {
                nextBreathLogImage.visibility = View.GONE
                nextBreathLog.visibility = View.GONE
            }
        } else {
            breathCountRV.visibility = View.VISIBLE
            if (hasReminders && logsCompleted) {
                nextBreathLogImage.visibility = View.VISIBLE
                nextBreathLog.text = AppUtils.formatMinutesOfDay(remindBreathsList[fScores.size].time)
                checkboxAdapter.setCounts(remindBreathsList.size, fScores.size)
            } else {
                nextBreathLogImage.visibility = View.GONE
                nextBreathLog.visibility = View.GONE
                // Without usable reminders, three logs are expected.
                checkboxAdapter.setCounts(3, fScores.size)
            }
        }
    }

    /**
     * Replaces the chart with one gas: each non-empty list is padded by dataHelper and drawn as a
     * coloured set. chartData is reused, and updateChart swaps in its line data.
     */
    private fun setSingleGasData(list: ArrayList<ArrayList<Entry>>, color: Int) {
        chartDataSets.clear()
        for (subList in list) {
            if (subList.isEmpty()) continue
            val entries = dataHelper.padEntries(subList)
            chartDataSets.add(dataHelper.createColoredDataSet(entries, color, 0xFF, 0f, getActivity()!!))
        }
        updateChart()
    }

    /**
     * Draws both gases, hydrogen sets first and then methane. combinedChartEnabled chooses
     * coloured or plain sets, and the method starts from a fresh CombinedData. The methane legend
     * is shown again here because applyLegendData may have hidden it.
     */
    private fun setDualGasData(breathLists: ArrayList<ArrayList<Entry>>, methaneLists: ArrayList<ArrayList<Entry>>) {
        chartDataSets.clear()
        for (subList in breathLists) {
            if (subList.isEmpty()) continue
            if (combinedChartEnabled) {
                val entries = dataHelper.padEntries(subList)
                chartDataSets.add(dataHelper.createColoredDataSet(entries, hydrogenColor, 0xFF, 0f, getActivity()!!))
            } else {
                chartDataSets.add(dataHelper.createPlainDataSet(dataHelper.padEntries(subList), hydrogenColor))
            }
        }
        for (subList in methaneLists) {
            if (subList.isEmpty()) continue
            if (combinedChartEnabled) {
                val entries = dataHelper.padEntries(subList)
                chartDataSets.add(dataHelper.createColoredDataSet(entries, methaneColor, 0xFF, 0f, getActivity()!!))
            } else {
                chartDataSets.add(dataHelper.createPlainDataSet(dataHelper.padEntries(subList), methaneColor))
            }
        }
        methaneLegendContainer.visibility = View.VISIBLE
        chartData = CombinedData()
        updateChart()
    }

    /**
     * Builds the initial sets from the score map and installs legend click handlers that capture
     * these local lists. Later legend clicks reuse the lists from this call. With an empty map
     * every list stays empty, no set is added and legend visibility is left as it was.
     */
    private fun applyLegendData(map: LinkedHashMap<Float, FermentationScore>, combined: Boolean) {
        chartDataSets.clear()
        var listOfBreathEntriesLists = ArrayList<ArrayList<Entry>>()
        var listOfMethaneEntriesLists = ArrayList<ArrayList<Entry>>()
        var listOfHydrogenEntriesLists = ArrayList<ArrayList<Entry>>()
        var methaneTotal = 0f

        if (map.size > 0) {
            hydrogenLegendContainer.visibility = View.VISIBLE
            methaneLegendContainer.visibility = View.VISIBLE
            val fermentationData = dataHelper.buildFermentationData(map)
            listOfBreathEntriesLists = fermentationData.breathLists
            listOfMethaneEntriesLists = fermentationData.methaneLists
            listOfHydrogenEntriesLists = fermentationData.hydrogenLists
            methaneTotal = fermentationData.totalScore
        }

        for (list in listOfHydrogenEntriesLists) {
            if (list.isEmpty()) continue
            // One point cannot form a line, so it is widened in place to three points at the same
            // height. Example: a point at x 10 becomes points at 9, 10 and 11. The widened list is
            // also what the legend handlers later pass on.
            if (list.size == 1) {
                val entry = list[0]
                list.add(0, Entry(entry.x - 1.0f, entry.y))
                list.add(Entry(entry.x + 1.0f, entry.y))
            }
            // With combined true the coloured breath lists are drawn in the loop below. With combined false the
            // plain hydrogen lines are drawn here instead.
            if (!combined) {
                chartDataSets.add(dataHelper.createPlainDataSet(list, hydrogenColor))
            }
        }
        // With combined true, the breath lists are the hydrogen lines drawn in colour.
        for (list in listOfBreathEntriesLists) {
            if (list.isEmpty()) continue
            if (list.size == 1) {
                val entry = list[0]
                list.add(0, Entry(entry.x - 1.0f, entry.y))
                list.add(Entry(entry.x + 1.0f, entry.y))
            }
            if (combined) {
                chartDataSets.add(dataHelper.createColoredDataSet(list, hydrogenColor, 0xFF, 0f, getActivity()!!))
            }
        }
        // The methane legend is hidden and no methane set is drawn when the methane total is zero,
        // unless AppSettings.isGen2() is true.
        if (methaneTotal == 0f && !AppSettings.isGen2()) {
            methaneLegendContainer.visibility = View.GONE
        } else {
            for (list in listOfMethaneEntriesLists) {
                if (list.isEmpty()) continue
                if (list.size == 1) {
                    val entry = list[0]
                    list.add(0, Entry(entry.x - 1.0f, entry.y))
                    list.add(Entry(entry.x + 1.0f, entry.y))
                }
                if (combined) {
                    chartDataSets.add(dataHelper.createColoredDataSet(list, methaneColor, 0xFF, 0f, getActivity()!!))
                } else {
                    chartDataSets.add(dataHelper.createPlainDataSet(list, methaneColor))
                }
            }
        }

        // Clicking hydrogen always leaves hydrogen drawn and toggles methane. With both checked,
        // methane is unchecked, greyed and hydrogen alone is drawn. With only hydrogen checked,
        // methane is rechecked and both are drawn. With only methane checked, both become checked
        // and both are drawn. With neither checked, hydrogen alone is drawn.
        hydrogenLegendContainer.setOnClickListener {
            if (checkedHydrogenLegend.isChecked) {
                ivMethaneLegend.clearColorFilter()
                if (checkedMethaneLegend.isChecked) {
                    checkedMethaneLegend.isChecked = false
                    ivMethaneLegend.setColorFilter(getActivity()!!.resources.getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN)
                    selectedGasType = BreathAnalytics.GasType.H2
                    setSingleGasData(listOfHydrogenEntriesLists, hydrogenColor)
                } else {
                    checkedMethaneLegend.isChecked = true
                    selectedGasType = BreathAnalytics.GasType.FScore
                    setDualGasData(listOfBreathEntriesLists, listOfMethaneEntriesLists)
                }
            } else {
                if (checkedMethaneLegend.isChecked) {
                    ivHydrogenLegend.clearColorFilter()
                    checkedMethaneLegend.isChecked = true
                    checkedHydrogenLegend.isChecked = true
                    selectedGasType = BreathAnalytics.GasType.FScore
                    setDualGasData(listOfBreathEntriesLists, listOfMethaneEntriesLists)
                } else {
                    checkedMethaneLegend.isChecked = false
                    ivMethaneLegend.setColorFilter(getActivity()!!.resources.getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN)
                    selectedGasType = BreathAnalytics.GasType.H2
                    setSingleGasData(listOfHydrogenEntriesLists, hydrogenColor)
                }
            }
            // The gauge baseline depends on selectedGasType, so the needle is recomputed after the
            // switch.
            selectedScore?.let { updateGauge(it) }
        }

        // Mirror of the hydrogen handler. Clicking methane always leaves methane drawn and toggles
        // hydrogen.
        methaneLegendContainer.setOnClickListener {
            if (checkedMethaneLegend.isChecked) {
                ivHydrogenLegend.clearColorFilter()
                if (checkedHydrogenLegend.isChecked) {
                    checkedHydrogenLegend.isChecked = false
                    ivHydrogenLegend.setColorFilter(getActivity()!!.resources.getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN)
                    selectedGasType = BreathAnalytics.GasType.CH4
                    setSingleGasData(listOfMethaneEntriesLists, methaneColor)
                } else {
                    checkedHydrogenLegend.isChecked = true
                    selectedGasType = BreathAnalytics.GasType.FScore
                    setDualGasData(listOfBreathEntriesLists, listOfMethaneEntriesLists)
                }
            } else {
                if (checkedHydrogenLegend.isChecked) {
                    ivMethaneLegend.clearColorFilter()
                    checkedMethaneLegend.isChecked = true
                    checkedHydrogenLegend.isChecked = true
                    selectedGasType = BreathAnalytics.GasType.FScore
                    setDualGasData(listOfBreathEntriesLists, listOfMethaneEntriesLists)
                } else {
                    checkedHydrogenLegend.isChecked = false
                    ivHydrogenLegend.setColorFilter(getActivity()!!.resources.getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN)
                    selectedGasType = BreathAnalytics.GasType.CH4
                    setSingleGasData(listOfMethaneEntriesLists, methaneColor)
                }
            }
            selectedScore?.let { updateGauge(it) }
        }
    }

    /**
     * Builds dashed step lines from the selectedGasType baselines, which must contain an entry for
     * that type. This is skipped entirely when there is no FScore entry. Each timeslot key becomes
     * a start hour, then minutes, then a chart slot. It adds two points, at that slot and the next
     * one, at the baseline divided by 10 to fit the 0–10 axis.
     */
    private fun addBaselineSets() {
        if (!entriesByType.containsKey(BreathAnalytics.GasType.FScore)) return

        val lineTopWidth = AppUtils.dpToPx(getActivity(), 2.0f)
        val lineBottomWidth = AppUtils.dpToPx(getActivity(), 3.0f)
        // Starting at -10 means the first slot always opens a segment. Example: slots 10 and 12
        // share a segment because 12 is not above 14, while slots 10 and 20 are split.
        var prevMinute: Int? = -10
        var baselineSets = ArrayList<ILineDataSet>()
        var currentEntries = ArrayList<Entry>()
        val baseline = entriesByType[selectedGasType]!!

        for (pair in BreathAnalytics.toSortedPairs(baseline)) {
            val key = pair.first
            val minute = dataHelper.minuteToSlot(BreathAnalytics.getTimeslotStartHour(key)!!.toFloat() * 60f)
            // A gap of more than 4 slots starts a new dashed segment
            if (minute > prevMinute!! + 4) {
                if (currentEntries.size > 0) {
                    val baseDataSet = dataHelper.createPlainDataSet(currentEntries, textPrimaryColor)
                    // Baseline points are not highlighted on tap, so taps on them never reach the
                    // score lookup. The dashes are 2dp long with 3dp gaps.
                    baseDataSet.setHighlightEnabled(false)
                    baseDataSet.enableDashedLine(lineTopWidth.toFloat(), lineBottomWidth.toFloat(), 0f)
                    baselineSets.add(baseDataSet)
                }
                currentEntries = ArrayList()
            }
            currentEntries.add(Entry(minute.toFloat(), (pair.second / 10.0).toFloat()))
            currentEntries.add(Entry((minute + 1).toFloat(), (pair.second / 10.0).toFloat()))
            prevMinute = minute
        }
        if (currentEntries.size > 0) {
            val baseDataSet = dataHelper.createPlainDataSet(currentEntries, textPrimaryColor)
            baseDataSet.setHighlightEnabled(false)
            baseDataSet.enableDashedLine(lineTopWidth.toFloat(), lineBottomWidth.toFloat(), 0f)
            baselineSets.add(baseDataSet)
        }
        // The final open segment is flushed above, so the last baseline run is not lost.
        chartDataSets.addAll(baselineSets)
    }

    /**
     * The axis starts at hoursSpan times two half-hour slots, with evenly spaced forced labels.
     * Example: span 6 gives minimum 12 and (24−6)/5+1 = 4 labels. Span 0 gives minimum 0 and 5
     * labels.
     */
    private fun updateXAxis() {
        val chartXAxis = breathChart.getXAxis()
        chartXAxis.setAxisMinimum((hoursSpan * 60.0 / 30.0).toFloat())
        chartXAxis.setLabelCount((24 - hoursSpan) / 5 + 1, true)
        updateChart()
    }

    /**
     * Scores run 0–100 and are shown divided by 10 with one decimal, so 72 is shown as "7.2 ". The
     * words use the bands below 33, below 66, and the rest.
     */
    private fun showScore(score: FermentationScore) {
        selectedScore = score
        breathScore.text = String.format("%.1f ", score.fermentation_score / 10)
        widgetBreathTime.text = "at ${AppUtils.formatTime(score.test_created_on)}"

        when {
            score.fermentation_score < 33 -> breathScoreDescription.text = "Low"
            score.fermentation_score < 66 -> breathScoreDescription.text = "Med"
            else -> breathScoreDescription.text = "High"
        }

        // A methane score of -2 hides the bar. Otherwise the secondary progress is the whole score
        // and the primary progress is the methane share of it. Example: score 60 with h2 30 and
        // ch4 10 gives 10/40*60 = 15. A zero gas sum leaves the progress at 0.
        if (score.fermentation_score_ch4 == -2.0f) {
            breathScoreProgressbar.visibility = View.INVISIBLE
        } else {
            breathScoreProgressbar.visibility = View.VISIBLE
            val fermentationScoreIntValue = score.fermentation_score.toInt()
            val recentScoreCh4 = score.fermentation_score_ch4
            val recentScoreH2 = score.fermentation_score_h2
            var progressValue = 0
            if (score.fermentation_score_h2 + score.fermentation_score_ch4 > 0.0f) {
                progressValue = ((recentScoreCh4 / (recentScoreH2 + recentScoreCh4)) * fermentationScoreIntValue).toInt()
            }
            breathScoreProgressbar.progress = progressValue
            breathScoreProgressbar.secondaryProgress = fermentationScoreIntValue
        }
        updateGauge(score)
    }

    /**
     * While the profile is building, the needle rests at zero and the text is left for bindScores.
     * Otherwise the score's timeslot is looked up in the baseline map for the selected gas.
     */
    private fun updateGauge(score: FermentationScore) {
        if (hasProfile) {
            breathGaugeTicker.rotation = 0f
        } else {
            val minute = BreathAnalytics.getTimeslot(score.test_created_on)
            val typeMap = entriesByType[selectedGasType]
            val baseline = if (typeMap != null && minute != null) typeMap[minute] else null

            if (baseline == null) {
                // Without a baseline the needle shows the raw score: 0 gives -90°, 50 gives 0° and
                // 100 gives 90°.
                breathGaugeTicker.rotation = score.fermentation_score * 1.8f - 90f
                if (minute == null) {
                    currentBreathLevel.text = "Outside profile range"
                } else {
                    currentBreathLevel.text = "No past test to compare"
                }
            } else {
                // With a baseline, the difference picks the wording and turns the needle by 3° per
                // point, capped at ±90°. Example: a difference of 15 reads "Higher than usual" at
                // 45°, and a difference of 40 reads "Much higher than usual" at 90°.
                val diff = score.fermentation_score - baseline
                if (diff > 20.0) {
                    currentBreathLevel.text = "Much higher than usual"
                } else if (diff > 10.0) {
                    currentBreathLevel.text = "Higher than usual"
                } else if (diff < -20.0) {
                    currentBreathLevel.text = "Much lower than usual"
                } else if (diff < -10.0) {
                    currentBreathLevel.text = "Lower than usual"
                } else {
                    currentBreathLevel.text = "As usual"
                }
                breathGaugeTicker.rotation = (diff * 3).coerceAtLeast(-90.0).coerceAtMost(90.0).toFloat()
            }
        }
    }

    /**
     * Refreshes every widget from the stored scores. updateXAxis and applyLegendData run before
     * entriesByType is reloaded, so the baseline lines in that first redraw come from the previous
     * value. The deferred or immediate updateChart further down uses the new one.
     */
    private fun bindScores() {
        updateXAxis()
        applyLegendData(fScores, combinedChartEnabled)

        // The map holds the day's scores oldest first (the chart groups them in that order), so the
        // most recent score is the last one.
        val recentScore = fScores.values.lastOrNull()
        val dataAndBaseline = BreathAnalytics.getSummary()
        // Without a summary, each gas gets an empty map, so lookups find no baseline and the gauge
        // shows raw scores.
        entriesByType = dataAndBaseline?.averagesByGas ?: mapOf(
            BreathAnalytics.GasType.FScore to LinkedHashMap(),
            BreathAnalytics.GasType.H2 to LinkedHashMap(),
            BreathAnalytics.GasType.CH4 to LinkedHashMap()
        )

        // While the profile is building, the gauge is greyed and both the gauge and the info icon
        // open the baseline feature dialog. This replaces the info click set in onCreateView.
        if (hasProfile) {
            breathGauge.setColorFilter(getActivity()!!.resources.getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN)
            breathGauge.setOnClickListener {
                AppUtils.showDialog(activity, (FeatureDialogFragment.Companion).newInstance(FeatureDialogFragment.FeatureVariation.BASELINE_BREATH_METER))
            }
            ivInfo.visibility = View.VISIBLE
            ivInfo.setOnClickListener {
                AppUtils.showDialog(activity, (FeatureDialogFragment.Companion).newInstance(FeatureDialogFragment.FeatureVariation.BASELINE_BREATH_METER))
            }
            breathGaugeTicker.setColorFilter(getActivity()!!.resources.getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN)
            currentBreathLevel.text = "Building your profile"
        }

        // The needle turns about its bottom centre, at 98% of its height. Width and height are
        // only real after layout, so until then the pivot and first rotation wait for
        // LayoutPivotListener.
        if (ViewCompat.isLaidOut(breathGaugeTicker) && !breathGaugeTicker.isLayoutRequested) {
            breathGaugeTicker.pivotX = (breathGaugeTicker.width / 2).toFloat()
            breathGaugeTicker.pivotY = (breathGaugeTicker.height * 0.98).toFloat()
            if (recentScore != null) {
                updateGauge(recentScore)
            } else {
                breathGaugeTicker.rotation = 0f
            }
        } else {
            breathGaugeTicker.addOnLayoutChangeListener(LayoutPivotListener(recentScore, this))
        }

        if (ViewCompat.isLaidOut(breathChart) && !breathChart.isLayoutRequested) {
            updateChart()
        } else {
            // The listener removes itself, so the chart redraws once, on the first layout.
            breathChart.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    updateChart()
                }
            })
        }

        if (fScores.size > 0) {
            recentScore?.let {
                showScore(it)
                updateGauge(it)
            }
        } else {
            // Empty state: the readout shows zero and the time line says there are no logs.
            breathScore.text = "0.0"
            widgetBreathTime.text = "No logs"
        }
        // The expected count follows the breath reminders as in refreshReminders, falling back to 3 logs.
        val expectedLogs = if (remindBreathsList.size != 0 && fScores.size <= remindBreathsList.size - 1) remindBreathsList.size else 3
        checkboxAdapter.setCounts(expectedLogs, fScores.size)
    }

    /**
     * One-shot layout listener that sets the needle pivot once the view has a size and then shows
     * the given score, or level at zero when there is none.
     */
    private class LayoutPivotListener(
        private val score: FermentationScore?,
        private val fragment: DaldaRixFragment
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            v.removeOnLayoutChangeListener(this)
            v.pivotX = (v.width / 2).toFloat()
            v.pivotY = (v.height * 0.98).toFloat()
            if (score != null) {
                fragment.updateGauge(score)
            } else {
                v.rotation = 0f
            }
        }
    }

    /**
     * Order matters. Colours, the adapter and remindBreathsList must exist before setupChart,
     * refreshReminders and bindScores use them, and refreshReminders fills the reminder list that
     * bindScores counts against.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity = getActivity() as MainActivity
        val view = inflater.inflate(R.layout.item_home_breath_widget, container, false)

        breathsTitle = view.findViewById(R.id.widget_title)
        breathScore = view.findViewById(R.id.breath_score)
        breathScoreDescription = view.findViewById(R.id.breath_score_text)
        widgetBreathTime = view.findViewById(R.id.widget_breath_time)
        currentBreathLevel = view.findViewById(R.id.widget_tv_current_breath_level)
        timeOfDayText = view.findViewById(R.id.time_of_day_text)
        lowerText = view.findViewById(R.id.lower_text)
        higherText = view.findViewById(R.id.higher_text)
        breathChart = view.findViewById(R.id.breath_chart)
        chartFrame = view.findViewById(R.id.widget_chart_frame)
        breathGaugeTicker = view.findViewById(R.id.breath_gauge_ticker)
        breathGauge = view.findViewById(R.id.breath_gauge_background)
        breathCountRV = view.findViewById(R.id.widget_rv_breaths_logged)
        breathScoreProgressbar = view.findViewById(R.id.breath_score_progressbar)
        checkedHydrogenLegend = view.findViewById(R.id.tv_hydrogen_legend)
        checkedMethaneLegend = view.findViewById(R.id.tv_methane_legend)
        ivHydrogenLegend = view.findViewById(R.id.iv_hydrogen_legend)
        ivMethaneLegend = view.findViewById(R.id.iv_methane_legend)
        ivInfo = view.findViewById(R.id.widget_breath_gauge_info)
        hydrogenLegendContainer = view.findViewById(R.id.hydrogen_legend_container)
        methaneLegendContainer = view.findViewById(R.id.methane_legend_container)
        nextBreathLog = view.findViewById(R.id.widget_next_breath_time_text)
        nextBreathLogImage = view.findViewById(R.id.widget_next_time_image)

        remindBreathsList = ArrayList()
        combinedChartEnabled = !AppSettings.isCombinedChartDisabled()

        checkboxAdapter = CheckboxAdapter()
        breathCountRV.adapter = checkboxAdapter
        breathCountRV.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        hydrogenColor = getActivity()!!.resources.getColor(R.color.breathHydrogen, null)
        methaneColor = getActivity()!!.resources.getColor(R.color.breathMethane, null)
        textPrimaryColor = getActivity()!!.resources.getColor(R.color.textPrimary, null)

        view.findViewById<ImageView>(R.id.widget_add_breath).setOnClickListener {
            AppUtils.startBreathTest(context, false)
        }
        breathsTitle.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
        // Both the underlined title and the chart frame open the breath log list.
        breathsTitle.setOnClickListener {
            activity.showFragment(LogListFragment.newInstance(0, "Breath Chart"), "BreathMealListFragment", true)
        }
        chartFrame.setOnClickListener {
            activity.showFragment(LogListFragment.newInstance(0, "Breath Chart"), "BreathMealListFragment", true)
        }
        // This opens the general breath meter dialog. bindScores swaps it for the baseline dialog
        // while the profile is building.
        ivInfo.setOnClickListener {
            AppUtils.showDialog(activity, (FeatureDialogFragment.Companion).newInstance(FeatureDialogFragment.FeatureVariation.BREATH_METER))
        }

        setupChart()
        refreshReminders()
        bindScores()

        return view
    }

    override fun onResume() {
        // Changes take effect at the next chart update or bindScores, not immediately.
        hasProfile = AppSettings.isProfileBuilding()
        super.onResume()
    }

    /**
     * The data is stored right away, but the view is rebound only when update is true. Otherwise the
     * new scores appear at the next bindScores.
     */
    fun setScores(span: Int, fScores: LinkedHashMap<Float, FermentationScore>, update: Boolean) {
        // The caller's map is stored as the same instance, so the caller's later changes are seen
        // at the next bind.
        hoursSpan = span
        this.fScores = fScores
        if (update) bindScores()
    }

    /**
     * Turns a half-hour slot into an hour label. Example: slot 27 is 13.5, which rounds to 14 and
     * gives "14:00".
     */
    class AxisHourLabelFormatter : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase): String {
            val hours = (value / 2).roundToInt()
            return String.format("%02d:00", hours)
        }
    }

    /**
     * Only values that truncate to 0 or 10 get a label. Every other tick is blank.
     */
    class AxisPercentLabelFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return when (value.toInt()) {
                0 -> "0"
                10 -> "10"
                else -> ""
            }
        }
    }

    /**
     * Orders reminders by time, earliest first.
     */
    class ReminderTimeComparator : Comparator<Reminder> {
        override fun compare(o1: Reminder, o2: Reminder): Int {
            return compareValues(o1.time, o2.time)
        }
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    fun getFScores(): LinkedHashMap<Float, FermentationScore> {
        return fScores
    }

    /**
     * Called from the chart's single-tap listener with the tap's x in view pixels.
     */
    fun setTouchX(value: Float) {
        touchX = value
    }

    fun setTouchY(value: Float) {
        touchY = value
    }
}
