/*
 * Shows the program preview screen and routes the user on from it. Start now begins the program
 * through the plan manager and opens the main activity with a "frag to load" extra. Start later
 * resets the saved log-meal start page to 0 and opens the linking screen with a "come back soon"
 * extra. Both taps, the screen views and every pause are logged as analytics events.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.charts.AnalyticsLogger;
import app.charts.PlanManager;

public final class PrirovoProgramPreviewActivity extends AppCompatActivity {

    private static final void onStartNowClicked(PrirovoProgramPreviewActivity activity, View view) {
        AnalyticsLogger.logEvent("pressed_swdp_start_now_button");
        PlanManager.instance.startProgram();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("frag to load", "BreathFPTutorial");
        activity.startActivity(intent);
    }

    private static final void onStartLaterClicked(PrirovoProgramPreviewActivity activity, View view) {
        AnalyticsLogger.logEvent("pressed_swdp_start_later_button");
        Intent intent = new Intent(activity, LinkingScreenActivity.class);
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putInt("page number for log meal to start at", 0).apply();
        intent.putExtra("linking screen to load", "come back soon");
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_prirovo_program_preview);

        Bundle bundle = new Bundle();
        AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen", bundle);
        AnalyticsLogger.logEvent("viewed_swdp_introduction_screen");
       Button nextButton = (Button)this.findViewById(R.id.btn_next);
        TextView laterButton = (TextView)this.findViewById(R.id.btn_later);
        nextButton.setText("START NOW");
        nextButton.setOnClickListener(view -> onStartNowClicked(this, view));
        laterButton.setOnClickListener(view -> onStartLaterClicked(this, view));
    }

    @Override
    public void onPause() {
        super.onPause();
        Bundle bundle = new Bundle();
        bundle.putString("key_swdp_intro_video_state", "video_paused");
        AnalyticsLogger.logEventWithBundle("viewed_swdp_intro_video", bundle);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
