/*
 * Runs after a device state read. When a state was returned, it enables notifications for the
 * elbow value characteristic of the sensor management service among the given services, and stores
 * the outcome in the shared isLoopActive flag. A null state leaves the flag unchanged, so the poll
 * task will call setupGattServices again on a later tick.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.bluetooth.BluetoothGattService
import android.util.Log

import java.util.UUID

import app.ble.BleCharacteristic
import app.ble.BleService
import app.ble.ConnectedDevice.DeviceState

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.enableNotifications
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.isLoopActive
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.TAG

/**
 * Callback to set up notifications for the elbow value after the device state is successfully read,
 * recording whether the setup succeeded.
 */
internal class NotifySetupCallback(
    private val services: List<BluetoothGattService>
) : (DeviceState?) -> Unit {
    override fun invoke(deviceState: DeviceState?) {
        onNotifySetup(deviceState)
    }
    private fun onNotifySetup(state: DeviceState?) {
        if (state != null) {
            isLoopActive = enableNotifications(
                services,
                UUID.fromString(BleService.SensorManagementService.uuid),
                UUID.fromString(BleCharacteristic.ElbowValueG2.uuid)
            )
            Log.d(TAG, "Setup notify for device state success: $isLoopActive")
        }
    }
}
