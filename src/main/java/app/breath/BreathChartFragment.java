/*
 * Shows a line chart of averaged breath readings for one gas at a time, chosen with three buttons.
 * The Factory puts a start and end date into the fragment's arguments, and onCreate reads them
 * back. onCreateView then binds the buttons, styles the chart and draws the first series, in that
 * order, because refreshChart ends by writing into the chart that initChart assigns. Each button
 * click goes through selectGas, which stores the gas, restyles the buttons and rebuilds the single
 * dashed series. That series comes from the per-gas averages of the baseline plan summary held in
 * dataProvider. The series list and the chart are fields that every refresh reuses.
 */
package app.breath;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;

import app.charts.BreathAnalytics;
import app.charts.BreathAnalytics.GasType;
import app.charts.ChartStyler;
import app.charts.PlanManager;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;
import com.github.mikephil.charting.charts.LineChart;

import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BreathChartFragment.Factory#newInstance} factory
 * method to create an instance of this fragment.
 */
public final class BreathChartFragment extends BaseFragment  {
	/**
	 * Shared entry point for building the fragment; newInstance puts the dates in the argument
	 * Bundle, so they come back with the fragment when the system recreates it.
	 */
	public static final Factory factory = new Factory(null);

	public static final class Factory {
		private Factory() {
		}

		/**
		 * Public constructor that only delegates to the private one; the marker argument is
		 * ignored, and the static field above passes null.
		 */
		public Factory(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Both dates are stored as longs under the same keys that onCreate reads, and the fragment
		 * is configured only through these arguments.
		 */
		public final BreathChartFragment newInstance(long startDate, long endDate) {
			BreathChartFragment fragment = new BreathChartFragment();
			Bundle args = new Bundle();
			args.putLong("ARG_START_DATE", startDate);
			args.putLong("ARG_END_DATE", endDate);
			fragment.setArguments(args);
			return fragment;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both dates stay null; with arguments, a missing key reads back as 0
		// because that is getLong's default.
		if (getArguments() != null) {
			startDate = getArguments().getLong("ARG_START_DATE");
			endDate = getArguments().getLong("ARG_END_DATE");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(inflater, "inflater");
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_p_f_breath_chart, container, false);

		// Each checkNotNullExpressionValue throws a NullPointerException naming the expression if
		// the id is missing from the layout.
		View viewById = v.findViewById(R.id.btn_combined);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.btn_combined)");
		this.combinedBtn = (AppCompatButton) viewById;

		viewById = v.findViewById(R.id.btn_hydrogen);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.btn_hydrogen)");
		this.hydrogenBtn = (AppCompatButton) viewById;

		viewById = v.findViewById(R.id.btn_methane);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.btn_methane)");
		this.methaneBtn = (AppCompatButton) viewById;

		// The three button fields must be assigned above first, or bindButtons reaches its
		// uninitialized-property guard and throws.
		bindButtons();
		Intrinsics.checkNotNullExpressionValue(v, "v");
		initChart(v);

		// Draws the default FScore series; updateButtonStyles is not called here, so the buttons
		// keep the layout's initial look until the first click.
		refreshChart();

