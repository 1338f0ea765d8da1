/*
 * Parses the reply to an untethered time read, checking for at least five bytes led by marker
 * 0x03, and reports the stored time to the callback in milliseconds, or null if the reply is
 * invalid.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

import java.nio.ByteBuffer

internal class UntetheredTimeReader(private val callback: (Long?) -> Unit) {
    fun handleResponse(data: ByteArray?) {
        if (data == null || data.size < 5 || data[0] != 0x03.toByte()) {
            Log.d(BluetoothConnectionHandler.TAG, "Reading untethered time cache failed")
            callback.invoke(null)
        } else {
            // ByteBuffer reads bytes 1 to 4 big-endian, so 00 00 00 3C gives 60 seconds, which
            // becomes 60000 ms.
            val unixSeconds = ByteBuffer.wrap(data.sliceArray(1..4)).int
            val unixMillis = unixSeconds * 1000L
            Log.d(BluetoothConnectionHandler.TAG, "Reading untethered time cache success: $unixMillis")
            callback.invoke(unixMillis)
        }
    }
}
