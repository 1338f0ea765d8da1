/*
 * Contract for triggers: decide whether to fire now, describe it, and be parcelable.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcelable;

public interface TriggerStrategy extends Parcelable {
    boolean shouldTrigger();
    String getDescription();
}
