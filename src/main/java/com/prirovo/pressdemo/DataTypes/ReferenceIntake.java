/*
 * Holds only static float constants for daily reference amounts and has no instance state.
 */
package com.prirovo.pressdemo.DataTypes;

/**
 * Daily reference intake amounts.
 */
public class ReferenceIntake {
	public static final float ENERGY = 2000f;
	public static final float FAT = 70f;
	public static final float CARBS = 260f;
	public static final float PROTEIN = 50f;
}
