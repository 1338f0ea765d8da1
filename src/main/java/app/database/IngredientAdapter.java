/*
 * Shows the ingredients of either a logged meal or a saved combo as RecyclerView rows, largest
 * amount first. Which constructor ran decides the mode: the combo constructor fills comboContents,
 * and both getItemCount and onBindViewHolder check it before falling back to mealContents. In
 * combo mode, food rows scale their stored amount by the current amount and unit and format it in
 * metric or imperial units. Each row's click opens a FoodDetailDialog for its food or nested
 * combo. Dialogs are shown through the stored activity, which is cast to AppCompatActivity on
 * every click, so any other Activity type throws ClassCastException.
 */
package app.database;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.charts.ComboMealContents;
import app.charts.FodmapCalculator;
import app.dialogs.FoodDetailDialog;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import com.google.gson.Gson;

public class IngredientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Set only by the combo constructor; while it is non-null every method treats the adapter as
     * listing combo contents and ignores mealContents.
     */
    List<ComboContent> comboContents;
    List<MealContent> mealContents;
    LinkedHashMap<Integer,Float> selectedAmounts;
    FoodSearchAdapter repository;
    Activity activity;
    /**
     * Multiplier applied to every food ingredient of the combo, together with unitScale(unit), at
     * bind time and again at click time.
     */
    float amount;
    int unit;
    Combo combo;
    /**
     * Sorts the caller's list in place, so the list passed in is reordered as well; comboContents
     * stays null in this mode.
     */
    public IngredientAdapter(List<MealContent> mc, FoodSearchAdapter repository, LinkedHashMap<Integer,Float> sa,  Activity activity){
        mealContents = mc;
        this.repository = repository;
        selectedAmounts = sa;
        this.activity = activity;
        // largest amounts first
        Collections.sort(mealContents, (f1, f2) -> Float.compare(f2.amount,f1.amount));
    }

    /**
     * Bound rows keep their quantity text until they are bound again, but the click handlers read
     * amount and unit when tapped, so dialogs use the new values at once.
     */
    public void setAmountAndUnit(float amount, int unit){
        this.amount = amount;
        this.unit = unit;
    }

    /**
     * Loads the combo's contents by its combo_created_on value and takes the starting amount and
     * unit from the combo itself.
     */
    public IngredientAdapter(Combo combo, FoodSearchAdapter repository, LinkedHashMap<Integer, Float> sa, Activity activity) {
        this.combo = combo;
        this.amount = combo.amount;
        this.unit = combo.unit;
        this.repository = repository;
        this.selectedAmounts = sa;
        comboContents = repository.getComboContents(combo.combo_created_on);
        this.activity = activity;
        // largest amounts first
        Collections.sort(comboContents, (f1, f2) -> Float.compare(f2.amount,f1.amount));
    }

    @Override
    public int getItemCount() {
        if(comboContents!=null) return comboContents.size();
        return mealContents.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        IngredientViewHolder vh = (IngredientViewHolder) holder;
        String label;
        String sub_label;
        String quantity = "";
        if(comboContents!=null){
            ComboContent comboContent = comboContents.get(position);
            // A positive fid marks a plain food ingredient; otherwise the row is a nested combo
            // looked up by ingredient_combo_id.
            if(comboContent.fid > 0){
                //food
                Food food = repository.getFoodById(comboContent.fid);
                // Stored amount divided by servingScale, times the unit's scale and the current
                // amount; the result is truncated into food.serving on the fetched Food. If
                // servingScale were 100, with unit scale 1 and amount 2, a stored 50 gives 1.0.
                float amt = comboContent.amount/FoodDetailDialog.servingScale * FoodDetailDialog.unitScale(unit) * amount;
                food.serving = (int) amt;
                label = food.label;
                sub_label = food.sub_label;
                // Whether to print decimals is decided on the stored, unscaled amount, while the
                // printed number is the scaled amt; for millilitres the cut-off is strictly above
                // 10, unlike the weight branches which use 10 or more.
                if(comboContent.units_id == Units.VOLUME_ML){
                    if(AppSettings.useImperialUnits()){
                        if(comboContent.amount/Units.ML_PER_FL_OUNCE > 10) quantity += String.format("%.0f%s",amt/Units.ML_PER_FL_OUNCE, Units.LABEL.get(Units.VOLUME_OUNCES));
                        else quantity += String.format("%.1f%s",amt/Units.ML_PER_FL_OUNCE, Units.LABEL.get(Units.VOLUME_OUNCES));
                    }
                    else{
                        if(comboContent.amount > 10) quantity += String.format("%.0f%s",amt, Units.LABEL.get(Units.VOLUME_ML));
                        else quantity += String.format("%.1f%s",amt, Units.LABEL.get(Units.VOLUME_ML));
                    }

                }
                else if(AppSettings.useImperialUnits()){
                    // Stored grams converted to ounces; 10 oz or more prints as a whole number,
                    // anything smaller with one decimal.
                    if(comboContent.amount/Units.GRAM_PER_OUNCE >= 10)
                        quantity += String.format("%.0f%s",amt/Units.GRAM_PER_OUNCE, Units.LABEL.get(Units.WEIGHT_OUNCES));
                    else quantity += String.format("%.1f%s",amt/Units.GRAM_PER_OUNCE, Units.LABEL.get(Units.WEIGHT_OUNCES));
                }
                else{
                    if(comboContent.amount >= 10) quantity += String.format("%.0f%s",amt, Units.LABEL.get(Units.WEIGHT_GRAMS));
                    else quantity += String.format("%.1f%s",amt, Units.LABEL.get(Units.WEIGHT_GRAMS));
                }
                // The listener captures this Food object; openFoodDetail recomputes its serving
                // before showing it.
                vh.itemView.setOnClickListener(v->openFoodDetail(food, comboContent, v));
            }
            else{
                //combo
                Combo combo = repository.getComboById(comboContent.ingredient_combo_id);
                label = combo.label;
                // Set here directly, but overwritten by the truncated sub label after the
                // branches.
                vh.subLabelView.setText(combo.sub_label);
                sub_label = combo.sub_label;
                // Whole numbers print without a decimal point, so 2.0 shows as "2", while 1.5
                // keeps its fraction; without nu_label the word "units" is used. Unit ids other
                // than whole units and grams leave the quantity empty.
                if(comboContent.units_id == Units.WHOLE_UNITS){
                    if(combo.nu_label !=null){
                        if(comboContent.amount == (int)comboContent.amount)
                            quantity += (int)comboContent.amount + " " + combo.nu_label;
                        else
                            quantity += comboContent.amount + " " + combo.nu_label;
                    }
                    else{
                        if(comboContent.amount == (int)comboContent.amount)
                            quantity += (int)comboContent.amount + " units";
                        else
                            quantity += comboContent.amount + " units";
                    }

                }

                else if(comboContent.units_id == Units.WEIGHT_GRAMS){
                    // Nested combo amounts are shown as stored, not scaled by the adapter's amount
                    // and unit.
                    if(AppSettings.useImperialUnits()){
                        if(comboContent.amount/Units.GRAM_PER_OUNCE >= 10)
                            quantity += String.format("%.0f%s",comboContent.amount/Units.GRAM_PER_OUNCE, Units.LABEL.get(Units.WEIGHT_OUNCES));
                        else quantity += String.format("%.1f%s",comboContent.amount/Units.GRAM_PER_OUNCE, Units.LABEL.get(Units.WEIGHT_OUNCES));
                    }
                    else{
                        if(comboContent.amount >= 10) quantity += String.format("%.0f%s",comboContent.amount, Units.LABEL.get(Units.WEIGHT_GRAMS));
                        else quantity += String.format("%.1f%s",comboContent.amount, Units.LABEL.get(Units.WEIGHT_GRAMS));
                    }
                }
                // The FODMAP result is computed during every bind of a nested combo row, before
                // any click, and the listener reuses it.
                FodmapCalculator fc = new FodmapCalculator();
                FodmapCalculator.MealResult calculatedResult = fc.fromContents(new ComboMealContents(combo, repository).getAllMeals());
                vh.itemView.setOnClickListener(v->openComboDetail(combo,calculatedResult,v));
            }

        }
        else{
            MealContent mealContent = mealContents.get(position);
            label = mealContent.label;
            sub_label = mealContent.sub_label;
            // Meal rows are shown unscaled; grams are converted like combo rows, and any other
            // unit prints a bare number with one decimal and no unit label.
            if(mealContent.units_id == Units.WEIGHT_GRAMS){
                if(AppSettings.useImperialUnits()){
                    if(mealContent.amount/Units.GRAM_PER_OUNCE >= 10)
                        quantity += String.format("%.0f%s",mealContent.amount/Units.GRAM_PER_OUNCE, Units.LABEL.get(Units.WEIGHT_OUNCES));
                    else quantity += String.format("%.1f%s",mealContent.amount/Units.GRAM_PER_OUNCE, Units.LABEL.get(Units.WEIGHT_OUNCES));
                }
                else{
                    if(mealContent.amount >= 10) quantity += String.format("%.0f%s",mealContent.amount, Units.LABEL.get(Units.WEIGHT_GRAMS));
                    else quantity += String.format("%.1f%s",mealContent.amount, Units.LABEL.get(Units.WEIGHT_GRAMS));
                }
            }
            else
                quantity += String.format("%.1f",mealContent.amount);
            vh.itemView.setOnClickListener(v->openMealFoodDetail(mealContent,v));

        }

        // Without a sub label, len stays 0 and is passed to truncate as is. With one, the label gets the
        // room the sub label leaves out of 33 characters, but never less than 25. For example, a
        // 5-character sub label gives 28, and a 12-character one gives 25.
        int len = 0;
        int totalLen = 33;
        if(sub_label !=null){
            len = Math.max(totalLen - sub_label.length(), 25);
        }
        vh.quantityView.setText(quantity);
        // Sub labels are cut to 10 characters, separately from the label length worked out above.
        vh.subLabelView.setText(AppUtils.truncate(sub_label,10));
        vh.labelView.setText(AppUtils.truncate(label,len));
        // Only the row at position 0 has its divider hidden here.
        if(position == 0) vh.dividerView.setVisibility(View.GONE);
    }

    /**
     * Looks the food up by fid through a new FoodSearchAdapter rather than the shared repository,
     * then passes it to the dialog as JSON without changing its serving.
     */
    private void openMealFoodDetail(MealContent mealContent, View v) {
        FoodSearchAdapter detailRepository = new FoodSearchAdapter(false);
        Food food = detailRepository.getFoodById(mealContent.fid);
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        AppUtils.showDialog(compatActivity, FoodDetailDialog.newFoodInstance((new Gson().toJson(food))));
    }

    private void openFoodDetail(Food food, ComboContent cc, View v){
        // Sets serving again at click time from the current amount and unit, scaling the
        // ingredient amount the same way as the bind step.
        food.serving = (int) (cc.amount/FoodDetailDialog.servingScale * FoodDetailDialog.unitScale(unit) * amount);
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        AppUtils.showDialog(compatActivity, FoodDetailDialog.newFoodInstance(new Gson().toJson(food)));
    }


    /**
     * Both the combo and the result computed at bind time are serialised to JSON for the dialog.
     */
    private void openComboDetail(Combo combo, FodmapCalculator.MealResult calculatedResult, View v) {
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        AppUtils.showDialog(compatActivity, FoodDetailDialog.newComboInstance((new Gson().toJson(combo)), new Gson().toJson(calculatedResult)));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new IngredientViewHolder(inflater.inflate(R.layout.item_food_detail_ingredient,parent,false));
    }


    /**
     * Looks up the four row views once per holder so binding only sets their text and visibility.
     */
    public class IngredientViewHolder extends RecyclerView.ViewHolder{
        public TextView labelView;
        public TextView subLabelView;
        public TextView quantityView;
        public View dividerView;

        public IngredientViewHolder(@NonNull View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.food_search_item_label);
            subLabelView = itemView.findViewById(R.id.food_search_item_sub_label);
            quantityView = itemView.findViewById(R.id.food_search_item_quantity);
            dividerView = itemView.findViewById(R.id.ingredient_divider);
        }
    }
}
