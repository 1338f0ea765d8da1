/*
 * Shows the result of one breath test. The total, hydrogen and methane scores and the test time
 * come from the launching intent, and the screen fills a gauge, a score label, a comparison with
 * the user's usual score for that time slot, the meals and medications the adapters load for the
 * test time, and a grid of baseline log counts. The other methods rely on the views and scores
 * that onCreate stores in fields. The hydrogen and methane legends act as toggles that switch the
 * gauge and comparison text among overall, hydrogen-only and methane-only views through
 * updateGasDisplay. Leaving the screen routes to MainActivity with extras that choose which
 * fragment it opens.
 */
package com.prirovo.pressdemo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.charts.AnalyticsLogger;
import app.charts.BreathAnalytics;
import app.charts.PlanManager;
import app.fragments.DailyRefresher;
import app.fragments.SugarChartFragment;
import app.database.FoodSearchAdapter;
import app.database.MealDao;
import app.database.MealExpandableAdapter;
import app.database.MedicationAdapter;
import app.database.ReminderAdapter;
import app.dialogs.BreathResultDialog;
import app.dialogs.FoodDetailDialog;
import app.dialogs.LearnMoreBreathDialog;
import app.ui.adapters.BreathTimeslotAdapter;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.Reminder;
import com.prirovo.pressdemo.LogTutorials.TutorialOutroActivity;

import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.joda.time.Days;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * State is held in fields filled by onCreate; later calls change only the legend check states,
 * scoreCategory, baselineByGas and a negative methaneScore, which is clamped to zero.
 */
public final class BreathExplanationActivity extends AppCompatActivity {
    /**
     * Feedback categories chosen by updateScoreCategory. getScoreLabel folds the eight values into
     * three labels, and the enum name is sent as the breath_feedback_type analytics value when the
     * screen opens.
     */
    public enum ScoreCategory {
        HighScoreNoMealMorning,
        HighScoreNoMeal,
        HighScoreWithMeal,
        MediumScoreNoMealMorning,
        MediumScoreNoMeal,
        MediumScoreWithMeal,
        LowScoreNoMeal,
        LowScoreWithMeal
    }

    /**
     * Test time in epoch milliseconds. It defaults to construction time and is replaced by the
     * breath date extra. It anchors the meal and medication adapters, the baseline time slot, the
     * meal log default and the day offset.
     */
    private long breathDate;
    private RelativeLayout methaneLegendLayout;
    private TextView noMedsText;
    private CheckedTextView methaneLegendText;
    private RelativeLayout totalRdaContainer;
    private boolean isClinicUser;
    private ImageView deviceIcon;
    private boolean hideBreathDetails;
    private float hydrogenScore;
    private ProgressBar gaugeProgress;
    private ExpandableListView recentMealsList;
    private RelativeLayout profileLayout;
    private CheckedTextView hydrogenLegendText;
    private TextView summaryText;
    /**
     * Scores as passed in the intent. They are shown divided by 10 with one decimal, so a score of
     * 62 reads 6.2.
     */
    private float breathScore;
    private LinearLayout noMealsLayout;
    private TextView showMoreText;
    private boolean isGen2Device;
    private LinearLayout summaryContainer;
    private RecyclerView recentMedsList;
    private RelativeLayout fermentationScoreLayout;
    private Button explanationButton;
    private MealExpandableAdapter mealAdapter;
    /**
     * Clamped to zero before any gauge math in updateProgress, toggleMethane and toggleHydrogen,
     * so the methane share cannot go negative.
     */
    private float methaneScore;
    private ImageView gaugeTicker;
    /**
     * Per-gas baseline averages keyed by time slot. They are replaced on every updateGasDisplay
     * call.
     */
    private Map<BreathAnalytics.GasType, ? extends Map<Integer, Double>> baselineByGas;
    /**
     * Not assigned anywhere in this class, so it holds 0. That keeps it distinct from hydrogenMode
     * 1 and methaneMode 2, and updateGasDisplay compares against all three to pick a gas.
     */
    private int overallMode;
    private TextView expandedTitleText;
    private TextView expandedScoreText;
    /**
     * Starts as HighScoreNoMeal and is overwritten by updateScoreCategory, both in onCreate and
     * after a meal has been logged.
     */
    private BreathExplanationActivity.ScoreCategory scoreCategory;
    private RecyclerView gridRecycler;
    private final int hydrogenMode;
    private TextView dateTimeText;
    private TextView totalRdaText;
    private ImageView explanationImage;
    private NestedScrollView mainScrollView;
    private TextView breathLevelText;
    private BreathTimeslotAdapter gridAdapter;
    private TextView breakdownText;
    private final int methaneMode;
    private ImageView hydrogenLegendIcon;
    private ConstraintLayout gaugeLayout;
    private MedicationAdapter medsAdapter;
    private ImageView methaneLegendIcon;

    /**
     * Filled from the Previous destination extra. The value BreathActivity changes where
     * onBackPressed and the continue button lead.
     */
    private String previousDestination = "";
    /**
     * Only sets defaults. isGen2Device is assigned again in onCreate from the intent, so the true
     * set here does not last past creation.
     */
    public BreathExplanationActivity() {
        super();
        this.breathDate = System.currentTimeMillis();
        this.isGen2Device = true;
        this.baselineByGas = new HashMap<>();
        this.hydrogenMode = 1;
        this.methaneMode = 2;
        this.scoreCategory = BreathExplanationActivity.ScoreCategory.HighScoreNoMeal;
    }

