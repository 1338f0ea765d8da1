/*
 * A single shared DeviceState callback that ignores the state it receives and has no effect.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import app.ble.ConnectedDevice

object NoOpDeviceStateCallback : (ConnectedDevice.DeviceState) -> Unit {
    fun ignoreState(state: ConnectedDevice.DeviceState) {}

    override fun invoke(state: ConnectedDevice.DeviceState) {
        ignoreState(state)
    }
}
