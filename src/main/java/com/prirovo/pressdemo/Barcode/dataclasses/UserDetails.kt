package com.prirovo.pressdemo.Barcode.dataclasses

import pb.a_2

/**
 * Defaults are empty strings, so an instance built without arguments carries blank credentials
 * rather than null.
 */
data class UserDetails(
    @a_2
    val email:String = "",
    @a_2
    val password: String = ""
)
