/*
 * Reads the given characteristic only when invoked with true, turning the result into bytes or
 * null through ByteArrayResultCallback. When invoked with false, it calls back with null at once
 * and reads nothing.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import app.ble.BleCharacteristic

class ConditionalReadCallback(
    private val characteristic: BleCharacteristic,
    private val callback: (ByteArray?) -> Unit
) : (Boolean) -> Unit {
    fun readIfEnabled(enabled: Boolean) {
        if (enabled) {
            BluetoothConnectionHandler.readCharacteristic(
                characteristic,
                true
            ) {
                ByteArrayResultCallback(callback)(it)
            }
        } else {
            callback(null)
        }
    }

    override fun invoke(enabled: Boolean) {
        readIfEnabled(enabled)
    }
}
