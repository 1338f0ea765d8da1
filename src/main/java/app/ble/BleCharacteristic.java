/*
 * Ties each named GATT characteristic to its UUID string and to the BleService that contains it,
 * so one constant gives both the service and the characteristic to address. The mapping is fixed
 * when the enum loads and is read through the two getters.
 */
package app.ble;

public enum BleCharacteristic {
    BatteryLevel(BleService.BatteryService, "0000e001-0000-1000-8000-00805f9b34fb"),
    ManufacturerName(BleService.DeviceInformationService, "00002a29-0000-1000-8000-00805f9b34fb"),
    ModelNumber(BleService.DeviceInformationService, "00002a24-0000-1000-8000-00805f9b34fb"),
    SerialNumber(BleService.DeviceInformationService, "00002a25-0000-1000-8000-00805f9b34fb"),
    HardwareRevision(BleService.DeviceInformationService, "00002a27-0000-1000-8000-00805f9b34fb"),
    FirmwareRevision(BleService.DeviceInformationService, "00002a26-0000-1000-8000-00805f9b34fb"),
    H2Value(BleService.AireService, "6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
    CH4Value(BleService.AireService, "6e400005-b5a3-f393-e0a9-e50e24dcca9e"),
    TemperatureValue(BleService.AireService, "6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
    HumidityValue(BleService.AireService, "6e400004-b5a3-f393-e0a9-e50e24dcca9e"),
    BMEValue(BleService.AireService, "6e400006-b5a3-f393-e0a9-e50e24dcca9e"),
    BaseValue(BleService.AireService, "6e400007-b5a3-f393-e0a9-e50e24dcca9e"),
    EnsH2Value(BleService.AireService, "6e400008-b5a3-f393-e0a9-e50e24dcca9e"),
    EnsBaseValue(BleService.AireService, "6e400009-b5a3-f393-e0a9-e50e24dcca9e"),
    /**
     * SensorState, WarmupValue and the G1 and G2 entries all sit under the one
     * SensorManagementService UUID.
     */
    SensorState(BleService.SensorManagementService, "0000c001-0000-1000-8000-00805f9b34fb"),
    WarmupValue(BleService.SensorManagementService, "0000c002-0000-1000-8000-00805f9b34fb"),
    ElbowValueG1(BleService.SensorManagementService, "0000c004-0000-1000-8000-00805f9b34fb"),
    AutoOffG1(BleService.SensorManagementService, "0000c005-0000-1000-8000-00805f9b34fb"),
    SensorOnTimeG1(BleService.SensorManagementService, "0000c006-0000-1000-8000-00805f9b34fb"),
    /**
     * ElbowValueG2 reuses the UUID of WarmupValue, and SensorOnTimeG2 reuses that of SensorState,
     * so a UUID string alone does not identify a single constant of this enum.
     */
    ElbowValueG2(BleService.SensorManagementService, "0000c002-0000-1000-8000-00805f9b34fb"),
    AutoOffG2(BleService.SensorManagementService, "0000c003-0000-1000-8000-00805f9b34fb"),
    SensorOnTimeG2(BleService.SensorManagementService, "0000c001-0000-1000-8000-00805f9b34fb"),
    DeviceOptionsWrite(BleService.DeviceOptionService, "0000d001-0000-1000-8000-00805f9b34fb"),
    DeviceOptionsRead(BleService.DeviceOptionService, "0000d002-0000-1000-8000-00805f9b34fb"),
    UntetheredRequest(BleService.UntetheredService, "0000b001-0000-1000-8000-00805f9b34fb"),
    UntetheredRead(BleService.UntetheredService, "0000b002-0000-1000-8000-00805f9b34fb"),
    ;

    private final BleService service;
    private final String uuid;

    /**
     * Both values are stored as given; the UUID is kept as plain text rather than a java.util.UUID
     * and is not checked for format.
     */
    BleCharacteristic(BleService service, String uuid) {
        this.service = service;
        this.uuid = uuid;
    }

    public final BleService getService() {
        return service;
    }

    public final String getUuid() {
        return uuid;
    }
}
