package app.breath;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.charts.ChartStyler;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows what a meal profile looks like before the user has one: a week of FODMAP totals with
 * fixed sample values, drawn as the real meal profile chart is.
 */
public final class MealProfileExampleFragment extends BaseFragment {
    /**
     * Static holder so callers can write Companion.newInstance(); it keeps no state and takes no
     * arguments.
     */
    public static final Companion Companion = new Companion();

    /** Sample daily FODMAP totals, on the meal chart's 0..200 scale. */
    private static final float[] SAMPLE_TOTALS = {45f, 120f, 80f, 160f, 60f, 135f, 95f};

    public static final class Companion {
        private Companion() {
        }

        public final MealProfileExampleFragment newInstance() {
            return new MealProfileExampleFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_p_f_meal_profile_example, container, false);
        BarChart fodmapChart = v.findViewById(R.id.fodmapChart);
        new ChartStyler().styleFodmapChart(fodmapChart);

        List<BarEntry> entries = new ArrayList<>();
        for (int day = 0; day < SAMPLE_TOTALS.length; day++) {
            // The x value is the array index, so bar 0 is the first sample day and the days sit
            // one x unit apart.
            entries.add(new BarEntry(day, SAMPLE_TOTALS[day]));
        }
        // Empty label, as the sample set has no name to show.
        BarDataSet set = new BarDataSet(entries, "");
        set.setColor(requireContext().getResources().getColor(R.color.primaryColor, null));
        set.setDrawValues(false);
        BarData data = new BarData(set);
        // The bar width is in x units, so 0.5 leaves half a day of gap between neighbouring bars.
        data.setBarWidth(0.5f);
        fodmapChart.setData(data);
        // Forces a redraw with the new data.
        fodmapChart.invalidate();
        return v;
    }
}
