/*
 * Scans for nearby Bluetooth LE advertisers whose names start with "AIRE" or "MedAIRE", shows them
 * while a pulse animation plays, and pairs with the chosen one. onResume builds a fresh list
 * adapter and calls setScanning(true), which runs a polling runnable and starts the scanner; scan
 * results are filtered and added to the list on the UI thread. Every 2.5 seconds the poll checks
 * the list: one device is paired automatically, several open a picker, and none after four checks
 * shows help text and stops. pairDevice saves the device name and address to default preferences,
 * then either uses local database records to start downloads, connect and navigate, or asks the
 * server for the device record. The scanning flag, retryCount and the shared Handler tie the
 * scanner, poll loop and buttons together.
 */
package com.prirovo.pressdemo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.Device;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.charts.AnalyticsLogger;
import app.database.AnswerTable;
import app.database.DeviceDownloadTask;
import app.database.DeviceTable;
import app.database.FeatureValueRepository;
import app.download.FeatureValuesDownloadTask;
import app.download.MultisplineDownloadTask;
import app.fragments.ResourceMappings;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DeviceScanActivity extends androidx.appcompat.app.AppCompatActivity {


    TextView cancelButton, backButton;
    Button retryButton;
    TextView titleText, text1, text2, text3;
    ImageView gen2Outline, successCheck;
    ImageView innerPulse, middlePulse, outerPulse;
    LinearLayout multipleDevicesOverlay;
    ListView devicesList;
    private DeviceListAdapter devAdapter;
    private BluetoothAdapter adapter;
    private DeviceScanner scanner;
    /**
     * Read from the "Next destination" intent extra in createUi. navigateNext switches on it and
     * DeviceDownloadTask receives it.
     */
    private String nextDestination;
    private ScanCallback scanCallback;
    /**
     * Set true by BleDeviceScanner.start and false by stop. The click handlers and pairDevice use
     * it to decide whether a scan must be stopped first.
     */
    private boolean scanning;
    /**
     * Makes onResume show the Bluetooth enable request only once. Returning from that request
     * resumes the activity again, and without this flag a refusal would bring the prompt straight
     * back.
     */
    private boolean enableRequested;
    /**
     * Counts poll ticks that found no device. pollRunnable gives up once it reaches 4, and
     * setScanning(false) resets it so the next scan gets the full number of ticks.
     */
    int retryCount = 0;
    private Handler handler;

    /**
     * Set on the first accepted scan result and never cleared, so onDestroy can log whether this
     * screen ever found a device.
     */
    private boolean deviceFound = false;

    /**
     * Called from the scan callback through runOnUiThread, so the list changes on the same thread
     * that pollRunnable reads it from. notifyDataSetChanged keeps the visible rows matching the
     * list's new sort order.
     */
    private void addDevice(DiscoveredDevice device) {
        devAdapter.addDevice(device);
        devAdapter.notifyDataSetChanged();
        deviceFound = true;
    }

    /**
     * Fading in sets alpha to 0 before making the view visible so it does not flash at full
     * opacity. Fading out only sets GONE in the end action, after the alpha reaches 0, so the view
     * stays visible while it fades.
     */
    private void animatePulse(@NonNull View pulse, int visib, int speed) {
        if (visib == View.VISIBLE) {
            pulse.setAlpha(0.f);
            pulse.setVisibility(View.VISIBLE);
            pulse.animate().alpha(1.f).setDuration(speed)
                    .setInterpolator(new AccelerateInterpolator()).start();
        } else {
            pulse.animate().alpha(0.f).setDuration(speed)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> DeviceScanActivity.hideView(pulse)).start();
        }
    }

    /**
     * Posts three cycles of ring animations to the handler. Each cycle shows the inner, middle and
     * outer rings 500 ms apart and then hides them in reverse order. Trace: the first cycle runs
     * from 1000 to 3500 ms, and delay then becomes 4500. The second cycle runs from 4500 to 7000
     * ms, and the third from 8000 to 10500 ms. The callbacks are posted up front, so a retry that
     * calls this again queues a second set that runs alongside any cycles still pending.
     */
    private void schedulePulses() {
        int delay = 1000, pulseSpeedMs = 500;

        for (int i = 0; i <= 2; i++) {
            handler.postDelayed(() -> showInnerPulse(pulseSpeedMs), delay);
            delay += pulseSpeedMs;

            handler.postDelayed(() -> showMiddlePulse(pulseSpeedMs), delay);
            delay += pulseSpeedMs;

            handler.postDelayed(() -> showOuterPulse(pulseSpeedMs), delay);
            delay += pulseSpeedMs;

            handler.postDelayed(() -> hideOuterPulse(pulseSpeedMs), delay);
            delay += pulseSpeedMs;

            handler.postDelayed(() -> hideMiddlePulse(pulseSpeedMs), delay);
            delay += pulseSpeedMs;

            handler.postDelayed(() -> hideInnerPulse(pulseSpeedMs), delay);

            // Adds a one-second pause between cycles on top of the 500 ms already added after each
            // of the first five steps.
            delay += 1000;
        }
    }

    /**
     * Creates the scanner lazily. The BleDeviceScanner constructor stores the shared scanCallback,
     * so the callback exists before start or stop uses it.
     */
    private DeviceScanner getScanner() {
        if (scanner == null) {
            scanner = new BleDeviceScanner();
        }

        return scanner;
    }

    /**
     * Accepts only devices that have a name starting with "AIRE" (for example "AIRE1") or
     * "MedAIRE". A device with a null name, or any other name, is dropped before it reaches the
     * list. The device address is logged for every result checked, matching or not.
     */
    private boolean isAireDevice(BluetoothDevice device) {

        String name = device.getName();
        Log.d("FM", " ♦ Device name = " + name + ", address = " + device.getAddress());

        return (name != null
                && ((name.length() > 3 && name.startsWith("AIRE"))
                || (name.length() > 6 && name.startsWith("MedAIRE"))));
    }

    /**
     * Does nothing when no scan is running. Otherwise it stops the scan and empties the list,
     * which leaves the retry button visible.
     */
    private void onCancelClick(@NonNull View view) {
        if (scanning) {
            setScanning(false);
            devAdapter.clearDevices();
            devAdapter.notifyDataSetChanged();
        }
    }

    /**
     * devAdapter is created only in onResume while Bluetooth is on, so a null value means scanning
     * never started here. In that case the enable request is shown again, but only when the device
     * has a Bluetooth adapter.
     */
    private void onRetryClick(@NonNull View view) {
        if (devAdapter == null) {
            // Bluetooth was off when the screen resumed: ask again to turn it on.
            if (adapter != null) startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            return;
        }
        // A retry during a scan first stops it and clears the list, which also resets retryCount.
        // The poll loop then starts over from an empty list and gets its full four ticks.
        if (scanning) {
            setScanning(false);
            devAdapter.clearDevices();
            devAdapter.notifyDataSetChanged();
        }
        schedulePulses();

        setScanning(true);
    }

    /**
     * Back works only while no scan is running, and it then goes through the overridden
     * onBackPressed.
     */
    private void onBackClick(final View view) {
        if (!scanning) {
            onBackPressed();
        }
    }

    /**
     * The row position matches the adapter's sorted list, because every addition is followed by
     * notifyDataSetChanged.
     */
    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {
        pairDevice(devAdapter.getDevice(position).device);
    }

    private void onPermissionDialogDismissed(DialogInterface dialog) {
        requestLocationPermission();
    }

    private static void onLocationDialogDismissed(DialogInterface dialog) {
    }

    /**
     * Saves the name and address first, so they are stored even if the device then turns out to be
     * unknown. The stored name must be non-null, because saveDeviceName calls startsWith on it.
     */
    private void pairDevice(BluetoothDevice device) {
        if (device == null) return;

        String name = device.getName();
        String uuid = device.getAddress();

        saveDeviceName(name);
        saveDeviceAddress(uuid);

        if (scanning) {
            setScanning(false);
        }

        DeviceTable deviceTable = new DeviceTable();
        FeatureValueRepository featureValueRepository = new FeatureValueRepository();
        // An address not found in the table gives -1. That case and the incomplete-data cases
        // below fall through to the server lookup in the final else.
        int did = deviceTable.getDeviceIdByUuid(uuid);
        final int MAX_OLD_GEN = 8;

        Device dbDevice = deviceTable.getDevice(did);
        boolean deviceGenerationTooOld = false;
        boolean isMedAireDevice = false;
        if (dbDevice != null) {
            // True only when the stored generation id is greater than 8, for example 9. A device
            // missing from the table keeps both flags false.
            deviceGenerationTooOld = dbDevice.device_gen_id > MAX_OLD_GEN;
            isMedAireDevice = dbDevice.isMA();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Pairing completes locally only when the device is known, its calibration is complete and
        // feature values for it are stored. Any other case asks the server for the device record
        // instead.
        if (did != -1 && !deviceTable.isCalibrationIncomplete(deviceTable.getDevice(did)) && featureValueRepository.hasValuesForDid(did)) {
            // The flagged device type is blocked unless AppSettings enables it. The dialog cannot
            // be cancelled, and its only button opens the store listing of a separate app, first
            // through the market scheme and then through the web URL if no app handles that
            // scheme. No device id is saved and no connection is made on this path.
            if(isMedAireDevice&&(!(AppSettings.isMedAireEnabled()))){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.simplified_patient_dialog_title)
                        .setMessage(R.string.paired_medaire_dialog_text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.simplified_patient_dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) 	{
                                Uri uri;
                                try  {
                                    uri = Uri.parse("market://details?id="+"com.prirovo.healthcare");
                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                                catch (ActivityNotFoundException e) {
                                    uri = Uri.parse("https://play.google.com/store/apps/details?id="+"com.prirovo.healthcare");
                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                            }
                        }).show();
            }
            else if(deviceGenerationTooOld){
                // OK opens this app's store page, and "Update later" brings MainActivity forward.
                // Neither button saves the device id or connects.
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Update needed")
                        .setMessage("Your device needs the latest app version, press ok to launch the Google Play Store and update your app.")
                        .setPositiveButton(Html.fromHtml("<font color='#FF7F27'>OK</font>"), (dialog, which) -> openPlayStore(dialog, which))
                        .setNegativeButton(Html.fromHtml("Update later"), (dialog, which) -> openMainActivity(dialog, which))
                        .show();
            }
            else {
                // The device id is saved only on this successful path, next to the name and
                // address saved earlier.
                Toast.makeText(this, R.string.toast_device_paired, Toast.LENGTH_SHORT).show();
                saveDeviceId(did);
                // Shared request fields: login details from preferences, app identity and the
                // device id. The calibration request below copies this map and adds to it.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("script_name", "get_feature_vals.php");
                params.put("user_email", prefs.getString("email", ""));
                params.put("user_password", prefs.getString("pwd", ""));
                params.put("app_version_code", String.valueOf(685));
                params.put("app_namespace", "com.prirovo.pressdemo");
                params.put("did", "" + did);
                //trigger feature value download
                params.put("phone_os", "Android");
                // Starts the feature value download only when no values are stored for this id.
                if(!(new FeatureValueRepository().hasValuesForDid(did) )){
                    new FeatureValuesDownloadTask().execute(params);
                }
                //get device calibration data
                Map<String, String> calibrationParams = new LinkedHashMap<>(params);
                calibrationParams.put("mode", "multispline");
                calibrationParams.put("return_cal", "t");
                Device deviceObj = deviceTable.getDevice(did);
                if (deviceObj != null) {
                    calibrationParams.put("device_gen_id", "" + deviceObj.device_gen_id);
                }
                new MultisplineDownloadTask().execute(calibrationParams);
                // Tags later crash reports with this device id.
                FirebaseCrashlytics.getInstance().setCustomKey("device ID", did);
                // The same walkthrough step 1 and progress 3 pair that onCreate checks sends the
                // user straight to the linking tutorial. Otherwise navigateNext runs after 3
                // seconds, giving the paired toast time to show.
                if (prefs.getInt("6wp walkthrough steps",-1) == 1 && prefs.getInt("User progress",0) == 3){
                    Intent intent = new Intent(CustomApplication.getAppContext(), LinkingScreenActivity.class);
                    intent.putExtra("linking screen to load", "log breath tutorial for 6wp");
                    startActivity(intent);

                } else {
                    new Handler().postDelayed(this::navigateNext, 3000);
                }
                Log.d("DeviceScanActivity", "Pair success, attempt to connect");
                // The connection attempt starts right after the navigation is started or
                // scheduled, not after it completes.
                BluetoothConnectionHandler.INSTANCE.connectToDevice(false);
            }
        } else {
            // An unknown or incomplete device is looked up by address with get_device.php. The
            // task gets this activity and nextDestination so it can carry on from there.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("script_name", "get_device.php");
            params.put("user_email", prefs.getString("email", ""));
            params.put("user_password", prefs.getString("pwd", ""));
            params.put("uuid", uuid);
            Log.d("uuid", uuid);
            new DeviceDownloadTask(this, nextDestination, uuid).execute(params);
        }

    }

    /**
     * Starting runs the poll once right away and then starts the scanner. With an empty list, that
     * first tick increments retryCount and queues the next one. Stopping removes any queued tick
     * before it stops the scanner, so a late tick cannot auto-pair or show help after the scan has
     * ended.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {
            pollRunnable.run();
            getScanner().start();
            retryButton.setVisibility(View.INVISIBLE);
            updateHeaderButtons(false);
        } else {
            handler.removeCallbacks(pollRunnable);
            retryButton.setVisibility(View.VISIBLE);

            updateHeaderButtons(true);
            retryCount = 0;
            getScanner().stop();
        }
    }

    /**
     * The parameter is the opposite of the scan state: setScanning(true) passes false, which shows
     * Cancel and hides Back while a scan runs.
     */
    private void updateHeaderButtons(boolean scanning) {
        cancelButton.setVisibility(!scanning ? View.VISIBLE : View.INVISIBLE);
        backButton.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs every 2.5 seconds while a scan is active. Trace with no results: ticks at 0, 2500, 5000
     * and 7500 ms raise retryCount to 4, and the tick at 10000 ms shows help and stops. The
     * multiple-device branch neither reposts nor stops the scan, so polling ends there and the
     * overlay waits for a list click.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCount >= 4) {
                text1.setText(getResources().getString(R.string.device_scan_activity_need_help1));
                text2.setText(getResources().getString(R.string.device_scan_activity_need_help2));
                text3.setVisibility(View.GONE);
                text2.setOnClickListener(this::openSupportUrl);

                SpannableString content = new SpannableString(text2.getText());
                // Underlines characters 6 to 27 of the help text. That string must be at least 28
                // characters long, or setSpan throws.
                content.setSpan(new UnderlineSpan(), 6, 28, 0);
                text2.setText(content);
                handler.removeCallbacks(this);
                setScanning(false);

            } else if (devAdapter.getCount() == 1) {
                successCheck.setVisibility(View.VISIBLE);
                text1.setVisibility(View.GONE);
                text2.setVisibility(View.GONE);
                text3.setVisibility(View.GONE);

                pairDevice(devAdapter.getDevice(0).device);
                handler.removeCallbacks(this);
                retryCount = 0;

            } else if (devAdapter.getCount() >= 1) {
                cancelButton.setVisibility(View.INVISIBLE);
                retryButton.setEnabled(false);
                multipleDevicesOverlay.setVisibility(View.VISIBLE);

            } else {
                text1.setText(getResources().getString(R.string.device_scan_activity_title2));
                text2.setText(getResources().getString(R.string.device_scan_activity_text2));
                text3.setText(getResources().getString(R.string.device_scan_activity_text3));
                text3.setVisibility(View.VISIBLE);
                text2.setOnClickListener(null);
                Toast.makeText(DeviceScanActivity.this, "no devices found yet", Toast.LENGTH_SHORT);
                retryCount++;
                // Reposts itself, which keeps the poll loop going until a device appears or the
                // tick limit is reached.
                handler.postDelayed(this, 2500);
            }
        }

        // Attached to the help text only in the give-up branch. The empty-list branch clears it
        // again when a new scan starts.
        private void openSupportUrl(View view) {
            openUrl(getResources().getString(R.string.support_url));
        }
    };

    private static void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    private void showInnerPulse(int speedMs) {
        animatePulse(innerPulse, View.VISIBLE, speedMs);
    }

    private void showMiddlePulse(int speedMs) {
        animatePulse(middlePulse, View.VISIBLE, speedMs);
    }

    private void showOuterPulse(int speedMs) {
        animatePulse(outerPulse, View.VISIBLE, speedMs);
    }

    private void hideOuterPulse(int speedMs) {
        animatePulse(outerPulse, View.GONE, speedMs);
    }

    private void hideMiddlePulse(int speedMs) {
        animatePulse(middlePulse, View.GONE, speedMs);
    }

    private void hideInnerPulse(int speedMs) {
        animatePulse(innerPulse, View.GONE, speedMs);
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView addressText;
        ImageView signalIcon;
        TextView nameText;
        TextView signalText;
    }

    /**
     * Tries the market scheme first and uses the web store URL if no activity can handle it. The
     * dialog arguments are ignored.
     */
    private void openPlayStore(DialogInterface dialog, int which) {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void openMainActivity(DialogInterface dialog, int which) {
        Intent intent = new Intent(CustomApplication.getAppContext(), MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of always
        // adding a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Uses the BluetoothLeScanner API, which needs API level 21.
     */
    @TargetApi(21)
    public class BleDeviceScanner extends DeviceScanner {

        BleDeviceScanner() {
            // Stores the callback in the outer field, because stopScan must get the same callback
            // object that startScan was given.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                    // Failures are only logged. The scanning flag stays true and the poll loop
                    // keeps counting, so a failed scan ends in the help text after four empty
                    // ticks.
                    switch (errorCode) {
                        case SCAN_FAILED_ALREADY_STARTED:
                            Log.e("FM", "♦ BLE scan failed, already started.");
                            break;
                        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.e("FM", "♦ BLE scan failed, application registration failed.");
                            break;
                        case SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.e("FM", "♦ BLE scan failed, power-optimized scan unsupported.");
                            break;
                        case SCAN_FAILED_INTERNAL_ERROR:
                            Log.e("FM", "♦ BLE scan failed, internal error.");
                            break;
                        case SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                            Log.e("FM", "♦ BLE scan failed, out of hardware resources.");
                            break;
                        default:
                            break;

                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Hands the result to the UI thread, because the adapter list and its views
                    // are used there.
                    runOnUiThread(() -> handleResult(result));
                }

                private void handleResult(ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // Results with no device or a non-matching name are dropped. DiscoveredDevice
                    // stores the signal strength from the moment the device was found.
                    if (device != null && isAireDevice(device)) {
                        DiscoveredDevice discoveredDevice = new DiscoveredDevice(device, result.getRssi());
                        addDevice(discoveredDevice);
                    }
                }
            };
        }

        @Override
        public void start() {
            scanning = true;

            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            // An empty filter list reports every advertiser, and name filtering is left to
            // handleResult. Low-latency mode finds devices quickly at the cost of more power.
            List<ScanFilter> emptyFilterList = new ArrayList<>();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // getBluetoothLeScanner can return null, for example while Bluetooth is off. Scanning
            // is then skipped, but the flag is still set, so the poll loop counts down to the help
            // text.
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(emptyFilterList, settings, scanCallback);
            }
            Log.d("FM", "♣ Scan Started");
        }

        @Override
        public void stop() {
            // Clears the flag before trying to stop, so the UI state is updated even when no
            // scanner is available.
            scanning = false;

            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            Log.d("FM", "♣ Scan Stopped");
        }

    }

    public abstract class DeviceScanner {

        public abstract void start();

        public abstract void stop();

    }

    /**
     * Holds the discovered devices, ordered from strongest to weakest signal, and builds their
     * rows. Position 0 is the strongest device, which is the one the single-device branch pairs
     * with.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private final ArrayList<DiscoveredDevice> devices;
        private final LayoutInflater inflater;

        public DeviceListAdapter() {
            devices = new ArrayList<>();
            inflater = DeviceScanActivity.this.getLayoutInflater();
        }

        /**
         * A device whose address is already listed is ignored and keeps the signal strength it was
         * first found with. Example: strengths -80 then -50 sort ascending to [-80, -50], and
         * reverse turns that into [-50, -80].
         */
        public void addDevice(DiscoveredDevice device) {
            String address = device.getAddress();
            boolean addDevice = true;

            for (DiscoveredDevice d : devices) {
                if (d.getAddress().equals(address)) {
                    addDevice = false;
                }
            }

            if (addDevice) {
                devices.add(device);
                Collections.sort(devices, Comparator.comparingInt(DiscoveredDevice::getRssi));
                Collections.reverse(devices);
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent means the layout's root parameters are not applied
                // against the list.
                convertView = inflater.inflate(R.layout.item_device, null);
                holder = new ViewHolder();
                holder.addressText = convertView.findViewById(R.id.device_address);
                holder.nameText = convertView.findViewById(R.id.device_name);
                holder.signalIcon = convertView.findViewById(R.id.signal_strength_icon);
                holder.signalText = convertView.findViewById(R.id.signal_strength_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DiscoveredDevice device = devices.get(position);
            String name = device.getName();
            String address = device.getAddress();
            int rssi = device.getRssi();

            if (name != null && !name.isEmpty()) {
                holder.nameText.setText(name);
            } else {
                holder.nameText.setText(R.string.unknown_device);
            }
            holder.addressText.setText(address);
            holder.signalIcon.setImageDrawable(
                    AppCompatResources.getDrawable(
                            getApplicationContext(),
                            signalIconFor(rssi)
                    )
            );
            // Shows the raw signal strength number, formatted with the English locale.
            holder.signalText.setText(
                    String.format(
                            Locale.ENGLISH,
                            "%s",
                            rssi
                    )
            );

            Log.d("FM", "New device found, " + name + ", UUID = " + address);

            return convertView;
        }

        public void clearDevices() {
            devices.clear();
        }

        public DiscoveredDevice getDevice(int position) {
            return devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids change whenever the list is re-sorted.
            return i;
        }

    }

    /**
     * Pairs a Bluetooth device with the signal strength of the scan result it was found in.
     */
    public class DiscoveredDevice {

        private final BluetoothDevice device;
        private final int rssi;

        DiscoveredDevice(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        public String getAddress() {
            return device.getAddress();
        }

        public String getName() {
            return device.getName();
        }

        public int getRssi() {
            return rssi;
        }

    }


    /**
     * Returns true when nothing has been saved yet. saveDeviceName writes this key from the name
     * prefix.
     */
    public boolean isGen2Device() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("BLE device is gen 2", true);
    }

    @Override
    public void onBackPressed() {
        // Records in preferences that the user left this screen with Back, before the default back
        // handling finishes the activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("pressed back from device scan activity",true).apply();
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // For walkthrough step 1 with progress 3, the preference keyed by
        // ResourceMappings.DISABLED is set to false.
        if (prefs.getInt("6wp walkthrough steps", -1) == 1 && prefs.getInt("User progress",0) == 3){
            prefs.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED),false).apply();
        }
        AnswerTable answerTable = new AnswerTable();
        LinkedHashMap<Integer, Answer> answers = answerTable.getAnswersByUser(AppSettings.getUserId());
        // Looks up this user's answer stored under key 3.
        Answer answer = answers.get(6-3);
        // Users with no stored expiry time whose answer is "AU" or "CA" see a prompt and the
        // activity finishes. finish does not return, so the rest of onCreate still runs.
        if (prefs.getLong("sub expiry time ms", -1) == -1 &&(answer!=null)&&(answer.answer.equals("AU")||answer.answer.equals("CA"))){
            Toast.makeText(this, "Please activate your membership.", Toast.LENGTH_LONG).show();
            finish();
        }
        // The window feature must be requested before setContentView adds content, or the
        // framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar);
        supportActionBar.hide();
        setContentView(R.layout.activity_device_scan);
        createUi();
    }

    private void createUi() {
        cancelButton = findViewById(R.id.device_scan_activity_btn_cancel);
        backButton = findViewById(R.id.device_scan_activity_btn_back);
        retryButton = findViewById(R.id.device_scan_activity_btn_retry);
        titleText = findViewById(R.id.device_scan_activity_title);
        text1 = findViewById(R.id.device_scan_activity_text1);
        text2 = findViewById(R.id.device_scan_activity_text2);
        text3 = findViewById(R.id.device_scan_activity_text3);
        innerPulse = findViewById(R.id.inner_pulse);
        middlePulse = findViewById(R.id.middle_pulse);
        outerPulse = findViewById(R.id.outer_pulse);
        // The rings start hidden so the first fade-in in animatePulse begins from a hidden view.
        innerPulse.setVisibility(View.GONE);
        middlePulse.setVisibility(View.GONE);
        outerPulse.setVisibility(View.GONE);
        gen2Outline = findViewById(R.id.device_gen2_outline);
        successCheck = findViewById(R.id.device_scan_success_check);
        multipleDevicesOverlay = findViewById(R.id.multiple_devices_overlay);
        devicesList = findViewById(R.id.multiple_devices_list);

        AnalyticsLogger.logEvent("viewed_device_scan_screen");
        // The handler has to exist before schedulePulses posts to it. It is also shared by the
        // poll loop.
        handler = new Handler();

        schedulePulses();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Intent intent = getIntent();
        nextDestination = intent.getStringExtra("Next destination");

        cancelButton.setOnClickListener(this::onCancelClick);
        retryButton.setOnClickListener(this::onRetryClick);
        backButton.setOnClickListener(this::onBackClick);

        // Devices not marked as generation 2 get the power-highlighted outline image instead of
        // the layout's default.
        if (!isGen2Device()) {
            gen2Outline.setImageDrawable(getDrawable(R.drawable.aire_device_power_highlighted));
        }

        devicesList.setOnItemClickListener(this::onDeviceItemClick);

        // Ensure BLE support before starting.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE support the adapter is never looked up and stays null, so onResume never
            // starts a scan.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        } else {
            //check if gps is enabled
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d("location_test", String.valueOf(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
                // This only informs the user. The screen continues and scanning is not blocked
                // when GPS is off.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.dialog_permission_not_given_title);
                builder.setMessage(R.string.no_location);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
            // Get a reference to the BluetoothAdapter through BluetoothManager.

            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();

            // A device without Bluetooth cannot scan, so the screen closes. The return skips the
            // permission request below.
            if (adapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                // Drops any current device connection before scanning. A new one is opened only
                // after a successful pairing.
                BluetoothConnectionHandler.INSTANCE.disconnect();
            }

            // Explain and request the location permission when it is still needed.
            if (Build.VERSION.SDK_INT >= 23) {
                // On API 23 and later, a missing location permission is explained first.
                // Dismissing the dialog calls requestLocationPermission, and its result comes back
                // to onRequestPermissionsResult with request code 2.
                if (!AppUtils.hasLocationPermission()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.dialog_permission_required_title)
                            .setMessage(R.string.dialog_permission_required_text)
                            .setNeutralButton(android.R.string.ok, null)
                            .setOnDismissListener(this::onPermissionDialogDismissed);
                    builder.show();
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Logs the not-found event only if no device was ever added while this activity existed.
        if (!deviceFound) {
            AnalyticsLogger.logEvent("exited_device_scan_not_found");
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan and clears the list only if a scan could have been started. onResume
        // builds a fresh adapter and starts again when the screen comes back.
        if (adapter != null && adapter.isEnabled() && devAdapter != null) {
            setScanning(false);
            devAdapter.clearDevices();
            devAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 2 is the request code used in requestLocationPermission. A denial only shows a
        // notice, and scanning goes on without the permission.
        if (requestCode == 2) {
            // An interrupted request delivers empty results.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("FM", "♦ Fine location permission granted");
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.functionality_limited);
                builder.setMessage(R.string.location_denied_message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(DeviceScanActivity::onLocationDialogDismissed);
                builder.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensure Bluetooth is enabled before starting the scan.
        if (adapter != null && adapter.isEnabled()) {
            // Each resume with Bluetooth on gets a new empty adapter and starts a new scan. The
            // overlay from an earlier multiple-device result is hidden.
            enableRequested = false;
            devAdapter = new DeviceListAdapter();
            devicesList.setAdapter(devAdapter);
            setScanning(true);
            multipleDevicesOverlay.setVisibility(View.GONE);
        } else if (adapter != null && !enableRequested) {
            // Marked before the request starts, so the onResume that follows the enable prompt
            // does not show it again.
            enableRequested = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @TargetApi(23)
    private void requestLocationPermission() {
        // Requests fine location with request code 2, which onRequestPermissionsResult checks for.
        requestPermissions(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                2
        );
    }

    public void openUrl (String urlToOpen) {
        // Opens the address with whatever app handles ACTION_VIEW for it. If no app can handle it,
        // startActivity throws.
        final Intent webActivityOpeningIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
        startActivity(webActivityOpeningIntent);
    }

    public void navigateHome() {
        AppUtils.openHomeScreen(this);
    }

    /**
     * Stores the Bluetooth address of the paired device in default preferences under "BLE device
     * address".
     */
    public void saveDeviceAddress(String newAddress) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("BLE device address", newAddress);
        editor.apply();
    }

    /**
     * Stores the database id of the paired device, saved only after pairing succeeds locally.
     */
    public void saveDeviceId(int id) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt("BLE device ID", id);
        editor.apply();
    }

    public void saveDeviceName(String newName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BLE device name", newName);
        editor.apply();

        // Generation 2 is derived from the name prefix. For example, a name beginning "AIRE2"
        // gives true and "AIRE1" gives false. The result is stored for isGen2Device.
        boolean gen2 = newName.startsWith("AIRE2") || newName.startsWith("MedAIRE2");
        prefs.edit().putBoolean("BLE device is gen 2", gen2).apply();
    }

    private int signalIconFor(int rssi) {
        // Maps the signal strength to one of five icons by strict thresholds. For example, -60 is
        // not above -26 but is above -77, so it gets ic_signal_1; -80 gets ic_signal_cellular_0.
        if (rssi > 76) {
            return R.drawable.ic_signal_4;
        } else if (rssi > 25) {
            return R.drawable.ic_signal_3;
        } else if (rssi > -26) {
            return R.drawable.ic_signal_2;
        } else if (rssi > -77) {
            return R.drawable.ic_signal_1;
        } else {
            return R.drawable.ic_signal_cellular_0;
        }
    }

    private void navigateNext(){
        // Switching on a null String throws, so this path needs the "Next destination" extra to be
        // set. Any other value goes to the home screen.
        switch(nextDestination) {
            case "oldSettingsFragment":
                startActivity(new Intent(CustomApplication.getAppContext(), MainActivity.class).putExtra("frag to load", "oldSettingsFragment"));
                break;

            case "ChallengeTabFragment":
                startActivity(new Intent(CustomApplication.getAppContext(), MainActivity.class).putExtra("frag to load", "ChallengeTabFragment"));
                break;

            default:
                navigateHome();
        }
    }

}
