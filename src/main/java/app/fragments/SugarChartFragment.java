/*
 * Builds the food challenge chart screen from the stored breath tests of one challenge, identified
 * by its start time. newInstance packs the arguments into a Bundle, and onCreate unpacks them into
 * fields. onCreateView then fetches tests, timings and values from BreathLogRepo, configures the
 * CombinedChart axes and labels, and chooses between a finished-challenge layout and a
 * mid-challenge breath row. The static draw and format helpers are public and read no fragment
 * fields, so other screens can call them. Button and dialog callbacks leave the screen by starting
 * MainActivity or DiscoveryDayEndActivity and finishing the host activity.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.challenge.ChallengeHelper;
import app.charts.AnalyticsLogger;
import app.charts.PlanManager;
import app.database.BreathLogRepo;
import app.database.ChallengeAdapter;
import app.database.ChallengeAssistantAdapter;
import app.database.NotificationAdapter;
import app.database.RoundedBarChartRenderer;
import app.dialogs.ChallengeFodmapInfoDialog;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.BreathTest.BreathActivity;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.DiscoveryDayEndActivity;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.github.mikephil.charting.charts.CombinedChart;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.github.mikephil.charting.utils.Utils;

/**
 * This fragment represents the page that shows the food challenge chart.
 */
public class SugarChartFragment extends Fragment {

    /**
     * Set by newInstance to the most recently created fragment and handed to
     * ChallengeAssistantAdapter in onCreateView; being static, each newInstance call replaces it.
     */
    private static SugarChartFragment instance;
    /**
     * Cached in onCreate; it is the Context and listener for the assistant adapter and the
     * activity that continueAfterBreath finishes.
     */
    private AppCompatActivity activity;

    private String foodId;
    private long startEpochMs;
    private int totalTime; // in mins
    private List<Test> tests;
    private boolean midChallenge;
    /**
     * Holds 0 to 3 from getStageForMinutes, and is assigned only when the assistant preference
     * reads true.
     */
    private int stage;

    private TextView headingView;
    private TextView chartDescription;
    private TextView resultsNumerator;
    private Button actionButton;
    private TextView exitEarlyButton;
    private LinearLayout resultLayout;
    private Drawable resultBackground;
    private ConstraintLayout breathRowContainer;

    /**
     * Starts false, but onCreateView overwrites it from AppSettings.isGen2() before drawing; it
     * selects the dual-gas line chart over the single bar chart.
     */
    public boolean dualGasEnabled = false;

