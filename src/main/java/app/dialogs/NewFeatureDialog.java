/*
 * Presents fifteen rows whose labels and click handlers are set in code. The handlers jump
 * straight to plan, tutorial, setup or report screens, change plan state through
 * PlanManager.instance, or open the terms dialog. Handlers that change plan state do so before
 * starting a new MainActivity. Every handler except the terms one dismisses this dialog after
 * starting its target. The activity field set in onCreateView supplies the context for most
 * handlers.
 */
package app.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.EndOf6WDPSummaryActivity;
import com.prirovo.pressdemo.LinkingScreenActivity;
import com.prirovo.pressdemo.LogTutorials.TutorialIntroActivity;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity;
import com.prirovo.pressdemo.R;

import app.charts.PlanManager;

public class NewFeatureDialog extends DialogFragment {

    /**
     * Assigned in onCreateView before any click listener is attached; the cast there throws if the
     * host is not a MainActivity.
     */
    private MainActivity activity;

    /**
     * Opens the new-customers terms dialog as cancelable, without dismissing this one. Its result
     * goes to onCustomersSelected.
     */
    private void showNewCustomersDialog(View view) {
        DialogFragment termsCustomersDialog = TermsConditionsDialog.newInstance(NewFeatureDialog::onCustomersSelected,
                TermsConditionsDialog.CustomerType.NEW_CUSTOMERS);
        termsCustomersDialog.setCancelable(true);
        AppUtils.showDialog(activity, termsCustomersDialog);
    }

    /**
     * Sets the active plan one below the latest progress count, for example 5 to
     * updatePlanActive(4). Nothing here bounds the result, so a count of 0 passes -1. It then
     * starts MainActivity and dismisses.
     */
    private void backOneDay(View view) {
        PlanManager.instance.updatePlanActive(PlanManager.instance.getLatestProgressCount() - 1);

        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        this.dismiss();
    }

    /**
     * Same as backOneDay in the other direction, for example count 5 to updatePlanActive(6).
     */
    private void forwardOneDay(View view) {
        PlanManager.instance.updatePlanActive(PlanManager.instance.getLatestProgressCount() + 1);

        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        this.dismiss();
    }

