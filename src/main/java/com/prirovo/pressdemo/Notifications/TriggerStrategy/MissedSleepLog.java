/*
 * Trigger strategy that fires when SleepScoreTable has no scores for the current user between a
 * cutoff and now, the cutoff being startOfDay of now moved back by the parcelled minute offset;
 * its description comes from TriggerDescriptions.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import descriptions.TriggerDescriptions;

import java.util.AbstractMap;

import app.database.SleepScoreTable;

public class MissedSleepLog implements TriggerStrategy
{
  private final int minutes_offset;

  public MissedSleepLog(int offset){this.minutes_offset = offset;}

  public static final Parcelable.Creator<MissedSleepLog> CREATOR= new Parcelable.Creator<MissedSleepLog>() {
    @Override
    public MissedSleepLog createFromParcel(Parcel parcel) {
      return new MissedSleepLog(parcel);
    }

    @Override
    public MissedSleepLog[] newArray(int i) {
      return new MissedSleepLog[i];
    }
  };

  @Override
  public boolean shouldTrigger()
  {
    long current_time = System.currentTimeMillis();
    // Multiplying by -1 turns the offset into a backward step: 1440 puts the cutoff one day before
    // startOfDay.
    long past_time = AppUtils.addMinutes(AppUtils.startOfDay(current_time), minutes_offset * -1);

    SleepScoreTable sleepScoreTable = new SleepScoreTable();
    AbstractMap<?, ?> entries = sleepScoreTable.getScoresByTime(AppSettings.getUserId(), past_time, current_time, false);
    // A null result counts as not missed, so only a returned but empty map fires the trigger.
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

  public MissedSleepLog(Parcel parcel){
    this.minutes_offset = parcel.readInt();
  }
}
