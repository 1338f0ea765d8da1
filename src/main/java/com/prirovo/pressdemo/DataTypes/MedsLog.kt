package com.prirovo.pressdemo.DataTypes

import com.google.gson.annotations.Expose
/**
 * Medication dosing log - one item per dose taken
 */
data class MedsLog (
	@field:Expose
	val uid: Int,
	@field:Expose
	val med_created_on: Long,
	@field:Expose
	val med_logged_on: Long,
	@field:Expose
	val med_consumed_on: Long,
	@field:Expose
	val dose: Int,
	@field:Expose
	val units_id: Int
)
