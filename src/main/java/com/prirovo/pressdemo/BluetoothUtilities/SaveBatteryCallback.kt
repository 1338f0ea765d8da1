/*
 * Stores a read battery percentage, together with the current time, in the default shared
 * preferences, then asks the BLE service for an RSSI reading. A null percentage skips saving, but
 * the RSSI read still runs; apply() writes the preferences asynchronously.
 */
package com.prirovo.pressdemo.BluetoothUtilities

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler.bleService
import com.prirovo.pressdemo.CustomApplication

internal object SaveBatteryCallback: (Float?)-> Unit {
    override fun invoke(percentage: Float?){
        savePercentage(percentage)
    }

    internal fun savePercentage(percentage: Float?) {
        if (percentage != null) {
            val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
            sharedPref.edit()
                .putFloat("Device Battery Percentage", percentage)
                .putLong("Time Device Battery was taken at ",System.currentTimeMillis())
                .apply()
        }
          if (bleService != null) {
              bleService?.readRssi()
          }
    }
}
