package com.prirovo.pressdemo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.challenge.ChallengeHelper;
import app.charts.PlanManager;
import start.Screens;

/** A user logged in as the log-in screen leaves one; the hub started from the launcher. */
abstract class LoggedInHub {

    static final int UID = 7;
    SharedPreferences prefs;

    @Before
    public void logIn() {
        // The default preferences of the Robolectric application, the ones the app reads.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor edit = prefs.edit().putInt("uid", UID).putString("email", "sam@example.org");
        edit.putString("pwd", "secret").putString("alias", "Sam").putString("intercom_hmac", "h");
        // commit() writes synchronously, so a hub started right after finds the user logged in.
        edit.putBoolean("onboarding 1st time", false).commit();
        // The database helper and the programme and challenge state outlive a test: each test starts empty.
        AppSettings.getDatabaseHelper().clearAllData();
        // The programme and the challenge are reset along with the database, so no test sees
        // another's state.
        PlanManager.instance.reloadProgram();
        ChallengeHelper.INSTANCE.clearChallenge();
    }

    MainActivity startHub() {
        MainActivity hub = (MainActivity) Screens.start(Screens.launcherIntent());
        // Runs the hub's start-up posts, up to one second ahead, before it is returned.
        idle();
        return hub;
    }

    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Clicks the view of id on the hub and lets what it starts run. */
    static void click(MainActivity hub, int id) {
        // The view is looked up on the hub; an id that is not there gives null and the click
        // throws.
        hub.findViewById(id).performClick();
        idle();
    }

    static Fragment current(MainActivity hub) {
        return hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