    /**
     * Tints the device icon with the result colour for the current label. The string switch has no
     * default, but getScoreLabel only returns these three values.
     */
    private final void applyScoreColor()
    {
        String label = this.getScoreLabel();
        switch (label) {
            case "High": {
                if (this.deviceIcon != null) {
                    this.deviceIcon.setColorFilter(CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh, null), PorterDuff.Mode.SRC_IN);
                }
                break;
            }
            case "Medium": {
                if (this.deviceIcon != null) {
                    this.deviceIcon.setColorFilter(CustomApplication.getAppContext().getResources().getColor(R.color.resultMed, null), PorterDuff.Mode.SRC_IN);
                }
                break;
            }
            case "Low":
                if (this.deviceIcon != null) {
                    this.deviceIcon.setColorFilter(CustomApplication.getAppContext().getResources().getColor(R.color.resultLow, null), PorterDuff.Mode.SRC_IN);
                }
                break;
        }
    }

    /**
     * Copies the counts into a TreeMap so the adapter receives time slots in ascending key order;
     * keys 3, 0, 1 arrive as 0, 1, 3. Nothing happens until gridAdapter exists, which is why
     * onCreate creates it first.
     */
    private final void updateChart(Map<Integer, Integer> logs)
    {
        BreathTimeslotAdapter adapter = this.gridAdapter;
        if (adapter != null) {
            SortedMap<Integer, Integer> sortedLogs = new TreeMap<>((first, second) -> first.compareTo(second));
            sortedLogs.putAll(logs);
            adapter.setBreathLogs(sortedLogs);
        }
    }

    /**
     * Every High variant reaches the default branch, so any category outside the low and medium
     * groups reads High.
     */
    private final String getScoreLabel()
    {
        switch (this.scoreCategory) {
            case LowScoreNoMeal:
            case LowScoreWithMeal:
                return "Low";
            case MediumScoreNoMeal:
            case MediumScoreWithMeal:
            case MediumScoreNoMealMorning:
                return "Medium";
            default:
                return "High";
        }
    }

    /**
     * Opens the meal log with request code 1, which onActivityResult matches to reload the meals.
     */
    private final void openMealLog() {
        AnalyticsLogger.logEvent("pressed_log_meal_from_breath_feedback");
        Log.d("FM", "Start MealLogActivity from Breath Feedback.");

        AppSettings.resetMealLogState();
        Intent intent = new Intent(this, MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Proposes a consumption time half an hour before the test plus the current clock's
        // millisecond part. For a test at 12:00:00.000 and a clock millisecond of 250, the extra
        // is 11:30:00.250.
        intent.putExtra("consumed_on", this.breathDate - (long)(30 * 60 * 1000) + System.currentTimeMillis() % 1000);
        this.startActivityForResult(intent, 1);
    }

    /**
     * Shows either the no-meals prompt or the meal list, and sizes the list by hand so every
     * visible row fits. Each group counts one row, and each group that will be expanded adds its
     * children plus one. The row count is multiplied by 35, 10 is added, and AppUtils.dpToPx
     * converts the result. Passing -1 matches no position, so groups are counted as they are now.
     */
    private final void updateMealGroups(int clickedGroupPosition)
    {
        int i;
        float groupHeight;

        if (this.mealAdapter.getGroupCount() == 0) {
            // With no meals, the "no meals" prompt becomes visible, the RDA total is hidden, and
            // tapping the prompt opens the meal log.
            this.noMealsLayout.setVisibility(View.VISIBLE);
            if (this.totalRdaContainer != null) {
                this.totalRdaContainer.setVisibility(View.GONE);
            }
            this.noMealsLayout.setOnClickListener((clickedView) -> {
                onLogMealClick(this, clickedView);
            });
            ((TextView)this.findViewById(R.id.tv_meal_time)).setText(AppUtils.formatTime(System.currentTimeMillis()));
            ((TextView)this.findViewById(R.id.tv_meal_tag)).setVisibility(View.VISIBLE);
        } else {
            noMealsLayout.setVisibility(View.GONE);
            if (this.totalRdaContainer != null) {
                // The RDA total follows the same hideBreathDetails rule that onCreate uses.
                this.totalRdaContainer.setVisibility((this.hideBreathDetails ? View.GONE : View.VISIBLE));
            }
            if (totalRdaText != null) {
                totalRdaText.setText(this.mealAdapter.getTotalPoints() + "%");
            }

            groupHeight = (float)this.mealAdapter.getGroupCount();

            // the clicked group has not toggled yet, so its expanded state is read inverted
            for (i = 0; this.mealAdapter.getGroupCount() > i; ++i) {
                boolean expanded = this.recentMealsList.isGroupExpanded(i);
                // Example: two groups, group 0 expanded with 3 children, and group 1 collapsed
                // with 2 children being clicked. That gives 2 + 4 + 3 = 9 rows, and 9 * 35 + 10 =
                // 325 before conversion to pixels.
                if ((i != clickedGroupPosition && expanded) || (i == clickedGroupPosition && !expanded)) {
                    groupHeight += (float)(this.mealAdapter.getChildrenCount(i) + 1);
                }
            }

            groupHeight *= 35.0F;
            int groupHeightInt = (int)(AppUtils.dpToPx(this, groupHeight + 10.0F));
            this.recentMealsList.getLayoutParams().height = groupHeightInt;
            // The changed height takes effect only after requestLayout.
            this.recentMealsList.requestLayout();
        }
    }

    /**
     * Draws the gauge as two layers. Secondary progress is the whole score and primary progress is
     * methane's share of it, so the band between them stands for hydrogen. Example: score 60,
     * methane 20 and hydrogen 40 give primary 20/60 * 60 = 20 and secondary 60. With both gases at
     * zero the share is 0, so there is no division by zero. Devices that are not second generation
     * show the total only.
     */
    private final void updateProgress()
    {
        if (this.methaneScore < 0.0F) {
            this.methaneScore = 0.0F;
        }

        TextView breakdown = this.breakdownText;
        if (breakdown != null) {
            // Writes the headline, such as 6.0 Medium for a score of 60 in the medium band.
            breakdown.setText(String.format("%.1f ", Arrays.copyOf(new Object[]{this.breathScore / (float)10}, 1)) + this.getScoreLabel());
        }

        int totalProgress = (int)this.breathScore;
        float methaneCorrectedScore = this.methaneScore;
        float hydrogenCorrectedScore = this.hydrogenScore;
        int methaneProgress = (int)(hydrogenCorrectedScore + methaneCorrectedScore > (float)0 ? methaneCorrectedScore / (float)(methaneCorrectedScore + hydrogenCorrectedScore) * (float)totalProgress : 0);
        if (this.isGen2Device) {
            this.gaugeProgress.setProgress(methaneProgress);
            this.gaugeProgress.setSecondaryProgress(totalProgress);
        } else {
            this.gaugeProgress.setProgress(0);
            this.gaugeProgress.setSecondaryProgress(totalProgress);
        }

    }

    /**
     * Clinic users get the one-decimal score and label in a title coloured by band. Other users
     * get legend labels with gas values when AppSettings.showGasValues() is on, an image that
     * opens LearnMoreBreathDialog, and a show-more link that opens the breakdown dialog and
     * appears only on second-generation devices. Relies on isClinicUser, which onCreate sets just
     * before calling this.
     */
    private final void setupScoreDisplay()
    {
        String text = String.format("%.1f ", Arrays.copyOf(new Object[]{this.breathScore / (float)10}, 1));
        if (this.isClinicUser) {
            switch (this.scoreCategory) {
                case LowScoreNoMeal:
                case LowScoreWithMeal:
                    this.expandedTitleText.setTextColor(this.getResources().getColor(R.color.resultLow));
                    break;
                case MediumScoreNoMeal:
                case MediumScoreWithMeal:
                case MediumScoreNoMealMorning:
                    this.expandedTitleText.setTextColor(this.getResources().getColor(R.color.resultMed));
                    break;
                case HighScoreNoMeal:
                case HighScoreWithMeal:
                case HighScoreNoMealMorning:
                    this.expandedTitleText.setTextColor(this.getResources().getColor(R.color.resultHigh));
                    break;
                default:
                    break;
            }
            this.expandedTitleText.setText(text + this.getScoreLabel());
        } else {

            if (AppSettings.showGasValues()) {
                TextView methaneText = this.methaneLegendText;

                // One decimal of the score divided by 10, so a methane score of 23 reads Methane:
                // 2.3.
                String methaneTextDecimal = String.format("%.1f", 
                        this.methaneScore / 10);
                methaneText.setText("Methane: " + methaneTextDecimal);

                TextView hydrogenText = this.hydrogenLegendText;
                methaneTextDecimal = String.format("%.1f", 
                        this.hydrogenScore / 10);
                hydrogenText.setText("Hydrogen: " + methaneTextDecimal);
            }

            this.explanationImage.setOnClickListener((clickedView) -> {
                onShareClick(this, clickedView);
            });

            this.showMoreText.setVisibility((this.isGen2Device ? View.VISIBLE : View.GONE));
            this.showMoreText.setOnClickListener((clickedView) -> {
                showInfoDialog(this, clickedView);
            });
        }
    }

    /**
     * Handles a tap on the methane legend. With both legends checked, it switches to a
     * methane-only view and unchecks hydrogen. Tapping methane while it is the only checked legend
     * rechecks hydrogen and returns to the overall view. When methane is unchecked, it is checked
     * again, and the view becomes overall if hydrogen is on, otherwise methane-only. In every
     * branch at least one legend ends up checked.
     */
    private final void toggleMethane()
    {
        // negative methane readings are treated as zero
        if (this.methaneScore < 0.0F) {
            this.methaneScore = 0.0F;
        }

        int totalProgress = (int)this.breathScore;
        float methaneCorrectedScore = this.methaneScore;
        float hydrogenCorrectedScore = this.hydrogenScore;
        // Same methane share of the total as in updateProgress, recomputed because methaneScore
        // may just have been clamped.
        int methaneProgress = (int)(hydrogenCorrectedScore + methaneCorrectedScore > (float)0 ? methaneCorrectedScore / (float)(hydrogenCorrectedScore + methaneCorrectedScore) * (float)totalProgress : 0);
        if (methaneLegendText.isChecked()) {
            // resetLayout changes views only for clinic users.
            this.resetLayout();
            if (hydrogenLegendText.isChecked()) {
                this.updateGasDisplay(this.methaneMode);
                this.breakdownText.setText(String.format("%.1f ", Arrays.copyOf(new Object[]{this.methaneScore / 10}, 1)) + "Methane");
                // Clearing the secondary layer leaves only methane's share of the total on the
                // gauge.
                this.gaugeProgress.setSecondaryProgress(0);
                this.gaugeProgress.setProgress(methaneProgress);
                this.hydrogenLegendText.setChecked(false);
                this.hydrogenLegendIcon.setColorFilter(CustomApplication.getAppContext().getResources().getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN);
            } else {
                this.updateGasDisplay(this.overallMode);
                this.hydrogenLegendText.setChecked(true);
                this.hydrogenLegendIcon.clearColorFilter();
                this.breakdownText.setText(String.format("%.1f ", this.breathScore / (float)10) + this.getScoreLabel());
                this.gaugeProgress.setProgress(methaneProgress);
                this.gaugeProgress.setSecondaryProgress(totalProgress);
            }
        } else {
            this.resetLayout();
            methaneLegendText.setChecked(true);
            methaneLegendIcon.clearColorFilter();
            if (hydrogenLegendText.isChecked()) {
                this.updateGasDisplay(this.overallMode);
                this.breakdownText.setText(String.format("%.1f ", this.breathScore / (float)10) + this.getScoreLabel());
                this.gaugeProgress.setProgress(methaneProgress);
                this.gaugeProgress.setSecondaryProgress(totalProgress);
            } else {
                this.updateGasDisplay(this.methaneMode);
                this.breakdownText.setText(String.format("%.1f ", this.hydrogenScore / (float)10) + "Methane");
                this.gaugeProgress.setProgress((int)this.methaneScore);
                this.gaugeProgress.setSecondaryProgress(0);
            }
        }
    }

    /**
     * Mirrors toggleMethane for the hydrogen legend, except on a device that is not second
     * generation. There the first branch is skipped, so each tap keeps hydrogen checked and, with
     * methane unchecked, shows hydrogenScore with the overall label instead of the word Hydrogen.
     */
    private final void toggleHydrogen()
    {
        // negative methane readings are treated as zero
        if (this.methaneScore < 0.0F) {
            this.methaneScore = 0.0F;
        }

        int totalProgress = (int)this.breathScore;
        float methaneCorrectedScore = this.methaneScore;
        float hydrogenCorrectedScore = this.hydrogenScore;
        int methaneProgress = (int)(hydrogenCorrectedScore + methaneCorrectedScore > (float)0 ? methaneCorrectedScore / (float)(methaneCorrectedScore + hydrogenCorrectedScore) * (float)totalProgress : 0);
        // Hydrogen's share of the total, the counterpart of methaneProgress: with hydrogen 40 and
        // methane 20 of a total 60 it is 40. The hydrogen-only view draws it as secondary progress
        // with primary set to 0.
        int hydrogenProgress = (int)(methaneCorrectedScore + hydrogenCorrectedScore > (float)0 ? hydrogenCorrectedScore / (float)(methaneCorrectedScore + hydrogenCorrectedScore) * (float)totalProgress : 0);
        if (this.hydrogenLegendText.isChecked() && this.isGen2Device)  {
            this.resetLayout();
            if (methaneLegendText.isChecked()) {
                this.updateGasDisplay(this.hydrogenMode);
                methaneLegendIcon.setColorFilter(CustomApplication.getAppContext().getResources().getColor(R.color.primaryGrey, null), PorterDuff.Mode.SRC_IN);
                methaneLegendText.setChecked(false);
                breakdownText.setText(String.format("%.1f ", hydrogenScore / 10) + "Hydrogen");
                gaugeProgress.setProgress(0);
                gaugeProgress.setSecondaryProgress(hydrogenProgress);
            } else {
                this.updateGasDisplay(this.overallMode);
                breakdownText.setText(String.format("%.1f ", this.breathScore / (float)10) + this.getScoreLabel());
                gaugeProgress.setProgress(methaneProgress);
                gaugeProgress.setSecondaryProgress(totalProgress);
                methaneLegendText.setChecked(true);
                methaneLegendIcon.clearColorFilter();
            }
        } else {
            this.resetLayout();
            hydrogenLegendText.setChecked(true);
            hydrogenLegendIcon.clearColorFilter();
            if (methaneLegendText.isChecked()) {
                this.updateGasDisplay(this.overallMode);
                breakdownText.setText(String.format("%.1f ", this.breathScore / (float)10) + this.getScoreLabel());
                gaugeProgress.setProgress(methaneProgress);
                gaugeProgress.setSecondaryProgress(totalProgress);
            } else {
                this.updateGasDisplay(this.hydrogenMode);
                this.breakdownText.setText(String.format("%.1f ", this.hydrogenScore / (float)10) + (!this.isGen2Device ? getScoreLabel() : "Hydrogen"));
                this.gaugeProgress.setProgress(0);
                this.gaugeProgress.setSecondaryProgress(totalProgress);
            }
        }
    }

    /**
     * Update the analysis data on view with the new data from the last baseline period.
     */
    private final void updateGasDisplay(int mode) {
        BreathAnalytics analytics = BreathAnalytics.INSTANCE;
        // Time slot of the test, used as the key for every per-gas average looked up below.
        Integer normalizedDate = analytics.getTimeslot(this.breathDate);

        Map<BreathAnalytics.GasType, Map<Integer, Double>> averages = null;
        // The profile of all the user's tests.
        BreathAnalytics.BreathResult baseline = analytics.getSummary();
        if (baseline != null) {
            averages = baseline.getAveragesByGas();
        }
        if (averages != null) {
            this.baselineByGas = averages;
        } else {
            // Without a summary, each gas gets an empty map, so the lookups below fall through to
            // a zero average instead of failing.
            Map<BreathAnalytics.GasType, Map<Integer, Double>> emptyAverages = new LinkedHashMap<>();
            emptyAverages.put(BreathAnalytics.GasType.FScore, new LinkedHashMap<Integer, Double>());
            emptyAverages.put(BreathAnalytics.GasType.H2, new LinkedHashMap<Integer, Double>());
            emptyAverages.put(BreathAnalytics.GasType.CH4, new LinkedHashMap<Integer, Double>());
            this.baselineByGas = emptyAverages;
        }

        // set the gauge ticker's pivot once it has been laid out
        ImageView gaugeTicker = this.gaugeTicker;
        if (gaugeTicker != null) {
            // Places the pivot at the horizontal centre and near the bottom edge, so setRotation
            // turns the ticker about that point. If the view has no size yet, a listener waits for
            // its first layout.
            if (ViewCompat.isLaidOut(gaugeTicker) && !gaugeTicker.isLayoutRequested()) {
                gaugeTicker.setPivotX((float)(gaugeTicker.getWidth() / 2));
                gaugeTicker.setPivotY((float)(gaugeTicker.getHeight() * 0.98));
            } else {
                gaugeTicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removes itself so the pivot is set only once.
                        view.removeOnLayoutChangeListener(this);
                        view.setPivotX((float)(view.getWidth() / 2));
                        view.setPivotY((float)(view.getHeight() * 0.98));
                    }
                });
            }
        }

        var baselineAvg = 0D;
        // overallMode maps to FScore, hydrogenMode to H2, and any other value to CH4.
        Map<Integer, Double> gasData = this.baselineByGas.get(mode == this.overallMode ? BreathAnalytics.GasType.FScore : mode == this.hydrogenMode ? BreathAnalytics.GasType.H2 : BreathAnalytics.GasType.CH4);
        Double gasAverage;
        if (gasData != null && (gasAverage = gasData.get(normalizedDate)) != null) {
            baselineAvg = gasAverage;
        } else {
            baselineAvg = 0D;
        }
        var scoreDiff = (mode == this.overallMode ? breathScore : mode == this.hydrogenMode ? hydrogenScore: methaneScore) - baselineAvg;

        // Methane and hydrogen differences are computed in every mode because the overall summary
        // compares them with each other.
        var methaneBaselineAvg = 0D;
        Map<Integer, Double> methaneGasData = this.baselineByGas.get(BreathAnalytics.GasType.CH4);
        Double methaneAverage;
        if (methaneGasData != null && (methaneAverage = methaneGasData.get(normalizedDate)) != null) {
            methaneBaselineAvg = methaneAverage;
        } else {
            methaneBaselineAvg = 0D;
        }
        var methaneDiff = methaneScore - methaneBaselineAvg;

        var hydrogenBaselineAvg = 0D;
        Map<Integer, Double> hydrogenGasData = this.baselineByGas.get(BreathAnalytics.GasType.H2);
        if (hydrogenGasData != null) {
            Double hydrogenAverage = hydrogenGasData.get(normalizedDate);
            if (hydrogenAverage != null) {
                hydrogenBaselineAvg = hydrogenAverage;
            }
        }
        var hydrogenDiff = hydrogenScore - hydrogenBaselineAvg;

        // update summary text
        var summary = this.summaryText;
        if (summary != null) {
            // In the overall view, the sentence names a gas only when its rise is more than twice
            // the other's. hydrogenDiff 12 with methaneDiff 4 names hydrogen, while 12 with 8 gets
            // the single wording. The gas views always name their own gas.
            if (scoreDiff > 10D) {
                summary.setText(mode == this.overallMode ? (hydrogenDiff > 2 * methaneDiff ? 
                String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_higher), "hydrogen") : (
                    methaneDiff > 2 * hydrogenDiff ? 
                        String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_higher), "methane") :
                        String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_higher_single))
                ))
                : (mode == this.hydrogenMode ? 
                String.format(getApplicationContext().getString(R.string.breath_result_summary_text_gas_higher), "hydrogen") :
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_gas_higher), "methane")));
            } else if (scoreDiff < -10D) {
                // The lower case mirrors that rule with less-than. hydrogenDiff -15 with
                // methaneDiff -5 gives -15 < -10, so hydrogen is named.
                summary.setText(mode == this.overallMode ? (hydrogenDiff < 2 * methaneDiff ?
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_lower), "hydrogen") : (
                    methaneDiff < 2 * hydrogenDiff ? 
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_lower), "methane") :
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_lower_single))
                )) :
                (mode == this.hydrogenMode ?
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_gas_lower), "hydrogen") :
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_gas_lower), "methane")));
            } else { 
                // A difference within ten points either way gets the same-as-usual wording, with
                // the gas named in the gas views.
                summary.setText(mode == this.overallMode ? (hydrogenDiff > 10D && methaneDiff < -10 ? 
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_same)) :  (
                    methaneDiff > 10D && hydrogenDiff < -10D ? 
                        String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_same)) :
                        String.format(getApplicationContext().getString(R.string.breath_result_summary_text_overall_same))
                )) : 
                (mode == this.hydrogenMode ?
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_gas_same), "hydrogen") :
                    String.format(getApplicationContext().getString(R.string.breath_result_summary_text_gas_same), "methane")));
            }
        }

        // Level bands: above 20 reads much higher, above 10 higher, below -20 much lower, below
        // -10 lower, and anything else as usual. A scoreDiff of 15 reads Higher than usual.
        if (scoreDiff > 20D) {
            TextView breathLevelText = this.breathLevelText;
            if (breathLevelText != null) {
                breathLevelText.setText("Much higher than usual");
            }
        } else if (scoreDiff > 10D) {
            TextView breathLevelText = this.breathLevelText;
            if (breathLevelText != null) {
                breathLevelText.setText("Higher than usual");
            }
        } else if (scoreDiff < -20D) {
            TextView breathLevelText = this.breathLevelText;
            if (breathLevelText != null) {
                breathLevelText.setText("Much lower than usual");
            }
        } else if (scoreDiff < -10D) {
            TextView breathLevelText = this.breathLevelText;
            if (breathLevelText != null) {
                breathLevelText.setText("Lower than usual");
            }
        } else {
            TextView breathLevelText = this.breathLevelText;
            if (breathLevelText != null) {
                breathLevelText.setText("As usual");
            }
        }
        // the ticker rotation is limited to -90..90 degrees
        var baselineRotation = Math.min(Math.max(3 * scoreDiff, -90D), 90D);
        if (gaugeTicker != null) {
            gaugeTicker.setRotation((float) baselineRotation);
        }
    }

    /**
     * For clinic users only, shows the fermentation score block and hides the meal list, the
     * expanded score and the main scroll view; other users see no change. The legend toggles and
     * onActivityResult call it before redrawing.
     */
    private final void resetLayout() {
        if (isClinicUser) {
            fermentationScoreLayout.setVisibility(View.VISIBLE);
            recentMealsList.setVisibility(View.GONE);
            expandedScoreText.setVisibility(View.GONE);
            mainScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the legend labels from the current setting, switching between labels with values
     * and plain gas names.
     */
    private final void updateLegendText() {
        if (AppSettings.showGasValues()) {
            TextView methaneText = methaneLegendText;

            String methaneTextDecimal = String.format("%.1f", 
                    methaneScore / 10);
            methaneText.setText("Methane: " + methaneTextDecimal);

            TextView hydrogenText = hydrogenLegendText;
            methaneTextDecimal = String.format("%.1f", 
                    hydrogenScore / 10);
            hydrogenText.setText("Hydrogen: " + methaneTextDecimal);
        } else {
            methaneLegendText.setText("Methane");

            hydrogenLegendText.setText("Hydrogen");
        }
    }

    /**
     * Bands on the 0..10 display scale: below 3.4 is low, below 6.7 is medium, and otherwise high.
     * Before-10:00 variants exist only for medium and high with no meal.
     */
    private final void updateScoreCategory() {
        
        // Reads the meal adapter, so mealAdapter must exist first; onCreate builds it before
        // calling here.
        boolean hasMeal = mealAdapter.getGroupCount() > 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.breathDate);
        // Hour of the test in the device's default time zone.
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        boolean isMorning = timeOfDay < 10;
        
        // Example: a score of 62 gives 6.2, which is medium. With no meal, a test at 08:30 becomes
        // MediumScoreNoMealMorning and one at 14:00 becomes MediumScoreNoMeal. A logged meal takes
        // precedence over the time check.
        this.scoreCategory = this.breathScore / 10 < 3.4F ? 
                (hasMeal ? BreathExplanationActivity.ScoreCategory.LowScoreWithMeal : BreathExplanationActivity.ScoreCategory.LowScoreNoMeal) :
            (this.breathScore / 10 < 6.7F ? 
                (hasMeal ? BreathExplanationActivity.ScoreCategory.MediumScoreWithMeal : 
                isMorning ? BreathExplanationActivity.ScoreCategory.MediumScoreNoMealMorning : BreathExplanationActivity.ScoreCategory.MediumScoreNoMeal) : 
                hasMeal ? BreathExplanationActivity.ScoreCategory.HighScoreWithMeal : isMorning ? BreathExplanationActivity.ScoreCategory.HighScoreNoMealMorning : BreathExplanationActivity.ScoreCategory.HighScoreNoMeal);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed meal log refreshes meals, the category and the list height.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Meals are reloaded first, because both the category and the list height depend on
            // the meal count.
            this.mealAdapter.reloadMeals();
            updateScoreCategory();
            // Unless the expanded view setting is on, clinic users go back to the compact
            // fermentation layout.
            if (!AppSettings.isExpandedView()) {
                resetLayout();
            }
            updateMealGroups(-1);
        }
    }

    /**
     * Goes to MainActivity instead of the previous screen, chooses a fragment for it through the
     * frag to load extra, then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On an exit with no stored guide state and no first symptom log, the guide is marked due
        // with 0. The else-if below then shows the guide and stores 1, so it appears once.
        if (prefs.getInt("protection guide display state", -1) == -1 
        && !prefs.getBoolean("symptom log 1st time", false)) {
            prefs.edit().putInt("protection guide display state", 0).apply();
        }

        prefs.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();

        DailyRefresher.getInstance().updateScore(3);
        // Branch order sets the priority. First is the symptom log, for users outside the two
        // named organizations whose first user pref is t and who came from BreathActivity. Next is
        // the due protection guide. Last is goals, for non-clinic users from BreathActivity with
        // neither the goal flag nor the tutorial flag set.
        if (!Objects.equals(AppSettings.getOrganizationName(), "Study Group Alpha") && !Objects.equals(AppSettings.getOrganizationName(), "Northfield Institute") && Objects.equals(AppSettings.getUserPref(1), "t")
                && Objects.equals(this.previousDestination, "BreathActivity")) {
            main.putExtra("frag to load", "SymptomLogFragment");
            main.putExtra("Previous destination", "BreathActivity");
        } else if (prefs.getInt("protection guide display state", -1) == 0) {
            prefs.edit().putInt("protection guide display state", 1).apply();
            main.putExtra("frag to load", "ProtectionGuidelinesFragment");
            main.putExtra("Previous destination", "BreathActivity");
        } else if (!this.isClinicUser && !prefs.getBoolean("show user goal fragment", false) && Objects.equals(this.previousDestination, "BreathActivity") && !prefs.getBoolean("tutorial flow boolean", false)) {
            main.putExtra("frag to load", "GoalsFragment");
            main.putExtra("Previous destination", "BreathActivity");
        }

        // For clinic users this overrides the choice above. The symptom log opens if any meal was
        // logged 80 to 110 minutes ago or within the last five minutes; otherwise no fragment
        // extra is sent.
        if (this.isClinicUser) {
            long nowMS = System.currentTimeMillis();
            MealDao mealDao = new MealDao();
            int uid = AppSettings.getUserId();
            long hundredTenMinsAgo = nowMS - 6600000L;
            long eightyMinsAgo = nowMS - 4800000L;
            AbstractMap logs = mealDao.getMealLogsInRange(uid, hundredTenMinsAgo, eightyMinsAgo);
            long fiveMinsAgo = nowMS - 300000L;
            AbstractMap recentLogs = mealDao.getMealLogsInRange(uid, fiveMinsAgo, nowMS);
            if (logs.size() <= 0 && recentLogs.size() <= 0) {
                main.removeExtra("frag to load");
            } else {
                main.putExtra("frag to load", "SymptomLogFragment");
                main.putExtra("Previous destination", "BreathActivity");
            }
        }

        // The offset is 0 for a test today and negative for earlier days.
        main.putExtra("frag day offset", this.getDayOffset());
        this.startActivity(main);
        this.finish();
    }

    /**
     * Order matters here. Scores and date come from the extras before any view is filled,
     * mealAdapter is built before updateScoreCategory reads it, and isClinicUser is set before
     * setupScoreDisplay uses it.
     */
    @SuppressLint({"MissingInflatedId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs;
        Intent intent;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_breath_explanation_gen2);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        intent = this.getIntent();
        if (intent.hasExtra("breath score")) {
            this.breathScore = intent.getFloatExtra("breath score", 0.0F);
        }
        if (intent.hasExtra("breath date")) {
            this.breathDate = intent.getLongExtra("breath date", System.currentTimeMillis());
        }
        if (intent.hasExtra("Previous destination")) {
            this.previousDestination = intent.getStringExtra("Previous destination");
        }
        if (intent.hasExtra("hydrogen score")) {
            this.hydrogenScore = intent.getFloatExtra("hydrogen score", 0.0F);
        }
        if (intent.hasExtra("methane score")) {
            this.methaneScore = intent.getFloatExtra("methane score", 0.0F);
        }
        // Without the device extra, the test counts as not second generation. A positive methane
        // score forces second generation whatever the extra says.
        this.isGen2Device = intent.hasExtra("device is gen2") ? intent.getBooleanExtra("device is gen2", true) : false;
        if (this.methaneScore > 0.0F) {
            this.isGen2Device = true;
        }
        this.mainScrollView = (NestedScrollView)this.findViewById(R.id.main_scroll_view);
        this.fermentationScoreLayout = (RelativeLayout)this.findViewById(R.id.patient_fermentation_score);
        this.expandedScoreText = (TextView)this.findViewById(R.id.tv_expanded_score);
        this.dateTimeText = (TextView)this.findViewById(R.id.tv_date_time);
        this.showMoreText = (TextView)this.findViewById(R.id.tv_f_score_show_more);
        this.noMealsLayout = (LinearLayout)this.findViewById(R.id.no_meals_logged);
        this.gridRecycler = (RecyclerView)this.findViewById(R.id.widget_grid_rv);
        this.explanationImage = (ImageView)this.findViewById(R.id.iv_breath_explanation);
        this.breakdownText = (TextView)this.findViewById(R.id.f_score_breakdown_text_com);
        this.gaugeProgress = (ProgressBar)this.findViewById(R.id.f_score_breakdown_progressbar_com);
        this.expandedTitleText = (TextView)this.findViewById(R.id.tv_expanded_score_patient_title);
        this.explanationButton = (Button)this.findViewById(R.id.breath_explanation_button);
        this.recentMealsList = (ExpandableListView)this.findViewById(R.id.elv_recent_meals);
        // Built even when the list view is absent, because updateScoreCategory and
        // updateMealGroups read it.
        this.mealAdapter = new MealExpandableAdapter(this, this.breathDate);
        ExpandableListView mealsList = this.recentMealsList;
        if (mealsList != null) {
            mealsList.setAdapter(this.mealAdapter);
        }

        this.noMedsText = (TextView)this.findViewById(R.id.tv_no_meds_logged);
        this.summaryText = (TextView)this.findViewById(R.id.breath_result_summary_text);
        this.deviceIcon = (ImageView)this.findViewById(R.id.device_imageview_button);
        this.profileLayout = (RelativeLayout)this.findViewById(R.id.rl_breath_profile);
        this.summaryContainer = (LinearLayout)this.findViewById(R.id.summary_container);
        this.gaugeLayout = (ConstraintLayout)this.findViewById(R.id.widget_breath_gauge);
        this.breathLevelText = (TextView)this.findViewById(R.id.widget_tv_current_breath_level);
        this.recentMedsList = (RecyclerView)this.findViewById(R.id.elv_recent_meds);
        this.gaugeTicker = (ImageView)this.findViewById(R.id.breath_gauge_ticker);
        this.hydrogenLegendText = (CheckedTextView)this.findViewById(R.id.tv_hydrogen_legend);
        this.hydrogenLegendIcon = (ImageView)this.findViewById(R.id.iv_hydrogen_legend);
        this.methaneLegendText = (CheckedTextView)this.findViewById(R.id.tv_methane_legend);
        this.methaneLegendIcon = (ImageView)this.findViewById(R.id.iv_methane_legend);
        this.methaneLegendLayout = (RelativeLayout)this.findViewById(R.id.rl_methane_legend);
        this.totalRdaText = (TextView)this.findViewById(R.id.total_meal_rda);
        this.totalRdaContainer = (RelativeLayout)this.findViewById(R.id.total_rda_container);
        // Used below without a null check, so the layout must contain this view.
        final View recentMedsLayout = (RelativeLayout)findViewById(R.id.recent_meds_layout);
        updateScoreCategory();
        updateProgress();
        
        // Clinic status comes from the organization name; resetLayout, setupScoreDisplay and the
        // back routing read it.
        this.isClinicUser = Objects.equals(AppSettings.getOrganizationName(), "Riverside Clinic");
        if (this.methaneLegendLayout != null) {
            this.methaneLegendLayout.setVisibility((this.isGen2Device) ? View.VISIBLE : View.GONE);
        }
        if (hydrogenLegendText != null) {
            hydrogenLegendText.setChecked(true);
        }
        if (methaneLegendText != null) {
            // Hydrogen always starts checked. Methane starts checked only on second-generation
            // devices, which are also the only ones that show its legend.
            methaneLegendText.setChecked(isGen2Device);
        }

        if (hydrogenLegendText != null) {
            hydrogenLegendText.setOnClickListener((clickedView) -> {
                onHydrogenLegendClick(this, clickedView);
            });
        }

        if (methaneLegendText != null) {
            methaneLegendText.setOnClickListener((clickedView) -> {
                onMethaneLegendClick(this, clickedView);
            });
        }

        setupScoreDisplay();
        applyScoreColor();
        if (dateTimeText != null) {
            dateTimeText.setText(SugarChartFragment.formatDate(breathDate, 5));
        }

        // When details are hidden, the profile block replaces the summary, gauge, level text and
        // RDA total.
        this.hideBreathDetails = AppSettings.shouldHideBreathDetails();
        if (this.profileLayout != null) {
            this.profileLayout.setVisibility((this.hideBreathDetails ? View.VISIBLE : View.GONE));
        }
        if (this.summaryContainer != null) {
            this.summaryContainer.setVisibility((this.hideBreathDetails ? View.GONE : View.VISIBLE));
        }
        if (this.gaugeLayout != null) {
            this.gaugeLayout.setVisibility((this.hideBreathDetails ? View.GONE : View.VISIBLE));
        }
        if (this.breathLevelText != null) {
            this.breathLevelText.setVisibility((this.hideBreathDetails ? View.GONE : View.VISIBLE));
        }
        if (this.totalRdaContainer != null) {
            this.totalRdaContainer.setVisibility((this.hideBreathDetails ? View.GONE : View.VISIBLE));
        }
        
        this.gridAdapter = new BreathTimeslotAdapter();
        // Baseline log counts per time slot feed the grid of four columns.
        updateChart(fetchBaseline().getLogCounts());

        if (this.hideBreathDetails) {
            // In hidden-details mode the same counts are also passed to scheduleBreathReminders.
            this.scheduleBreathReminders(fetchBaseline().getLogCounts(), this.breathDate);
        }

        if (this.gridRecycler != null) {
            this.gridRecycler.setAdapter(this.gridAdapter);
        }

        if (this.gridRecycler != null) {
            this.gridRecycler.setLayoutManager(new GridLayoutManager(CustomApplication.getAppContext(), 4));
        }

        // Second-generation devices with details shown start in the overall view. Other devices
        // always start in the hydrogen view. Second-generation devices with hidden details skip
        // updateGasDisplay.
        if (!this.hideBreathDetails && this.isGen2Device) {
            this.updateGasDisplay(this.overallMode);
        } else if (!this.isGen2Device) {
            this.updateGasDisplay(this.hydrogenMode);
        }

        if (this.recentMealsList != null) {
            this.recentMealsList.setOnGroupClickListener((parent, view, groupPosition, id) -> {
                return onMealGroupClick(this, parent, view, groupPosition, id);
            });
        }

        if (this.recentMealsList != null) {
            this.recentMealsList.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
                return onMealChildClick(this, parent, view, groupPosition, childPosition, id);
            });
        }
        
        
        // With -1, the meal list is sized from the current expansion state only.
        this.updateMealGroups(-1);
        View mealsListView = this.recentMealsList;
        if (mealsListView != null) {
            // The RDA percentage is written now if the list is already laid out, otherwise after
            // its first layout through a listener that removes itself.
            if (ViewCompat.isLaidOut(mealsListView) && !mealsListView.isLayoutRequested()) {
                TextView rdaText = getTotalRdaText(this);
                if (rdaText != null) {
                    rdaText.setText(this.getMealAdapter().getTotalPoints() + "%");
                }
            } else {
                mealsListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        view.removeOnLayoutChangeListener(this);
                        TextView rdaText = getTotalRdaText(BreathExplanationActivity.this);
                        if (rdaText != null) {
                            rdaText.setText(BreathExplanationActivity.this.getMealAdapter().getTotalPoints() + "%");
                        }

                    }
                });
            }
        }

        this.medsAdapter = new MedicationAdapter(this.breathDate);
        if (this.recentMedsList != null) {
            this.recentMedsList.setLayoutManager(new LinearLayoutManager(this));
        }

        if (this.recentMedsList != null) {
            this.recentMedsList.setAdapter(this.medsAdapter);
        }

        // The medication section appears only when the track medication preference is on. Its
        // empty-state text shows when the adapter has no items.
        if (!prefs.getBoolean("track medication", false)) {
           recentMedsLayout.setVisibility(View.GONE);
        } else {
            MedicationAdapter meds = this.medsAdapter;
            if (meds.getItemCount() == 0) {
                View noMeds = this.noMedsText;
                if (noMeds != null) {
                    noMeds.setVisibility(View.VISIBLE);
                }
            } else {
                View noMeds = this.noMedsText;
                if (noMeds != null) {
                    noMeds.setVisibility(View.GONE);
                }
            }

            recentMedsLayout.setVisibility(View.VISIBLE);
        }

        Button continueButton = this.explanationButton;
        if (continueButton != null) {
            continueButton.setOnClickListener((clickedView) -> {
                onContinueClick(prefs, this, clickedView);
            });
        }
        // Logs which feedback category the user saw.
        Bundle bundle = new Bundle();
        bundle.putString("breath_feedback_type", scoreCategory.toString());
        AnalyticsLogger.logEventWithBundle("viewed_breath_feedback", bundle);
    }

    /**
     * Static accessor used by the anonymous layout listener in onCreate.
     */
    public static final TextView getTotalRdaText(BreathExplanationActivity activity) {
        return activity.totalRdaText;
    }

    /**
     * When the test's time slot already has three or more baseline logs, this collects the breath
     * reminders whose time in minutes falls in the two hours from the slot's start hour. They are
     * passed to cancelAlarmsFor. Example: start hour 8 gives minutes 480 up to 599, so a reminder
     * at 510 is included and one at 600 is not. A missing slot or start hour counts as 0.
     */
    private final void scheduleBreathReminders(Map<Integer, Integer> logCounts, long timestamp) {
        BreathAnalytics analytics = BreathAnalytics.INSTANCE;
        Integer timeslot = analytics.getTimeslot(timestamp);
        int slot = timeslot == null ? 0 : timeslot;
        Integer slotLogs = logCounts.get(slot);
        if ((slotLogs == null ? 0 : slotLogs) >= 3) {
            Integer startHour = analytics.getTimeslotStartHour(slot);
            int startMinutes = (startHour == null ? 0 : startHour) * 60;
            int endMinutes = startMinutes + 120;
            ReminderAdapter reminderAdapter = new ReminderAdapter(this, AppSettings.getUserId());
            Iterable<Reminder> recurringReminders = reminderAdapter.getRemindersForDay(NotificationType.BREATH.value);
            ArrayList<Reminder> matching = new ArrayList<>();
            for (Reminder reminder : recurringReminders) {
                int time = reminder.time;
                if (startMinutes <= time && time < endMinutes) {
                    matching.add(reminder);
                }
            }
            reminderAdapter.cancelAlarmsFor(matching);
        }
    }

    /**
     * Static handlers let the click lambdas forward to the instance methods.
     */
    private static final void onHydrogenLegendClick(BreathExplanationActivity activity, View v) {
       activity.toggleHydrogen();
    }

    private static final void onMethaneLegendClick(BreathExplanationActivity activity, View v) {
      activity.toggleMethane();
    }

    /**
     * At tutorial progress 3, the button opens the breath-log outro and leaves this screen open.
     * Otherwise, if the screen was opened from BreathActivity it runs the routing in
     * onBackPressed, and from anywhere else it performs the platform's plain back behaviour
     * through callSuperOnBackPressed.
     */
    private static final void onContinueClick(SharedPreferences prefs, BreathExplanationActivity activity, View v) {
        if (prefs.getInt("User progress", 0) == 3) {
            Intent tutorialOutro = new Intent(CustomApplication.getAppContext(), TutorialOutroActivity.class);
            tutorialOutro.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialOutroActivity.OutroScreen.BreathLogOutro.name());
            activity.startActivity(tutorialOutro);
        } else if (Objects.equals(activity.previousDestination, "BreathActivity")) {
            activity.onBackPressed();
        } else {
            activity.callSuperOnBackPressed();
        }

    }

    private static final void onLogMealClick(BreathExplanationActivity activity, View v) {
        activity.openMealLog();
  }


    /**
     * Returning false lets ExpandableListView do its own expand or collapse after updateMealGroups
     * has sized the list for the state that follows.
     */
    private static final boolean onMealGroupClick(BreathExplanationActivity activity, ExpandableListView parent, View view, int groupPosition, long id) {
        AnalyticsLogger.logEvent("expand_meal_breath_feedback");
        activity.updateMealGroups(groupPosition);
        return false;
    }

    /**
     * Custom foods, marked by a positive creation time, return false so the list's default
     * handling applies. Other items open a food detail dialog and the click counts as consumed. A
     * null child also counts as consumed.
     */
    private static final boolean onMealChildClick(BreathExplanationActivity activity, ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        MealContent selected = (MealContent)activity.mealAdapter.getChild(groupPosition, childPosition);
        FoodDetailDialog mDialog;
        if (selected != null) {
            if (selected.custom_food_created_on > 0L) {
                return false;
            }

            AnalyticsLogger.logEvent("opened_food_detail_dialog_from_breath_feedback");
            Food food = new FoodSearchAdapter(false).getFoodById(selected.fid);
            // The logged amount becomes the serving, truncated to an int, so 1.5 becomes 1.
            food.serving = (int)selected.amount;
            // The food reaches the dialog as a Gson JSON string.
            mDialog = FoodDetailDialog.newFoodInstance((new Gson()).toJson(food));
            if (!mDialog.isAdded()) {
                AppUtils.showDialog(activity, mDialog);
            }
            return true;
        } else {
            return true;
        }

    }


    /**
     * Public entry used by the breakdown dialog's listener to refresh the legend labels.
     */
    public static final void refreshLegendText(BreathExplanationActivity activity) {
        activity.updateLegendText();
    }

    private static final void onShareClick(BreathExplanationActivity activity, View v) {
        AppUtils.showDialog(activity, new LearnMoreBreathDialog(activity.breathDate, activity.breathScore, activity.getDayOffset()));
    }

    private static final void showInfoDialog(BreathExplanationActivity activity, View v) {
       
        // Legend labels are rebuilt only when the dialog reports that the breakdown changed.
        BreathResultDialog.BreakdownListener breakdownListener = new BreathResultDialog.BreakdownListener() {
            @Override
            public void onConfirmed(boolean breakdownChanged) {
                if (breakdownChanged) {
                    BreathExplanationActivity.refreshLegendText(activity);
                }
            }
        };
        BreathResultDialog resultDialog = BreathResultDialog.factory.newInstance(activity.breathDate, activity.breathScore, activity.hydrogenScore, activity.methaneScore);
        resultDialog.setListener(breakdownListener);
        AppUtils.showDialog(activity, resultDialog);
    }

    /**
     * Whole calendar days between the test day and today, negated: a test yesterday gives -1, and
     * a test today gives 0. Both dates are moved to the start of the day so the time of day does
     * not matter.
     */
    private final int getDayOffset() {
        DateTime today = DateTime.now();
        DateTime breathDay = new DateTime(this.breathDate).withTimeAtStartOfDay();
        return -Days.daysBetween(breathDay, today.withTimeAtStartOfDay()).getDays();
    }

    /**
     * Baseline stage summary from PlanManager. onCreate fetches it twice, once for the grid and
     * once for the reminders.
     */
    private final BreathAnalytics.BreathResult fetchBaseline() {
        return PlanManager.instance.getStageSummary(PlanManager.Stage.BASELINE);
    }

    public final MealExpandableAdapter getMealAdapter() {
        return this.mealAdapter;
    }

    /**
     * Bypasses this class's onBackPressed override, so no MainActivity routing happens.
     */
    private void callSuperOnBackPressed() {
        super.onBackPressed();
    }
}
