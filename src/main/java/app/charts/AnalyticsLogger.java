/*
 * Holds one shared FirebaseAnalytics instance in static state, forwards user ids and events to it,
 * and sends any exception raised while logging an event to Crashlytics. init must run first, since
 * the other methods use the stored instance.
 */
package app.charts;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsLogger {

    private static FirebaseAnalytics analytics;
    private static int userId;

    public static void setUserId(int userId) {
        AnalyticsLogger.userId = userId;
        // Analytics takes the id as text, and unlike the event methods this call is not wrapped in
        // a try block.
        analytics.setUserId(""+userId);
    }

    public static void logEvent(String event) {
        try {
            logEventWithBundle(event, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logEventWithBundle(String event, Bundle bundle) {
        try {
            analytics.logEvent(event, bundle);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

}
