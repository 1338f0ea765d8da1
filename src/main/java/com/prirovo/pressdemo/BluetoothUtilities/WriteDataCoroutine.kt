package com.prirovo.pressdemo.BluetoothUtilities

/**
 * Passes data received for a characteristic on to BluetoothConnectionHandler for processing.
 *
 * @param uuid The UUID string of the characteristic the data belongs to.
 * @param data The ByteArray containing the received data.
 */
internal suspend fun writeDataCoroutine(uuid: String, data: ByteArray) {
    // Received data is handed straight on; nothing here suspends, so the call finishes before this
    // function returns.
    BluetoothConnectionHandler.processReadData(uuid, data)
}
