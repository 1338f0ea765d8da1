/*
 * Completes a baseline map started by BaselineReadCallback. It decodes an 8-byte record, adds
 * three values under keys 21, 23 and 24 to the shared map, changing it in place, and passes that
 * map on. A failed read, a record under 8 bytes, or one whose first 8 bytes are all zero gives
 * null and leaves the map unchanged.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.util.Log
import kotlin.math.pow

class EnsBaselineCallback(
    private val callback: (HashMap<Int, Float>?) -> Unit,
    private val baselineMap: HashMap<Int, Float>
) : (Result<ByteArray>) -> Unit {
    fun parseEnsBaseline(result: Result<ByteArray>) {
        if (result.isSuccess) {
            val bytes = result.getOrThrow()
            if (bytes.size >= 8) {
                var allZeroes = true
                for (v in 0 until 8) {
                    if ((bytes[v].toInt() and 0xFF) != 0) {
                        allZeroes = false
                        break
                    }
                }
                if (allZeroes) {
                    Log.e("BTConnectionHandler", "Read device ENS baseline not valid")
                    callback(null)
                    return
                }
                val eco2 = ((bytes[0].toInt() and 0xFF) * 256) + (bytes[1].toInt() and 0xFF)
                // Each 16-bit value v becomes 2^(v / 2048), so 0 gives 1.0, 2048 gives 2.0 and
                // 4096 gives 4.0. Bytes 2 and 3 are not read.
                val eco2Real = 2.0.pow(eco2 / 2048.0)
                baselineMap[21] = eco2Real.toFloat()
                val tvoc = ((bytes[4].toInt() and 0xFF) * 256) + (bytes[5].toInt() and 0xFF)
                val tvocReal = 2.0.pow(tvoc / 2048.0)
                baselineMap[23] = tvocReal.toFloat()
                val raw1 = ((bytes[6].toInt() and 0xFF) * 256) + (bytes[7].toInt() and 0xFF)
                val raw1Real = 2.0.pow(raw1 / 2048.0)
                baselineMap[24] = raw1Real.toFloat()
                callback(baselineMap)
            } else {
                Log.e("BTConnectionHandler", "ENS baseline read from device not valid")
                callback(null)
            }
        } else {
            Log.e("BTConnectionHandler", "Read device ENS baseline failed")
            callback(null)
        }
    }

    override fun invoke(result: Result<ByteArray>) {
        parseEnsBaseline(result)
    }
}
