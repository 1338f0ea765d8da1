package com.prirovo.pressdemo.BluetoothUtilities

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.writeLedId
import com.prirovo.pressdemo.DataTypes.Device

/**
 * Callback for readLEDID, checks if the LED ID read matches the device's LED ID and writes it otherwise.
 */

internal class LedIdMatchCallback(
    private val device: Device,
    private val callback: (Boolean) -> Unit
) : (Int?) -> Unit {
    override fun invoke(ledIdRead: Int?) {
        onLedIdResult(ledIdRead)
    }
    /**
     * A null read counts as a mismatch, so the device's LED ID is written whenever it cannot be
     * confirmed.
     */
    private fun onLedIdResult(ledIdRead: Int?) {
        val ledId = device.led_id
        if (ledIdRead == null || ledId != ledIdRead) {
            writeLedId(device.led_id, callback)
        } else {
            // Matching IDs skip the write and report success.
            callback(true)
        }
    }
}
