/*
 * Holds the serving size and unit for a food item; both may be null.
 */
package com.prirovo.pressdemo.Barcode.dataclasses

import com.google.gson.annotations.Expose
data class ServingDetails(
    @Expose
    val serving_size :Int? = 0,
    @Expose
    val serving_units:String? = ""
)
