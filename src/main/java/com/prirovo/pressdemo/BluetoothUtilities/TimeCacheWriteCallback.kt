/*
 * Confirms a time cache write by reading the untethered read characteristic afterwards; a failed
 * write skips the read. The wrapped callback gets true only when the read succeeds and returns at
 * least two bytes starting with 4 and 1. Every other path reports false, with separate log
 * messages for a write failure, a bad confirmation and a failed read.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

import app.ble.BleCharacteristic

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.readCharacteristic
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.TAG

/**
 * Callback for writeTimeCache, confirming the write by reading the untethered read characteristic.
 */

internal class TimeCacheWriteCallback(
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        onTimeCacheWriteResult(success)
    }
    private fun onTimeCacheWriteResult(success: Boolean) {
        if (success) {
            readCharacteristic(BleCharacteristic.UntetheredRead) { result ->
                if (result.isSuccess) {
                    val confirmation = result.getOrNull() as ByteArray
                    // The size check comes first, so a short reply fails before any indexing; for
                    // example, a one-byte reply reports false.
                    if (confirmation.size < 2 || confirmation[0] != 4.toByte() || confirmation[1] != 1.toByte()) {
                        Log.d(TAG, "Setting untethered time cache failed: confirmation error 1")
                        callback(false)
                    } else {
                        Log.d(TAG, "Setting untethered time cache success")
                        callback(true)
                    }
                } else {
                    Log.d(TAG, "Setting untethered time cache failed: confirmation error 2")
                    callback(false)
                }
            }
        } else {
            Log.d(TAG, "Setting untethered time cache failed: write error")
            callback(false)
        }
    }
}
