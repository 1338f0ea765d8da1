/*
 * Decodes a baseline record of at least 20 bytes into a map of floats for the caller's callback,
 * which gets null when the read failed, the record is short or it holds only default values. With
 * withEns set, the map is not delivered here: EnsBaseValue is read next, and EnsBaselineCallback
 * adds its values to the same map and delivers it.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log
import app.ble.BleCharacteristic
import java.nio.ByteBuffer

class BaselineReadCallback(
    private val callback: (HashMap<Int, Float>?) -> Unit,
    private val withEns: Boolean
) : (Result<ByteArray>) -> Unit {
    fun parseBaseline(result: Result<ByteArray>) {
        if (result.isSuccess) {
            val bytes = result.getOrThrow()
            if (bytes.size >= 20) {
                // Bytes 0-3 hold two big-endian unsigned 16-bit integers, so 0x01,0x00 gives 256;
                // bytes 4-19 hold four floats, read big-endian because ByteBuffer defaults to that
                // order.
                val h2 = ((bytes[0].toInt() and 0xFF) * 256) + (bytes[1].toInt() and 0xFF)
                val ch4 = ((bytes[2].toInt() and 0xFF) * 256) + (bytes[3].toInt() and 0xFF)
                val temp = ByteBuffer.wrap(bytes.copyOfRange(4, 8)).float
                val humi = ByteBuffer.wrap(bytes.copyOfRange(8, 12)).float
                val pres = ByteBuffer.wrap(bytes.copyOfRange(12, 16)).float
                val bme = ByteBuffer.wrap(bytes.copyOfRange(16, 20)).float
                Log.d(
                    BluetoothConnectionHandler.TAG,
                    "Read baseline: h2 = $h2, ch4 = $ch4, temp = $temp, humi = $humi, pres = $pres, bme = $bme"
                )
                // The record is refused only when h2 and ch4 are each 0, 16 or 128 and bme is
                // zero: h2 = 16, ch4 = 0, bme = 0 gives null, but h2 = 200 alone is accepted.
                if ((h2 != 128 && h2 != 0 && h2 != 16) || (ch4 != 0 && ch4 != 16 && ch4 != 128) || bme != 0f) {
                    val dataMap = HashMap<Int, Float>()
                    dataMap[1] = h2.toFloat()
                    dataMap[11] = ch4.toFloat()
                    dataMap[7] = temp
                    dataMap[8] = humi
                    dataMap[10] = pres
                    dataMap[6] = bme
                    if (withEns) {
                        BluetoothConnectionHandler.readCharacteristic(BleCharacteristic.EnsBaseValue) {
                            EnsBaselineCallback(callback, dataMap)(it)
                        }
                    } else {
                        callback(dataMap)
                    }
                } else {
                    Log.e(BluetoothConnectionHandler.TAG, "Baseline read from device not valid")
                    callback(null)
                }
            } else {
                Log.e("BTConnectionHandler", "Baseline read from device not valid")
                callback(null)
            }
        } else {
            Log.e("BTConnectionHandler", "Read device baseline failed")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseBaseline(result)
    }
}