    /**
     * The screen type travels as the enum constant's name string with standalone set to false. The
     * string keys must match the names ProgramFrameActivity reads.
     */
    private void openBaselineReport(View view) {
        Intent intent = new Intent(activity, ProgramFrameActivity.class);
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.BaselineComplete.name());
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        startActivity(intent);
        this.dismiss();
    }

    /**
     * Same launch as openBaselineReport, with the ResetReportCompleted screen.
     */
    private void openResetReport(View view) {
        Intent intent = new Intent(activity, ProgramFrameActivity.class);
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.ResetReportCompleted.name());
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        startActivity(intent);
        this.dismiss();
    }

    /**
     * Uses requireActivity instead of the field, so it throws IllegalStateException if the dialog
     * is detached when clicked.
     */
    private void openEndOfPlanSummary(View view) {
        startActivity(new Intent(requireActivity(), EndOf6WDPSummaryActivity.class));
        this.dismiss();
    }

    /**
     * Marks the program complete through PlanManager with the flag true, then starts MainActivity.
     */
    private void completePlan(View view) {
        PlanManager.instance.completeProgram( true );

        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        this.dismiss();
    }

    /**
     * Same steps as backOneDay; row 1 and row 9 both step the plan back a day.
     */
    private void rewindDay(View view) {
        PlanManager.instance.updatePlanActive(PlanManager.instance.getLatestProgressCount() - 1);

        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        this.dismiss();
    }

    /**
     * Starts the breath test through AppUtils with its flag set to true, without changing plan
     * state.
     */
    private void finishSetup(View view) {
        AppUtils.startBreathTest(activity, true);
        this.dismiss();
    }

    /**
     * LinkingScreenActivity is steered by three extras: the screen name "setup complete", the
     * logged-in flag true and page 15.
     */
    private void openSetupComplete(View view) {
        Intent intent = new Intent(activity.getApplicationContext(), LinkingScreenActivity.class);
        intent.putExtra("linking screen to load", "setup complete");
        intent.putExtra("just logged in", true);
        intent.putExtra("current page", 15);
        startActivity(intent);
        this.dismiss();
    }

    /**
     * Only shows the intro screen and leaves plan state as it is.
     */
    private void openBaselineIntro(View view) {
        Intent intent = new Intent(activity, ProgramFrameActivity.class);
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.BaselineWhatIs.name());
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        startActivity(intent);
        this.dismiss();
    }

    /**
     * Shows the same ResetWhatIs screen as openResetStart, but without calling startReset.
     */
    private void openResetIntro(View view) {
        Intent intent = new Intent(activity, ProgramFrameActivity.class);
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.ResetWhatIs.name());
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        startActivity(intent);
        this.dismiss();
    }

    /**
     * Sets the active plan to 1 and clears "tutorial flow boolean" before the tutorial starts.
     * apply() updates the in-memory preferences at once and writes to disk in the background. The
     * tutorial opens on BreathLogIntro with a start value of 1.
     */
    private void openBaselineBreathTutorial(SharedPreferences preferences, View view) {
        PlanManager.instance.updatePlanActive(1);

        Intent intent = new Intent(activity.getApplicationContext(), TutorialIntroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.BreathLogIntro.name());
        intent.putExtra("tutorial start", 1);
        preferences.edit().putBoolean("tutorial flow boolean", false).apply();
        startActivity(intent);
        this.dismiss();
    }

    /**
     * startReset(true) runs before the screen opens, so the reset is already underway when
     * ResetWhatIs shows.
     */
    private void openResetStart(View view) {
        PlanManager.instance.startReset( true );

        Intent intent = new Intent(activity, ProgramFrameActivity.class);
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.ResetWhatIs.name());
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        startActivity(intent);
        this.dismiss();
    }

    /**
     * startDiscovery runs before the DiscoveryWhatIs screen opens.
     */
    private void openDiscoveryStart(View view) {
        PlanManager.instance.startDiscovery();

        Intent intent = new Intent(activity, ProgramFrameActivity.class);
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.DiscoveryWhatIs.name());
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        startActivity(intent);
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_new_feature, container, false);
        // Set before any handler can run, because every listener is attached later in this method.
        activity = (MainActivity) getActivity();

        View rlNewFeature1 = view.findViewById(R.id.rlNewFeature1);
        View rlNewFeature2 = view.findViewById(R.id.rlNewFeature2);
        View rlNewFeature3 = view.findViewById(R.id.rlNewFeature3);
        View rlNewFeature4 = view.findViewById(R.id.rlNewFeature4);
        View rlNewFeature5 = view.findViewById(R.id.rlNewFeature5);
        View rlNewFeature6 = view.findViewById(R.id.rlNewFeature6);
        View rlNewFeature7 = view.findViewById(R.id.rlNewFeature7);
        View rlNewFeature8 = view.findViewById(R.id.rlNewFeature8);
        View rlNewFeature9 = view.findViewById(R.id.rlNewFeature9);
        View rlNewFeature10 = view.findViewById(R.id.rlNewFeature10);
        View rlNewFeature11 = view.findViewById(R.id.rlNewFeature11);
        View rlNewFeature12 = view.findViewById(R.id.rlNewFeature12);
        View rlNewFeature13 = view.findViewById(R.id.rlNewFeature13);
        View rlNewFeature14 = view.findViewById(R.id.rlNewFeature14);
        View rlNewFeature15 = view.findViewById(R.id.rlNewFeature15);
        TextView newFeatureText1 = view.findViewById(R.id.new_feature_1);
        TextView newFeatureText2 = view.findViewById(R.id.new_feature_2);
        TextView newFeatureText3 = view.findViewById(R.id.new_feature_3);
        TextView newFeatureText4 = view.findViewById(R.id.new_feature_4);
        TextView newFeatureText5 = view.findViewById(R.id.new_feature_5);
        TextView newFeatureText6 = view.findViewById(R.id.new_feature_6);
        TextView newFeatureText7 = view.findViewById(R.id.new_feature_7);
        TextView newFeatureText8 = view.findViewById(R.id.new_feature_8);
        TextView newFeatureText9 = view.findViewById(R.id.new_feature_9);
        TextView newFeatureText10 = view.findViewById(R.id.new_feature_10);
        TextView newFeatureText11 = view.findViewById(R.id.new_feature_11);
        TextView newFeatureText12 = view.findViewById(R.id.new_feature_12);
        TextView newFeatureText13 = view.findViewById(R.id.new_feature_13);
        TextView newFeatureText14 = view.findViewById(R.id.new_feature_14);
        TextView newFeatureText15 = view.findViewById(R.id.new_feature_15);


        // The default shared preferences are captured once here for row 6's handler.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        // The labels are literal strings rather than resources. Rows 4, 5, 6, 7, 8, 11, 12 and 14
        // are made visible here; the others keep the visibility declared in the layout.
        newFeatureText14.setText("Terms & Conditions");
        rlNewFeature14.setOnClickListener(v -> showNewCustomersDialog(v));
        rlNewFeature14.setVisibility(View.VISIBLE);

        newFeatureText1.setText("Back a  Day (6WDP)");
        rlNewFeature1.setOnClickListener(v -> rewindDay(v));

        newFeatureText2.setText("Practice Breath");
        rlNewFeature2.setOnClickListener(v -> finishSetup(v));

        newFeatureText3.setText("6WDP Start");
        rlNewFeature3.setOnClickListener(v -> openSetupComplete(v));

        newFeatureText4.setText("Baseline Intro");
        rlNewFeature4.setOnClickListener(v -> openBaselineIntro(v));
        rlNewFeature4.setVisibility(View.VISIBLE);

        newFeatureText5.setText("Reset Intro");
        rlNewFeature5.setOnClickListener(v -> openResetIntro(v));
        rlNewFeature5.setVisibility(View.VISIBLE);

        newFeatureText6.setText("Baseline Start - Breath tutorial");
        rlNewFeature6.setOnClickListener(v -> openBaselineBreathTutorial(preferences, v));
        rlNewFeature6.setVisibility(View.VISIBLE);

        newFeatureText7.setText("Reset Start");
        rlNewFeature7.setOnClickListener(v -> openResetStart(v));
        rlNewFeature7.setVisibility(View.VISIBLE);

        newFeatureText8.setText("Discovery Start");
        rlNewFeature8.setOnClickListener(v -> openDiscoveryStart(v));
        rlNewFeature8.setVisibility(View.VISIBLE);

        newFeatureText9.setText("Back a Day (6WDP)");
        rlNewFeature9.setOnClickListener(v -> backOneDay(v));

        newFeatureText10.setText("Forward a Day (6WDP)");
        rlNewFeature10.setOnClickListener(v -> forwardOneDay(v));

        newFeatureText11.setText("Baseline Report");
        rlNewFeature11.setOnClickListener(v -> openBaselineReport(v));
        rlNewFeature11.setVisibility(View.VISIBLE);

        newFeatureText12.setText("Reset Report");
        rlNewFeature12.setOnClickListener(v -> openResetReport(v));
        rlNewFeature12.setVisibility(View.VISIBLE);

        newFeatureText13.setText("End of Plan Summary");
        rlNewFeature13.setOnClickListener(v -> openEndOfPlanSummary(v));

        newFeatureText15.setText("Complete Plan (6WDP)");
        rlNewFeature15.setOnClickListener(v -> completePlan(v));

        return view;
    }

    /**
     * Callback for the terms dialog; it ignores whether the terms were accepted.
     */
    private static void onCustomersSelected(Boolean accepted) {}
}
