/*
 * Passes a received integer to the connected device as its sensor value; a null result causes no
 * update.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import app.ble.ConnectedDevice

/**
 * Callback forwarding a received Integer value to the ConnectedDevice.
 */

internal class IntegerForwardCallback(
    private val connectedDevice: ConnectedDevice
) : (Int?) -> Unit {
    override fun invoke(sensorValue: Int?) {
        forwardInteger(sensorValue)
    }
    private fun forwardInteger(sensorValue: Int?) {
        if (sensorValue != null) {
            connectedDevice.setSensorValue(sensorValue)
        }
    }
}
