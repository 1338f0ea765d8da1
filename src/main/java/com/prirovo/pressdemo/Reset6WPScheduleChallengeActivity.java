/*
 * Runs a three-page challenge-scheduling walkthrough. The pages are ScheduleChallengesFragment
 * instances in a pager that ignores swipes, so only the next and back handlers move it, by
 * changing screenIndex. On the last page the next button reads four chosen times from the visible
 * fragment and saves a challenge with its notifications for each nonzero time. It then replaces
 * the whole layout with a final screen. Default shared preferences carry state between these
 * steps: scheduleChallenge sets the scheduled flag and earliest-date text, and onNextClicked reads
 * them right after to fill the final screen. The maybe-later button skips scheduling and goes
 * straight to a final screen that only opens MainActivity.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.charts.AnalyticsLogger;
import app.database.DiscoveryNotificationDao;
import app.database.ScheduledChallengeDao;
import app.dialogs.SkipTutorialDialog;
import app.firmware.ActivityHooks;
import app.fragments.ScheduleChallengesFragment;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.AlwaysTrigger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Reset6WPScheduleChallengeActivity extends AppCompatActivity {
    private SwipeDisabledViewPager pager;
    /**
     * Index of the page shown, kept in step with the pager by onPageSelected and changed directly
     * by the next and back handlers; it runs from 0 to 2 with the three-page adapter.
     */
    int screenIndex = 0;
    private Button nextButton, maybeLaterButton;

    /**
     * Picks the smallest nonzero time and formats it as month name and two-digit day in US
     * English; zeros mark challenges left unscheduled. Example: {0, t1, t2, 0} with t1 < t2
     * formats t1, giving text such as "March 05".
     */
    private String formatEarliestDate(long[] challengeTimes) {
        long earliestDate = Long.MAX_VALUE;

        for (long time : challengeTimes) {
            if (time != 0 && time < earliestDate) {
                earliestDate = time;
            }
        }
        Date date = new Date(earliestDate);
        return new SimpleDateFormat("MMMM dd", Locale.US).format(date);
    }

    /**
     * Logs the skip view to analytics, then swaps the content view, so the pager and its buttons
     * are gone. The finish button here opens MainActivity without writing the tutorial-ended
     * preference.
     */
    private void showFinalScreen(@NonNull final View view) {
        Bundle bundle = new Bundle();
        bundle.putString("key_swdp_index_type", "PlanningDiscovery4None");
        AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen", bundle);
        setContentView(R.layout.fragment_6wp_reset_challenge_final_screen);
        Button finishButton = findViewById(R.id.btn_next2);
        finishButton.setOnClickListener(v -> {
            openMainActivity(v);
        });
    }

    /**
     * Marks the tutorial as ended with -1 before opening MainActivity; this activity is not
     * finished, so it stays on the back stack.
     */
    private void finishTutorial(@NonNull SharedPreferences preferences, @NonNull final View view) {
        preferences.edit()
                .putInt("Tutorial ended", -1)
                .apply();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * From the last page (index 2) this schedules and then shows the final layout; on earlier
     * pages it advances one page with animation.
     */
    private void onNextClicked(@NonNull SharedPreferences preferences, @NonNull final View view) {
        if (screenIndex >= 2) {
            scheduleChallenges();

            setContentView(R.layout.fragment_6wp_reset_challenge_final_screen);
            Button finishButton = findViewById(R.id.btn_next2);
            finishButton.setOnClickListener(v -> {
                finishTutorial(preferences, v);
            });
            TextView screen4Body = findViewById(R.id.screen4_body);
            TextView screen4Title = findViewById(R.id.screen4_title);

            // Set true by scheduleChallenge; when false, the final screen keeps the title, body
            // and button text from its layout.
            if (preferences.getBoolean("challenge has been scheduled", false)) {

                Bundle bundle = new Bundle();
                bundle.putString("key_swdp_index_type", "PlanningDiscovery4Scheduled");
                AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen", bundle);

                String screen4TitleText = getResources().getString(R.string.schedule_challenges_screen4_title);

                screen4Title.setText(screen4TitleText);

                // Fills the body with the date string saved by scheduleChallenge, falling back to
                // "not set" when none was stored.
                screen4Body.setText(getResources().getString(R.string.schedule_challenges_screen4_body,
                        preferences.getString("challenge that is scheduled the earliest",
                                "not set")));

                finishButton.setText("DONE");
            }
        } else {
            screenIndex += 1;
            pager.setCurrentItem(screenIndex, true);
        }

    }

    /**
     * Acts only on the last page. The fragment is looked up by the tag FragmentPagerAdapter gives
     * each page, "android:switcher:" plus the pager id plus the position, so this gets the
     * fragment holding the user's choices. Any exception, including a missing fragment or a failed
     * cast, is logged, sent to Crashlytics and shown as a failure toast; challenges saved before
     * the failure stay saved.
     */
    private void scheduleChallenges() {
        if (screenIndex == 2) {
            int counter = 0;
            try {
                ScheduleChallengesFragment scheduleChallengesFragment =
                        (ScheduleChallengesFragment) getSupportFragmentManager().findFragmentByTag(
                                "android:switcher:" + R.id.container + ":" + pager.getCurrentItem());
                // A zero from any getter means that challenge was not picked, and
                // scheduleChallenge skips it.
                long fructoseScheduledTime = scheduleChallengesFragment.getFructoseTimeMillis();
                long lactoseScheduledTime = scheduleChallengesFragment.getLactoseTimeMillis();
                long inulinScheduledTime = scheduleChallengesFragment.getInulinTimeMillis();
                long sorbitolScheduledTime = scheduleChallengesFragment.getSorbitolTimeMillis();

                // Creation times are offset by 1 ms each so the four challenges get distinct
                // timestamps: with a base of 1000 they are 1000, 1001, 1002 and 1003.
                long fructoseCreatedAt = System.currentTimeMillis();
                long lactoseCreatedAt = fructoseCreatedAt + (++counter);
                long inulinCreatedAt = fructoseCreatedAt + (++counter);
                long sorbitolCreatedAt = fructoseCreatedAt + (++counter);

                // Each food gets its own third argument (-10, -9, -7, -8); amounts are 25 grams
                // for fructose and lactose and 10 grams for inulin and sorbitol.
                scheduleChallenge(fructoseScheduledTime,
                        new Challenge(AppSettings.getUserId(), fructoseCreatedAt,
                                -10,
                                "Fructose", 25,
                                Units.LABEL.get(Units.WEIGHT_GRAMS)),
                        scheduleChallengesFragment);

                scheduleChallenge(lactoseScheduledTime, new Challenge(AppSettings.getUserId(),
                        lactoseCreatedAt, -9,
                        "Lactose", 25, Units.LABEL.get(Units.WEIGHT_GRAMS)), scheduleChallengesFragment);

                scheduleChallenge(inulinScheduledTime, new Challenge(AppSettings.getUserId(),
                    inulinCreatedAt, -7, "Inulin",
                    10, Units.LABEL.get(Units.WEIGHT_GRAMS)), scheduleChallengesFragment);


                scheduleChallenge(sorbitolScheduledTime,
                        new Challenge(AppSettings.getUserId(), sorbitolCreatedAt,
                                -8,
                                "Sorbitol", 10,
                                Units.LABEL.get(Units.WEIGHT_GRAMS)),
                        scheduleChallengesFragment);
                // With unpicked times at zero, the sum is positive once any challenge was picked,
                // so the toast appears only when something was scheduled.
                if (fructoseScheduledTime + inulinScheduledTime + lactoseScheduledTime +
                        sorbitolScheduledTime > 0) {
                    Toast.makeText(Reset6WPScheduleChallengeActivity.this, R.string.schedule_challenge_toast, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Log.e("FM", e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(Reset6WPScheduleChallengeActivity.this,
                        R.string.unable_to_schedule_challenge_toast, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Skips unpicked (zero) times. Otherwise it records the challenge name and schedules
     * notifications 18 hours before and at the challenge time. It then stores the challenge with
     * the id returned for its notification group, and refreshes the earliest-date text and
     * scheduled flag that onNextClicked reads.
     */
    private void scheduleChallenge(long challengeDayTime, Challenge challenge,
                                   ScheduleChallengesFragment scheduleChallengesFragment) {
        if (challengeDayTime == 0) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Overwritten on each call, so after several challenges it holds the label of the last one
        // scheduled, which is Sorbitol whenever that one was picked.
        preferences.edit().putString("name_of_current_challenge", challenge.label).apply();

        // 18 hours is 64,800,000 ms; a challenge at 08:00 gives a preparation notification at
        // 14:00 the day before.
        long notificationsTime = challengeDayTime - 18 * TimeUnit.HOURS.toMillis(1);

        int notificationId = scheduleNotifications(challengeDayTime, notificationsTime, preferences, challenge);
        new ScheduledChallengeDao().insert(challenge.toScheduledChallenge(challengeDayTime, notificationId));

        // Re-reads all four times from the fragment on every call, so each call stores the same
        // earliest date whichever challenge is being saved.
        String earliestDateString = formatEarliestDate(new long[]{scheduleChallengesFragment.getFructoseTimeMillis(),
                scheduleChallengesFragment.getLactoseTimeMillis(),
                scheduleChallengesFragment.getInulinTimeMillis(),
                scheduleChallengesFragment.getSorbitolTimeMillis()});

        preferences.edit().putString("challenge that is scheduled the earliest",
                earliestDateString).apply();

        preferences.edit().putBoolean("challenge has been scheduled", true).apply();

    }

    /**
     * Schedules a preparation popup at notificationsTime and a challenge notification at
     * scheduledTime, plus whatever AppUtils.scheduleChallengeNotifications adds. All their ids are
     * saved as one group, whose id the DAO returns. The popup must be scheduled first because its
     * id is passed to AppUtils. Both simple notifications get a 30-minute argument (1,800,000 ms).
     */
    private int scheduleNotifications(long scheduledTime, long notificationsTime, SharedPreferences preferences, Challenge challenge) {

        // Cleared again for each newly scheduled challenge.
        preferences.edit().putBoolean("digestive assistant challenge preparation", false).apply();

        ScheduledNotification notificationPopup =
                NotificationFactory.createSimple(NotificationType.FODMAP_TEST,
                "Time to prepare for your Food Challenge", "Press for Low FODMAP meal ideas",
                "MainActivity", TimeUnit.MINUTES.toMillis(30L), notificationsTime);

        ScheduledNotification mainActivityNotification = NotificationFactory.createSimple(NotificationType.FODMAP_TEST,
                getString(R.string.notification_title_challenge), getString(R.string.notification_text_challenge),
                "PrepChecklistFragment", TimeUnit.MINUTES.toMillis(30L), scheduledTime);

        //Save alarm notifications

        notificationPopup.setTriggerStrategy(new AlwaysTrigger());
        notificationPopup.setExitStrategy(new Delete());
        int popupNotificationId = notificationPopup.schedule(this);

        // Copied into a new ArrayList so the popup and challenge notification ids can be appended.
        List<Integer> dueCheckAlarms = new ArrayList<>(
                AppUtils.scheduleChallengeNotifications(this, scheduledTime, preferences, challenge, popupNotificationId));

        mainActivityNotification.setTriggerStrategy(new AlwaysTrigger());
        mainActivityNotification.setExitStrategy(new Delete());
        dueCheckAlarms.add(popupNotificationId);
        dueCheckAlarms.add(mainActivityNotification.schedule(this));

        // The returned group id is what scheduleChallenge stores with the challenge.
        return new DiscoveryNotificationDao().saveNotifications(dueCheckAlarms);
    }

    /**
     * Back never leaves the activity directly: on the first page it records 13 as the
     * tutorial-ended value and offers the skip dialog, otherwise it steps back one page.
     */
    @Override
    public void onBackPressed() {

        if (screenIndex == 0) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("Tutorial ended", 13).apply();
            AppUtils.showDialog(this, new SkipTutorialDialog());
        } else {
            screenIndex -= 1;
            pager.setCurrentItem(screenIndex, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_6wp_reset_week_schedule);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Turned off as soon as this screen opens, before any choice is made.
        preferences.edit().putBoolean("show tutorial boolean", false).apply();

        ScreenPagerAdapter screenPagerAdapter = new ScreenPagerAdapter(
                getSupportFragmentManager());
        nextButton = findViewById(R.id.btn_next);
        maybeLaterButton = findViewById(R.id.btn_maybe_later);
        // Hidden until the last page; onPageSelected shows it there.
        maybeLaterButton.setVisibility(View.GONE);
        pager = findViewById(R.id.container);
        pager.setAdapter(screenPagerAdapter);
        pager.setCurrentItem(screenIndex);
        Bundle bundle = new Bundle();
        bundle.putString("key_swdp_index_type", "PlanningDiscovery1");
        AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen", bundle);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps screenIndex in step with the pager. For positions 0, 3 and 4 the bundle gets
            // no type key, so those views are logged without one.
            @Override
            public void onPageSelected(int position) {
                screenIndex = position;
                Bundle bundle = new Bundle();
                switch (screenIndex) {

                    case 1:
                        maybeLaterButton.setVisibility(View.GONE);
                        bundle.putString("key_swdp_index_type", "PlanningDiscovery2");
                        break;
                    case 2:
                        nextButton.setText("NEXT");
                        maybeLaterButton.setVisibility(View.VISIBLE);
                        bundle.putString("key_swdp_index_type", "PlanningDiscovery3");
                        break;
                    case 3:
                        nextButton.setText("DONE");
                        maybeLaterButton.setVisibility(View.GONE);
                        break;
                    case 4:
                        nextButton.setText("OK");
                        maybeLaterButton.setVisibility(View.GONE);
                        break;
                }

                AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen", bundle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Swipes are blocked, so the pager moves only through setCurrentItem.
        pager.setOnTouchListener(new Reset6WPScheduleChallengeActivity.TouchBlocker()); //Disable swiping manually


        maybeLaterButton.setOnClickListener(view -> {
            showFinalScreen(view);
        });


        nextButton.setOnClickListener(view -> {
            onNextClicked(preferences, view);
        });


    }

    /**
     * Returning true lets the inflated menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_onboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; other items get the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs the shared resume hook after the framework's own resume work.
        ActivityHooks.onActivityResumed(this);

    }


    /**
     * Returning true marks each touch event as handled, so the pager never sees a drag.
     */
    private class TouchBlocker implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View v, final MotionEvent motion) {
            return true; //Dont let the user swipe between fragments
        }
    }

    /**
     * Builds pages on demand. FragmentPagerAdapter keeps created fragments in the fragment manager
     * under its position tag, which scheduleChallenges relies on.
     */
    public class ScreenPagerAdapter extends FragmentPagerAdapter {

        public ScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are numbered from 1, so pages 0, 1 and 2 get 1, 2 and 3.
            return ScheduleChallengesFragment.newInstance(position + 1);
        }
    }

    /**
     * Leaves this activity on the back stack.
     */
    private void openMainActivity(@NonNull final View view) {
        startActivity(new Intent(this, MainActivity.class));
    }
}
