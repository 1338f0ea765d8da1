/*
 * Flattens a combo into MealContent entries whose amounts are scaled to one serving. Foods listed
 * directly in the combo go to directMeals. Each entry that points at another combo is expanded one
 * level through scaledMeals into subComboMeals, and getAllMeals joins the two groups. Contents,
 * labels and nested combos are all looked up through the FoodSearchAdapter passed in.
 */
package app.charts;

import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.MealContent;

import java.util.ArrayList;
import java.util.List;

import app.database.FoodSearchAdapter;

public class ComboMealContents {

    public ComboMealContents(Combo combo, FoodSearchAdapter foodSearchAdapter) {
        directMeals = new ArrayList<>();
        subComboMeals = new ArrayList<>();

        List<ComboContent> comboContents = foodSearchAdapter.getComboContents(combo.combo_created_on);
        for (ComboContent comboContent : comboContents) {
            if (comboContent.fid != 0) {
                // Each amount is scaled by serving_size_nu / recipe_servings_nu; for example, 200
                // in a recipe of 4 servings with a serving size of 1 becomes 50.
                directMeals.add(new MealContent(-1, comboContent.combo_created_on,
                        comboContent.fid, foodSearchAdapter.getFoodLabel(comboContent.fid),
                        foodSearchAdapter.getFoodSublabel(comboContent.fid),
                        comboContent.amount * combo.serving_size_nu / combo.recipe_servings_nu,
                        comboContent.units_id));
            } else {
                // An entry with fid 0 refers to another combo. Its scaled amount becomes the
                // target total for that combo's foods, and the nested combo's own serving ratio
                // scales each food first.
                Combo subCombo = foodSearchAdapter.getComboById(comboContent.ingredient_combo_id);
                subComboMeals.addAll(scaledMeals(comboContent.ingredient_combo_id,
                        comboContent.amount * combo.serving_size_nu / combo.recipe_servings_nu,
                        subCombo.serving_size_nu / subCombo.recipe_servings_nu,
                        comboContent.units_id,
                        foodSearchAdapter));
            }
        }
    }

    /**
     * Returns directMeals itself with subComboMeals appended, so afterwards the field and the
     * returned list are the same object holding both groups.
     */
    public List<MealContent> getAllMeals() {
        List<MealContent> meals = directMeals;
        meals.addAll(subComboMeals);
        return meals;
    }

    /**
     * Loads the food entries of the given combo, scales each by serving, then rescales them all by
     * one multiplier chosen from amount and amountType. Entries with fid 0 are skipped, so combos
     * nested inside this one add nothing.
     */
    public static List<MealContent> scaledMeals(long combo_id, float amount, float serving,
                                                 int amountType,
                                                 FoodSearchAdapter foodSearchAdapter) {
        List<MealContent> contents = new ArrayList<>();
        float computedAmount = 0;
        for (ComboContent comboContent: foodSearchAdapter.getComboContents(combo_id)) {
            if (comboContent.fid != 0) {
                MealContent content = new MealContent(-1, comboContent.combo_created_on,
                        comboContent.fid, foodSearchAdapter.getFoodLabel(comboContent.fid),
                        foodSearchAdapter.getFoodSublabel(comboContent.fid),
                        comboContent.amount * serving, comboContent.units_id);
                contents.add(content);
                computedAmount += content.amount;
            }
        }

        // Unit 1 sets the divisor to 1 and unit 9 multiplies amount by the total, so for both the
        // multiplier is amount itself: foods of 50 and 25 with amount 2 become 100 and 50. For
        // other units the multiplier is amount / total, so amount 150 also gives 100 and 50.
        final int UNIT_PIECE = 1;
        final int UNIT_RECIPE_SERVING = 9;
        if (amountType == UNIT_PIECE) {
            // piece amounts multiply the contents directly instead of setting their total
            computedAmount = 1;
        }

        if (amountType == UNIT_RECIPE_SERVING) {
            amount *= computedAmount;
        }

        // With no food entries or a zero total the unscaled list is returned, which avoids
        // dividing by zero.
        if (computedAmount == 0) {
            return contents;
        }

        float multiplier = amount / computedAmount;

        for (MealContent content : contents) {
            content.amount *= multiplier;
        }

        return contents;

    }

    public List<MealContent> directMeals;
    public List<MealContent> subComboMeals;

    /**
     * Works like the two-argument constructor but also multiplies every entry by
     * combo_serving_size. A null combo leaves both lists empty.
     */
    public ComboMealContents(Combo combo, FoodSearchAdapter foodSearchAdapter, float combo_serving_size) {
        directMeals = new ArrayList<>();
        subComboMeals = new ArrayList<>();

        if (combo == null)
            return;

        List<ComboContent> comboContents = foodSearchAdapter.getComboContents(combo.combo_created_on);
        for (ComboContent comboContent : comboContents) {
            if (comboContent.fid != 0) {
                directMeals.add(new MealContent(-1, comboContent.combo_created_on,
                        comboContent.fid, foodSearchAdapter.getFoodLabel(comboContent.fid),
                        foodSearchAdapter.getFoodSublabel(comboContent.fid),
                        comboContent.amount * combo_serving_size*
                                combo.serving_size_nu / combo.recipe_servings_nu,
                        comboContent.units_id));
            } else {
                Combo subCombo = foodSearchAdapter.getComboById(comboContent.ingredient_combo_id);
                subComboMeals.addAll(scaledMeals(comboContent.ingredient_combo_id,
                        (comboContent.amount*combo_serving_size) * combo.serving_size_nu / combo.recipe_servings_nu,
                        subCombo.serving_size_nu / subCombo.recipe_servings_nu,
                        comboContent.units_id,
                        foodSearchAdapter));
            }
        }
    }
}
