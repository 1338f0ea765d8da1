/*
 * Trigger strategy that fires when PoopRepository returns an empty score map for the current user
 * between a cutoff and now; the cutoff is startOfDay of now moved back by the parcelled minute
 * offset.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import descriptions.TriggerDescriptions;

import java.util.AbstractMap;

import app.database.PoopRepository;

public class MissedStressLog implements TriggerStrategy
{
  private final int minutes_offset;

  public MissedStressLog(int offset){this.minutes_offset = offset;}

  public static final Parcelable.Creator<MissedStressLog> CREATOR= new Parcelable.Creator<MissedStressLog>() {
    @Override
    public MissedStressLog createFromParcel(Parcel parcel) {
      return new MissedStressLog(parcel);
    }

    @Override
    public MissedStressLog[] newArray(int i) {
      return new MissedStressLog[i];
    }
  };

  @Override
  public boolean shouldTrigger()
  {
    long current_time = System.currentTimeMillis();
    // With an offset of 0 the window starts at startOfDay itself, so only entries from that point
    // on count.
    long past_time = AppUtils.addMinutes(AppUtils.startOfDay(current_time), minutes_offset * -1);

    PoopRepository poopRepository = new PoopRepository();
    AbstractMap<?, ?> entries = poopRepository.getScoresBetween(AppSettings.getUserId(), past_time, current_time, false);
    // A null map is treated as not missed; only an empty one fires.
    return entries != null && entries.isEmpty();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public String getDescription()
  {
    return TriggerDescriptions.describe(this);
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {
    parcel.writeInt(minutes_offset);
  }

  /**
   * Reads the single int that writeToParcel writes.
   */
  public MissedStressLog(Parcel parcel){
    this.minutes_offset = parcel.readInt();
  }
}
