package com.prirovo.pressdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.ble.ConnectedDevice;
import app.ble.UntetheredManager;
import app.database.BreathLogRepo;
import app.database.DeviceTable;
import app.firmware.FirmwareUpdate;
import app.fragments.DeviceFragment;
import backend.BackendServer;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.BreathTest.BreathActivity;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DfuLibrary.dfu.DfuBaseService;
import device.BreathDevice;
import start.PhoneBluetooth;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The breath device: pairing from "My devices" (scan, server look-up, calibration, connection), a device the
 * server does not know, and reading the tests the device stored while used untethered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {

    private static final int UID = 7;
    private static final String GEN2 = "02:00:00:00:00:02";
    private static final String EMAIL = "sam@example.org", PWD = "secret";
    private Application app;
    private BackendServer server;
    private long testsFrom;
    private Activity breath;
    private MainActivity hub;

    @Before
    public void logInWithBluetooth() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's BASE_URL names port 8765; wait while another run holds it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = BackendServer.start(8765);
            } catch (IllegalStateException busy) {
                if (tries >= 120) throw busy;
                Thread.sleep(1000);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboarding 1st time", false)
                .putInt("uid", UID).putString("alias", "Sam").putString("email", EMAIL).putString("pwd", PWD)
                .putString("intercom_hmac", "h").commit();
        // The app's database helper outlives a test: each test starts without the tests and devices of the last.
        AppSettings.getDatabaseHelper().clearAllData();
        Map<String, String> signup = new LinkedHashMap<>();
        signup.put("script_name", "signup.php");
        signup.put("user_email", EMAIL);
        signup.put("user_password", PWD);
        AppUtils.sendPostRequest(signup);

        PhoneBluetooth.setUp();
        UntetheredManager.INSTANCE.reset();
        UntetheredManager.INSTANCE.clearCachedReadings();
        UntetheredManager.INSTANCE.setPendingTests(null);
    }

    @After
    public void endProcess() {
        FirmwareUpdate.setUpdateRequired(false);
        FirmwareUpdate.setUpdateAvailable(false);
        FirmwareUpdate.setDownloadComplete(false);
        PhoneBluetooth.tearDown();
        server.stop();
    }

    /** Runs the main looper (100 ms a step) and the app's background work until {@code done} holds. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private MainActivity startHub() {
        Activity screen = Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (MainActivity) screen;
    }

    /** "Let's connect your device" at the end of the device introduction opens the scan. */
    private Activity scanFrom(MainActivity hub) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent scan = shadowOf(hub).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), scan.getComponent().getClassName());
        return Screens.start(scan);
    }

    @Test
    public void pairingFromMyDevicesStoresTheDeviceAndShowsItConnected() throws Exception {
        BreathDevice.install(app, GEN2, true);
        MainActivity hub = startHub();
        ProgressBar arc = hub.findViewById(R.id.device_arc);
        assertTrue(arc.isIndeterminate());

        hub.findViewById(R.id.device_status).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment myDevices = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(myDevices instanceof DeviceFragment);
        assertTrue(Screens.texts(myDevices.getView()).contains(hub.getString(R.string.device_not_paired)));
        myDevices.getView().findViewById(R.id.device_pair_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Its what-to-expect video is the app's own clip.
        String video = shadowOf((android.widget.VideoView) hub.findViewById(R.id.vv_what_to_expect)).getVideoURIString();
        assertEquals("device_intro", hub.getResources().getResourceEntryName(Integer.parseInt(video.substring(video.lastIndexOf('/') + 1))));
        // AIRE 2: its button, its mouthpiece, what to expect, then connect.
        for (int step = 0; step < 3; step++) {
            hub.findViewById(R.id.device_introduction_btn).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        Activity scan = scanFrom(hub);

        waitFor("the connection", () -> BluetoothConnectionHandler.INSTANCE.isConnected());
        Device paired = new DeviceTable().getDevice(AppSettings.getDeviceId());
        assertNotNull(paired);
        assertEquals(GEN2, paired.uuid);
        assertTrue(paired.isGen2());
        assertEquals(hub.getString(R.string.toast_device_paired), ShadowToast.getTextOfLatestToast());
        // The device's state and battery reach the app once the connection is set up.
        waitFor("the device state", () -> BluetoothConnectionHandler.INSTANCE.getSession() != null
                && BluetoothConnectionHandler.INSTANCE.getSession().getState() != null
                && AppSettings.getLastBattery() > 0);

        scan.finish();
        hub.getSupportFragmentManager().popBackStackImmediate();
        hub.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        hub.findViewById(R.id.device_status).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> shown = Screens.texts(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView());
        assertTrue(shown.toString(), shown.contains(hub.getString(R.string.device_connected)));
        // The device reports 80% (the app stores it as 0.8).
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains(GEN2) && t.endsWith("battery 80%")));
    }

    @Test
    public void aDeviceTheServerDoesNotKnowIsNotPaired() throws Exception {
        BreathDevice.install(app, "02:00:00:00:00:09", true);
        MainActivity hub = startHub();
        AppUtils.startDevicePairing(hub, "MainActivity");
        scanFrom(hub);

        waitFor("the server's answer", () -> hub.getString(R.string.toast_download_devices_not_found)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, AppSettings.getDeviceId());
        assertNull(new DeviceTable().getDevice(AppSettings.getDeviceId()));
        assertTrue(!BluetoothConnectionHandler.INSTANCE.isConnected());
    }

    /** Pairs the device in range from the scan screen and waits until the app knows its state. */
    private MainActivity pairFromHub() throws InterruptedException {
        MainActivity hub = startHub();
        AppUtils.startDevicePairing(hub, "MainActivity");
        Activity scan = scanFrom(hub);
        waitFor("the device state", () -> BluetoothConnectionHandler.INSTANCE.getSession() != null
                && BluetoothConnectionHandler.INSTANCE.getSession().getState() != null
                && BluetoothConnectionHandler.INSTANCE.isQueueEmpty());
        scan.finish();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return hub;
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        TextView own = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_text);
        return own != null ? own.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fiveTapsOnTheVersionOpenDeviceDebugThatWritesAndReadsTheLedId() throws Exception {
        BreathDevice.install(app, GEN2, true);
        pairFromHub();
        // The app's own LED id check after connecting would write the stored id over the one typed below.
        waitFor("the device refresh", () -> BluetoothConnectionHandler.INSTANCE.isAutoReconnectActive()
                && BluetoothConnectionHandler.INSTANCE.isQueueEmpty());
        Activity settings = Screens.start(new Intent(app, MainActivity.class).putExtra("frag to load", "oldSettingsFragment"));
        for (int tap = 0; tap < 5; tap++) settings.findViewById(R.id.tvInputAppVersion).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(DeviceDebugActivity.class.getName(), opened.getComponent().getClassName());
        Activity debug = Screens.start(opened);

        debug.findViewById(R.id.btn_write_led_id).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("5");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the LED write", () -> "Led write success".equals(lastToast()));
        debug.findViewById(R.id.btn_read_led_id).performClick();
        waitFor("the LED read", () -> "Led id is 5".equals(lastToast()));
    }

    @Test
    public void testsStoredOnTheDeviceAreSyncedAndClearedFromIt() throws Exception {
        BreathDevice device = BreathDevice.install(app, GEN2, true);
        long now = System.currentTimeMillis();
        device.addStoredTest(now - 3 * 3600_000L, 40, 10);
        device.addStoredTest(now - 2 * 3600_000L, 160, 30);
        MainActivity hub = pairFromHub();

        // What the connection does when untethered tests are on: count them, then read, store and clear them.
        boolean[] counted = {false};
        UntetheredManager.INSTANCE.checkStoredCount(ok -> { counted[0] = ok; return kotlin.Unit.INSTANCE; });
        waitFor("the synced tests", () -> UntetheredManager.INSTANCE.getCachedReadings().size() == 2
                && Integer.valueOf(0).equals(UntetheredManager.INSTANCE.getStoredCount()));
        assertTrue(counted[0]);

        assertEquals(2, new BreathLogRepo().getTestsBetween(UID, now - 4 * 3600_000L, now).size());
        List<String> today = Screens.texts(hub.findViewById(R.id.ut_state_label).getRootView());
        assertTrue(today.toString(), today.contains("2 tests synced"));

        // A test stored later is synced after a reconnection (a disconnection resets the manager) as well.
        device.addStoredTest(now - 3600_000L, 100, 20);
        UntetheredManager.INSTANCE.reset();
        UntetheredManager.INSTANCE.checkStoredCount(ok -> kotlin.Unit.INSTANCE);
        waitFor("the later test", () -> UntetheredManager.INSTANCE.getCachedReadings().size() == 3);
        assertEquals(3, new BreathLogRepo().getTestsBetween(UID, now - 4 * 3600_000L, now).size());
    }

    /** Opens the log sheet on the hub and taps its breath tile: the breath test it starts. */
    private static ActivityController<BreathActivity> tapBreathTile(MainActivity hub) {
        hub.findViewById(R.id.nav_log).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment sheet = hub.getSupportFragmentManager().findFragmentByTag("LogMenuSheet");
        sheet.getView().findViewById(R.id.breath_layout).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActivityController<BreathActivity> breath = Robolectric.buildActivity(BreathActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return breath;
    }

    /** Pairs the device, then opens the breath test from the log sheet's breath tile; notes the hub and the time. */
    private Activity openBreathTest() throws InterruptedException {
        hub = pairFromHub();
        testsFrom = System.currentTimeMillis();
        return tapBreathTile(hub).get();
    }

    /** Pairs an AIRE 2, opens the breath test and takes the device to its breath prompt. */
    private BreathDevice atBreathPrompt() throws InterruptedException {
        BreathDevice device = BreathDevice.install(app, GEN2, true);
        breath = openBreathTest();
        toBreathPrompt(device);
        return device;
    }

    /** The device's button: the sensor on (or awake again after a test), then the countdown to the breath prompt. */
    private static void toBreathPrompt(BreathDevice device) throws InterruptedException {
        device.pressButton();
        waitFor("the sensor warm-up", () -> BluetoothConnectionHandler.INSTANCE.getSession().getState()
                == ConnectedDevice.DeviceState.WarmedUp);
        device.pressButton();
        waitFor("the breath prompt", () -> BluetoothConnectionHandler.INSTANCE.getSession().getState()
                == ConnectedDevice.DeviceState.WaitingForTrigger);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void aWetSensorAtWarmUpShowsTheCondensationWarning() throws Exception {
        // The check applies once the user has more than three scored tests (these from yesterday).
        List<com.prirovo.pressdemo.DataTypes.Test> earlier = new java.util.ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            earlier.add(new com.prirovo.pressdemo.DataTypes.Test(UID, -1, System.currentTimeMillis() - (20 + i) * 3600_000L,
                    0, 0, 1002, "Android", "6.8.5", "4.0", "", "", 5, 2, 3, 0, 0, 0, 0, 1, 2));
        }
        new BreathLogRepo().saveTests(earlier, true);
        BreathDevice device = BreathDevice.install(app, GEN2, true);
        device.setHumidity(95);
        Activity screen = openBreathTest();
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.humidity_indicator).getVisibility());

        device.pressButton();
        waitFor("the condensation warning", () -> screen.findViewById(R.id.humidity_indicator).getVisibility()
                == android.view.View.VISIBLE);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("Number of high humidity test", 0));
    }

    @Test
    public void aBreathTestWithoutABreathIsCancelledAndStoresNoScore() throws Exception {
        BreathDevice device = atBreathPrompt();

        waitFor("the cancelled test", () -> BluetoothConnectionHandler.INSTANCE.getSession().getState()
                == ConnectedDevice.DeviceState.Cancelled);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(new BreathLogRepo().getTestsBetween(UID, testsFrom, System.currentTimeMillis()).isEmpty());
        assertEquals(-1, device.shownScore());
        // Cancel on the screen shows a notice; turned, the screen comes back without it, as the test it answers is gone.
        breath.findViewById(R.id.cancel_breath_test).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(((BreathActivity) breath).getSupportFragmentManager().findFragmentByTag("CancelledBreathTestDialog"));
        assertNull(Screens.rotate((BreathActivity) breath).getSupportFragmentManager().findFragmentByTag("CancelledBreathTestDialog"));
    }

    @Test
    public void aBreathTestFromTheLogSheetStoresTheScoreAndTheDeviceShowsIt() throws Exception {
        BreathDevice device = atBreathPrompt();
        device.exhale(300, 60);
        waitFor("the score on the device", () -> device.shownScore() >= 0);

        List<com.prirovo.pressdemo.DataTypes.Test> stored = new BreathLogRepo().getTestsBetween(UID, testsFrom, System.currentTimeMillis());
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).f_score > 0);
        assertEquals((int) stored.get(0).f_score, device.shownScore());
        // The test checked the firmware: the backend has none newer than the device's, so no update was fetched
        // and none is offered, neither by the hub nor in My devices.
        assertTrue(BluetoothConnectionHandler.INSTANCE.getSession().getFirmwareVersion() >= 4.0f);
        assertFalse(new java.io.File(app.getFilesDir(), "update_file.hex").exists());
        assertFalse(FirmwareUpdate.isUpdateAvailable());
        hub.findViewById(R.id.device_status).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View myDevices = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(View.GONE, myDevices.findViewById(R.id.device_firmware_badge).getVisibility());
    }

    @Test
    public void twoBreathTestsOfDifferentGasStoreTwoScoresUploadedAndTodayShowsTheLatest() throws Exception {
        BreathDevice device = BreathDevice.install(app, GEN2, true);
        MainActivity hub = pairFromHub();
        testsFrom = System.currentTimeMillis();
        int[][] exhales = {{300, 60}, {90, 15}};
        for (int[] gas : exhales) {
            ActivityController<BreathActivity> breath = tapBreathTile(hub);
            toBreathPrompt(device);
            device.exhale(gas[0], gas[1]);
            // The readings run on real time, the device's breath on the looper's: a breath read for over a
            // second, so that its trigger checks have readings a second apart.
            Thread.sleep(1500);
            waitFor("the test's end", () -> breath.get().isFinishing());
            breath.pause().stop().destroy();
            // The score shows on the device for 5 s, then it idles; the exhale's gas clears.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        }

        List<com.prirovo.pressdemo.DataTypes.Test> stored = new BreathLogRepo().getTestsBetween(UID, testsFrom, System.currentTimeMillis());
        assertEquals(2, stored.size());
        stored.sort(java.util.Comparator.comparingLong(t -> t.test_created_on));
        float stronger = stored.get(0).f_score, weaker = stored.get(1).f_score;
        assertTrue(stronger + " then " + weaker, weaker > 0 && stronger > weaker);
        assertTrue(stored.get(1).f_score_h2 > 0);
        assertEquals((int) weaker, device.shownScore());

        // Both tests and their model inputs reach the backend.
        waitFor("the upload", () -> server.rows(EMAIL, "tests").size() == 2
                && server.rows(EMAIL, "feature_vals").size() > 0);
        List<Float> uploaded = new java.util.ArrayList<>();
        server.rows(EMAIL, "tests").forEach(row -> uploaded.add(row.getAsJsonObject().get("f_score").getAsFloat()));
        assertTrue(uploaded.toString(), uploaded.contains(stronger) && uploaded.contains(weaker));
        // So do the trigger checks taken during them.
        for (String table : new String[]{"feature_vals", "test_trigger"}) {
            List<Long> times = new java.util.ArrayList<>();
            server.rows(EMAIL, table).forEach(row -> times.add(row.getAsJsonObject().get("test_created_on").getAsLong()));
            assertTrue(table + " " + times, times.contains(stored.get(0).test_created_on) && times.contains(stored.get(1).test_created_on));
        }

        // Today's breath widget shows the latest score (on its 0-10 scale).
        MainActivity today = startHub();
        TextView score = today.findViewById(R.id.breath_score);
        assertEquals(String.format("%.1f", weaker / 10), score.getText().toString().trim());
    }

    @Test
    public void anOldAire2IsMadeToUpdateAndTheDownloadedFirmwareGoesToTheDfuService() throws Exception {
        BreathDevice device = BreathDevice.install(app, GEN2, true, "2.8");
        Activity breath = openBreathTest();
        device.pressButton();
        java.io.File file = new java.io.File(app.getFilesDir(), "update_file.hex");
        waitFor("the firmware download", () -> FirmwareUpdate.isUpdateAvailable() && file.exists());
        androidx.appcompat.app.AlertDialog needed = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(needed.isShowing());
        assertTrue(Screens.texts(needed.getWindow().getDecorView()).contains("Important firmware update needed!"));

        // "Update" goes back to the hub, which offers the downloaded update; its button leads on to the update.
        needed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity hub = Screens.start(shadowOf(breath).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer != needed && offer.isShowing());
        offer.findViewById(R.id.firmware_update_info_positive_btn).performClick();
        offer.findViewById(R.id.firmware_update_info_positive_btn).performClick();
        Intent dfu = shadowOf(hub).getNextStartedActivity();
        assertEquals(DFUActivity.class.getName(), dfu.getComponent().getClassName());
        Activity update = Screens.start(dfu);

        // The update screen hands the device and the served file (Intel HEX) to Nordic's DFU service.
        Intent service = startedDfuService();
        assertEquals(GEN2, service.getStringExtra(no.nordicsemi.android.dfu.DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String path = service.getStringExtra(no.nordicsemi.android.dfu.DfuBaseService.EXTRA_FILE_PATH);
        assertEquals(file.getPath(), new java.io.File(path).getPath());
        String hex = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        assertTrue(hex.startsWith(":") && hex.trim().endsWith(":00000001FF"));
    }

    /** The DFU service intent the update screen started. */
    private Intent startedDfuService() {
        Intent service = shadowOf(app).getNextStartedService();
        while (service != null && !service.getComponent().getClassName().equals(DfuBaseService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);
        return service;
    }

    @Test
    public void theFirmwareBadgeInMyDevicesUpdatesTheDeviceAndTheAppShowsItsNewVersion() throws Exception {
        BreathDevice device = BreathDevice.install(app, GEN2, true, "3.5");
        Activity breath = openBreathTest();
        device.pressButton();
        // The breath test checks the firmware: 3.5 is not too old to test with, the backend's 4.0 is downloaded.
        waitFor("the firmware download", () -> FirmwareUpdate.isDownloadComplete());
        breath.finish();

        hub.findViewById(R.id.device_status).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View badge = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.device_firmware_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.firmware_update_info_positive_btn).performClick();
        offer.findViewById(R.id.firmware_update_info_positive_btn).performClick();
        Activity update = Screens.start(shadowOf(hub).getNextStartedActivity());

        // Nordic's DFU service runs as Android runs it (its work on its own thread) and sends the image to the device.
        ServiceController<DfuBaseService> dfu = Robolectric.buildService(DfuBaseService.class, startedDfuService())
                .create().startCommand(0, 1);
        TextView title = update.findViewById(R.id.firmware_update_activity_title);
        String completed = update.getString(R.string.firmware_update_activity_title_update_completed);
        String failed = update.getString(R.string.firmware_update_activity_title_connection_error);
        waitFor("the update's end", () -> completed.equals(title.getText().toString())
                || failed.equals(title.getText().toString()));
        assertEquals(completed, title.getText().toString());
        assertEquals("4.0", device.firmware());
        dfu.destroy();

        // "Close" goes back to the hub, which connects to the device again; My devices shows its new version.
        update.findViewById(R.id.firmware_update_activity_positive_btn).performClick();
        waitFor("the connection", () -> BluetoothConnectionHandler.INSTANCE.isConnected()
                && BluetoothConnectionHandler.INSTANCE.isQueueEmpty());
        hub.getSupportFragmentManager().popBackStackImmediate();
        hub.findViewById(R.id.device_status).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View myDevices = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        List<String> shown = Screens.texts(myDevices);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("firmware 4.0")));
        assertEquals(View.GONE, myDevices.findViewById(R.id.device_firmware_badge).getVisibility());
    }
}
