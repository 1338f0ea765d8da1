package com.prirovo.pressdemo.BluetoothUtilities

object ConnectionFlagIgnorer {
    /**
     * Discards the connected flag so callers can pass this as a no-op handler.
     */
    fun handleResult(connected: Boolean) {
        //The result is intentionally ignored
    }
}
