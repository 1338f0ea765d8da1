/*
 * Logs whether setting the untethered sensor boundary succeeded and passes the same result,
 * unchanged, to the wrapped callback once per invocation.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.TAG

/**
 * Callback for setSensorBoundary, logs the result and calls the provided callback.
 */

internal class SensorBoundaryCallback(
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        onSensorBoundaryResult(success)
    }
    private fun onSensorBoundaryResult(success: Boolean) {
        Log.d(TAG, "Setting untethered sensor boundary success: $success")
        callback(success)
    }
}
