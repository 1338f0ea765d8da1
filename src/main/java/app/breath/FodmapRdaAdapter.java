/*
 * Lists one row per FODMAP type with its total as a share of a daily reference, its description,
 * name and, for some types, an icon, all tinted with the type's colour. setTotals sorts the given
 * (type id, total) pairs into a new list with the largest total first and stores the reference
 * value. onBindViewHolder then reads each pair and uses the type id to pick colour, icon and
 * description. The resources field is captured when a holder is created, and binding and
 * description lookup both read it.
 */
package app.breath;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.charts.FodmapUiUtilsKt;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

public final class FodmapRdaAdapter extends RecyclerView.Adapter<FodmapRdaAdapter.RdaViewHolder> {

    /**
     * Starts empty, so the list shows no rows until setTotals is called.
     */
    private List<Pair<Integer, Float>> fodmapTotals = new ArrayList<>();
    /**
     * Divisor for every row's percentage. A Float divided by this int is float division, so a
     * value of 0 yields Infinity or NaN text instead of an exception.
     */
    private int dailyReference;
    private Resources resources;

    @Override
    public int getItemCount() {
        return fodmapTotals.size();
    }

    @Override
    public RdaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meal_report_fodmap_rda, parent, false);
        // Kept for onBindViewHolder and getDescriptionText, which run only after a holder exists.
        this.resources = parent.getResources();
        return new RdaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RdaViewHolder holder, int position) {
        Pair<Integer, Float> total = fodmapTotals.get(position);

        int color = getColorRes(total.getFirst());

        // For example, a total of 45.0 with a reference of 30 gives 1.5 and the text "1.5% RDA".
        // The decimal separator follows the default locale.
        holder.getTotalView().setText(String.format("%.1f", total.getSecond() / dailyReference) + "% RDA");
        holder.getTotalView().setTextColor(resources.getColor(color, null));

        holder.getDescriptionView().setText(getDescriptionText(total.getFirst()));

        holder.getNameView().setText(FodmapUiUtilsKt.typeName(total.getFirst()));
        holder.getNameView().setBackgroundTintList(resources.getColorStateList(color, null));

        holder.getAverageView().setText(FodmapUiUtilsKt.typeName(total.getFirst()));
        // Types 1 to 4 have icons. Any other id returns 0 and the image is hidden.
        int icon = getIconRes(total.getFirst());
        if (icon == 0) {
            holder.getIconView().setVisibility(View.GONE);
        } else {
            // A recycled holder may have hidden the image for an iconless row, so show it again.
            holder.getIconView().setVisibility(View.VISIBLE);
            holder.getIconView().setImageDrawable(resources.getDrawable(icon));
        }
    }

    public final void setTotals(List<Pair<Integer, Float>> fodmapTotals, int dailyReference) {
        // sortedWith returns a new list and toMutableList copies it, so the caller's list keeps
        // its order. For example, [(1, 2.0), (2, 5.0)] becomes [(2, 5.0), (1, 2.0)]. The adapter
        // is not notified here.
        this.fodmapTotals = CollectionsKt.toMutableList(CollectionsKt.sortedWith(fodmapTotals, new FloatDescComparator()));
        this.dailyReference = dailyReference;
    }

    // Orders pairs by their second value, largest first
    private static final class FloatDescComparator<T> implements Comparator {
        @Override
        public final int compare(Object a, Object b) {
            // Passing b before a reverses the natural order. compareValues treats null as
            // smallest, so pairs with a null total sort last. A non-Pair element or a non-Float
            // second value throws ClassCastException.
            return ComparisonsKt.compareValues((Float) ((Pair) b).getSecond(), (Float) ((Pair) a).getSecond());
        }
    }

    private int getColorRes(int typeid) {
        // Same id-to-colour mapping as the label adapter; unlisted ids use the meal colour.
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

    // Only some FODMAP types have an icon; 0 means none
    private int getIconRes(int typeid) {
        // Only ids 1 to 4 map to a drawable; the caller treats 0 as no icon.
        int icon = 0;
        switch (typeid) {
            case 1: {
                icon = R.drawable.ic_fructose_revised;
                break;
            }
            case 2: {
                icon = R.drawable.ic_lactose_revised;
                break;
            }
            case 4: {
                icon = R.drawable.ic_inulin_revised;
                break;
            }
            case 3: {
                icon = R.drawable.ic_sorbitol_revised;
                break;
            }
        }
        return icon;
    }

    public static final class RdaViewHolder extends RecyclerView.ViewHolder {

        private TextView totalView;
        private TextView descriptionView;
        private TextView nameView;
        private TextView averageView;
        private ImageView iconView;

        public RdaViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain all five ids with these view types, or the casts fail.
            this.totalView = (TextView) itemView.findViewById(R.id.fodmap_rda_total);
            this.descriptionView = (TextView) itemView.findViewById(R.id.fodmap_description);
            this.nameView = (TextView) itemView.findViewById(R.id.fodmap_name);
            this.averageView = (TextView) itemView.findViewById(R.id.fodmap_average_rda);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_rda_placeholder);
        }

        public final ImageView getIconView() {
            return this.iconView;
        }

        public final TextView getDescriptionView() {
            return this.descriptionView;
        }

        public final TextView getAverageView() {
            return this.averageView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getTotalView() {
            return this.totalView;
        }
    }

    /**
     * The parameter receives the pair's type id, not its total.
     */
    private String getDescriptionText(int total) {
        // Ids without a case leave the description text empty.
        String descriptionText = "";
        switch (total) {
            case 1: {
                descriptionText = resources.getString(R.string.fructose_info_dialog_text);
                break;
            }
            case 2: {
                descriptionText = resources.getString(R.string.lactose_info_dialog_text);
                break;
            }
            case 4: {
                descriptionText = resources.getString(R.string.inulin_info_dialog_text);
                break;
            }
            case 3: {
                descriptionText = resources.getString(R.string.sorbitol_info_dialog_text);
                break;
            }
            case 6: {
                descriptionText = resources.getString(R.string.mannitol_info_dialog_text);
                break;
            }
            case 8: {
                descriptionText = resources.getString(R.string.gos_info_dialog_text);
                break;
            }
            case 7: {
                descriptionText = resources.getString(R.string.fos_info_dialog_text);
                break;
            }
        }
        return descriptionText;
    }
}
