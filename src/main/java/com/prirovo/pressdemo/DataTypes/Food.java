/*
 * Holds one food record: ids, group and display codes, labels, serving sizes, energy and
 * macronutrient values, several carbohydrate-type amounts such as lactose and sorbitol, and a log
 * count. It presents that record as a FoodSuggestion whose id is fid, whose amount is serving and
 * whose times-logged count is number_of_logs. The three constructors fill fewer and fewer fields,
 * and any field a constructor skips stays at zero or null.
 */
package com.prirovo.pressdemo.DataTypes;

import app.database.FoodSuggestion;

public class Food implements FoodSuggestion {
    public static final int FOOD_GROUP_CEREAL = 1;
    public static final int FOOD_GROUP_VEG = 4;
    public static final int FOOD_GROUP_FRUIT = 6;
    public static final int FOOD_GROUP_NUTS_SEEDS = 7;

    public long fid;
    public long created_on;
    public int fgid;
    public int display;
    public String label;
    public String sub_label;
    public String synonym;
    public String nu_label;
    public int serving;
    public float serving_si;
    public float serving_natural;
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
    public int number_of_logs;
    private final boolean isItemSelected = false;

    /**
     * The int id is widened into the long fid field, so this constructor cannot pass an id outside
     * int range.
     */
    public Food(int _fid, long _created_on, int _fgid, int _display, String _label, String _sub_label, String _synonym, String _nu_label, int _serving,
                float _serving_si, float _serving_natural,
                float _energy, float _protein, float _fat,
                float _carbs, float _excess_fructose, float _lactose,
                float _sorbitol, float _mannitol,
                float _inulin, float _fos, float _gos, int _number_of_logs) {

        fid = _fid;
        created_on = _created_on;
        fgid = _fgid;
        display = _display;
        label = _label;
        sub_label = _sub_label;
        synonym=_synonym;
        nu_label=_nu_label;
        serving = _serving;
        serving_si = _serving_si;
        serving_natural = _serving_natural;
        energy = _energy;
        protein = _protein;
        fat = _fat;
        carbs = _carbs;
        excess_fructose = _excess_fructose;
        lactose = _lactose;
        sorbitol = _sorbitol;
        mannitol = _mannitol;
        inulin = _inulin;
        fos = _fos;
        gos = _gos;
        number_of_logs = _number_of_logs;
    }

    /**
     * Sets only the id and the three label strings. Serving, the nutrient values and created_on
     * stay 0, so hasNaturalUnit() returns false for such an object.
     */
    public Food(int _fid, String _label, String _sub_label, String _synonym){
        fid = _fid;
        label = _label;
        sub_label = _sub_label;
        synonym=_synonym;
    }

    public Food(int _fid, String _label, String _sub_label, String _synonym, int _serving, long _created_on){
        fid = _fid;
        label = _label;
        sub_label = _sub_label;
        synonym=_synonym;
        serving = _serving;
        created_on = _created_on;
    }

    @Override
    public float getAmount() {
        // The int serving is widened to float to match the interface.
        return this.serving;
    }

    @Override
    public long getId() {
        return fid;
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
        // Null is mapped to an empty string, so callers can match against the synonym without a
        // null check.
        return synonym==null?"":synonym;
    }

    @Override
    public int getTimesLogged() {
        return number_of_logs;
    }

    /**
     * True only when both serving_si and serving_natural are non-zero; for example, 30 and 0 gives
     * false.
     */
    public boolean hasNaturalUnit(){
        return this.serving_si!=0?this.serving_natural!=0?true:false:false;
    }

    /**
     * Adds one condition to hasNaturalUnit(): nu_label must be non-null and non-empty. The null
     * test comes first, so a null label never reaches isEmpty().
     */
    public boolean hasNaturalUnitLabel(){
        return this.nu_label!=null&&!this.nu_label.isEmpty()?this.serving_si!=0?this.serving_natural!=0?true:false:false:false;
    }

    /**
     * Joins the two labels with a comma even when sub_label is null, which gives text such as
     * "Apple, null".
     */
    public String toString(){
        return label+", "+sub_label;
    }
}
