/*
 * Holds one reminder slot, with its time as minutes since midnight (08:30 is 510).
 */
package com.prirovo.pressdemo.DataTypes

data class ProfileReminder(val label: String, var reminderTimeMinsSinceMidnight: Int, var setReminder: Boolean, val timeslotComplete: Boolean, val reminderType: NotificationType)
