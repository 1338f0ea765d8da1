/*
 * Fires when a new ChallengeResultStore returns an empty map or list from getResultsByLabel. The
 * class has no fields, so writeToParcel writes nothing, the Parcel constructor reads nothing, and
 * CREATOR only rebuilds an empty instance.
 */
package com.prirovo.pressdemo.Notifications.TriggerStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import app.database.ChallengeResultStore;

import descriptions.TriggerDescriptions;

public class NoChallengesCompleted implements TriggerStrategy {

    @Override
    public boolean shouldTrigger() {
        // A new store is created on each check, and this class caches nothing, so every call
        // queries again.
        return new ChallengeResultStore().getResultsByLabel().size() == 0;
    }

    @Override
    public String getDescription() {
        return TriggerDescriptions.describe( this );
    }

    public NoChallengesCompleted() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public NoChallengesCompleted( Parcel in ) {

    }

    public static final Parcelable.Creator<NoChallengesCompleted> CREATOR = new Parcelable.Creator<NoChallengesCompleted>() {
        public NoChallengesCompleted createFromParcel(Parcel in) {
            return new NoChallengesCompleted( in );
        }

        public NoChallengesCompleted[] newArray(int size) {
            return new NoChallengesCompleted[size];
        }
    };
}
