package com.prirovo.pressdemo.BluetoothUtilities

import app.ble.ConnectedDevice.DeviceState

/**
 * Callback for reading the device state; the state read is not used here.
 */

internal object StateChangeCallback : (DeviceState?) -> Unit{
    override fun invoke(deviceState: DeviceState?) {
        onStateChanged(deviceState)
    }

    /**
     * The state read is ignored; only the read request itself matters.
     */
    private fun onStateChanged(state: DeviceState?) {
    }
}
