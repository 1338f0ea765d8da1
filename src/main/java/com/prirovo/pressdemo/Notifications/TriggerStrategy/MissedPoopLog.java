/*
 * Trigger strategy that fires when SymptomLogDao's score map for the current user is empty between
 * a cutoff and now; the cutoff is startOfDay of now moved back by the parcelled minute offset. The
 * description comes from TriggerDescriptions.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import descriptions.TriggerDescriptions;

import java.util.AbstractMap;

import app.database.SymptomLogDao;

public class MissedPoopLog implements TriggerStrategy
{
  private final int minutes_offset;

  public MissedPoopLog(int offset){this.minutes_offset = offset;}

  public static final Parcelable.Creator<MissedPoopLog> CREATOR= new Parcelable.Creator<MissedPoopLog>() {
    @Override
    public MissedPoopLog createFromParcel(Parcel parcel) {
      return new MissedPoopLog(parcel);
    }

    @Override
    public MissedPoopLog[] newArray(int i) {
      return new MissedPoopLog[i];
    }
  };

  @Override
  public boolean shouldTrigger()
  {
    long current_time = System.currentTimeMillis();
    // With an offset of 60 and startOfDay at midnight, the cutoff is 23:00 yesterday, so any entry
    // from then until now suppresses the trigger.
    long past_time = AppUtils.addMinutes(AppUtils.startOfDay(current_time), minutes_offset * -1);

    SymptomLogDao symptomLogDao = new SymptomLogDao();
    AbstractMap<?, ?> symptomLogs = symptomLogDao.getScoreMap(AppSettings.getUserId(), past_time, current_time);
    return symptomLogs.isEmpty();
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
  public MissedPoopLog(Parcel parcel){
    this.minutes_offset = parcel.readInt();
  }
}
