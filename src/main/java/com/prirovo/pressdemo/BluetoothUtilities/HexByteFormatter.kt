/*
 * Formats one unsigned byte as two lowercase hex digits, padding with a zero, so 10 gives "0a" and
 * 255 gives "ff".
 */
package com.prirovo.pressdemo.BluetoothUtilities

object HexByteFormatter : (UByte) -> CharSequence {
    fun toHexString(byte: UByte): CharSequence {
        return byte.toString(16).padStart(2, '0')
    }

    override fun invoke(byte: UByte): CharSequence {
        return toHexString(byte)
    }
}
