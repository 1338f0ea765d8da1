/*
 * Defines integer unit codes with display labels for ingredient and medication quantities, plus
 * factors for converting between metric and imperial units. The codes are the keys of the two
 * label maps, which share some codes.
 */
package com.prirovo.pressdemo.DataTypes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class which defines the types and labels of possible units for ingredients and their quantity descriptions
 */
public class Units {
    public final static int NOT_APPLICABLE = 0;
    public final static int WHOLE_UNITS = 1;
    public final static int WEIGHT_GRAMS = 2;
    public final static int VOLUME_ML = 3;
    public final static int WEIGHT_PERCENTAGE_GRAMS = 4;
    public final static int CALORIES_PER_100 = 5;
    public final static int KILO_JOULES_PER_100 = 6;
    public final static int WEIGHT_OUNCES = 7;
    public final static int VOLUME_OUNCES = 8;
    public final static int NATURAL_UNITS = 9;
    public final static int TABLESPOON = 10;
    /**
     * No code 11 is defined; 12 follows 10.
     */
    public final static int TEASPOON = 12;
    public final static int CUP = 13;

    /**
     * Multiply ounces by this to get grams: 2 oz × 28.3495 = 56.699 g.
     */
    public final static float GRAM_PER_OUNCE = 28.3495f;
    /**
     * Multiply kilograms by this to get pounds: 10 kg × 2.20462 = 22.0462 lb.
     */
    public final static float POUND_PER_KG = 2.20462f;
    /**
     * Multiply fluid ounces by this to get millilitres: 8 fl oz × 29.5735 = 236.588 ml.
     */
    public final static float ML_PER_FL_OUNCE = 29.5735f;

    /**
     * LinkedHashMap keeps insertion order, so iterating yields the labels in the order listed
     * here; get returns null for any code without an entry.
     */
    public final static Map<Integer, String> LABEL = new LinkedHashMap<Integer, String>() {{
        put(NOT_APPLICABLE, "n/a");
        put(WHOLE_UNITS, "units");
        put(WEIGHT_GRAMS, "g");
        put(VOLUME_ML, "ml");
        put(WEIGHT_PERCENTAGE_GRAMS, "g/100g");
        put(CALORIES_PER_100, "kcal/100g");
        put(KILO_JOULES_PER_100, "kJ/100g");
        put(WEIGHT_OUNCES, "oz");
        put(VOLUME_OUNCES, "fl. oz");
        put(NATURAL_UNITS, "natural units");
        put(TABLESPOON, "tbsp");
        put(TEASPOON, "tsp");
    }};

    /**
     * Medication-only codes 14 to 17 continue the same numbering, so they never clash with the
     * ingredient codes 0 to 13.
     */
    public final static int TABLET = 16;
    public final static int WEIGHT_MILLIGRAM = 14;
    public final static int WEIGHT_MICROGRAM = 15;
    public final static int SPRAY = 17;

    /**
     * Reuses five ingredient codes, each mapping to the same label as in LABEL; iteration puts
     * tablets first.
     */
    public final static Map<Integer, String> MEDICATION_LABEL = new LinkedHashMap<Integer, String>() {{
        put(TABLET, "tablets");
        put(WHOLE_UNITS, "units");
        put(VOLUME_ML, "ml");
        put(WEIGHT_GRAMS, "g");
        put(WEIGHT_MILLIGRAM, "mg");
        put(WEIGHT_MICROGRAM, "μg");
        put(TABLESPOON, "tbsp");
        put(TEASPOON, "tsp");
        put(SPRAY, "Spray");
    }};
}
