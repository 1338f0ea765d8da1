/*
 * Shows FODMAP type ids as a row of round check labels, each tinted with the colour for its type
 * and named through the shared type-name helper. The adapter holds one selected position; the
 * label at that position is drawn checked when bound. A tap reports the row's position and type id
 * to the listener and then records that position as selected. setFodmapLabels must be called
 * before the list is laid out, and a listener must be set before any tap.
 */
package app.breath;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.charts.FodmapUiUtilsKt;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.CustomView.RoundCheckView;
import com.prirovo.pressdemo.R;

import java.util.List;

public final class FodmapLabelAdapter extends RecyclerView.Adapter<FodmapLabelAdapter.LabelViewHolder> {

    private List<Integer> fodmapLabels;
    private Resources resources;

    private OnLabelClickListener labelClickListener;
    /**
     * Starts at 0, so the first label is checked before any tap.
     */
    private int selectedPosition;

    @Override
    public int getItemCount() {
        return fodmapLabels.size();
    }

    public final void setOnLabelClickListener(OnLabelClickListener fodmapLabelClickListener){
        this.labelClickListener = fodmapLabelClickListener;
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fodmap_label, parent, false);
        this.resources = parent.getResources();
        return new LabelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, final int position) {

        // Each list entry is a type id, not a position.
        final int typeid = fodmapLabels.get(position);

        int color = getColorRes(typeid);

        String name = FodmapUiUtilsKt.typeName(typeid);

        // Set both ways because holders are recycled and may still carry a previous row's checked
        // state.
        if(position==selectedPosition) holder.getCheckView().setChecked(true);
        else holder.getCheckView().setChecked(false);

        holder.getCheckView().setText(name);
        // Colours are resolved through the application context, not the holder's resources.
        holder.getCheckView().setCheckedColor(CustomApplication.getAppContext().getResources().getColor(color,null));
        holder.getCheckView().setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(color,null));

        holder.getCheckView().setOnClickListener(view -> {
            // The lambda captures the position from bind time; the listener sees it before
            // selectedPosition changes.
            labelClickListener.onLabelClicked(position,typeid);
            selectedPosition = position;
        });
    }

    // Maps a FODMAP type id to its colour resource
    private int getColorRes(int typeid) {
        // Any id not listed below, such as 5, falls back to the meal colour.
        int color = R.color.mealPrimary;
        switch (typeid) {
            case 1: {
                color = R.color.fructose;
                break;
            }
            case 2: {
                color = R.color.lactose;
                break;
            }
            case 4: {
                color = R.color.inulin;
                break;
            }
            case 3: {
                color = R.color.sorbitol;
                break;
            }
            case 6: {
                color = R.color.mannitol;
                break;
            }
            case 8: {
                color = R.color.gos;
                break;
            }
            case 7: {
                color = R.color.fos;
                break;
            }
        }
        return color;
    }

    /**
     * Stores the list reference as given and does not notify the adapter, so call it before
     * attaching or notify afterwards.
     */
    public final void setFodmapLabels(List<Integer> fodmapLabels){
        this.fodmapLabels = fodmapLabels;
    }

    public static final class LabelViewHolder extends RecyclerView.ViewHolder {

        private RoundCheckView checkView;

        public LabelViewHolder(View itemView) {
            super(itemView);

            // The item layout must hold a RoundCheckView with this id, or the cast fails.
            this.checkView = (RoundCheckView) itemView.findViewById(R.id.fodmap_label);
        }

        public final RoundCheckView getCheckView() {
            return this.checkView;
        }
    }

    public interface OnLabelClickListener {
        /**
         * pos is the adapter position and fodmap is the type id from the list.
         */
        void onLabelClicked(int pos ,int fodmap);
    }
}
