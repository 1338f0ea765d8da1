package app.receivers;

import android.content.BroadcastReceiver;

/**
 * The base of the app's own broadcast receivers that the system starts (the boot receiver).
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
}
