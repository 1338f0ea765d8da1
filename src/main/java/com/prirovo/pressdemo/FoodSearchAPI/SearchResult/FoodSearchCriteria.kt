/*
 * Holds the search parameters that come back inside a USDA food search response, with each field
 * marked for Gson JSON mapping.
 */
package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import com.google.gson.annotations.Expose
data class FoodSearchCriteria(
    @Expose
    val generalSearchInput: String,
    @Expose
    val numberOfResultsPerPage: Int,
    @Expose
    val pageNumber: Int,
    @Expose
    val pageSize: Int,
    @Expose
    val query: String,
    @Expose
    val requireAllWords: Boolean
)
