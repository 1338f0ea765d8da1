/*
 * Turns nullable bytes into a (min, max) pair of big-endian unsigned 16-bit values, or null when
 * there are no bytes, fewer than four, or the first byte is 0xFF.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

class SensorRangeCallback(private val callback: (Pair<Int, Int>?) -> Unit) : (ByteArray?) -> Unit {
    fun parseSensorRange(value: ByteArray?) {
        // A first byte of 0xFF reads as -1 when signed, so it is refused here, and no min of 65280
        // or more is ever delivered.
        if (value == null || value.size < 4 || value[0].toInt() == -1) {
            Log.d(BluetoothConnectionHandler.TAG, "Read untethered sensor range failed")
            callback(null)
        } else {
            // These bytes are masked, so they are unsigned: 0x01,0x80 gives 256 + 128 = 384.
            val min = ((value[0].toInt() and 0xFF) * 256) + (value[1].toInt() and 0xFF)
            val max = ((value[2].toInt() and 0xFF) * 256) + (value[3].toInt() and 0xFF)
            Log.d(BluetoothConnectionHandler.TAG, "Read untethered sensor range success, $min, $max")
            callback(Pair(min, max))
        }
    }

    override fun invoke(value: ByteArray?) {
        parseSensorRange(value)
    }
}
