package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.tag

/**
 * Logs the success status of clearing the device option.
 */
internal val clearDeviceOptionCallback: (Boolean) -> Unit = { success ->
    Log.d(tag, "Clear device option success: $success")
}
