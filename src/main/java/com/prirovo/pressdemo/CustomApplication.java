/*
 * Performs process-wide startup when the app launches. It installs multidex, records a static
 * application context, identifies the saved user to Crashlytics and analytics, and configures
 * Crisp chat, firmware utilities, session tracking, Remote Config and the night-mode setting. It
 * also posts an app-open record to the server and sets up Bluetooth. Several helpers read the
 * context through getAppContext(), so onCreate must store it before calling them. As a
 * SessionTracker listener it logs an "app_opened" event each time the app returns to the
 * foreground.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.DataTypes.AppOpen;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import im.crisp.client.Crisp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.charts.AnalyticsLogger;
import app.charts.CrispChatHelper;
import reporting.SessionTracker;

import app.ble.UntetheredManager;
import firmware.FirmwareUtils;

import upload.tasks.AppOpenUploadTask;

public class CustomApplication extends MultiDexApplication implements SessionTracker.Listener {


    static {
        // A static initializer runs at class load, before any activity inflates vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Null until onCreate assigns it; helpers called from onCreate depend on that assignment
     * coming first.
     */
    private static Context appContext;

    private void restoreSession() {

        // Enable crash reporting
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        AnalyticsLogger.init(appContext);

        // Restore session data
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String email  = sharedPref.getString("email", "");
        String pwd  = sharedPref.getString("pwd", "");
        Integer uid = AppSettings.getUserId();

        // A user id is attached only when email and password are non-empty and the stored uid is
        // not the -1 sentinel.
        if (!email.equals("") && !pwd.equals("") && uid != -1) {
            setCrashUserId(uid);
            AnalyticsLogger.setUserId(uid);
        }

    }


    private void initRemoteConfig() {
        // The Firebase app must be initialized before the Remote Config instance is fetched.
        FirebaseApp.initializeApp(this);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The cache expiry is in seconds (43200 = 12 hours). Fetched values are activated in the
        // completion listener whether or not the fetch succeeded.
        remoteConfig.fetch(43200L).addOnCompleteListener(task -> remoteConfig.activate());
    }

    private void applyThemeMode() {
        Context context = CustomApplication.this.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference holds a color resource id. When it is missing, the night color is the
        // default, so a fresh install starts in night mode.
        int theme = sharedPreferences.getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight);

        if (theme == R.color.colorPrimaryNight) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void sendAppOpenEvent() {
        Context context = this.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String email = sharedPreferences.getString("email", "");
        String pwd = sharedPreferences.getString("pwd", "");

        // Only sent when saved credentials exist, since the upload authenticates with them.
        if (!email.isEmpty() && !pwd.isEmpty()) {
            TimeZone timezone = TimeZone.getDefault();
            long taken = System.currentTimeMillis();
            int beSatisfactionScore = sharedPreferences.getInt("app satisfaction score", 0);
            int beUsageScore = sharedPreferences.getInt("app usage score", 0);
            int appSettings = AppSettings.getAppSettingsCode();

            AppOpen appOpen = new AppOpen(
                    taken,
                    timezone.getOffset(taken) / 1000,
                    timezone.getID(),
                    String.valueOf(Build.VERSION.SDK_INT),
                    685,
                    getFwVersion(),
                    beSatisfactionScore,
                    beUsageScore,
                    appSettings
            );

            List<AppOpen> appOpenList = new ArrayList<>();
            appOpenList.add(appOpen);

            Map<String, String> mapData = new LinkedHashMap<>();
            mapData.put("script_name", "insert_app_open.php");
            mapData.put("user_email", email);
            mapData.put("user_password", pwd);
            // The single record is wrapped in a list so Gson serializes it as a JSON array.
            mapData.put("post_data", new Gson().toJson(appOpenList));

            new AppOpenUploadTask().execute(mapData);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(base);
    }

    public String getFwVersion() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Returns "not set" until a firmware version has been stored.
        return sharedPreferences.getString("fw_version", "not set");
    }

    public void setCrashUserId(Integer uid) {
        FirebaseCrashlytics.getInstance().setUserId(uid.toString());
    }

    public boolean isLoggedIn() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Checks only that the four keys are present, not that their values are non-empty.
        return sharedPref.contains("uid") &&
                sharedPref.contains("email") &&
                sharedPref.contains("pwd") &&
                sharedPref.contains("intercom_hmac");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first: restoreSession, FirmwareUtils.init, applyThemeMode and sendAppOpenEvent
        // all use this context.
        CustomApplication.appContext = getApplicationContext();

        restoreSession();

        Crisp.configure(getApplicationContext(), getResources().getString(R.string.CRISP_WEBSITE_ID));
        CrispChatHelper.INSTANCE.updateSession(getApplicationContext());

        FirmwareUtils.init(CustomApplication.appContext);

        // The tracker is initialized before this application registers as its listener further
        // down.
        SessionTracker.init(this); // listen for app lifecycle
        initRemoteConfig();

        applyThemeMode();

        SessionTracker.addListener(this);

        // Send app open data
        sendAppOpenEvent();

        BluetoothConnectionHandler.INSTANCE.setup();

        UntetheredManager.INSTANCE.registerConnectionListener();

    }

    @Override
    public void onAppBackgrounded() {
    }

    @Override
    public void onAppForegrounded() {
        // Fires on every return to the foreground, not only on process start.
        AnalyticsLogger.logEvent("app_opened");
    }

    public static Context getAppContext() {
        return CustomApplication.appContext;
    }
}
