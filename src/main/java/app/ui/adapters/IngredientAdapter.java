/*
 * Lists recipe ingredients, one row per RecipeContent, showing its name on a single line, a
 * quantity written with half and quarter signs where they fit, and its unit label.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.DataTypes.RecipeContent;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.R;

import java.util.List;
import java.util.Locale;

public class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.IngredientViewHolder> {

    public static class IngredientViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView quantityView;
        TextView unitsView;

        public IngredientViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.ingredient_name);
            quantityView = itemView.findViewById(R.id.ingredient_quantity);
            unitsView = itemView.findViewById(R.id.ingredient_quantity_units);
        }
    }

    List<RecipeContent> ingredients;

    public IngredientAdapter(List<RecipeContent> ingredients) {
        this.ingredients = ingredients;
    }


    /**
     * Checked in order: a .5 part gives 1.5 as 1½ and 0.5 as ½, a .25 part gives 2.25 as 2¼, and
     * other non-zero values print with up to two decimals minus trailing zeros and dot, so 3.0
     * becomes 3 and 1.2 becomes 1.2 by way of 1.20. Zero gives an empty string.
     */
    private String formatQuantity(float value){
        String quantity = "";
        if((value*10)%10==5){
            int intval = (int)value;
            quantity = "\u00BD";
            if(intval>0){
                quantity = intval+"\u00BD";
            }

        } else if ((value*100)%100==25) {
            int intval = (int)value;
            quantity = "\u00BC";
            if(intval>0){
                quantity = intval+"\u00BC";
            }
        }
        else if(value!=0){
            // Locale.US keeps a dot as the decimal separator, which the trailing-zero regex relies
            // on.
            quantity = String.format(Locale.US, "%.2f", value).replaceAll("\\.?0*$", "");
        }

        return quantity;
    }

    @Override
    public void onBindViewHolder(IngredientViewHolder holder, int position) {
        RecipeContent content = ingredients.get(position);
        // Line breaks in the label become spaces so the name stays on one line.
        holder.nameView.setText(content.label.replaceAll("\n"," "));
        holder.quantityView.setText(formatQuantity(content.quantity));
        String units = Units.LABEL.get(content.units_id);
        // A missing label or n/a leaves the unit cell blank.
        if (units ==null || units.equals("n/a")) {units = "";}
        units = units.trim();
        // these unit ids are shown separated from the quantity by a space
        if(content.units_id == 12 ||
                content.units_id == 10 ||
                content.units_id == 1 ||
                content.units_id == 9){
            units = " "+units;
        }
        holder.unitsView.setText(units);
    }

    @Override
    public IngredientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_ingredients, parent, false);
        return new IngredientViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

}
