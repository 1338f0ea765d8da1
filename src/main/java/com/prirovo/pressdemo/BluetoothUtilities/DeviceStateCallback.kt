/*
 * On a successful read, the bytes go to handleSensorPacket first and the session's state is
 * reported afterwards, so the state given is whatever the session holds after that call, or null
 * with no session. A failed read gives null.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log
import app.ble.ConnectedDevice

class DeviceStateCallback(private val callback: (ConnectedDevice.DeviceState?) -> Unit) : (Result<ByteArray>) -> Unit {
    fun parseDeviceState(result: Result<ByteArray>) {
        result.onSuccess { bytes ->
            BluetoothConnectionHandler.handleSensorPacket(bytes)
            val session = BluetoothConnectionHandler.session
            callback(session?.state)
        }.onFailure {
            Log.e(BluetoothConnectionHandler.TAG, "Failed to read device state")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseDeviceState(result)
    }
}
