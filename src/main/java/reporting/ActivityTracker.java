package reporting;

import android.app.Activity;

/** The activity that is resumed now, as {@link SessionTracker} sees it; null while the app is in the background. */
public class ActivityTracker {

    /**
     * Written by SessionTracker on each resume and pause.
     */
    static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
