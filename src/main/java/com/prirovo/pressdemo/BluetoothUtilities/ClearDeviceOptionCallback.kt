package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.TAG

/**
 * Logs the success status of clearing the device option.
 */
internal val clearDeviceOptionCallback: (Boolean) -> Unit = { success ->
    Log.d(TAG, "Clear device option success: $success")
}
