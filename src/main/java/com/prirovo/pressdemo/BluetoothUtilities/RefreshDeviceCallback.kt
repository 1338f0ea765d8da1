package com.prirovo.pressdemo.BluetoothUtilities

import app.ble.UntetheredManager

/** Callback notifying the untethered manager once the device has been refreshed. */

internal object RefreshDeviceCallback : (Boolean) ->Unit{
    override fun invoke(connected: Boolean) {
        onRefreshDone(connected)
    }

    /**
     * The untethered manager is notified whatever the connected value is.
     */
    internal fun onRefreshDone(connected: Boolean) {
        UntetheredManager.INSTANCE.onBluetoothStateChanged()

    }
}
