package com.prirovo.pressdemo.DataTypes

import pb.a_2

/**
 * Medication dosing log - one item per dose taken
 */
data class MedsLog (
	@field:a_2
	val uid: Int,
	@field:a_2
	val med_created_on: Long,
	@field:a_2
	val med_logged_on: Long,
	@field:a_2
	val med_consumed_on: Long,
	@field:a_2
	val dose: Int,
	@field:a_2
	val units_id: Int
)
