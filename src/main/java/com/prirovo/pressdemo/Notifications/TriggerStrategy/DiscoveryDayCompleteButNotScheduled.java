/*
 * Trigger strategy that fires when the number of stored food results equals the parcelled count
 * and the user's scheduled challenge count is at most four minus that count. It reuses
 * DiscoveryDaysScheduled for the schedule check.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.AbstractMap;

import app.database.ChallengeResultStore;

public class DiscoveryDayCompleteButNotScheduled implements TriggerStrategy
{

  public static final Parcelable.Creator<DiscoveryDayCompleteButNotScheduled> CREATOR = new Parcelable.Creator<DiscoveryDayCompleteButNotScheduled>() {
    @Override
    public DiscoveryDayCompleteButNotScheduled createFromParcel(Parcel parcel) {
      return new DiscoveryDayCompleteButNotScheduled(parcel);
    }

    @Override
    public DiscoveryDayCompleteButNotScheduled[] newArray(int i) {
      return new DiscoveryDayCompleteButNotScheduled[i];
    }
  };

  private final int complete;

  public DiscoveryDayCompleteButNotScheduled(int completeCount){
    complete = completeCount;
  }

  public DiscoveryDayCompleteButNotScheduled(Parcel parcel){
    complete = parcel.readInt();
  }

  @Override
  public boolean shouldTrigger()
  {
    AbstractMap<?, ?> data = new ChallengeResultStore().getFoodResults();
    // Example: complete 1 allows 0 to 3 scheduled challenges and needs exactly one food result; a
    // complete above 4 gives a negative maximum, so it never fires.
    TriggerStrategy dd_t = new DiscoveryDaysScheduled(0, 4 - complete);
    return dd_t.shouldTrigger() && data.size() == complete;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public String getDescription()
  {
    return complete + " DDs complete, but not all scheduled";
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {
    parcel.writeInt(complete);
  }
}
