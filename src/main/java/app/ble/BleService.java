/*
 * Names each GATT service in use and holds its UUID string, which BleCharacteristic refers to so
 * that every characteristic knows the service it lives under.
 */
package app.ble;

public enum BleService {
    BatteryService("0000e000-0000-1000-8000-00805f9b34fb"),
    AireService("6e400000-b5a3-f393-e0a9-e50e24dcca9e"),
    DeviceInformationService("0000180a-0000-1000-8000-00805f9b34fb"),
    SensorManagementService("0000c000-0000-1000-8000-00805f9b34fb"),
    DeviceOptionService("0000d000-0000-1000-8000-00805f9b34fb"),
    UntetheredService("0000b000-0000-1000-8000-00805f9b34fb"),
    ;

    private final String uuid;

    BleService(String uuid) {
        this.uuid = uuid;
    }

    public final String getUuid() {
        return uuid;
    }
}
