package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import serialization.SerializedField

/**
 * One page of search results; foods holds only this page, while totalHits and totalPages count
 * across all pages.
 */
data class USDASearchResultDto(
    @SerializedField
    val aggregations: Aggregations,
    @SerializedField
    val currentPage: Int,
    @SerializedField
    val foodSearchCriteria: FoodSearchCriteria,
    @SerializedField
    val foods: List<USDAFood>,
    @SerializedField
    val pageList: List<Int>,
    @SerializedField
    val totalHits: Int,
    @SerializedField
    val totalPages: Int
)
