/*
 * Adapts a Result read into a nullable callback: the bytes on success and null on any failure,
 * with nothing logged and no check on length.
 */
package com.prirovo.pressdemo.BluetoothUtilities

class ByteArrayResultCallback(private val callback: (ByteArray?) -> Unit) : (Result<ByteArray>) -> Unit {
    fun deliverBytes(result: Result<ByteArray>) {
        if (result.isSuccess) {
            callback(result.getOrThrow())
        } else {
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        deliverBytes(result)
    }
}
