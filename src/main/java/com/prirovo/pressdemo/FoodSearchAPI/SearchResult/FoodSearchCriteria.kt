package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import serialization.SerializedField

/**
 * Search parameters as echoed back inside a search result; each property is filled from the
 * response field of the same name.
 */
data class FoodSearchCriteria(
    @SerializedField
    val generalSearchInput: String,
    @SerializedField
    val numberOfResultsPerPage: Int,
    @SerializedField
    val pageNumber: Int,
    @SerializedField
    val pageSize: Int,
    @SerializedField
    val query: String,
    @SerializedField
    val requireAllWords: Boolean
)
