package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher and the app's hub. As the launcher it is a gate: the first launch shows the onboarding pages,
 * a logged-out user gets the log-in screen, and a logged-in user the hub.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("onboarding 1st time", true)) {
            startActivity(new Intent(this, OnboardActivity.class));
            finish();
            return;
        }
        if (!((CustomApplication) getApplicationContext()).isLoggedIn()) {
            startActivity(new Intent(this, AuthenticateActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }
}
