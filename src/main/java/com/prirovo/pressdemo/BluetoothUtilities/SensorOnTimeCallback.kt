/*
 * Reports the first two bytes of a read as a big-endian unsigned 16-bit value converted to Float,
 * or null when the read failed or returned fewer than two bytes.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

class SensorOnTimeCallback(private val callback: (Float?) -> Unit) : (Result<ByteArray>) -> Unit {
    fun parseSensorOnTime(result: Result<ByteArray>) {
        if (result.isSuccess) {
            val bytes = result.getOrThrow()
            if (bytes.size >= 2) {
                // The result ranges from 0 to 65535 and is not scaled: 0x01,0x2C gives 300.0.
                val rawSeconds = ((bytes[0].toInt() and 0xFF) * 256) + (bytes[1].toInt() and 0xFF)
                callback(rawSeconds.toFloat())
            } else {
                Log.e(BluetoothConnectionHandler.TAG, "Failed to read sensor on time (parsing error)")
                callback(null)
            }
        } else {
            Log.e(BluetoothConnectionHandler.TAG, "Failed to read sensor on time")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseSensorOnTime(result)
    }
}