    // Static factory pattern for creating this fragment
    public static SugarChartFragment newInstance(String foodId, long startEpochMs, int totalTime, boolean midChallenge) {
        // These Bundle keys must match the ones read back in onCreate; arguments survive fragment
        // re-creation, which plain fields would not.
        SugarChartFragment fragment = new SugarChartFragment();
        Bundle bundle = new Bundle();
        bundle.putString("food_id", foodId);
        bundle.putLong("s_epoch_ms", startEpochMs);
        bundle.putInt("total_time", totalTime);
        bundle.putBoolean("mid_challenge", midChallenge);
        fragment.setArguments(bundle);

        instance = fragment;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is an AppCompatActivity; any other host throws
        // ClassCastException here.
        activity = (AppCompatActivity) getActivity();

        // Without arguments the fields keep Java defaults (null foodId, 0 times, midChallenge
        // false), so the finished-challenge path would throw at foodId.toLowerCase().
        if (getArguments() != null) {
            foodId = getArguments().getString("food_id");
            startEpochMs = getArguments().getLong("s_epoch_ms");
            totalTime = getArguments().getInt("total_time");
            midChallenge = getArguments().getBoolean("mid_challenge");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sugar_chart, container, false);

        final BreathLogRepo breathLog = new BreathLogRepo();
        final int userId = AppSettings.getUserId();

        // Get current user's breath tests data
        tests = breathLog.fetchTests(userId, startEpochMs);

        // Initialise fermentation values to be graphed and corresponding timings
        final List<Float> breathTimings = breathLog.fetchTestTimes(tests);
        // This is the same query with argument 2 that fills h2Values below; in single-gas mode
        // these are the bar heights, and the mid-challenge score reads the last element.
        final List<Float> ferValues = breathLog.fetchTestMetaData(userId, startEpochMs, 2);

        // Calculate the time of challenge completion
        final long endEpochMs = breathLog.getCompletionTime(tests);

        // Get the Challenge object for this challenge identified by s_epoch_ms
        final Challenge challenge = new ChallengeAdapter().getChallenge(startEpochMs);

        dualGasEnabled = AppSettings.isGen2();

        /* Set Up Graph */
        // Access views from xml resource
        final CombinedChart sugarChart = (CombinedChart) rootView.findViewById(R.id.chart);

        // Disable the description
        Description desc = new Description();
        desc.setText("");

        Description descLegend = new Description();
        descLegend.setText("");

        sugarChart.setDescription(desc);


        // Disable zooming
        sugarChart.setScaleXEnabled(false);
        sugarChart.setScaleYEnabled(false);

        /* Initialize views */
        TextView sugarFoodTitle = (TextView) rootView.findViewById(R.id.sugar_chart_title);
        sugarFoodTitle.setText(foodId);
        final RecyclerView rvChat = (RecyclerView) rootView.findViewById(R.id.rv_da);
        rvChat.setLayoutManager(new LinearLayoutManager(activity));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Whole minutes since the challenge start, truncated by the long division: 119 min 59 s
        // gives 119.
        int elapsedMins = (int) ((System.currentTimeMillis() - startEpochMs) / (60 * 1000));


        // The flag defaults to true, so the assistant logic runs unless it was stored false; in
        // that case it is reset to true, so the skip lasts for one opening only.
        if (prefs.getBoolean("challenge assistant dismiss", true)) {
            isPromptTime(elapsedMins);
            boolean isNonFodmapFood = isNonFodmapFood(foodId);
            stage = getStageForMinutes(elapsedMins);
            // This is the test count minus the stage: 120 elapsed minutes gives stage 2, and with
            // 5 stored tests the value is 3.
            int remainingInMins = tests.size() - stage;

            // The assistant list is filled only mid-challenge, only for one of the four component
            // foods checked by isNonFodmapFood, only with fewer than 9 remaining, and only when
            // the host implements the update listener; otherwise the RecyclerView gets no adapter.
            if (activity != null && midChallenge && !isNonFodmapFood && (remainingInMins < 9) && (activity instanceof ChallengeAssistantAdapter.OnChallengeUpdatedListener)) {
                ChallengeAssistantAdapter challengeAssistantFullViewAdapter = new ChallengeAssistantAdapter(getContext(),
                        foodId, remainingInMins, instance, userId, (ChallengeAssistantAdapter.OnChallengeUpdatedListener) activity, true);
                rvChat.setAdapter(challengeAssistantFullViewAdapter);
            }

        } else {
            prefs.edit().putBoolean("challenge assistant dismiss", true).apply();
        }


        // Assigning views to variables
        TextView sugarDay = (TextView) rootView.findViewById(R.id.sugar_chart_day);
        TextView sugarDate = (TextView) rootView.findViewById(R.id.sugar_chart_date);
        TextView etDate = (TextView) rootView.findViewById(R.id.et_date);
        TextView sugarTime = (TextView) rootView.findViewById(R.id.sugar_chart_time);
        TextView startTime = (TextView) rootView.findViewById(R.id.et_start_time);
        TextView completionTime = (TextView) rootView.findViewById(R.id.et_completion_time);
        CheckedTextView hydrogen_legend = (CheckedTextView) rootView.findViewById(R.id.tv_hydrogen_legend_challenge);
        CheckedTextView methane_legend = (CheckedTextView) rootView.findViewById(R.id.tv_methane_legend_challenge);
        ImageView methaneLegendIcon = (ImageView) rootView.findViewById(R.id.iv_methane_legend_challenge);
        actionButton = (Button) rootView.findViewById(R.id.sugar_chart_button);
        exitEarlyButton = (TextView) rootView.findViewById(R.id.exit_early);

        RelativeLayout challengeDetailContainer = (RelativeLayout) rootView.findViewById(R.id.rl_challenge_details);

        //get high fodmap info link and button
        TextView mHighFodmapInfoLink = (TextView) rootView.findViewById(R.id.sugar_chart_high_fodmap_info_link);
        Button mMoreInfoButton = (Button) rootView.findViewById(R.id.btn_sugar_chart_more_info);

        sugarChart.getLegend().setTextSize(Utils.convertDpToPixel(5f));

        // Setting X-axis Properties
        float maxBreathTiming = AppUtils.getMax(breathTimings);
        // Example: a last timing of 182.5 rounds up to 183 and beats a totalTime of 180, so the x
        // axis spans -4 to 187; the 4-unit margins leave room for 5-wide bars centred on the first
        // and last timings.
        int max_food_hydrogen_limit = Math.max(Math.max((int) Math.ceil(maxBreathTiming), totalTime), totalTime);
        final XAxis xAxis = sugarChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGridColor(Color.rgb(220, 220, 220));
        xAxis.setTextSize(Utils.convertDpToPixel(4f));
        xAxis.setTextColor(Color.rgb(155, 155, 155));
        xAxis.setAxisMinimum(-4f);
        xAxis.setAxisMaximum(max_food_hydrogen_limit + 4);


        // Setting Y-axis Properties
        final YAxis leftYAxis = sugarChart.getAxisLeft();
        leftYAxis.setGridColor(Color.rgb(220, 220, 220));
        leftYAxis.setTextSize(Utils.convertDpToPixel(4f));
        leftYAxis.setTextColor(Color.rgb(155, 155, 155));
        leftYAxis.setAxisMinimum(0f);
        // The range is fixed rather than fitted to the data values.
        leftYAxis.setAxisMaximum(10.5f);

        final AxisBase rightYAxis = sugarChart.getAxisRight();
        rightYAxis.setDrawLabels(false);
        rightYAxis.setDrawGridLines(false);


        // Set properties related to time for the particular challenge
        sugarDay.setText(formatDate(startEpochMs, 1).toUpperCase());

        sugarDate.setText(formatDate(startEpochMs, 4));
        etDate.setText(formatDate(startEpochMs, 2));

        sugarTime.setText(formatDate(startEpochMs, 6));
        startTime.setText(formatDate(startEpochMs, 6));
        // The completion time is derived by BreathLogRepo from the same test list fetched above.
        completionTime.setText(formatDate(endEpochMs, 6));

        chartDescription = (TextView) rootView.findViewById(R.id.chart_description);
        headingView = (TextView) rootView.findViewById(R.id.sugar_chart_heading);
        resultsNumerator = (TextView) rootView.findViewById(R.id.test_results_numerator);
        resultLayout = (LinearLayout) rootView.findViewById(R.id.ll_result);
        // The background drawable is kept so that its colour filter can be switched between the
        // high and low result colours below.
        resultBackground = resultLayout.getBackground();

        breathRowContainer = (ConstraintLayout) rootView.findViewById(R.id.breath_row_container);

        // A finished challenge shows the result and an OK button; mid-challenge, the screen shows
        // the latest breath row with Continue and Exit early instead.
        if (!midChallenge) {
            ChallengeResult challengeResult = new ChallengeResult(userId, startEpochMs, tests);

            // Results above 40 count as high fermentation; exactly 40 counts as low.
            final boolean resultSign = (challengeResult.result > 40f);

            // Hide breath row elements
            breathRowContainer.setVisibility(View.GONE);

            // Get strings from xml resource
            if (AppSettings.isClinicalVersion()) {
                // Clinical builds hide the score and set only the description, leaving the heading
                // as the layout gives it; resultSign still decides the FODMAP link below.
                final Spanned description_c = Html.fromHtml(getResources().getString(R.string.sugar_chart_description_clinical,
                        foodId.toLowerCase()));
                chartDescription.setText(description_c);
                resultLayout.setVisibility(View.GONE);

            } else {
                int description;

                if (resultSign) { //Positive result (fermentation high)
                    resultBackground.setColorFilter(getContext().getResources().getColor(R.color.resultHigh), PorterDuff.Mode.SRC_IN);
                    description = R.string.sugar_chart_description_high_fermentation;
                } else { //Negative result (fermentation low)
                    resultBackground.setColorFilter(getContext().getResources().getColor(R.color.resultLow), PorterDuff.Mode.SRC_IN);
                    description = R.string.sugar_chart_description_low_fermentation;
                }

                // invalidateSelf forces a redraw so the new colour filter shows at once.
                resultBackground.invalidateSelf();

                final Spanned spannedDescription = Html.fromHtml(getResources().getString(description, foodId.toLowerCase()));

                chartDescription.setText(spannedDescription);

                // Set descriptions
                chartDescription.setVisibility(View.VISIBLE);
                // The score line that follows divides the result by 10 and shows one decimal, so
                // 52 becomes 5.2. It formats with English rules, so the separator is always a dot.
                headingView.setText(getContext().getResources().getString(R.string.sugar_chart_challenge_finished));

                // Set scaled result score
                resultsNumerator.setText(String.format(Locale.ENGLISH, "%.1f", (challengeResult.result / 10.0F)));
            }

            //set high fodmap links
            if (resultSign && Challenge.isFodmap(challenge.food_id)) {
                // The FODMAP info link and the More info button appear only for a high result on a
                // food that Challenge.isFodmap accepts; otherwise both are hidden.
                final Spanned spannedDescription = Html.fromHtml(getResources().getString(R.string.sugar_chart_high_fodmap_info_link, foodId.toLowerCase()));
                mHighFodmapInfoLink.setText(spannedDescription);
                mMoreInfoButton.setOnClickListener(view -> onMoreInfoClick(challenge, view));
            } else {//hide high fodmap link
                mHighFodmapInfoLink.setVisibility(View.GONE);
                mMoreInfoButton.setVisibility(View.GONE);
            }

            // OK routes through onFinishClick; exit early is hidden because the challenge is over.
            actionButton.setText(R.string.button_OK);
            actionButton.setOnClickListener(this::onFinishClick);
            exitEarlyButton.setVisibility(View.GONE);

        } else {
            headingView.setText(getContext().getResources().getString(R.string.sugar_chart_successful_breath));
            chartDescription.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
            breathRowContainer.setVisibility(View.VISIBLE);

            TextView breathTime = (TextView) rootView.findViewById(R.id.breath_list_time_text);
            // Shows the current clock time, not a stored test time, as the time of the breath just
            // taken.
            breathTime.setText(AppUtils.formatTime(System.currentTimeMillis()));

            TextView breathScore = (TextView) rootView.findViewById(R.id.breath_list_f_score_text);
            // The latest value is the last list element, so ferValues must be non-empty here.
            // '#.#' drops a trailing zero: 3.46 gives 3.5 and 3.0 gives 3.
            breathScore.setText(new DecimalFormat("#.#").format(ferValues.get(ferValues.size() - 1)));

            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.pb_f_score_breakdown_list);
            // In dual-gas mode the last test's f_score_ch4 is the primary progress and f_score the
            // secondary, each truncated to int. Single-gas mode, or no tests, makes the bar
            // INVISIBLE, which keeps its layout space.
            if (dualGasEnabled) {
                List<Test> midChallengeTests = breathLog.fetchTests(userId, startEpochMs);
                if (midChallengeTests.size() > 0) {
                    Test t = midChallengeTests.get(midChallengeTests.size() - 1);
                    progressBar.setProgress((int) t.f_score_ch4);
                    progressBar.setSecondaryProgress((int) t.f_score);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }

            challengeDetailContainer.setVisibility(View.GONE);

            actionButton.setText(R.string.button_continue);
            // Continue passes prefs along because continueAfterBreath writes a flag in clinical
            // builds.
            actionButton.setOnClickListener(view -> continueAfterBreath(prefs, view));

            exitEarlyButton.setOnClickListener(this::onExitEarlyClick);

            mHighFodmapInfoLink.setVisibility(View.GONE);
            mMoreInfoButton.setVisibility(View.GONE);
        }

        // Dual gas draws both gases as lines with points and fills and wires up the legend
        // toggles; single gas draws bars and hides the methane legend.
        if (dualGasEnabled) {
            final List<Float> h2Values = breathLog.fetchTestMetaData(userId, startEpochMs, 2);
            final List<Float> ch4Values = breathLog.fetchTestMetaData(userId, startEpochMs, 4);
            drawDualGasChart(sugarChart, h2Values, ch4Values, breathTimings, true, true);
            hydrogen_legend.setOnClickListener(view -> toggleHydrogenLegend(hydrogen_legend, methane_legend, view));
            methane_legend.setOnClickListener(view -> toggleMethaneLegend(methane_legend, hydrogen_legend, view));
        } else {
            drawBreathChart(sugarChart, ferValues, breathTimings);
            methaneLegendIcon.setVisibility(View.GONE);
            methane_legend.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Returns the negated count of whole days from the start of date's day to the start of now's
     * day. Both values are read from the current clock one after the other, so they normally share
     * a day and give 0.
     */
    private int getDayOffset() {
        org.joda.time.DateTime now = org.joda.time.DateTime.now();
        org.joda.time.DateTime date = new org.joda.time.DateTime(System.currentTimeMillis());
        return -org.joda.time.Days.daysBetween(date.withTimeAtStartOfDay(), now.withTimeAtStartOfDay()).getDays();
    }

    /**
     * True only when foodId matches none of the four component names; a null foodId throws
     * NullPointerException at equals.
     */
    private boolean isNonFodmapFood(String foodId) {
        boolean isNonFodmapFood = !foodId.equals(getString(R.string.food_search_component_lactose))
                && !foodId.equals(getString(R.string.food_search_component_fructose))
                && !foodId.equals(getString(R.string.food_search_component_sorbitol))
                && !foodId.equals(getString(R.string.food_search_component_inulin));
        return isNonFodmapFood;
    }

    /**
     * Both branches open MainActivity and finish the host activity; the clinical build also stores
     * a flag and asks MainActivity for SymptomLogFragment at getDayOffset().
     */
    private void continueAfterBreath(SharedPreferences prefs, View view) {
        if (AppSettings.isClinicalVersion()) {
            prefs.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("frag to load", "SymptomLogFragment");
            intent.putExtra("Previous destination", "BreathActivity");
            intent.putExtra("frag day offset", getDayOffset());
            startActivity(intent);
            activity.finish();

        } else {
            startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        }
    }

    /**
     * When breathValues is non-empty it must hold at least as many entries as breathTimings,
     * because both are read by the same index; an empty list gives an empty chart. Each bar is
     * drawn 0.2 lower, so a value of 3.0 plots at 2.8.
     */
    public static void drawBreathChart(CombinedChart breathChart, List<Float> breathValues, List<Float> breathTimings) {

        List<BarEntry> yVals = new ArrayList<>();

        if (breathValues.size() > 0) {
            for (int i = 0; i < breathTimings.size(); i++) {
                yVals.add(new BarEntry(breathTimings.get(i), breathValues.get(i) - (float) 0.2));
            }
        }

        final BarDataSet set1 = applyColor(new BarDataSet(yVals, "Breath Readings"), "#238BC8");

        List<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        final BarData data = new BarData(dataSets);
        // Bar width is in x-axis units, so each bar spans 2.5 on either side of its timing.
        data.setBarWidth(5f);
        data.setHighlightEnabled(false);

        CombinedData combinedData = new CombinedData();
        combinedData.setData(data);

        breathChart.setData(combinedData);

        // The renderer is set after setData and before invalidate, so the next draw uses bars with
        // 5 dp rounded corners.
        RoundedBarChartRenderer renderer =
                new RoundedBarChartRenderer(breathChart, breathChart.getAnimator(), breathChart.getViewPortHandler());
        renderer.setCornerRadius(AppUtils.dpToPx(breathChart.getContext(), 5f));
        breathChart.setRenderer(renderer);
        breathChart.getLegend().setEnabled(false);
        breathChart.getDescription().setEnabled(false);
        breathChart.invalidate();

    }

    /**
     * h2Values and ch4Values must each be at least as long as breathTimings. Each timing pairs
     * with the value at the same index, and the methane values are summed as they go.
     */
    public static void drawDualGasChart(CombinedChart breathChart, List<Float> h2Values, List<Float> ch4Values,
                                        List<Float> breathTimings, boolean drawValues, boolean drawLabels) {

        final ArrayList<Entry> h2Entries = new ArrayList<>();
        final ArrayList<Entry> ch4Entries = new ArrayList<>();
        float totalCH4 = 0f;

        for (int i = 0; i < breathTimings.size(); i++) {
            h2Entries.add(new Entry(breathTimings.get(i), h2Values.get(i)));
            ch4Entries.add(new Entry(breathTimings.get(i), ch4Values.get(i)));
            totalCH4 += ch4Values.get(i);
        }

        final ArrayList<ILineDataSet> mDataSets = new ArrayList<>();

        final LineDataSet h2Set = new LineDataSet(h2Entries, "Hydrogen");
        h2Set.setLineWidth(2f);
        h2Set.setDrawValues(false);
        h2Set.setDrawCircleHole(false);
        h2Set.setDrawCircles(false);
        h2Set.setDrawHighlightIndicators(false);
        // The second setDrawCircleHole(false) call repeats the earlier one.
        h2Set.setDrawCircleHole(false);
        h2Set.setColor(CustomApplication.getAppContext().getResources().getColor(R.color.breathHydrogen));

        // drawValues turns on the points and the filled area; drawLabels only sets the fill colour
        // and an alpha of 40 out of 255, which shows only when drawValues has also enabled
        // filling.
        if (drawValues) {
            h2Set.setDrawCircles(true);
            h2Set.setDrawFilled(true);
            h2Set.setCircleColor(CustomApplication.getAppContext().getResources().getColor(R.color.breathHydrogen));
        }

        if (drawLabels) {
            h2Set.setFillColor(CustomApplication.getAppContext().getResources().getColor(R.color.breathHydrogen));
            h2Set.setFillAlpha(40);
        }

        final LineDataSet ch4Set = new LineDataSet(ch4Entries, "Methane");
        ch4Set.setDrawValues(false);
        ch4Set.setDrawCircleHole(false);
        ch4Set.setDrawCircles(false);
        ch4Set.setDrawHighlightIndicators(false);
        ch4Set.setLineWidth(2f);
        ch4Set.setColor(CustomApplication.getAppContext().getResources().getColor(R.color.breathMethane));

        if (drawValues) {
            ch4Set.setDrawFilled(true);
            ch4Set.setDrawCircles(true);
            ch4Set.setCircleColor(CustomApplication.getAppContext().getResources().getColor(R.color.breathMethane));
        }

        if (drawLabels) {
            ch4Set.setFillColor(CustomApplication.getAppContext().getResources().getColor(R.color.breathMethane));
            ch4Set.setFillAlpha(40);
        }

        mDataSets.add(h2Set);

        // Methane is plotted only if its summed readings are positive, so all-zero readings leave
        // just the hydrogen line.
        if (totalCH4 > 0) {
            mDataSets.add(ch4Set);
        }

        CombinedData combinedData = new CombinedData();
        combinedData.setData(new LineData(mDataSets));

        breathChart.setData(combinedData);
        // Recomputes the data bounds after the data is replaced, before invalidate redraws.
        breathChart.notifyDataSetChanged(); //update data and position

        if (breathChart.getDescription() != null) {
            breathChart.getDescription().setEnabled(false);
        }

        breathChart.getLegend().setEnabled(false);

        breathChart.setDoubleTapToZoomEnabled(false);
        breathChart.invalidate();
    }

    /**
     * Patterns use the default locale and time zone, and a new formatter is built on each call.
     * Unknown codes fall back to the weekday, month, day and 24-hour time.
     */
    public static String formatDate(long ms, int format) {
        SimpleDateFormat sdf;
        switch (format) {
            case 1:
                sdf = new SimpleDateFormat("EEEE"); // the day of the week spelled out completely
                break;
            case 2:
                sdf = new SimpleDateFormat("dd MMMM yyyy"); // date format in full
                break;
            case 3:
                sdf = new SimpleDateFormat("hh:mm aa"); // 12 hour time
                break;
            case 4:
                sdf = new SimpleDateFormat("dd MMM yyyy"); // date format in small
                break;
            case 5:
                sdf = new SimpleDateFormat("dd MMM HH:mm"); // date and time
                break;
            case 6:
                sdf = new SimpleDateFormat("HH:mm"); // 24 hour time
                break;
            default:
                sdf = new SimpleDateFormat("EEEE, MMMM d, 'at' HH:mm");
        }

        return sdf.format(new Date(ms));
    }

    /**
     * Returns the same dataset for chaining. colorStr must be a form Color.parseColor accepts,
     * such as #RRGGBB, or it throws IllegalArgumentException.
     */
    public static BarDataSet applyColor(BarDataSet dataset, String colorStr) {
        dataset.setColor(Color.parseColor(colorStr));
        dataset.setDrawValues(false);
        return dataset;
    }

    /**
     * Windows are half-open: 55 to 69 and 115 to 129 minutes, then 170 onward. So 70 is outside
     * and 170 is inside.
     */
    private boolean isPromptTime(int elapsedMins) {
        boolean withinStage1 = ((elapsedMins >= 55) && (elapsedMins < 70) ? true : false);
        boolean withinStage2 = elapsedMins >= 115 && (elapsedMins < 130);
        boolean withinFinalStage = (elapsedMins >= 170);
        return withinStage1 || withinStage2 || withinFinalStage;
    }

    /**
     * Thresholds match the start of each prompt window and are checked from highest down: 180
     * gives 3, 120 gives 2, 60 gives 1 and 54 gives 0.
     */
    private int getStageForMinutes(int minutes) {
        if (minutes >= 170) return 3;
        else if (minutes >= 115) return 2;
        else if (minutes >= 55) return 1;

        return 0;
    }

    /**
     * With an active program and one of the four component foods (isNonFodmapFood false), the
     * day-end screen opens; otherwise MainActivity opens the challenge tab at page 1. Both paths
     * finish the host activity.
     */
    private void onFinishClick(View view) {
        if (PlanManager.instance.getCurrentProgram() != null && !isNonFodmapFood(foodId)) {
            Intent intent = new Intent(requireActivity(), DiscoveryDayEndActivity.class);
            requireActivity().startActivity(intent);
            requireActivity().finish();
        } else {
            Intent intent = new Intent(requireActivity(), MainActivity.class);
            intent.putExtra("frag to load", "ChallengeTabFragment");
            intent.putExtra("page_to_load", 1);
            requireActivity().startActivity(intent);
            requireActivity().finish();
        }
    }


    /**
     * The challenge is captured when the listener is set, so the dialog receives its food_id
     * rather than the displayed foodId.
     */
    private void onMoreInfoClick(Challenge challenge, View view) {
        //open dialog
        AppUtils.showDialog(activity, ChallengeFodmapInfoDialog.newInstance(challenge.food_id));
    }

    private void onExitEarlyClick(View view) {
        showExitDialog(activity);
    }


    /**
     * Only the positive button ends the challenge; the negative button only logs.
     */
    private void showExitDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.food_challenge_exit)
                .setMessage(R.string.food_challenge_exit_confirm)
                .setPositiveButton(R.string.food_challenge_exit_yes, (dialog, id) -> exitChallenge(context, dialog, id))
                .setNegativeButton(R.string.food_challenge_exit_no, (dialog, id) -> cancelExit(dialog, id))
                .show();
    }

