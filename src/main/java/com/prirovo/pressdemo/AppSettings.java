package com.prirovo.pressdemo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.prirovo.pressdemo.DataTypes.UserPref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import app.database.DatabaseHelper;
import app.database.UserPrefRepository;

/**
 * The signed-in user, the paired device and the app's settings. Identity and device values come
 * from the default SharedPreferences written at sign-up, login and pairing; numbered user prefs
 * come from the user_pref_ans table. Feature flags that no stored value backs give this build's
 * plain default.
 */
public class AppSettings {

    /**
     * Every identity, device and settings value here is read from this one default
     * SharedPreferences file. It uses the application context, so it works with no activity in
     * front.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
    }

    // ---- user ----

    /**
     * The signed-in user's id, or -1 when logged out.
     */
    public static int getUserId() {
        // When logged out this is -1, and getDatabaseHelper then opens the database named
        // "user-1".
        return prefs().getInt("uid", -1);
    }

    public static String getUserEmail() {
        return prefs().getString("email", "");
    }

    public static String getUserPassword() {
        return prefs().getString("pwd", "");
    }

    /**
     * The alias the user signed up with.
     */
    public static String getUserName() {
        return prefs().getString("alias", "");
    }

    /**
     * The partner organisation, clinic or study the user takes part through. Sign-up and login store
     * none, so it is empty in this build.
     */
    public static String getOrganizationName() {
        return "";
    }

    public static boolean isOrganizationUser() {
        return !getOrganizationName().isEmpty();
    }

    public static boolean isAdmin() {
        return prefs().getBoolean("is_admin", false);
    }

    public static boolean isPatientMode() {
        return prefs().getBoolean("is_patient", false);
    }

    public static boolean isAnonymous() {
        return false;
    }

    /**
     * When the account was created, the earliest time the user can have logged anything.
     */
    public static long getEarliestLogTime() {
        // With no stored creation time the default is the moment of the call, so the result moves
        // forward with each call until sign-up writes the value.
        return prefs().getLong("user created on", System.currentTimeMillis());
    }

    /**
     * The signed-in user's database, named after the user id as ReminderAdapter opens it.
     */
    public static DatabaseHelper getDatabaseHelper() {
        return DatabaseHelper.getInstance(CustomApplication.getAppContext(), "user" + getUserId());
    }

    // ---- numbered user prefs, synced with the server ----

    /**
     * The latest value of user pref key, or null when the user has none.
     */
    public static String getUserPref(int key) {
        // A new repository is created on every call, and nothing is cached between calls.
        UserPref pref = new UserPrefRepository().getPref(getUserId(), key);
        return pref != null ? pref.val : null;
    }

    /**
     * Stores value under key with the current time as its answered_on. A key the user has no value
     * for yet is inserted and then fully synced. An existing value is replaced and only the
     * updated prefs are uploaded.
     */
    public static void setUserPref(int key, String value) {
        UserPrefRepository repo = new UserPrefRepository();
        int uid = getUserId();
        // The current row has to be read before the update, because its answered_on is what picks
        // the row to replace.
        UserPref current = repo.getPref(uid, key);
        UserPref updated = new UserPref(key, uid, System.currentTimeMillis(), value);
        if (current == null) {
            repo.insertPref(updated, false);
            repo.syncPrefs();
        } else {
            repo.updatePref(uid, current.answered_on, updated);
            repo.uploadUpdatedPrefs();
        }
    }

    // ---- paired device ----

    /**
     * The paired device's id, or -1 when none is paired.
     */
    public static int getDeviceId() {
        return prefs().getInt("BLE device ID", -1);
    }

    public static String getBluetoothAddress() {
        // With no device paired the result is this message text, not an address, so callers can't
        // treat the result as an address without checking.
        return prefs().getString("BLE device address", "Bluetooth address not set");
    }

    public static boolean isGen2() {
        return prefs().getBoolean("BLE device is gen 2", false);
    }

