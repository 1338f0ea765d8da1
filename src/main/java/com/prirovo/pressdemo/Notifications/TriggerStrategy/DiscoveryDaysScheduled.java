/*
 * Trigger strategy that fires when the number of challenges scheduled for the current user lies
 * within an inclusive minimum-to-maximum range, read through ScheduledChallengeDao on each check.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppSettings;

import java.util.List;

import app.database.ScheduledChallengeDao;

public class DiscoveryDaysScheduled implements TriggerStrategy
{
  public static final Parcelable.Creator<DiscoveryDaysScheduled> CREATOR = new Parcelable.Creator<DiscoveryDaysScheduled>() {
    @Override
    public DiscoveryDaysScheduled createFromParcel(Parcel parcel) {
      return new DiscoveryDaysScheduled(parcel);
    }

    @Override
    public DiscoveryDaysScheduled[] newArray(int i) {
      return new DiscoveryDaysScheduled[i];
    }
  };
  private final int min_days_required;
  private final int max_days_required;

  public DiscoveryDaysScheduled(int min, int max){
    max_days_required = max;
    min_days_required = min;
  }

  /**
   * Reads max before min, matching writeToParcel; swapping either side would invert the range
   * after a parcel round trip.
   */
  public DiscoveryDaysScheduled(Parcel parcel){
    max_days_required = parcel.readInt();
    min_days_required = parcel.readInt();
  }

  @Override
  public boolean shouldTrigger()
  {
    ScheduledChallengeDao scheduledChallengeDao = new ScheduledChallengeDao();
    List<?> dd_schedule = scheduledChallengeDao.getChallengesForUser(AppSettings.getUserId());

    // Both bounds are inclusive: with min 0 and max 3, zero to three scheduled challenges trigger
    // and four do not.
    return (min_days_required <= dd_schedule.size()) && (dd_schedule.size() <= max_days_required);
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {
    parcel.writeInt(max_days_required);
    parcel.writeInt(min_days_required);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public String getDescription()
  {
    // Only max is checked: a maximum of 0 means the range can match nothing but an empty schedule.
    if (max_days_required == 0)
      return "No DDs scheduled";
    else
      return "Some DDs scheduled";
  }
}
