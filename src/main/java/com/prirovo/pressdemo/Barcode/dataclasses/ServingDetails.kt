package com.prirovo.pressdemo.Barcode.dataclasses

import pb.a_2

/**
 * Both fields are nullable despite defaults, so readers must handle null as well as zero size or
 * empty units.
 */
data class ServingDetails(
    @a_2
    val serving_size :Int? = 0,
    @a_2
    val serving_units:String? = ""
)
