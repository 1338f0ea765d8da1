/*
 * Holds a food item's name, brand, ingredients and nested serving details for Gson.
 */
package com.prirovo.pressdemo.Barcode.dataclasses

import com.google.gson.annotations.Expose
data class QueryDetails(
    @Expose
    var food_name:String = "",
    @Expose
    val brand_name:String?  = "",
    @Expose
    val ingredients_list:String? = "",
    @Expose
    val serving_details:ServingDetails
)