		return v;
	}

	private final void initChart(View v) {
		View viewById = v.findViewById(R.id.breathChart);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.breathChart)");
		this.breathChart = (LineChart) viewById;

		ChartStyler styler = new ChartStyler();
		LineChart targetChart = this.breathChart;
		// throwUninitializedPropertyAccessException always throws, so the null assignment after it
		// never runs; the same guard appears before each use of a view field.
		if (targetChart == null) {
			Intrinsics.throwUninitializedPropertyAccessException("breathChart");
			targetChart = null;
		}

		FragmentActivity activity = getActivity();
		// getActivity returns null when the fragment is not attached, and checkNotNull then throws
		// instead of passing null to the styler.
		Intrinsics.checkNotNull(activity);
		Intrinsics.checkNotNullExpressionValue(activity, "activity!!");
		styler.styleBreathChart(targetChart, activity);
	}

	private final void bindButtons() {
		AppCompatButton button = this.combinedBtn;
		if (button == null) {
			Intrinsics.throwUninitializedPropertyAccessException("combinedBtn");
			button = null;
		}

		// Each lambda captures this fragment and forwards to a static handler that only chooses
		// the gas.
		button.setOnClickListener((view) -> {
			onCombinedClick(this, view);
		});

		button = this.hydrogenBtn;
		if (button == null) {
			Intrinsics.throwUninitializedPropertyAccessException("hydrogenBtn");
			button = null;
		}

		button.setOnClickListener((view) -> {
			onHydrogenClick(this, view);
		});

		button = this.methaneBtn;
		if (button == null) {
			Intrinsics.throwUninitializedPropertyAccessException("methaneBtn");
			button = null;
		}

		button.setOnClickListener((view) -> {
			onMethaneClick(this, view);
		});
	}

	/**
	 * Gives the selected gas's button the filled drawable, colorSecondary tint and white text, and
	 * gives the other two the bordered drawable with textSecondary tint and text. The button
	 * fields are used without guards, so this must run only after onCreateView has bound them. A
	 * null selectedGas would make the switch throw.
	 */
	private final void updateButtonStyles() {
		// Resources come from the application-wide context rather than from getActivity.
		Resources resources = CustomApplication.getAppContext().getResources();
		BreathAnalytics.GasType selectedGas = this.selectedGas;

		switch (selectedGas) {
			case CH4:
				// Methane selected
				this.methaneBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_rectangle, null));
				this.methaneBtn.setBackgroundTintList(resources.getColorStateList(R.color.colorSecondary, null));
				this.methaneBtn.setTextColor(resources.getColor(R.color.white));

				this.combinedBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_border, null));
				this.combinedBtn.setBackgroundTintList(resources.getColorStateList(R.color.textSecondary, null));
				this.combinedBtn.setTextColor(resources.getColor(R.color.textSecondary));

				this.hydrogenBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_border, null));
				this.hydrogenBtn.setBackgroundTintList(resources.getColorStateList(R.color.textSecondary, null));
				this.hydrogenBtn.setTextColor(resources.getColor(R.color.textSecondary));
				this.hydrogenBtn.setTextColor(resources.getColor(R.color.textSecondary));
				break;

			case H2:
				// Hydrogen selected
				this.hydrogenBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_rectangle, null));
				this.hydrogenBtn.setBackgroundTintList(resources.getColorStateList(R.color.colorSecondary, null));
				this.hydrogenBtn.setTextColor(resources.getColor(R.color.white));

				this.combinedBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_border, null));
				this.combinedBtn.setBackgroundTintList(resources.getColorStateList(R.color.textSecondary, null));
				this.combinedBtn.setTextColor(resources.getColor(R.color.textSecondary));

				this.methaneBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_border, null));
				this.methaneBtn.setBackgroundTintList(resources.getColorStateList(R.color.textSecondary, null));
				this.methaneBtn.setTextColor(resources.getColor(R.color.textSecondary));
				break;

			case FScore:
				// Combined selected
				this.combinedBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_rectangle, null));
				this.combinedBtn.setBackgroundTintList(resources.getColorStateList(R.color.colorSecondary, null));
				this.combinedBtn.setTextColor(resources.getColor(R.color.white));

				this.hydrogenBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_border, null));
				this.hydrogenBtn.setBackgroundTintList(resources.getColorStateList(R.color.textSecondary, null));
				this.hydrogenBtn.setTextColor(resources.getColor(R.color.textSecondary));

				this.methaneBtn.setBackground(resources.getDrawable(R.drawable.rounded_blue_border, null));
				this.methaneBtn.setBackgroundTintList(resources.getColorStateList(R.color.textSecondary, null));
				this.methaneBtn.setTextColor(resources.getColor(R.color.textSecondary));
				break;
		}
	}

	/**
	 * Rebuilds the one chart series for selectedGas. It clears breathSeries, caches the per-gas
	 * averages in breathData, converts the selected gas's map into entries, styles them as a
	 * dashed line and passes the list to applyChartData.
	 */
	private final void refreshChart() {
		// Both values are 3dp converted to pixels and passed as dash length and gap.
		float dashLength = (float) AppUtils.dpToPx(getContext(), 3.0F);
		float dashGap = (float) AppUtils.dpToPx(getContext(), 3.0F);
		ArrayList<ILineDataSet> breathSeries = this.breathSeries;
		breathSeries.clear();
		BreathAnalytics.BreathResult breathResult = this.dataProvider;
		Map<GasType, Map<Integer, Double>> averages = breathResult.getAveragesByGas();
		this.breathData = averages;
		// This guard fires only if getAveragesByGas returned null.
		if (averages == null) {
			Intrinsics.throwUninitializedPropertyAccessException("breathData");
			averages = null;
		}

		GasType selectedGas = this.selectedGas;
		// Each gas maps Integer keys to Double averages. If the selected gas has no map, entries
		// stays null and the checkNotNull below throws instead of drawing an empty chart.
		Map<Integer, Double> map = averages.get(selectedGas);
		List<Entry> entries = null;
		if (map != null) {
			entries = new ChartStyler().buildAverageEntries(MapsKt.toMap(map));
		}

		ChartStyler styler = new ChartStyler();
		Intrinsics.checkNotNull(entries);
		// The activity is fetched and checked once for each colour, and every lookup throws if the
		// fragment is no longer attached.
		Context activity = getActivity();
		Intrinsics.checkNotNull(activity);
		int hydrogenColor = activity.getResources().getColor(R.color.breathHydrogen, null);
		activity = getActivity();
		Intrinsics.checkNotNull(activity);
		int greyColor = activity.getResources().getColor(R.color.iconGrey, null);
		activity = getActivity();
		Intrinsics.checkNotNull(activity);
		int whiteColor = activity.getResources().getColor(R.color.white, null);
		// The entries are passed with three colours in the order breathHydrogen, iconGrey, white;
		// what each colour styles is decided inside createLineDataSet.
		LineDataSet ds = styler.createLineDataSet(entries,
			hydrogenColor,
			greyColor,
			whiteColor);

		// Phase 0 starts the dash pattern at the first point; for example, if dpToPx turns 3dp
		// into 6, the dashes and the gaps are both 6 pixels.
		ds.enableDashedLine(dashLength, dashGap, 0.0F);
		breathSeries.add(ds);

		this.applyChartData();
	}

	/**
	 * The field is set first because both updateButtonStyles and refreshChart read it.
	 */
	private final void selectGas(GasType gas) {
		this.selectedGas = gas;
		this.updateButtonStyles();
		this.refreshChart();
	}

	/**
	 * setData replaces the chart's current LineData, notifyDataSetChanged makes the chart
	 * recalculate its bounds from the new data, and invalidate asks for a redraw.
	 */
	private final void applyChartData() {
		LineChart targetChart = this.breathChart;
		if (targetChart == null) {
			Intrinsics.throwUninitializedPropertyAccessException("breathChart");
			targetChart = null;
		}

		targetChart.setData(new LineData(this.breathSeries));
		targetChart = this.breathChart;
		if (targetChart == null) {
			Intrinsics.throwUninitializedPropertyAccessException("breathChart");
			targetChart = null;
		}

		targetChart.notifyDataSetChanged();
		targetChart = this.breathChart;
		if (targetChart == null) {
			Intrinsics.throwUninitializedPropertyAccessException("breathChart");
			targetChart = null;
		}

		targetChart.invalidate();
	}

	/**
	 * Static click targets taking the fragment; each only maps its button to a gas.
	 */
	private static final void onCombinedClick(BreathChartFragment fragment, View v) {
		// A null fragment is rejected here, before selectGas changes any state.
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.selectGas(GasType.FScore);
	}

	private static final void onHydrogenClick(BreathChartFragment fragment, View v) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.selectGas(GasType.H2);
	}

	private static final void onMethaneClick(BreathChartFragment fragment, View v) {
		Intrinsics.checkNotNullParameter(fragment, "this$0");
		fragment.selectGas(GasType.CH4);
	}

	// UI and state
	private Long startDate;
	/**
	 * The dates are boxed Longs, so they stay null when no arguments were supplied.
	 */
	private Long endDate;
	/**
	 * Last averages map read from dataProvider; every refreshChart replaces it.
	 */
	private Map<BreathAnalytics.GasType, Map<Integer, Double>> breathData;
	/**
	 * Starts as FScore, the gas of the Combined button, so the first display draws the combined
	 * series.
	 */
	private BreathAnalytics.GasType selectedGas = BreathAnalytics.GasType.FScore;

	/**
	 * Assigned from the inflated layout in onCreateView and read by bindButtons and
	 * updateButtonStyles.
	 */
	private AppCompatButton combinedBtn;
	private AppCompatButton hydrogenBtn;
	private AppCompatButton methaneBtn;
	/**
	 * Assigned in initChart; applyChartData writes the series into it.
	 */
	private LineChart breathChart;


	// Chart series
	private ArrayList<ILineDataSet> breathSeries = new ArrayList<>();

	// Breath data of the baseline plan
	private BreathAnalytics.BreathResult dataProvider = PlanManager.instance.getStageSummary(PlanManager.Stage.BASELINE);

}
