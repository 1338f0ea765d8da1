/*
 * Counts activities that have started and not yet stopped, using one lifecycle callback object
 * registered with the application. Listeners hear onAppForegrounded when that count rises from 0
 * and onAppBackgrounded when it falls back to 0. Resume and pause keep the static current-activity
 * field in ActivityTracker up to date. init has to run before the first activity starts for the
 * count to match the activities on screen.
 */
package reporting;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities: tells its listeners when the app comes to the foreground or goes to the
 * background, and keeps the resumed activity for {@link ActivityTracker}.
 */
public class SessionTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onAppBackgrounded();

        void onAppForegrounded();
    }

    /**
     * The list is static and shared by every caller. Nothing removes a listener, and a listener
     * added twice is notified twice.
     */
    private static final List<Listener> listeners = new ArrayList<>();
    private static SessionTracker instance;
    private int started;

    /**
     * Only the first call creates the instance and registers it. Later calls do nothing, even with
     * another Application.
     */
    public static void init(Application application) {
        if (instance == null) {
            instance = new SessionTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the count as it was before this start, so only the step from 0
        // to 1 notifies. Looping over a copy lets a listener add listeners without a
        // ConcurrentModificationException.
        if (started++ == 0) {
            for (Listener l : new ArrayList<>(listeners)) l.onAppForegrounded();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement tests the count after this stop, so only the last started activity
        // stopping notifies. A switch between activities keeps the count above 0, because the new
        // one starts before the old one stops.
        if (--started == 0) {
            for (Listener l : new ArrayList<>(listeners)) l.onAppBackgrounded();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The field is cleared only if the paused activity is still the one stored, so an entry
        // for another activity is left as it is.
        if (ActivityTracker.currentActivity == activity) ActivityTracker.currentActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
