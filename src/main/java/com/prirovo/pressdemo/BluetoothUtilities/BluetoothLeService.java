/*
 * Runs a bound Android service that owns one BluetoothGatt connection to a BLE device and turns
 * GATT events into broadcast Intents limited to this app's package. A client gets the instance
 * through LocalBinder, calls initialize() to fetch the adapter, then connect(). Connection
 * changes, service discovery, reads, writes, notifications and RSSI come back asynchronously via
 * gattCallback as actions such as ACTION_GATT_CONNECTED or ACTION_DATA_AVAILABLE. The
 * bluetoothGatt field is shared by the public methods and the callbacks: connect() replaces it,
 * close() nulls it, and while it is null a low-power scan for the saved device address may start a
 * reconnect. lastScanTime throttles these scans, and they are stopped on connect and on
 * disconnect.
 */
package com.prirovo.pressdemo.BluetoothUtilities;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.prirovo.pressdemo.AppSettings;


import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service
{
    /**
     * Log tag that getTag() returns to the anonymous callback classes.
     */
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Obtained from the system once in initialize() and reused on later calls.
     */
    private BluetoothManager bluetoothManager;

    /**
     * Null until initialize() succeeds; connect, disconnect, reads, writes and notification setup
     * return early while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The single live GATT handle. connect() replaces it after closing the previous one, the
     * connected callback reassigns it, and close() sets it to null. Null means no connection
     * attempt is outstanding, which the scan callback checks before reconnecting.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds the service found by the most recent readCustomCharacteristic() lookup, or null when
     * that lookup failed.
     */
    private BluetoothGattService bluetoothGattService;

    /**
     * Set in onBind() and cleared in onUnbind().
     */
    private boolean bound = false;
    /**
     * Limits ACTION_SERVICE_NOT_FOUND to one broadcast per connect() call; connect() clears it and
     * readCustomCharacteristic() sets it.
     */
    private boolean serviceNotFoundSent = false;

    /**
     * Binder for in-process clients; it returns the service instance itself, so callers invoke its
     * methods directly.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    /**
     * Sends the characteristic's raw bytes as EXTRA_DATA and its UUID string as EXTRA_UUID. A null
     * or empty value omits EXTRA_DATA, but the UUID is still sent.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic)
    {
        final Intent intent = new Intent(action);
        intent.setPackage(this.getPackageName());
        final byte[] data = characteristic.getValue();

        if( (data != null) && (data.length > 0) )
            intent.putExtra("EXTRA_DATA", data);
        intent.putExtra("EXTRA_UUID", characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    /**
     * Sends the bare action with no extras, used for connect, disconnect, discovery and
     * service-not-found events.
     */
    private void broadcastAction(final String action)
    {
        final Intent intent = new Intent(action);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Unlike broadcastUpdate(), EXTRA_DATA here is a String: the bytes decoded as text with the
     * default charset, a newline, then each byte as two uppercase hex digits and a space. For
     * bytes 0x48 0x69 the extra is "Hi\n48 69 ". With no data, neither EXTRA_DATA nor EXTRA_UUID
     * is added, but the broadcast is still sent.
     */
    private void broadcastDataAvailable(final String action, final BluetoothGattCharacteristic characteristic)
    {
        final Intent intent = new Intent(action);
        intent.setPackage(this.getPackageName());
        final byte[] data = characteristic.getValue();
        if( (data != null) && (data.length > 0) )
        {
            final StringBuilder hexStringBuilder = new StringBuilder(data.length);
            // Given a Byte argument, %X formats a negative byte as its unsigned value, so 0xFF
            // prints "FF" rather than a sign-extended int.
            for( byte aData : data ) hexStringBuilder.append(String.format("%02X ", aData));
            intent.putExtra("EXTRA_DATA", new String(data) + "\n" + hexStringBuilder);
            intent.putExtra("EXTRA_UUID", characteristic.getUuid().toString());
        }
        sendBroadcast(intent);
    }

    /**
     * Same extras as broadcastUpdate(), plus a boolean EXTRA_STATUS that tells receivers whether
     * the GATT write succeeded.
     */
    private void broadcastWriteResult(final String action, final BluetoothGattCharacteristic characteristic,
                                      boolean status)
    {
        Intent intent = new Intent(action);
        intent.setPackage(this.getPackageName());
        final byte[] data = characteristic.getValue();

        if( (data != null) && (data.length > 0) )
            intent.putExtra("EXTRA_DATA", data);
        intent.putExtra("EXTRA_UUID", characteristic.getUuid().toString());
        intent.putExtra("EXTRA_STATUS", status);
        sendBroadcast(intent);
    }

    // Implements callback methods for GATT events, i.e. connecting, disconnecting,
    //  discovering GATT services, and data received from the server.
    private final BluetoothGattCallback gattCallback =
        new BluetoothGattCallback()
        {
            // Only newState selects the branch; the status argument does not affect which one
            // runs.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                if( newState == BluetoothProfile.STATE_CONNECTED )
                {
                    broadcastAction("ACTION_GATT_CONNECTED");
                    Log.i(getTag(), "BLE: Connected to GATT server." + this + " on " + BluetoothLeService.this);
                    // Adopts the handle delivered by the callback, so the field points at the
                    // connected GATT for discoverServices() and later operations.
                    bluetoothGatt = gatt;

                    // Attempts to discover services after successful connection.
                    Log.i(getTag(), "BLE: Attempting to start service discovery: " +
                            bluetoothGatt.discoverServices());

                    // Once connected the scan is no longer needed. stopRescan() also resets
                    // lastScanTime, so the next connect() may scan at once.
                    stopRescan();
                }
                else if( newState == BluetoothProfile.STATE_DISCONNECTED )
                {
                    Log.i(getTag(), "Disconnected from GATT server.");
                    // Closing below nulls bluetoothGatt, which is the condition the scan callback
                    // waits for before calling connect() again.
                    broadcastAction("ACTION_GATT_DISCONNECTED");

                    //reset the gatt connection
                    if( bluetoothGatt != null ) close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                // A successful discovery fills the GATT's service list, after which the read and
                // write methods can find services by UUID. A failed status is only logged.
                if( status == BluetoothGatt.GATT_SUCCESS )
                    broadcastAction("ACTION_GATT_SERVICES_DISCOVERED");
                else
                    Log.w(getTag(), "onServicesDiscovered received: " + status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
            {
                Log.v("BLEService", "Read Remote RSSI: " + rssi + ", " + status);
                // The RSSI goes out as an int EXTRA_DATA on ACTION_RSSI_UPDATE; a failed read
                // produces no broadcast.
                if( status == BluetoothGatt.GATT_SUCCESS )
                {
                    Intent intent = new Intent("ACTION_RSSI_UPDATE");
                    intent.setPackage(BluetoothLeService.this.getPackageName());
                    intent.putExtra("EXTRA_DATA", rssi);
                    sendBroadcast(intent);
                }
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status)
            {
                // A successful read yields two broadcasts of the same value: ACTION_DATA_AVAILABLE
                // carries the text-and-hex string and ACTION_DATA_READ carries raw bytes. A failed
                // read is only logged, so no broadcast answers that request.
                if( status == BluetoothGatt.GATT_SUCCESS )
                {
                    broadcastDataAvailable("ACTION_DATA_AVAILABLE", characteristic);
                    broadcastUpdate("ACTION_DATA_READ", characteristic);
                    Log.v("Characteristic READ", characteristic.toString());

                }
                else
                    Log.e("FM", "\u2663 BLE: read characteristic failed!");
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status)
            {
                // Both outcomes broadcast ACTION_DATA_WRITE; receivers tell them apart by
                // EXTRA_STATUS.
                if( status == BluetoothGatt.GATT_SUCCESS )
                {
                    broadcastWriteResult("ACTION_DATA_WRITE", characteristic, true);
                    Log.d("Characteristic WRITE", characteristic.toString());
                }
                else
                {
                    broadcastWriteResult("ACTION_DATA_WRITE", characteristic, false);
                    Log.e("FM", "\u2663 BLE: write characteristic failed!");
                }
            }

            // Follows the read path but sends ACTION_DATA_NOTIFY for the raw-byte broadcast, so
            // receivers can tell pushed values from requested ones.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
            {
                broadcastDataAvailable("ACTION_DATA_AVAILABLE", characteristic);
                broadcastUpdate("ACTION_DATA_NOTIFY", characteristic);
                Log.v("Characteristic CHANGED", characteristic.toString());
            }

        };

    /**
     * Looks up a public no-argument method named refresh on the GATT object by reflection and
     * invokes it, returning its Boolean result. Any exception, including NoSuchMethodException
     * when the method is absent, is logged and yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        try
        {
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if(refreshMethod != null)
            {
                return ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Returns the same LocalBinder to every client.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Unbinding closes the GATT handle, so the connection does not outlive the binding.
        close();
        bound = false;
        return super.onUnbind(intent);
    }

    /**
     * Created during instance initialization, so it exists before onBind() can return it.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize()
    {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if( bluetoothManager == null )
        {
            // Fetched only when not yet cached.
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if( bluetoothManager == null )
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is read again on every call, even when the manager was cached.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if( bluetoothAdapter == null )
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * False before initialize() has stored an adapter, and also when Bluetooth is switched off.
     */
    public boolean isBluetoothEnabled()
    {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address, boolean skipRescan)
    {
        // Reset first, so a failed service lookup on this new connection can broadcast
        // ACTION_SERVICE_NOT_FOUND again.
        serviceNotFoundSent = false;
        if( bluetoothAdapter == null || address == null )
        {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // A malformed address string makes getRemoteDevice throw IllegalArgumentException, which
        // this method does not catch.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if( device == null )
        {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }

        Log.v(TAG, "Cached device type is " + device.getType() + ", bonded: " + device.getBondState());
        // A scan may start before connectGatt(). A result from that scan calls connect() again
        // only after the GATT handle created here has been closed.
        rescanDevice(device.getAddress(), skipRescan);

        // Closes any previous handle, so the field only ever refers to the newest connection
        // attempt.
        if( bluetoothGatt != null )
        {
            bluetoothGatt.close();
        }

        // autoConnect false requests a direct connection. The handle is stored at once, so
        // disconnect() and close() can act on the pending attempt before the connected callback
        // arrives.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Refreshing device cache, to overcome BT bug...");
        // The refresh result is only logged; connect() returns true whatever it is.
        Log.d(TAG, "Trying to create a new connection. Refresh success: " + refreshDeviceCache(bluetoothGatt));

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect()
    {
        if( bluetoothAdapter == null || bluetoothGatt == null )
        {
            Log.w(TAG, "disconnect(): BluetoothAdapter not initialized");
            return;
        }

        // Leaves the handle open. It is closed, and the field nulled, when STATE_DISCONNECTED
        // reaches the callback.
        bluetoothGatt.disconnect();
        // Also clears lastScanTime, so the next connect() is not held back by an earlier scan.
        stopRescan();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close()
    {
        // Once the field is null, further calls do nothing.
        if( bluetoothGatt == null )
        {
            return;
        }

        // Nulling after close marks that no connection attempt exists, which lets the scan
        // callback reconnect.
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices()
    {
        // Returns null, not an empty list, when no GATT handle exists.
        if( bluetoothGatt == null ) return null;
        return bluetoothGatt.getServices();
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled)
    {
        if( bluetoothAdapter == null || bluetoothGatt == null )
        {
            Log.w(TAG, "setCharacteristicNotification(): BluetoothAdapter not initialized");
            return false;
        }

        // Local registration must succeed before the remote Client Characteristic Configuration
        // descriptor is written. The device sends notifications only after that descriptor write.
        if( bluetoothGatt.setCharacteristicNotification(characteristic, enabled) )
        {
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if( descriptor == null )
            {
                Log.e(TAG, "setCharacteristicNotification(): Client configuration descriptor not found");
                return false;
            }
            // Uses only the notification values; this method never enables indications.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            Log.v(TAG, "setCharacteristicNotification(): Writing to descriptor to setup notification");
            // True only means the descriptor write was started.
            return bluetoothGatt.writeDescriptor(descriptor);
        }
        else Log.e(TAG, "setCharacteristicNotification(): Cannot receive notification locally");

        return false;
    }

    /**
     * Sets a characteristic for write.
     *
     * @param serviceUuid        Service UUID of the service containing the characteristic.
     * @param characteristicUuid Characteristic UUID to be written to.
     * @param data               Data to be written to the characteristic.
     */
    public boolean writeCustomCharacteristic(String serviceUuid,
                                             String characteristicUuid,
                                             byte[] data)
    {
        if( bluetoothAdapter == null || bluetoothGatt == null )
        {
            Log.w(TAG, "wcwr(): Failed, BluetoothAdapter or BluetoothGatt not initialized");
            return false;
        }

        // UUID.fromString throws IllegalArgumentException on a malformed string, and the exception
        // reaches the caller. Until discovery has filled the service list, this lookup returns
        // null.
        BluetoothGattService BLEService = bluetoothGatt.getService(UUID.fromString(serviceUuid));
        if( BLEService == null )
        {
            Log.w(TAG, "wcwr(): Failed, Custom BLE Service not found");
            return false;
        }
        BluetoothGattCharacteristic characteristic = BLEService.getCharacteristic(UUID.fromString(characteristicUuid));
        if( characteristic == null )
        {
            Log.w(TAG, "wcwr(): Failed, characteristic " + characteristicUuid + " not found");
            return false;
        }
        // The value is stored on the characteristic object, and onCharacteristicWrite later reads
        // it back for the ACTION_DATA_WRITE broadcast.
        characteristic.setValue(data);

        if( bluetoothGatt != null )
        {
            // False means the write was not started. When it is true, the outcome arrives later as
            // ACTION_DATA_WRITE.
            if( !bluetoothGatt.writeCharacteristic(characteristic) )
            {
                Log.w(TAG, "wcwr(): Failed to write " + BluetoothConnectionHandler.INSTANCE.formatBytes(data) + " to characteristic " + characteristicUuid);
                return false;
            }
        }
        else
        {
            Log.w(TAG, "wcwr(): Failed, mBluetoothGatt is null");
            return false;
        }

        return true;
    }

    /**
     * Starts an asynchronous read whose value comes back through onCharacteristicRead as
     * ACTION_DATA_AVAILABLE and ACTION_DATA_READ. Returns true only when the read request was
     * accepted.
     */
    public boolean readCustomCharacteristic(String serviceUuid, String characteristicUuid)
    {
        if( bluetoothAdapter == null )
        {
            Log.e(TAG, "rcc(): BluetoothAdapter not initialized");
            return false;
        }

        if( bluetoothGatt == null )
        {
            Log.e(TAG, "rcc(): GATT server is null");
            return false;
        }

        // Also kept in bluetoothGattService. Before discovery has finished, this returns null and
        // takes the not-found branch.
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString(serviceUuid));
        if( bluetoothGattService == null )
        {
            Log.e(TAG, "rcc(): Custom BLE Service not found");
            // Callers may call this repeatedly, and the flag keeps that from sending one
            // ACTION_SERVICE_NOT_FOUND per call.
            if( !serviceNotFoundSent )
            {
                broadcastAction("ACTION_SERVICE_NOT_FOUND");
                serviceNotFoundSent = true;
            }
            return false;
        }

        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(characteristicUuid));
        if( characteristic == null )
        {
            Log.e(TAG, "rcc(): failed to get characteristic (s=" + serviceUuid + ", c=" + characteristicUuid + ")");
            return false;
        }

        if( bluetoothGatt == null )
        {
            Log.e(TAG, "rcc(): GATT server is now null");
            return false;
        }

        // NOTE: read operation is initiated inside of this call
        if( bluetoothGatt.readCharacteristic(characteristic) )
        {
            Log.v("FM", "     \u2665 BLE: readCustomCharacteristic()");
        }
        else
        {
            Log.w(TAG, "rcc(): failed to read characteristic (s=" + serviceUuid + ", c=" + characteristicUuid + ")");
            return false;
        }

        return true;
    }

    /**
     * The result arrives as ACTION_RSSI_UPDATE. Only the GATT handle is checked here, not the
     * adapter.
     */
    public boolean readRssi()
    {
        if( bluetoothGatt == null )
        {
            Log.e(TAG, "rcc(): GATT server is null");
            return false;
        }
        return bluetoothGatt.readRemoteRssi();
    }

    /**
     * Static accessor so the anonymous callback classes log under the service's tag.
     */
    static String getTag() { return TAG; }

    /**
     * Time of the last scan start in epoch milliseconds, or -1 when none counts; stopRescan()
     * resets it to -1.
     */
    long lastScanTime = -1;

    // Starts a filtered scan for the device, at most once every 10 minutes
    void rescanDevice(String smartlidAddress, boolean skipRescan)
    {
        if( skipRescan )
            return;
        long now = System.currentTimeMillis();
        // 10 * 60 * 1000 is 600,000 ms. For example, after a scan at 1,000,000 a call at 1,300,000
        // returns because it is below 1,600,000, while a call at 1,600,000 scans again. With -1,
        // any current time passes.
        if( now < lastScanTime + 10 * 60 * 1000 )
            return;
        if( bluetoothAdapter == null )
            return;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if( scanner != null )
        {
            // Stopping the same callback first keeps at most one scan registered with it.
            scanner.stopScan(scanCallback);

            // Filtering on the address limits results to the target device.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(smartlidAddress).build();
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            // Low-power mode scans less often, so the device may take longer to show up.
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            ScanSettings scanSettings = scanSettingsBuilder.build();
            scanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanCallback);

            Log.d(TAG, "\u2663 Rescan Started");

            // Only stamped when a scanner exists, so with no scanner the next call tries again.
            lastScanTime = now;
        }
    }

    /**
     * Receives results from the scan started in rescanDevice().
     */
    ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
            Log.e(getTag(), "Rescanning existing device failed, error code: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);
            // Compares against the address saved in AppSettings, not the address passed to
            // rescanDevice().
            if( result.getDevice() != null && result.getDevice().getAddress().equals(AppSettings.getBluetoothAddress()) )
            {
                Log.d(getTag(), "Rescanned existing device, callbacktype: " + callbackType + ", attempt to connect again : " + result.getDevice().getAddress());
                // A match reconnects with skipRescan false, but the ten-minute window set just
                // before keeps rescanDevice() from starting another scan. The scan itself is
                // stopped only when the connection reaches STATE_CONNECTED. A pending GATT
                // attempt is left to complete.
                if( bluetoothGatt == null )
                    connect(result.getDevice().getAddress(), false);
            }
            else
            {
                // Non-matching results are only logged.
                Log.d(getTag(), "Scanned something else: " + result.getDevice().getAddress() + " / " + callbackType);
            }
        }
    };

    /**
     * Called when a connection is established and from disconnect().
     */
    void stopRescan()
    {
        // Reset before the adapter check, so throttling is cleared even when no scanner is
        // available.
        lastScanTime = -1;
        if( bluetoothAdapter == null )
            return;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if( scanner == null )
            return;
        scanner.stopScan(scanCallback);
    }
}
