package com.prirovo.pressdemo.DataTypes

import pb.a_2

/**
 * Medications -- instances of drugs; each corresponds to one drug
 */
data class Medication (
	@field:a_2
	val uid: Int,
	@field:a_2
	val med_created_on: Long,
	@field:a_2
	val trade_name: String,
	@field:a_2
	val chemical_name: String,
	@field:a_2
	val description: String,
	@field:a_2
	val default_dose: Float,
	@field:a_2
	val units_id: Int,
	@field:a_2
	val interval_hrs: Int,
	@field:a_2
	val doses_per_interval: Int,
	@field:a_2
	val original_med: Long
)
