/*
 * Decides whether a questionnaire notification should fire. It reads the time stored under "last
 * jh questionnaire" in the default shared preferences and fires when that time is at or before the
 * start of the current day. The class holds no state, so parceling writes nothing and CREATOR just
 * builds a new instance.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;

import descriptions.TriggerDescriptions;

public class NextJHQuestionaire implements TriggerStrategy {

    @Override
    public boolean shouldTrigger() {
        long midnightMarker = AppUtils.startOfDay( System.currentTimeMillis() );

        Context c = CustomApplication.getAppContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( c );

        // A missing key reads as 0, which is never after the day marker, so the trigger fires when
        // nothing has been stored yet.
        long parsedDate = sharedPref.getLong( "last jh questionnaire", 0 );

        // Example: a time from yesterday afternoon is below the marker and fires; one from this
        // morning is above it and does not. A time exactly equal to the marker also fires.
        return parsedDate <= midnightMarker;
    }

    @Override
    public String getDescription() { return TriggerDescriptions.describe( this ); }

    public NextJHQuestionaire() { }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public NextJHQuestionaire( Parcel in ) {}

    public static final Parcelable.Creator<NextJHQuestionaire> CREATOR = new Parcelable.Creator<NextJHQuestionaire>() {
        public NextJHQuestionaire createFromParcel(Parcel in) {
            return new NextJHQuestionaire( in );
        }

        public NextJHQuestionaire[] newArray(int size) {
            return new NextJHQuestionaire[size];
        }
    };
}
