/*
 * Builds a SensorRange from nullable bytes, with min in bytes 0-1, max in bytes 2-3 and, when
 * present, target in bytes 4-5, all big-endian unsigned 16-bit values. Null input or fewer than
 * four bytes gives null.
 */
package com.prirovo.pressdemo.BluetoothUtilities

class SensorValuesCallback(private val callback: (BluetoothConnectionHandler.SensorRange?) -> Unit) : (ByteArray?) -> Unit {
    fun parseSensorValues(value: ByteArray?) {
        if (value == null || value.size < 4) {
            callback(null)
        } else {
            val min = ((value[0].toInt() and 0xFF) * 256) + (value[1].toInt() and 0xFF)
            val max = ((value[2].toInt() and 0xFF) * 256) + (value[3].toInt() and 0xFF)
            // With four or five bytes the target is null, so a fifth byte on its own is ignored.
            if (value.size >= 6) {
                val target = ((value[4].toInt() and 0xFF) * 256) + (value[5].toInt() and 0xFF)
                callback(BluetoothConnectionHandler.SensorRange(min, max, target))
            } else {
                callback(BluetoothConnectionHandler.SensorRange(min, max, null))
            }
        }
    }

    override fun invoke(value: ByteArray?) {
        parseSensorValues(value)
    }
}
