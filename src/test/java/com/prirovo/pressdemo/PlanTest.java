/*
 * Robolectric tests that drive the six-week programme through its screens and check what
 * PlanManager, the repositories and the hub's stage pill report. Most tests seed the database
 * directly with baselineDaysBehind, which writes a plan state and past days' rows and then reloads
 * PlanManager, before a hub is started. startNow reaches the hub the way the questionnaire's last
 * page does, by clicking the preview's next button and launching the intent that click records.
 * pickDay expects each date field's click to open a DatePickerDialog and then, once that is
 * confirmed, a TimePickerDialog. UID, startHub, click, current and idle are inherited from
 * LoggedInHub.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.charts.PlanManager;
import app.database.BreathLogRepo;
import app.database.ChallengeAdapter;
import app.database.ChallengeResultStore;
import app.database.MealDao;
import app.database.PlanRepository;
import app.renvatec.ProgramProgressFragment;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.PlanState;
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The 6-week programme: start, progress with the days and logs, a discovery day's end, restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanTest extends LoggedInHub {

    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private static final long HOUR = 3600000L;
    /**
     * Computed in long arithmetic because HOUR is long, giving 86,400,000.
     */
    private static final long DAY = 24 * HOUR;

    /** "Start now" on the programme preview, which the questionnaire's last page opens; returns the hub it opens. */
    private static MainActivity startNow() {
        // setup() takes the preview through create, start and resume, so its button is live before
        // the click.
        Activity preview = Robolectric.buildActivity(PrirovoProgramPreviewActivity.class).setup().get();
        preview.findViewById(R.id.btn_next).performClick();
        idle();
        // The shadow application only records the intent the click started, so Screens.start has
        // to launch it; the cast below assumes it targets MainActivity.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity hub = (MainActivity) Screens.start(next);
        idle();
        return hub;
    }

    private static String pill(MainActivity hub) {
        // The stage label shown on the timeline pill, e.g. "BASELINE" or "RESET".
        return ((TextView) hub.findViewById(R.id.timeline_day_number)).getText().toString();
    }

    /**
     * The programme as the days before today left it: started days ago, one progress row a day, and on each
     * day a breath test (each in another two-hour slot) and two meals when logged.
     */
    private static long baselineDaysBehind(int days, boolean logged) {
        // Every seeded time is an offset from the start of today, so the rows fall on whole past
        // days whatever the clock reads.
        long today = AppUtils.startOfDay(System.currentTimeMillis());
        // For days = 6 the plan starts six days before today's start, plus eight hours.
        long started = today - days * DAY + 8 * HOUR;
        PlanRepository plans = new PlanRepository();
        plans.insertPlanState(new PlanState(UID, started, started, false, false), true);
        // Writes one set of rows for each day before today and none for today; with six days
        // seeded the tests expect a seventh row once the hub opens.
        for (int d = 1; d <= days; d++) {
            // d = 1 gives the day the plan started, and d = days gives yesterday.
            long day = today - (days - d + 1) * DAY;
            plans.insertPlanProgress(new PlanProgress(UID, started, day + 8 * HOUR, d, 0, d, 0f), true);
            if (!logged) continue;
            // The test time is 6 + 2(d - 1) hours plus 30 minutes: day 1 at 06:30, day 2 at 08:30,
            // day 6 at 16:30, so no two days share a two-hour slot.
            com.prirovo.pressdemo.DataTypes.Test test = new com.prirovo.pressdemo.DataTypes.Test(UID, 0,
                    day + (6 + 2 * (d - 1)) * HOUR + 1800000L, 10, 0, 3, "Android", "1", "1", "", "", 40, 40, 1, 0, 0, 0, 0, 1, 2);
            new BreathLogRepo().saveTest(test);
            // Two meals a day, eight and thirteen hours into that day.
            for (long meal : new long[]{day + 8 * HOUR, day + 13 * HOUR}) {
                new MealDao().insertMealLog(new MealLog(UID, meal, meal, meal, null, null), true);
            }
        }
        // Reloads so PlanManager reads the rows just written straight to the repositories rather
        // than what it held before.
        PlanManager.instance.reloadProgram();
        // The start time is returned so a caller can check that a restart replaces it.
        return started;
    }

    @Test
    public void startingTheProgrammeShowsDayOneOfBaseline() {
        MainActivity hub = startNow();
        // A freshly started plan holds a single progress row, day one.
        assertEquals(1, PlanManager.instance.getLatestProgressCount());
        assertEquals(PlanManager.Stage.BASELINE, PlanManager.instance.getCurrentStage());
        assertEquals("BASELINE", pill(hub));
        // The pill opens the programme's progress.
        click(hub, R.id.timeline_wrapper);
        assertTrue(current(hub) instanceof ProgramProgressFragment);
        assertTrue(Screens.texts(current(hub).getView()).contains("Baseline"));
        // Today's meals open in a sheet; turned, the screen comes back without it, as the logs it shows are gone.
        androidx.recyclerview.widget.RecyclerView days = current(hub).getChildFragmentManager()
                .findFragmentById(R.id.bottom_container).getView().findViewById(R.id.widget_grid_rv);
        // Measuring and laying out the list makes the RecyclerView create its item views; without
        // this pass getChildAt(0) has no child to click.
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 1080, 400);
        days.getChildAt(0).findViewById(R.id.calendar_day_background).performClick();
        idle();
        assertTrue(hub.getSupportFragmentManager().findFragmentByTag("MenuFragment") != null);
        // rotate recreates the activity, and the test expects the meal sheet not to come back with
        // it.
        assertEquals(null, Screens.rotate(hub).getSupportFragmentManager().findFragmentByTag("MenuFragment"));
    }

    @Test
    public void aLoggedBaselineWeekLeadsIntoReset() {
        // Six logged days, so today becomes the seventh day of baseline.
        baselineDaysBehind(6, true);
        MainActivity hub = startHub();
        // A new day: the seventh of baseline.
        assertEquals(7, PlanManager.instance.getLatestProgressCount());
        assertEquals("BASELINE", pill(hub));
        click(hub, R.id.timeline_wrapper);
        View next = hub.findViewById(R.id.btn_next_stage);
        // With the week logged, the stage button offers to complete baseline instead of counting
        // down.
        assertEquals("Complete Baseline", ((TextView) next).getText().toString());
        next.performClick();
        idle();
        // The baseline report's frames, to what comes next.
        Activity frames = Screens.start(Shadows.shadowOf(hub).getNextStartedActivity());
        // Clicks through the report's frames until the frame activity finishes; the bound of seven
        // keeps the loop from running forever if it never does.
        for (int i = 0; i < 7 && !frames.isFinishing(); i++) {
            frames.findViewById(R.id.program_frame_button1).performClick();
            idle();
        }
        // The week was logged, so Reset starts today.
        assertEquals(PlanManager.Stage.RESET, PlanManager.instance.getCurrentStage());
        // Eight rows: the six seeded, today's baseline row, and one more for Reset starting today.
        assertEquals(8, PlanManager.instance.getLatestProgressCount());
        hub.showHome();
        idle();
        assertEquals("RESET", pill(hub));
    }

    @Test
    public void aWeekWithoutLogsKeepsBaselineGoing() {
        baselineDaysBehind(6, false);
        MainActivity hub = startHub();
        assertEquals("BASELINE", pill(hub));
        click(hub, R.id.timeline_wrapper);
        // With no logs the button only counts down to the next stage.
        assertTrue(((TextView) hub.findViewById(R.id.btn_next_stage)).getText().toString().startsWith("Next stage in"));
    }

    @Test
    public void aDiscoveryDaysEndScreenSumsUpItsChallenge() {
        // A lactose challenge created four hours ago, with the food id and amount passed as they
        // stand.
        Challenge lactose = new Challenge(UID, System.currentTimeMillis() - 4 * HOUR, -9, "Lactose", 25, "g");
        new ChallengeAdapter().insertChallenge(lactose);
        // The result is keyed to the challenge by its created-on time.
        new ChallengeResultStore().insertResult(new ChallengeResult(UID, lactose.challenge_created_on, 45f, 30f, 1f, 1));
        Activity end = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DiscoveryDayEndActivity.class));
        idle();
        java.util.List<String> texts = Screens.texts(end.findViewById(R.id.container));
        // The first of the four discovery days, and its lactose score in the middle band.
        assertTrue(texts.toString(), texts.contains(end.getString(R.string.discovery_end_screen1_txt2, "first")));
        assertTrue(texts.toString(), texts.contains(end.getString(R.string.discovery_end_screen2_body_low_fodmap, "lactose")
                + " " + end.getString(R.string.discovery_end_screen2_body_med, "4.5")));
        // Next through "2 of 4" and "3 of 4" to the last page, where the FODMAPs not yet tested get their dates.
        for (int i = 0; i < 3; i++) {
            end.findViewById(R.id.btn_next).performClick();
            idle();
        }
        assertEquals(end.getString(R.string.discovery_end_screen4_not_scheduled), ((TextView) end.findViewById(R.id.screen4_body)).getText().toString());
        // Lactose already has a challenge, so its row is hidden from the scheduling page.
        assertEquals(View.GONE, end.findViewById(R.id.lactose_container).getVisibility());
        // A time already past is refused, and nothing is scheduled for it.
        pickDay(end.findViewById(R.id.sorbitol_date), -1);
        pickDay(end.findViewById(R.id.fructose_date), 2);
        end.findViewById(R.id.btn_next2).performClick();
        idle();
        java.util.List<com.prirovo.pressdemo.DataTypes.ScheduledChallenge> scheduled = new app.database.ScheduledChallengeDao().getChallengesForUser(UID);
        assertEquals(1, scheduled.size());
        // Only the fructose pick is saved, and the test expects its row's food id to be -10.
        assertEquals(-10, scheduled.get(0).food_id);
    }

    @Test
    public void aChallengeWithoutTestsShowsItsResultFromItsStart() {
        Challenge lactose = new Challenge(UID, System.currentTimeMillis() - 4 * HOUR, -9, "Lactose", 25, "g");
        new ChallengeAdapter().insertChallenge(lactose);
        new ChallengeResultStore().insertResult(new ChallengeResult(UID, lactose.challenge_created_on, 45f, 30f, 1f, 1));
        // As the breath test opens it when a challenge ends, then on from the success page to the result.
        Activity frames = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ProgramFrameActivity.class)
                .putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.DiscoveryChallengeSuccess.name())
                .putExtra("ARG_PLAN_SCREEN_STANDALONE", false)
                .putExtra("ARG_CHALLENGE_CREATED_ON", lactose.challenge_created_on));
        // The first button moves from the success page to the result page.
        frames.findViewById(R.id.program_frame_button1).performClick();
        idle();
        String range = ((TextView) frames.findViewById(R.id.tv_date_time_range)).getText().toString();
        // With no breath tests taken during the challenge, the shown range starts at the
        // challenge's own creation time.
        assertTrue(range, range.startsWith(com.prirovo.pressdemo.AppUtils.formatDate(lactose.challenge_created_on)));
    }

    @Test
    public void restartingThePlanReturnsToDayOne() {
        // Nine unlogged days, so there is an existing start time to compare against after the
        // restart.
        long before = baselineDaysBehind(9, false);
        MainActivity hub = startHub();
        click(hub, R.id.nav_settings);
        click(hub, R.id.rl6WDP);
        // Pause, then restart.
        click(hub, R.id.plan_state_ctv);
        click(hub, R.id.restart_plan_btn);
        View dialog = ((DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("RestartPlanDialog")).getView();
        // In this dialog the negative-styled button is the one that goes on with the restart.
        dialog.findViewById(R.id.dialog_button_negative).performClick();
        idle();
        // The questionnaire opens at its programme page, whose "start now" starts the programme again.
        assertEquals(QuestionnaireActivity.class.getName(),
                Shadows.shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub = startNow();
        // A restart writes a new start time, so it differs from the seeded one.
        assertNotEquals(before, PlanManager.instance.getCurrentProgram().getPlanState().started_on);
        assertEquals(1, PlanManager.instance.getLatestProgressCount());
        assertEquals("BASELINE", pill(hub));
    }

    /** Picks day (days from today) at 10:00 in the date and time pickers that a click on the field opens. */
    private static void pickDay(View field, int days) {
        field.performClick();
        idle();
        // Calendar.add rolls over month and year ends, so any offset gives a valid date.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, days);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as updateDate expects, so they pass straight through.
        date.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        // Confirming the date is what opens the time dialog fetched next.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // Every pick lands at 10:00, so picks on different days differ by whole days.
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void discoveryDaysAreScheduledTwoDaysApart() {
        Activity planner = Screens.start(new Intent(RuntimeEnvironment.getApplication(), Reset6WPScheduleChallengeActivity.class));
        View days = plannersDays(planner);
        // Fructose goes four days ahead.
        pickDay(days.findViewById(R.id.fructose_date), 4);
        // A day after fructose is too close: refused.
        pickDay(days.findViewById(R.id.lactose_date), 5);
        assertEquals(planner.getString(R.string.schedule_challenges_screen3_txt1),
                ((TextView) days.findViewById(R.id.lactose_date)).getText().toString());
        // Seven days ahead is three days after fructose, and it is accepted.
        pickDay(days.findViewById(R.id.lactose_date), 7);
        planner.findViewById(R.id.btn_next).performClick();
        idle();

        java.util.List<com.prirovo.pressdemo.DataTypes.ScheduledChallenge> scheduled =
                new app.database.ScheduledChallengeDao().getChallengesForUser(UID);
        assertEquals(2, scheduled.size());
        // Both picks are at 10:00 on days 4 and 7, so they lie 3 * DAY apart.
        assertEquals(3 * DAY, Math.abs(scheduled.get(0).scheduled_on - scheduled.get(1).scheduled_on));
        assertTrue(Screens.texts(planner.getWindow().getDecorView()).contains(planner.getString(R.string.schedule_challenges_screen4_title)));
    }

    @Test
    public void theLastDiscoveryDaysEmailTurnsFinalWhenAnEarlierDayIsPlannedLast() {
        // Eleven seeded days make today the twelfth, the day the planner is offered.
        baselineDaysBehind(11, false);
        PlanManager.instance.reloadProgram();
        Activity planner = Screens.start(new Intent(RuntimeEnvironment.getApplication(), Reset6WPScheduleChallengeActivity.class));
        View days = plannersDays(planner);
        pickDay(days.findViewById(R.id.fructose_date), 3);
        pickDay(days.findViewById(R.id.lactose_date), 5);
        pickDay(days.findViewById(R.id.inulin_date), 7);
        // Sorbitol is picked last but on the earliest day, one day ahead.
        pickDay(days.findViewById(R.id.sorbitol_date), 1);
        planner.findViewById(R.id.btn_next).performClick();
        idle();
        // Sorbitol is saved last but comes first: inulin's day, the last, gets the final email.
        long inulinDay = new app.database.ScheduledChallengeDao().getChallengesForUser(UID).stream()
                .filter(c -> c.food_id == -7).findFirst().get().scheduled_on;
        com.prirovo.pressdemo.DataTypes.DiscoveryDayEmail email = new app.database.DiscoveryDayRepository().findDayEmailByScheduledOn(inulinDay);
        assertTrue(email != null && email.is_final);
    }

    /** The discovery-day planner, which the assistant's card on day 12 (in Reset) opens, on to its page of days. */
    private static View plannersDays(Activity planner) {
        // Two clicks move the pager on from its first page to its third.
        planner.findViewById(R.id.btn_next).performClick();
        idle();
        planner.findViewById(R.id.btn_next).performClick();
        idle();
        // A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 2 is the page of days.
        return ((androidx.fragment.app.FragmentActivity) planner).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
    }
}
