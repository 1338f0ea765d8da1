/*
 * Checks a server for newer device firmware, downloads the firmware file into app storage, and
 * walks the user through a dialog that starts the firmware update activity. requestFirmwareVersion
 * posts account and device details on a FirmwareCheckTask. Its background step compares the
 * server's version with the locally stored one and downloads the file, then on the main thread it
 * sets downloadComplete and updateAvailable. showUpdateDialogIfNeeded then shows a two-step dialog
 * whose second click launches DFUActivity with the file path, while FirmwareDownloadTask downloads
 * from a given URL and launches that activity directly. All state is static and shared by these
 * paths.
 */
package app.firmware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DFUActivity;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.R;

import app.database.DeviceTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.charts.AnalyticsLogger;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public class FirmwareUpdate {
    /**
     * Every dialog shown through showUpdateDialogIfNeeded is added here and none is removed, so
     * dismissDialogs dismisses all of them, including ones already closed.
     */
    private static final List<AlertDialog> dialogs = new ArrayList<>();
    private static boolean downloadComplete = false;
    private static boolean updateAvailable = false;
    private static boolean updateRequired = false;
    /**
     * Set from the server reply in FirmwareCheckTask or by a finished FirmwareDownloadTask, and
     * null until one of them succeeds.
     */
    private static Double latestVersion;

    public static void requestFirmwareVersion(Context context, int deviceId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String user_email = prefs.getString("email", "");
        String user_password = prefs.getString("pwd", "");
        String firmware_local_version = prefs.getString("fw_version", "not set");

        Device mDevice = new DeviceTable().getDevice(deviceId);
        // Generation defaults to 1. A stored device record with a positive generation id wins;
        // otherwise the saved gen 2 flag gives 2.
        String deviceGenId = "1";
        if (mDevice != null && mDevice.device_gen_id > 0) {
            deviceGenId = mDevice.device_gen_id + "";
        } else if (prefs.getBoolean("BLE device is gen 2", false)) {
            deviceGenId = "2";
        }

        // Without saved credentials or a known local firmware version there is nothing to compare
        // against, so no request is sent.
        if (user_email.equals("") || user_password.equals("") || firmware_local_version.equals("not set")) {
            return;
        }

        Map<String,String> map = new LinkedHashMap<>();
        map.put("script_name", "get_firmware_version.php");
        map.put("user_email", prefs.getString("email", ""));
        map.put("user_password", prefs.getString("pwd", ""));
        map.put("phone_OS", "Android");
        map.put("app_version_code", String.valueOf(685));
        map.put("app_namespace", "com.prirovo.pressdemo");
        map.put("device_gen_id", deviceGenId);

        // force_download is added when settings demand it or when setUpdateRequired(true) was
        // called earlier.
        if (AppSettings.shouldForceFirmwareDownload() || updateRequired) {
            map.put("force_download", "t");
        }

        // The request and any download run off the main thread, so this method returns at once.
        new FirmwareCheckTask(context).execute(map);
    }

    public static void dismissDialogs() {
        if (dialogs != null) {
            for (AlertDialog d : dialogs) {
                d.dismiss();
            }
        }
    }

    private static AlertDialog.Builder buildUpdateDialog(Activity activity) {

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_firmware_update_info, null);

        final AppCompatButton positive_btn = (AppCompatButton) view.findViewById(R.id.firmware_update_info_positive_btn);
        final TextView negative_btn = (TextView) view.findViewById(R.id.firmware_update_info_negative_btn);
        final ImageView image = (ImageView) view.findViewById(R.id.firmware_update_image);
        final FrameLayout what_to_expect_layout = (FrameLayout) view.findViewById(R.id.fl_what_to_expect);
        final VideoView videoView = (VideoView) view.findViewById(R.id.vv_plug_in_device);
        final TextView main_text = (TextView) view.findViewById(R.id.firmware_update_info_main_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // With the negative button hidden and the dialog not cancelable, the user can only go
        // forward through the positive button.
        negative_btn.setVisibility(View.GONE);

        builder.setView(view);
        builder.setCancelable(false);

        positive_btn.setOnClickListener((v) -> {
            showWhatToExpect(
                    main_text,
                    image,
                    activity,
                    what_to_expect_layout,
                    videoView,
                    positive_btn,
                    v
            );
        });

        negative_btn.setOnClickListener((v) -> {
            onUpdateDeclined(v);
        });

        // Clearing the flag here means a second showUpdateDialogIfNeeded call shows nothing until
        // a new check sets it again.
        updateAvailable = false;

        return builder;
    }

    private static void onUpdateConfirmed(Activity activity, View view) {
        launchDfu(activity);
        dismissDialogs();
    }

    private static void showWhatToExpect(TextView main_text, ImageView image, Activity activity, FrameLayout what_to_expect_layout, VideoView videoView, AppCompatButton positive_btn, View v) {
        main_text.setText(R.string.firmware_update_info_main_text_2);

        // Set the the what to expect view visible or gone depending on preference
        image.setVisibility(View.GONE);

        // The video panel appears only when the what-to-expect setting is on; otherwise only the
        // text and the button change.
        if (AppSettings.isWhatToExpectEnabled()) {
            what_to_expect_layout.setVisibility(View.VISIBLE);
            String videoUrl = "android.resource://" + activity.getPackageName() + "/2131755008";
            Uri uri = Uri.parse(videoUrl);
            videoView.setVideoURI(uri);
            videoView.start();
            // Once the video is prepared, the listener starts it again and sets it to loop.
            videoView.setOnPreparedListener(new LoopingVideoListener(videoView));
        }

        positive_btn.setText(R.string.firmware_update_info_positive_btn_proceed);
        // Rebinding the listener makes the first click show this explanation and the second click
        // start the update.
        positive_btn.setOnClickListener((clicked) -> {
            onUpdateConfirmed(activity, clicked);
        });
    }

    private static void onUpdateDeclined(View view) {
        setUpdateAvailable(false);
        dismissDialogs();
    }

    private static void launchDfu(Activity activity) {
        Intent intent = new Intent(activity, DFUActivity.class);
        // This path matches the file that both download tasks write, so the update activity reads
        // what was downloaded.
        String filePath = CustomApplication.getAppContext().getFilesDir() + "/update_file.hex";
        Log.d("firmware_path_pre", filePath);
        intent.putExtra("firmware_update_file", filePath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void showUpdateDialogIfNeeded(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // If the address preference still holds its default text, no device address was stored,
        // and no dialog appears.
        if (updateAvailable && !prefs.getString("BLE device address", "Bluetooth address not set").equals("Bluetooth address not set")) {
            Log.d("firmware", "update available");
            AlertDialog dialog = buildUpdateDialog(activity).show();
            addDialog(dialog);
            AnalyticsLogger.logEvent("viewed_firmware_dialog");
        }
    }

    public static boolean isDownloadComplete() {
        return downloadComplete;
    }

    public static Double getLatestVersion() {
        return latestVersion;
    }

    public static void downloadFirmware(Activity activity, String downloadURL, Double versionDouble) {
        new FirmwareDownloadTask(activity, downloadURL, versionDouble).execute("");
    }

    private static void addDialog(AlertDialog dialog) {
        dialogs.add(dialog);
    }

    public static void setDownloadComplete(boolean downloadComplete) {
        FirmwareUpdate.downloadComplete = downloadComplete;
    }

    public static void setUpdateAvailable(boolean updateAvailable) {
        FirmwareUpdate.updateAvailable = updateAvailable;
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /** The device's firmware is too old to keep: the next check asks the server for the firmware file. */
    public static void setUpdateRequired(boolean updateRequired) {
        FirmwareUpdate.updateRequired = updateRequired;
    }

    public static class FirmwareCheckTask extends AsyncTask<Map<String,String>,Void,String> {
        private final Context context;
        /**
         * Set by downloadFile only after a 200 response; onPostExecute takes the file's existence
         * as the sign that a download happened.
         */
        File downloadedFile;

        FirmwareCheckTask(Context context) {
            this.context = context;
        }

        private boolean downloadFile(URL url) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // Any status other than 200 returns before the file is touched, so an older
                // downloaded file is left as it was.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                downloadedFile = new File(CustomApplication.getAppContext().getFilesDir(), "/update_file.hex");
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(downloadedFile);
                InputStream is = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                is.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // A failed transfer removes the partial file, so onPostExecute does not treat it
                // as a finished download.
                if (downloadedFile != null) {
                    downloadedFile.delete();
                }
                return false;
            }
        }

        @Override
        protected String doInBackground(Map<String,String>... map) {
            String result = "";

            try {
                // On a failed POST, result stays empty, the parse block is skipped and the task
                // ends with no download.
                result = AppUtils.sendPostRequest(map[0]);
            } catch (IOException e) {
                Log.e("FM", "!!! HTTP POST to download challenges failed !!!");
            }
            HashMap currentFirmwareDetails;
            String current_firmware = "unknown";

            if (result.length() > 0) {
                try {
                    // Gson reads the JSON object into a HashMap, where numbers come back as
                    // Double; a reply that is not JSON ends the task early.
                    currentFirmwareDetails = new GsonBuilder().create().fromJson(result, HashMap.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "Firmware details from server are not JSON: " + e);
                    return result;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String firmware_local_version = prefs.getString("fw_version", "Device firmware not set");
                // Only the first space-separated token is compared, so a stored value of 9.1
                // followed by a label compares as 9.1.
                String[] firmwareLocalVersion = firmware_local_version.split(" ");
                current_firmware = firmwareLocalVersion[0];
                try {
                    // A missing current_firmware_version gives null, and the resulting
                    // NullPointerException is caught, leaving latestVersion at any earlier value.
                    latestVersion = ((Double) currentFirmwareDetails.get("current_firmware_version")).doubleValue();
                } catch (NullPointerException e) {
                    Log.e("FM", "get firmware version failed, firmware details are null : " + e);
                }
                Log.d("FM", "Latest FW:" + latestVersion + ", Current device: " + current_firmware);
                try {
                    // Downloads only when the server version is strictly newer: 9.2 against a
                    // local 9.1 downloads, while 9.1 against 9.1 does not. A null latestVersion
                    // throws on unboxing and is caught below.
                    if (latestVersion > Double.parseDouble(current_firmware)) {
                        try {
                            // A missing download_URL makes the URL constructor throw
                            // MalformedURLException, which is caught and logged.
                            URL url = new URL((String) currentFirmwareDetails.get("download_URL"));
                            downloadFile(url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. The flags are raised only when the file exists and only if
            // no earlier download was marked complete.
            if (downloadedFile != null && downloadedFile.exists() && !downloadComplete) {
                downloadComplete = true;
                updateAvailable = true;
            }
        }
    }

    /**
     * Downloads the file from a caller-given URL without a server version check, and starts the
     * update as soon as the file is written.
     */
    private static class FirmwareDownloadTask extends AsyncTask<String, Void, String> {
        private final Activity activity;
        private final String url;
        private final Double version;

        public FirmwareDownloadTask(Activity activity, String url, Double version) {
            this.activity = activity;
            this.url = url;
            this.version = version;
        }

        @Override
        protected String doInBackground(String... args) {
            URL url;
            HttpURLConnection con = null;
            try {
                url = new URL(this.url);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                // Writes to the same file name as FirmwareCheckTask, replacing any earlier
                // download.
                File downloadedFile = new File(CustomApplication.getAppContext().getFilesDir(), "/update_file.hex");
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(downloadedFile);
                InputStream is = con.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download leaves no partial file to be taken for the update.
                new File(CustomApplication.getAppContext().getFilesDir(), "/update_file.hex").delete();
                // The literal text null marks failure; onPostExecute launches the update only for
                // OK.
                return "null";
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            // latestVersion takes the version passed in only after the whole file has been
            // written.
            latestVersion = version;
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if (result.equals("OK")) {
                    launchDfu(activity);
                }
            }
        }
    }
}
