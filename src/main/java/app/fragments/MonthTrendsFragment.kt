/*
 * Shows a month of trends as a column of charts: breath lines, meal FODMAP bars, symptom, sleep,
 * stress and poop lines, a medication timeline, a notes list and period and ovulation calendars.
 * onCreateView binds the views and gives every chart the same 30-slot date axis, but nothing is
 * filled until applyRange stores the range and calls each loader in turn; setUserVisibleHint is
 * what first reaches applyRange. All loaders read the shared rangeIndex, startTimeMs and endTimeMs
 * and pull their series from one ChartDataProvider. Filter dialogs and the symptom dropdown change
 * one type field and reload only that chart, and the two gas legends switch the breath chart
 * between both lines and a single one.
 */
package app.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnAttach
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.adapters.NoteAdapter
import app.charts.ChartDataProvider
import app.charts.ChartStyler
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.CustomView.MedicationTimeline
import com.prirovo.pressdemo.DataTypes.Medication
import com.prirovo.pressdemo.DataTypes.Period
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.prirovo.pressdemo.Utils.DropDown
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import app.database.NoteStore
import app.database.PeriodLogDao
import app.database.RoundedBarChartRenderer
import app.dialogs.StyledListDialog

import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import trends.AggregateType
import trends.FilterChartType

class MonthTrendsFragment : Fragment() {
    private lateinit var activity: MainActivity
    private lateinit var breathLineChart: CombinedChart
    private lateinit var mealBarChart: BarChart
    private lateinit var medicationTimeline: MedicationTimeline
    /**
     * Rebuilt from scratch by every breath loader rather than updated in place.
     */
    private lateinit var combinedData: CombinedData
    private lateinit var sleepLineChart: LineChart
    private lateinit var stressLineChart: LineChart
    private lateinit var poopLineChart: LineChart
    private lateinit var symptomLineChart: LineChart
    private lateinit var notesListRv: RecyclerView
    /**
     * Line sets now on the breath chart: the full list from fermentationSeries, or a single gas
     * set after a legend toggle. Unset until loadBreathChart has run once.
     */
    private lateinit var breathLineData: ArrayList<ILineDataSet>
    private lateinit var mealBarData: BarData
    private lateinit var tvBreathType: TextView
    private lateinit var tvSymptomType: TextView
    private lateinit var tvFodmapType: TextView
    private lateinit var ddSymptoms: DropDown

    /**
     * Source of every chart's series. It is created in onCreateView, so any loader called before
     * that hits an uninitialized lateinit and throws.
     */
    private lateinit var summaryHelper: ChartDataProvider

    private lateinit var tvTotalLegend: CheckedTextView
    private lateinit var tvHydrogenLegend: CheckedTextView
    private lateinit var tvMethaneLegend: CheckedTextView
    private lateinit var ivTotalLegend: ImageView
    private lateinit var ivHydrogenLegend: ImageView
    private lateinit var ivMethaneLegend: ImageView

    private lateinit var calendarViewPeriod: MaterialCalendarView
    private lateinit var calendarViewOvulation: MaterialCalendarView
    private lateinit var periodTrackingCalendarContainer: RelativeLayout
    private lateinit var calendar: Calendar
    private lateinit var periodChart: ConstraintLayout

    /**
     * Set in onCreateView to the inverse of AppSettings.isRawDataMode(); only loadBreathChart
     * reads it, passing it on to fermentationSeries.
     */
    private var useDailyAverage = false
    /**
     * Screen height in dp, heightPixels divided by density. It stays 0 until onCreateView runs.
     */
    private var screenHeightDp = 0f
    /**
     * -1 means no range is loaded yet, so the first applyRange(0, ...) passes its equal-index
     * guard and loads everything. Higher values step the charts back: the axis labels by calendar
     * months, the period calendars and medication timeline by 30 days each.
     */
    private var rangeIndex = -1
    /**
     * With endTimeMs, these are the bounds handed to the breath, meal, symptom and poop queries.
     * Only applyRange changes them. The defaults are 0 and one day (86,400,000 ms), and
     * setUserVisibleHint passes them on unchanged.
     */
    private var startTimeMs = 0L
    private var endTimeMs = TimeUnit.DAYS.toMillis(1)
    /**
     * Null shows all symptoms. Otherwise it holds the dropdown text that the symptom chart is
     * filtered to.
     */
    private var selectedSymptom: String? = null
    /**
     * Breath and symptom aggregates are picked by ordinal in their dialogs, and getBreathValue
     * maps them to the index the provider takes.
     */
    private var breathType = AggregateType.AVERAGE
    /**
     * Reset to FodmapType.values()[0] whenever loadMealChart runs without an argument, as it does
     * inside applyRange.
     */
    private var fodmapType = ChartStyler.FodmapType.TOTAL
    private var lastBreathType = AggregateType.AVERAGE
    private var symptomType = AggregateType.AVERAGE
    /**
     * True until the first visible hint. While it is true, setUserVisibleHint does not read
     * breathLineChart at all.
     */
    private var firstLoad = true

    /**
     * Builds the coloured single-gas data sets and the formatters used on the symptom, sleep and
     * stress axes.
     */
    private val fodmapHelper = ChartStyler()

