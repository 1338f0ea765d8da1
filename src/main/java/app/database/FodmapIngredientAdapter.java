/*
 * Shows the ingredients of a FODMAP detail as RecyclerView rows, each with a label, a sublabel and
 * a points percentage. onCreateViewHolder inflates a row and wraps it in an IngredientViewHolder.
 * The holder looks up the three TextViews once, so onBindViewHolder only reads the ingredient at
 * the given position and sets text. The AppSettings flag decides on each bind whether the
 * percentage is shown.
 */
package app.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.R;

import java.util.List;

/**
 * A RecyclerView adapter that lists the ingredients of a FODMAP detail.
 */
public final class FodmapIngredientAdapter extends RecyclerView.Adapter<FodmapIngredientAdapter.IngredientViewHolder>  {

    /**
     * The caller's list is stored by reference, so getItemCount and binding read whatever that
     * list holds at the moment RecyclerView asks.
     */
    public FodmapIngredientAdapter(List<FodmapAdapter.ComboContentDetail> ingredients) {
        super();
        this.ingredients = ingredients;
    }

    public FodmapIngredientAdapter.IngredientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving RecyclerView to attach the view itself.
        View view = (LayoutInflater.from(parent.getContext())).inflate(R.layout.item_fodmap_detail_ingredient, parent, false);
        return new FodmapIngredientAdapter.IngredientViewHolder(view);
    }

    public void onBindViewHolder(IngredientViewHolder holder, int position) {
        FodmapAdapter.ComboContentDetail ingredient = this.ingredients.get(position);
        holder.getLabelView().setText(ingredient.getLabel());
        holder.getSublabelView().setText(ingredient.getSubLabel());
        if (AppSettings.shouldHidePercentages()) {
            holder.getPercentageView().setVisibility(View.GONE);
        } else {
            // The points value is joined with a percent sign, so a value of 40 shows as "40%".
            holder.getPercentageView().setText(ingredient.getPoints() + "%");
        }
    }

    public int getItemCount() {
        return this.ingredients.size();
    }
    private final List<FodmapAdapter.ComboContentDetail> ingredients;
    
    /**
     * A ViewHolder that keeps the TextViews for the ingredient label, sublabel and FODMAP
     * percentage of a single item.
     */
    public static final class IngredientViewHolder extends RecyclerView.ViewHolder {

        public IngredientViewHolder(View view) {
            super(view);
            this.labelView = (TextView) view.findViewById(R.id.tv_ingredient_label);

            this.sublabelView = (TextView) view.findViewById(R.id.tv_ingredient_sublabel);

            this.percentageView = (TextView) view.findViewById(R.id.tv_ingredient_fodmap_percentage);
        }

        public final TextView getPercentageView() {
            return this.percentageView;
        }

        public final TextView getLabelView() {
            return this.labelView;
        }

        public final TextView getSublabelView() {
            return this.sublabelView;
        }

        private final TextView labelView;
        private final TextView percentageView;
        private final TextView sublabelView;
    }
}
