/*
 * Draws six week charts (breath, meal loads, symptoms, sleep, stress and stool form) for one
 * chosen week. onCreateView finds and styles the charts, then loadCharts fills every chart from
 * ChartDataProvider using the shared weekOffset, startTime and endTime fields; updateRange
 * replaces those fields and reloads. The fields may be set before the view exists, because
 * loadCharts returns early until the charts are found, and onCreateView then loads them with
 * whatever values were stored. The host activity must be a MainActivity.
 */
package app.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.charts.ChartDataProvider;
import app.charts.ChartStyler;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.concurrent.TimeUnit;

/**
 * The Week page of Trends: a week of breath scores, meal FODMAP loads, symptoms, sleep, stress and
 * stool form, each day taken within the chosen time window. Week 0 is the current week; larger
 * offsets go back in time.
 */
public class TrendsWeekFragment extends Fragment {

    private LineChart breathChart;
    private BarChart mealChart;
    private LineChart symptomChart;
    private LineChart sleepChart;
    private LineChart stressChart;
    private LineChart poopChart;
    private ChartDataProvider dataProvider;
    private float screenHeightDp;

    /**
     * Week offset and daily window; the default window runs from midnight to one day later in
     * milliseconds (86,400,000), so each day is taken whole until updateRange narrows it.
     */
    private int weekOffset = 0;
    private long startTime = 0;
    private long endTime = TimeUnit.DAYS.toMillis(1);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        MainActivity activity = (MainActivity) requireActivity();
        dataProvider = new ChartDataProvider(activity);
        View view = inflater.inflate(R.layout.fragment_trends_week, container, false);
        breathChart = view.findViewById(R.id.breathWeekChart);
        mealChart = view.findViewById(R.id.mealWeekChart);
        symptomChart = view.findViewById(R.id.symptomWeekChart);
        sleepChart = view.findViewById(R.id.sleepWeekChart);
        stressChart = view.findViewById(R.id.stressWeekChart);
        poopChart = view.findViewById(R.id.poopWeekChart);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels divided by density give dp: a screen 2400 pixels high at density 3 gives 800.
        screenHeightDp = metrics.heightPixels / metrics.density;

        ChartStyler styler = new ChartStyler();
        styler.styleBarChart(mealChart, activity);
        styler.styleYAxisForChart(mealChart.getAxisLeft(), "Meal Chart", activity);
        styleLine(styler, breathChart, "Breath Chart", activity);
        styleLine(styler, symptomChart, "Symptom Chart", activity);
        styleLine(styler, sleepChart, "Stress Chart", activity);
        styleLine(styler, stressChart, "Stress Chart", activity);
        styleLine(styler, poopChart, "Poop Chart", activity);

        loadCharts();
        return view;
    }

    /**
     * Each line chart gets the same three styling steps, all keyed by chartType.
     */
    private static void styleLine(ChartStyler styler, LineChart chart, String chartType, MainActivity activity) {
        styler.styleLineChart(chart, activity);
        styler.applyChartOffsets(chart, chartType);
        styler.styleYAxisForChart(chart.getAxisLeft(), chartType, activity);
    }

    /**
     * Shows the week weekOffset weeks back, each day from startTime to endTime after its midnight.
     */
    public void updateRange(int weekOffset, long startTime, long endTime) {
        this.weekOffset = weekOffset;
        this.startTime = startTime;
        this.endTime = endTime;
        loadCharts();
    }

    private void loadCharts() {
        // Charts are null until onCreateView has run, so a range set earlier is only stored and is
        // drawn once the view is created.
        if (breathChart == null) {
            return;
        }
        breathChart.setData(new LineData(dataProvider.fermentationSeries(weekOffset, startTime, endTime, true, 0, false)));
        mealChart.setData(dataProvider.mealBreakdownChart(weekOffset, startTime, endTime, 0, false));
        symptomChart.setData(dataProvider.symptomDetailChart(weekOffset, startTime, endTime, 0, null, false));
        // The boolean picks the series: true fills the sleep chart, false the stress chart.
        sleepChart.setData(dataProvider.sleepOrStressChart(weekOffset, true, false));
        stressChart.setData(dataProvider.sleepOrStressChart(weekOffset, false, false));
        LineData poopData = new LineData();
        poopData.addDataSet(dataProvider.poopSeries(weekOffset, startTime, endTime, false));
        poopChart.setData(poopData);
        // setData alone does not redraw a chart in this library; invalidate makes each chart draw
        // its new data.
        for (View chart : new View[]{breathChart, mealChart, symptomChart, sleepChart, stressChart, poopChart}) {
            chart.invalidate();
        }
    }

    /**
     * Screen height in dp, zero until onCreateView has measured it.
     */
    public float getScreenHeightDp() {
        return screenHeightDp;
    }
}
