/*
 * Decodes the first two bytes of a read as a big-endian unsigned 16-bit value and passes it on, or
 * passes null when the read failed or returned fewer than two bytes.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

class ElbowValueCallback(private val callback: (Int?) -> Unit) : (Result<ByteArray>) -> Unit {
    fun parseElbowValue(result: Result<ByteArray>) {
        if (result.isSuccess) {
            val bytes = result.getOrThrow()
            if (bytes.size >= 2) {
                // 0x02,0x10 gives 2 * 256 + 16 = 528, and any bytes beyond the second are ignored.
                val value = ((bytes[0].toInt() and 0xFF) * 256) + (bytes[1].toInt() and 0xFF)
                callback(value)
                Log.d(BluetoothConnectionHandler.TAG, "Gen 1 elbow value: $value")
            } else {
                Log.e(BluetoothConnectionHandler.TAG, "Failed to read A1 elbow value (parse error)")
                callback(null)
            }
        } else {
            Log.e(BluetoothConnectionHandler.TAG, "Failed to read A1 elbow value")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseElbowValue(result)
    }
}