    public static String getFirmwareVersion() {
        return prefs().getString("fw_version", "not set");
    }

    public static void setFirmwareVersion(String version) {
        prefs().edit().putString("fw_version", version).apply();
    }

    /**
     * The last battery reading as a fraction, or -1 before the first one.
     */
    public static float getLastBattery() {
        return prefs().getFloat("Device Battery Percentage", -1f);
    }

    public static long getLastReadTime() {
        // The trailing space is part of the key, and readers and writers must match it exactly. 0
        // means no battery reading has been taken.
        return prefs().getLong("Time Device Battery was taken at ", 0L);
    }

    // ---- settings ----

    public static boolean isNotificationsEnabled(Context context) {
        // Defaults to true, so notifications are on until the user turns them off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications enabled", true);
    }

    public static boolean isMedicationTrackingEnabled() {
        return prefs().getBoolean("track medication", false);
    }

    public static void setMedicationTrackingEnabled(boolean enabled) {
        prefs().edit().putBoolean("track medication", enabled).apply();
    }

    public static boolean isBreathBreakdownEnabled() {
        return prefs().getBoolean("show breath breakdown", false);
    }

    public static void setBreathBreakdownEnabled(boolean enabled) {
        prefs().edit().putBoolean("show breath breakdown", enabled).apply();
    }

    public static void setMedLogsDownloaded(boolean downloaded) {
        prefs().edit().putBoolean("med logs downloaded", downloaded).apply();
    }

    /**
     * True while a saved subscription expiry lies in the future.
     */
    public static boolean isPremium() {
        // With no saved expiry the stored 0 is never in the future, so the user is not premium.
        // The comparison uses the device clock.
        return prefs().getLong("sub expiry time ms", 0L) > System.currentTimeMillis();
    }

    /**
     * Opens the meal log at its first page.
     */
    public static void resetMealLogState() {
        prefs().edit().putInt("page number for log meal to start at", 0).apply();
    }

    /**
     * Takes a meal photo from the activity in front. The picture is kept as a photo not yet logged
     * (photos_not_logged), which Today offers for a quick meal log. forMeal: the photo is for a
     * meal the user is looking at.
     */
    public static void openCamera(boolean forMeal) {
        Activity activity = reporting.ActivityTracker.getCurrentActivity();
        // With no activity in front, nothing happens and nothing is reported.
        if (activity == null) return;
        app.fragments.CameraCapture capture = new app.fragments.CameraCapture(activity);
        capture.setListener(result -> {
            // A cancelled capture, or one without an image uri, stores nothing.
            if (result.resultCode == Activity.RESULT_OK && capture.getImageUri() != null) {
                com.prirovo.pressdemo.DataTypes.Photo photo = new com.prirovo.pressdemo.DataTypes.Photo(
                        capture.getImageUri().getPath(), System.currentTimeMillis());
                new app.database.MealDao().insertPhoto(photo);
                // The hub's Today card shows the photos not yet logged.
                if (activity instanceof MainActivity) ((MainActivity) activity).photos.add(photo);
            }
        });
        capture.launchCamera();
    }