    /**
     * Checking one legend unchecks the other, while unchecking leaves both off, so at most one is
     * checked; only the checked states change here, not the chart.
     */
    private static void toggleMethaneLegend(CheckedTextView mMethaneLegendWord, CheckedTextView mHydrogenLegendWord, View view) {
        if (mMethaneLegendWord.isChecked()) {
            mMethaneLegendWord.setChecked(false);
        } else {
            mMethaneLegendWord.setChecked(true);
            mHydrogenLegendWord.setChecked(false);
        }
    }

    private static void toggleHydrogenLegend(CheckedTextView mHydrogenLegendWord, CheckedTextView mMethaneLegendWord, View view) {
        if (mHydrogenLegendWord.isChecked()) {
            mHydrogenLegendWord.setChecked(false);
        } else {
            mHydrogenLegendWord.setChecked(true);
            mMethaneLegendWord.setChecked(false);
        }
    }


    /**
     * context must be a BreathActivity, or the cast throws ClassCastException. Notifications are
     * cancelled and the challenge is finished before MainActivity starts and this activity
     * finishes.
     */
    private static void exitChallenge(Context context, DialogInterface dialog, int id) {
        BreathActivity activity = (BreathActivity) context;
        new NotificationAdapter().cancelAllBreathNotifications(activity);
        ChallengeHelper.INSTANCE.finishChallenge();

        AnalyticsLogger.logEvent("exited_challenge");

        // Navigation continues without waiting for the disconnect.
        BluetoothConnectionHandler.INSTANCE.disconnect();

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
        Log.d("FM", "Exited challenge");
    }

    /**
     * Only logs; the AlertDialog closes itself after either button.
     */
    private static void cancelExit(DialogInterface dialog, int id) {
        Log.d("FM", "Abort cancellation of challenge");
    }
}
