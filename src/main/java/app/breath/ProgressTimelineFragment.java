/*
 * Draws a seven-cell day row for one plan stage, picked by the stage string that newInstance
 * stores in the fragment's arguments. Each cell's day maps to a plan progress count, and that
 * count is compared with the latest count from PlanManager to decide whether the cell is shown
 * full or dimmed.
 */
package app.breath;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.charts.PlanManager;

import com.prirovo.pressdemo.R;

/**
 * The days of one plan stage ("Baseline" or "RESET") in a row, the days the plan has reached
 * marked as done, so the user sees how the stage's progress is tracked.
 */
public final class ProgressTimelineFragment extends BaseFragment {
    public static final Companion Companion = new Companion();
    private static final String ARG_STAGE = "ARG_STAGE";
    private static final int STAGE_DAYS = 7;

    public static final class Companion {
        private Companion() {
        }

        public final ProgressTimelineFragment newInstance(String stage) {
            ProgressTimelineFragment fragment = new ProgressTimelineFragment();
            Bundle args = new Bundle();
            args.putString(ARG_STAGE, stage);
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_p_f_progress_timeline, container, false);
        // Missing arguments, or any stage other than RESET (matched without regard to case), fall
        // back to Baseline.
        String stage = getArguments() != null ? getArguments().getString(ARG_STAGE) : null;
        boolean reset = "RESET".equalsIgnoreCase(stage);
        // Baseline holds progress counts 1 to 7, Reset 8 to 14 (PlanManager.stageForProgressCount).
        int firstCount = reset ? 8 : 1;
        int latest = PlanManager.instance.getLatestProgressCount();

        TextView title = v.findViewById(R.id.timeline_stage_title);
        title.setText(reset ? "Reset" : "Baseline");
        LinearLayout days = v.findViewById(R.id.timeline_days);
        for (int day = 1; day <= STAGE_DAYS; day++) {
            TextView cell = new TextView(requireContext());
            cell.setText(String.valueOf(day));
            // Zero width with weight 1 gives the seven cells equal shares of the row's width.
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // A day's progress count is firstCount + day - 1. For Reset with latest 10, days 1 to
            // 3 (counts 8 to 10) are opaque, and day 4 onward is drawn at 30% alpha.
            cell.setAlpha(firstCount + day - 1 <= latest ? 1f : 0.3f);
            days.addView(cell);
        }
        return v;
    }
}
