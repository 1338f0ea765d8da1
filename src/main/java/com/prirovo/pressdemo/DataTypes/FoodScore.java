/*
 * Carries one food's creation time, group id, display level, labels and an integer score, all set
 * once by the constructor. toString returns only the label, so any text rendering leaves out the
 * sub label and the score.
 */
package com.prirovo.pressdemo.DataTypes;

public class FoodScore {

    public long created_on;
    public int food_group_id;
    public int display_level;
    public String label;
    public String sub_label;
    public int food_score;

    public FoodScore(long _created_on, int _food_group_id, int _display_level, String _label, String _sub_label, int _food_score){
        created_on=_created_on;
        food_group_id=_food_group_id;
        display_level=_display_level;
        label=_label;
        sub_label=_sub_label;
        food_score=_food_score;
    }

    public String toString(){
        return label;
    }
}