    /**
     * Picks a meal photo from the gallery, from the activity in front; the activity receives it
     * with request code {@link #REQUEST_MEAL_PHOTO}.
     */
    public static void openGallery(boolean forMeal) {
        Activity activity = reporting.ActivityTracker.getCurrentActivity();
        // With no activity in front, nothing happens. Otherwise the result arrives later in that
        // activity's onActivityResult.
        if (activity == null) return;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_MEAL_PHOTO);
    }

    public static final int REQUEST_MEAL_PHOTO = 1339;

    /**
     * The settings code sent with each app-open event; this build has no optional settings.
     */
    public static int getAppSettingsCode() {
        return 0;
    }

    // ---- feature flags of this build: all off ----

    public static boolean isPeriodTrackedByDefault() { return false; }
    public static boolean isPointsHidden() { return false; }
    public static boolean isRdaHidden() { return false; }
    public static boolean useImperialUnits() { return false; }
    public static boolean useQualitativeLabels() { return false; }
    public static boolean isCompactLayout() { return false; }
    public static boolean isExpandedView() { return false; }
    public static boolean isSimpleMode() { return false; }
    public static boolean isReducedMode() { return false; }
    public static boolean isPgMode() { return false; }
    public static boolean isRawDataMode() { return false; }
    public static boolean isChallengeMode() { return false; }
    public static boolean isShortChallengeMode() { return false; }
    public static boolean isShortRestMode() { return false; }
    public static boolean needsLongRest() { return false; }
    public static boolean isClinicalVersion() { return false; }
    public static boolean isOfflineVersion() { return false; }
    public static boolean isMedAireEnabled() { return false; }
    public static boolean isNewStyleEnabled() { return false; }
    public static boolean usesPlainCharts() { return false; }
    public static boolean isCombinedChartDisabled() { return false; }
    public static boolean isProfileBuilding() { return false; }
    public static boolean isProgressNavigationEnabled() { return false; }
    public static boolean isBaselineVariant() { return false; }
    public static boolean isBaselineWhatIsEnabled() { return false; }
    public static boolean isResetComplete() { return false; }
    public static boolean isTestToolEnabled() { return false; }
    public static boolean isWhatToExpectEnabled() { return false; }
    public static boolean isSimplifiedPatientDialogSuppressed() { return false; }
    public static boolean shouldForceFirmwareDownload() { return false; }
    public static boolean shouldHideBreathDetails() { return false; }
    public static boolean shouldHidePercentages() { return false; }
    public static boolean shouldHideFodmapIcon() { return false; }
    public static boolean showGasValues() { return false; }
    public static boolean useAltThresholds() { return false; }

    /**
     * Meal photos on the app's server, under photos/uid/name.
     */
    public static class PhotoStore {

        public static String urlFor(int uid, String photo) {
            // BASE_URL must end in a slash, since "photos/" is appended directly. For example, uid
            // 42 and "a.jpg" give BASE_URL + "photos/42/a.jpg".
            return CustomApplication.getAppContext().getString(R.string.BASE_URL) + "photos/" + uid + "/" + photo;
        }

        /**
         * Downloads one url into file and reports COMPLETED or the error to the listener, unless
         * the activity has gone meanwhile.
         */
        public static class DownloadTask extends AsyncTask<String, Void, Exception> {
            /**
             * Holding the activity weakly keeps a pending download from holding a closed activity
             * in memory.
             */
            private final WeakReference<Activity> activityRef;
            private final File file;
            private final TransferListener listener;

            public DownloadTask(Activity activity, File file, TransferListener listener) {
                this.activityRef = new WeakReference<>(activity);
                this.file = file;
                this.listener = listener;
            }

            @Override
            protected Exception doInBackground(String... urls) {
                try {
                    // Only the first url is fetched, and any further urls are ignored.
                    HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    // For an HTTP error status, getInputStream throws, which lands in the
                    // IOException branch below.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    } finally {
                        // The connection is released whether the copy succeeds or fails.
                        connection.disconnect();
                    }
                    return null;
                } catch (IOException e) {
                    // Any IOException deletes file. That covers a partial download and also a file
                    // that existed before the call, if the connection failed before it was opened.
                    file.delete();
                    // The error is returned rather than thrown, so onPostExecute can report it on
                    // the main thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                Activity activity = activityRef.get();
                // Once the activity is gone or finishing, the listener gets neither the completion
                // nor the error.
                if (activity == null || activity.isFinishing()) return;
                // The id is always 0, because this is not a TransferUtility transfer and only the
                // listener interface is shared.
                if (error == null) listener.onStateChanged(0, TransferState.COMPLETED);
                else listener.onError(0, error);
            }
        }
    }
}
