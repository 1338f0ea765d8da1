/*
 * Exit strategy that leaves an exiting notification as it is; it holds no state, so parcelling
 * writes and reads nothing.
 */
package com.prirovo.pressdemo.Notifications.ExitStrategy;

import android.os.Parcel;
import android.os.Parcelable;

public class Nothing implements ExitStrategy
{
  public static final Parcelable.Creator<Nothing> CREATOR = new Parcelable.Creator<Nothing>() {
    @Override
    public Nothing createFromParcel(Parcel parcel) {
      return new Nothing(parcel);
    }

    @Override
    public Nothing[] newArray(int i) {
      return new Nothing[i];
    }
  };

  public Nothing() {}

  public Nothing(Parcel parcel) {
    this();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {

  }

  /**
   * Empty body: the notification is neither dismissed nor changed by this strategy.
   */
  @Override
  public void onExit(int id)
  {

  }
}
