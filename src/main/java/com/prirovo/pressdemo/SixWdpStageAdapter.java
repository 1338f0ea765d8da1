/*
 * Shows an array of StageInfo as RecyclerView rows, one per element, each inflated from
 * item_6wdp_stage. Each bind sets the title and status, then rebuilds the description container,
 * adding one TextView per line only while details are on. Every row reads the one shared
 * showDetails flag. setShowDetails only changes that flag, so rows already on screen keep their
 * old look until they are bound again.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the plan's stages with their status; while details are shown (the plan is not paused) each
 * stage also lists its description lines.
 */
public class SixWdpStageAdapter extends RecyclerView.Adapter<SixWdpStageAdapter.StageViewHolder> {

    private final StageInfo[] stages;
    private final Context context;
    private boolean showDetails;

    public SixWdpStageAdapter(StageInfo[] stages, boolean showDetails, Context context) {
        this.stages = stages;
        this.showDetails = showDetails;
        this.context = context;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    @NonNull
    @Override
    public StageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_6wdp_stage, parent, false);
        return new StageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StageViewHolder holder, int position) {
        StageInfo stage = stages[position];
        holder.title.setText(stage.title);
        holder.status.setText(stage.status);
        // Recycled holders still hold the last stage's lines. Clearing them first stops lines from
        // piling up or showing under the wrong stage.
        holder.description.removeAllViews();
        // With details on but a null description, the container stays visible but empty.
        if (showDetails && stage.description != null) {
            for (String line : stage.description) {
                TextView text = new TextView(context);
                text.setText(line);
                holder.description.addView(text);
            }
        }
        holder.description.setVisibility(showDetails ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return stages.length;
    }

    /**
     * Finds the three views by id once per inflated row.
     */
    static class StageViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final LinearLayout description;

        StageViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.stage_title);
            status = view.findViewById(R.id.stage_status);
            description = view.findViewById(R.id.stage_description);
        }
    }
}
