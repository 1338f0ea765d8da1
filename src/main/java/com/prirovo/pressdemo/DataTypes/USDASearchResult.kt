package com.prirovo.pressdemo.DataTypes

import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.USDAFood

import pb.a_2

/**
 * Wraps the USDA food list so the whole result maps as one annotated field.
 */
data class USDASearchResult(@field:a_2 val USDAFoods: List<USDAFood>)
