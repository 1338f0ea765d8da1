/*
 * Holds a user's email and password pair, with both fields exposed to Gson.
 */
package com.prirovo.pressdemo.Barcode.dataclasses

import com.google.gson.annotations.Expose
data class UserDetails(
    @Expose
    val email:String = "",
    @Expose
    val password: String = ""
)
