/*
 * Records one logging of a combo at a meal: which combo, which meal, when it was logged and how
 * much.
 */
package com.prirovo.pressdemo.DataTypes;

public class ComboLog {
    public long logged_on;
    public long meal_created_on;
    public long combo_created_on;
    public float amount;

    /**
     * Parameter order (meal, then logged time) differs from the field declaration order.
     */
    public ComboLog (long meal_created_on, long logged_on, long combo_created_on, float amount){
        this.logged_on = logged_on;
        this.meal_created_on = meal_created_on;
        this.combo_created_on = combo_created_on;
        this.amount = amount;
    }
}
