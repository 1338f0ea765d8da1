package com.prirovo.pressdemo.DataTypes

import com.google.gson.annotations.Expose
/**
 * Medications -- instances of drugs; each corresponds to one drug
 */
data class Medication (
	@field:Expose
	val uid: Int,
	@field:Expose
	val med_created_on: Long,
	@field:Expose
	val trade_name: String,
	@field:Expose
	val chemical_name: String,
	@field:Expose
	val description: String,
	@field:Expose
	val default_dose: Float,
	@field:Expose
	val units_id: Int,
	@field:Expose
	val interval_hrs: Int,
	@field:Expose
	val doses_per_interval: Int,
	@field:Expose
	val original_med: Long
)
