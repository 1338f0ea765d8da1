/*
 * Shows the progress screen for a staged plan. onCreateView reads the stored plan progress and
 * works out whether the latest plan is active or completed and which of three stages it is in. It
 * then shows either a card whose button opens the questionnaire, or a RecyclerView that lists each
 * stage with a status text. A CheckedTextView acts as the pause toggle, and checked means paused.
 * Its click handlers change PlanManager's state, show or hide the end, resume and restart
 * controls, and refresh the adapter, using the rv and mButton fields that onCreateView sets before
 * it attaches them.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.PlanState;

import java.util.List;

import app.challenge.ChallengeHelper;
import app.charts.AnalyticsLogger;
import app.charts.PlanManager;
import app.database.PlanRepository;
import app.dialogs.EndPlanDialog;
import app.dialogs.RestartPlanDialog;

public class YourPlanFragment extends Fragment {
    View rootView;
    MainActivity activity;

    RecyclerView rv;

    /**
     * Checked means the plan is shown as paused, with the label reading Resume.
     */
    CheckedTextView mButton;

    /**
     * Acts only when the toggle shows the plan as paused: it unchecks the toggle, restores stage
     * details, reactivates the plan through PlanManager and hides the controls that appear only
     * while paused; the adapter is refreshed in either case.
     */
    private void resumePlan(SixWdpStageAdapter adapter, TextView endPlan, AppCompatButton resume, AppCompatButton restart, View v) {
        if (mButton.isChecked()) {
            mButton.setChecked(false);
            mButton.setText("Pause");
            adapter.setShowDetails(true);
            PlanManager.instance.updatePlanActive(null);
            endPlan.setVisibility(View.GONE);
            resume.setVisibility(View.GONE);
            restart.setVisibility(View.GONE);
            AnalyticsLogger.logEvent("pressed_swdp_pause_plan");
        }

        adapter.notifyDataSetChanged();
        rv.postInvalidate();
    }

    private void showRestartPlanDialog(View v) {
        RestartPlanDialog dialog = new RestartPlanDialog();
        AppUtils.showDialog((AppCompatActivity) requireActivity(), dialog);
    }

    private void showEndPlanDialog(View v) {
        EndPlanDialog dialog = new EndPlanDialog();
        AppUtils.showDialog((AppCompatActivity) requireActivity(), dialog);
    }

    /**
     * Flips between paused and running. When checked, it takes the same steps as resumePlan;
     * otherwise it checks the toggle, hides stage details, pauses the plan through PlanManager and
     * shows the end, resume and restart controls.
     */
    private void togglePlanPause(SixWdpStageAdapter adapter, TextView endPlan, AppCompatButton resume, AppCompatButton restart, View v) {
        if (mButton.isChecked()) {
            mButton.setChecked(false);
            mButton.setText("Pause");
            adapter.setShowDetails(true);
            PlanManager.instance.updatePlanActive(null);
            endPlan.setVisibility(View.GONE);
            resume.setVisibility(View.GONE);
            restart.setVisibility(View.GONE);
            AnalyticsLogger.logEvent("pressed_swdp_pause_plan");
        } else {
            mButton.setChecked(true);
            mButton.setText("Resume");
            adapter.setShowDetails(false);
            PlanManager.instance.pause();
            endPlan.setVisibility(View.VISIBLE);
            resume.setVisibility(View.VISIBLE);
            restart.setVisibility(View.VISIBLE);
            AnalyticsLogger.logEvent("pressed_swdp_resume_plan");
        }

        adapter.notifyDataSetChanged();
        rv.postInvalidate();
    }
    private void openQuestionnaire(View view) {
        Intent questionnaireIntent = new Intent(activity.getApplicationContext(), QuestionnaireActivity.class);
        // The extra keys contain spaces, so the receiving activity has to use these exact strings
        // to read them.
        questionnaireIntent.putExtra("just logged in", true);
        questionnaireIntent.putExtra("current page", 15);
        startActivity(questionnaireIntent);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_your_plan, container, false);
        AnalyticsLogger.logEvent("viewed_swdp_plan_progress_screen");
        // The host must be a MainActivity; openQuestionnaire later takes the application context
        // from it.
        activity = (MainActivity) getActivity();
        Context context = getContext();
        CardView notStartedCard = rootView.findViewById(R.id.plan_not_started_card);
        Button startPlanBtn = rootView.findViewById(R.id.btn_start_plan);
        mButton = rootView.findViewById(R.id.plan_state_ctv);

        View timelineBar = rootView.findViewById(R.id.timeline_title_container);
        TextView timeline = rootView.findViewById(R.id.timeline_title);
        ImageView icon = rootView.findViewById(R.id.timeline_icon);

        SixWdpStageAdapter adapter;

        // Progress is loaded only when the view is created, and onResume does no reload, so later
        // changes appear only after the view is recreated.
        final PlanRepository repository = new PlanRepository();
        final List<PlanProgress> plansProgress = repository.getAllPlanProgress();
        final AppCompatButton resume = rootView.findViewById(R.id.resume_plan_btn);
        final AppCompatButton restart = rootView.findViewById(R.id.restart_plan_btn);
        final TextView endPlan = rootView.findViewById(R.id.plan_progress_end_plan);
        // The span covers the label's full length, so the whole end-plan text is underlined.
        SpannableString process = new SpannableString(endPlan.getText());
        process.setSpan(new UnderlineSpan(), 0, process.length(), 0);
        endPlan.setText(process);

        boolean isActive = false;
        boolean showCompleted = false;
        // Only the first entry of the progress list is consulted; with an empty list both flags
        // stay false and the not-started card is shown.
        if(!plansProgress.isEmpty()) {
            PlanState state = repository.getPlanStateByStartedOn(plansProgress.get(0).started_on);
            if(state != null) {
                isActive = !state.is_completed;
            }
            // A plan counts as completed only once progress_count reaches 17 and ChallengeHelper
            // reports all results present; below 17 the flag is false and ChallengeHelper is not
            // queried.
            showCompleted = plansProgress.get(0).progress_count >= 17 ? ChallengeHelper.INSTANCE.hasAllFodmapResults() : false;
        }

        // The else branch needs one of the flags to be true, and that can only happen with a
        // non-empty list, so the get(0) calls inside it always find an element.
        if(!(isActive || showCompleted)) {
            timelineBar.setVisibility(View.GONE);
            mButton.setVisibility(View.GONE);
            notStartedCard.setVisibility(View.VISIBLE);
            startPlanBtn.setOnClickListener(this::openQuestionnaire);
        } else {

            String baseline = null;
            String reset = null;
            String discovery = null;
            // current is the zero-based count and borderPlus is its distance to the end of its
            // seven-day week. A count of 8 gives current 7, borderPlus 6 and stage 14/7 = 2, while
            // 17 gives 16, 4 and 21/7 = 3. A count of 0 gives current -1, whose Java remainder is
            // -1, so borderPlus is 7 and stage is 1.
            int current = plansProgress.get(0).progress_count - 1;
            int borderPlus = 6 - (current % 7);
            // Round the progress count up to a full week to get the stage number
            int stage = (plansProgress.get(0).progress_count + borderPlus)/ 7;
            Resources res = requireActivity().getResources();
            switch (stage) {
                case 3:    // discovery
                    timeline.setText("Discovery");
                    icon.setImageDrawable(res.getDrawable(R.drawable.ic_6wdp_notification_discovery_scaled));
                    baseline = res.getString(R.string.sixWDP_stage_complete);
                    reset = res.getString(R.string.sixWDP_stage_complete);
                    discovery = showCompleted ? res.getString(R.string.sixWDP_stage_complete) : res.getString(R.string.sixWDP_stage_active);
                    break;
                case 2:    // reset
                    timeline.setText("Reset");
                    icon.setImageDrawable(res.getDrawable(R.drawable.ic_6wdp_notification_reset_scaled));
                    baseline = res.getString(R.string.sixWDP_stage_complete);
                    reset = res.getString(R.string.sixWDP_stage_active);
                    discovery = res.getString(R.string.sixWDP_stage_not_started);
                    break;
                case 1:     // baseline
                    timeline.setText("Baseline");
                    icon.setImageDrawable(res.getDrawable(R.drawable.ic_6wdp_notification_baseline_scaled));
                    baseline = res.getString(R.string.sixWDP_stage_active);
                    reset = res.getString(R.string.sixWDP_stage_not_started);
                    discovery = res.getString(R.string.sixWDP_stage_not_started);
                    break;
                // Stage 4 or higher, first reached at a count of 22, marks every stage complete
                // and leaves the title and icon as the layout defines them.
                default:
                    baseline = res.getString(R.string.sixWDP_stage_complete);
                    reset = res.getString(R.string.sixWDP_stage_complete);
                    discovery = res.getString(R.string.sixWDP_stage_complete);
                    break;
            }
            // The array order baseline, reset, discovery is the order in which the stages are
            // handed to the adapter.
            StageInfo[] stageInfos = new StageInfo[]{
                    new StageInfo(res.getString(R.string.sixWDP_baseline), baseline, res.getStringArray(R.array.baseline_description)),
                    new StageInfo(res.getString(R.string.sixWDP_reset), reset, res.getStringArray(R.array.reset_description)),
                    new StageInfo(res.getString(R.string.sixWDP_discovery), discovery, res.getStringArray(R.array.discovery_description)),
            };
            notStartedCard.setVisibility(View.GONE);
            // The state is read again here because the earlier variable was scoped to the first if
            // block.
            PlanState state = repository.getPlanStateByStartedOn(plansProgress.get(0).started_on);

            if(!showCompleted) {
                // doActive is true only for a stored state that is neither paused nor completed; a
                // missing state counts as not active, so the toggle then starts checked as paused.
                boolean doActive = state != null && !state.is_paused && !state.is_completed;
                PlanManager manager = PlanManager.instance;
                PlanManager.ProgramDetails details = manager.getCurrentProgram();
                // Current Plan status active or paused?
                boolean programRunning = details != null && !details.getPlanState().is_paused;

                // Whenever PlanManager's current program is not paused, updatePlanActive(null) is
                // called again here, whatever doActive is.
                if (programRunning) {
                    manager.updatePlanActive(null);
                }

                // The checked state is the inverse of doActive, matching the handlers' rule that
                // checked means paused.
                mButton.setChecked(!doActive);
                mButton.setText(doActive ? "Pause" : "Resume");
                rv = rootView.findViewById(R.id.plan_progress_rv);
                adapter = new SixWdpStageAdapter(stageInfos, doActive, getContext());
                rv.setAdapter(adapter);
                rv.setLayoutManager(new LinearLayoutManager(context));
                // The lambdas capture this adapter and the three controls, so each handler acts on
                // the views created in this call.
                mButton.setOnClickListener(v -> togglePlanPause(adapter, endPlan, resume, restart, v));

                resume.setOnClickListener(v -> resumePlan(adapter, endPlan, resume, restart, v));
                restart.setOnClickListener(this::showRestartPlanDialog);
                endPlan.setOnClickListener(this::showEndPlanDialog);

                // The end-plan, resume and restart controls are visible only while paused.
                // togglePlanPause and resumePlan hide them again on resume.
                if (!doActive) {
                    endPlan.setVisibility(View.VISIBLE);
                    resume.setVisibility(View.VISIBLE);
                    restart.setVisibility(View.VISIBLE);
                }
            } else {
                // A completed plan hides the timeline title and the pause toggle, shows the
                // completion layout and lists the stages with details shown; no click handlers are
                // attached in this branch.
                timelineBar.setVisibility(View.GONE);
                rootView.findViewById(R.id.ll_plan_complete).setVisibility(View.VISIBLE);
                mButton.setVisibility(View.GONE);
                rv = rootView.findViewById(R.id.plan_progress_rv);
                adapter = new SixWdpStageAdapter(stageInfos, true, getContext());
                rv.setAdapter(adapter);
                rv.setLayoutManager(new LinearLayoutManager(context));
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
