/*
 * Boolean result callback with an empty body, so results are dropped.
 */
package com.prirovo.pressdemo.BluetoothUtilities

internal val noOpBooleanCallbackH: (Boolean) -> Unit = {}
