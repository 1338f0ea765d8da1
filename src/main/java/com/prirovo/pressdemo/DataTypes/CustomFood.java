/*
 * A user-defined food with optional barcode (ean), default serving, display flag, nutrients and
 * per-substance amounts, offered as a FoodSuggestion keyed by its creation timestamp. Several
 * constructors fill different subsets of fields, and any field a constructor skips keeps the Java
 * default: 0, null or false.
 */
package com.prirovo.pressdemo.DataTypes;

import app.database.FoodSuggestion;

public class CustomFood implements FoodSuggestion{
    public long custom_food_created_on;
    public String label;
    public String sub_label;
    public float default_quantity;
    public int default_units_id;
    public long ean;
    public int display;
    public float energy;
    public float protein;
    public float fat;
    public float carbs;
    public float excess_fructose;
    public float lactose;
    public float sorbitol;
    public float mannitol;
    public float inulin;
    public float fos;
    public float gos;
    /**
     * No constructor sets hidden; it stays false until assigned.
     */
    public boolean hidden = false;

    public CustomFood (long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id, long ean){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.ean = ean;
    }

    /**
     * Label and barcode only: sub_label stays null, so getSuggestionSubLabel returns null, and
     * default_quantity is 0.
     */
    public CustomFood (long custom_food_created_on, String label, long ean){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.ean = ean;
    }

    public CustomFood (long custom_food_created_on, String label, String sub_label){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
    }

    /**
     * The only constructor that sets display, nutrients and substance amounts.
     */
    public CustomFood (long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id, long ean, int display, float energy, float protein, float fat, float carbs, float excess_fructose, float lactose, float sorbitol, float mannitol, float inulin, float fos, float gos){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.ean = ean;
        this.display = display;
        this.energy = energy;
        this.protein = protein;
        this.fat = fat;
        this.carbs = carbs;
        this.excess_fructose = excess_fructose;
        this.lactose = lactose;
        this.sorbitol = sorbitol;
        this.mannitol = mannitol;
        this.inulin = inulin;
        this.fos = fos;
        this.gos = gos;
    }

    /**
     * Leaves ean at 0 and sub_label at null.
     */
    public CustomFood (long custom_food_created_on, String label){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
    }

    public long getEan() {
        return ean;
    }

    public void setEan(long ean) {
        this.ean = ean;
    }

    @Override
    public long getId() {
        return custom_food_created_on;
    }

    @Override
    public float getAmount() {
        // The suggested amount is default_quantity, which is 0 when the constructor used did not
        // set it.
        return default_quantity;
    }

    @Override
    public boolean getIsMeal() {
        return false;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    @Override
    public String getSuggestionSubLabel() {
        return sub_label;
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

}
