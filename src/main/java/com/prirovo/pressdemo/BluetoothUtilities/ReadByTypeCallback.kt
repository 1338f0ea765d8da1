/*
 * Passes a successful read, together with the stored readType and flag, to parseSensorValues and
 * forwards the resulting map to the callback; a failed read gives null. The success log comes
 * after the callback, so it runs only if the callback returns normally.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

class ReadByTypeCallback(
    private val callback: (Map<Int, Float>?) -> Unit,
    private val readType: Int,
    private val flag: Boolean
) : (Result<ByteArray>) -> Unit {
    fun parseReadByType(result: Result<ByteArray>) {
        if (result.isSuccess) {
            val bytes = result.getOrThrow()
            callback(BluetoothConnectionHandler.parseSensorValues(readType, flag, bytes))
            Log.v(BluetoothConnectionHandler.TAG, "Read success from read type: $readType")
        } else {
            Log.e(BluetoothConnectionHandler.TAG, "Read failed from read type: $readType")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseReadByType(result)
    }
}
