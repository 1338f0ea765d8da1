/*
 * A saved combination of foods, offered through FoodSuggestion as a meal. Its creation timestamp
 * serves as its id and as the sole basis of equality.
 */
package com.prirovo.pressdemo.DataTypes;

import app.database.FoodSuggestion;

public class Combo implements FoodSuggestion {
    public long combo_created_on;
    public String label;
    public String sub_label;
    public String nu_label;
    public float serving_size_nu;
    public float recipe_servings_nu;
    public float amount;
    public int unit;

    public Combo (long combo_created_on, String label, String sub_label, float serving_size_nu, float recipe_servings_nu, String nu_label){
        this.combo_created_on = combo_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.serving_size_nu = serving_size_nu;
        this.recipe_servings_nu = recipe_servings_nu;
        this.nu_label = nu_label;
        // The adjustable amount starts at the serving size given to the constructor.
        this.amount = this.serving_size_nu;
    }

    @Override
    public long getId() {
        return combo_created_on;
    }

    @Override
    public float getAmount() {
        return amount;
    }

    /**
     * Combos always report as meals with zero logged count and no synonym.
     */
    @Override
    public boolean getIsMeal() {
        return true;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    @Override
    public String getSuggestionSubLabel() {
        // A null sub-label is turned into an empty string.
        return sub_label != null ? sub_label : "";
    }

    @Override
    public String getSuggestionSynonym() {
        return "";
    }

    @Override
    public int getTimesLogged() {
        return 0;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Two combos are equal whenever their creation timestamps match, whatever their labels or
     * amounts.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Combo && combo_created_on == ((Combo)obj).combo_created_on);
    }
}
