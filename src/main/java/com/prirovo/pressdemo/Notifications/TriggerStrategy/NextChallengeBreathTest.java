/*
 * Trigger strategy that fires when ChallengeHelper has a challenge but no breath test was logged
 * for the current user in a recent window; it holds no state, so parcelling writes and reads
 * nothing.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;

import descriptions.TriggerDescriptions;

import app.database.BreathLogRepo;
import app.challenge.ChallengeHelper;

public class NextChallengeBreathTest implements TriggerStrategy
{
  public static final Parcelable.Creator<NextChallengeBreathTest> CREATOR = new Parcelable.Creator<NextChallengeBreathTest>() {
    @Override
    public NextChallengeBreathTest createFromParcel(Parcel parcel) {
      return new NextChallengeBreathTest(parcel);
    }

    @Override
    public NextChallengeBreathTest[] newArray(int i) {
      return new NextChallengeBreathTest[i];
    }
  };

  @Override
  public boolean shouldTrigger()
  {
    long now = System.currentTimeMillis();
    Challenge challenge = ChallengeHelper.INSTANCE.getChallenge();
    if (challenge == null)  //There is no challenge scheduled
      return false;
    // The window is 15 minutes, widened to 30 only when the organization name differs from one
    // fixed name and the challenge's food_id is -7.
    int check = 15;
    if (!(AppSettings.getOrganizationName().equals("Northgate Clinical Partners"))) {
      if (challenge.food_id == -7) {
        check = 30;
      }
    }

    // Example: check 30 gives 30 * 60 * 1000 = 1,800,000 ms, so tests from the last half hour are
    // counted.
    int breaths = new BreathLogRepo().getTestsBetween(AppSettings.getUserId(),
        now - check * 60 * 1000,
        now).size();
    return breaths <= 0;
  }

  public NextChallengeBreathTest() { }

  public NextChallengeBreathTest(Parcel parcel){
    this();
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

  }
}
