/*
 * Runs a Bluetooth LE firmware update through the DFU library's service and switches one screen
 * between progress, success, connection-error and low-battery states. onCreate starts the service
 * only on first creation and registers dfuListener and lowBatteryListener, whose callbacks drive
 * the views. A completion that arrives while the activity is paused only sets updateComplete,
 * which is saved with the instance state and finished by onResume. stageCount counts stage
 * callbacks, so overlay texts only move forward and the delayed hint appears only if no stage has
 * begun.
 */
package com.prirovo.pressdemo;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.DfuLibrary.dfu.DfuBaseService;

import kotlin.Unit;

import app.fragments.DailyRefresher;

import app.charts.AnalyticsLogger;

import app.firmware.FirmwareUpdate;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuController;
import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class DFUActivity extends AppCompatActivity {

    private TextView titleText;
    private TextView mainText;
    private TextView warningText;
    private ImageView iconImage;
    private ProgressBar progressBar;
    private TextView overlayLoadingText;
    private TextView overlayMainText;
    private RelativeLayout overlayLayout;
    private Button positiveButton;
    private TextView negativeButton;
    private TextView batteryLevelText;

    /**
     * Set only by the startDfu call in onCreate, so it stays null when the activity is recreated
     * from saved state; the low-battery listener checks for null before aborting.
     */
    private DfuController dfuController;

    // set to true if the update completes while the activity is not resumed, so onResume shows the completed state.
    boolean updateComplete;

    // Firmware file and bluetooth address

    String firmwarePath = CustomApplication.getAppContext().getFilesDir() + "/update_file.hex";
    /**
     * Deleted after a successful update; startDfu itself takes its file path from the intent
     * extra, not from this field.
     */
    File firmwareFile = new File(firmwarePath);
    /**
     * Field initializers run at construction, so CustomApplication.getAppContext() must already be
     * available by then.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
    String bluetoothAddress = prefs.getString("BLE device address", "Bluetooth address not set");
    /**
     * Incremented by onDfuProcessStarting, onEnablingDfuMode and onDeviceConnecting. For example,
     * the first onDfuProcessStarting sees 0, shows loading text 2 and leaves 1, so the 7 s hint
     * check then finds a stage already started.
     */
    int stageCount = 0;

    // used to determine whether the completed state can be shown immediately.
    boolean resumed;

    // set when the update is aborted for low battery, so the abort keeps the low battery screen.
    private boolean lowBattery;

    // error listener to support in-app low battery error handling
    private final DfuLogListener lowBatteryListener = new DfuLogListener() {
        @Override
        public void onLogEvent(final String deviceAddress, final int error, final String message) {
            // The flag is set before abort() because abort leads to onDfuAborted, which reads
            // lowBattery to keep this screen instead of showing the connection error.
            if (message.equals("[DFU] low_battery")) {
                showBatteryLow();
                lowBattery = true;
                if (dfuController != null) dfuController.abort();
            }
        }
    };

    // in app listener for various dfu stages and events
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d("firmware", "progress changed");
            Log.d("firmware_progress", String.valueOf(percent));
            // The first progress report hides the loading overlay so the progress bar underneath
            // is seen.
            if (overlayLayout != null) overlayLayout.setVisibility(View.GONE);
            progressBar.setProgress(percent);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d("firmware", "dfu process starting");
            // Once the service starts, the app's own BLE link is dropped through the handler's
            // connection callback.
            BluetoothConnectionHandler.INSTANCE.runOnConnection(bleConnection -> disconnectBle(bleConnection));
            // Loading text 2 is only applied while at most one earlier stage has been counted.
            if (stageCount < 2) {
                overlayLoadingText.setText(R.string.firmware_update_activity_overlay_loading_text_2);
            }
            stageCount++;
        }

        // Kotlin callback shape: the Boolean is ignored and null is returned for the Unit result.
        private Unit disconnectBle(Boolean bleConnection) {
            BluetoothConnectionHandler.INSTANCE.disconnect();
            return null;
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d("firmware", "firmware validating");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d("firmware", "enabled dfu mode");
            // Loading text 3 is only applied while fewer than three stages have been counted.
            if (stageCount < 3) {
                overlayLoadingText.setText(R.string.firmware_update_activity_overlay_loading_text_3);
            }
            stageCount++;
        }

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d("firmware", "device connecting to dfu service");
            stageCount++;
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d("firmware", "device disconnecting");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Views are only updated while resumed; otherwise the flag defers the same work to
            // onResume.
            if (resumed){
                Log.d("firmware", "dfu completed");
                Map<String, Object> oldNewFWMap = new HashMap<>();
                Bundle fwVersions = new Bundle();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String oldFW = prefs.getString("fw_version", "Device firmware not set");
                oldNewFWMap.put("old fw version",oldFW);
                fwVersions.putString("old_fw_version", oldFW);
                // The Double is stored via toString, so a version of 1.2 is saved as "1.2".
                Double newFW = FirmwareUpdate.getLatestVersion();
                prefs.edit().putString("fw_version", newFW.toString()).apply();
                oldNewFWMap.put("new fw version",String.valueOf(newFW));
                fwVersions.putString("new_fw_version",String.valueOf(newFW));
                AnalyticsLogger.logEventWithBundle("updated_firmware", fwVersions);
                // Resets FirmwareUpdate's download and availability flags and removes the
                // downloaded hex file.
                FirmwareUpdate.setDownloadComplete(false);
                FirmwareUpdate.setUpdateAvailable(false);
                if (firmwareFile.exists()) {firmwareFile.delete();}
                showUpdateComplete();
                // Cancelled after a 200 ms delay, presumably so the service's own final
                // notification post does not reappear after cancelling.
                new Handler().postDelayed(this::cancelDfuNotificationOnComplete, 200);}
                else { updateComplete = true; }
        }


        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.d("firmware", "dfu aborted");
            // With low battery the log listener has already shown its own screen, so only the
            // notification and analytics steps run.
            if (!lowBattery) showConnectionError();
            new Handler().postDelayed(this::clearNotification, 200);
            AnalyticsLogger.logEvent("update_firmware_aborted");

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.d("firmware", "error. type: " + errorType + " error: " + error + " msg: " + message);
            showConnectionError();
            // Runs on each error callback, alongside the error screen and the failure analytics
            // event.
            DailyRefresher.getInstance().updateScore(-200);
            AnalyticsLogger.logEvent("update_firmware_failed");

        }

        // Same notification cancel as clearNotification and the activity's cancelNotification.
        private void cancelDfuNotificationOnComplete() {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(DfuBaseService.NOTIFICATION_ID);
        }

        private void clearNotification() {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(DfuBaseService.NOTIFICATION_ID);
        }
    };

    private void bindViews() {
        titleText = findViewById(R.id.firmware_update_activity_title);
        mainText = findViewById(R.id.firmware_update_activity_main_text);
        progressBar = findViewById(R.id.firmware_update_activity_progress_bar);
        overlayLayout = findViewById(R.id.dfu_activity_loading_layout);
        overlayLoadingText = findViewById(R.id.dfu_overlay_loading_text);
        overlayMainText = findViewById(R.id.dfu_overlay_main_text);
        positiveButton = findViewById(R.id.firmware_update_activity_positive_btn);
        negativeButton = findViewById(R.id.firmware_update_activity_negative_btn);
        warningText = findViewById(R.id.firmware_update_activity_warning_text);
        batteryLevelText = findViewById(R.id.firmware_update_activity_warning_battery_level);
        iconImage = findViewById(R.id.firmware_update_activity_image);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes this screen.
        Toast.makeText(this,getResources().getString(R.string.firmware_update_activity_back_nav_blocked_message),Toast.LENGTH_SHORT).show(); // Back Navigation not allowed while update in progress
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setContentView(R.layout.activity_firmware_update);
        bindViews();
        // Keeps the display on for the length of the update.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After recreation the running service is not started again; only the listeners are
        // re-registered below.
        if (savedInstanceState == null) dfuController = startDfu();

        // Restores a completion that arrived while paused, so onResume after recreation still
        // shows the completed screen.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            updateComplete = savedInstanceState.getBoolean("Update Complete");
        }
        // These registrations pair with the unregistrations in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
        DfuServiceListenerHelper.registerLogListener(this, lowBatteryListener);
        showDelayedHint();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);
        DfuServiceListenerHelper.unregisterLogListener(this,lowBatteryListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Repeats the completion steps of onDfuCompleted without the analytics event or reading
        // the old version.
        if (updateComplete) {
            Log.d("firmware", "dfu completed");
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Double newFW = FirmwareUpdate.getLatestVersion();
            prefs.edit().putString("fw_version", newFW.toString()).apply();
            FirmwareUpdate.setDownloadComplete(false);
            FirmwareUpdate.setUpdateAvailable(false);
            if (firmwareFile.exists()) {firmwareFile.delete();}
            showUpdateComplete();
            // The 200 ms delay matches the cancel done in onDfuCompleted.
            new Handler().postDelayed(this::cancelNotification, 200);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key must match the one read in onCreate.
        outState.putBoolean("Update Complete", updateComplete);
    }
    private void cancelNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(DfuBaseService.NOTIFICATION_ID);
    }

    /**
     * Seven seconds after creation or a retry, swaps the overlay text for the delay hint only if
     * no stage callback has run yet.
     */
    private void showDelayedHint() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            if (stageCount < 1){
                overlayMainText.setText(R.string.firmware_update_activity_overlay_delay_text);
            }}
        }, 7000);
    }

    private void showUpdateComplete() {
        progressBar.setVisibility(View.GONE);
        titleText.setText(R.string.firmware_update_activity_title_update_completed);
        warningText.setVisibility(View.GONE);
        mainText.setText(getResources().getString(R.string.firmware_update_activity_update_completed));
        positiveButton.setText(R.string.firmware_update_activity_btn_close);
        iconImage.setImageResource(R.drawable.ic_firmware_update_success);
        positiveButton.setVisibility(View.VISIBLE);
        // Close returns to MainActivity through returnToMain.
        positiveButton.setOnClickListener(this::onCompleteCloseClick);
    }

    private void onCompleteCloseClick(View v) {
        returnToMain();
    }

    /**
     * Hides the overlay and progress bar and offers Retry (restart) and Cancel (finish).
     */
    private void showConnectionError() {
        overlayLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        titleText.setText(R.string.firmware_update_activity_title_connection_error);
        mainText.setText(R.string.firmware_update_activity_main_text_retry);
        positiveButton.setText(R.string.firmware_update_activity_btn_retry);
        positiveButton.setVisibility(View.VISIBLE);
        iconImage.setImageResource(R.drawable.ic_firmware_update_connection_failed);
        positiveButton.setOnClickListener(this::onRetryClick);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(this::onCancelClick);
    }

    private void onCancelClick(View v) {
        finish();
    }

    private void showBatteryLow() {
        overlayLayout.setVisibility(View.GONE);
        iconImage.setImageResource(R.drawable.ic_firmware_update_connection_failed);
        progressBar.setVisibility(View.GONE);
        titleText.setText(R.string.firmware_update_activity_title_update_postponed);
        warningText.setText(R.string.firmware_update_activity_warning_low_battery);
        mainText.setText((R.string.firmware_update_activity_warning_low_battery_message));
        batteryLevelText.setVisibility(View.VISIBLE);
        // The stored value is a fraction, so 0.42 shows "Battery level = 42% ", and the -1 default
        // shows "-100%".
        float batteryLevel = getBatteryLevel();
        String batteryMessage = String.format(Locale.ENGLISH,"Battery level = %.0f%% ",batteryLevel*100);
        batteryLevelText.setText(batteryMessage);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(R.string.firmware_update_activity_btn_ok);
        positiveButton.setOnClickListener(this::onBatteryOkClick);
        // Only the OK button stays on this screen; it returns to MainActivity.
        negativeButton.setVisibility(View.INVISIBLE);
    }

    private void onBatteryOkClick(View view) {
        returnToMain();
    }

    private void onRetryClick(View v) {
        // Restarts the service, re-arms the 7 s hint and puts the views back into the progress
        // state.
        startDfu();
        showDelayedHint();
        showProgress();
    }

    private void returnToMain() {
        // Reconnects the app's BLE link; FLAG_ACTIVITY_CLEAR_TOP closes activities above an
        // existing MainActivity in the task.
        BluetoothConnectionHandler.INSTANCE.connectToDevice(false);
        Intent intent = new Intent(DFUActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showProgress() {
            overlayLayout.setVisibility(View.VISIBLE);
            overlayMainText.setText(R.string.firmware_update_activity_overlay_main_text);
            overlayLoadingText.setText(R.string.firmware_update_activity_overlay_loading_text);
            positiveButton.setVisibility(View.INVISIBLE);
            negativeButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            titleText.setText(R.string.firmware_update_activity_title);
            mainText.setText(R.string.firmware_update_activity_main_text);
            warningText.setText(R.string.firmware_update_activity_warning_text);
            iconImage.setImageResource(R.drawable.ic_firmware_update_main);
    }

    private DfuController startDfu() {
        // Get device address and DFU file location
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to a placeholder string when no address has been stored.
        String bleAddress = prefs.getString("BLE device address","Bluetooth address not set");
        String fwPath = getIntent().getStringExtra("firmware_update_file");
        // Sends the intent's file as the application image, together with the raw init packet
        // resource.
        DfuServiceInitiator service = new DfuServiceInitiator(bleAddress)
                .setBinOrHex(DfuBaseService.TYPE_APPLICATION,fwPath)
                .setInitFile(R.raw.firmware_init);

        // Must set up notification channel on O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel before the service can post its notification.
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        return service.start(this, DfuBaseService.class);
    }

    public float getBatteryLevel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Returns -1.0f when no level has been stored.
        float batteryPercentage = prefs.getFloat("Device Battery Percentage", -1.0f);
        return batteryPercentage;
    }
}
