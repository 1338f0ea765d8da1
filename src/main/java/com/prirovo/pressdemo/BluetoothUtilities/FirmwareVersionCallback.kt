/*
 * Decodes a read as a UTF-8 string, logs it and hands it to the session's setFirmwareVersion
 * before the callback runs, so the value reported reflects that call. A failed read logs an error
 * and gives null without touching the session.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

class FirmwareVersionCallback(private val callback: (Float?) -> Unit) : (Result<ByteArray>) -> Unit {
    fun parseFirmwareVersion(result: Result<ByteArray>) {
        result.onSuccess { bytes ->
            val version = bytes.toString(Charsets.UTF_8)
            Log.d(BluetoothConnectionHandler.TAG, "FW version: $version")
            BluetoothConnectionHandler.session?.setFirmwareVersion(version)
            // Reports the session's parsed firmwareVersion rather than the raw string; null when
            // there is no session.
            callback(BluetoothConnectionHandler.session?.firmwareVersion)
        }.onFailure {
            Log.e(BluetoothConnectionHandler.TAG, "Failed to read firmware")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseFirmwareVersion(result)
    }
}
