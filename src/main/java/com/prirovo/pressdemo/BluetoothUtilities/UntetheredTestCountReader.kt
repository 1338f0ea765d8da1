/*
 * Parses the reply to an untethered test count read, checking that it has at least two bytes and
 * starts with marker 0x02, then passes the count or null to the callback.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

internal class UntetheredTestCountReader(private val callback: (Int?) -> Unit) {
    fun handleResponse(data: ByteArray?) {
        if (data == null || data.size < 2 || data[0] != 0x02.toByte()) {
            Log.d(BluetoothConnectionHandler.TAG, "Read untethered test count failed: Invalid data returned")
            callback.invoke(null)
        } else {
            // Kotlin bytes are signed, so a raw 0xFF here reaches the callback as -1.
            val untetheredTestCount = data[1]
            Log.d(BluetoothConnectionHandler.TAG, "Read untethered test count success: $untetheredTestCount")
            callback.invoke(untetheredTestCount.toInt())
        }
    }
}
