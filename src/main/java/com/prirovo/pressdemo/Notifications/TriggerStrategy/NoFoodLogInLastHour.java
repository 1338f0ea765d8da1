/*
 * Fires when the current user has no meal logs in the hour before the check. The class keeps no
 * fields, so its Parcelable parts carry no data, and getDescription delegates to
 * TriggerDescriptions.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.AppSettings;

import descriptions.TriggerDescriptions;

import app.database.MealDao;

public class NoFoodLogInLastHour implements TriggerStrategy {

    @Override
    public boolean shouldTrigger() {
        MealDao mealDao = new MealDao();

        long time = System.currentTimeMillis();

        // 3600000 ms is one hour. For a check at 10:30:00 the queried range is 09:30:00 to
        // 10:30:00 for AppSettings.getUserId(), and any log returned stops the trigger.
        return mealDao.getMealLogsInRange(AppSettings.getUserId(), time - 3600000, time).size() == 0;
    }

    @Override
    public String getDescription() {
        return TriggerDescriptions.describe( this );
    }

    public NoFoodLogInLastHour() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public NoFoodLogInLastHour( Parcel in ) {
    }

    public static final Parcelable.Creator<NoFoodLogInLastHour> CREATOR = new Parcelable.Creator<NoFoodLogInLastHour>() {
        public NoFoodLogInLastHour createFromParcel(Parcel in) {
            return new NoFoodLogInLastHour( in );
        }

        public NoFoodLogInLastHour[] newArray(int size) {
            return new NoFoodLogInLastHour[size];
        }
    };
}
