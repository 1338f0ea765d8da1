/*
 * Builds a meal profile screen from baseline-stage meal logs: recent meals become per-type FODMAP
 * breakdowns, the types are ranked by summed amount, and a seven-bar chart shows one chosen type.
 * onCreate reads the date arguments, then onCreateView binds the chart and both lists before
 * computing totals, because updateChart draws on the bound chart. Clicking a ranked label scrolls
 * the meal list to that rank and redraws the chart for that type. Type numbers run 0 to 8 with 5
 * unused, while selectedMode holds an enum whose ordinals close that gap.
 */
package app.breath;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.charts.ChartStyler;
import app.charts.FodmapCalculator;
import app.charts.PlanManager;

import app.fragments.ProgressDataSet;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.R;
import com.github.mikephil.charting.charts.BarChart;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import com.github.mikephil.charting.formatter.ValueFormatter;

public final class MealProfileFragment extends BaseFragment {

    public static final Companion Companion = new Companion(null);
    /**
     * The Companion factory writes these same keys as literal strings, so a change here must be
     * made there too.
     */
    private static final String ARG_START_DATE = "ARG_START_DATE";
    private static final String ARG_END_DATE = "ARG_END_DATE";

    /**
     * Boxed so null means no arguments were given; computeFodmapTotals checks only that both are
     * set.
     */
    private Long startDate;
    private Long endDate;
    private BarChart fodmapChart;
    private BarData fodmapBarData;
    private RecyclerView fodmapRecyclerView;
    private RecyclerView labelRecyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Enum form of the charted type, rewritten by every updateChart call from the type number it
     * receives.
     */
    private ChartStyler.FodmapType selectedMode = ChartStyler.FodmapType.TOTAL;
    /**
     * Flattened breakdowns of the kept days' meals, in the order the days appear in mealsByDay;
     * buildBarData reads at most its first seven.
     */
    private List<FodmapCalculator.PercentageBreakdown> currentMeals = new ArrayList<>();
    private final FodmapRdaAdapter mealAdapter = new FodmapRdaAdapter();
    private final FodmapLabelAdapter labelAdapter = new FodmapLabelAdapter();
    /**
     * Fetched once, when the fragment object is constructed, before any arguments are read.
     */
    private final Map<Long, List<MealLog>> mealsByDay = PlanManager.instance.getMealLogsByDay(PlanManager.Stage.BASELINE);

    /**
     * The label adapter and the meal adapter get the same ranking, so the clicked label's rank is
     * also the matching row in the meal list.
     */
    private FodmapLabelAdapter.OnLabelClickListener labelListener = new FodmapLabelAdapter.OnLabelClickListener() {
        @Override
        public void onLabelClicked(int rank, int fodmapType) {
            MealProfileFragment.this.scrollToPosition(rank);
            MealProfileFragment.this.updateChart(fodmapType);
            // Rebinds every label, then redraws the label list.
            labelAdapter.notifyDataSetChanged();
            RecyclerView recyclerView = labelRecyclerView;
            // throwUninitializedPropertyAccessException always throws, so the null assignment
            // after it is never reached; the same guard recurs for each view field below.
            if (recyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rvFODMAPLabels");
                recyclerView = null;
            }
            recyclerView.invalidate();
        }
    };
    private ValueFormatter axisFormatter = new DateAxisFormatter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getLong yields 0 for a missing key, so whenever arguments exist both dates become
            // non-null.
            startDate = args.getLong(ARG_START_DATE);
            endDate = args.getLong(ARG_END_DATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v = inflater.inflate(R.layout.fragment_p_f_meal_profile, container, false);
        Intrinsics.checkNotNullExpressionValue(v, "v");

        // Order matters: computeFodmapTotals ends in updateChart, which needs fodmapChart already
        // bound.
        bindViews(v);
        computeFodmapTotals();

        return v;
    }

    private final void bindViews(View v) {
        View chartView = v.findViewById(R.id.fodmapChart);
        Intrinsics.checkNotNullExpressionValue(chartView, "v.findViewById(R.id.fodmapChart)");
        fodmapChart = (BarChart) chartView;
        new ChartStyler().styleFodmapChart(fodmapChart);
        View fodmapListView = v.findViewById(R.id.rv_fodmap);
        Intrinsics.checkNotNullExpressionValue(fodmapListView, "v.findViewById(R.id.rv_fodmap)");
        RecyclerView recyclerView = (RecyclerView) fodmapListView;
        fodmapRecyclerView = recyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvFODMAPS");
            recyclerView = null;
        }
        recyclerView.setAdapter(mealAdapter);

        // Kept in a field because scrollToPosition scrolls through this exact manager.
        LinearLayoutManager verticalManager = new LinearLayoutManager(getContext());
        verticalManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager = verticalManager;