    /**
     * Turns a slot 0..29 into a date counting back from today. Slot 29 is today minus rangeIndex
     * months, and slot 0 is 29 days before that. With rangeIndex 0, slot 27 shows the date two
     * days ago as dd/MMM. Every x axis shares this instance, so labels match only if the
     * provider's series use the same slot numbering.
     */
    private val dateAxisFormatter = object : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase): String {
            return org.joda.time.DateTime.now().minusMonths(getRangeIndex()).minusDays(29 - value.toInt()).toString("dd/MMM")
        }
    }

    /**
     * Created once and reused: yAxisFormatter on the breath chart's left axis, poopAxisFormatter
     * on the poop chart's.
     */
    private val yAxisFormatter = ChartStyler.BreathYAxisFormatter()
    private val poopAxisFormatter = ChartStyler.PoopAxisFormatter()

    /**
     * Only a call that makes the page visible can load anything. On the first such call firstLoad
     * is true, so the && short-circuits before breathLineChart is read; this matters if the hint
     * arrives before onCreateView has bound the chart.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) return
        // Loads only on the first visible hint, or when the breath chart has no line data. Later
        // visits keep the charts already drawn.
        if (!firstLoad && breathLineChart.lineData != null) return
        firstLoad = false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Asks for index 0, the most recent window, together with the stored bounds. On the first
        // call these are the defaults of 0 and one day.
        applyRange(0, startTimeMs, endTimeMs, prefs)
    }

    /**
     * Public entry point for changing the shown window. The block runs through doOnAttach: at once
     * if the view is attached, otherwise on its next attach; with no view at all, nothing is
     * queued. A request for the index already shown returns early, and its start and end are then
     * not stored.
     */
    fun applyRange(index: Int, start: Long, end: Long, prefs: SharedPreferences) {
        view?.doOnAttach {
            if (getRangeIndex() == index) return@doOnAttach
            // rangeIndex is set before the loaders because every one of them reads it.
            setRangeIndex(index)
            startTimeMs = start
            endTimeMs = end
            loadBreathChart()
            loadMealChart()
            // Options are rebuilt before the symptom chart is loaded, so the dropdown lists the
            // new range's top symptoms. selectedSymptom is not reset here.
            loadSymptomOptions()
            loadSymptomChart()
            loadSleepChart()
            loadMedicationTimeline()
            loadStressChart()
            loadPoopChart()
            loadNotes()
            noOpRefresh()
            // Period tracking is a user setting whose default comes from AppSettings. When it is
            // off, the whole period block is hidden instead of loaded.
            if (prefs.getBoolean("track period", AppSettings.isPeriodTrackedByDefault()))
                loadPeriodChart()
            else
                periodChart.visibility = View.GONE
        }
    }

    private fun noOpRefresh() {
    }

    /**
     * Keeps the host if it is a MainActivity; any other host leaves the lateinit unset here.
     * onCreateView assigns it again either way.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            activity = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host must be a MainActivity, because the as cast throws for any other type.
        // summaryHelper is built here, so no loader can run earlier.
        activity = getActivity() as MainActivity
        summaryHelper = ChartDataProvider(activity)

        val view = inflater.inflate(R.layout.fragment_trends_month, container, false)
        breathLineChart = view.findViewById(R.id.breathTrendChart)
        mealBarChart = view.findViewById(R.id.mealTrendChart)
        medicationTimeline = view.findViewById(R.id.medLineChart)
        symptomLineChart = view.findViewById(R.id.symptomLineChart)
        poopLineChart = view.findViewById(R.id.poopLineChart)
        stressLineChart = view.findViewById(R.id.stressLineChart)
        sleepLineChart = view.findViewById(R.id.sleepLineChart)
        tvFodmapType = view.findViewById(R.id.trendMealTypeSwitcher)
        tvBreathType = view.findViewById(R.id.trendBreathTypeAMM)
        tvSymptomType = view.findViewById(R.id.trendSymptomTypeAMM)
        ddSymptoms = view.findViewById(R.id.ddSymptoms)
        notesListRv = view.findViewById(R.id.notesList)
        calendarViewPeriod = view.findViewById(R.id.calendarView)
        calendarViewOvulation = view.findViewById(R.id.calendarViewOvulation)
        periodTrackingCalendarContainer = view.findViewById(R.id.periodTrackingCalendarContainer)
        periodChart = view.findViewById(R.id.periodChart)
        calendarViewPeriod.setDateTextAppearance(R.style.CalendarWidgetHeader)
        calendarViewOvulation.setDateTextAppearance(R.style.CalendarWidgetHeader)
        calendarViewPeriod.setHeaderTextAppearance(R.style.CalendarWidgetHeader)
        calendarViewOvulation.setHeaderTextAppearance(R.style.CalendarWidgetHeader)
        calendarViewPeriod.setWeekDayTextAppearance(R.style.CalendarWidgetHeader)
        calendarViewOvulation.setWeekDayTextAppearance(R.style.CalendarWidgetHeader)

        // Height in dp is pixels divided by density: 1920 px at density 3.0 gives 640 dp. Only
        // getScreenHeightDp reads the result.
        val display = activity.windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val density = activity.resources.displayMetrics.density
        screenHeightDp = metrics.heightPixels / density

        // Fills the dropdown before any range is applied. rangeIndex is therefore still -1 here,
        // unless an earlier view already went through applyRange.
        loadSymptomOptions()

        // Must come after the findViewById calls, because it configures the charts and calendars
        // bound above.
        configureCharts()
        useDailyAverage = !AppSettings.isRawDataMode()

        bindLegendViews(view)

        // Each filter button opens a single-choice dialog that lists the enum names in declaration
        // order, with the current ordinal checked. The picked position goes straight to the named
        // loader, which treats it as an ordinal.
        tvFodmapType.setOnClickListener {
            showFilterDialog(
                activity,
                ChartStyler.FodmapType.values().map { it.name },
                FilterChartType.MEALS,
                fodmapType.ordinal,
                ::loadMealChart
            )
        }

        tvBreathType.setOnClickListener {
            showFilterDialog(
                activity,
                AggregateType.values().map { it.name },
                FilterChartType.BREATH,
                breathType.ordinal,
                ::loadBreathChart
            )
        }

        // Symptom aggregate changes go to loadSymptomTrendSelected, which, unlike
        // loadSymptomChart, also updates the type label.
        tvSymptomType.setOnClickListener {
            showFilterDialog(
                activity,
                AggregateType.values().map { it.name },
                FilterChartType.SYMPTOMS,
                symptomType.ordinal,
                ::loadSymptomTrendSelected
            )
        }

        // Index 0 is the all-symptoms entry that loadSymptomOptions puts first, so picking it
        // clears the filter. Any other index filters by the option's text.
        ddSymptoms.setCallback(DropDown.OptionSelectedListener { idx, item ->
            if (idx == 0) {
                selectedSymptom = null
                loadSymptomChart()
            } else {
                selectedSymptom = item
                loadSymptomChart()
            }
        })

        return view
    }

    /**
     * Every chart gets double-tap zoom and tap and drag highlighting turned off, its right axis
     * hidden, and an x axis from -0.5 to 29.5. That range places the 30 slots 0..29 half a slot in
     * from each edge, so the first and last bars are not cut. The charts differ mainly in their
     * left-axis range, label count and formatter.
     */
    private fun configureCharts() {
        breathLineChart.setDoubleTapToZoomEnabled(false)
        breathLineChart.getAxisRight().setEnabled(false)
        breathLineChart.setPinchZoom(false)
        breathLineChart.setDrawBarShadow(false)
        breathLineChart.setScaleXEnabled(false)
        breathLineChart.setScaleYEnabled(false)
        breathLineChart.setDescription(null)
        breathLineChart.getLegend().setEnabled(false)
        breathLineChart.setDragEnabled(false)
        breathLineChart.setHighlightPerDragEnabled(false)
        breathLineChart.setMinOffset(4f)
        breathLineChart.setExtraOffsets(4f, 5f, 5.5f, 10f)
        // Bars are drawn first and lines on top of them. The breath loaders only ever set line
        // data on this chart.
        breathLineChart.setDrawOrder(arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE))

        var xAxis = breathLineChart.getXAxis()
        xAxis.setAxisMaximum(29.5f)
        xAxis.setAxisMinimum(-0.5f)
        xAxis.setTextSize(13f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(breathLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxis.setGridColor(breathLineChart.resources.getColor(R.color.primaryGrey, null))
        xAxis.setAxisLineColor(breathLineChart.resources.getColor(R.color.textSecondary, null))
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setValueFormatter(dateAxisFormatter)
        // Replaces the stock label renderer with one that draws only the first line of each label.
        // It takes the left-axis transformer to map slots to pixels.
        breathLineChart.setXAxisRenderer(
            MultiLineXAxisRenderer(breathLineChart.viewPortHandler, xAxis, breathLineChart.getTransformer(YAxis.AxisDependency.LEFT))
        )

        var leftAxis = breathLineChart.getAxisLeft()
        leftAxis.setAxisMinimum(0f)
        leftAxis.setAxisMaximum(100f)
        leftAxis.setTextSize(13f)
        leftAxis.setValueFormatter(yAxisFormatter)
        leftAxis.setTextColor(breathLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        leftAxis.setGridColor(breathLineChart.resources.getColor(R.color.primaryGrey, null))
        leftAxis.setAxisLineColor(breathLineChart.resources.getColor(R.color.textSecondary, null))
        // Forcing exactly 3 labels over 0..100 puts the ticks at 0, 50 and 100.
        leftAxis.setLabelCount(3, true)
        breathLineChart.setExtraBottomOffset(20f)
        breathLineChart.getLegend().setForm(Legend.LegendForm.CIRCLE)
        breathLineChart.getLegend().setFormSize(20f)
        breathLineChart.setHighlightPerTapEnabled(false)
        breathLineChart.setHighlightPerDragEnabled(false)

        /* Fodmap chart */
        val mealRenderer = RoundedBarChartRenderer(mealBarChart, mealBarChart.getAnimator(), mealBarChart.viewPortHandler)
        // Bars get 3 dp rounded corners, converted to pixels for the device's density.
        mealRenderer.setCornerRadius(AppUtils.dpToPx(mealBarChart.getContext(), 3F))
        mealBarChart.setRenderer(mealRenderer)
        mealBarChart.setDoubleTapToZoomEnabled(false)
        mealBarChart.getAxisRight().setEnabled(false)
        mealBarChart.setPinchZoom(false)
        mealBarChart.setDrawBarShadow(false)
        mealBarChart.setScaleXEnabled(false)
        mealBarChart.setScaleYEnabled(false)
        mealBarChart.setDescription(null)
        mealBarChart.getLegend().setEnabled(false)
        mealBarChart.setDragEnabled(false)
        mealBarChart.setHighlightPerDragEnabled(false)
        mealBarChart.setMinOffset(4f)
        mealBarChart.setExtraOffsets(4f, 5f, 5.5f, 10f)

        xAxis = mealBarChart.getXAxis()
        xAxis.setAxisMaximum(29.5f)
        xAxis.setAxisMinimum(-0.5f)
        xAxis.setTextSize(13f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(mealBarChart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxis.setGridColor(mealBarChart.resources.getColor(R.color.primaryGrey, null))
        xAxis.setAxisLineColor(mealBarChart.resources.getColor(R.color.textSecondary, null))
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setValueFormatter(dateAxisFormatter)
        mealBarChart.setXAxisRenderer(
            MultiLineXAxisRenderer(mealBarChart.viewPortHandler, mealBarChart.getXAxis(), mealBarChart.getTransformer(YAxis.AxisDependency.LEFT))
        )

        leftAxis = mealBarChart.getAxisLeft()
        leftAxis.setAxisMinimum(0f)
        // Five forced labels over 0..200 put the ticks at 0, 50, 100, 150 and 200.
        leftAxis.setAxisMaximum(200f)
        leftAxis.setTextSize(13f)
        leftAxis.setTextColor(mealBarChart.resources.getColor(R.color.textColorOnSecondary, null))
        leftAxis.setGridColor(mealBarChart.resources.getColor(R.color.primaryGrey, null))
        leftAxis.setAxisLineColor(mealBarChart.resources.getColor(R.color.textSecondary, null))
        leftAxis.setLabelCount(5, true)
        leftAxis.setValueFormatter(ChartStyler.MealYAxisFormatter())
        mealBarChart.setExtraBottomOffset(20f)
        mealBarChart.getLegend().setForm(Legend.LegendForm.CIRCLE)
        mealBarChart.getLegend().setFormSize(20f)
        mealBarChart.setHighlightPerTapEnabled(false)
        mealBarChart.setHighlightPerDragEnabled(false)

        /* Symptom chart */
        symptomLineChart.setDoubleTapToZoomEnabled(false)
        symptomLineChart.getAxisRight().setEnabled(false)
        xAxis = symptomLineChart.getXAxis()
        xAxis.setAxisMaximum(29.5f)
        xAxis.setAxisMinimum(-0.5f)
        xAxis.setTextSize(13f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(symptomLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxis.setGridColor(symptomLineChart.resources.getColor(R.color.primaryGrey, null))
        xAxis.setAxisLineColor(symptomLineChart.resources.getColor(R.color.textSecondary, null))
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setValueFormatter(dateAxisFormatter)
        symptomLineChart.setXAxisRenderer(
            MultiLineXAxisRenderer(symptomLineChart.viewPortHandler, symptomLineChart.getXAxis(), symptomLineChart.getTransformer(YAxis.AxisDependency.LEFT))
        )

        leftAxis = symptomLineChart.getAxisLeft()
        leftAxis.setAxisMinimum(0f)
        // The 0..10 range with three forced labels puts the ticks at 0, 5 and 10, the same scale
        // the sleep and stress charts use.
        leftAxis.setAxisMaximum(10f)
        leftAxis.setTextSize(13f)
        leftAxis.setTextColor(symptomLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        leftAxis.setGridColor(symptomLineChart.resources.getColor(R.color.primaryGrey, null))
        leftAxis.setAxisLineColor(symptomLineChart.resources.getColor(R.color.textSecondary, null))
        leftAxis.setLabelCount(3, true)
        leftAxis.setValueFormatter(fodmapHelper.createStressFormatter())
        symptomLineChart.getDescription().setEnabled(false)
        symptomLineChart.setExtraTopOffset(25f)
        symptomLineChart.setExtraBottomOffset(20f)
        symptomLineChart.getLegend().setEnabled(false)
        symptomLineChart.setHighlightPerTapEnabled(false)
        symptomLineChart.setHighlightPerDragEnabled(false)

        /* Sleep chart */
        sleepLineChart.setDoubleTapToZoomEnabled(false)
        sleepLineChart.getDescription().setEnabled(false)
        sleepLineChart.getLegend().setEnabled(false)
        sleepLineChart.getAxisRight().setEnabled(false)
        xAxis = sleepLineChart.getXAxis()
        xAxis.setAxisMaximum(29.5f)
        xAxis.setAxisMinimum(-0.5f)
        xAxis.setTextSize(13f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(sleepLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxis.setGridColor(sleepLineChart.resources.getColor(R.color.primaryGrey, null))
        xAxis.setAxisLineColor(sleepLineChart.resources.getColor(R.color.textSecondary, null))
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setValueFormatter(dateAxisFormatter)
        sleepLineChart.setXAxisRenderer(
            MultiLineXAxisRenderer(sleepLineChart.viewPortHandler, sleepLineChart.getXAxis(), sleepLineChart.getTransformer(YAxis.AxisDependency.LEFT))
        )

        leftAxis = sleepLineChart.getAxisLeft()
        leftAxis.setAxisMaximum(10f)
        leftAxis.setAxisMinimum(0f)
        leftAxis.setTextSize(13f)
        leftAxis.setTextColor(sleepLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        leftAxis.setGridColor(sleepLineChart.resources.getColor(R.color.primaryGrey, null))
        leftAxis.setAxisLineColor(sleepLineChart.resources.getColor(R.color.textSecondary, null))
        leftAxis.setLabelCount(3, true)
        leftAxis.setValueFormatter(fodmapHelper.createStressFormatter())
        sleepLineChart.setExtraBottomOffset(20f)
        sleepLineChart.setHighlightPerTapEnabled(false)
        sleepLineChart.setHighlightPerDragEnabled(false)

        /* Stress chart */
        stressLineChart.setDoubleTapToZoomEnabled(false)
        stressLineChart.getDescription().setEnabled(false)
        stressLineChart.getLegend().setEnabled(false)
        stressLineChart.getAxisRight().setEnabled(false)
        xAxis = stressLineChart.getXAxis()
        xAxis.setAxisMaximum(29.5f)
        xAxis.setAxisMinimum(-0.5f)
        xAxis.setTextSize(13f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(stressLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxis.setGridColor(stressLineChart.resources.getColor(R.color.primaryGrey, null))
        xAxis.setAxisLineColor(stressLineChart.resources.getColor(R.color.textSecondary, null))
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setValueFormatter(dateAxisFormatter)
        stressLineChart.setXAxisRenderer(
            MultiLineXAxisRenderer(stressLineChart.viewPortHandler, stressLineChart.getXAxis(), stressLineChart.getTransformer(YAxis.AxisDependency.LEFT))
        )

        leftAxis = stressLineChart.getAxisLeft()
        leftAxis.setAxisMaximum(10f)
        leftAxis.setAxisMinimum(0f)
        leftAxis.setTextSize(13f)
        leftAxis.setTextColor(stressLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        leftAxis.setGridColor(stressLineChart.resources.getColor(R.color.primaryGrey, null))
        leftAxis.setAxisLineColor(stressLineChart.resources.getColor(R.color.textSecondary, null))
        leftAxis.setLabelCount(3, true)
        leftAxis.setValueFormatter(fodmapHelper.createStressFormatter())
        stressLineChart.setExtraBottomOffset(20f)
        stressLineChart.setHighlightPerTapEnabled(false)
        stressLineChart.setHighlightPerDragEnabled(false)

        /* Poop chart */
        poopLineChart.setDoubleTapToZoomEnabled(false)
        poopLineChart.getDescription().setEnabled(false)
        poopLineChart.getAxisRight().setEnabled(false)
        poopLineChart.getLegend().setEnabled(false)
        xAxis = poopLineChart.getXAxis()
        xAxis.setAxisMaximum(29.5f)
        xAxis.setAxisMinimum(-0.5f)
        xAxis.setTextSize(13f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(poopLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        xAxis.setGridColor(poopLineChart.resources.getColor(R.color.primaryGrey, null))
        xAxis.setAxisLineColor(poopLineChart.resources.getColor(R.color.textSecondary, null))
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setValueFormatter(dateAxisFormatter)
        poopLineChart.setXAxisRenderer(
            MultiLineXAxisRenderer(poopLineChart.viewPortHandler, poopLineChart.getXAxis(), poopLineChart.getTransformer(YAxis.AxisDependency.LEFT))
        )

        leftAxis = poopLineChart.getAxisLeft()
        // This axis runs from 1 to 7, not from 0. Three forced labels put the ticks at 1, 4 and 7.
        leftAxis.setAxisMaximum(7f)
        leftAxis.setAxisMinimum(1f)
        leftAxis.setTextSize(13f)
        leftAxis.setLabelCount(3, true)
        leftAxis.setValueFormatter(poopAxisFormatter)
        leftAxis.setTextColor(poopLineChart.resources.getColor(R.color.textColorOnSecondary, null))
        leftAxis.setGridColor(poopLineChart.resources.getColor(R.color.primaryGrey, null))
        leftAxis.setAxisLineColor(poopLineChart.resources.getColor(R.color.textSecondary, null))
        poopLineChart.getLegend().setForm(Legend.LegendForm.LINE)
        poopLineChart.getLegend().setFormSize(20f)
        poopLineChart.setExtraBottomOffset(20f)
        poopLineChart.setHighlightPerTapEnabled(false)
        poopLineChart.setHighlightPerDragEnabled(false)

        // Tinting the month arrows with the transparent colour in SRC_IN mode hides them while
        // they keep their place in the layout.
        calendarViewPeriod.getLeftArrowMask().setColorFilter(resources.getColor(R.color.transparent), PorterDuff.Mode.SRC_IN)
        calendarViewOvulation.getLeftArrowMask().setColorFilter(resources.getColor(R.color.transparent), PorterDuff.Mode.SRC_IN)
        calendarViewPeriod.getRightArrowMask().setColorFilter(resources.getColor(R.color.transparent), PorterDuff.Mode.SRC_IN)
        calendarViewOvulation.getRightArrowMask().setColorFilter(resources.getColor(R.color.transparent), PorterDuff.Mode.SRC_IN)
        // After 1500 ms the ovulation calendar has normally been laid out, so its height can be
        // read and used as the container's minimum height. Read before layout, the height would be
        // 0. Handler() posts to the current thread's looper, which here is the main thread.
        Handler().postDelayed(Runnable { periodTrackingCalendarContainer.setMinimumHeight(calendarViewOvulation.getHeight()) }, 1500)
        // Consumes clicks on the calendar container
        periodTrackingCalendarContainer.setOnClickListener(View.OnClickListener { view: View? -> return@OnClickListener })
    }

    /**
     * Only the hydrogen and methane legends take clicks; the total legend is just recoloured by
     * the toggles. CheckedTextView does not flip its own state on a click, so each toggle reads
     * the state from before the tap and sets the new one itself.
     */
    @Suppress("DEPRECATION")
    private fun bindLegendViews(view: View) {
        tvTotalLegend = view.findViewById(R.id.tvTotalLegend)
        tvMethaneLegend = view.findViewById(R.id.tvMethaneLegend)
        tvHydrogenLegend = view.findViewById(R.id.tvHydrogenLegend)
        ivTotalLegend = view.findViewById(R.id.ivTotalLegend)
        ivMethaneLegend = view.findViewById(R.id.ivMethaneLegend)
        ivHydrogenLegend = view.findViewById(R.id.ivHydrogenLegend)
        tvHydrogenLegend.setOnClickListener { toggleHydrogenLegend() }
        tvMethaneLegend.setOnClickListener { toggleMethaneLegend() }
    }

    /**
     * Moves between three breath views. From both lines, a tap shows hydrogen only. From hydrogen
     * only, or from methane only, a tap returns to both through selectAllLegends. The single-gas
     * view greys out methane and total and redraws with addHydrogenBreathLine.
     */
    private fun toggleHydrogenLegend() {
        if (tvHydrogenLegend.isChecked) {
            tvHydrogenLegend.setTextColor(activity.resources.getColor(R.color.textPrimary))
            ivHydrogenLegend.clearColorFilter()

            if (!tvMethaneLegend.isChecked)
                selectAllLegends()
            else {
                ivMethaneLegend.setColorFilter(activity.resources.getColor(R.color.breathMethaneLowerAlpha), PorterDuff.Mode.SRC_IN)
                tvMethaneLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                tvMethaneLegend.setChecked(false)

                tvTotalLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                ivTotalLegend.setColorFilter(activity.resources.getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN)

                addHydrogenBreathLine()
            }
        } else {
            tvHydrogenLegend.setChecked(true)

            // Reached only when neither gas was checked before the tap; hydrogen alone is then
            // shown.
            if (!tvMethaneLegend.isChecked) {
                ivMethaneLegend.setColorFilter(activity.resources.getColor(R.color.breathMethaneLowerAlpha), PorterDuff.Mode.SRC_IN)
                tvMethaneLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                tvHydrogenLegend.setTextColor(activity.resources.getColor(R.color.textPrimary))
                tvMethaneLegend.setChecked(false)

                tvTotalLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                ivTotalLegend.setColorFilter(activity.resources.getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN)

                addHydrogenBreathLine()
            } else
                selectAllLegends()
        }
    }

    /**
     * Mirror of toggleHydrogenLegend with the gases swapped. From both lines a tap leaves methane
     * only, and a tap from either single-gas view returns to both.
     */
    private fun toggleMethaneLegend() {
        if (tvMethaneLegend.isChecked) {
            tvMethaneLegend.setTextColor(activity.resources.getColor(R.color.textPrimary))
            ivMethaneLegend.clearColorFilter()

            if (!tvHydrogenLegend.isChecked)
                selectAllLegends()
            else {
                ivHydrogenLegend.setColorFilter(activity.resources.getColor(R.color.breathHydrogenLowerAlpha), PorterDuff.Mode.SRC_IN)
                tvMethaneLegend.setTextColor(activity.resources.getColor(R.color.textPrimary))
                tvHydrogenLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                tvHydrogenLegend.setChecked(false)

                tvTotalLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                ivTotalLegend.setColorFilter(activity.resources.getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN)

                addMethaneBreathLine()
            }
        } else {
            tvMethaneLegend.setChecked(true)

            if (!tvHydrogenLegend.isChecked) {
                ivHydrogenLegend.setColorFilter(activity.resources.getColor(R.color.breathHydrogenLowerAlpha), PorterDuff.Mode.SRC_IN)
                tvHydrogenLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                tvHydrogenLegend.setChecked(false)

                tvTotalLegend.setTextColor(activity.resources.getColor(R.color.colorLight))
                ivTotalLegend.setColorFilter(activity.resources.getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN)

                addMethaneBreathLine()
            } else
                selectAllLegends()
        }
    }

    /**
     * Marks both gas legends as checked and uncoloured, then reloads the full breath series. That
     * reload replaces breathLineData with a new list from the provider.
     */
    private fun selectAllLegends() {
        tvMethaneLegend.setChecked(true)
        tvHydrogenLegend.setChecked(true)

        ivMethaneLegend.clearColorFilter()
        tvMethaneLegend.setTextColor(activity.resources.getColor(R.color.textPrimary))
        tvHydrogenLegend.setTextColor(activity.resources.getColor(R.color.textPrimary))

        ivHydrogenLegend.clearColorFilter()
        ivTotalLegend.clearColorFilter()
        tvTotalLegend.setTextColor(activity.resources.getColor(R.color.textPrimary))

        loadBreathChart()
    }

    /**
     * Draws only the hydrogen line. It works on breathLineData, so loadBreathChart must have run
     * first or the lateinit list is unset. It differs from addMethaneBreathLine only in the last
     * flag passed to fermentationTrendValues and in the colour.
     */
    private fun addHydrogenBreathLine() {
        tvBreathType.setText(getTypeLabel(breathType))
        // The shared list is emptied and reused, so afterwards it holds only the hydrogen set
        // until loadBreathChart assigns a fresh list.
        breathLineData.clear()
        val hydrogenData = summaryHelper.fermentationTrendValues(
            rangeIndex, startTimeMs, endTimeMs, getBreathValue(breathType), true, true
        )
        val color = activity.resources.getColor(R.color.breathHydrogen)
        breathLineData.add(fodmapHelper.createColoredDataSet(hydrogenData, color, 255, 0f, activity))
        val chartData = LineData(breathLineData)
        // A new CombinedData each time, so nothing from the previous breath data stays attached.
        // notifyDataSetChanged recomputes the chart's bounds and invalidate redraws it.
        combinedData = CombinedData()
        combinedData.setData(chartData)
        breathLineChart.setData(combinedData)
        breathLineChart.notifyDataSetChanged()
        breathLineChart.invalidate()
    }

    /**
     * Leaves breathLineData holding only the methane set until the next full load. The legend
     * colours are set by the caller before this runs.
     */
    private fun addMethaneBreathLine() {
        tvBreathType.setText(getTypeLabel(breathType))
        breathLineData.clear()
        val methaneData = summaryHelper.fermentationTrendValues(
            rangeIndex, startTimeMs, endTimeMs, getBreathValue(breathType), true, false
        )
        val color = activity.resources.getColor(R.color.breathMethane)
        breathLineData.add(fodmapHelper.createColoredDataSet(methaneData, color, 255, 0f, activity))
        val chartData = LineData(breathLineData)
        combinedData = CombinedData()
        combinedData.setData(chartData)
        breathLineChart.setData(combinedData)
        breathLineChart.notifyDataSetChanged()
        breathLineChart.invalidate()
    }

    /**
     * The default of -1 keeps the current breathType, which is how applyRange and selectAllLegends
     * call it; a dialog position is used as an ordinal. The returned list becomes breathLineData,
     * which the single-gas methods later clear and refill. Legend check states are not touched
     * here.
     */
    private fun loadBreathChart(id: Int = -1) {
        if (id != -1)
            breathType = AggregateType.values()[id]

        tvBreathType.setText(getTypeLabel(breathType))
        val typeIndex = getBreathValue(breathType)
        breathLineData = summaryHelper.fermentationSeries(rangeIndex, startTimeMs, endTimeMs, useDailyAverage, typeIndex, true)
        val chartData = LineData(breathLineData)
        combinedData = CombinedData()
        combinedData.setData(chartData)
        breathLineChart.setData(combinedData)
        breathLineChart.notifyDataSetChanged()
        breathLineChart.invalidate()
    }

    /**
     * There is no keep-current value here: the default 0 resets fodmapType to the first constant,
     * so every applyRange reload starts the meal chart on that type. A dialog position is used as
     * the ordinal.
     */
    private fun loadMealChart(id: Int = 0) {
        fodmapType = ChartStyler.FodmapType.values()[id]
        updateFodmapLabel()
        mealBarData = buildWeeklyMealData(id)
        mealBarChart.setData(mealBarData)
        mealBarChart.notifyDataSetChanged()
        mealBarChart.invalidate()
    }

    private fun buildWeeklyMealData(id: Int): BarData {
        // Positions from 5 upward are shifted by one
        val weekIndex = if (id >= 5) id + 1 else id
        // FodmapType has eight constants, since updateFodmapLabel's exhaustive when lists eight.
        // Ids 0..4 pass through unchanged and 5..7 become 6..8; for example, id 5 is sent as 6,
        // and 5 itself is never sent.
        return summaryHelper.mealBreakdownChart(rangeIndex, startTimeMs, endTimeMs, weekIndex, true)
    }

    /**
     * Marks the first period returned by getPeriodsBefore, plus an ovulation window counted from
     * its start, on two calendars turned to the window's date. When no period is returned, the
     * whole period block is hidden.
     */
    private fun loadPeriodChart() {
        periodChart.visibility = View.VISIBLE
        val logs = PeriodLogDao()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        calendar = Calendar.getInstance()
        // The displayed date steps back 30 days per range index; index 1 turns the calendars to
        // the date 30 days ago.
        calendar.add(Calendar.DAY_OF_YEAR, -(rangeIndex * 30))
        // The search cut-off is the start of the day 1 + 30 × rangeIndex days back. Index 0 gives
        // the start of yesterday, and index 2 the start of the day 61 days ago.
        val startMs = AppUtils.addDays(
            AppUtils.startOfDay(System.currentTimeMillis()),
            -(1 + (rangeIndex * 30))
        )
        val periods: List<Period> = logs.getPeriodsBefore(AppSettings.getUserId(), startMs)
        if (periods.isNotEmpty()) {
            val start = periods[0].pertains_to
            // The marked range covers duration days including the first, so a 5-day period ends 4
            // days after its start.
            val end = start + TimeUnit.DAYS.toMillis((periods[0].duration - 1).toLong())
            // Ovulation is marked from day 12 to day 17 after the period's first day.
            val ovulationStart = start + TimeUnit.DAYS.toMillis((12).toLong())
            val ovulationEnd = start + TimeUnit.DAYS.toMillis((17).toLong())

            // Ovulation marking stays on unless the user turned the track ovulation setting off.
            // When it is off, a range in year 1 is selected instead of the computed window.
            if (prefs.getBoolean("track ovulation", true)) {
                calendarViewOvulation.selectRange(CalendarDay.from(
                    AppUtils.getYear(ovulationStart),
                    AppUtils.getMonth(ovulationStart),
                    AppUtils.getDay(ovulationStart)),
                    CalendarDay.from(AppUtils.getYear(ovulationEnd),
                    AppUtils.getMonth(ovulationEnd),
                    AppUtils.getDay(ovulationEnd))
                )
            } else {
                calendarViewOvulation.selectRange(
                    CalendarDay.from(1, 1, 1),
                    CalendarDay.from(1, 1, 1)
                )
            }

            calendarViewPeriod.selectRange(CalendarDay.from(
                AppUtils.getYear(start),
                AppUtils.getMonth(start),
                AppUtils.getDay(start)),
                CalendarDay.from(
                    AppUtils.getYear(end),
                    AppUtils.getMonth(end),
                    AppUtils.getDay(end)
                )
            )
            // Both calendars are turned to the same date so that they show the same month side by
            // side.
            calendarViewPeriod.setCurrentDate(
                CalendarDay.from(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                )
            )
            calendarViewOvulation.setCurrentDate(
                CalendarDay.from(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                )
            )
        } else {
            periodChart.visibility = View.GONE
            return
        }
    }

    private fun loadSleepChart() {
        // loadStressChart makes the same provider call with false where this passes true. The x
        // animation lasts 100 ms per entry, so 30 entries take 3 seconds and an empty series takes
        // none.
        val lineData = summaryHelper.sleepOrStressChart(rangeIndex, true, true)
        sleepLineChart.setData(lineData)
        sleepLineChart.notifyDataSetChanged()
        sleepLineChart.animateX(lineData.getEntryCount() * 100)
    }

    private fun loadStressChart() {
        val lineData = summaryHelper.sleepOrStressChart(rangeIndex, false, true)
        stressLineChart.setData(lineData)
        stressLineChart.notifyDataSetChanged()
        stressLineChart.animateX(lineData.getEntryCount() * 100)
    }

    private fun loadMedicationTimeline() {
        // The medication report steps back 30 days per range index, as the period calendar
        // does.
        val reference =
            AppUtils.addDays(System.currentTimeMillis(), -30 * rangeIndex)
        // Unlike the other loaders, this one passes a single reference time rather than
        // startTimeMs and endTimeMs.
        val data: LinkedHashMap<Int, Medication> = summaryHelper.medicationByDay(reference, true)
        medicationTimeline.setMedications(data, false)
    }

    private fun loadSymptomOptions() {
        val symptoms = ArrayList<String>()
        // The all-symptoms label must stay at index 0, because the dropdown callback treats index
        // 0 as no filter.
        symptoms.add(resources.getString(R.string.trends_all_symptoms))
        symptoms.addAll(summaryHelper.weekTopSymptomLabels(rangeIndex))
        ddSymptoms.setOptions(symptoms)
    }

    private fun loadSymptomChart() {
        val typeIndex = getBreathValue(symptomType)
        // Reads symptomType and selectedSymptom but does not refresh tvSymptomType;
        // loadSymptomTrendSelected does both.
        val seriesSet = summaryHelper.symptomDetailChart(rangeIndex, startTimeMs, endTimeMs, typeIndex, selectedSymptom, true)
        symptomLineChart.setData(seriesSet)
        symptomLineChart.notifyDataSetChanged()
        // The x animation takes 30 ms per entry, so 20 entries take 600 ms, while the y animation
        // always takes 500 ms.
        symptomLineChart.animateXY(seriesSet.getEntryCount() * 30, 500)
    }

    private fun loadPoopChart() {
        // Wraps the single series from poopSeries in a fresh LineData with highlighting off. The x
        // animation runs 100 ms per entry of that series.
        val poopDataSet = LineData()
        val line = summaryHelper.poopSeries(rangeIndex, startTimeMs, endTimeMs, true)
        poopDataSet.addDataSet(line)
        poopDataSet.setHighlightEnabled(false)
        poopLineChart.setData(poopDataSet)
        poopLineChart.invalidate()
        poopLineChart.notifyDataSetChanged()
        poopLineChart.animateX(line.getEntryCount() * 100)
    }

    /**
     * The notes window is always the 30 days up to the current time and reads neither rangeIndex
     * nor the stored bounds. A new adapter and layout manager are set on every call.
     */
    private fun loadNotes() {
        val store = NoteStore()
        val notes = store.flattenNotesInRange(
            AppSettings.getUserId(),
            AppUtils.addDays(System.currentTimeMillis(), -30),
            System.currentTimeMillis()
        )
        val notesAdapter = NoteAdapter(activity)
        notesAdapter.setNotes(notes)
        notesListRv.setAdapter(notesAdapter)
        notesListRv.setLayoutManager(LinearLayoutManager(context))
    }

    /**
     * Same as loadSymptomChart, but first stores the picked aggregate and updates its label. A
     * value of -1 keeps the current aggregate.
     */
    private fun loadSymptomTrendSelected(id: Int) {
        if (id != -1)
            symptomType = AggregateType.values()[id]

        tvSymptomType.setText(getTypeLabel(symptomType))
        val typeIndex = getBreathValue(symptomType)
        val seriesSet = summaryHelper.symptomDetailChart(rangeIndex, startTimeMs, endTimeMs, typeIndex, selectedSymptom, true)
        symptomLineChart.setData(seriesSet)
        symptomLineChart.notifyDataSetChanged()
        symptomLineChart.animateXY(seriesSet.getEntryCount() * 30, 500)
    }

    // Index of the aggregate type as passed to the summary helper
    private fun getBreathValue(type: AggregateType): Int {
        // Used for both breath and symptom aggregates. A when with no else compiles only if it
        // covers every constant, so these three are the whole of AggregateType.
        return when (type) {
            AggregateType.AVERAGE -> 0
            AggregateType.HIGHEST -> 1
            AggregateType.LOWEST -> 2
        }
    }

    /**
     * Text for tvBreathType and tvSymptomType, refreshed each time those charts are reloaded
     * through their typed loaders.
     */
    private fun getTypeLabel(type: AggregateType): String {
        return when (type) {
            AggregateType.AVERAGE -> "Average"
            AggregateType.HIGHEST -> "Highest"
            AggregateType.LOWEST -> "Lowest"
            else -> ""
        }
    }

    /**
     * Used as an expression with no else, this when must list every FodmapType constant, so adding
     * one to the enum needs a label here.
     */
    private fun updateFodmapLabel() {
        tvFodmapType.text = when (fodmapType) {
            ChartStyler.FodmapType.TOTAL -> "Total"
            ChartStyler.FodmapType.FRUCTOSE -> "Fructose"
            ChartStyler.FodmapType.LACTOSE -> "Lactose"
            ChartStyler.FodmapType.SORBITOL -> "Sorbitol"
            ChartStyler.FodmapType.INULIN -> "Inulin"
            ChartStyler.FodmapType.MANNITOL -> "Mannitol"
            ChartStyler.FodmapType.FOS -> "FOS"
            ChartStyler.FodmapType.GOS -> "GOS"
        }
    }

    fun showFilterDialog(
        activity: MainActivity,
        optionsList: List<String>,
        chartTypes: FilterChartType,
        checkedId: Int,
        chartUpdateFunction: (Int) -> Unit
    ) {
        // The title comes from the lowercased enum name, so FilterChartType.BREATH gives "Filter
        // breath". Locale.ROOT keeps the lowercasing the same whatever the device locale.
        val chartTypeName = chartTypes.name.lowercase(Locale.ROOT)
        val dialog = StyledListDialog.factory.create(
            java.util.ArrayList<String>(optionsList),
            checkedId,
            "Filter $chartTypeName"
        )
        // The options are passed to the factory as a new ArrayList, and the picked position
        // reaches chartUpdateFunction through ChangedListener.
        dialog.setChangedListener(ChangedListener(chartUpdateFunction))
        AppUtils.showDialog(activity, dialog)
    }

    /**
     * Passes the picked index on to the chart's update function.
     */
    class ChangedListener(private val chartUpdateFunction: (Int) -> Unit) :
        StyledListDialog.OptionChangedListener {
        override fun onOptionChanged(position: Int) {
            chartUpdateFunction(position)
        }
    }

    fun getScreenHeightDp(): Float {
        return screenHeightDp
    }

    fun getRangeIndex(): Int {
        return rangeIndex
    }

    /**
     * Only stores the value and loads nothing; applyRange both sets it and reloads every chart.
     */
    fun setRangeIndex(index: Int) {
        rangeIndex = index
    }

    /**
     * Overrides label drawing on every x axis set up in configureCharts, using the label paint
     * that the base renderer prepares.
     */
    private inner class MultiLineXAxisRenderer(
        viewPortHandler: ViewPortHandler,
        xAxis: XAxis,
        transformer: Transformer
    ) : XAxisRenderer(viewPortHandler, xAxis, transformer) {
        override fun drawLabel(c: Canvas, formattedLabel: String, x: Float, y: Float, anchor: MPPointF, angleDegrees: Float) {
            // Only the first line of the label is drawn
            val lines = Regex("\n").split(formattedLabel, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor, angleDegrees)
        }
    }
}
