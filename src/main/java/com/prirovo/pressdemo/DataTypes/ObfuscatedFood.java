package com.prirovo.pressdemo.DataTypes;

import pb.c_2;

/**
 * Food record read from short field keys; convertToFood maps it onto Food.
 */
public class ObfuscatedFood
{
    @c_2("bif01")
    public int fid;
    @c_2("bif02")
    public int fgid;
    @c_2("bif03")
    public int display;
    @c_2("bif04")
    public String label;
    @c_2("bif05")
    public String sub_label;
    @c_2("bif06")
    public String nu_label;

    @c_2("bif07")
    public int serving;
    @c_2("bif08")
    public float serving_si;
    @c_2("bif09")
    public float serving_natural;
    @c_2("bif10")
    public float excess_fructose;
    @c_2("bif11")
    public float lactose;
    @c_2("bif12")
    public float sorbitol;
    @c_2("bif13")
    public float mannitol;
    @c_2("bif14")
    public float inulin;
    @c_2("bif15")
    public float fos;
    @c_2("bif16")
    public float gos;
    @c_2("bif17")
    public float protein;
    @c_2("bif18")
    public float carbs;
    @c_2("bif19")
    public float fat;
    @c_2("bif20")
    public float energy;
    @c_2("bif21")
    public int number_of_logs;

    public ObfuscatedFood() { }

    /**
     * Argument order here differs from the field order, for example energy comes before protein,
     * fat and carbs; it must match the Food constructor. The second argument is always 0 and the
     * seventh always null.
     */
    public Food convertToFood()
    {
        return new Food(
                fid, 0L, fgid, display, label, sub_label, null,
                nu_label, serving, serving_si, serving_natural, energy,
                protein, fat, carbs, excess_fructose, lactose, sorbitol,
                mannitol, inulin, fos, gos, number_of_logs);
    }
}
