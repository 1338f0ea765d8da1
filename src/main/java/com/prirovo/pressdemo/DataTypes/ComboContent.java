/*
 * One ingredient line inside a combo, offered as a FoodSuggestion. It points either to another
 * combo through ingredient_combo_id or to a food through fid.
 */
package com.prirovo.pressdemo.DataTypes;

import app.database.FoodSuggestion;

public class ComboContent implements FoodSuggestion {
    public long combo_created_on;
    public int fid;
    public long ingredient_combo_id;
    public float amount;
    public int units_id;
    /**
     * Starts at -1; nothing in this class sets it, and label, sublabel and combo_nu_label start as
     * null.
     */
    public float combo_recipe_serving_ratio = -1;
    public String label;
    public String sublabel;
    public String combo_nu_label;

    public ComboContent(long combo_created_on, long ingredient_combo_id, int fid, float amount, int units_id) {
        this.combo_created_on = combo_created_on;
        this.ingredient_combo_id = ingredient_combo_id;
        this.fid = fid;
        this.amount = amount;
        this.units_id = units_id;
    }

    @Override
    public long getId() {
        // A positive ingredient_combo_id takes precedence; otherwise fid is returned. Example:
        // ingredient_combo_id 0 with fid 42 gives 42.
        return ingredient_combo_id > 0 ? ingredient_combo_id : fid;
    }

    @Override
    public float getAmount() {
        return amount;
    }

    @Override
    public boolean getIsMeal() {
        return false;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    /**
     * Unlike Combo, this returns the sub-label as stored, so it can be null.
     */
    @Override
    public String getSuggestionSubLabel() {
        return sublabel;
    }

    @Override
    public String getSuggestionSynonym() {
        return "";
    }

    @Override
    public int getTimesLogged() {
        return 0;
    }
}
