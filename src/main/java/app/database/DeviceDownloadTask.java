/*
 * Downloads the record for one scanned device over an HTTP POST on a background thread, then on
 * the UI thread parses it, rewrites the local device table and decides what the user sees next.
 * doInBackground only returns the raw response text, with an empty string standing for a failed
 * request; onPostExecute does the parsing, database writes and dialog or screen changes. A single
 * device with a non-zero id is either refused as deactivated, or saved with its eight feature
 * values and then routed to a notice dialog, an update prompt, pairing with two follow-up
 * downloads, or a support chat. The owning activity is held weakly, and if it is gone when the
 * response arrives the parsed devices are just saved.
 */
package app.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import app.charts.CrispChatHelper;
import app.download.FeatureValuesDownloadTask;
import app.download.MultisplineDownloadTask;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.FeatureValue;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.crisp.client.data.SessionEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class DeviceDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Weak so the activity can be collected while the request runs; onPostExecute checks get()
     * once before any UI work and otherwise falls back to saving the devices.
     */
    private WeakReference<Activity> activityRef = null;
    /**
     * Screen that started the download; after a successful pairing it picks where the user is
     * sent. It may be null, which onPostExecute turns into an empty string before the switch.
     */
    private String source = "";
    /**
     * Not read by doInBackground; it is only attached to the chat session events sent from the
     * deactivated, invalid-data and not-found paths.
     */
    private String serial = "";

    /**
     * @param activity The activity that owns this task and will receive the result.
     * @param source   the screen that initiated the task
     */
    public DeviceDownloadTask(Activity activity, String source, String serial) {
        super();
        activityRef = new WeakReference<>(activity);
        this.source = source;
        this.serial = serial;
    }

    /**
     * OK button of the deactivated-device dialog: closes the dialog and reopens the main activity
     * with the frag to load extra set to the settings fragment.
     */
    private static void openSettingsFragment(Activity activity, DialogInterface dialog, int id) {
        dialog.dismiss();
        // open old app settings page
        final Intent forward_intent = new Intent(CustomApplication.getAppContext(), MainActivity.class).putExtra("frag to load", "oldSettingsFragment");
        activity.startActivity(forward_intent);
    }

    /**
     * Tries the store app's market URI for this app's own package first; when nothing can handle
     * that scheme, ActivityNotFoundException falls back to the store's web page.
     */
    private static void openPlayStoreUpdate(Activity activity, DialogInterface dialog, int id) {
        final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Don't update button of the update prompt: starts the main activity with no transition
     * animation.
     */
    private static void openMainActivity(Activity activity, DialogInterface dialog, int id) {
        final Intent intent = new Intent(CustomApplication.getAppContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Contact button of the deactivated-device dialog: sends a device_deactivated session event
     * with the serial and device id through the chat helper, then starts the main activity with
     * the same action open crisp action used by the other support paths.
     */
    private void reportDeactivatedDevice(Device device, Activity activity, DialogInterface dialog, int id) {
        dialog.dismiss();
        // open chat with deactivated device message
        final SessionEvent deactivatedDeviceEvent = new SessionEvent("device_deactivated", SessionEvent.Color.BROWN);
        deactivatedDeviceEvent.setString("serial", serial);
        deactivatedDeviceEvent.setInt("did", device.device_id);
        CrispChatHelper.INSTANCE.sendSessionEvent(activity, deactivatedDeviceEvent);
        final Intent message_send_intent = new Intent(CustomApplication.getAppContext(), MainActivity.class);
        message_send_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        message_send_intent.setAction("action open crisp");
        activity.startActivity(message_send_intent);
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        // Only the first map is used; it holds the POST fields built by the caller.
        Map<String, String> postParams = maps[0];
        String server_response;
        try {
            server_response = AppUtils.sendPostRequest(postParams);
        } catch (IOException e) {
            // A network failure becomes an empty string, which onPostExecute treats as a
            // connection problem rather than a server error.
            server_response = "";
            Log.e("FM", " !!! HTTP POST to download devices failed !!!");
        }
        return server_response;
    }

    @Override
    protected void onPostExecute(final String result) {
        String server_response = result;
        // Three outcomes by length: empty gives the check-connection toast, 1 to 3 characters is
        // treated as a server error without parsing, and anything longer is parsed. For example
        // "{}" has 2 characters and goes to the server-error branch.
        if (server_response.length() > 0) {
            Gson parser = new Gson();
            if (server_response.length() > 3) {//arbitrary valid JSON length
                // A single JSON object such as {...} becomes a one-element array, so Gson can bind
                // it to Device[].
                server_response = "[" + server_response + "]";
                Device[] devices_parsed;
                try {
                    // Malformed text throws JsonSyntaxException, a subclass of JsonParseException,
                    // and processing ends here before the device table is touched.
                    devices_parsed = parser.fromJson(server_response, Device[].class);
                } catch (JsonParseException e) {
                    Toast.makeText(CustomApplication.getAppContext(), R.string.toast_contact_through_crisp, Toast.LENGTH_LONG).show();
                    Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading devices, indicates server-side error!");
                    return;
                }
                List<Device> devices = Arrays.asList(devices_parsed);
                DeviceTable deviceTable = new DeviceTable();
                // The table is emptied before any branch is chosen, so the deactivated and
                // not-found paths below also leave it without the old devices.
                deviceTable.clearDevices();

                // Fetched up front, but only the pairing branch sets a key on it.
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (activityRef.get() != null) {

                    final Activity activity = activityRef.get();

                    // we take just the 0th one right now
                    if (devices.size() == 1 && devices.get(0).device_id != 0) {
                        final Device device = devices.get(0);
                        Log.d("download_devices", device.toString());


                        // if device is disable do not save it, tell the user to reach out to us
                        if (Objects.equals(device.is_activated, "f")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                            builder.setMessage("This device was reported to be faulty, so it has been de-activated. If you think this was in error, contact us.")
                                    .setPositiveButton(R.string.ok, (dialog, id) -> openSettingsFragment(activity, dialog, id))
                                    .setNegativeButton(R.string.contact_us, (dialog, id) -> reportDeactivatedDevice(device, activity, dialog, id));

                            builder.show();

                        } else {

                            // The device row is written here, ahead of any dialog, and the
                            // returned flag is only consulted if neither the MA notice nor the
                            // update prompt applies.
                            boolean devicePaired = deviceTable.saveDevice(device);
                            boolean isGen2 = device.isGen2();
                            boolean isENS = device.isENS();
                            // Example: device_gen_id 9 gives true, 8 gives false.
                            boolean deviceUpdateNeeded = device.device_gen_id > 8;

                            //region Store the device's feature values
                            FeatureValueRepository fvr = new FeatureValueRepository();
                            // Eight values are built from the downloaded fields: four s1 values
                            // whose fourth constructor argument is 24 for ENS devices and 1
                            // otherwise, and four s2 values using 11 for Gen2 devices and 4
                            // otherwise. The second argument is 2, 3, 4 and 5 for the h2 at 10, h2
                            // at 50, ch4 at 10 and ch4 at 50 fields in that order.
                            List<FeatureValue> values = new ArrayList<>();
                            FeatureValue s1H2At10;
                            s1H2At10 = new FeatureValue(0, 2, device.device_id, (isENS) ? 24 : 1, 1, device.s1_h2_10);
                            values.add(s1H2At10);
                            FeatureValue s1H2At50;
                            s1H2At50 = new FeatureValue(0, 3, device.device_id, (isENS) ? 24 : 1, 1, device.s1_h2_50);
                            values.add(s1H2At50);
                            FeatureValue s1Ch4At10;
                            s1Ch4At10 = new FeatureValue(0, 4, device.device_id, (isENS) ? 24 : 1, 1, device.s1_ch4_10);
                            values.add(s1Ch4At10);
                            FeatureValue s1Ch4At50;
                            s1Ch4At50 = new FeatureValue(0, 5, device.device_id, (isENS) ? 24 : 1, 1, device.s1_ch4_50);
                            values.add(s1Ch4At50);
                            FeatureValue s2H2At10;
                            s2H2At10 = new FeatureValue(0, 2, device.device_id, (isGen2) ? 11 : 4, 1, device.s2_h2_10);
                            values.add(s2H2At10);
                            FeatureValue s2H2At50;
                            s2H2At50 = new FeatureValue(0, 3, device.device_id, (isGen2) ? 11 : 4, 1, device.s2_h2_50);
                            values.add(s2H2At50);
                            FeatureValue s2Ch4At10;
                            s2Ch4At10 = new FeatureValue(0, 4, device.device_id, (isGen2) ? 11 : 4, 1, device.s2_ch4_10);
                            values.add(s2Ch4At10);
                            FeatureValue s2Ch4At50;
                            s2Ch4At50 = new FeatureValue(0, 5, device.device_id, (isGen2) ? 11 : 4, 1, device.s2_ch4_50);
                            values.add(s2Ch4At50);
                            // Stored for every device that was not refused, before and regardless
                            // of which dialog or pairing branch follows.
                            fvr.saveValues(values, true);
                            //endregion

                            //region notify the patient this kit is a simplified device meant for the healthcare app
                            if (device.isMA() && !AppSettings.isSimplifiedPatientDialogSuppressed()) {
                                // Not cancelable, so the dialog can only be left through its
                                // single button, which opens the store listing of a different app
                                // with the same web fallback.
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.simplified_patient_dialog_title)
                                        .setMessage(R.string.paired_medaire_dialog_text)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.simplified_patient_dialog_yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.healthcare")));
                                                } catch (ActivityNotFoundException anfe) {
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.healthcare")));
                                                }
                                            }
                                        })
                                        .show();
                            } else if (deviceUpdateNeeded) {

                                // Uses the AndroidX dialog builder; the OK label is HTML-coloured
                                // text built with Html.fromHtml.
                                new androidx.appcompat.app.AlertDialog.Builder(activity)
                                        .setTitle("Update needed")
                                        .setMessage("Your device needs the latest app version, press ok to launch the Google Play Store and update your app.")
                                        .setPositiveButton(Html.fromHtml("<font color='#FF7F27'>OK</font>"), (dialog, id) -> openPlayStoreUpdate(activity, dialog, id))
                                        .setNegativeButton("Don't update", (dialog, id) -> openMainActivity(activity, dialog, id))
                                        .show();

                            } else if (devicePaired) {
                                //region Pair with device
                                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityRef.get().getApplicationContext());

                                Toast.makeText(CustomApplication.getAppContext(), R.string.toast_device_paired, Toast.LENGTH_SHORT).show();

                                final int createdDevice = device.device_id;
                                // apply() writes to disk asynchronously, but the new value is
                                // visible at once to later reads of these preferences in this
                                // process.
                                sharedPreferences.edit().putInt("BLE device ID", createdDevice).apply();

                                // LinkedHashMap keeps the fields in insertion order; the version
                                // code below is a fixed literal rather than read from the package.
                                Map<String, String> fvDownloadTaskParams = new LinkedHashMap<>();
                                fvDownloadTaskParams.put("script_name", "get_feature_vals.php");
                                fvDownloadTaskParams.put("user_email", sharedPreferences.getString("email", ""));
                                fvDownloadTaskParams.put("user_password", sharedPreferences.getString("pwd", ""));
                                fvDownloadTaskParams.put("app_version_code", String.valueOf(685));
                                fvDownloadTaskParams.put("app_namespace", "com.example.pressdemo");
                                fvDownloadTaskParams.put("did", "" + createdDevice);
                                fvDownloadTaskParams.put("phone_os", "Android");
                                new FeatureValuesDownloadTask().execute(fvDownloadTaskParams);

                                // The multispline request copies every feature-value field,
                                // script_name included, then adds mode, return_cal and
                                // device_gen_id; copying into a new map leaves the map already
                                // handed to the first task unchanged.
                                Map<String, String> mlTaskParams = new LinkedHashMap<>(fvDownloadTaskParams);
                                mlTaskParams.put("mode", "multispline");
                                mlTaskParams.put("return_cal", "t");
                                mlTaskParams.put("device_gen_id", "" + device.device_gen_id);
                                new MultisplineDownloadTask().execute(mlTaskParams);

                                // Tags later crash reports with the paired device id.
                                crashlytics.setCustomKey("device ID", createdDevice);

                                // A switch on a null String throws NullPointerException, hence
                                // this guard.
                                if (source == null) {
                                    source = "";
                                }
                                // An empty or unknown source hits default and stays on the current
                                // screen; the Bluetooth connect below runs after every case.
                                switch (source) {
                                    case "BreathActivity":
                                        AppUtils.startBreathTest(activity, false);

                                        break;
                                    case "oldSettingsFragment":
                                        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("frag to load", "oldSettingsFragment"));
                                        break;
                                    case "ChallengeTabFragment":
                                        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("frag to load", "ChallengeTabFragment"));
                                        break;
                                    case "ProtectionGuidelinesFragment":
                                        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("frag to load", "ProtectionGuidelinesFragment"));
                                        break;
                                    default:
                                        break;
                                }

                                Log.d("DeviceScanActivity", "Pair success, attempt to connect");
                                BluetoothConnectionHandler.INSTANCE.connectToDevice(false);

                            } else {
                                // invalid data from device
                                Toast.makeText(activity, R.string.toast_download_devices_invalid_data, Toast.LENGTH_LONG).show();

                                final SessionEvent invalidDeviceData = new SessionEvent("invalid_cal_vals", SessionEvent.Color.BLUE);
                                invalidDeviceData.setInt("did", device.device_id);
                                invalidDeviceData.setString("serial", serial);
                                CrispChatHelper.INSTANCE.sendSessionEvent(activity, invalidDeviceData);

                                final Intent message_send_intent = new Intent(CustomApplication.getAppContext(), MainActivity.class);
                                message_send_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                message_send_intent.setAction("action open crisp");
                                activity.startActivity(message_send_intent);
                            }
                        }
                    } else {
                        // Not-found path: the same chat hand-off, but the event carries only the
                        // serial since no usable device id exists.
                        Toast.makeText(activity, R.string.toast_download_devices_not_found, Toast.LENGTH_LONG).show();

                        final SessionEvent deviceNotFound = new SessionEvent("device_data_not_found", SessionEvent.Color.BLUE);
                        deviceNotFound.setString("serial", serial);
                        CrispChatHelper.INSTANCE.sendSessionEvent(activity, deviceNotFound);

                        final Intent message_send_intent = new Intent(CustomApplication.getAppContext(), MainActivity.class);
                        message_send_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        message_send_intent.setAction("action open crisp");
                        activity.startActivity(message_send_intent);
                    }
                } else {
                    // no activity can be tracked so just save the devices
                    deviceTable.saveDevices(devices);
                }
                // Logged after every path that parsed successfully, including the refused, chat
                // and dialog branches.
                Log.e("FM", "♥ Downloaded devices inserted");
            } else {
                Toast.makeText(CustomApplication.getAppContext(), R.string.toast_contact_through_crisp, Toast.LENGTH_LONG).show();
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading devices, indicates server-side error!");
            }
        } else {
            Toast.makeText(CustomApplication.getAppContext(), R.string.toast_check_connection, Toast.LENGTH_LONG).show();
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading devices, indicates server-side error!");
        }
    }//postExec
}
