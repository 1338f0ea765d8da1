/*
 * Wraps a DataType count record so Gson can map search aggregations.
 */
package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import com.google.gson.annotations.Expose

data class Aggregations(
    @Expose
    val dataType: DataType
)
