/*
 * Trigger strategy that fires only when the user has no entries in any of five stores (meals,
 * sleep scores, symptom scores, poop scores and breath tests) between a cutoff and now. The cutoff
 * is startOfDay of now moved back by the stored minute offset, the one parcelled field. The
 * description combines the first plan progress count with the offset in whole days.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.PlanProgress;

import java.util.AbstractMap;
import java.util.List;

import app.database.BreathLogRepo;
import app.database.MealDao;
import app.database.PlanRepository;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;

public class MissedLog implements TriggerStrategy
{
  private final int minutes_offset;

  public MissedLog(int offset){this.minutes_offset = offset;}

  public static final Parcelable.Creator<MissedLog> CREATOR= new Parcelable.Creator<MissedLog>() {
    @Override
    public MissedLog createFromParcel(Parcel parcel) {
      return new MissedLog(parcel);
    }

    @Override
    public MissedLog[] newArray(int i) {
      return new MissedLog[i];
    }
  };

  @Override
  public String getDescription()
  {
    PlanRepository repository= new PlanRepository();
    List<PlanProgress> planProgresses = repository.getAllPlanProgress();
    int day = 0;
    if (planProgresses.size() != 0)
      day = planProgresses.get(0).progress_count;

    // Integer division: an offset of 2880 reads as 2 days missed, and 2000 reads as 1.
    return  day + " days completed, " + (minutes_offset/1440) + " days missed";
  }

  @Override
  public boolean shouldTrigger()
  {
    long current_time = System.currentTimeMillis();
    // Example: an offset of 1440 moves the cutoff back one day from startOfDay, so with startOfDay
    // at midnight the window covers all of yesterday plus today so far.
    long past_time = AppUtils.addMinutes(AppUtils.startOfDay(current_time), minutes_offset * -1);

    MealDao mealDao = new MealDao();
    List<?> meals = mealDao.getMealLogsBetween(past_time, current_time, AppSettings.getUserId());
    boolean no_meals = meals.size() == 0;

    SleepScoreTable sleepScoreTable = new SleepScoreTable();
    AbstractMap<?, ?> sleepScores = sleepScoreTable.getScoresHistory(AppSettings.getUserId(), past_time, current_time);
    boolean no_sleep_scores = sleepScores.size() == 0;

    SymptomLogDao symptomLogDao = new SymptomLogDao();
    AbstractMap<?, ?> symptomLogs = symptomLogDao.getScoreMap(AppSettings.getUserId(), past_time, current_time);
    boolean no_symptom_logs = symptomLogs.size() == 0;

    PoopRepository poopRepository = new PoopRepository();
    AbstractMap<?, ?> poop = poopRepository.getScoresWithMargin(AppSettings.getUserId(), past_time, current_time);
    boolean no_poop = poop.size() == 0;

    BreathLogRepo breathLogRepo = new BreathLogRepo();
    List<?> breaths = breathLogRepo.getTestsBetween(AppSettings.getUserId(), past_time, current_time);
    boolean no_breaths = breaths.size() == 0;

    // Each store is queried even when an earlier one already has entries; a single entry in any of
    // them stops the trigger.
    return no_meals && no_sleep_scores && no_symptom_logs && no_poop && no_breaths;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {
    parcel.writeInt(minutes_offset);
  }

  public MissedLog(Parcel parcel){
    this.minutes_offset = parcel.readInt();
  }
}
