/*
 * Passes the first byte on as an Int, or null for missing or empty input. The byte is signed, so
 * 0xFF gives -1, not 255.
 */
package com.prirovo.pressdemo.BluetoothUtilities

class SingleByteCallback(private val callback: (Int?) -> Unit) : (ByteArray?) -> Unit {
    fun parseSingleByte(value: ByteArray?) {
        if (value == null || value.isEmpty()) {
            callback(null)
        } else {
            callback(value[0].toInt())
        }
    }

    override fun invoke(value: ByteArray?) {
        parseSingleByte(value)
    }
}
