/*
 * Groups an average, maximum and minimum; all three fields can be reassigned.
 */
package com.prirovo.pressdemo.DataTypes

data class ResultAMM(var average: Float, var max: Float, var min: Float)
