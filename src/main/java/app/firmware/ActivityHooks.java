package app.firmware;

import android.app.Activity;

/** Called by activities when they resume: offers a pending firmware update. */
public class ActivityHooks {

    /**
     * Static, so any activity can call it from onResume without holding an instance.
     */
    public static void onActivityResumed(Activity activity) {
        FirmwareUpdate.showUpdateDialogIfNeeded(activity);
    }
}
