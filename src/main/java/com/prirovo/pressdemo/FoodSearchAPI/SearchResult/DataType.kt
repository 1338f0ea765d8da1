/*
 * Holds four integer counts; Gson fills each one by its matching field name.
 */
package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import com.google.gson.annotations.Expose

data class DataType(
    @Expose
    val Branded: Int,
    @Expose
    val Foundation: Int,
    @Expose
    val SRLegacy: Int,
    @Expose
    val SurveyFNDDS: Int
)
