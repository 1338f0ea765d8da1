/*
 * Top-level USDA search response holding paging data, the echoed criteria and the matched foods as
 * USDAFood objects, each mapped by Gson.
 */
package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import com.google.gson.annotations.Expose
data class USDASearchResultDto(
    @Expose
    val aggregations: Aggregations,
    @Expose
    val currentPage: Int,
    @Expose
    val foodSearchCriteria: FoodSearchCriteria,
    @Expose
    val foods: List<USDAFood>,
    @Expose
    val pageList: List<Int>,
    @Expose
    val totalHits: Int,
    @Expose
    val totalPages: Int
)
