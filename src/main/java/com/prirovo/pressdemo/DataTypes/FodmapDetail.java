/*
 * Holds a percentage and a gram amount plus two int resource ids kept for display.
 */
package com.prirovo.pressdemo.DataTypes;

public class FodmapDetail {
    public float percentage;
    public float grams;

    // UI data
    public int bar_res_id;
    public int tv_res_id;

    public FodmapDetail(float percentage, float grams, int bar_res_id, int tv_res_id) {
        this.percentage = percentage;
        this.grams = grams;
        this.bar_res_id = bar_res_id;
        this.tv_res_id = tv_res_id;
    }
}
