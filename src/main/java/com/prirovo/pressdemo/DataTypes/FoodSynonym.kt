package com.prirovo.pressdemo.DataTypes

import com.google.gson.annotations.Expose
/**
 * Synonyms for a food item based on locale
 */
data class FoodSynonym (
	@field:Expose
	val fid: Int,
	@field:Expose
	val label: String,
	@field:Expose
	val locale: String
)
