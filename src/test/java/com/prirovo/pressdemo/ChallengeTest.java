package com.prirovo.pressdemo;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.challenge.ChallengeHelper;
import backend.BackendServer;
import app.database.BreathLogRepo;
import app.database.ChallengeResultStore;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import app.database.ScheduledChallengeDao;
import app.fragments.ScheduleFodmapFragment;
import com.prirovo.pressdemo.DataTypes.ScheduledChallenge;
import com.prirovo.pressdemo.CustomView.VariableRadiusPieChartView;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FODMAP challenges: choose and schedule, run, results and the digestive profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest extends LoggedInHub {

    /** Pairs a device and takes the practice test, as the pairing screen and the breath tutorial store them. */
    private void pairAndPractise() {
        prefs.edit().putInt("BLE device ID", 3).commit();
        new BreathLogRepo().saveTest(new com.prirovo.pressdemo.DataTypes.Test(UID, 0, System.currentTimeMillis() - 86400000L,
                10, 0, 3, "Android", "1", "1", "", "", 0, 0, 0, 1, 0, 0, 0, 1, 2));
    }

    /** Opens the Challenges tab and expands the first challenge (lactose); returns its detail card. */
    private View openFirstChallenge(MainActivity hub) {
        click(hub, R.id.nav_challenges);
        RecyclerView list = hub.findViewById(R.id.rv);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    /** From the challenge's card through before-you-start and just-so-you-know to its preparation checklist. */
    private void openPrepChecklist(MainActivity hub) {
        openFirstChallenge(hub).findViewById(R.id.challenge_start_area).performClick();
        idle();
        click(hub, R.id.next_to_just_so_you_know);
        click(hub, R.id.next_to_prep_checklist);
    }

    @Test
    public void scheduleAChallengeStoresItWithItsReminders() {
        pairAndPractise();
        MainActivity hub = startHub();
        openPrepChecklist(hub);
        click(hub, R.id.do_later_button);
        assertTrue(current(hub) instanceof ScheduleFodmapFragment);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        click(hub, R.id.fodmap_setup_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(hub, R.id.fodmap_setup_submit_button);
        // The calendar offer: no.
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        List<ScheduledChallenge> scheduled = new ScheduledChallengeDao().getChallengesForUser(UID);
        assertEquals(1, scheduled.size());
        assertEquals(-9, scheduled.get(0).food_id);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).scheduled_on);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        // The reminders: preparation 18 hours before, and the test itself.
        List<Long> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) hub.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.add(alarm.getTriggerAtMs());
        }
        assertTrue(alarms.toString(), alarms.contains(scheduled.get(0).scheduled_on));
        assertTrue(alarms.toString(), alarms.contains(scheduled.get(0).scheduled_on - 18 * 3600000L));
        // Back on the list, the challenge says when it is.
        click(hub, R.id.nav_challenges);
        RecyclerView list = hub.findViewById(R.id.rv);
        assertTrue(Screens.texts(list).get(2).startsWith(hub.getString(R.string.challenge_scheduled)));
    }

    /** Stores a challenge breath test taken minutesAgo, as the breath test screen does when it ends. */
    private static void breathTest(long challengeCreatedOn, long minutesAgo, double h2) {
        com.prirovo.pressdemo.DataTypes.Test test = new com.prirovo.pressdemo.DataTypes.Test(UID, challengeCreatedOn,
                System.currentTimeMillis() - minutesAgo * 60000L, 10, 0, 3, "Android", "1", "1", "", "", 1, 1, 0, 0, 0, 0, 0, 1, 2);
        test.h2_ppm = h2;
        test.ch4_ppm = 1;
        new BreathLogRepo().saveTest(test);
    }

    /** Signs the user up on the backend stand-in, as the sign-up screen did. */
    private static void signUp() throws java.io.IOException {
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("script_name=signup&user_email=sam%40example.org&user_password=secret&user_alias=Sam".getBytes());
        assertEquals(200, post.getResponseCode() / 100 * 100);
    }

    @Test
    public void aChallengeRunsThroughItsTestsToAResultWithAVerdict() throws Exception {
        // The app's backend address (R.string.BASE_URL); another run on this machine may hold it a while.
        BackendServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = BackendServer.start(8765);
            } catch (IllegalStateException busy) {
                if (i == 120) throw busy;
                Thread.sleep(500);
            }
        }
        try {
            signUp();
            runAChallenge();
        } finally {
            server.stop();
        }
    }

    private void runAChallenge() throws InterruptedException {
        pairAndPractise();
        MainActivity hub = startHub();
        openPrepChecklist(hub);
        click(hub, R.id.do_now_button);
        // The sensor has rested since yesterday's practice: OK starts the challenge.
        View dialog = ((androidx.fragment.app.DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        idle();
        Challenge challenge = ChallengeHelper.INSTANCE.getChallenge();
        assertEquals(-9, challenge.food_id);
        // Today's top card follows it and offers the first test.
        View cip = hub.findViewById(R.id.da_container);
        assertTrue(Screens.texts(cip).toString(), Screens.texts(cip).contains("Lactose"));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.btn_start_next_test).getVisibility());

        // Thirteen tests, 15 minutes apart, over the three hours; hydrogen rises by 30 ppm.
        for (int i = 0; i < 13; i++) {
            breathTest(challenge.challenge_created_on, 190 - 15 * i, i < 4 ? 5 : 35);
            if (i == 0) ChallengeHelper.INSTANCE.updateStartTime();
        }
        // Its time is up: back on Today the card ends the challenge.
        hub.showHome();
        idle();
        assertFalse(ChallengeHelper.INSTANCE.hasChallenge());
        ChallengeResult result = new ChallengeResultStore().getResult(challenge.challenge_created_on);
        assertEquals(30f, result.rise_h2_ppm, 0.01f);
        // Time's up: the dialog opens the challenge's breath chart.
        View timesUp = ((androidx.fragment.app.DialogFragment) hub.getSupportFragmentManager()
                .findFragmentByTag("FoodChallengeExitDialog")).getView();
        timesUp.findViewById(R.id.dialog_button_positive).performClick();
        idle();
        assertTrue(current(hub) instanceof app.fragments.SugarChartFragment);
        assertTrue(Screens.texts(current(hub).getView()).contains(hub.getString(R.string.sugar_chart_description_high_fermentation)));

        // The Results tab lists it.
        click(hub, R.id.nav_challenges);
        androidx.viewpager.widget.ViewPager pager = hub.findViewById(R.id.vpPager);
        pager.setCurrentItem(1);
        idle();
        RecyclerView results = hub.findViewById(R.id.food_challenges_results_rv);
        assertEquals(Arrays.asList("Lactose", hub.getString(R.string.food_challenges_results_complete), "6.0"),
                Screens.texts(results).subList(0, 3));
        // The challenge and its result reached the backend: nothing is left to send.
        for (int i = 0; i < 100 && !new app.database.ChallengeAdapter().getUnuploadedChallenges().isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(new app.database.ChallengeAdapter().getUnuploadedChallenges().isEmpty());
    }

    @Test
    public void startingAChallengeWithNoDeviceIsRefused() {
        MainActivity hub = startHub();
        View card = openFirstChallenge(hub);
        card.findViewById(R.id.challenge_start_area).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Missing device", Shadows.shadowOf(dialog).getTitle().toString());
        assertTrue(current(hub) instanceof app.fragments.ChallengesFragment);
    }

    @Test
    public void theDigestiveProfileShowsTwoResultsAndSchedulesAnUntestedOne() throws Exception {
        // Two finished challenges, stored as the challenge's end stores them.
        long now = System.currentTimeMillis();
        storeResult(new Challenge(UID, now - 2 * 86400000L, -9, "Lactose", 25, "g"), 45f);
        storeResult(new Challenge(UID, now - 86400000L, -10, "Fructose", 25, "g"), 20f);
        MainActivity hub = startHub();
        click(hub, R.id.nav_settings);
        click(hub, R.id.rlDigestiveProfile);
        assertTrue(current(hub) instanceof app.fragments.DigestiveProfileFragment);
        assertTrue(Screens.texts(current(hub).getView()).contains(hub.getString(R.string.digestive_profile_main_text_some_challenge)));
        VariableRadiusPieChartView pie = hub.findViewById(R.id.variable_radius_pie_chart);
        List<Float> values = new ArrayList<>();
        java.lang.reflect.Field sections = VariableRadiusPieChartView.class.getDeclaredField("sections");
        sections.setAccessible(true);
        for (VariableRadiusPieChartView.Section section : (List<VariableRadiusPieChartView.Section>) sections.get(pie)) {
            values.add(section.getValue());
        }
        // Inulin, fructose, lactose, sorbitol: the two untested ones are -1.
        assertEquals(Arrays.asList(-1f, 20f, 45f, -1f), values);

        // A tap on sorbitol's slice (right of the centre) offers to schedule it.
        pie.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field bounds = VariableRadiusPieChartView.class.getDeclaredField("outerBounds");
        bounds.setAccessible(true);
        android.graphics.RectF outer = (android.graphics.RectF) bounds.get(pie);
        float cx = (outer.right - outer.left / 2f) / 2f;
        float cy = (outer.bottom - outer.top / 2f) / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        pie.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, cx + 140, cy + 1, 0));
        pie.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, cx + 140, cy + 1, 0));
        idle();
        assertTrue(current(hub) instanceof ScheduleFodmapFragment);
        assertEquals("Sorbitol", ((android.widget.TextView) hub.findViewById(R.id.fodmap_challenge_title)).getText().toString());
    }

    private static void storeResult(Challenge challenge, float result) {
        new app.database.ChallengeAdapter().insertChallenge(challenge);
        new ChallengeResultStore().insertResult(new ChallengeResult(UID, challenge.challenge_created_on, result, result, 1f, 1));
    }
}
