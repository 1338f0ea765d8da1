/*
 * Trigger strategy that fires when meal logs in a window are at or below a meal threshold and
 * either breath tests or symptom logs are at or below their own thresholds. The three thresholds
 * are fixed at construction and parcelled. Each check queries the meal, breath and symptom stores
 * for the current user. Its description reports the progress count of the first stored plan
 * progress.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.PlanProgress;

import java.util.List;
import java.util.Map;

import app.database.BreathLogRepo;
import app.database.MealDao;
import app.database.PlanRepository;
import app.database.SymptomLogDao;

public class MealsBreathsSymptoms implements TriggerStrategy
{
  private final int meals;
  private final int breaths;
  private final int symptoms;

  public MealsBreathsSymptoms(int me, int br, int sy){
    meals = me;
    breaths = br;
    symptoms = sy;
  }

  public static final Parcelable.Creator<MealsBreathsSymptoms> CREATOR = new Parcelable.Creator<MealsBreathsSymptoms>() {
    @Override
    public MealsBreathsSymptoms createFromParcel(Parcel parcel) {
      return new MealsBreathsSymptoms(parcel);
    }

    @Override
    public MealsBreathsSymptoms[] newArray(int i) {
      return new MealsBreathsSymptoms[i];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public String getDescription()
  {
    PlanRepository repository= new PlanRepository();
    List<PlanProgress> planProgresses = repository.getAllPlanProgress();
    int day = 0;
    if (planProgresses.size() != 0)
      day = planProgresses.get(0).progress_count;

    return day + " days completed, some missing logs";
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {
    // The order meals, breaths, symptoms must match the Parcel constructor.
    parcel.writeInt(meals);
    parcel.writeInt(breaths);
    parcel.writeInt(symptoms);
  }

  public MealsBreathsSymptoms(Parcel parcel){
    meals = parcel.readInt();
    breaths = parcel.readInt();
    symptoms = parcel.readInt();
  }

  @Override
  public boolean shouldTrigger()
  {
    long current_time = AppUtils.startOfDay(System.currentTimeMillis());
    long one_hour_ms = 3600000;
    // start is the day start one hour before current_time, which is itself a day start, so the
    // window spans the previous day when startOfDay rounds down to midnight.
    long start = AppUtils.startOfDay(current_time - one_hour_ms);

    MealDao mealDao = new MealDao();
    BreathLogRepo breathLogRepo = new BreathLogRepo();
    SymptomLogDao symptomLogDao = new SymptomLogDao();

    int id = AppSettings.getUserId();

    List<?> mealEntries = mealDao.getMealLogsBetween(start, current_time, id);
    List<?> breathLogs = breathLogRepo.getTestsBetween(id, start, current_time);
    Map<?, ?> symptomLogs = symptomLogDao.getSymptoms(id, start, current_time, false);
    // Thresholds are inclusive, and only one of breath or symptom must hold: meals 2, breaths 0,
    // symptoms 0 with one meal, three breath tests and no symptoms fires.
    return mealEntries.size() <= meals && (breathLogs.size() <= breaths || symptomLogs.size() <= symptoms);
  }
}
