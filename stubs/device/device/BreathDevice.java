/*
 * STAND-IN for the breath-testing device (AIRE, and AIRE 2 = gen2), test scope only: not part of the app.
 * It plays the device's side of the app's Bluetooth LE protocol on Robolectric's Bluetooth shadows: it
 * advertises its name ("AIRE ...", as DeviceScanActivity looks for) to the LE scans the app starts,
 * accepts the app's GATT connection, exposes the services of app.ble.BleService and answers reads,
 * writes and notifications from the state it keeps: sensor power and warm-up, the AIRE 2 breath phases
 * (numbered as ConnectedDevice.updateWarmUpStep reads them), sensor readings that rise while someone
 * exhales, the baseline taken when the sensor gets ready, options, battery, clock and the tests it
 * stored while used untethered. Timed steps run on the main looper (advance it with
 * ShadowLooper.idleFor); readings follow SystemClock. An exhale's readings reach their top within half
 * a second and hold it until the exhale ends, so the peak the app reads is the same whenever it polls.
 *
 * Protocol (numbers big-endian; R read, W write, N notify). gen1 = AIRE, gen2 = AIRE 2.
 *   0000e000 battery / e001 R   gen1: u16 275..351 (empty..full); gen2: [flags, bit7 unplugged | percent],
 *                               flags bit0 set = not charging. Drains 1% per 3 min of sensor heating.
 *   0000180a info / 2a26 R      firmware revision text: gen1 "14.0", gen2 "4.0" (or the one given at install)
 *   6e400000 sensors: 0002 R H2 (sensor 1): gen1 u16; gen2 [phase, u16]. 0005 R CH4 (sensor 2) u16.
 *                     gen1: 0003 R temperature u16 (raw*175/65535-45 °C), 0004 R humidity u16 (raw*100/65535 %).
 *                     gen2: 0006 R BME: 4 floats temperature °C, humidity %, pressure hPa, gas ohm.
 *                     0007 R baseline: u16 H2, u16 CH4, 4 floats as BME; zeros until the sensor is ready.
 *   0000c000 sensor:  c002 R N state: gen1 [warm-up step 0..5, 5 = ready]; gen2 [phase, u16 elbow]:
 *                       0 off, 1..8 warming up, 9 ready, 10 countdown, 11 waiting for breath, 12 breathing,
 *                       13 waiting for score, 14 showing score, 15 cancelled, 16 idle. Elbow = baseline H2.
 *                     c001 gen1 W [4] sensor on, [0] end the session (sensor off). gen2 R u16 sensor-on
 *                       seconds; W commands, as BluetoothConnectionHandler sends them: [FF] on (from off: warm
 *                       up; after a test: ready again), [A0] report state (notify), [A1] result seen -> idle,
 *                       [A2, score] show the score, [90] reset sensor-on time, [91] skip the warm-up,
 *                       [C0, minutes, n] / [D0, minutes, n] warm up by itself every so many minutes, n times,
 *                       [C1] restart that timer, [F0, FF] sensor off (other F0 options accepted).
 *                     gen1: c004 R elbow u16, c006 R sensor-on seconds u16, c005 W auto-off (accepted).
 *                     gen2: c003 W auto-off (accepted).
 *   0000d000 options: d001 W: [2, u16 s1 range, u16 s2 range (, u16 ENS trigger)], [3, LED id],
 *                       [4, u16 low, u16 high] untethered boundary, [FF] clear range and boundary,
 *                       [12] / [13] / [14] ask for range / LED id / boundary, answered on d002 R.
 *                       Unset values read 0xFFFF; the LED id is 1 from the factory.
 *   0000b000 untethered (gen2): b001 W request, answered on b002 R as [request, ...]:
 *                       [2] -> [2, count]; [3] -> [3, u32 clock seconds]; [4, u32 seconds] set clock -> [4, 1];
 *                       [40+i] select test i -> [40+i, 1 stored | 2 none]; [80+p] part p (0..12) of the selected
 *                       test -> [80+p, i, 12 bytes]; [FF, page] erase the stored tests.
 *                       Parts: 0 u32 time (s); 1,2 H2 samples 0-5, 6-11 (u16); 3,4 CH4 samples; 5,6 temperature;
 *                       7,8 humidity; 9,10 pressure; 11,12 gas (3 floats each). Samples at -0.75 + 0.5 i s and
 *                       the others at -0.5 + j s from the start of the exhale.
 *   00001530-1212-efde-1523-785feabcd123 firmware update: Nordic's legacy DFU (see the region "Firmware update").
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

public final class BreathDevice {
    private static final UUID BATTERY = sig("0000e000"), BATTERY_LEVEL = sig("0000e001");
    private static final UUID INFO = sig("0000180a"), FIRMWARE = sig("00002a26");
    private static final UUID SENSORS = aire("6e400000"), H2 = aire("6e400002"), TEMPERATURE = aire("6e400003"),
            HUMIDITY = aire("6e400004"), CH4 = aire("6e400005"), BME = aire("6e400006"), BASE = aire("6e400007");
    private static final UUID SENSOR = sig("0000c000"), SENSOR_STATE = sig("0000c001"), STATE = sig("0000c002"),
            AUTO_OFF_G2 = sig("0000c003"), ELBOW_G1 = sig("0000c004"), AUTO_OFF_G1 = sig("0000c005"),
            ON_TIME_G1 = sig("0000c006");
    private static final UUID OPTIONS = sig("0000d000"), OPTION_WRITE = sig("0000d001"), OPTION_READ = sig("0000d002");
    private static final UUID UNTETHERED = sig("0000b000"), UT_REQUEST = sig("0000b001"), UT_READ = sig("0000b002");
    private static final UUID CCCD = sig("00002902");

    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ, W = BluetoothGattCharacteristic.PROPERTY_WRITE,
            RN = R | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    /** Breath phases as ConnectedDevice.updateWarmUpStep numbers them (warming up reports its step 1..8). */
    private static final int OFF = 0, WARMING = 1, READY = 9, COUNTDOWN = 10, TRIGGER = 11, BREATHING = 12,
            WAIT_SCORE = 13, SCORE = 14, CANCELLED = 15, IDLE = 16;
    private static final long STEP_MS = 2000, EXHALE_MS = 4000, CONNECT_MS = 200, ADVERTISE_MS = 1000;
    private static final int RSSI = -58, UNSET = 0xFFFF, H2_REST = 180, CH4_REST = 200;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice remote;
    private final boolean gen2;
    private final String name;
    private String firmware;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object timers = new Object();
    private Link link;

    private int state = OFF, step;
    private long heaterOnAt, heaterMs, onTimeResetMs;
    private long exhaleAt = -1;
    private int h2Rise, ch4Rise;
    private float humidity = 45;
    private float[] baseline = new float[6];
    private int ledId = 1;
    private int[] range = {UNSET, UNSET}, boundary = {UNSET, UNSET};
    private Integer ensTrigger;
    private byte[] optionReply = {(byte) 0xFF}, untetheredReply = {0};
    private final List<byte[][]> stored = new ArrayList<>();
    private int selected = -1;
    private long clockSeconds, clockSetAt = -1;
    private final Object wakeTimer = new Object();
    private int wakeMinutes, wakesLeft, shownScore = -1;

    private BreathDevice(BluetoothAdapter adapter, String address, boolean gen2, String firmware) {
        this.adapter = adapter;
        this.remote = adapter.getRemoteDevice(address);
        this.gen2 = gen2;
        this.firmware = firmware;
        this.name = (gen2 ? "AIRE2 " : "AIRE ") + address.replace(":", "").substring(8);
    }

    /**
     * Puts the device in range of the phone (whose Bluetooth is switched on): it advertises every second
     * while no app is connected and accepts connections. An AIRE (gen1) is switched on and starts warming
     * up; an AIRE 2 waits for its button or the app's "on" command.
     */
    public static BreathDevice install(Context context, String address, boolean gen2) {
        return install(context, address, gen2, gen2 ? "4.0" : "14.0");
    }

    /** As {@link #install(Context, String, boolean)}, with the given firmware revision (e.g. an old one). */
    public static BreathDevice install(Context context, String address, boolean gen2, String firmware) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BreathDevice device = new BreathDevice(adapter, address, gen2, firmware);
        ShadowBluetoothDevice shadow = shadowOf(device.remote);
        shadow.setName(device.name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(device::accept);
        device.main.post(device::advertise);
        if (!gen2) device.enter(WARMING);
        return device;
    }

    /** The device's button: switches the sensor on, wakes an idle AIRE 2, and on a ready AIRE 2 starts the countdown. */
    public synchronized void pressButton() {
        if (state == OFF) enter(WARMING);
        else if (gen2 && state == IDLE) enter(READY);
        else if (gen2 && state == READY) enter(COUNTDOWN);
    }

    /** Someone exhales into the device now: sensor 1 (H2) and sensor 2 (CH4) rise by up to these ADC counts. */
    public synchronized void exhale(int h2Rise, int ch4Rise) {
        this.exhaleAt = SystemClock.uptimeMillis();
        this.h2Rise = h2Rise;
        this.ch4Rise = ch4Rise;
        if (gen2 && state == TRIGGER) enter(BREATHING);
    }

    /** Relative humidity around the sensor at rest (a wet sensor reads 90% or more). */
    public synchronized void setHumidity(float percent) {
        humidity = percent;
    }

    /** Stores a test as if taken untethered at {@code timeMs} with an exhale of the given rises. */
    public synchronized void addStoredTest(long timeMs, int h2Rise, int ch4Rise) {
        float[][] samples = new float[12][], others = new float[6][];
        for (int i = 0; i < 12; i++) samples[i] = sample(-0.75 + 0.5 * i, h2Rise, ch4Rise, true);
        for (int j = 0; j < 6; j++) others[j] = sample(-0.5 + j, h2Rise, ch4Rise, true);
        byte[][] parts = new byte[13][];
        for (int p = 0; p < 13; p++) {
            ByteBuffer b = ByteBuffer.allocate(12);
            if (p == 0) b.putInt((int) (timeMs / 1000));
            else if (p <= 4) for (int i = 0; i < 6; i++) b.putShort((short) samples[(p - 1) % 2 * 6 + i][p <= 2 ? 0 : 1]);
            else for (int j = 0; j < 3; j++) b.putFloat(others[(p - 5) % 2 * 3 + j][2 + (p - 5) / 2]);
            parts[p] = b.array();
        }
        stored.add(parts);
    }

    /** The score the app last had the device show (AIRE 2), -1 before any. */
    public synchronized int shownScore() {
        return shownScore;
    }

    // region Sensor and phases

    /** Warms up by itself every {@code minutes}, {@code times} times (from now on). */
    private void wakeEvery(int minutes, int times) {
        wakeMinutes = minutes;
        wakesLeft = times;
        main.removeCallbacksAndMessages(wakeTimer);
        if (minutes > 0 && times > 0) main.postAtTime(this::wake, wakeTimer, SystemClock.uptimeMillis() + minutes * 60_000L);
    }

    private synchronized void wake() {
        if (state == OFF) enter(WARMING);
        else if (state == IDLE) enter(READY);
        wakeEvery(wakeMinutes, wakesLeft - 1);
    }

    /** Readings {H2, CH4, temperature, humidity, pressure, gas} {@code t} s after an exhale started (NaN: none). */
    private float[] sample(double t, int h2, int ch4, boolean on) {
        double f = 0;
        if (t >= 0) {
            double top = Math.min(1, 2 * t);
            f = t <= EXHALE_MS / 1000.0 ? top : top * Math.exp(-(t - EXHALE_MS / 1000.0) / 4);
        }
        return new float[]{on ? Math.round(H2_REST + h2 * f) : 0, on ? Math.round(CH4_REST + ch4 * f) : 0,
                (float) (23 + 9 * f), (float) (humidity + (96 - humidity) * f), 1013.2f, (float) (52000 * (1 - 0.35 * f))};
    }

    private float[] readings() {
        double t = exhaleAt < 0 ? Double.NaN : (SystemClock.uptimeMillis() - exhaleAt) / 1000.0;
        return sample(t, h2Rise, ch4Rise, state != OFF);
    }

    private synchronized void enter(int next) {
        long now = SystemClock.uptimeMillis();
        if (state == OFF && next != OFF) heaterOnAt = now;
        if (state != OFF && next == OFF) heaterMs += now - heaterOnAt;
        state = next;
        main.removeCallbacksAndMessages(timers);
        switch (next) {
            case OFF: baseline = new float[6]; break;
            case WARMING: step = gen2 ? 1 : 0; after(STEP_MS, this::warmStep); break;
            case READY: baseline = readings(); break;
            case COUNTDOWN: after(3000, () -> enter(TRIGGER)); break;
            case TRIGGER: baseline = readings(); after(20000, () -> enter(CANCELLED)); break;
            case BREATHING: after(EXHALE_MS, () -> enter(WAIT_SCORE)); break;
            case WAIT_SCORE: after(10000, () -> enter(IDLE)); break;
            case SCORE: after(5000, () -> enter(IDLE)); break;
            case CANCELLED: after(3000, () -> enter(READY)); break;
            default: break;
        }
        publish();
    }

    private synchronized void warmStep() {
        if (state != WARMING) return;
        if (++step >= (gen2 ? READY : 5)) {
            enter(READY);
        } else {
            after(STEP_MS, this::warmStep);
            publish();
        }
    }

    /** Notifies the state packet (when the app enabled notifications on it). */
    private synchronized void publish() {
        byte[] packet = statePacket();
        main.post(() -> { Link l = current(); if (l != null) l.notifyState(packet); });
    }

    private void after(long ms, Runnable r) {
        main.postAtTime(r, timers, SystemClock.uptimeMillis() + ms);
    }

    private byte[] statePacket() {
        if (!gen2) return new byte[]{(byte) (state == OFF ? 0 : state == WARMING ? step : 5)};
        return concat(new byte[]{(byte) (state == WARMING ? step : state)}, u16(baseline[0]));
    }

    private long heaterMs() {
        return heaterMs + (state != OFF ? SystemClock.uptimeMillis() - heaterOnAt : 0);
    }

    // endregion

    // region GATT answers

    private synchronized byte[] read(UUID c) {
        if (c.equals(BATTERY_LEVEL)) {
            int percent = (int) Math.max(5, 80 - heaterMs() / 180_000);
            return gen2 ? new byte[]{1, (byte) (0x80 | percent)} : u16(275 + Math.round(76 * percent / 100f));
        }
        if (c.equals(FIRMWARE)) return firmware.getBytes(StandardCharsets.US_ASCII);
        float[] r = readings();
        if (c.equals(H2)) return gen2 ? concat(new byte[]{statePacket()[0]}, u16(r[0])) : u16(r[0]);
        if (c.equals(CH4)) return u16(r[1]);
        if (c.equals(TEMPERATURE)) return u16((r[2] + 45) * 65535 / 175);
        if (c.equals(HUMIDITY)) return u16(r[3] * 65535 / 100);
        if (c.equals(BME)) {
            return ByteBuffer.allocate(16).putFloat(r[2]).putFloat(r[3]).putFloat(r[4]).putFloat(r[5]).array();
        }
        if (c.equals(BASE)) return ByteBuffer.allocate(20).put(u16(baseline[0])).put(u16(baseline[1])).putFloat(baseline[2])
                .putFloat(baseline[3]).putFloat(baseline[4]).putFloat(baseline[5]).array();
        if (c.equals(STATE)) return statePacket();
        if (c.equals(ELBOW_G1)) return u16(baseline[0]);
        if (c.equals(SENSOR_STATE) || c.equals(ON_TIME_G1)) return u16((heaterMs() - onTimeResetMs) / 1000f);
        if (c.equals(OPTION_READ)) return optionReply;
        if (c.equals(UT_READ)) return untetheredReply;
        if (c.equals(DFU_VERSION)) return DFU_BOOTLOADER.clone();
        return new byte[0];
    }

    private synchronized void write(UUID c, byte[] v) {
        if (v == null || v.length == 0) return;
        int cmd = v[0] & 0xFF;
        if (c.equals(SENSOR_STATE)) {
            if (cmd == 0xF0) { if (v.length > 1 && (v[1] & 0xFF) == 0xFF) enter(OFF); }
            else if (cmd == 0xFF || cmd == 4) {
                if (state == OFF) enter(WARMING);
                else if (state >= WAIT_SCORE) enter(READY);
            }
            else if (cmd == 0 && !gen2) enter(OFF);
            else if (cmd == 0xA0) publish();
            else if (cmd == 0xA1 && state >= WAIT_SCORE && state <= CANCELLED) enter(IDLE);
            else if (cmd == 0xA2 && v.length >= 2 && (state == BREATHING || state == WAIT_SCORE)) {
                shownScore = v[1] & 0xFF;
                enter(SCORE);
            }
            else if (cmd == 0x90) onTimeResetMs = heaterMs();
            else if (cmd == 0x91 && state == WARMING) enter(READY);
            else if ((cmd == 0xC0 || cmd == 0xD0) && v.length >= 3) wakeEvery(v[1] & 0xFF, v[2] & 0xFF);
            else if (cmd == 0xC1) wakeEvery(wakeMinutes, wakesLeft);
        } else if (c.equals(OPTION_WRITE)) {
            if (cmd == 0xFF) { range = new int[]{UNSET, UNSET}; ensTrigger = null; boundary = new int[]{UNSET, UNSET}; }
            else if (cmd == 2 && v.length >= 5) {
                range = new int[]{u16(v, 1), u16(v, 3)};
                ensTrigger = v.length >= 7 ? u16(v, 5) : null;
            }
            else if (cmd == 3 && v.length >= 2) ledId = v[1];
            else if (cmd == 4 && v.length >= 5) boundary = new int[]{u16(v, 1), u16(v, 3)};
            else if (cmd == 0x12) optionReply = ensTrigger == null ? concat(u16(range[0]), u16(range[1]))
                    : concat(u16(range[0]), u16(range[1]), u16(ensTrigger));
            else if (cmd == 0x13) optionReply = new byte[]{(byte) ledId};
            else if (cmd == 0x14) optionReply = concat(u16(boundary[0]), u16(boundary[1]));
        } else if (c.equals(UT_REQUEST)) {
            untetheredReply = untethered(cmd, v);
        }
    }

    private byte[] untethered(int cmd, byte[] v) {
        if (cmd == 2) return new byte[]{2, (byte) stored.size()};
        if (cmd == 3) {
            long now = clockSetAt < 0 ? 0 : clockSeconds + (SystemClock.uptimeMillis() - clockSetAt) / 1000;
            return ByteBuffer.allocate(5).put((byte) 3).putInt((int) now).array();
        }
        if (cmd == 4 && v.length >= 5) {
            clockSeconds = ByteBuffer.wrap(v, 1, 4).getInt() & 0xFFFFFFFFL;
            clockSetAt = SystemClock.uptimeMillis();
            return new byte[]{4, 1};
        }
        if (cmd == 0xFF) {
            stored.clear();
            selected = -1;
            return new byte[]{(byte) 0xFF, 1};
        }
        if (cmd >= 0x80 && cmd <= 0x8C && selected >= 0) {
            return concat(new byte[]{(byte) cmd, (byte) selected}, stored.get(selected)[cmd - 0x80]);
        }
        if (cmd >= 0x40 && cmd < 0x80) {
            selected = cmd - 0x40 < stored.size() ? cmd - 0x40 : -1;
            return new byte[]{(byte) cmd, (byte) (selected >= 0 ? 1 : 2)};
        }
        return new byte[]{(byte) cmd, 2};
    }

    // endregion

    // region Radio

    private synchronized Link current() {
        return link;
    }

    private void advertise() {
        Link l = current();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if ((l == null || !l.connected()) && scanner != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            byte[] record = concat(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, nameBytes);
            ScanResult result = new ScanResult(remote, 0x11, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                    ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, RSSI, 0,
                    ScanRecord.parseFromBytes(record), SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                List<ScanFilter> filters = scan.scanFilters();
                ScanCallback callback = scan.scanCallback();
                boolean wanted = filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result));
                if (callback != null && wanted) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        main.postDelayed(this::advertise, ADVERTISE_MS);
    }

    /** A new GATT client from the app: serve it and complete the connection a moment later. */
    private void accept(BluetoothGatt gatt) {
        Link l = new Link(gatt);
        main.postDelayed(() -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isClosed()) return;
            synchronized (this) { link = l; }
            shadow.notifyConnection(remote.getAddress());
        }, CONNECT_MS);
    }

    private List<BluetoothGattService> services() {
        List<BluetoothGattService> list = new ArrayList<>();
        list.add(service(BATTERY, BATTERY_LEVEL, R));
        list.add(service(INFO, FIRMWARE, R));
        list.add(gen2 ? service(SENSORS, H2, R, CH4, R, BME, R, BASE, R)
                : service(SENSORS, H2, R, CH4, R, TEMPERATURE, R, HUMIDITY, R, BASE, R));
        list.add(gen2 ? service(SENSOR, SENSOR_STATE, R | W, STATE, RN, AUTO_OFF_G2, W)
                : service(SENSOR, SENSOR_STATE, W, STATE, RN, ELBOW_G1, R, AUTO_OFF_G1, W, ON_TIME_G1, R));
        list.add(service(OPTIONS, OPTION_WRITE, W, OPTION_READ, R));
        if (gen2) list.add(service(UNTETHERED, UT_REQUEST, W, UT_READ, R));
        list.add(dfuService());
        return list;
    }

    private static BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) characteristics[i], properties, permissions);
            c.setValue(new byte[0]); // the shadow answers a read only when the characteristic holds a value
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, permissions));
            }
            service.addCharacteristic(c);
        }
        return service;
    }

    /** The device's end of one GATT connection: answers the app's requests and passes the events on to its callback. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic stateCharacteristic;
        private volatile boolean notifying;

        Link(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            this.gatt = gatt;
            this.app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattCharacteristic state = null;
            for (BluetoothGattService s : services()) {
                shadow.addDiscoverableService(s);
                if (s.getUuid().equals(SENSOR)) state = s.getCharacteristic(STATE);
            }
            this.stateCharacteristic = state;
            shadow.allowCharacteristicNotification(state);
            shadow.setRssi(RSSI);
        }

        boolean connected() {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            return shadow.isConnected() && !shadow.isClosed();
        }

        void notifyState(byte[] packet) {
            if (!notifying || !connected()) return;
            stateCharacteristic.setValue(packet);
            app.onCharacteristicChanged(gatt, stateCharacteristic, packet);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(read(c.getUuid()));
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] answer = read(c.getUuid());
            c.setValue(answer);
            app.onCharacteristicRead(g, c, answer, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            write(c.getUuid(), c.getValue());
            List<byte[]> dfuReplies = dfuWrite(this, c.getUuid(), c.getValue());
            app.onCharacteristicWrite(g, c, status);
            for (byte[] reply : dfuReplies) notifyDfu(this, c.getService().getCharacteristic(DFU_CONTROL), reply);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()) && d.getCharacteristic() == stateCharacteristic) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            if (DFU_CONTROL.equals(d.getCharacteristic().getUuid())) answerWhenWaiting(() -> app.onDescriptorWrite(g, d, status));
            else app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    // endregion

    // region Firmware update

    /*
     * Nordic's legacy DFU service, as the bootloader of nRF5 SDK 7 serves it (version 5: the init packet ends
     * with a CRC-16, no bond sharing), which no.nordicsemi.android:dfu 2.3.0 drives for the app's HEX file and
     * init packet (DFUActivity): 1531 control point (W N), 1532 packet (W without response), 1534 version (R).
     *   [1, type] start; the packet characteristic then takes the sizes u32 LE soft device, bootloader,
     *     application -> [10 01 status]
     *   [2, 0] init packet follows on the packet characteristic, [2, 1] complete -> [10 02 status]
     *   [8, u16 LE n] a receipt [11, u32 LE bytes] every n packets; [3] the image follows -> [10 03 status] at its end
     *   [4] validate -> [10 04 status]; [5] activate and reset: the device runs the image and drops the connection;
     *   [6] reset. Status 1 = success, 2 invalid state, 4 size, 5 CRC error.
     * The device serves it as it runs (version 5 tells the library it talks to the bootloader: no jump to a
     * bootloader mode first). The image the backend stand-in serves starts with "version <version>" (NUL-padded):
     * that is the firmware revision the device reports after the update.
     */
    private static final UUID DFU = nordic("00001530"), DFU_CONTROL = nordic("00001531"), DFU_PACKET = nordic("00001532"),
            DFU_VERSION = nordic("00001534");
    private static final byte[] DFU_BOOTLOADER = {5, 0};
    private static final int DFU_IDLE = 0, DFU_SIZES = 1, DFU_INIT = 2, DFU_IMAGE = 3, DFU_DONE = 4;
    private static final long RESET_MS = 300;
    private int dfuStep = DFU_IDLE, dfuImageSize, dfuReceiptEvery, dfuPackets;
    private final ByteArrayOutputStream dfuInit = new ByteArrayOutputStream(),
            dfuImage = new ByteArrayOutputStream();

    /** The firmware revision the device runs and reports. */
    public synchronized String firmware() {
        return firmware;
    }

    private static BluetoothGattService dfuService() {
        BluetoothGattService service = new BluetoothGattService(DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(DFU_CONTROL,
                W | BluetoothGattCharacteristic.PROPERTY_NOTIFY, permissions);
        control.addDescriptor(new BluetoothGattDescriptor(CCCD, permissions));
        service.addCharacteristic(control);
        service.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, permissions));
        service.addCharacteristic(new DfuVersion());
        return service;
    }

    /**
     * The version characteristic. The library clears its value before it reads it, and Robolectric's GATT shadow
     * answers a read only when the characteristic holds a value: on the air the read reaches the device anyway.
     */
    private static final class DfuVersion extends BluetoothGattCharacteristic {
        DfuVersion() {
            super(DFU_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        }

        @Override
        public byte[] getValue() {
            byte[] value = super.getValue();
            return value != null ? value : DFU_BOOTLOADER.clone();
        }
    }

    /** Takes a write to the DFU characteristics; returns the control point notifications it answers with, in order. */
    private synchronized List<byte[]> dfuWrite(Link from, UUID c, byte[] v) {
        List<byte[]> replies = new ArrayList<>();
        if (v == null || v.length == 0) return replies;
        if (c.equals(DFU_CONTROL)) {
            switch (v[0]) {
                case 1: dfuStep = DFU_SIZES; break;
                case 2:
                    if (v.length > 1 && v[1] == 1) replies.add(dfuReply(2, dfuStep == DFU_INIT && dfuInit.size() > 0 ? 1 : 2));
                    else dfuInit.reset();
                    dfuStep = v.length > 1 && v[1] == 1 ? DFU_IDLE : DFU_INIT;
                    break;
                case 8: dfuReceiptEvery = v.length >= 3 ? (v[1] & 0xFF | (v[2] & 0xFF) << 8) : 0; break;
                case 3: dfuImage.reset(); dfuPackets = 0; dfuStep = DFU_IMAGE; break;
                case 4:
                    boolean whole = dfuStep == DFU_DONE && dfuImage.size() == dfuImageSize;
                    replies.add(dfuReply(4, whole ? 1 : 5));
                    break;
                case 5:
                    if (dfuStep == DFU_DONE && dfuImage.size() == dfuImageSize) firmware = imageVersion(dfuImage.toByteArray());
                    dfuStep = DFU_IDLE;
                    main.postDelayed(() -> reset(from), RESET_MS);
                    break;
                case 6: dfuStep = DFU_IDLE; main.postDelayed(() -> reset(from), RESET_MS); break;
                default: break;
            }
        } else if (c.equals(DFU_PACKET)) {
            if (dfuStep == DFU_SIZES && v.length >= 12) {
                dfuImageSize = ByteBuffer.wrap(v, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                dfuStep = DFU_IDLE;
                replies.add(dfuReply(1, dfuImageSize > 0 && dfuImageSize % 4 == 0 ? 1 : 4));
            } else if (dfuStep == DFU_INIT) {
                dfuInit.write(v, 0, v.length);
            } else if (dfuStep == DFU_IMAGE) {
                dfuImage.write(v, 0, v.length);
                dfuPackets++;
                if (dfuReceiptEvery > 0 && dfuPackets % dfuReceiptEvery == 0) {
                    replies.add(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11)
                            .putInt(dfuImage.size()).array());
                }
                if (dfuImage.size() >= dfuImageSize) {
                    dfuStep = DFU_DONE;
                    replies.add(dfuReply(3, dfuImage.size() == dfuImageSize ? 1 : 4));
                }
            }
        }
        return replies;
    }

    /**
     * Answers once the asking thread waits for the answer. Robolectric's GATT shadow answers a descriptor write
     * within the call, before the library starts to wait for it, and the library would miss it (on a phone the
     * answer comes later, from the radio).
     */
    private static void answerWhenWaiting(Runnable answer) {
        Thread asker = Thread.currentThread();
        Thread radio = new Thread(() -> {
            while (asker.isAlive() && asker.getState() != Thread.State.WAITING && asker.getState() != Thread.State.TIMED_WAITING) {
                LockSupport.parkNanos(100_000);
            }
            answer.run();
        }, "dfu-answer");
        radio.setDaemon(true);
        radio.start();
    }

    /** A control point notification on the link, when its app enabled them (the library reads the characteristic's value). */
    private static void notifyDfu(Link l, BluetoothGattCharacteristic controlPoint, byte[] reply) {
        BluetoothGattDescriptor cccd = controlPoint.getDescriptor(CCCD);
        if (!l.connected() || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        controlPoint.setValue(reply);
        l.app.onCharacteristicChanged(l.gatt, controlPoint, reply);
    }

    /** The device restarts: its connections drop. */
    private void reset(Link dfu) {
        for (Link l : Arrays.asList(dfu, current())) {
            if (l != null && l.connected()) shadowOf(l.gatt).notifyDisconnection(remote.getAddress());
        }
    }

    private static byte[] dfuReply(int request, int status) {
        return new byte[]{0x10, (byte) request, (byte) status};
    }

    /** The revision named at the start of a firmware image, "version 4.0" NUL-padded; "unknown" without it. */
    private static String imageVersion(byte[] image) {
        String head = new String(image, 0, Math.min(16, image.length), StandardCharsets.US_ASCII);
        int end = head.indexOf('\0');
        return head.startsWith("version ") ? head.substring(8, end < 0 ? head.length() : end) : "unknown";
    }

    private static UUID nordic(String id) {
        return UUID.fromString(id + "-1212-efde-1523-785feabcd123");
    }

    // endregion

    private static UUID sig(String id) {
        return UUID.fromString(id + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID aire(String id) {
        return UUID.fromString(id + "-b5a3-f393-e0a9-e50e24dcca9e");
    }

    private static byte[] u16(float value) {
        int v = (int) Math.max(0, Math.min(0xFFFF, Math.round(value)));
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static int u16(byte[] v, int at) {
        return (v[at] & 0xFF) << 8 | (v[at + 1] & 0xFF);
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }
}
