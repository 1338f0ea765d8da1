/*
 * Compares a read sensor range with the wanted sensor id, boundary and, for ENS devices, raw
 * trigger, and writes the device options only when something differs. When everything matches it
 * reports true without writing; otherwise the wrapped callback receives the write result.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.SensorRange
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.writeCharacteristic
import com.prirovo.pressdemo.DataTypes.Device

import app.ble.BleCharacteristic

import kotlin.jvm.internal.Ref

/** Callback for writing Device Option only if changed. */

internal class DeviceOptionWriteCallback(
    private val sensorId: Int,
    private val boundary: Int,
    private val device: Device,
    private val ens: Ref.ObjectRef<Int?>,
    private val callback: (Boolean) -> Unit
) : (SensorRange?) -> Unit {
    override fun invoke(range: SensorRange?) {
        onReadResponse(range)
    }

    fun onReadResponse(range: SensorRange?) {
        if (range == null || range.s1Range != sensorId || range.s2Range != boundary || (device.isENS() && range.ensRawTrigger != ens.element)) {
            // Each value is split into a high and a low byte by division and remainder, e.g. 300
            // becomes 1 and 44.
            val sensorIdBytes = byteArrayOf((sensorId / 256).toByte(), (sensorId % 256).toByte())
            val boundaryBytes = byteArrayOf((boundary / 256).toByte(), (boundary % 256).toByte())
            val ensValue = ens.element
            // A null ENS value sends the shorter five-byte payload without trigger bytes, even for
            // ENS devices.
            if (ensValue != null) {
                val ensBytes = byteArrayOf((ensValue / 256).toByte(), (ensValue % 256).toByte())
                writeCharacteristic(BleCharacteristic.DeviceOptionsWrite, byteArrayOf(2, sensorIdBytes[0], sensorIdBytes[1], boundaryBytes[0], boundaryBytes[1], ensBytes[0], ensBytes[1]), callback = callback)
            } else {
                writeCharacteristic(BleCharacteristic.DeviceOptionsWrite, byteArrayOf(2, sensorIdBytes[0], sensorIdBytes[1], boundaryBytes[0], boundaryBytes[1]), callback = callback)
            }
        } else {
            callback(true)
        }
    }
}
