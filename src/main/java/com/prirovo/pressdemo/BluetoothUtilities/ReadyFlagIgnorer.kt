package com.prirovo.pressdemo.BluetoothUtilities

object ReadyFlagIgnorer {
    /**
     * Discards the ready flag so callers can pass this as a no-op handler.
     */
    fun handleResult(ready: Boolean) {
        //The result is intentionally ignored
    }
}
