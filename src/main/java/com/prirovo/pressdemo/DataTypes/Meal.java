/*
 * Represents a saved meal as a FoodSuggestion whose identity is its creation timestamp: getId
 * returns meal_created_on, and equals compares only that field. Amount, synonym and times-logged
 * are fixed at 0 or empty, and getIsMeal returns true so callers can tell meals from single foods.
 */
package com.prirovo.pressdemo.DataTypes;

import app.database.FoodSuggestion;

public class Meal implements FoodSuggestion {
    public int uid;
    public long meal_created_on;
    public String label;
    public String sub_label;
    public int points;
    public int p_points;

    /**
     * No constructor sets this field and clone() does not copy it, so a clone always has false.
     */
    public boolean hidden=false;

    public Meal(int _uid, long _meal_created_on, String _label, String _sub_label, int _points, int _p_points){
        uid=_uid;
        meal_created_on=_meal_created_on;
        label=_label;
        sub_label=_sub_label;
        points=_points;
        p_points=_p_points;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Meal){
            Meal meal=(Meal) o;
            // Label, points and uid are ignored, so two Meal objects with the same meal_created_on
            // are equal even if every other field differs.
            return this.meal_created_on==meal.meal_created_on;
        }
        return false;
    }

    @Override
    public Meal clone() {
        return new Meal(uid,meal_created_on,label,sub_label,points,p_points);
    }

    @Override
    public float getAmount() {
        return 0;
    }

    @Override
    public long getId() {
        return this.meal_created_on;
    }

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
        // A null sub_label is returned as an empty string.
        return sub_label!=null?sub_label:"";
    }

    @Override
    public String getSuggestionSynonym() {
        return "";
    }

    @Override
    public int getTimesLogged() {
        return 0;
    }

    public String toString(){
        return label;
    }
}
