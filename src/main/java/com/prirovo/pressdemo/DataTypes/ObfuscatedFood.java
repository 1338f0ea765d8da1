/*
 * Gson target for food records whose JSON keys are the short codes in the @SerializedName
 * annotations, each bound to a readable field. convertToFood turns one into a Food.
 */
package com.prirovo.pressdemo.DataTypes;

import com.google.gson.annotations.SerializedName;

public class ObfuscatedFood
{
    @SerializedName("bif01")
    public int fid;
    @SerializedName("bif02")
    public int fgid;
    @SerializedName("bif03")
    public int display;
    @SerializedName("bif04")
    public String label;
    @SerializedName("bif05")
    public String sub_label;
    @SerializedName("bif06")
    public String nu_label;

    @SerializedName("bif07")
    public int serving;
    @SerializedName("bif08")
    public float serving_si;
    @SerializedName("bif09")
    public float serving_natural;
    @SerializedName("bif10")
    public float excess_fructose;
    @SerializedName("bif11")
    public float lactose;
    @SerializedName("bif12")
    public float sorbitol;
    @SerializedName("bif13")
    public float mannitol;
    @SerializedName("bif14")
    public float inulin;
    @SerializedName("bif15")
    public float fos;
    @SerializedName("bif16")
    public float gos;
    @SerializedName("bif17")
    public float protein;
    @SerializedName("bif18")
    public float carbs;
    @SerializedName("bif19")
    public float fat;
    @SerializedName("bif20")
    public float energy;
    @SerializedName("bif21")
    public int number_of_logs;

    /**
     * Gson needs this no-argument constructor to create instances before filling fields.
     */
    public ObfuscatedFood() { }

    public Food convertToFood()
    {
        // Arguments follow Food's constructor positions, not this class's field order: energy
        // comes before protein, fat and carbs, and a fixed 0L and null fill the second and seventh
        // slots.
        return new Food(
                fid, 0L, fgid, display, label, sub_label, null,
                nu_label, serving, serving_si, serving_natural, energy,
                protein, fat, carbs, excess_fructose, lactose, sorbitol,
                mannitol, inulin, fos, gos, number_of_logs);
    }
}
