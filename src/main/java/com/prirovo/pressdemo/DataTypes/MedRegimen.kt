package com.prirovo.pressdemo.DataTypes

import com.google.gson.annotations.Expose
/**
 * Description of the medication routine; linked to appropriate medication instance
 */
data class MedRegimen (
	@field:Expose
	val uid: Int,
	@field:Expose
	val reg_created_on: Long,
	@field:Expose
	val med_created_on: Long,
	@field:Expose
	val dose: Float,
	@field:Expose
	val units_id: Int,
	@field:Expose
	val interval_hrs: Int,
	@field:Expose
	val dose_per_interval: Float,
	@field:Expose
	val course_length_days: Int,
	@field:Expose
	val course_length_doses: Int,
	@field:Expose
	val reg_started_on: Long,
	@field:Expose
	val reg_ended_on: Long?,
	@field:Expose
	val reminder_times: String?
)
