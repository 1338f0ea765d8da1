/*
 * Trigger strategy that fires while a scheduled challenge is still linked to the stored
 * notification id, looked up through ScheduledChallengeDao on every check. Its two ints are
 * parcelled in field order, and its description is fixed text.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import app.database.ScheduledChallengeDao;

public class MissedDiscoveryDay implements TriggerStrategy
{
  public static final Parcelable.Creator<MissedDiscoveryDay> CREATOR = new Parcelable.Creator<MissedDiscoveryDay>() {
    @Override
    public MissedDiscoveryDay createFromParcel(Parcel parcel) {
      return new MissedDiscoveryDay(parcel);
    }

    @Override
    public MissedDiscoveryDay[] newArray(int i) {
      return new MissedDiscoveryDay[i];
    }
  };

  private final int minutes_offset;
  private final int notification_id;

  public MissedDiscoveryDay(int minutes_offset, int notification_id){
    this.minutes_offset = minutes_offset;
    this.notification_id = notification_id;
  }

  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {
    parcel.writeInt(minutes_offset);
    parcel.writeInt(notification_id);
  }

  /**
   * Reads minutes_offset then notification_id, the order writeToParcel uses.
   */
  public MissedDiscoveryDay(Parcel parcel){
    minutes_offset = parcel.readInt();
    notification_id = parcel.readInt();
  }

  @Override
  public boolean shouldTrigger()
  {
    ScheduledChallengeDao scheduledChallengeDao = new ScheduledChallengeDao();
    // Any non-null record counts and its contents are not inspected; no record means the trigger
    // does not fire.
    Object scheduledChallenge = scheduledChallengeDao.findByNotificationId(this.notification_id);
    if (scheduledChallenge != null)
    {
      return true;
    }
    return false;
  }

  @Override
  public String getDescription()
  {
    return "Missed DD yesterday";
  }
}
