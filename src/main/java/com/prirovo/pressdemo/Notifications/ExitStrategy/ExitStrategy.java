/*
 * Parcelable action run with a notification's id when that notification exits.
 */
package com.prirovo.pressdemo.Notifications.ExitStrategy;

import android.os.Parcelable;

public interface ExitStrategy extends Parcelable
{
  void onExit(int id);
}
