/*
 * Robolectric tests that drive the hub activity through the FODMAP challenge screens and check
 * what they store and show. pairAndPractise seeds a device preference and an earlier practice
 * test, the state the challenge screens look for before starting; openChallenge, openPrepChecklist
 * and startNow then walk the list, the detail card and the preparation checklist in that order.
 * Most tests then assert on the scheduled-challenge, result and breath-log stores, alarms,
 * notifications and dialogs. The longest test also starts a local backend and a simulated
 * Bluetooth phone, pairs a simulated device, and moves the looper's clock through thirteen breath
 * tests. Other tests write stored tests or results directly to reach a state quickly.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ble.ConnectedDevice;
import app.challenge.ChallengeHelper;
import backend.BackendServer;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.BreathTest.BreathActivity;
import device.BreathDevice;
import start.PhoneBluetooth;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.prirovo.pressdemo.DeviceTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** FODMAP challenges: choose and schedule, run, results and the digestive profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest extends LoggedInHub {

    /** Pairs a device and takes the practice test, as the pairing screen and the breath tutorial store them. */
    private void pairAndPractise() {
        // Only the presence of a device ID is used here; startingAChallengeWithNoDeviceIsRefused
        // skips this helper and gets the missing-device dialog instead.
        prefs.edit().putInt("BLE device ID", 3).commit();
        // The practice test is dated 86,400,000 ms (24 hours) before now, which is the rest the
        // start dialog in startNow relies on.
        new BreathLogRepo().saveTest(new com.prirovo.pressdemo.DataTypes.Test(UID, 0, System.currentTimeMillis() - 86400000L,
                10, 0, 3, "Android", "1", "1", "", "", 0, 0, 0, 1, 0, 0, 0, 1, 2));
    }

    /** Opens the Challenges tab and expands the challenge of that title; returns its detail card. */
    private View openChallenge(MainActivity hub, String title) {
        click(hub, R.id.nav_challenges);
        RecyclerView list = hub.findViewById(R.id.rv);
        int at = -1;
        // Positions are scrolled to one by one because the list only binds holders near the
        // visible area, and an unbound position has no holder to read. If no row holds the title,
        // the lookup eventually returns null and the test stops with an exception.
        do {
            list.scrollToPosition(++at);
            idle();
        } while (!Screens.texts(list.findViewHolderForAdapterPosition(at).itemView).contains(title));
        // The click expands the row, and its detail card appears at the next adapter position;
        // that position is scrolled to so its holder is bound before it is returned.
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
        list.scrollToPosition(at + 1);
        idle();
        return list.findViewHolderForAdapterPosition(at + 1).itemView;
    }

    /** From the challenge's card through before-you-start and just-so-you-know to its preparation checklist. */
    private void openPrepChecklist(MainActivity hub, String title) {
        openChallenge(hub, title).findViewById(R.id.challenge_start_area).performClick();
        idle();
        click(hub, R.id.next_to_just_so_you_know);
        click(hub, R.id.next_to_prep_checklist);
    }

    @Test
    public void scheduleAChallengeStoresItWithItsReminders() throws Exception {
        pairAndPractise();
        MainActivity hub = startHub();
        openPrepChecklist(hub, "Lactose");
        // Putting the challenge off from the checklist leads to the scheduling screen, not to a
        // start.
        click(hub, R.id.do_later_button);
        assertTrue(current(hub) instanceof ScheduleFodmapFragment);

        Calendar day = Calendar.getInstance();
        // Two days ahead keeps both reminders in the future: 9:30 on that day minus 18 hours is
        // 15:30 tomorrow.
        day.add(Calendar.DAY_OF_MONTH, 2);
        click(hub, R.id.fodmap_setup_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the value
        // passes through unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens the time picker, which is then the latest dialog.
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
        // Lactose's food_id is -9, the same value runAChallenge and the digestive-profile test
        // use.
        assertEquals(-9, scheduled.get(0).food_id);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).scheduled_on);
        // Only the day and the hour are compared; the minutes chosen in the picker are not
        // checked.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        // The reminders: preparation 18 hours before, and the test itself.
        List<Long> alarms = new ArrayList<>();
        // The shadow alarm manager keeps every alarm set so far, so both reminders can be found by
        // their trigger times.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) hub.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.add(alarm.getTriggerAtMs());
        }
        assertTrue(alarms.toString(), alarms.contains(scheduled.get(0).scheduled_on));
        // 18 hours is 18 × 3,600,000 = 64,800,000 ms before the scheduled time.
        assertTrue(alarms.toString(), alarms.contains(scheduled.get(0).scheduled_on - 18 * 3600000L));
        // At the test's time its reminder shows; a tap opens that challenge's preparation checklist.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) hub.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm's saved intent carries the id of its stored notification, with -1 as the
            // fallback when the extra is absent. Only the alarm whose notification is tagged for
            // the checklist is fired.
            app.notification.ScheduledNotification n = new app.database.NotificationAdapter().getNotification(
                    Shadows.shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification id", -1));
            if (n != null && "PrepChecklistFragment".equals(n.tag)) alarm.operation.send();
        }
        idle();
        // The first posted notification is taken as the reminder, since only one alarm was sent.
        android.app.Notification shown = Shadows.shadowOf((android.app.NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // A fresh activity is built from the notification's content intent, the way a tap on it
        // would launch the app.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        idle();
        assertTrue(current(opened) instanceof app.fragments.PrepChecklistFragment);
        assertEquals("Lactose", ((android.widget.TextView) opened.findViewById(R.id.fragment_prep_title)).getText().toString());
        // Back on the list, the challenge says when it is.
        click(hub, R.id.nav_challenges);
        RecyclerView list = hub.findViewById(R.id.rv);
        assertTrue(Screens.texts(list).get(2).startsWith(hub.getString(R.string.challenge_scheduled)));
    }

    /** Starts the challenge of that title now from its preparation checklist; returns it. */
    private Challenge startNow(MainActivity hub, String title) {
        openPrepChecklist(hub, title);
        click(hub, R.id.do_now_button);
        // The sensor has rested since yesterday's practice: OK starts the challenge.
        dialog(hub, "dialog").findViewById(R.id.dialog_button_positive).performClick();
        idle();
        // The running challenge is read from the ChallengeHelper singleton after OK has started
        // it.
        return ChallengeHelper.INSTANCE.getChallenge();
    }

    private static View dialog(MainActivity hub, String tag) {
        // Dialogs are found by their fragment tag and their content view is returned; a tag with
        // no fragment makes the cast and call fail.
        return ((androidx.fragment.app.DialogFragment) hub.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Signs the user up on the backend stand-in, as the sign-up screen did. */
    private static void signUp() throws java.io.IOException {
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/").openConnection();
        post.setDoOutput(true);
        // The body is form-encoded, so the @ in the email is written as %40.
        post.getOutputStream().write("script_name=signup&user_email=sam%40example.org&user_password=secret&user_alias=Sam".getBytes());
        // Integer division then multiplication rounds the code down to its hundred, so any 2xx
        // status passes, e.g. 201 → 200.
        assertEquals(200, post.getResponseCode() / 100 * 100);
    }

    private static ConnectedDevice.DeviceState deviceState() {
        ConnectedDevice session = BluetoothConnectionHandler.INSTANCE.getSession();
        // No session exists until pairing begins, so null is returned then and the waitFor
        // conditions can poll this before the device connects.
        return session == null ? null : session.getState();
    }

    /**
     * The app's own classes read System.currentTimeMillis(): instrumented, they read Robolectric's clock, which here
     * starts at the wall clock's time and moves as the looper is idled forward to each test.
     */
    @Test
    @Config(instrumentedPackages = {"app.", "com.prirovo.pressdemo.", "reporting."})
    public void aChallengeRunsThroughItsTestsToAResultWithAVerdict() throws Exception {
        // Robolectric's clock is set to the real UTC time, so stored timestamps and the practice
        // test from yesterday line up with it.
        SystemClock.setCurrentTimeMillis(java.time.Clock.systemUTC().millis());
        // The app's backend address (R.string.BASE_URL); another run on this machine may hold it a while.
        BackendServer server = null;
        // A busy port is retried every 500 ms; the throw on i == 120 gives up after about a minute
        // of retries.
        for (int i = 0; server == null; i++) {
            try {
                server = BackendServer.start(8765);
            } catch (IllegalStateException busy) {
                if (i == 120) throw busy;
                Thread.sleep(500);
            }
        }
        PhoneBluetooth.setUp();
        try {
            signUp();
            runAChallenge(server);
        } finally {
            PhoneBluetooth.tearDown();
            server.stop();
        }
    }

    private void runAChallenge(BackendServer server) throws InterruptedException {
        // Yesterday's practice test; the AIRE 2 in range is paired from the scan screen.
        pairAndPractise();
        // The ID stored by pairAndPractise is removed so the device has to be paired through the
        // scan screen.
        prefs.edit().remove("BLE device ID").commit();
        BreathDevice device = BreathDevice.install(RuntimeEnvironment.getApplication(), "02:00:00:00:00:02", true);
        MainActivity hub = startHub();
        AppUtils.startDevicePairing(hub, "MainActivity");
        idle();
        Activity scan = Screens.start(shadowOf(hub).getNextStartedActivity());
        // Pairing counts as done once a session reports a state and the connection handler has no
        // queued operations left.
        waitFor("the device state", () -> deviceState() != null && BluetoothConnectionHandler.INSTANCE.isQueueEmpty());
        scan.finish();
        idle();

        Challenge challenge = startNow(hub, "Lactose");
        assertEquals(-9, challenge.food_id);
        // Today's top card follows it and offers the first test.
        View cip = hub.findViewById(R.id.da_container);
        assertTrue(Screens.texts(cip).toString(), Screens.texts(cip).contains("Lactose"));

        // Thirteen tests, 15 minutes apart, over the three hours; hydrogen rises from the fifth on.
        ActivityController<BreathActivity> breath = null;
        // Thirteen tests at 15-minute gaps give 12 × 15 = 180 minutes from first to last, the span
        // asserted after the loop.
        for (int i = 0; i < 13; i++) {
            View next = hub.findViewById(R.id.btn_start_next_test);
            if (i > 0) {
                // The card counts down to the next test and offers it when it is due.
                assertEquals(View.GONE, next.getVisibility());
                // The looper advances one minute at a time, for at most 16 minutes, so the
                // button's appearance is caught close to when the next test is due.
                for (int minute = 0; minute < 16 && next.getVisibility() != View.VISIBLE; minute++) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
                }
            }
            assertEquals(View.VISIBLE, next.getVisibility());
            next.performClick();
            idle();
            // The breath screen is built from the intent the hub just started, since Robolectric
            // does not launch activities by itself.
            breath = Robolectric.buildActivity(BreathActivity.class,
                    shadowOf(hub).getNextStartedActivity()).setup();
            // The first test switches the sensor on; later ones find it warmed up by the challenge's timer.
            if (i == 0) device.pressButton();
            waitFor("the sensor warm-up " + i, () -> deviceState() == ConnectedDevice.DeviceState.WarmedUp);
            device.pressButton();
            waitFor("the breath prompt " + i, () -> deviceState() == ConnectedDevice.DeviceState.WaitingForTrigger);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // The first four tests (i = 0 to 3) exhale 40 and the later nine exhale 300, which
            // produces the rise checked against the stored result.
            device.exhale(i < 4 ? 40 : 300, 20);
            // The count is copied into an effectively final variable so the lambda below can read
            // it.
            int taken = i + 1;
            // A test counts as taken once the breath log holds that many tests for this
            // challenge's creation time.
            waitFor("test " + taken, () -> new BreathLogRepo().fetchTests(UID, challenge.challenge_created_on, false).size() == taken);
            idle();
            // After the last test the breath screen stays open, so its chart fragment can be read
            // below.
            if (i < 12) {
                breath.pause().stop().destroy();
                hub.showHome();
                idle();
            }
        }
        // The last test, three hours after the first, ends the challenge: hydrogen rose, and the breath test shows
        // the chart with its verdict.
        List<com.prirovo.pressdemo.DataTypes.Test> tests = new BreathLogRepo().fetchTests(UID, challenge.challenge_created_on, false);
        assertTrue(tests.get(12).test_created_on - tests.get(0).test_created_on >= 180 * 60000L);
        assertFalse(ChallengeHelper.INSTANCE.hasChallenge());
        ChallengeResult result = new ChallengeResultStore().getResult(challenge.challenge_created_on);
        // A rise above 20 ppm is what the high-fermentation description on the chart is expected
        // to match.
        assertTrue(result.rise_h2_ppm > 20);
        Fragment chart = breath.get().getSupportFragmentManager().findFragmentByTag("SugarChartFragment");
        assertTrue(Screens.texts(chart.getView()).contains(hub.getString(R.string.sugar_chart_description_high_fermentation)));
        breath.pause().stop().destroy();

        // The Results tab lists it.
        click(hub, R.id.nav_challenges);
        androidx.viewpager.widget.ViewPager pager = hub.findViewById(R.id.vpPager);
        pager.setCurrentItem(1);
        idle();
        RecyclerView results = hub.findViewById(R.id.food_challenges_results_rv);
        // The shown score is the result divided by 10 and formatted to one decimal place in an
        // English locale, e.g. a result of 452 becomes "45.2".
        assertEquals(Arrays.asList("Lactose", hub.getString(R.string.food_challenges_results_complete),
                String.format(java.util.Locale.ENGLISH, "%.1f", result.result / 10)), Screens.texts(results).subList(0, 3));
        // The challenge and its result reached the backend.
        waitFor("the result's upload", () -> server.rows("sam@example.org", "challenge_results").size() == 1);
        assertEquals(challenge.challenge_created_on, server.rows("sam@example.org", "challenge_results").get(0)
                .getAsJsonObject().get("challenge_created_on").getAsLong());
        assertEquals(1, server.rows("sam@example.org", "challenges").size());
    }

    /** Three hours of the challenge's tests without a rise, stored as the breath test stores them. */
    private static void storeThreeHoursWithoutARise(Challenge challenge) {
        // Seven tests are dated 200, 170, 140, 110, 80, 50 and 20 minutes ago, 30 minutes apart
        // over 180 minutes. Hydrogen stays at 5 ppm in each, so nothing rises.
        for (int i = 0; i < 7; i++) {
            com.prirovo.pressdemo.DataTypes.Test test = new com.prirovo.pressdemo.DataTypes.Test(UID, challenge.challenge_created_on,
                    System.currentTimeMillis() - (200 - 30 * i) * 60000L, 10, 0, 3, "Android", "1", "1", "", "", 1, 1, 0, 0, 0, 0, 0, 1, 2);
            test.h2_ppm = 5;
            test.ch4_ppm = 1;
            new BreathLogRepo().saveTest(test);
        }
        ChallengeHelper.INSTANCE.updateStartTime();
    }

    @Test
    public void inulinWithNoRiseByItsEndIsExtendedByAnHour() {
        pairAndPractise();
        MainActivity hub = startHub();
        storeThreeHoursWithoutARise(startNow(hub, "Inulin"));
        // The end time is read before Today reacts, so the extension can be measured against it.
        long end = ChallengeHelper.INSTANCE.getChallengeEndTime();

        // Back on Today, the card finds the time up and offers another hour.
        hub.showHome();
        idle();
        dialog(hub, "ExtendChallengeDialog").findViewById(R.id.confirm_extend_button).performClick();
        // Two seconds of looper time are run after confirming; a plain idle is not used here.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ChallengeHelper.INSTANCE.hasChallenge());
        // The extension adds exactly one hour, 3,600,000 ms, and is counted once in the
        // preferences.
        assertEquals(end + 3600000L, (long) ChallengeHelper.INSTANCE.getChallengeEndTime());
        assertEquals(1, prefs.getInt("prefNumberOfExtension", 0));
        // Meanwhile a small low-FODMAP meal is allowed.
        androidx.appcompat.app.AlertDialog meal = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(meal.getWindow().getDecorView()).contains("Low fodmap meal"));
    }

    @Test
    public void exitingAChallengeEarlyEndsItWithoutAResult() {
        pairAndPractise();
        MainActivity hub = startHub();
        Challenge challenge = startNow(hub, "Lactose");
        // The card's stop row asks first; yes ends the challenge and leaves Today without its card.
        click(hub, R.id.ll_stop_test);
        dialog(hub, "FoodChallengeExitDialog").findViewById(R.id.dialog_button_positive).performClick();
        idle();
        assertFalse(ChallengeHelper.INSTANCE.hasChallenge());
        assertEquals(null, new ChallengeResultStore().getResult(challenge.challenge_created_on));
        assertEquals(View.GONE, hub.findViewById(R.id.widget_cip_card).getVisibility());
    }

    @Test
    public void anotherChallengeWhileOneRunsIsPutOffEvenAfterTheScreenTurns() {
        pairAndPractise();
        MainActivity hub = startHub();
        startNow(hub, "Lactose");
        openPrepChecklist(hub, "Fructose");
        click(hub, R.id.do_now_button);
        // Turned, the notice keeps its challenge: Later opens the scheduling of fructose.
        MainActivity turned = Screens.rotate(hub);
        dialog(turned, "IncorrectChallengeDialog").findViewById(R.id.dialog_button_negative).performClick();
        idle();
        assertTrue(current(turned) instanceof ScheduleFodmapFragment);
        assertEquals("Fructose", ((android.widget.TextView) turned.findViewById(R.id.fodmap_challenge_title)).getText().toString());
        // After Later is chosen the notice dialog is removed from the new activity's fragment
        // manager.
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("IncorrectChallengeDialog"));
    }

    @Test
    public void aChallengeWhoseTimeIsUpSaysSoEvenAfterTheScreenTurns() {
        pairAndPractise();
        MainActivity hub = startHub();
        // The three stored hours make the challenge's time up before Today is shown again.
        storeThreeHoursWithoutARise(startNow(hub, "Lactose"));
        hub.showHome();
        idle();
        MainActivity turned = Screens.rotate(hub);
        assertEquals(turned.getString(R.string.food_challenge_exit_times_up_title),
                ((android.widget.TextView) dialog(turned, "FoodChallengeExitDialog").findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void aCustomChallengeStartsWithTheFoodAmountAndUnitEntered() {
        pairAndPractise();
        MainActivity hub = startHub();
        // The custom row's title comes from Challenge.getFodmapTitle for the custom food id, not
        // from a literal string.
        openChallenge(hub, Challenge.getFodmapTitle(Challenge.CUSTOM_FOOD_ID)).findViewById(R.id.challenge_start_area).performClick();
        idle();
        View custom = dialog(hub, "CustomChallengeDialog");
        ((android.widget.TextView) custom.findViewById(R.id.custom_challenge_food_drink_edittext)).setText("Apple");
        ((android.widget.TextView) custom.findViewById(R.id.custom_challenge_quantity_edittext)).setText("150");
        // No unit yet: refused.
        custom.findViewById(R.id.custom_challenge_next_button).performClick();
        idle();
        // The toast is read right after the refused click, so its text is the unit-missing
        // message.
        assertEquals(hub.getString(R.string.toast_custom_challenge_unit_missing), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        custom.findViewById(R.id.custom_challenge_unit_g).performClick();
        custom.findViewById(R.id.custom_challenge_next_button).performClick();
        idle();
        assertTrue(current(hub) instanceof app.fragments.PrepChecklistFragment);

        click(hub, R.id.do_now_button);
        dialog(hub, "dialog").findViewById(R.id.dialog_button_positive).performClick();
        idle();
        // The challenge is read back from the database by its creation time, so the stored fields
        // are checked rather than the copy in memory.
        Challenge started = new app.database.ChallengeAdapter().getChallenge(ChallengeHelper.INSTANCE.getChallenge().challenge_created_on);
        assertEquals(Arrays.asList(Challenge.CUSTOM_FOOD_ID, "Apple", 150f, "g"),
                Arrays.asList(started.food_id, started.label, started.amount, started.units));
    }

    @Test
    public void startingAChallengeWithNoDeviceIsRefused() {
        // No pairAndPractise here, so no device ID is stored when the start area is tapped.
        MainActivity hub = startHub();
        View card = openChallenge(hub, "Lactose");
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
        // The two results, 45 for lactose two days ago and 20 for fructose yesterday, become the
        // profile's only filled slices.
        storeResult(new Challenge(UID, now - 2 * 86400000L, -9, "Lactose", 25, "g"), 45f);
        storeResult(new Challenge(UID, now - 86400000L, -10, "Fructose", 25, "g"), 20f);
        MainActivity hub = startHub();
        click(hub, R.id.nav_settings);
        click(hub, R.id.rlDigestiveProfile);
        assertTrue(current(hub) instanceof app.fragments.DigestiveProfileFragment);
        assertTrue(Screens.texts(current(hub).getView()).contains(hub.getString(R.string.digestive_profile_main_text_some_challenge)));
        VariableRadiusPieChartView pie = hub.findViewById(R.id.variable_radius_pie_chart);
        List<Float> values = new ArrayList<>();
        // The pie's sections are held in a private field, read by reflection to get each slice's
        // value.
        java.lang.reflect.Field sections = VariableRadiusPieChartView.class.getDeclaredField("sections");
        sections.setAccessible(true);
        for (VariableRadiusPieChartView.Section section : (List<VariableRadiusPieChartView.Section>) sections.get(pie)) {
            values.add(section.getValue());
        }
        // Inulin, fructose, lactose, sorbitol: the two untested ones are -1.
        assertEquals(Arrays.asList(-1f, 20f, 45f, -1f), values);

        // A tap on sorbitol's slice (right of the centre) offers to schedule it.
        pie.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The pie has to be drawn once first, so the slices have their geometry before the tap is
        // dispatched.
        float cx = pie.getWidth() / 2f;
        float cy = pie.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // The tap lands 140 pixels right of the centre and one pixel below it, inside sorbitol's
        // slice.
        pie.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, cx + 140, cy + 1, 0));
        // The up event at the same point, 10 ms later, completes the tap.
        pie.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, cx + 140, cy + 1, 0));
        idle();
        assertTrue(current(hub) instanceof ScheduleFodmapFragment);
        assertEquals("Sorbitol", ((android.widget.TextView) hub.findViewById(R.id.fodmap_challenge_title)).getText().toString());
    }

    /**
     * The challenge is inserted first and its result is then stored under the same creation time;
     * the score is passed for both of the first two values.
     */
    private static void storeResult(Challenge challenge, float result) {
        new app.database.ChallengeAdapter().insertChallenge(challenge);
        new ChallengeResultStore().insertResult(new ChallengeResult(UID, challenge.challenge_created_on, result, result, 1f, 1));
    }
}
