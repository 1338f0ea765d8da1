/*
 * Renders one day's card in a RecyclerView: a breath fermentation line chart with a
 * hydrogen/methane legend, a meal bar chart, symptom, stool and stress line charts, a sleep score,
 * a notes list, a period-day badge and a medication timeline. The constructor looks up every view
 * and wires the breath chart's tap-distance check, bindListeners styles the charts through
 * configureCharts and attaches click handlers, and bind stores the DailyCard and refreshes each
 * section from it. The fermentation series built in updateFermentationChart are captured by the
 * legend listeners, which rebuild the shared dataSets list on every toggle. Every navigation
 * handler opens a log list for the negated dayOffset, so dayOffset must be set before any tap.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.charts.AnalyticsLogger;
import app.charts.ChartDataProvider;
import app.charts.ChartStyler;
import app.charts.FodmapCalculator;
import app.database.RoundedBarChartRenderer;
import app.dialogs.BreathChartSettingsDialog;
import app.ui.adapters.NoteAdapter;


import kotlin.collections.CollectionsKt;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.CustomView.MedicationTimeline;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.DailyCard;
import com.prirovo.pressdemo.DataTypes.FermentationScore;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.Utils.DropDown;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DailyCardViewHolder extends RecyclerView.ViewHolder {
    private final MainActivity mainActivity;
    /**
     * True when AppSettings.usesPlainCharts() is false; it picks createColoredDataSet over
     * createPlainDataSet, and in that mode the separate hydrogen series is not added to the breath
     * chart.
     */
    private final boolean legacyRendering;

    public TextView cardTitle, cardSubtitle;
    public View cardTitleHitbox;
    public LinearLayout itemContainer, cardContentBox;
    public CombinedChart breathChart;
    private BarChart mealChart;
    private ChartDataProvider chartDataProvider;
    private MedicationTimeline medicationTimeline;
    private ConstraintLayout medicationChartLayout;
    private LineChart symptomChart, poopChart, stressChart;
    private CheckedTextView totalLegendLabel, hydrogenLegendLabel, methaneLegendLabel;
    private ImageView totalLegendIcon, methaneLegendIcon, hydrogenLegendIcon;
    private TextView sleepScoreView;
    private ImageView sleepPlusButton;
    private RecyclerView notesList;
    private ImageView notesPlusButton;
    public ImageView cardArrow;
    private ImageView breathSettingsButton;
    public TextView periodDayText;
    public ImageView periodDayBackground;
    public ConstraintLayout periodTrendsLayout;
    public View dividerLine;
    private DropDown symptomDropDown;

    /**
     * Number of x-axis labels passed to ChartStyler; stays 6 until bind overwrites it, so
     * configureCharts uses whatever value is present when bindListeners runs.
     */
    private int axisLabelCount = 6;
    /**
     * Pixel position of the last single tap on the breath chart, written by the gesture listener
     * and read by the value-selected listener to measure how far the tap was from the highlighted
     * point.
     */
    float touchX = 0, touchY = 0;
    private DailyCard dailyCard;

    /**
     * dayOffset is negated before it is handed to LogListFragment, the log screen and the scroll
     * preference, while updatePeriodDay subtracts it in whole days from the current time.
     */
    public int position, dayOffset, scrollDayOffset, viewMode = 1;

    private ChartStyler chartStyler = new ChartStyler();

    private int mealColor, hydrogenColor, methaneColor, primaryColor;

    /**
     * Only the legend toggle paths assign this; updateFermentationChart builds its own local
     * CombinedData instead.
     */
    public CombinedData chartData;
    private BarData mealBarData;
    private BarDataSet mealDataSet;
    private ArrayList<BarEntry> mealEntries = new ArrayList<>();
    /**
     * Line data sets currently drawn on the breath chart; updateFermentationChart replaces the
     * list, and showDualSeries and showSingleSeries clear and refill it, so it must be built
     * before any legend tap.
     */
    public ArrayList<ILineDataSet> dataSets;

    /**
     * Symptom name filter passed to the provider; null means all symptoms.
     */
    private String selectedSymptom = null;

    public DailyCardViewHolder(View root_view, final MainActivity mainActivity) {
        super(root_view);
        this.mainActivity = mainActivity;

        // Captured by the value-selected listener below so it can record which card to scroll back
        // to.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(root_view.getContext());

        legacyRendering = !AppSettings.usesPlainCharts();

        cardTitle = root_view.findViewById(R.id.card_title);
        cardSubtitle = root_view.findViewById(R.id.card_subtitle);
        cardTitleHitbox = root_view.findViewById(R.id.card_title_hitbox);
        itemContainer = root_view.findViewById(R.id.item_daily_card);
        cardContentBox = root_view.findViewById(R.id.daily_card_content_box);
        breathChart = root_view.findViewById(R.id.breathTrendChart);
        mealChart = root_view.findViewById(R.id.mealTrendChart);
        chartDataProvider = new ChartDataProvider(mainActivity);
        medicationTimeline = root_view.findViewById(R.id.medLineChart);
        medicationChartLayout = root_view.findViewById(R.id.medChart);
        symptomChart = root_view.findViewById(R.id.symptomLineChart);
        poopChart = root_view.findViewById(R.id.poopLineChart);
        stressChart = root_view.findViewById(R.id.stressLineChart);
        totalLegendLabel = root_view.findViewById(R.id.tvTotalLegend);
        hydrogenLegendLabel = root_view.findViewById(R.id.tvHydrogenLegend);
        methaneLegendLabel = root_view.findViewById(R.id.tvMethaneLegend);
        totalLegendIcon = root_view.findViewById(R.id.ivTotalLegend);
        methaneLegendIcon = root_view.findViewById(R.id.ivMethaneLegend);
        hydrogenLegendIcon = root_view.findViewById(R.id.ivHydrogenLegend);
        sleepScoreView = root_view.findViewById(R.id.sleepScore);
        sleepPlusButton = root_view.findViewById(R.id.sleepPlus);
        notesList = root_view.findViewById(R.id.notesListRV);
        notesPlusButton = root_view.findViewById(R.id.notesPlus);
        cardArrow = root_view.findViewById(R.id.card_arrow);
        breathSettingsButton = root_view.findViewById(R.id.breathSettings);
        periodDayText = root_view.findViewById(R.id.periodDay);
        periodDayBackground = root_view.findViewById(R.id.periodDayBackground);
        periodTrendsLayout = root_view.findViewById(R.id.periodTrends);
        dividerLine = root_view.findViewById(R.id.line6);

        symptomDropDown = root_view.findViewById(R.id.ddSymptoms);
        // The drop-down reports its option index and label; index 0 is the "all symptoms" entry
        // added first in updateSymptomChart.
        symptomDropDown.setCallback(this::onSymptomSelected);

        mealColor = mainActivity.getResources().getColor(R.color.mealPrimary);
        hydrogenColor = mainActivity.getResources().getColor(R.color.breathHydrogen);
        methaneColor = mainActivity.getResources().getColor(R.color.breathMethane);
        primaryColor = mainActivity.getResources().getColor(R.color.primaryColor);

        // The marker is drawn when an entry is highlighted on the breath chart.
        MarkerOffsetView markerView = new MarkerOffsetView(root_view.getContext(), R.layout.daily_card_marker_view);
        breathChart.setMarker(markerView);
        // Only the single-tap callback does work; the rest are empty overrides the interface
        // requires.
        breathChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float lastPerformedX, float lastPerformedY) {
            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // Stored so onValueSelected can compare the tap with the pixel position of the
                // chosen entry.
                touchX = me.getX();
                touchY = me.getY();
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }
        });
        breathChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry ce, Highlight h) {
                // Squared pixel distances in x and y between the tap and the highlight; no square
                // root is taken, so the sum is compared against the threshold as it stands.
                double dist1, dist2;
                if (ce instanceof BarEntry) {
                    // For bars only a tap above the highlight's top point counts vertically,
                    // because y grows downward and negative differences (taps lower down, inside
                    // the bar) are clamped to 0.
                    dist1 = Math.pow((h.getXPx() - touchX), 2);
                    dist2 = Math.pow((Math.max((h.getYPx() - touchY), 0)), 2);
                } else {
                    dist1 = Math.pow((h.getXPx() - touchX), 2);
                    dist2 = Math.pow((h.getYPx() - touchY), 2);
                }
                // Example: a tap 40 px right of and 20 px below a line point gives 1600 + 400 =
                // 2000; if dpToPx(900) returns 1800, the list opens, otherwise the marker alone
                // stays.
                if (dist1 + dist2 > AppUtils.dpToPx(mainActivity, 900)) { // only opens the list when the touch lies far from the selected value
                    // Saved negated so the list screen gets the same positive day count that
                    // LogListFragment.newInstance receives below.
                    prefs.edit().putInt("daily card to scroll to", dayOffset * -1).apply();
                    // The Handler posts to the looper of the thread that built the holder; the 100
                    // ms delay lets the preference write and the current touch finish before the
                    // fragment is shown.
                    new Handler().postDelayed(() -> scrollToMealList(mainActivity), 100);
                    AnalyticsLogger.logEvent("tapped_meal_chart");
                }
            }

            @Override
            public void onNothingSelected() {
            }

            private void scrollToMealList(MainActivity mainActivity) {
                mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, ""), "BreathMealListFragment", true);
            }
        });

        breathChart.invalidate();
    }

    /**
     * Sets fixed, non-interactive behaviour on the breath and meal charts (no zoom, drag or tap
     * highlighting, hidden legends and right axes) and styles every chart's axes through
     * ChartStyler; it is called again on each bindListeners call.
     */
    private void configureCharts() {
        breathChart.setDoubleTapToZoomEnabled(false);
        breathChart.getAxisRight().setEnabled(false);
        breathChart.setPinchZoom(false);
        breathChart.setDrawBarShadow(false);
        breathChart.setScaleXEnabled(false);
        breathChart.setScaleYEnabled(false);
        breathChart.setDescription(null);
        breathChart.getLegend().setEnabled(false);
        breathChart.setDragEnabled(false);
        breathChart.setHighlightFullBarEnabled(false);
        breathChart.setExtraOffsets(-5, 5, 12, 10);
        breathChart.setDrawOrder(new CombinedChart.DrawOrder[]{});
        breathChart.setExtraBottomOffset(20);
        breathChart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        breathChart.getLegend().setFormSize(20);
        breathChart.setHighlightPerDragEnabled(false);
        breathChart.setHighlightPerTapEnabled(false);

        // Apply styling
        XAxis xBreathAxis = breathChart.getXAxis();
        // Uses axisLabelCount as it stands now, which may still be the default 6 if bind has not
        // run yet.
        chartStyler.styleTimeAxis(xBreathAxis, axisLabelCount, mainActivity);

        YAxis leftYBreathAxis = breathChart.getAxisLeft();
        chartStyler.styleYAxisForChart(leftYBreathAxis, "Breath Chart", mainActivity);

        // Configure meal chart
        RoundedBarChartRenderer mealRenderer = new RoundedBarChartRenderer(mealChart,
                mealChart.getAnimator(), mealChart.getViewPortHandler());
        // Bars get corners of 5 dp, converted to pixels for the renderer.
        mealRenderer.setCornerRadius(AppUtils.dpToPx(mealChart.getContext(), 5));
        mealChart.setRenderer(mealRenderer);
        mealChart.setDoubleTapToZoomEnabled(false);
        mealChart.getAxisRight().setEnabled(false);
        mealChart.setPinchZoom(false);
        mealChart.setDrawBarShadow(false);
        mealChart.setScaleXEnabled(false);
        mealChart.setScaleYEnabled(false);
        mealChart.setDescription(null);
        mealChart.getLegend().setEnabled(false);
        mealChart.setDragEnabled(false);
        mealChart.setHighlightPerDragEnabled(false);
        mealChart.setExtraOffsets(-5, 5, 12, 10);
        mealChart.setExtraBottomOffset(20);
        mealChart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        mealChart.getLegend().setFormSize(20);
        mealChart.setHighlightPerTapEnabled(false);
        mealChart.setHighlightPerDragEnabled(false);

        // Starts from mealEntries, which holds no entries here; updateMealChart later replaces the
        // chart data with a fresh data set.
        mealDataSet = new ProgressDataSet(mealEntries, "Home");
        List<Integer> colors = CollectionsKt.listOf(new Integer[]{
                mainActivity.getResources().getColor(R.color.mealPrimary, null),
                mainActivity.getResources().getColor(R.color.resultMed, null),
                mainActivity.getResources().getColor(R.color.resultMedLowerAlpha, null),
                CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh, null)
        });
        mealDataSet.setColors(colors);
        mealBarData = new BarData(mealDataSet);
        // Width 1.2 holds only until updateMealChart installs its own BarData with width 0.8.
        mealBarData.setBarWidth(1.2f);
        mealBarData.setDrawValues(false);
        mealChart.setData(mealBarData);

        XAxis xMealAxis = mealChart.getXAxis();
        chartStyler.styleTimeAxis(xMealAxis, axisLabelCount, mainActivity);

        YAxis yMealAxis = mealChart.getAxisLeft();
        chartStyler.styleYAxisForChart(yMealAxis, "Meal Chart", mainActivity);

        // Apply styling to all other charts
        chartStyler.applyChartOffsets(symptomChart, "Symptom Chart");
        // The symptom, stool and stress charts all get offsets, a time x-axis and a left y-axis
        // styled by chart name.
        XAxis xSymptomAxis = symptomChart.getXAxis();
        chartStyler.styleTimeAxis(xSymptomAxis, axisLabelCount, mainActivity);
        YAxis ySymptomAxis = symptomChart.getAxisLeft();
        chartStyler.styleYAxisForChart(ySymptomAxis, "Symptom Chart", mainActivity);

        chartStyler.applyChartOffsets(poopChart, "Poop Chart");
        XAxis xPoopAxis = poopChart.getXAxis();
        chartStyler.styleTimeAxis(xPoopAxis, axisLabelCount, mainActivity);
        YAxis yPoopAxis = poopChart.getAxisLeft();
        chartStyler.styleYAxisForChart(yPoopAxis, "Poop Chart", mainActivity);

        chartStyler.applyChartOffsets(stressChart, "Stress Chart");
        XAxis xStressAxis = stressChart.getXAxis();
        chartStyler.styleTimeAxis(xStressAxis, axisLabelCount, mainActivity);
        YAxis yStressAxis = stressChart.getAxisLeft();
        chartStyler.styleYAxisForChart(yStressAxis, "Stress Chart", mainActivity);
    }

    /**
     * Buckets the day's fermentation scores by toDayIndex of their key, averages total, hydrogen
     * and methane per bucket, and starts a new line series whenever the gap since the last bucket
     * exceeds 11, so the chart shows breaks instead of joining distant readings.
     */
    private void updateFermentationChart() {
        ArrayList<ArrayList<Entry>> totalSeries = new ArrayList<>();
        ArrayList<ArrayList<Entry>> h2Series = new ArrayList<>();
        ArrayList<ArrayList<Entry>> ch4Series = new ArrayList<>();
        float ch4Sum = 0;
        // With no scores all three series lists stay empty, no line is drawn and both gas legends
        // are hidden.
        if (dailyCard.f_scores.size() > 0) {
            hydrogenLegendLabel.setVisibility(View.VISIBLE);
            hydrogenLegendIcon.setVisibility(View.VISIBLE);
            totalSeries.add(new ArrayList<>());
            h2Series.add(new ArrayList<>());
            ch4Series.add(new ArrayList<>());
            int scoreCount = 0;
            int lastSeen = 0;
            float scoreTotalSum = 0f, scoreH2Sum = 0f, scoreCH4Sum = 0f;
            // A bucket is closed only when the index rises above lastSeen, so an entry with an
            // equal or lower index is added to the bucket that is open.
            for (Map.Entry<Float, FermentationScore> score : dailyCard.f_scores.entrySet()) {
                int score_day = toDayIndex(score.getKey());
                // Example: with lastSeen 0 and a first key in bucket 20, nothing is flushed (count
                // 0), lastSeen becomes 11, and 20 > 11 opens a second series, leaving the first
                // empty; it is skipped later.
                if (score_day > lastSeen) {
                    if (scoreCount > 0) {
                        // Each stored value is max(average/10, 0.1) × 10, which equals
                        // max(average, 1), so a zero average still plots at 1.
                        totalSeries.get(totalSeries.size() - 1).add(new Entry(lastSeen, Math.max(scoreTotalSum / scoreCount, 0.1f) * 10));
                        h2Series.get(h2Series.size() - 1).add(new Entry(lastSeen, Math.max(scoreH2Sum / scoreCount, 0.1f) * 10));
                        ch4Series.get(ch4Series.size() - 1).add(new Entry(lastSeen, Math.max(scoreCH4Sum / scoreCount, 0.1f) * 10));
                    }
                    // A bucket more than 11 indices past the previous one starts new lists, so the
                    // lines break there.
                    lastSeen += 11;
                    if (score_day > lastSeen) {
                        totalSeries.add(new ArrayList<>());
                        h2Series.add(new ArrayList<>());
                        ch4Series.add(new ArrayList<>());
                    }
                    lastSeen = score_day;
                    scoreCount = 0;
                    scoreTotalSum = 0f;
                    scoreH2Sum = 0f;
                    scoreCH4Sum = 0f;
                }
                // Scores are divided by 10 here and multiplied by 10 when flushed: scores 30 and
                // 50 in one bucket sum to 8 over 2 readings, average 4, plotted at 40.
                scoreTotalSum += score.getValue().fermentation_score / 10f;
                scoreH2Sum += score.getValue().fermentation_score_h2 / 10f;
                scoreCH4Sum += score.getValue().fermentation_score_ch4 / 10f;
                // Running bucket sums are added on each pass; ch4Sum stays 0 when every methane
                // score is 0 and is only compared with 0 further down.
                ch4Sum += scoreCH4Sum;
                scoreCount += 1;  // Increment the count after adding the scores
            }

            // The loop only flushes a bucket when a higher one arrives, so the final bucket is
            // written here.
            if (scoreCount > 0) {  // This block will handle the last set of accumulated data
                totalSeries.get(totalSeries.size() - 1).add(new Entry(lastSeen, Math.max(scoreTotalSum / scoreCount, 0.1f) * 10));
                h2Series.get(h2Series.size() - 1).add(new Entry(lastSeen, Math.max(scoreH2Sum / scoreCount, 0.1f) * 10));
                ch4Series.get(ch4Series.size() - 1).add(new Entry(lastSeen, Math.max(scoreCH4Sum / scoreCount, 0.1f) * 10));
            }
        } else {
            hydrogenLegendLabel.setVisibility(View.GONE);
            methaneLegendLabel.setVisibility(View.GONE);
            hydrogenLegendIcon.setVisibility(View.GONE);
            methaneLegendIcon.setVisibility(View.GONE);
        }

        // A new list replaces dataSets, so data sets left by an earlier legend toggle are
        // discarded on rebind.
        dataSets = new ArrayList<>();
        for (ArrayList<Entry> h2ChartEntries : h2Series) {
            if (h2ChartEntries.isEmpty()) continue;
            // A single point cannot draw a line, so it is padded to three points at x − 1, x and x
            // + 1 with the same y.
            if (h2ChartEntries.size() == 1) {
                Entry start = h2ChartEntries.get(0), end = h2ChartEntries.get(h2ChartEntries.size() - 1);
                h2ChartEntries.add(0, new Entry(start.getX() - 1, start.getY()));
                h2ChartEntries.add(new Entry(end.getX() + 1, end.getY()));
            }
            // Hydrogen is drawn on its own only in plain mode; the legacy path shows the total
            // series instead.
            if (!legacyRendering) {
                dataSets.add(chartStyler.createPlainDataSet(h2ChartEntries, hydrogenColor));
            }
        }

        for (ArrayList<Entry> totalChartEntries : totalSeries) {
            if (totalChartEntries.isEmpty()) continue;
            if (totalChartEntries.size() == 1) {
                Entry start = totalChartEntries.get(0), end = totalChartEntries.get(totalChartEntries.size() - 1);
                totalChartEntries.add(0, new Entry(start.getX() - 1, start.getY()));
                totalChartEntries.add(new Entry(end.getX() + 1, end.getY()));
            }
            // In legacy mode the total series takes the hydrogen colour; in plain mode it uses the
            // primary colour.
            if (legacyRendering) {
                dataSets.add(chartStyler.createColoredDataSet(totalChartEntries, hydrogenColor, 255, 0, mainActivity));
            } else {
                dataSets.add(chartStyler.createPlainDataSet(totalChartEntries, primaryColor));
            }
        }


        // Methane lines are skipped and their legend hidden only when every methane score is 0 and
        // the device setting is not gen 2.
        if (ch4Sum == 0 && !AppSettings.isGen2()) {
            methaneLegendLabel.setVisibility(View.GONE);
            methaneLegendIcon.setVisibility(View.GONE);
        } else {

            for (ArrayList<Entry> ch4ChartEntries : ch4Series) {

                if (ch4ChartEntries.isEmpty()) continue;
                if (ch4ChartEntries.size() == 1) {
                    Entry start = ch4ChartEntries.get(0), end = ch4ChartEntries.get(ch4ChartEntries.size() - 1);
                    ch4ChartEntries.add(0, new Entry(start.getX() - 1, start.getY()));
                    ch4ChartEntries.add(new Entry(end.getX() + 1, end.getY()));
                }
                if (legacyRendering) {
                    dataSets.add(chartStyler.createColoredDataSet(ch4ChartEntries, methaneColor, 255, 0, mainActivity));
                } else {
                    dataSets.add(chartStyler.createPlainDataSet(ch4ChartEntries, methaneColor));
                }
            }
            // totalSeries is non-empty whenever any score exists, so this only keeps the methane
            // legend hidden on a day with no scores.
            if (totalSeries.size() > 0) {
                methaneLegendLabel.setVisibility(View.VISIBLE);
                methaneLegendIcon.setVisibility(View.VISIBLE);
            }
        }

        CombinedData combinedTrendData = new CombinedData();
        combinedTrendData.setData(new LineData(dataSets));
        breathChart.setData(combinedTrendData);
        // The listeners capture this bind's series lists, so a toggle redraws from the data of the
        // card bound most recently.
        hydrogenLegendLabel.setOnClickListener(view -> onHydrogenToggle(totalSeries, ch4Series, h2Series, view));
        methaneLegendLabel.setOnClickListener(view -> onMethaneToggle(totalSeries, ch4Series, view));
    }

    /**
     * Sums the day's adjusted FODMAP values per toDayIndex bucket into one bar each; unlike the
     * breath chart, gaps never split anything, and foodCount only marks whether a bucket holds any
     * logs.
     */
    private void updateMealChart(DailyCard dailyCard) {
        ArrayList<BarEntry> unitBarChartEntries = new ArrayList<>();
        if (dailyCard.food_logs.size() > 0) {
            int lastSeen = 0;
            int foodCount = 0;
            int fodmapSum = 0;
            for (Map.Entry<Float, FodmapCalculator.MealResult> s : dailyCard.food_logs.entrySet()) {
                int day = toDayIndex(s.getKey());
                if (day > lastSeen) {
                    if (foodCount > 0) {
                        // fodmapSum / 1 is integer division and leaves the value as is; Math.max
                        // with 0.5f turns a zero sum into a 0.5 bar so the bucket stays visible.
                        unitBarChartEntries.add(new BarEntry(lastSeen, Math.max(fodmapSum / 1, 0.5f)));
                    }
                    lastSeen = day;
                    foodCount = 0;
                    fodmapSum = 0;
                }
                // Each log is capped at 200; the compound += casts the running total to int, so
                // 12.7 then 3.6 give 12 and then (int) 15.6 = 15.
                float fodmap = Math.min(s.getValue().getFodmapAdjusted(), 200);
                fodmapSum += fodmap;
                foodCount += 1;
            }
            if (foodCount > 0) {
                unitBarChartEntries.add(new BarEntry(lastSeen, Math.max(fodmapSum / 1, 0.5f)));
            }
        }

        // This local set shadows the mealDataSet field, which keeps the set built in
        // configureCharts.
        ProgressDataSet mealDataSet = new ProgressDataSet(unitBarChartEntries, "Home");
        mealDataSet.setColor(mealColor);
        mealDataSet.setHighLightColor(mealColor);
        mealDataSet.setHighLightAlpha(255);
        List<Integer> colors = CollectionsKt.listOf(new Integer[]{
                CustomApplication.getAppContext().getResources().getColor(R.color.mealPrimary, null),
                CustomApplication.getAppContext().getResources().getColor(R.color.resultMed, null),
                CustomApplication.getAppContext().getResources().getColor(R.color.resultMedLowerAlpha, null),
                CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh, null)
        });
        mealDataSet.setColors(colors);
        mealBarData = new BarData(mealDataSet);
        // Narrower than the 1.2 set in configureCharts; this width is the one the chart keeps
        // after bind.
        mealBarData.setBarWidth(0.8f);
        mealBarData.setDrawValues(false);
        mealChart.setData(mealBarData);
    }

    private void updateNotes(DailyCard dailyCard) {
        // Each bind builds a new adapter and layout manager from the card's note logs.
        NoteAdapter noteAdapter = new NoteAdapter(mainActivity);
        noteAdapter.setNotes(dailyCard.note_logs);
        notesList.setAdapter(noteAdapter);
        notesList.setLayoutManager(new LinearLayoutManager(mainActivity));
    }

    private void updatePeriodDay(DailyCard dailyCard) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        // Timestamp dayOffset whole days before now, in milliseconds (86,400,000 per day).
        long nowDate = System.currentTimeMillis() - (dayOffset * 86400000L); //get the date for the day of the card
        // Example: a period start 3.5 days before nowDate floors to 3, shown as "Day 4".
        int days = (int) Math.floor((double) (nowDate - dailyCard.period.pertains_to) / (86400000L)); //get the number of days since the last period start
        // "Start" is shown when no start is recorded (0) or 28 or more days have passed.
        String periodTextValue = dailyCard.period.pertains_to == 0 || days >= 28 ? "Start" : "Day " + (days + 1);
        periodDayText.setText(periodTextValue); //show day1 for 0 days apart and so on

        // First day of the period
        if (dailyCard.period.pertains_to == AppUtils.startOfDay(nowDate)) {
            // Matches only when the stored start equals the exact start-of-day value for nowDate.
            periodDayBackground.setBackground(mainActivity.getResources().getDrawable(R.drawable.rounded_period_background));
        }
        // Within the period
        else if (nowDate > dailyCard.period.pertains_to && nowDate < dailyCard.period.pertains_to + dailyCard.period.duration * 86400000L) {
            // Example: with duration 5, any nowDate strictly between the start and start + 5 days
            // gets the period background.
            periodDayBackground.setBackground(mainActivity.getResources().getDrawable(R.drawable.rounded_period_background));
        }
        // Between day 12 and day 18 after the period start, if ovulation tracking is enabled
        else if (nowDate > dailyCard.period.pertains_to + 86400000L * 12 && nowDate <= dailyCard.period.pertains_to + 86400000L * 18 && prefs.getBoolean("track ovulation", true)) {
            // The preference defaults to true when it has never been written; the window runs from
            // just past day 12 to day 18 inclusive.
            periodDayBackground.setBackground(mainActivity.getResources().getDrawable(R.drawable.rounded_ovulation_background));
        } else {
            periodDayBackground.setBackground(mainActivity.getResources().getDrawable(R.drawable.rounded_rectangle));
        }
    }

    private void updatePoopChart() {
        LineData chartData = new LineData();
        // Data comes from ChartDataProvider for this card's offset; highlighting is disabled so
        // taps fall through to the click listener.
        ILineDataSet dataSet = chartDataProvider.poopChart(dayOffset);
        chartData.addDataSet(dataSet);
        chartData.setHighlightEnabled(false);
        poopChart.setData(chartData);
        poopChart.invalidate();
        // invalidate is called before notifyDataSetChanged, so the chart recalculates after the
        // redraw request.
        poopChart.notifyDataSetChanged();
    }

    private void updateSleepScore(DailyCard dailyCard) {
        // A score of −1 or lower means no sleep log, which shows the plus button instead.
        float sleepScoreValue = dailyCard.sleep_score;
        if (sleepScoreValue > -1) {
            sleepScoreView.setText(String.valueOf(sleepScoreValue));
            setScoreColor(sleepScoreView, dailyCard.sleep_score, true);
            sleepScoreView.setVisibility(View.VISIBLE);
            sleepPlusButton.setVisibility(View.GONE);
            // This replaces the onSleepScoreClick listener set in bindListeners when bind runs
            // after it, since a view keeps only its last click listener.
            sleepScoreView.setOnClickListener(this::onSleepClick);
        } else {
            sleepScoreView.setVisibility(View.GONE);
            sleepPlusButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateStressChart() {
        LineData chartData = new LineData();
        ILineDataSet dataSet = chartDataProvider.stressChart(dayOffset);
        chartData.addDataSet(dataSet);
        chartData.setHighlightEnabled(false);
        stressChart.setData(chartData);
        stressChart.invalidate();
        stressChart.notifyDataSetChanged();
    }

    private void updateSymptomChart() {
        // "All symptoms" is always option 0, which onSymptomSelected maps to a null filter.
        ArrayList<String> options = new ArrayList<>();
        options.add(CustomApplication.getAppContext().getResources().getString(R.string.trends_all_symptoms));
        options.addAll(chartDataProvider.dayTopSymptomLabels(dayOffset));
        symptomDropDown.setOptions(options);
        LineData chartData = chartDataProvider.symptomChart(dayOffset, selectedSymptom);
        symptomChart.setData(chartData);
        symptomChart.notifyDataSetChanged();
        // Animation length grows with data: 10 entries animate x over 300 ms, y always over 500
        // ms.
        symptomChart.animateXY(chartData.getEntryCount() * 30, 500);
    }

    /**
     * Legend state machine on the two checked labels: from both checked, tapping hydrogen isolates
     * hydrogen and unchecks methane; from any single-gas state, or when hydrogen alone is checked,
     * it resets both to checked and redraws the dual view; with both unchecked it shows hydrogen
     * alone.
     */
    private void onHydrogenToggle(ArrayList<ArrayList<Entry>> totalEntries, ArrayList<ArrayList<Entry>> methaneEntries, ArrayList<ArrayList<Entry>> hydrogenEntries, View v) {
        if (hydrogenLegendLabel.isChecked()) {
            hydrogenLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.textPrimary));
            hydrogenLegendIcon.clearColorFilter();
            if (!methaneLegendLabel.isChecked()) {
                resetLegendColors();
                // The total series is passed first, so the dual view draws it in the hydrogen
                // colour next to methane.
                showDualSeries(totalEntries, methaneEntries);
            } else {
                methaneLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.breathMethaneLowerAlpha), PorterDuff.Mode.SRC_IN);
                methaneLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                methaneLegendLabel.setChecked(false);
                totalLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                totalLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN);
                showSingleSeries(hydrogenEntries, hydrogenColor);
            }
        } else {
            hydrogenLegendLabel.setChecked(true);
            if (!methaneLegendLabel.isChecked()) {
                methaneLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.breathMethaneLowerAlpha), PorterDuff.Mode.SRC_IN);
                methaneLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                hydrogenLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.textPrimary));
                methaneLegendLabel.setChecked(false);
                totalLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                totalLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN);
                showSingleSeries(hydrogenEntries, hydrogenColor);
            } else {
                resetLegendColors();
                showDualSeries(totalEntries, methaneEntries);
            }
        }
    }

    /**
     * Marks both gas labels checked and removes every dimming filter, the state the dual view
     * expects.
     */
    private void resetLegendColors() {
        hydrogenLegendLabel.setChecked(true);
        methaneLegendLabel.setChecked(true);
        methaneLegendIcon.clearColorFilter();
        hydrogenLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.textPrimary));
        methaneLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.textPrimary));
        hydrogenLegendIcon.clearColorFilter();
        totalLegendIcon.clearColorFilter();
        totalLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.textPrimary));
    }

    /**
     * Rebuilds dataSets from the two captured lists and shows the methane legend; the first and
     * last entries are re-inserted at the same x, which lengthens the captured lists by two on
     * each call.
     */
    private void showDualSeries(ArrayList<ArrayList<Entry>> hydrogenEntries, ArrayList<ArrayList<Entry>> methaneEntries) {
        dataSets.clear();
        for (ArrayList<Entry> hydrogenChartEntries : hydrogenEntries) {
            if (hydrogenChartEntries.isEmpty()) continue;
            Entry start = hydrogenChartEntries.get(0), end = hydrogenChartEntries.get(hydrogenChartEntries.size() - 1);
            hydrogenChartEntries.add(0, new Entry(start.getX(), start.getY()));
            hydrogenChartEntries.add(new Entry(end.getX(), end.getY()));
            if (legacyRendering) {
                dataSets.add(chartStyler.createColoredDataSet(hydrogenChartEntries, hydrogenColor, 255, 0, mainActivity));
            } else {
                dataSets.add(chartStyler.createPlainDataSet(hydrogenChartEntries, hydrogenColor));
            }
        }
        for (ArrayList<Entry> methaneChartEntries : methaneEntries) {
            if (methaneChartEntries.isEmpty()) continue;
            Entry start = methaneChartEntries.get(0), end = methaneChartEntries.get(methaneChartEntries.size() - 1);
            methaneChartEntries.add(0, new Entry(start.getX(), start.getY()));
            methaneChartEntries.add(new Entry(end.getX(), end.getY()));
            if (legacyRendering) {
                dataSets.add(chartStyler.createColoredDataSet(methaneChartEntries, methaneColor, 255, 0, mainActivity));
            } else {
                dataSets.add(chartStyler.createPlainDataSet(methaneChartEntries, methaneColor));
            }
        }
        methaneLegendLabel.setVisibility(View.VISIBLE);
        methaneLegendIcon.setVisibility(View.VISIBLE);
        // The new data replaces the chart's data, and notifyDataSetChanged makes the chart
        // recompute before invalidate redraws.
        chartData = new CombinedData();
        chartData.setData(new LineData(dataSets));
        breathChart.setData(chartData);
        breathChart.notifyDataSetChanged();
        breathChart.invalidate();
    }

    /**
     * Mirrors onHydrogenToggle with the gases swapped: from both checked a methane tap isolates
     * methane; from a single-gas state it resets to the dual view.
     */
    private void onMethaneToggle(ArrayList<ArrayList<Entry>> totalEntries, ArrayList<ArrayList<Entry>> methaneEntries, View v) {
        if (methaneLegendLabel.isChecked()) {
            methaneLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.textPrimary));
            methaneLegendIcon.clearColorFilter();
            if (!hydrogenLegendLabel.isChecked()) {
                resetLegendColors();
                showDualSeries(totalEntries, methaneEntries);
            } else {
                hydrogenLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.breathHydrogenLowerAlpha), PorterDuff.Mode.SRC_IN);
                methaneLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.textPrimary));
                hydrogenLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                hydrogenLegendLabel.setChecked(false);
                totalLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                totalLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN);
                showSingleSeries(methaneEntries, methaneColor);
            }
        } else {
            methaneLegendLabel.setChecked(true);
            if (!hydrogenLegendLabel.isChecked()) {
                hydrogenLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.breathHydrogenLowerAlpha), PorterDuff.Mode.SRC_IN);
                hydrogenLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                hydrogenLegendLabel.setChecked(false);
                totalLegendLabel.setTextColor(mainActivity.getResources().getColor(R.color.colorLight));
                totalLegendIcon.setColorFilter(mainActivity.getResources().getColor(R.color.iconGrey), PorterDuff.Mode.SRC_IN);
                showSingleSeries(methaneEntries, methaneColor);
            } else {
                resetLegendColors();
                showDualSeries(totalEntries, methaneEntries);
            }
        }
    }

    /**
     * Draws one gas alone; it always uses createColoredDataSet, whatever legacyRendering says, and
     * like showDualSeries adds copies of the end points to the captured lists.
     */
    private void showSingleSeries(ArrayList<ArrayList<Entry>> seriesEntries, int color) {
        dataSets.clear();
        for (ArrayList<Entry> chartEntries : seriesEntries) {
            if (chartEntries.isEmpty()) continue;
            Entry start = chartEntries.get(0), end = chartEntries.get(chartEntries.size() - 1);
            chartEntries.add(0, new Entry(start.getX(), start.getY()));
            chartEntries.add(new Entry(end.getX(), end.getY()));
            dataSets.add(chartStyler.createColoredDataSet(chartEntries, color, 255, 0, mainActivity));
        }
        chartData = new CombinedData();
        chartData.setData(new LineData(dataSets));
        breathChart.setData(chartData);
        breathChart.notifyDataSetChanged();
        breathChart.invalidate();
    }

    private void onSleepClick(View v) {
        AnalyticsLogger.logEvent("tapped_sleep_chart");
        // The log screen takes the day as a positive count, hence the negation.
        final int dayOffset = this.dayOffset * -1;
        AppUtils.openLogScreen(mainActivity, 3, dayOffset);
    }

    /**
     * Any id other than 0 filters by the chosen label; both branches redraw the chart.
     */
    private void onSymptomSelected(int symptomId, String symptomName) {
        if (symptomId == 0) {
            selectedSymptom = null;
            updateSymptomChart();
        } else {
            selectedSymptom = symptomName;
            updateSymptomChart();
        }
    }

    /**
     * Static, so it reaches the activity only through its parameter.
     */
    private static void onBreathSettingsClick(MainActivity activity, View v) {
        AppUtils.showDialog(activity, new BreathChartSettingsDialog(activity));
    }

    /**
     * Must run before the user can tap anything, since it sets every click handler; the answers,
     * intervals and hasSymptoms arguments are not read here.
     */
    public void bindListeners(List<Answer> answers, LinkedHashMap<Integer, Pair<Float, Float>> intervals, boolean hasSymptoms) {
        final MainActivity mainActivity = this.mainActivity;

        // Re-applies chart styling and renderers each call, using the axis label count set at that
        // time.
        configureCharts();

        breathSettingsButton.setOnClickListener(view -> onBreathSettingsClick(mainActivity, view));
        sleepPlusButton.setOnClickListener(view -> onSleepPlusClick(mainActivity, view));
        notesPlusButton.setOnClickListener(view -> onNotesPlusClick(mainActivity, view));
        breathChart.setOnClickListener(view -> onBreathChartClick(view));
        mealChart.setOnClickListener(view -> onMealChartClick(view));
        symptomChart.setOnClickListener(view -> onSymptomChartClick(view));
        medicationTimeline.setOnClickListener(view -> onMedicationChartClick(view));
        sleepScoreView.setOnClickListener(view -> onSleepScoreClick(view));
        stressChart.setOnClickListener((view -> onStressChartClick(view)));
        poopChart.setOnClickListener((view -> onPoopChartClick(view)));
        notesList.setOnClickListener((view -> onNotesClick(view)));

        // This only hides the layout; nothing here makes it visible again when tracking is on.
        if (!AppSettings.isMedicationTrackingEnabled()) {
            medicationChartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each chart handler opens LogListFragment for the negated day with its chart name; symptom
     * and medication lists use their own fragment tags, the rest share "BreathMealListFragment".
     */
    private void onMealChartClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Meal Chart"), "BreathMealListFragment", true);
    }

    /**
     * Does the same as onSleepClick: logs the tap and opens the log screen with 3 and the negated
     * offset.
     */
    private void onSleepPlusClick(MainActivity mainActivity, View v) {
        AnalyticsLogger.logEvent("tapped_sleep_chart");
        final int dayOffset = this.dayOffset * -1;
        AppUtils.openLogScreen(mainActivity, 3, dayOffset);
    }

    /**
     * Opens the log screen with 7 and the negated offset after logging the tap.
     */
    private void onNotesPlusClick(MainActivity mainActivity, View v) {
        final int day = dayOffset * -1;

        AnalyticsLogger.logEvent("pressed_log_note_card");
        AppUtils.openLogScreen(mainActivity, 7, day);
    }

    /**
     * Divides the key by 30 and truncates toward zero, so 95 gives 3 and 29.9 gives 0; negative
     * keys also truncate toward zero.
     */
    private int toDayIndex(float dayOffset) {
        return (int) (dayOffset / 30f);
    }

    /**
     * Above 6 maps to one end of the scale, above 3 to the middle, else the other end; with
     * background true a score of 7 gets resultLow, with false it gets resultHigh.
     */
    public void setScoreColor(TextView scoreTextView, float sleepScore, boolean background) {
        scoreTextView.setTextColor(background ? // the flag inverts the colour scale
                sleepScore > 6 ? androidx.core.content.res.ResourcesCompat.getColor(mainActivity.getResources(), R.color.resultLow, null) :
                        sleepScore > 3 ? androidx.core.content.res.ResourcesCompat.getColor(mainActivity.getResources(), R.color.resultMed, null) :
                                androidx.core.content.res.ResourcesCompat.getColor(mainActivity.getResources(), R.color.resultHigh, null) :
                        sleepScore > 6 ? androidx.core.content.res.ResourcesCompat.getColor(mainActivity.getResources(), R.color.resultHigh, null) :
                                sleepScore > 3 ? androidx.core.content.res.ResourcesCompat.getColor(mainActivity.getResources(), R.color.resultMed, null) :
                                        androidx.core.content.res.ResourcesCompat.getColor(mainActivity.getResources(), R.color.resultLow, null));
    }

    /**
     * Stores the label count and card, then refreshes every section; dailyCard must be assigned
     * first because updateFermentationChart reads the field, not a parameter.
     */
    public void bind(int axisLabels, DailyCard card, ArrayList<Integer> breathIntervalSelections, ArrayList<Integer> fermentationIntervalSelections, boolean hasSymptoms) {
        this.axisLabelCount = axisLabels;
        dailyCard = card;

        updateMealChart(card);
        updateFermentationChart();
        updateSymptomChart();
        updateSleepScore(card);
        updateNotes(card);
        updatePoopChart();
        updateStressChart();
        updatePeriodDay(card);
        // The medication timeline gets the same axis label count as the charts, plus the card's
        // medication logs.
        medicationTimeline.setPointsWithNames(axisLabels, card.medication_logs);
    }

    private void onBreathChartClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Breath Chart"), "BreathMealListFragment", true);
    }

    private void onSymptomChartClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Symptom Chart"), "SymptomsListFragment", true);
    }

    private void onMedicationChartClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Medication Chart"), "MedicationListFragment", true);
    }

    private void onSleepScoreClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Sleep Chart"), "BreathMealListFragment", true);
    }

    private void onStressChartClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Stress Chart"), "BreathMealListFragment", true);
    }

    private void onPoopChartClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Poop Chart"), "BreathMealListFragment", true);
    }

    private void onNotesClick(View v) {
        mainActivity.showFragment(LogListFragment.newInstance(-dayOffset, "Note Chart"), "BreathMealListFragment", true);
    }
}
