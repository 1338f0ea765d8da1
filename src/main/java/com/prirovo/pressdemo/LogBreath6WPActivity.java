/*
 * Runs a three-page breath-logging tutorial in a swipe-disabled pager, where a Next button
 * advances the pages and finally starts the breath test. The page-change listener keeps
 * currentPage in step with the pager, and both Next and back read it. Walkthrough progress goes to
 * default shared preferences: -1 on create, then 1 plus a user progress of 3 when finished.
 * Pressing back on the first page instead stores a tutorial-ended value of 3 and shows a skip
 * dialog. Each page view is logged to analytics with its 1-based number.
 */
package com.prirovo.pressdemo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.fragments.BreathLogFragment;

import app.charts.AnalyticsLogger;

import app.dialogs.SkipTutorialDialog;

public class LogBreath6WPActivity extends AppCompatActivity {

    int currentPage = 0;
    private SwipeDisabledViewPager pager;
    private Button nextButton;
    private RelativeLayout progressLayout;
    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * On page index 2 or later, it records completion and starts the breath test in non-tutorial
     * mode without finishing. Otherwise it advances one page with animation.
     */
    private void onNextClicked(SharedPreferences sp, View view) {
        if (currentPage >= 2) {
            sp.edit().putInt("6wp walkthrough steps", 1)
                    .apply();
            sp.edit().putInt("User progress", 3)
                    .apply();
            AppUtils.startBreathTest(this, false);
        } else {
            currentPage++;
            pager.setCurrentItem(currentPage, true);
        }
    }

    /**
     * Never calls super, so back does not close the activity directly. It steps back a page, or on
     * page 0 marks the tutorial ended and shows the skip dialog.
     */
    @Override
    public void onBackPressed() {
        if (currentPage != 0)
            pager.setCurrentItem(currentPage - 1, true);
        else {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Tutorial ended", 3).apply();
            AppUtils.showDialog(this, new SkipTutorialDialog());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_log_6wp);

        Bundle sdwpIndexBundle = new Bundle();
        sdwpIndexBundle.putString("key_swdp_index_type", "BreathLogging");
        AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen", sdwpIndexBundle);

        BreathLogPagerAdapter adapter = new BreathLogPagerAdapter(getSupportFragmentManager());

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        // Reset to -1 every time the tutorial opens.
        sharedPrefs.edit().putInt("6wp walkthrough steps", -1).apply();

        nextButton = findViewById(R.id.next_button);

        progressLayout = findViewById(R.id.rl_progress);
        progressText = findViewById(R.id.tv_progress);
        progressBar = findViewById(R.id.progress_bar);

        pager = findViewById(R.id.container);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage);

        // The progress header stays hidden until a page change fires. The listener is added after
        // setCurrentItem, so the first page is logged by hand below.
        progressLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);

        Bundle data_logging_screen_bundle = new Bundle();
        data_logging_screen_bundle.putString("key_swdp_breath_logging_screen", "1");
        AnalyticsLogger.logEventWithBundle("viewed_swdp_breath_logging_screen" ,data_logging_screen_bundle);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {

                currentPage = pos;
                Bundle data_logging_screen_bundle = new Bundle();

                // Positions map to "Breath Test: n of 4" with progress in 25% steps. Case 2 leaves
                // the progress layout's visibility unchanged.
                switch (pos) {

                    case 0:
                        progressLayout.setVisibility(View.VISIBLE);
                        progressText.setText("Breath Test: 1 of 4");
                        progressBar.setProgress(25);
                        nextButton.setVisibility(View.VISIBLE);
                        data_logging_screen_bundle.putString(
                                "key_swdp_breath_logging_screen",  String.valueOf(pos +1));
                        break;

                    case 1:
                        progressLayout.setVisibility(View.VISIBLE);
                        progressText.setText("Breath Test: 2 of 4");
                        progressBar.setProgress(50);
                        nextButton.setVisibility(View.VISIBLE);
                        data_logging_screen_bundle.putString(
                                "key_swdp_breath_logging_screen", String.valueOf(pos +1));
                        break;

                    case 2:
                        progressText.setText("Breath Test: 3 of 4");
                        progressBar.setProgress(75);
                        nextButton.setVisibility(View.VISIBLE);
                        data_logging_screen_bundle.putString(
                                "key_swdp_breath_logging_screen", String.valueOf(pos +1));
                        break;
                }

                AnalyticsLogger.logEventWithBundle(
                        "viewed_swdp_breath_logging_screen" ,data_logging_screen_bundle);

            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener(view -> onNextClicked(sharedPrefs, view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_onboard, menu);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds three pages, each a BreathLogFragment given its 1-based number. getCount must stay in
     * step with the currentPage >= 2 check in onNextClicked.
     */
    public class BreathLogPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public BreathLogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return BreathLogFragment.newInstance(pos + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
