/*
 * When called with a firmware version, starts notification setup through NotifySetupCallback over
 * the stored services; the version, even null, is ignored.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.bluetooth.BluetoothGattService

class GattServicesCallback(private val services: List<BluetoothGattService>) : (Float?) -> Unit {
    fun setupServices(firmwareVersion: Float?) {
        BluetoothConnectionHandler.setupNotifications(NotifySetupCallback(services))
    }

    override fun invoke(firmwareVersion: Float?) {
        setupServices(firmwareVersion)
    }
}
