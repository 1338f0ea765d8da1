/*
 * Shows a fixed example breath profile. onCreateView inflates the layout, finds the chart, styles
 * it with the same ChartStyler call as the live chart, and then loadSampleData fills it. The
 * entries come from ChartStyler.buildTimedAverages, not from plan data. They are drawn as one
 * dashed series, kept in the series list and pushed to the chart by applyChartData. The Factory
 * takes no arguments, so every instance draws the same data.
 */
package app.breath;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.charts.ChartStyler;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.R;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BreathProfileExampleFragment.Factory#create} factory
 * method to create an instance of this fragment.
 */
public final class BreathProfileExampleFragment extends BaseFragment {
    public static final Factory factory = new Factory(null);

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * No arguments are stored, so the fragment has nothing to restore.
         */
        public final BreathProfileExampleFragment create() {
            return new BreathProfileExampleFragment();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v = inflater.inflate(R.layout.fragment_p_f_breath_profile_example, container, false);

        View viewById = v.findViewById(R.id.breathChart);
        Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.breathChart)");
        breathChart = (LineChart) viewById;

        // Apply consistent breath chart styling
        ChartStyler styler = new ChartStyler();
        LineChart targetChart = this.breathChart;
        // This guard always throws when it is reached, so the null assignment never runs.
        if (targetChart == null) { Intrinsics.throwUninitializedPropertyAccessException("breathChart");
            targetChart = null; }
        FragmentActivity activity = this.getActivity();
        Intrinsics.checkNotNull(activity);
        Intrinsics.checkNotNullExpressionValue(activity, "activity!!");
        styler.styleBreathChart(targetChart, activity);

        // Must come after the chart lookup above, because applyChartData reads breathChart.
        loadSampleData();

        return v;
    }


    /* Chart UI and data */
    private LineChart breathChart;
    // Chart series
    private ArrayList<ILineDataSet> series = new ArrayList<>();


    /**
     * Follows the same steps as the live chart's refresh, except that the entries are sample
     * averages and the third colour is primaryColor instead of white.
     */
    private final void loadSampleData() {
        // Both are 3dp in pixels, used as dash length and gap.
        float dashLength = (float) AppUtils.dpToPx(getContext(), 3.0F);
        float dashGap = (float) AppUtils.dpToPx(getContext(), 3.0F);
        ArrayList<ILineDataSet> seriesList = this.series;
        // Clearing first means repeated calls replace the series instead of adding more.
        seriesList.clear();
        List<Entry> entries = (new ChartStyler()).buildTimedAverages();
        ChartStyler styler = new ChartStyler();
        Context activity = getActivity();
        Intrinsics.checkNotNull(activity);
        int hydrogenColor = activity.getResources().getColor(R.color.breathHydrogen, null);
        activity = getActivity();
        Intrinsics.checkNotNull(activity);

        int greyColor = activity.getResources().getColor(R.color.iconGrey, null);
        activity = getActivity();
        Intrinsics.checkNotNull(activity);
        int primaryColor = activity.getResources().getColor(R.color.primaryColor, null);
        LineDataSet dataSet = styler.createLineDataSet(entries,
            hydrogenColor,
            greyColor,
            primaryColor);

        // Phase 0 starts the dash pattern at the first point; both lengths are 3dp, so dashes and
        // gaps are the same size.
        dataSet.enableDashedLine(dashLength, dashGap, 0.0F);
        seriesList.add(dataSet);
        this.applyChartData();
    }

    /**
     * Replaces the chart's data, has it recalculate its bounds and then schedules a redraw, in
     * that order.
     */
    private final void applyChartData() {
        LineChart chart = this.breathChart;
        if (chart == null) { Intrinsics.throwUninitializedPropertyAccessException("breathChart");
            chart = null; }

        // ArrayList of ILineDataSet
        chart.setData(new LineData(this.series));
        chart = this.breathChart;
        if (chart == null) { Intrinsics.throwUninitializedPropertyAccessException("breathChart");
            chart = null; }

        chart.notifyDataSetChanged();
        chart = this.breathChart;
        if (chart == null) { Intrinsics.throwUninitializedPropertyAccessException("breathChart");
            chart = null; }

        chart.invalidate();
    }
}
