package com.prirovo.pressdemo.BluetoothUtilities

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import app.dialogs.ConfirmationDialog
import androidx.fragment.app.FragmentActivity
import com.prirovo.pressdemo.BreathTest.BreathActivity
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.DataTypes.Device
import com.prirovo.pressdemo.DeviceDebugActivity
import com.prirovo.pressdemo.MainActivity

import app.ble.BleCharacteristic
import app.ble.BluetoothReadQuery
import app.ble.BluetoothWriteQuery
import app.ble.ConnectedDevice
import app.ble.ConnectedDevice.DeviceState
import app.database.DeviceTable
import app.fragments.HomeFragment

import reporting.ActivityTracker

import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.round

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object BluetoothConnectionHandler : DefaultLifecycleObserver {
    val TAG = "BTConnectionHandler"

    // region Properties

    private var batteryTimer: Timer? = null
    var bleService: BluetoothLeService? = null
    var session: ConnectedDevice? = null
    var isConnected: Boolean = false
    var isAutoConnect: Boolean = false
        private set
    var pollTick = 0
    var adapterState = Int.MIN_VALUE;
    val mutex = Mutex()

    /**
     * Serializes calls to [writeCharacteristic] and [readCharacteristic]; this queue ensures that
     * reads or writes occur only when previous reads or writes have finished.
     */
    val readQueue = mutableListOf<BluetoothReadQuery>()
    val writeQueue = mutableListOf<BluetoothWriteQuery>()
    val preReadQueue = mutableListOf<BluetoothReadQuery>()
    val preWriteQueue = mutableListOf<BluetoothWriteQuery>()

    /**
     * Observers for the ConnectedDevice state.
     */
    private var listeners = mutableListOf<WeakReference<BluetoothConnectionListener>>()

    /**
     * Manage the service connection (initialization, connection, and disconnection).
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            Log.d(TAG, "Service Connected")
            bleService = (iBinder as BluetoothLeService.LocalBinder).service
            if (bleService != null) {
                // Initialize the service.
                if (!(bleService?.initialize() ?: false)) {
                    Log.d(TAG, "Service Connection: BLE service not initialized")
                    return
                }

                // Automatically connect to the device upon successful start-up initialization.
                if (connectToDevice()) {
                    Log.d(TAG, "Service Connection: Attempted to connect device")
                } else {
                    Log.d(TAG, "Service Connection: Did not attempt to connect device")
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            Log.d(TAG, "Service Disconnected")
            bleService = null
            onDeviceDisconnected()
        }
    }

    /**
     * Handles BLE characteristic read/write operation events.
     */
    private val gattReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.v(TAG, "Gatt receiver: onReceive")
            // Cannot proceed if the intent is null.
            if (intent == null) {
                return
            }

            if (context != null) {
                intent.setPackage(context.packageName)
            }

            when (intent.action) {
                "ACTION_GATT_CONNECTED" -> {
                    Log.d(TAG, "Gatt receiver: Connected")
                    isConnected = true
                    session = ConnectedDevice()
                    // Listeners are sent onDeviceStateUpdated here, with the new session, to report the
                    // change of state.
                    notifyListenersDisconnected()
                    runPendingConnectionActions()

                    val activity = ActivityTracker.getCurrentActivity()
                    // The cast can fail if a different fragment holds this tag; that failure is
                    // ignored here but not in the disconnected branch.
                    if (activity is MainActivity && activity.supportFragmentManager.findFragmentByTag(
                            "HomeFragment"
                        ) != null
                    ) {
                        val fragment = activity.supportFragmentManager.findFragmentByTag("HomeFragment")
                        try {
                            (fragment as HomeFragment).updateDeviceProgress(
                                true
                            )
                        } catch (e: Exception) {
                        }
                    }

                    if (AppSettings.isAdmin() && activity != null && activity !is BreathActivity && activity !is DeviceDebugActivity) {
                        Toast.makeText(context, "(Admin) Device connected", Toast.LENGTH_SHORT).show()
                    }
                }
                "ACTION_GATT_DISCONNECTED" -> {
                    Log.d(TAG, "Gatt receiver: Disconnected")
                    onDeviceDisconnected()

                    val activity = ActivityTracker.getCurrentActivity()
                    if (activity is MainActivity && activity.supportFragmentManager.findFragmentByTag(
                            "HomeFragment"
                        ) != null
                    ) {
                        (activity.supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment).updateDeviceProgress(
                            false
                        )
                    } else return
                }
                "ACTION_GATT_SERVICES_DISCOVERED" -> {
                    Log.d(TAG, "Gatt receiver: Services discovered")
                    val supportedServices =
                        bleService?.supportedGattServices ?: return
                    Log.d(TAG, "Gatt receiver: Supported services = $supportedServices")
                    // Start the battery reading loop.
                    startBatteryLoop(supportedServices)
                }
                "ACTION_DATA_READ" -> {
                    val uuid =
                        intent.getStringExtra("EXTRA_UUID") ?: return
                    val data =
                        intent.getByteArrayExtra("EXTRA_DATA") ?: return
                    Log.v(TAG, "Gatt receiver: Data read from $uuid: ${data.formatBytes()}")
                    // Blocks the broadcast thread until the mutex is free, so read results are
                    // handled one at a time.
                    runBlocking {
                        processReadData(uuid, data)
                    }
                }

                "ACTION_DATA_WRITE" -> {
                    val uuid =
                        intent.getStringExtra("EXTRA_UUID") ?: return
                    val data =
                        intent.getByteArrayExtra("EXTRA_DATA") ?: return
                    val intentStatus = intent.getBooleanExtra("EXTRA_STATUS", false)
                    if (intentStatus) {
                        Log.v(TAG, "Gatt receiver: Data written to $uuid: ${data.formatBytes()}")
                    } else {
                        Log.e(TAG, "Gatt receiver: Failed writing to $uuid: ${data.formatBytes()}")
                    }
                    processDataWrite(uuid, data, intentStatus)
                }
                "ACTION_DATA_NOTIFY" -> {
                    val uuid =
                        intent.getStringExtra("EXTRA_UUID") ?: return
                    val data =
                        intent.getByteArrayExtra("EXTRA_DATA") ?: return
                    Log.v(TAG, "Gatt receiver: Data read from $uuid: ${data.formatBytes()}")
                    processDataNotify(uuid, data)
                }
                "ACTION_SERVICE_NOT_FOUND" -> {
                    Log.d(TAG, "Gatt receiver: Service not found")
                }

                "ACTION_RSSI_UPDATE" -> {
                    var rssi = intent.getIntExtra("EXTRA_DATA", -1)
                    if(rssi!= -1) {
                        session?.rssi = rssi
                        notifyListeners()
                    }
                }
                else -> {
                    Log.d(TAG, "Gatt receiver: ${intent.action}")
                }
            }
        }
    }

    /**
     * Handles Bluetooth status-related events, such as if bluetooth is turned on or off.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.v(TAG, "Status receiver: onReceive")
            // Cannot proceed if the intent is null.
            if (intent == null) {
                return
            }

            if (context != null) {
                intent.setPackage(context.packageName)
            }

            // Process the action appropriately.
            when {
                // An event that changes the Bluetooth adapter's state.
                intent.action?.contains(BluetoothAdapter.ACTION_STATE_CHANGED) == true -> {
                    adapterState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
                    )
                    when (adapterState) {
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            Log.d(TAG, "Status receiver: Turning bluetooth adapter on...")
                        }

                        BluetoothAdapter.STATE_ON -> {
                            Log.d(TAG, "Status receiver: Bluetooth adapter is on")
                            if (isAutoConnect) connectToDevice()
                        }

                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            Log.d(TAG, "Status receiver: Turning bluetooth adapter off...")
                        }

                        BluetoothAdapter.STATE_OFF -> {
                            Log.d(TAG, "Status receiver: Bluetooth adapter is off")
                            // Device is not connected. Update it to that mode.

                            onDeviceDisconnected()

                            // Turn off scanning so it can resume later.
                            bleService?.stopRescan()
                        }

                        BluetoothAdapter.ERROR -> {
                            Log.e(TAG, "Status receiver: Error")
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Override methods

    /**
     * Bind the BLE service when the process is created.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        val context = CustomApplication.getAppContext()
        if (context != null) {
            val intent = Intent(context, BluetoothLeService::class.java)
            intent.setPackage(context.packageName)
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Treats each resume as a fresh start: state is reset, receivers are registered again and a
     * reconnect is tried.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Log.d(TAG, "LifeCycle onResume")
        // The reset can throw on an emulator, and that failure is only logged.
        try {
            onDeviceDisconnected()
        } catch (e: Exception) {
            Log.d("BluetoothConnectionHandler", "onResume: Emulator error :  $e")
        }

        val context = CustomApplication.getAppContext()
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(
                    gattReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED
                )
                context.registerReceiver(
                    statusReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(
                    gattReceiver, createGattIntentFilter()
                )
                context.registerReceiver(
                    statusReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                )
            }

            if (!isConnected) {
                Log.v(TAG, "Device not connected, try to connect")
                connectToDevice() // Reconnect to the device.
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.d(TAG, "LifeCycle onPause")
        // Turns auto-connect off before the disconnect, so the disconnect event that follows does
        // not reconnect.
        disconnect()
        val context = CustomApplication.getAppContext()
        context?.unregisterReceiver(gattReceiver)
        context?.unregisterReceiver(statusReceiver)
        batteryTimer?.cancel();
        // Receivers registered in onResume are unregistered here; a pause without a matching
        // resume would throw.
        isLoopActive = false
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Unbind the BLE service.
        val context = CustomApplication.getAppContext()
        if (context != null) {
            context.unbindService(serviceConnection)
        }
        super.onDestroy(owner)
    }

    // endregion

    // region UI-related interfaces

    /**
     * When the device disconnects, clear all of its queued read/write tasks.
     */
    fun onDeviceDisconnected() {
        Log.v(TAG, "Device disconnected")
        isConnected = false
        session = null
        notifyListenersDisconnected()
        batteryTimer?.cancel();
        isLoopActive = false
        isAutoReconnectActive = false

        // Pending callbacks are told of the failure before the queues are cleared; pre-queues are
        // left as they are.
        for (item in readQueue) {
            item.callback(Result.failure(Exception("Device disconnected")))
        }
        readQueue.clear()
        for (item in writeQueue) {
            item.callback(false)
        }
        writeQueue.clear()
        // When auto-connect is on, a disconnect starts a new connect attempt at once.
        if (isAutoConnect) connectToDevice()
    }

    // endregion

    // region Connect methods
    fun startBatteryLoop(supportedServices: List<BluetoothGattService>) {
        Log.d(TAG, "Attempt to setup battery reading loop")
        val deviceFromDB = DeviceTable().getDevice(AppSettings.getDeviceId()) ?: return
        batteryTimer?.cancel()
        batteryTimer = Timer()
        // Polls the device every second from a Timer thread: battery, notification loop, device
        // refresh, state and RSSI, one step per tick.
        batteryTimer!!.scheduleAtFixedRate(com.prirovo.pressdemo.BluetoothUtilities.BatteryPollTask(supportedServices, deviceFromDB), 0, 1000) // 0 delay, 1000 ms interval
    }

    class BatteryPollTask(private val supportedServices: List<BluetoothGattService>, private val deviceFromDB: Device?) : TimerTask() {
        override fun run() {
            // Read Battery
            if (isConnected) {
                readBatteryPercentage { notifyListeners() }
            }
        }
    }

    var isLoopActive: Boolean = false
    var isAutoReconnectActive: Boolean = false

    /**
     * Attempt to connect to the device of the selected ID. If it has not been selected, aborts the operation.
     */
    fun connectToDevice(autoConnect: Boolean = false): Boolean {
        val selectedDeviceId = AppSettings.getDeviceId()
        val deviceTable = DeviceTable()
        val deviceFromDB = deviceTable.getDevice(selectedDeviceId)
        val context = CustomApplication.getAppContext()

        // From Android 12 both the scan and the connect permission are needed before connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (AppUtils.isScanPermissionMissing(context) || AppUtils.isConnectPermissionMissing(context))) {
            Log.d(TAG, " ♠ No bluetooth permission")
            return false
        } else if (deviceFromDB == null || selectedDeviceId == -1 || AppSettings.getBluetoothAddress() == "Bluetooth address not set") {
            Log.d(TAG, " ♠ No device data set")
            return false
        }

        Log.d(
            TAG,
            "Existing device, attempt to connect: $selectedDeviceId, ${AppSettings.getBluetoothAddress()}"
        )
        // Set only once a connection is tried, so later disconnects and adapter-on events
        // reconnect.
        isAutoConnect = true;
        return (bleService?.connect(AppSettings.getBluetoothAddress(), autoConnect) ?: false)
    }

    /**
     * Disconnect from the device.
     */
    fun disconnect() {
        Log.v(TAG, "Disconnect")
        isAutoConnect = false;
        bleService?.disconnect()
    }

    /**
     * Check whether Bluetooth is enabled, as reported by the BLE service.
     */
    fun isServiceConnected(): Boolean = (bleService?.isBluetoothEnabled() ?: false)

    // endregion

    // region Public methods

    /**
     * Notify all observers that necessary data changed.
     */
    fun notifyListeners() {
        // Remove all listeners that have been GC'd.
        listeners.removeIf { it.get() == null }

        // Update each listener.
        listeners.forEach { listener ->
            listener.get()?.onBatteryLevelUpdated(session);
        }
    }

    fun notifyListenersDisconnected() {
        try {
            // Remove all listeners that have been GC'd.
            listeners.removeIf { it.get() == null }

            // Update each listener.
            listeners.forEach { listener ->
                listener.get()?.onDeviceStateUpdated(session);
            }
        }catch (e:Exception){
            Log.d(TAG,"Failed to remove ConnectedDeviceListeners")
        }
    }

    /**
     * Replaces any listener of the same class with [newListener].
     */
    fun addListener(newListener: BluetoothConnectionListener) {
        Log.v(TAG,"AddListener")
        // Iterates over a copy so entries can be removed during the loop; only one listener of
        // each class is kept.
        listeners.toList().forEach { listener ->
            if (listener.get() != null) {
                val testListener = listener.get()!!;
                if (testListener::class == newListener::class) {
                    Log.d(TAG, "Remove duplicated listener class: ${newListener::class}")
                    listeners.remove(listener)
                }
            }
        }
        listeners.add(WeakReference(newListener))
        Log.d(TAG,"Added ConnectedDeviceListener, count: ${listeners.size}")
    }

    fun removeListener(listener: BluetoothConnectionListener) {
        Log.v(TAG, "Remove Listener")
        try {
            listeners.removeIf { it.get() != null && it.get() == listener }
        } catch (e: Exception) {
            Log.d(TAG, "Failed to remove ConnectedDeviceListeners")
        }
        Log.d(TAG, "Removed ConnectedDeviceListener, count: ${listeners.size}")
    }

    interface BluetoothConnectionListener {
        /** The device connected, disconnected or changed state. */
        fun onDeviceStateUpdated(device: ConnectedDevice?)

        /** A new battery or signal reading. */
        fun onBatteryLevelUpdated(device: ConnectedDevice?)
    }

    data class SensorRange(
        val s1Range: Int, val s2Range: Int, val ensRawTrigger: Int?
    )

    // endregion

    // region GATT operations

    // Read and write characteristic methods.

    /**
     * Send a BLE GATT characteristic write operation. Note that the device must be connected.
     */
    fun writeCharacteristic(
        characteristic: BleCharacteristic,
        value: ByteArray,
        addToReadQueue: Boolean = true,
        callback: (Boolean) -> Unit
    ) {
        val bluetoothService = bleService ?: return run {
            Log.e(TAG, "BLE service unavailable")
            callback(false)
        }

        val pendingCommand = BluetoothWriteQuery(
            characteristic, value, addToReadQueue, callback
        )

        /**
         * An accepted write waits in the write queue until ACTION_DATA_WRITE matches it by UUID
         * and exact bytes; a rejected write while connected waits in the pre-write queue.
         */
        if (bluetoothService.writeCustomCharacteristic(
                characteristic.service.uuid,
                characteristic.uuid,
                value
            )
        ) {
            writeQueue += pendingCommand
            Log.v(
                TAG,
                "Success pre-write to: ${characteristic}, added to write queue. Queue length: ${writeQueue.size}"
            )
        } else if (isConnected) {
            preWriteQueue += pendingCommand
            Log.e(
                TAG,
                "Unsuccessful pre-write to: ${characteristic}, added to pre-write queue. Queue length: ${preWriteQueue.size}"
            )
        } else {
            Log.e(TAG, "Write failed: Device not connected")
            callback(false)
        }
    }

    /**
     * Send a BLE GATT characteristic read operation.
     */
    fun readCharacteristic(
        characteristic: BleCharacteristic,
        nextQueueOnSuccess: Boolean = true,
        canBePreQueued: Boolean = true,
        avoidFailureIfPreQueued: Boolean = true,
        callback: (Result<ByteArray>) -> Unit
    ) {
        val bluetoothService = bleService ?: return run {
            Log.e(TAG, "BLE service unavailable")
            callback(Result.failure(Exception("BLE service unavailable")))
        }

        val pendingCommand = BluetoothReadQuery(
            characteristic, nextQueueOnSuccess, callback
        )

        // A read the service accepts waits in the read queue until ACTION_DATA_READ arrives; one
        // it rejects while connected waits in the pre-read queue, to be sent once an earlier read
        // or write finishes.
        if (bluetoothService.readCustomCharacteristic(
                characteristic.service.uuid, characteristic.uuid
            )
        ) {
            readQueue += pendingCommand
            Log.v(
                TAG,
                "Initiated read to ${characteristic}, added to read queue. Queue length: ${readQueue.size}"
            )
        } else if (isConnected) {
            // A read that may not be pre-queued still joins the pre-read queue when failure is
            // avoided and nothing for the same characteristic is queued yet, so repeated battery
            // polls never pile up more than one entry.
            if (!canBePreQueued && (!avoidFailureIfPreQueued || preReadQueue.any { it.characteristic == characteristic })) {
                Log.e(TAG, "Read failed, not adding to queue.")
                callback(Result.failure(Exception("Failed to read (not adding to queue)")))
                return
            }
            preReadQueue += pendingCommand
            Log.e(
                TAG,
                "Failed to initiate read to: ${characteristic}, added to pre-read queue. Queue length: ${preReadQueue.size}"
            )
        } else {
            Log.e(TAG, "Read failed: Device not connected")
            callback(Result.failure(Exception("Device not connected")))
        }
    }

    /**
     * Send the first query of the pre-read queue. Returns false if the queue is empty.
     */
    fun runNextPreRead(): Boolean {
        // Removed before sending, so a failed send reports failure once and is not retried.
        val query = preReadQueue.firstOrNull() ?: return false
        preReadQueue.remove(query)
        Log.v(TAG, "Removing 1 query from pre-read queue: ${query.characteristic}. Queue length: ${preReadQueue.size}")
        val bluetoothService = bleService
        if (bluetoothService == null) {
            Log.e(TAG, "BLE service unavailable")
            query.callback(Result.failure(Exception("BLE service unavailable")))
        } else if (bluetoothService.readCustomCharacteristic(
                query.characteristic.service.uuid, query.characteristic.uuid
            )
        ) {
            // Requeued with the default nextQueueOnSuccess, whatever the original query asked for.
            readQueue.add(BluetoothReadQuery(query.characteristic, true, query.callback))
            Log.v(TAG, "Success read to ${query.characteristic}, added to read queue. Queue length: ${readQueue.size}")
        } else {
            Log.e(TAG, "Unsuccessful read to: ${query.characteristic}")
            query.callback(Result.failure(Exception("Unsuccessful read to: ${query.characteristic}")))
        }
        return true
    }

    /**
     * Send the first query of the pre-write queue. Returns false if the queue is empty.
     */
    fun runNextPreWrite(): Boolean {
        val query = preWriteQueue.firstOrNull() ?: return false
        preWriteQueue.remove(query)
        val bluetoothService = bleService
        if (bluetoothService == null) {
            Log.e(TAG, "BLE service unavailable")
            query.callback(false)
        } else if (bluetoothService.writeCustomCharacteristic(
                query.characteristic.service.uuid, query.characteristic.uuid, query.data
            )
        ) {
            // Requeued with the default addToReadQueue, whatever the original query asked for.
            writeQueue.add(BluetoothWriteQuery(query.characteristic, query.data, true, query.callback))
            Log.v(
                TAG,
                "Success pre-write to: ${query.characteristic}, added to write queue. Queue length: ${writeQueue.size}"
            )
        } else {
            Log.e(TAG, "Unsuccessful write to: ${query.characteristic}")
            query.callback(false)
        }
        return true
    }

    /**
     * Process the data read from a BLE characteristic.
     */
    internal suspend fun processReadData(uuid: String, data: ByteArray) {
        Log.v(TAG, "Processing data read: $uuid: ${data.formatBytes()}")
        mutex.withLock {
            // Every pending read for this UUID gets the same data, so duplicate reads of one
            // characteristic are answered together.
            val commands = readQueue.filter { it.characteristic.uuid == uuid }
            readQueue.removeAll(commands)
            commands.forEach { command -> command.callback(Result.success(data)) }
            Log.v(TAG, "Removing ${commands.size} queries from read queue: $uuid")

            // A pending pre-read is sent before a pre-write; if any answered query had
            // nextQueueOnSuccess false, nothing more is sent from here. An empty match also counts
            // as all and so still dequeues.
            if (commands.all { it.nextQueueOnSuccess }) {
                if (!runNextPreRead()) {
                    runNextPreWrite()
                }
            }
        }
    }

    /**
     * Process the data notified by a BLE characteristic.
     */
    private fun processDataNotify(uuid: String, data: ByteArray) {
        Log.v(TAG, "Processing data notify: $uuid: ${data.formatBytes()}")
        when (uuid) {
            BleCharacteristic.ElbowValueG2.uuid -> handleSensorPacket(
                data
            )
        }
    }

    /**
     * Process the data written to a BLE characteristic.
     */
    private fun processDataWrite(uuid: String, data: ByteArray, status: Boolean) {
        Log.v(TAG, "Processing data write: $uuid: ${data.formatBytes()} $status")
        // Matches on both the UUID and the exact bytes, so two writes of the same bytes to one
        // characteristic are answered by one event.
        val commands = writeQueue.filter { uuid == it.characteristic.uuid && data.contentEquals(
                it.data
            ) }
        writeQueue.removeAll(commands)
        commands.forEach { command -> command.callback(status) }
        // Writes sent with addToReadQueue false hold back the next queued step when they succeed,
        // as in writeThenRead, where the callback itself issues the read; a failed write always
        // lets the queues move on.
        val canDequeue = commands.all { it.nextQueueOnSuccess || !status }

        if (canDequeue) {
            Log.v(TAG, "Removing ${commands.size} queries from write queue: $uuid")
            // After a write, pending pre-writes are sent before pre-reads, the reverse of the
            // order used after a read.
            if (!runNextPreWrite()) {
                runNextPreRead()
            }
        }
    }

    /**
     * Parses raw BLE sensor data based on the given [elbowId].
     */
    internal fun parseSensorValues(elbowId: Int, isGen2Device: Boolean, data: ByteArray): Map<Int, Float>? {
        return if (isGen2Device) {
            // Process Gen 2 device values
            when (elbowId) {
                1 -> { // Elbow ID 1
                    if (data.size >= 3) {
                        // Gen 2 elbow packets carry a state byte first, so the value is read from
                        // bytes 1 and 2; the same packet also updates the session state.
                        val firstValue = data[1].toUByte().toInt() shl 8 or data[2].toUByte().toInt()
                        handleSensorPacket(data);
                        return mapOf(1 to firstValue.toFloat())
                    }
                }
                6, 7, 8, 10 -> { // Elbow IDs 6, 7, 8, 10
                    if (data.size >= 16) {
                        // Each four-byte slice is read as a big-endian float, which is the
                        // ByteBuffer default byte order.
                        val ch4Raw = ByteBuffer.wrap(data.sliceArray(0..3)).float
                        val h2Raw = ByteBuffer.wrap(data.sliceArray(4..7)).float
                        val voc = ByteBuffer.wrap(data.sliceArray(8..11)).float
                        val co2 = ByteBuffer.wrap(data.sliceArray(12..15)).float

                        return mapOf(
                            7 to ch4Raw,
                            8 to h2Raw,
                            10 to voc,
                            6 to co2
                        )
                    }
                }
                11 -> { // Elbow ID 11
                    if (data.size >= 2) {
                        val sensor11raw = (data[0].toUByte().toInt() shl 8) or data[1].toUByte().toInt()
                        return mapOf(11 to sensor11raw.toFloat())
                    }
                }
                24 -> {
                    if (data.size >= 8) {
                        // Raw values are log2-encoded with a scale of 2048
                        val h2_s1 = 2.0.pow(((data[0].toUByte().toInt() shl 8) or data[1].toUByte().toInt()) / 2048.0)
                        val h2_s2 = 2.0.pow(((data[4].toUByte().toInt() shl 8) or data[5].toUByte().toInt()) / 2048.0)
                        val h2_sensor = 2.0.pow(((data[6].toUByte().toInt() shl 8) or data[7].toUByte().toInt()) / 2048.0)

                        return mapOf(
                            21 to h2_s1.toFloat(),
                            23 to h2_s2.toFloat(),
                            24 to h2_sensor.toFloat()
                        )
                    }
                }
            }
            // Reached when the elbow ID is not handled or the packet is shorter than that ID
            // needs.
            null  // Return null if data is not valid
        } else {
            // Process Gen 1 device values
            if (data.size >= 2) {
                val rawValue = (data[0].toUByte().toInt() shl 8) or data[1].toUByte().toInt()

                when (elbowId) {
                    1 -> mapOf(1 to rawValue.toFloat()) // Elbow ID 1
                    // Scales the 16-bit raw value over 0..65535 onto -45..130, e.g. 32768 gives
                    // about 42.5.
                    2 -> mapOf(2 to ((175 * rawValue) / 65535.0f) - 45) // Temperature
                    // Scales the 16-bit raw value onto 0..100, e.g. 32768 gives about 50.0.
                    3 -> mapOf(3 to ((100 * rawValue) / 65535.0f)) // Humidity
                    4 -> mapOf(4 to rawValue.toFloat()) // CH4
                    else -> null
                }
            } else null  // Return null if data is invalid
        }
    }

    /**
     * Update the session from a sensor state packet.
     */
    internal fun handleSensorPacket(data: ByteArray) {
        session?.let { device ->
            if (device.updateWarmUpStep(data[0].toInt())) {
                notifyListenersDisconnected();

                if (device.state == DeviceState.DisplayFScore || device.state == DeviceState.Cancelled) {
                    val callback = resultCallback
                    resultCallback = null
                    callback?.invoke(device.state == DeviceState.DisplayFScore)
                }

                // Once warmed up, read their elbow value
                if (device.state == DeviceState.WarmedUp) {
                    if (device.gen2) {
                        if (data.size >= 3) {
                            val elbowValue = data[1].toUByte().toInt() * 256 + data[2].toUByte().toInt()
                            device.sensorValue = elbowValue
                            Log.d(TAG, "Gen 2 elbow value: $elbowValue")
                        }
                    } else {
                        // Gen 1 reads the elbow value separately once, and only while no value is
                        // stored.
                        if (device.sensorValue == null) readElbowValue(IntegerForwardCallback(device))
                    }
                }

                // Show the countdown dialog on the activity on top
                if (device.state == DeviceState.Countdown) {
                    val activity = ActivityTracker.getCurrentActivity()
                    if(activity!=null && activity !is BreathActivity && activity !is DeviceDebugActivity) AppUtils.showDialog(activity as FragmentActivity, ConfirmationDialog())
                }
            }
        }
    }

    /**
     * Initiate a read to the battery level.
     * @param callback Sends BLE battery level to the parameter to the callback.
     */
    fun readBattery(callback: (Float) -> Unit) {
        Log.v(TAG, "Attempt to read battery data")
        readCharacteristic(
            BleCharacteristic.BatteryLevel, canBePreQueued = false, callback = { result ->
                result.getOrNull()?.takeIf { it.isNotEmpty() }?.let { callback(it[0].toUByte().toFloat()) }
            }
        )
    }

    /**
     * Initiate a read of the battery level, as a fraction of 1 (null on failure).
     */
    fun readBatteryPercentage(callback: (Float?) -> Unit) {
        readCharacteristic(BleCharacteristic.BatteryLevel, canBePreQueued = false, callback = { BatteryLevelCallback(callback)(it) })
    }

    /**
     * Read the raw datapoint from the specified [elbowId], and return it to [callback].
     */
    fun readSensorValues(
        elbowId: Int, isGen2Device: Boolean, callback: (Map<Int, Float>?) -> Unit
    ) {
        val characteristic = characteristicFor(elbowId)
        // Unknown elbow IDs have no characteristic, and this throws.
        readCharacteristic(characteristic!!, canBePreQueued = false, callback = { result ->
            ReadByTypeCallback(callback, elbowId, isGen2Device)(result)
        })
    }

    /**
     * Used to decide the characteristic for the proper read operation
     */
    private fun characteristicFor(elbowId: Int): BleCharacteristic? {
        return when (elbowId) {
            24 -> BleCharacteristic.EnsH2Value
            11 -> BleCharacteristic.CH4Value
            6, 7, 8, 10 -> BleCharacteristic.BMEValue
            1 -> BleCharacteristic.H2Value
            2 -> BleCharacteristic.TemperatureValue
            3 -> BleCharacteristic.HumidityValue
            4 -> BleCharacteristic.CH4Value
            else -> null
        }
    }

    /**
     * Fetch the ELBOW value for Gen 1.
     */
    fun readElbowValue(callback: (Int?) -> Unit) {
        readCharacteristic(BleCharacteristic.ElbowValueG1, callback = { ElbowValueCallback(callback)(it) })
    }

    /**
     * Write byte [request] to [writeCharacteristic], then read [readCharacteristic] and forward the result to [callback].
     */
    fun writeThenRead(
        writeCharacteristic: BleCharacteristic,
        readCharacteristic: BleCharacteristic,
        request: Byte,
        callback: (ByteArray?) -> Unit
    ) {
        BluetoothConnectionHandler.writeCharacteristic(
            writeCharacteristic,
            byteArrayOf(request),
            false
        ) { success -> ConditionalReadCallback(readCharacteristic, callback)(success) }
    }

    /**
     * Write byte [request] to the Device Options characteristic and then read and forward the result to [callback].
     */
    fun writeDeviceOptionAndRead(
        request: Byte, callback: (ByteArray?) -> Unit
    ) {
        writeThenRead(
            BleCharacteristic.DeviceOptionsWrite, BleCharacteristic.DeviceOptionsRead, request, callback
        )
    }

    /**
     * Write byte [request] to the untethered request characteristic and then read and forward the result to [callback].
     */
    fun writeUntetheredAndRead(
        request: Byte, callback: (ByteArray?) -> Unit
    ) {
        writeThenRead(
            BleCharacteristic.UntetheredRequest, BleCharacteristic.UntetheredRead, request, callback
        )
    }

    /**
     * Write [0xFF, 1] to the untethered request characteristic.
     */
    fun clearPage01(callback: (Boolean) -> Unit) {
        writeCharacteristic(
                BleCharacteristic.UntetheredRequest,
                byteArrayOf(0xFF.toByte(), 1),
                false
        ) { success -> callback(success) }
    }

    /**
     * Clear the tests stored on the device: page 01, then page 00.
     */
    fun clearStoredTests(callback: (Boolean) -> Unit) {
        clearPage01(ClearPage01Callback(callback))
    }

    /**
     * Attempt to fetch the current device state.
     */
    fun readDeviceState(callback: (DeviceState?) -> Unit) {
        readCharacteristic(BleCharacteristic.ElbowValueG2, callback = { DeviceStateCallback(callback)(it) })
    }

    /**
     * Fetch the device firmware version number.
     */
    fun readFirmwareRevision(callback: (Float?) -> Unit) {
        readCharacteristic(BleCharacteristic.FirmwareRevision, callback = { FirmwareVersionCallback(callback)(it) })
    }

    /**
     * Attempt to read the baseline calibration values.
     */
    fun readBaseline(isENS: Boolean, callback: (HashMap<Int, Float>?) -> Unit) {
        readCharacteristic(BleCharacteristic.BaseValue, callback = { BaselineReadCallback(callback, isENS)(it) })
    }

    fun readLedId(callback: (Int?) -> Unit) {
        writeDeviceOptionAndRead(19.toByte()) { SingleByteCallback(callback)(it) }
    }

    /**
     * Write the LED ID; null writes the one of the stored device.
     */
    fun writeLedId(ledId: Int?, callback: (Boolean) -> Unit) {
        val id = ledId ?: DeviceTable().getDevice(AppSettings.getDeviceId())?.led_id ?: return callback(false)
        writeDeviceOption(id, callback)
    }

    /**
     * Checks the LED ID on the device is a match.
     */
    fun checkLedIdMatch(device: Device? = null, callback: (Boolean) -> Unit) {
        val firmwareStr = AppSettings.getFirmwareVersion()
        // Firmware below 3.3 or not yet set skips the device read and reports no match; a version
        // string that is not a number throws here.
        if (firmwareStr == "not set" || firmwareStr == "Device firmware not set" || firmwareStr.toDouble() < 3.3) {
            callback(false)
            return
        }

        val deviceFromDB = device ?: DeviceTable().getDevice(AppSettings.getDeviceId())
        if (deviceFromDB == null) {
            callback(false)
            return
        }

        readLedId { ledId -> callback(ledId == deviceFromDB.led_id) }
    }

    /**
     * Compute the s1/s2 sensor ranges and the ENS trigger, then read the sensor range from the device.
     */
    fun writeZeroGasOffsets(device: Device? = null, callback: (Boolean) -> Unit) {
        val deviceFromDB = device ?: DeviceTable().getDevice(AppSettings.getDeviceId())
        deviceFromDB ?: return callback(false)
        val expected = expectedSensorRange(deviceFromDB)
        readSensorRange { range ->
            callback(range != null && range.s1Range == expected.s1Range && range.s2Range == expected.s2Range && range.ensRawTrigger == expected.ensRawTrigger)
        }
    }

    /**
     * Write the sensor range the device's calibration calls for, when the device holds another;
     * [ensRawTrigger] replaces the computed ENS trigger.
     */
    fun writeSensorRange(ensRawTrigger: Int?, callback: (Boolean) -> Unit) {
        val deviceFromDB = DeviceTable().getDevice(AppSettings.getDeviceId()) ?: return callback(false)
        writeSensorRange(deviceFromDB, ensRawTrigger, callback)
    }

    private fun writeSensorRange(device: Device, ensRawTrigger: Int?, callback: (Boolean) -> Unit) {
        val expected = expectedSensorRange(device)
        val ens = kotlin.jvm.internal.Ref.ObjectRef<Int?>()
        ens.element = ensRawTrigger ?: expected.ensRawTrigger
        readSensorRange(DeviceOptionWriteCallback(expected.s1Range, expected.s2Range, device, ens, callback))
    }

    /**
     * Check the device's LED ID and sensor range against the stored calibration and write what
     * differs.
     */
    fun refreshDevice(device: Device, callback: (Boolean) -> Unit) {
        readLedId(LedIdMatchCallback(device) { ledIdOk ->
            writeSensorRange(device, null) { rangeOk -> callback(ledIdOk && rangeOk) }
        })
    }

    /**
     * The s1/s2 sensor ranges and the ENS trigger that the device's calibration calls for.
     */
    private fun expectedSensorRange(deviceFromDB: Device): SensorRange {
        // For ENS devices the expected s1 range is zero.
        val s1Range = if (deviceFromDB.isENS) 0 else (abs(deviceFromDB.s1_h2_50 - deviceFromDB.s1_zero_gas)).toInt()
        val s2Range = (deviceFromDB.s2_h2_50 - deviceFromDB.s2_zero_gas).toInt()

        var ensRawTrigger: Int? = null
        if (deviceFromDB.isENS) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
            // -1 means no stored value, so there is no trigger and the device must report none.
            val lfab = sharedPreferences.getFloat("H2 A2.1 lfab_s1", -1f)
            if (lfab != -1f) {
                val slope = sharedPreferences.getFloat("H2 A2.1 trigger s1", 0.1f)
                val a20 = ((lfab - deviceFromDB.s1_h2_50) * slope).toInt()

                // Same log2 encoding with a scale of 2048 as the ENS H2 readings
                ensRawTrigger = round(log2(a20.toDouble()) * 2048).toInt()
            }
        }
        return SensorRange(s1Range, s2Range, ensRawTrigger)
    }

    /**
     * Write 0xFF to the Device Options characteristic.
     */
    fun clearDeviceOption() {
        writeCharacteristic(
            BleCharacteristic.DeviceOptionsWrite,
            byteArrayOf(0xFF.toByte()),
            false,
            clearDeviceOptionCallback
        )
    }

    /**
     * Write option [value] to the Device Options characteristic.
     */
    fun writeDeviceOption(value: Int, callback: (Boolean) -> Unit) {
        writeCharacteristic(
            BleCharacteristic.DeviceOptionsWrite, byteArrayOf(3, value.toByte()), callback = callback
        )
    }

    /**
     * Write the untethered sensor boundary (two 16-bit values).
     */
    fun writeSensorBoundary(pair: Pair<Int, Int>?, callback: (Boolean) -> Unit) {
        if (pair == null) {
            callback(false)
            return
        }
        // Packs two 16-bit values as high byte then low byte after a leading 4, e.g. first = 300
        // gives b2 = 1, b1 = 44, so the payload is [4, 1, 44, hi, lo]; values above 65535 lose
        // their upper bits to the % 256.
        val b1 = (pair.first % 256).toByte()
        val b2 = ((pair.first / 256) % 256).toByte()
        val b3 = (pair.second % 256).toByte()
        val b4 = ((pair.second / 256) % 256).toByte()
        Log.d(TAG, "Setting untethered sensor boundary (4 bytes): $b2, $b1, $b4, $b3");
        BluetoothConnectionHandler.writeCharacteristic(
            BleCharacteristic.DeviceOptionsWrite, byteArrayOf(4, b2, b1, b4, b3), callback = SensorBoundaryCallback(callback)
        )
    }

    fun writeTimeCache(callback: (Boolean) -> Unit) {
        val timeSinceEpoch = System.currentTimeMillis() / 1000

        Log.d(TAG, "Setting untethered time cache : ${timeSinceEpoch}");
        // Splits seconds since the epoch into four bytes sent most significant first after the
        // leading 4; only the low 32 bits are kept, e.g. 0x12345678 is sent as [4, 0x12, 0x34,
        // 0x56, 0x78].
        val b1 = (timeSinceEpoch % 256).toInt().toByte()
        val b2 = ((timeSinceEpoch / 256) % 256).toInt().toByte()
        val b3 = ((timeSinceEpoch / 256 / 256) % 256).toInt().toByte()
        val b4 = ((timeSinceEpoch / 256 / 256 / 256) % 256).toInt().toByte()

        Log.d(TAG, "Setting untethered time cache (4 bytes): $b4, $b3, $b2, $b1");
        BluetoothConnectionHandler.writeCharacteristic(
                BleCharacteristic.UntetheredRequest, byteArrayOf(4, b4, b3, b2, b1), callback = TimeCacheWriteCallback(callback)
        )
    }

    /**
     * Read next untethered test count.
     */
    fun readUntetheredTestCount(callback: (Int?) -> Unit) {
        writeUntetheredAndRead(2) { data -> UntetheredTestCountReader(callback).handleResponse(data) }
    }

    /**
     * Read untethered tether time.
     */
    fun readUntetheredTime(callback: (Long?) -> Unit) {
        writeUntetheredAndRead(3) { data -> UntetheredTimeReader(callback).handleResponse(data) }
    }

    /**
     * Read the sensor range, and ENS-specific trigger value if applicable.
     */
    fun readSensorRange(callback: (SensorRange?) -> Unit) {
        writeDeviceOptionAndRead(18) { data -> SensorValuesCallback(callback)(data) }
    }

    /**
     * Read the sensor start/end boundaries.
     */
    fun readSensorBoundary(callback: (Pair<Int, Int>?) -> Unit) {
        writeDeviceOptionAndRead(20) { data -> SensorRangeCallback(callback)(data) }
    }

    /**
     * Write the sensor state: 0xFF on Gen 2, 4 otherwise.
     */
    fun setSensorState(callback: (Boolean) -> Unit) {
        // Gen 2 takes 0xFF and all other sessions take 4, including when there is no session.
        val warmUpCommand = if (session?.gen2 == true) 0xFF.toByte() else 4.toByte()
        writeCharacteristic(
            BleCharacteristic.SensorState, byteArrayOf(warmUpCommand), callback = callback
        )
    }

    /**
     * Request the sensor state (Gen 2 only).
     */
    fun requestSensorState(callback: (Boolean) -> Unit) {
        if (session?.gen2 == true) {
            writeCharacteristic(BleCharacteristic.SensorState, byteArrayOf(0xA0.toByte()), callback = callback)
        } else callback(false);
    }

    // region Breath session commands
    // SensorState (0xc001) takes: 0xFF (Gen 2) or 4 (Gen 1) start warm-up, 0xA0 report the state,
    // 0xA1 result seen, 0xA2 + score show the score, 0 (Gen 1) end the session.
    // SensorOnTimeG2 (0xc001 too) takes: 0xC0 + interval + count challenge breaths, 0xC1 restart
    // the challenge timer, 0xD0 + interval + count automatic warm-ups.

    /**
     * Tell a Gen 2 device that the shown result was seen, so it leaves the score display.
     */
    fun acknowledgeResult(callback: (Boolean) -> Unit) {
        if (session?.gen2 == true) {
            writeCharacteristic(BleCharacteristic.SensorState, byteArrayOf(0xA1.toByte()), callback = callback)
        } else callback(false)
    }

    /**
     * Show the test's score (0 to 100) on a Gen 2 device.
     */
    fun showScore(score: Int, callback: (Boolean) -> Unit) {
        if (session?.gen2 == true) {
            val shown = score.coerceIn(0, 100)
            writeCharacteristic(BleCharacteristic.SensorState, byteArrayOf(0xA2.toByte(), shown.toByte()), callback = callback)
        } else callback(false)
    }

    /**
     * End the breath session of a Gen 1 device, which turns its sensor off.
     */
    fun endSession(callback: (Boolean) -> Unit) {
        if (session?.gen2 == false) {
            writeCharacteristic(BleCharacteristic.SensorState, byteArrayOf(0), callback = callback)
        } else callback(false)
    }

    /**
     * Have a Gen 2 device warm up by itself every [intervalMinutes] for [count] challenge breaths.
     */
    fun setChallengeInterval(intervalMinutes: Int, count: Int) {
        if (session?.gen2 == true) {
            writeCharacteristic(
                BleCharacteristic.SensorOnTimeG2,
                byteArrayOf(0xC0.toByte(), intervalMinutes.coerceIn(0, 255).toByte(), count.coerceIn(0, 255).toByte()),
                callback = {}
            )
        }
    }

    /**
     * Have a Gen 2 device warm up by itself for the next challenge breath, [intervalMinutes] from now.
     */
    fun scheduleBreaths(intervalMinutes: Int) {
        setChallengeInterval(intervalMinutes, 1)
    }

    /**
     * Restart the Gen 2 device's challenge timer from now.
     */
    fun restartChallengeTimer() {
        if (session?.gen2 == true) {
            writeCharacteristic(BleCharacteristic.SensorOnTimeG2, byteArrayOf(0xC1.toByte()), callback = {})
        }
    }

    /**
     * Have a Gen 2 device warm up by itself every [intervalMinutes], [count] times.
     */
    fun setAutoWarmupInterval(intervalMinutes: Int, count: Int) {
        if (session?.gen2 == true) {
            writeCharacteristic(
                BleCharacteristic.SensorOnTimeG2,
                byteArrayOf(0xD0.toByte(), intervalMinutes.coerceIn(0, 255).toByte(), count.coerceIn(0, 255).toByte()),
                callback = {}
            )
        }
    }

    /**
     * The device's answer to the current test: true once it shows a score, false when the test
     * is cancelled. The callback is called once.
     */
    fun setResultCallback(callback: (Boolean) -> Unit) {
        resultCallback = callback
    }

    private var resultCallback: ((Boolean) -> Unit)? = null

    private val pendingConnectionActions = mutableListOf<(Boolean) -> Unit>()

    /**
     * Run [action] now when the device is connected, else once it connects.
     */
    fun runOnConnection(action: (Boolean) -> Unit) {
        if (isConnected) action(true) else pendingConnectionActions.add(action)
    }

    private fun runPendingConnectionActions() {
        val actions = pendingConnectionActions.toList()
        pendingConnectionActions.clear()
        actions.forEach { it(true) }
    }

    // endregion

    fun clearBreathingState() {
        // Only applies to Gen 1; the state is cleared and read again from the device.
        if (session?.gen2 == false) {
            if (session?.state == DeviceState.WaitingForFScore || session?.state == DeviceState.Breathing) {
                session?.state = null
                readDeviceState {}
            }
        }
    }

    fun setup() {
        Log.v(TAG, "Setup")
        ProcessLifecycleOwner.get().lifecycle.addObserver(this);
    }

    // endregion

    // region BLE service static methods

    /**
     * Read the firmware revision for the given supported services.
     */
    fun setupGattServices(supportedServices: List<BluetoothGattService>) {
        readFirmwareRevision { version ->
            notifyListeners()
            // Then the device state is read and its notifications are set up.
            GattServicesCallback(supportedServices)(version)
        }
    }

    /**
     * Read the device state, then hand it to [callback] (which sets up the state notifications).
     */
    fun setupNotifications(callback: (DeviceState?) -> Unit) {
        readDeviceState(callback)
    }

    private fun createGattIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_GATT_CONNECTED")
        intentFilter.addAction("ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("ACTION_DATA_READ")
        intentFilter.addAction("ACTION_DATA_WRITE")
        intentFilter.addAction("ACTION_DATA_NOTIFY")
        intentFilter.addAction("ACTION_SERVICE_NOT_FOUND")
        intentFilter.addAction("ACTION_RSSI_UPDATE")
        return intentFilter
    }

    internal fun enableNotifications(
        services: List<BluetoothGattService>,
        service: UUID,
        characteristic: UUID
    ): Boolean {
        // Returns false if the service is absent, the BLE service is unbound or the notification
        // setup fails.
        services.firstOrNull { it.uuid == service }?.let { gattService ->
            val notifyCharacteristic = gattService.getCharacteristic(characteristic)
            val bluetoothService = bleService
            if (bluetoothService != null) {
                if (bluetoothService.setCharacteristicNotification(
                        notifyCharacteristic, true
                    )
                ) {
                    Log.d(TAG, "Successfully setup notification on $characteristic")
                    return true
                }
                Log.d(TAG, "Failed to setup notification on $characteristic")
            }
        }
        return false
    }

    /**
     * Convert a byte array into a readable string.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun ByteArray.formatBytes() =
        asUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }

    // endregion

    fun isQueueEmpty(): Boolean {
        Log.d(TAG, "${readQueue.isEmpty()} && ${writeQueue.isEmpty()}")
        return readQueue.isEmpty() && writeQueue.isEmpty()
    }

    /**
     * Enable auto-off (Gen 2 only).
     * Firmware 2.8+: Set SensorOnTime [0xF0, 2]
     * Older firmware: Set AutoOff [2]
     */
    @JvmOverloads
    fun enableAutoOff(callback: (Boolean) -> Unit = {}) {
        if (session?.gen2 == true) {
            // firmwareVersion must not be null on a Gen 2 session, or this throws.
            if (session?.firmwareVersion!! >= 2.8) {
                writeCharacteristic(
                    BleCharacteristic.SensorOnTimeG2, byteArrayOf(0xF0.toByte(), 0x02.toByte()),
                    callback = callback
                )
            } else {
                writeCharacteristic(
                    BleCharacteristic.AutoOffG2, byteArrayOf(2.toByte()), callback = callback
                )
            }
        } else callback(false)
    }

    fun setSensorOnTimeOrAutoOff(option: Int, sensorOnTimeH2HalfCycle: Int? = null) {
        if (session?.gen2 == true) {
            if (session?.firmwareVersion!! >= 2.8) {
                // The third byte is sent only from firmware 4.0 onward.
                val bytes = if (sensorOnTimeH2HalfCycle != null && session?.firmwareVersion!! >= 4.0) {
                    byteArrayOf(0xF0.toByte(), option.toByte(), sensorOnTimeH2HalfCycle.toByte())
                } else {
                    byteArrayOf(0xF0.toByte(), option.toByte())
                }
                BluetoothConnectionHandler.writeCharacteristic(
                    BleCharacteristic.SensorOnTimeG2, bytes, callback = {}
                )
            } else {
                BluetoothConnectionHandler.writeCharacteristic(
                    BleCharacteristic.AutoOffG2, byteArrayOf(1.toByte()), callback = {}
                )
            }
        }
    }

    fun setAutoOffG1(enabled:Boolean) {
        if (session?.gen2 == false) {
            // Gen 1 auto-off is written only from firmware 14.0.
            if ((session?.firmwareVersion ?: 0F) >= 14.0F) {
                val autoOff = (if (enabled) 1.toByte() else 0.toByte())
                BluetoothConnectionHandler.writeCharacteristic(
                        BleCharacteristic.AutoOffG1, byteArrayOf(autoOff), callback = {}
                )
            }
        }
    }

    /**
     * Write 0x90 to the sensor on time characteristic.
     */
    fun resetSensorOnTime(callback: (Boolean) -> Unit) {
        writeCharacteristic(
            BleCharacteristic.SensorOnTimeG2, byteArrayOf(0x90.toByte()), callback = callback
        )
    }

    /**
     * Write 0x91 to the sensor on time characteristic.
     */
    fun resetSensorOnTimeFlag() {
        writeCharacteristic(
            BleCharacteristic.SensorOnTimeG2, byteArrayOf(0x91.toByte()), callback = {}
        )
    }

    /**
     * Write a single byte [value] to the sensor on time characteristic.
     */
    fun writeSensorOnTime(value: Int, callback: (Boolean) -> Unit) {
        writeCharacteristic(
            BleCharacteristic.SensorOnTimeG2, byteArrayOf(value.toByte()), callback = callback
        )
    }

    /**
     * Turn off the sensor. Gen 2 only.
     */
    fun turnOffSensor() {
        if (session?.gen2 == true) {
            if (session?.firmwareVersion!! >= 2.8) {
                writeCharacteristic(
                    BleCharacteristic.SensorOnTimeG2, byteArrayOf(0xF0.toByte(), 0xFF.toByte()),
                    callback = {}
                )
            } else {
                writeCharacteristic(
                    BleCharacteristic.AutoOffG2, byteArrayOf(0.toByte()), callback = {}
                )
            }
        }
    }

    /**
     * Clear the sensor on time. Gen 2 with firmware 2.8+ only.
     */
    fun clearSensorOnTime() {
        if (session?.gen2 == true && (session?.firmwareVersion ?: 0F) >= 2.8) {
            writeCharacteristic(
                BleCharacteristic.SensorOnTimeG2, byteArrayOf(
                    0xF0.toByte(), 0x00.toByte(), 0x10.toByte()
                ), callback = {}
            )
        }
    }

    /**
     * Set the sensor on time [ms]. Gen 2 with firmware 2.8+ only.
     */
    fun setSensorOnTimeDuration(ms: Int, sensorOnTimeH2HalfCycle: Int?) {
        if (session?.gen2 == true && session?.firmwareVersion!! >= 2.8) {
            val bytes = if (sensorOnTimeH2HalfCycle != null && session?.firmwareVersion!! >= 4.0) {
                // Adding 128 sets the top bit of the third byte, e.g. a half cycle of 5 is sent as
                // 0x85; values of 128 or more wrap around when cast to a byte.
                val alt = (sensorOnTimeH2HalfCycle + 128).toByte();
                byteArrayOf(0xF0.toByte(), ms.toByte(), alt) // 0x80 added
            } else {
                byteArrayOf(0xF0.toByte(), ms.toByte(), 0x10.toByte())
            }
            writeCharacteristic(
                BleCharacteristic.SensorOnTimeG2, bytes, callback = {}
            )
        }
    }

    /**
     * Reads the sensor on time from the given device option address
     */
    fun readSensorOnTime(callback: (Float?) -> Unit) {
        val session = session
        if (session == null) {
            Log.e(TAG, "Failed to read sensor on time (no connected device)")
            callback(null)
        } else {
            val characteristic = if (session.gen2) {
                BleCharacteristic.SensorOnTimeG2
            } else {
                BleCharacteristic.SensorOnTimeG1
            }
            readCharacteristic(characteristic, callback = { result ->
                callback(result.getOrNull()?.firstOrNull()?.toUByte()?.toFloat())
            })
        }
    }

}
