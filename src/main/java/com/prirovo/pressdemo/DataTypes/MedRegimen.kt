package com.prirovo.pressdemo.DataTypes

import pb.a_2

/**
 * Description of the medication routine; linked to appropriate medication instance
 */
data class MedRegimen (
	@field:a_2
	val uid: Int,
	@field:a_2
	val reg_created_on: Long,
	@field:a_2
	val med_created_on: Long,
	@field:a_2
	val dose: Float,
	@field:a_2
	val units_id: Int,
	@field:a_2
	val interval_hrs: Int,
	@field:a_2
	val dose_per_interval: Float,
	@field:a_2
	val course_length_days: Int,
	@field:a_2
	val course_length_doses: Int,
	@field:a_2
	val reg_started_on: Long,
	@field:a_2
	val reg_ended_on: Long?,
	@field:a_2
	val reminder_times: String?
)
