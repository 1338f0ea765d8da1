/*
 * Integer codes for FODMAP types. No constant here uses the value 5.
 */
package com.prirovo.pressdemo.DataTypes;

public class Fodmap {
    public static final int FRUCTOSE = 1;
    public static final int LACTOSE = 2;
    public static final int SORBITOL = 3;
    public static final int INULIN = 4;
    public static final int MANNITOL = 6;
    public static final int FOS = 7;
    public static final int GOS = 8;
}
