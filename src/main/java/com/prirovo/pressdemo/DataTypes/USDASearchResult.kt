/*
 * Wraps USDAFood search results in one Gson Expose-marked list field.
 */
package com.prirovo.pressdemo.DataTypes

import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.USDAFood

import com.google.gson.annotations.Expose
data class USDASearchResult(@field:Expose val USDAFoods: List<USDAFood>)
