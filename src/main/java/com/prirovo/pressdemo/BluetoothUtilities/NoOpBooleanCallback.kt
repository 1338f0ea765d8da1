/*
 * A Boolean callback that ignores its value and has no effect.
 */
package com.prirovo.pressdemo.BluetoothUtilities

object NoOpBooleanCallback : (Boolean) -> Unit {
    fun ignoreResult(value: Boolean) {}

    override fun invoke(value: Boolean) {
        ignoreResult(value)
    }
}
