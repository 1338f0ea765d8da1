/*
 * Gson target for a search response; the FMFoods key supplies the food list.
 */
package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import com.google.gson.annotations.Expose

data class FMSearchResult(
    @Expose
    val FMFoods: List<FMFood>
)
