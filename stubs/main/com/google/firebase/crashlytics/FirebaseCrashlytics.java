/*
 * Stand-in for Firebase Crashlytics, written for this project: crash reports go to the log instead of Google's
 * servers, which these machines can't reach; see README.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    /**
     * Collection is off until set here, while Crashlytics collects by default.
     */
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserId(String id) {
        if (enabled) Log.i(TAG, "user " + id);
    }

    public void setCustomKey(String key, String value) {
        if (enabled) Log.i(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void recordException(Throwable throwable) {
        if (enabled) Log.w(TAG, "non-fatal", throwable);
    }
}
