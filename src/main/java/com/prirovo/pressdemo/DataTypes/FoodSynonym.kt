package com.prirovo.pressdemo.DataTypes

import pb.a_2

/**
 * Synonyms for a food item based on locale
 */
data class FoodSynonym (
	@field:a_2
	val fid: Int,
	@field:a_2
	val label: String,
	@field:a_2
	val locale: String
)
