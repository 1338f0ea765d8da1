package com.prirovo.pressdemo.BluetoothUtilities

import app.ble.ConnectedDevice

/**
 * Callback forwarding a received Integer value to the ConnectedDevice.
 */

internal class IntegerForwardCallback(
    private val connectedDevice: ConnectedDevice
) : (Int?) -> Unit {
    override fun invoke(integer: Int?) {
        forwardInteger(integer)
    }
    /**
     * Null values are dropped, so the sensor value keeps its last setting.
     */
    private fun forwardInteger(integer: Int?) {
        if (integer != null) {
            connectedDevice.setSensorValue(integer)
        }
    }
}
