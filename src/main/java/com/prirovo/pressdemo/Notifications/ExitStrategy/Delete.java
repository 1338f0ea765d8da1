/*
 * Exit strategy that dismisses the finished notification through ScheduledNotification, using the
 * application context; it holds no state, so parcelling writes and reads nothing.
 */
package com.prirovo.pressdemo.Notifications.ExitStrategy;

import android.os.Parcel;
import android.os.Parcelable;


import app.notification.ScheduledNotification;
import com.prirovo.pressdemo.CustomApplication;

public class Delete implements ExitStrategy
{
  public static final Parcelable.Creator<Delete> CREATOR = new Parcelable.Creator<Delete>() {
    @Override
    public Delete createFromParcel(Parcel parcel) {
      return new Delete(parcel);
    }

    @Override
    public Delete[] newArray(int i) {
      return new Delete[i];
    }
  };

  public Delete() {}

  /**
   * Reads nothing because writeToParcel writes nothing; the two must stay symmetric if a field is
   * ever added.
   */
  public Delete(Parcel parcel) {
    this();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {

  }

  @Override
  public void onExit(int id) {
    ScheduledNotification.dismiss(CustomApplication.getAppContext(), id);
  }
}
