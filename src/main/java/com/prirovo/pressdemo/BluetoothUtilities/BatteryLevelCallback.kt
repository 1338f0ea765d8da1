/*
 * Turns a battery read into a level, stores it on the current session through updateBattery,
 * notifies listeners when that call reports a change, and passes the level to the callback. How
 * the bytes are decoded depends on session.gen2. With no session, the callback gets null and
 * nothing is stored; a failed read also gives null.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log
import kotlin.math.roundToInt

class BatteryLevelCallback(private val callback: (Float?) -> Unit) : (Result<ByteArray>) -> Unit {
    fun parseBatteryLevel(result: Result<ByteArray>) {
        result.onSuccess { bytes ->
            Log.v(
                BluetoothConnectionHandler.TAG,
                "Successful read battery data: ${with(BluetoothConnectionHandler) { bytes.formatBytes() }}"
            )
            val device = BluetoothConnectionHandler.session
            val batteryLevel: Float?
            if (device == null) {
                batteryLevel = null
            } else {
                batteryLevel = if (device.gen2) {
                    // In the gen2 layout, bit 0 of byte 0 being clear means charging. In byte 1, a
                    // clear top bit means plugged in and the low 7 bits are a percent, so 0xB2
                    // gives 50% (0.5) and not plugged in.
                    val statusFlags = bytes[0].toInt() and 0xFF
                    val isDeviceCharging = statusFlags and 0x01 == 0
                    val isDevicePluggedIn = (bytes[1].toInt() shr 7) and 0x01 == 0
                    val batteryPercent = bytes[1].toInt() and 127
                    val level = batteryPercent / 100f
                    Log.v(
                        BluetoothConnectionHandler.TAG,
                        "Battery level = $level($batteryPercent%), pluggedIn: $isDevicePluggedIn, charging: $isDeviceCharging"
                    )
                    // Listeners are told again only when updateBattery reports a change.
                    if (device.updateBattery(level, isDevicePluggedIn, isDeviceCharging)) {
                        BluetoothConnectionHandler.notifyListeners()
                    }
                    level
                } else {
                    // Other devices send a big-endian unsigned 16-bit value that is mapped
                    // linearly and clamped to 0..1: 300 gives (300 - 275) / 76 ≈ 0.33, 250 gives 0
                    // and 400 gives 1.
                    val mV = ((bytes[0].toInt() and 0xFF) * 256) + (bytes[1].toInt() and 0xFF)
                    val rawLevel = (mV - 275f) / 76f
                    val clampedLevel = rawLevel.coerceAtLeast(0f).coerceAtMost(1f)
                    Log.v(
                        BluetoothConnectionHandler.TAG,
                        "\u2660 Battery level = %f (%d%%)".format(
                            clampedLevel,
                            (clampedLevel * 100).roundToInt()
                        )
                    )
                    if (device.updateBattery(clampedLevel, false, false)) {
                        BluetoothConnectionHandler.notifyListeners()
                    }
                    clampedLevel
                }
            }
            callback(batteryLevel)
        }.onFailure {
            Log.e(BluetoothConnectionHandler.TAG, "Failed to read battery data, error: ${it.message}")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseBatteryLevel(result)
    }
}
