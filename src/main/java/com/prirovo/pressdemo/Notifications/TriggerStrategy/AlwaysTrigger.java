/*
 * Trigger strategy with no condition and no state: shouldTrigger always returns true, the
 * description comes from TriggerDescriptions, and parcelling writes and reads nothing.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import descriptions.TriggerDescriptions;

public class AlwaysTrigger implements TriggerStrategy
{
  public static final Parcelable.Creator<AlwaysTrigger> CREATOR = new Parcelable.Creator<AlwaysTrigger>() {
    @Override
    public AlwaysTrigger createFromParcel(Parcel parcel) {
      return new AlwaysTrigger(parcel);
    }

    @Override
    public AlwaysTrigger[] newArray(int i) {
      return new AlwaysTrigger[i];
    }
  };

  public AlwaysTrigger() {}

  public AlwaysTrigger(Parcel parcel) {
    this();
  }

  /**
   * No lookups are made, so the result never depends on stored data.
   */
  @Override
  public boolean shouldTrigger() {
    return true;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  /**
   * Passes this instance to TriggerDescriptions, which builds the text.
   */
  @Override
  public String getDescription()
  {
    return TriggerDescriptions.describe(this);
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {

  }
}
