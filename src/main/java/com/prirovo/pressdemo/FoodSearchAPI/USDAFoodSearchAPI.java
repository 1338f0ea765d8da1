package com.prirovo.pressdemo.FoodSearchAPI;

/**
 * Retrofit interface for the USDA FoodData Central API. The food search adapters build it against
 * https://api.nal.usda.gov/fdc/ but make no call through it.
 */
public interface USDAFoodSearchAPI {
}
