/*
 * Clears two untethered pages in sequence. The result of the page 01 write arrives through invoke,
 * and only on success is page 00 cleared with a second write. The wrapped callback is called once,
 * with false if page 01 failed, or otherwise with the page 00 result.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

import app.ble.BleCharacteristic

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.TAG
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.writeCharacteristic

/**
 * Callback for clearUntethered (page 01), chaining to clear page 00.
 */

internal class ClearPage01Callback(
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        onClearPage01Result(success)
    }
    private fun onClearPage01Result(success: Boolean) {
        if (success) {
            Log.d(TAG, "Clear untethered test page 01 success")
            // The wrapped callback is deferred until this second write reports back.
            writeCharacteristic(BleCharacteristic.UntetheredRequest, byteArrayOf(0xFF.toByte(), 0x00), true) { page00Success ->
                if (page00Success) Log.d(TAG, "Clear untethered test page 00 success")
                else Log.e(TAG, "Clear untethered test page 00 failed")
                callback(page00Success)
            }
        } else {
            Log.e(TAG, "Clear untethered test page 01 failed")
            callback(false)
        }
    }
}