        RecyclerView mealRecyclerView = fodmapRecyclerView;
        if (mealRecyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvFODMAPS");
            mealRecyclerView = null;
        }
        LinearLayoutManager linearLayoutManager = layoutManager;
        if (linearLayoutManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutManager");
            linearLayoutManager = null;
        }
        mealRecyclerView.setLayoutManager(linearLayoutManager);

        View labelListView = v.findViewById(R.id.labelRV);
        Intrinsics.checkNotNullExpressionValue(labelListView, "v.findViewById(R.id.labelRV)");
        RecyclerView labelView = (RecyclerView) labelListView;
        labelRecyclerView = labelView;
        if (labelView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvFODMAPLabels");
            labelView = null;
        }
        labelAdapter.setOnLabelClickListener(labelListener);
        labelView.setAdapter(labelAdapter);

        // Labels run as a horizontal strip, while meals use the vertical manager above.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(getContext());
        horizontalManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView horizontalLabelView = labelRecyclerView;
        if (horizontalLabelView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvFODMAPLabels");
            horizontalLabelView = null;
        }
        horizontalLabelView.setLayoutManager(horizontalManager);
    }

    private final void computeFodmapTotals() {
        Collection collection;

        // Without both dates the lists and chart are left unfilled.
        if (startDate == null || endDate == null) {
            return;
        }

        final Map<Long, List<MealLog>> days = mealsByDay;
        Map filteredDays = new LinkedHashMap();
        for (Map.Entry entry : days.entrySet()) {
            // Days with zero or one meal are dropped; LinkedHashMap keeps the remaining days in
            // source order.
            if (((List) entry.getValue()).size() <= 1) {
                continue;
            }
            filteredDays.put(entry.getKey(), entry.getValue());
        }
        // Keeps the last five remaining days: meal counts 3, 1, 2, 4, 2, 2, 5 become 3, 2, 4, 2,
        // 2, 5 after the filter and 2, 4, 2, 2, 5 here, giving 15 breakdowns.
        Collection lastDays = CollectionsKt.takeLast(MapsKt.toList(filteredDays), 5);
        Collection list = new ArrayList(CollectionsKt.collectionSizeOrDefault(lastDays, 10));

        for (Pair element : (Iterable<Pair>) lastDays) {
            Iterable meals = (Iterable) element.getSecond();
            Collection breakdowns = new ArrayList(CollectionsKt.collectionSizeOrDefault(meals, 10));

            for (Object item : meals) {
                MealLog meal = (MealLog) item;
                // Each meal is reloaded by its logged_on value and the current user id, then
                // turned into a breakdown; one list per day is collected and flattened below.
                breakdowns.add(new FodmapCalculator().breakdownFor(new FodmapCalculator().loadMeal(meal.logged_on, AppSettings.getUserId())));
            }
            list.add(breakdowns);
        }
        currentMeals = CollectionsKt.flatten((List) list);

        // Each pair holds a FODMAP type number and its summed value over all meals.
        collection = CollectionsKt.listOf(
                TuplesKt.to(0, (float) currentMeals.stream().mapToDouble(x -> x.getTotal()).reduce(0.0, Double::sum)),
                TuplesKt.to(2, (float) currentMeals.stream().mapToDouble(x -> x.getLactose()).reduce(0.0, Double::sum)),
                TuplesKt.to(1, (float) currentMeals.stream().mapToDouble(x -> x.getFructose()).reduce(0.0, Double::sum)),
                TuplesKt.to(4, (float) currentMeals.stream().mapToDouble(x -> x.getInulin()).reduce(0.0, Double::sum)),
                TuplesKt.to(3, (float) currentMeals.stream().mapToDouble(x -> x.getSorbitol()).reduce(0.0, Double::sum)),
                TuplesKt.to(8, (float) currentMeals.stream().mapToDouble(x -> x.getGos()).reduce(0.0, Double::sum)),
                TuplesKt.to(7, (float) currentMeals.stream().mapToDouble(x -> x.getFos()).reduce(0.0, Double::sum)),
                TuplesKt.to(6, (float) currentMeals.stream().mapToDouble(x -> x.getMannitol()).reduce(0.0, Double::sum))
        );

        // Ranks the eight sums largest first; sortedWith is stable, so equal sums keep the listed
        // order, total first.
        List sortedMealList = CollectionsKt.sortedWith(collection, new DescendingPairComparator());

        ArrayList mappedTypes = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedMealList, 10));

        // Keeps only the type numbers, so the label at position r names the type ranked r.
        for (Object item : sortedMealList) {
            Pair pair = (Pair) item;
            mappedTypes.add(((Number) pair.getFirst()).intValue());
        }

        // The meaning of the second argument lies with the adapter; only the ranked pairs are
        // given here.
        mealAdapter.setTotals((List<Pair<Integer, Float>>) sortedMealList, 5);
        labelAdapter.setFodmapLabels(mappedTypes);
        // Converts the enum ordinal back to a type number; type numbers skip 5.
        int selectedOrdinal = selectedMode.ordinal();
        updateChart(selectedOrdinal >= 5 ? selectedOrdinal + 1 : selectedOrdinal);
    }

    /**
     * Takes a type number, not an enum ordinal: type 8 becomes enum index 7, while type 4 stays
     * index 4.
     */
    private final void updateChart(int modeOrdinal) {
        // Type numbers skip 5, so types above it sit one place lower in the enum.
        selectedMode = ChartStyler.FodmapType.values()[modeOrdinal >= 5 ? modeOrdinal + -1 : modeOrdinal];
        // The bars are rebuilt from currentMeals on each call; nothing is kept per type.
        fodmapBarData = createBarData(currentMeals, modeOrdinal);
        BarChart barChart = fodmapChart;
        if (barChart == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fodmapChart");
            barChart = null;
        }
        BarData chartCollection = fodmapBarData;
        if (chartCollection == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fodmapBarData");
            chartCollection = null;
        }
        barChart.setData(chartCollection);
        BarChart refreshedChart = fodmapChart;
        if (refreshedChart == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fodmapChart");
            refreshedChart = null;
        }
        // notifyDataSetChanged makes the chart recompute its ranges from the new data, and
        // invalidate then requests the redraw.
        refreshedChart.notifyDataSetChanged();
        View view = fodmapChart;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fodmapChart");
            view = null;
        }
        view.invalidate();
    }

    private final BarData createBarData(List<FodmapCalculator.PercentageBreakdown> meals, int typeOrdinal) {
        return buildBarData(meals, typeOrdinal);
    }

    /**
     * Always yields seven bars at x 0 to 6; meal index i goes to x 6 minus i, so the first meal is
     * rightmost and absent meals give 0. With three meals, x 6, 5 and 4 hold values and x 0 to 3
     * are zero.
     */
    private final BarData buildBarData(List<FodmapCalculator.PercentageBreakdown> meals, int typeOrdinal) {
        List yVals = new ArrayList();
        for (int i = 6; -1 < i; i--) {
            float value = i < meals.size() ? getFodmapValue(meals.get(i), typeOrdinal) : 0;
            yVals.add(new BarEntry(6 - i, value));
        }

        ProgressDataSet set = new ProgressDataSet(yVals, "Meals");
        List colors = new ArrayList(3);
        // The colour uses the same type numbering as getFodmapValue, so the bars' colour matches
        // the values they show.
        int color = getFodmapColor(typeOrdinal);
        colors.add(color);
        colors.add(color);
        colors.add(getResources().getColor(R.color.resultMed, null));
        colors.add(getResources().getColor(R.color.resultHigh, null));
        set.setColors(colors);
        set.setDrawValues(false);

        BarData barData = new BarData(set);
        // Width is in x-axis units, so each bar fills 0.3 of the one-unit step between positions.
        barData.setBarWidth(0.3f);
        return barData;
    }

    /**
     * Types 0 and 5 and any number outside 1 to 8 fall back to the primary meal colour.
     */
    private final int getFodmapColor(int typeOrdinal) {
        return switch (typeOrdinal) {
            case 1 -> getResources().getColor(R.color.fructose, null);
            case 2 -> getResources().getColor(R.color.lactose, null);
            case 3 -> getResources().getColor(R.color.sorbitol, null);
            case 4 -> getResources().getColor(R.color.inulin, null);
            case 6 -> getResources().getColor(R.color.mannitol, null);
            case 7 -> getResources().getColor(R.color.fos, null);
            case 8 -> getResources().getColor(R.color.gos, null);
            default -> getResources().getColor(R.color.mealPrimary, null);
        };
    }

    /**
     * Uses the numbering of getFodmapColor; 0, 5 and unknown numbers return the total.
     */
    public final float getFodmapValue(FodmapCalculator.PercentageBreakdown breakdown, int typeOrdinal) {
        Intrinsics.checkNotNullParameter(breakdown, "<this>");
        return switch (typeOrdinal) {
            case 1 -> breakdown.getFructose();
            case 2 -> breakdown.getLactose();
            case 3 -> breakdown.getSorbitol();
            case 4 -> breakdown.getInulin();
            case 6 -> breakdown.getMannitol();
            case 7 -> breakdown.getFos();
            case 8 -> breakdown.getGos();
            default -> breakdown.getTotal();
        };
    }

    private final void scrollToPosition(int rank) {
        LinearLayoutManager linearLayoutManager = layoutManager;
        if (linearLayoutManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutManager");
            linearLayoutManager = null;
        }
        // Offset 0 aligns the row at that rank with the list's start edge.
        linearLayoutManager.scrollToPositionWithOffset(rank, 0);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fragment arguments survive re-creation, and onCreate reads them back under the same
         * keys.
         */
        public final MealProfileFragment newInstance(long startDate, long endDate) {
            MealProfileFragment fragment = new MealProfileFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_START_DATE", startDate);
            args.putLong("ARG_END_DATE", endDate);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
