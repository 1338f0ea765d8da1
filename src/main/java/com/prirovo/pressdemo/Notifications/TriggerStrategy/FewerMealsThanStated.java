/*
 * Trigger strategy that fires when the user logged fewer meals in a day-long window than the
 * number given in their latest stored answer, defaulting to three. Its description reports the
 * progress count of the first stored plan progress. It has no state, so parcelling writes and
 * reads nothing.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import app.database.AnswerTable;
import app.database.MealDao;
import app.database.PlanRepository;

public class FewerMealsThanStated implements TriggerStrategy
{
  public static final Parcelable.Creator<FewerMealsThanStated> CREATOR = new Parcelable.Creator<FewerMealsThanStated>() {
    @Override
    public FewerMealsThanStated createFromParcel(Parcel parcel) {
      return new FewerMealsThanStated(parcel);
    }

    @Override
    public FewerMealsThanStated[] newArray(int i) {
      return new FewerMealsThanStated[i];
    }
  };

  @Override
  public String getDescription()
  {
    PlanRepository repository= new PlanRepository();
    List<PlanProgress> planProgresses = repository.getAllPlanProgress();
    int day = 0;
    // An empty progress list reports 0 days rather than failing on get(0).
    if (planProgresses.size() != 0)
      day = planProgresses.get(0).progress_count;

    return day + " days completed, fewer than stated meals";
  }


  @Override
  public boolean shouldTrigger()
  {
    long current_time = AppUtils.startOfDay(System.currentTimeMillis());
    long one_hour_ms = 3600000;
    // If startOfDay rounds down to midnight, at 10:30 current_time is today's midnight and
    // stepping back one hour lands in yesterday, so start is yesterday's midnight and the window
    // covers yesterday.
    long start = AppUtils.startOfDay(current_time - one_hour_ms);
    MealDao mealDao = new MealDao();
    List<?> mealEntries = mealDao.getMealLogsBetween(start, current_time, AppSettings.getUserId());

    int num_meals_by_user = 3;
    AnswerTable answerTable = new AnswerTable();
    Answer answer = answerTable.getLatestAnswer(AppSettings.getUserId(), 15);
    if (answer != null)
    {
      try
      {
        // A non-numeric answer keeps the default of 3 and is logged and recorded; with answer "4"
        // and three meals logged, the trigger fires.
        num_meals_by_user = Integer.parseInt(answer.answer);
      }
      catch (NumberFormatException e)
      {
        Log.e("FM", "Failed to parse answer");
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
    return mealEntries.size() < num_meals_by_user;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i)
  {

  }

  public FewerMealsThanStated(){}
  public FewerMealsThanStated(Parcel parcel){}
}
