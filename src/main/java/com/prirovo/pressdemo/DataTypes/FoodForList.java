/*
 * Pairs a food's label and sublabel with its numeric id and custom-food creation time; the int id
 * is widened into the long field.
 */
package com.prirovo.pressdemo.DataTypes;

public class FoodForList {
    public long fid;
    public String label;
    public String sublabel;
    public long custom_food_created_on;

    public FoodForList(String _label, String _sublabel, long _custom_food_created_on, int _fid){
        label=_label;
        sublabel=_sublabel;
        custom_food_created_on=_custom_food_created_on;
        fid=_fid;
    }
}
