package com.prirovo.pressdemo.Barcode.dataclasses

import pb.a_2

/**
 * Only serving_details lacks a default, so every construction must supply one; food_name alone is
 * var and non-null, so it may be reassigned later.
 */
data class QueryDetails(
    @a_2
    var food_name:String = "",
    @a_2
    val brand_name:String?  = "",
    @a_2
    val ingredients_list:String? = "",
    @a_2
    val serving_details:ServingDetails
)
