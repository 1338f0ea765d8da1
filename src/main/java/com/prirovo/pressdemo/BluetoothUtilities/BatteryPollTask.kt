package com.prirovo.pressdemo.BluetoothUtilities

import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.bleService
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.isAutoReconnectActive
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.isLoopActive
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.pollTick
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.readBatteryPercentage
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.readDeviceState
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.refreshDevice
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.session
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.setupGattServices
import com.prirovo.pressdemo.DataTypes.Device

import java.util.TimerTask

/**
 * Polling task for battery and device state.
 * @param services List of BluetoothGattService to start the loop with if it is not active.
 * @param device The connected device to monitor.
 */
class BatteryPollTask internal constructor(
    private val services: List<BluetoothGattService?>?,
    private val device: Device
) : TimerTask() {
    /**
     * Each tick runs on the main thread, where the GATT events also change the read and write
     * queues.
     */
    override fun run() {
        Handler(Looper.getMainLooper()).post { poll() }
    }

    /**
     * Each tick does at most one step, taken in this order of priority.
     */
    private fun poll() {
        pollTick++
        if (pollTick % 5 == 1) {
            readBatteryPercentage (SaveBatteryCallback)
        } else if (!isLoopActive) {
            // The notification loop is restarted until it becomes active.
            setupGattServices(services.orEmpty().filterNotNull())
        } else if (!isAutoReconnectActive && session != null && session!!.gen2) {
            // The flag is set before the read, so later ticks do not start a second refresh while
            // this one is pending.
            isAutoReconnectActive = true
            readBatteryPercentage { _ ->
                refreshDevice(device, RefreshDeviceCallback)
            }
        } else if (session?.state == null) {
            // When the session or its state is null, the device state is read to fill it in.
            readDeviceState(StateChangeCallback)
        } else if (session != null && session!!.isSessionActive) {
            if (bleService != null) {
                // RSSI is polled only while a session is active and no earlier step was taken.
                bleService?.readRssi()
            }
        }
    }
}
