/*
 * Keeps the app-side view of the connected sensor: its generation flags, firmware version,
 * battery, signal strength, sensor readings and a DeviceState driven by warm-up step codes. The
 * instance initializer loads the generation flags from the stored device record or from settings,
 * plus a fallback firmware version. After that, updateWarmUpStep and updateBattery fold in new
 * readings and report whether anything changed, so callers can refresh only on a change.
 * markBreathing and markWaitingForFScore move the device into those states and notify the shared
 * connection handler.
 */
package app.ble;

import android.util.Log;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.DataTypes.Device;

import app.database.DeviceTable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConnectedDevice {
    private boolean gen2;
    private boolean ens;
    private Float firmwareVersion;
    private final Float initialFirmwareVersion;
    private DeviceState state;
    private Integer selectedValue;
    private Integer warmUpStep;
    private Float batteryLevel;
    private boolean pluggedIn;
    private boolean charging;
    private Integer rssi;
    private static final String TAG = "ConnectedDevice";

    public final Float getBatteryLevel() {
        return batteryLevel;
    }

    private Integer sensorValue;

    public final Integer getSensorValue() {
        return sensorValue;
    }

    /** The signal strength last read while a breath session runs, in dBm. */
    public final Integer getRssi() {
        return rssi;
    }

    public final void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public final Integer getSelectedValue() {
        return selectedValue;
    }

    public final DeviceState getState() {
        return state;
    }

    public final Integer getWarmUpStep() {
        return warmUpStep;
    }

    public final boolean isCharging() {
        return charging;
    }

    public final boolean getEns() {
        return ens;
    }

    public final boolean getGen2() {
        return gen2;
    }

    public final boolean isSessionActive() {
        // A session counts as active in exactly these three states; WaitingForFScore and
        // DisplayFScore do not count.
        return this.state == DeviceState.Breathing || this.state == DeviceState.Countdown || this.state == DeviceState.WaitingForTrigger;
    }

    /**
     * Prefers the version read from the device, then the one saved in settings at creation, and
     * returns -1 when neither was parsed as a number.
     */
    public final float getFirmwareVersion() {
        Float version = this.firmwareVersion;
        if (version == null) {
            version = this.initialFirmwareVersion;
            if (version == null) {
                return -1.0F;
            }
        }

        return version;
    }

    /**
     * Returns true only when any of the three values differs from what is held. The first call
     * always returns true, because batteryLevel starts as null and areEqual of null and a boxed
     * float is false.
     */
    public final boolean updateBattery(float batteryLevel, boolean pluggedIn, boolean charging) {
        if (Intrinsics.areEqual(this.batteryLevel, batteryLevel) && this.pluggedIn == pluggedIn && this.charging == charging) {
            return false;
        } else {
            this.pluggedIn = pluggedIn;
            this.charging = charging;
            this.batteryLevel = batteryLevel;
            return true;
        }
    }

    public final boolean updateWarmUpStep(int warmupStep) {
        DeviceState lastDeviceState = this.state;
        Integer previousWarmUpStep = this.warmUpStep;
        // Second-generation codes map one to one onto states. warmUpStep is reset to -1 first,
        // only codes 1 to 8 set it, and an unknown code leaves the state as it was.
        if (this.gen2) {
            this.warmUpStep = -1;
            switch (warmupStep) {
                case 0:
                    this.state = DeviceState.Off;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    this.state = DeviceState.WarmingUp;
                    this.warmUpStep = warmupStep;
                    break;
                case 9:
                    this.state = DeviceState.WarmedUp;
                    break;
                case 10:
                    this.state = DeviceState.Countdown;
                    break;
                case 11:
                    this.state = DeviceState.WaitingForTrigger;
                    break;
                case 12:
                    this.state = DeviceState.Breathing;
                    break;
                case 13:
                    this.state = DeviceState.WaitingForFScore;
                    break;
                case 14:
                    this.state = DeviceState.DisplayFScore;
                    break;
                case 15:
                    this.state = DeviceState.Cancelled;
                    break;
                case 16:
                    this.state = DeviceState.Idle;
                    break;
                default:
                    break;
            }
        } else {
            // First-generation readings are ignored during a breath or while waiting for the
            // score, so warm-up notifications cannot pull the state back out of those phases.
            if (lastDeviceState == DeviceState.WaitingForFScore || lastDeviceState == DeviceState.Breathing) {
                return false;
            }

            // Newer firmware needs one more warm-up step before the device is ready
            int warmedUpStep = (this.getFirmwareVersion() >= 9.1D ? 5 : 4);

            // With firmware 9.0, a step of 4 reaches the threshold and gives WarmedUp; with 9.1,
            // the same step stays WarmingUp with warmUpStep 4. The WarmedUp branch leaves
            // warmUpStep at its previous value.
            if (warmupStep >= warmedUpStep) {
                this.state = DeviceState.WarmedUp;
            } else {
                this.state = DeviceState.WarmingUp;
                this.warmUpStep = warmupStep;
            }
        }

        // Reports a change only when the state or the step moved, so repeated identical codes
        // return false.
        if (lastDeviceState == this.state && Intrinsics.areEqual(this.warmUpStep, previousWarmUpStep)) {
            return false;
        }
        Log.d(TAG, "State is now " + state + ", warm up state: " + warmUpStep);
        return true;
    }

    public final void setFirmwareVersion(String fwVersion) {
        // A version text that is not a number leaves firmwareVersion null, yet the raw text is
        // still saved to settings.
        this.firmwareVersion = StringsKt.toFloatOrNull(fwVersion);
        AppSettings.setFirmwareVersion(fwVersion);
    }

    public final void setSensorValue(Integer value) {
        this.sensorValue = value;
    }

    public final void setSelectedValue(Integer value) {
        this.selectedValue = value;
    }

    public final void setState(DeviceState state) {
        this.state = state;
    }

    public final void markBreathing() {
        if (this.state != DeviceState.Breathing) {
            this.state = DeviceState.Breathing;
            // Listeners are notified only on the transition into Breathing, not on repeated calls
            // while already breathing.
            BluetoothConnectionHandler.INSTANCE.notifyListenersDisconnected();
        }
    }

    public final void markWaitingForFScore() {
        if (this.state != DeviceState.WaitingForFScore) {
            this.state = DeviceState.WaitingForFScore;
            BluetoothConnectionHandler.INSTANCE.notifyListenersDisconnected();
        }
    }

    // constructor
    {
        // The instance initializer runs on every construction. With no stored device record, ens
        // stays false and gen2 falls back to the saved setting.
        Device device = new DeviceTable().getDevice(AppSettings.getDeviceId());
        if (device != null) {
            gen2 = device.isGen2();
            this.ens = device.isENS();
        } else {
            gen2 = AppSettings.isGen2();
        }

        initialFirmwareVersion = StringsKt.toFloatOrNull(AppSettings.getFirmwareVersion());
    }

    public enum DeviceState {
        Off,
        WarmingUp,
        WarmedUp,
        Countdown,
        WaitingForTrigger,
        Breathing,
        WaitingForFScore,
        DisplayFScore,
        Cancelled,
        Idle;
    }


}
