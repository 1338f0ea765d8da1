/*
 * Shows one row per timeslot with its label and up to three markers that reflect how many logs the
 * slot holds. setBreathLogs turns a map of slot to log count into the pair list that getItemCount
 * and onBindViewHolder read. The slot holding the construction time is fixed once and drawn in the
 * primary text colour when bound. Binding sets marker alpha and, for three or more logs, the
 * completion views, and onViewRecycled puts a reused holder back to the zero-log look before it is
 * bound again.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.charts.BreathAnalytics;

import kotlin.jvm.internal.Intrinsics;

public final class BreathTimeslotAdapter extends RecyclerView.Adapter<BreathTimeslotAdapter.BreathViewHolder> {
    /**
     * Pairs of slot number and log count, in the order the last map given to setBreathLogs
     * iterated; empty until that call, so the list starts with no rows.
     */
    private List<Pair<Integer, Integer>> timeslots;
    /**
     * Slot holding the moment the adapter was built; it does not move as time passes, and null
     * leaves every row in its default text colour.
     */
    private final Integer currentSlot;

    public void onBindViewHolder(BreathTimeslotAdapter.BreathViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Pair<Integer, Integer> time = this.timeslots.get(position);
        // Unboxing to int means a pair holding a null slot or a null count throws here.
        int timeslot = time.component1();
        int logCount = time.component2();
        String slotLabel = BreathAnalytics.INSTANCE.getTimeslotLabel(timeslot);
        // A slot that BreathAnalytics has no label for is shown as a question mark rather than
        // left blank.
        if (slotLabel == null) {
            slotLabel = "?";
        }

        // Compared by value after unboxing, so only the row whose slot equals the
        // construction-time slot gets the primary text colour.
        if (this.currentSlot != null && timeslot == this.currentSlot ) {
            holder.getTimeslotLabel().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.textPrimary));
        }

        holder.getTimeslotLabel().setText(slotLabel);
        // One marker is lit per log, up to two. Three or more logs show all three markers at 0.8
        // with the complete icon.
        switch(logCount) {
            case 0:
                holder.getFirstBreathView().setAlpha(0.2F);
                holder.getSecondBreathView().setAlpha(0.2F);
                holder.getThirdBreathView().setAlpha(0.2F);
                break;
            case 1:
                holder.getFirstBreathView().setAlpha(1.0F);
                holder.getSecondBreathView().setAlpha(0.2F);
                holder.getThirdBreathView().setAlpha(0.2F);
                break;
            case 2:
                holder.getFirstBreathView().setAlpha(1.0F);
                holder.getSecondBreathView().setAlpha(1.0F);
                holder.getThirdBreathView().setAlpha(0.2F);
                break;
            // Any count not matched above, including a negative one, ends up here; a slot with 3
            // logs and one with 7 look the same.
            default:
                holder.getFirstBreathView().setAlpha(0.8F);
                holder.getSecondBreathView().setAlpha(0.8F);
                holder.getThirdBreathView().setAlpha(0.8F);
                // These two views are made visible only in this branch and hidden again in
                // onViewRecycled, so a holder reused for a lower count does not keep them.
                holder.getProgressCompleteIcon().setVisibility(View.VISIBLE);
                holder.getProgressCompleteView().setVisibility(View.VISIBLE);
        }

    }

    @Override
    public BreathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout params are built for it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_breath_timeslot, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        return new BreathViewHolder(itemView);
    }

    public int getItemCount() {
        return this.timeslots.size();
    }

    public void onViewRecycled(BreathTimeslotAdapter.BreathViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Back to the zero-log alpha, so a reused holder starts from the same state the first case
        // of bind sets.
        holder.getFirstBreathView().setAlpha(0.2F);
        holder.getSecondBreathView().setAlpha(0.2F);
        holder.getThirdBreathView().setAlpha(0.2F);
        // This undoes what the default branch of bind shows.
        holder.getProgressCompleteIcon().setVisibility(View.GONE);
        holder.getProgressCompleteView().setVisibility(View.GONE);
        super.onViewRecycled(holder);
    }

    /**
     * Replaces the row data with one pair per map entry, for example {3=1, 5=4} becomes [(3,1),
     * (5,4)]. Only the list is swapped here; redrawing the rows is left to the caller.
     */
    public final void setBreathLogs(Map<Integer, Integer> breathLogs) {
        Intrinsics.checkNotNullParameter(breathLogs, "breathLogs");
        Collection entries = new ArrayList(breathLogs.size());
        Iterator iterator = breathLogs.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            entries.add(new Pair(entry.getKey(), entry.getValue()));
        }
        // The result is a new list of new pairs, so later changes to the map do not alter the
        // rows.
        this.timeslots = (List) CollectionsKt.toList((Iterable<? extends Pair<Integer, Integer>>)((List)entries));
    }

    public BreathTimeslotAdapter() {
        this.timeslots = new ArrayList();
        // Computed once from the current clock; every row bound later compares against this value.
        this.currentSlot = BreathAnalytics.INSTANCE.getTimeslot(System.currentTimeMillis());
    }

    public static final class BreathViewHolder extends RecyclerView.ViewHolder {
        private TextView timeslotLabel;
        private final ImageView progressCompleteIcon;
        private final View firstBreathView;
        private final View secondBreathView;
        private final View thirdBreathView;
        private final View progressCompleteView;

        public TextView getTimeslotLabel() {
            return this.timeslotLabel;
        }

        public ImageView getProgressCompleteIcon() {
            return this.progressCompleteIcon;
        }

        public View getProgressCompleteView() {
            return this.progressCompleteView;
        }

        public View getFirstBreathView() {
            return this.firstBreathView;
        }

        public View getSecondBreathView() {
            return this.secondBreathView;
        }

        public View getThirdBreathView() {
            return this.thirdBreathView;
        }

        /**
         * Each child is looked up once here so bind does not search the view tree; a layout
         * lacking one of these ids fails with an exception when the holder is created.
         */
        public BreathViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = this.itemView.findViewById(R.id.tv_timeslot);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.tv_timeslot)");
            this.timeslotLabel = (TextView)view;
            view = this.itemView.findViewById(R.id.iv_progress_complete);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.iv_progress_complete)");
            this.progressCompleteIcon = (ImageView)view;
            view = this.itemView.findViewById(R.id.view_first_breath);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.view_first_breath)");
            this.firstBreathView = view;
            view = this.itemView.findViewById(R.id.view_second_breath);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.view_second_breath)");
            this.secondBreathView = view;
            view = this.itemView.findViewById(R.id.view_third_breath);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.view_third_breath)");
            this.thirdBreathView = view;
            view = this.itemView.findViewById(R.id.view_progress_complete);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.view_progress_complete)");
            this.progressCompleteView = view;
        }
    }
}
