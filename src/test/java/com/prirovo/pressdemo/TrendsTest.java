/*
 * Checks Home's Trends tab and the weekly report by writing logs straight into the app's database
 * tables for one fixed user id, then starting the hub and reading the charts, card lists and
 * dialogs it builds. Before each test that user is logged in, the database helper the process
 * keeps is emptied, and the account's creation time is set 20 days before today's start. Every log
 * time comes from at(), an offset from today's start, and chart x positions and report bars are
 * checked against those day offsets. Clicks go through SignedInUserTest.click, which idles the
 * main looper after each one.
 */
package com.prirovo.pressdemo;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.material.tabs.TabLayout;
import com.prirovo.pressdemo.DataTypes.DailyCard;
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry;
import com.prirovo.pressdemo.DataTypes.Test;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.database.BreathLogRepo;
import app.database.DailyCardAdapter;
import app.database.NoteStore;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;
import app.fragments.TrendsFragment;
import app.fragments.WeeklyReportFragment;
import start.Screens;

import static com.prirovo.pressdemo.SignedInUserTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Home's Trends tab: the Week page charts a week of stored logs, a category filter narrows the Day page's cards, and
 * the Digestive Assistant's weekly report shows the week's symptom intensity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendsTest {

    /**
     * The user id given to Screens.logIn and written into every stored record, so the hub reads
     * the records as this user's.
     */
    private static final int UID = 7;
    private static final long BLOATING = 946684800000L;
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private SharedPreferences prefs;
    private long today;

    @Before
    public void logIn() {
        prefs = Screens.logIn(UID);
        // The database helper outlives a test: each test starts from an empty one.
        AppSettings.getDatabaseHelper().clearAllData();
        // Local start of the current day as AppUtils.startOfDay computes it; every log time is an
        // offset from it.
        today = AppUtils.startOfDay(System.currentTimeMillis());
        prefs.edit().putLong("user created on", today - 20 * DAY).commit();
    }

    /** daysAgo days back, about noon (today: before now). */
    private long at(int daysAgo) {
        // Adds noon, or if that is smaller, the time elapsed today minus one minute, so a log for
        // today is never later than now. For example, at 09:00 with daysAgo 2 this gives today − 2
        // days + 8 h 59 min; at 15:00 it gives today − 2 days + 12 h.
        return today - daysAgo * DAY + Math.min(TimeUnit.HOURS.toMillis(12), System.currentTimeMillis() - today - 60000);
    }

    /** A scored breath test; tests of one day are score seconds apart. */
    private void breathTest(int daysAgo, float score, float h2, float ch4) {
        // The start time is moved back by score seconds, so two tests on the same day with
        // different scores get different times.
        new BreathLogRepo().saveTest(new Test(UID, 0, at(daysAgo) - (long) score * 1000, 60, 0, 1, "Android", "1", "1",
                "", "", score, h2, ch4, 0, 0, 0, 0, 1, 2));
    }

    private void bloating(int daysAgo, float score) {
        long at = at(daysAgo);
        // Both time arguments of the entry are the same at(daysAgo) value.
        new SymptomLogDao().insertEntry(new SymptomLogEntry(UID, at, at, BLOATING, score), true);
    }

    /**
     * The chart expectations below come from these values. Today has one test scoring 40. Two days
     * ago has tests of 20 and 60, which average 40, with methane 5 and 15 averaging 10. Bloating
     * is 6 yesterday and 3 five days ago.
     */
    private void storeWeek() {
        breathTest(0, 40, 30, 10);
        breathTest(2, 20, 15, 5);
        breathTest(2, 60, 45, 15);
        bloating(1, 6);
        bloating(5, 3);
    }

    private MainActivity startHub() {
        MainActivity hub = (MainActivity) Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return hub;
    }

    private static TrendsFragment openTrends(MainActivity hub) {
        // Tab 1 of Home's tab layout opens Trends; its fragment is read from homeFragment once the
        // selection has settled.
        hub.homeFragment.tabLayout.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return hub.homeFragment.trendsFragment;
    }

    /** The points of the chart's data set, "x=y" each. */
    private static List<String> points(View chart, int set) {
        // Each x is rounded to a whole number so that float positions compare as whole days.
        IDataSet<? extends Entry> data = ((BarLineChartBase<?>) chart).getData().getDataSetByIndex(set);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < data.getEntryCount(); i++) {
            Entry e = data.getEntryForIndex(i);
            out.add(Math.round(e.getX()) + "=" + e.getY());
        }
        return out;
    }

    private static List<String> cardTitles(TrendsFragment trends) {
        // Titles are read from the adapter's dailyCards list rather than from views, so cards
        // outside the visible area still count.
        RecyclerView list = trends.dailyFragment.getView().findViewById(R.id.rv_daily_cards);
        List<String> titles = new ArrayList<>();
        for (DailyCard card : ((DailyCardAdapter) list.getAdapter()).dailyCards) titles.add(card.card_title);
        return titles;
    }

    @org.junit.Test
    public void weekAndMonthPagesChartTheLogs() {
        storeWeek();
        TrendsFragment trends = openTrends(startHub());
        TabLayout pages = trends.getView().findViewById(R.id.trends_tab_layout);
        pages.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View week = trends.weeklyFragment.getView();
        // x 6 is today; a day's point is the average of its tests: total, then methane.
        View breath = week.findViewById(R.id.breathWeekChart);
        // On the week page x = 6 − daysAgo, so today is 6 and two days ago is 4. Both days average
        // to a total of 40 (set 0) and methane of 10 (set 1).
        assertEquals(List.of("4=40.0", "6=40.0"), points(breath, 0));
        assertEquals(List.of("4=10.0", "6=10.0"), points(breath, 1));
        // Bloating from five days ago sits at x 1 with 3, and yesterday's at x 5 with 6.
        assertEquals(List.of("1=3.0", "5=6.0"), points(week.findViewById(R.id.symptomWeekChart), 0));
        assertTrue(Screens.texts(trends.getView()).contains("Week"));

        // The Month page charts the same days as the last of its 30.
        pages.getTabAt(2).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // On the 30-day page x = 29 − daysAgo, so five days ago is 24 and yesterday is 28.
        assertEquals(List.of("24=3.0", "28=6.0"), points(trends.monthlyFragment.getView().findViewById(R.id.symptomLineChart), 0));
    }

    @org.junit.Test
    public void symptomFilterLeavesTheDaysWithSymptoms() {
        storeWeek();
        MainActivity hub = startHub();
        TrendsFragment trends = openTrends(hub);
        // With no filter there are seven cards, even though only some days have logs.
        assertEquals(7, cardTitles(trends).size());

        click(trends.getView().findViewById(R.id.home_filter));
        View filter = hub.getSupportFragmentManager().findFragmentByTag("DailyCardFilterFragment").getView();
        // Picking the symptoms category and then applying it must leave only the two days that
        // have a bloating entry.
        click(filter.findViewById(R.id.rcv_symptoms));
        click(filter.findViewById(R.id.btn_apply_filter));

        // Older cards are titled in SimpleDateFormat's "EEE MMM d" form in the default locale,
        // while yesterday's card says "Yesterday".
        String fiveDaysAgo = new SimpleDateFormat("EEE MMM d").format(today - 5 * DAY);
        assertEquals(List.of("Yesterday", fiveDaysAgo), cardTitles(hub.homeFragment.trendsFragment));
    }

    @org.junit.Test
    public void aNoteEditedOnTheDayPageShowsItsNewText() {
        // A note for today, shown on the Day page; clicking its row opens the dialog tagged
        // EditNoteDialog.
        new NoteStore().insertNote(UID, at(0), at(0), "Bloated");
        MainActivity hub = startHub();
        View day = openTrends(hub).dailyFragment.getView();
        click(day.findViewById(R.id.note_row_container));
        View edit = hub.getSupportFragmentManager().findFragmentByTag("EditNoteDialog").getView();
        ((EditText) edit.findViewById(R.id.edit_note_et)).setText("Bloated after lunch");
        click(edit.findViewById(R.id.save_note_button));
        assertTrue(Screens.texts(day).toString(), Screens.texts(day).contains("Bloated after lunch"));
        // Turned while editing, the screen comes back without the dialog, as the list it edits is rebuilt.
        click(day.findViewById(R.id.note_row_container));
        // Screens.rotate returns the activity after the turn, and its fragment manager must no
        // longer hold the dialog's tag.
        assertEquals(null, Screens.rotate(hub).getSupportFragmentManager().findFragmentByTag("EditNoteDialog"));
    }

    @org.junit.Test
    public void weeklyReportShowsTheWeeksSymptomIntensity() {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("digestive assistant dismiss time", now)
                .putLong("digestive assistant breakfast dismiss time", now).commit();
        // Bloating, sleep (kept by the start of its day) and stress on each day of the last two weeks.
        for (int d = 1; d <= 14; d++) {
            // Intensity is 1 + d % 9, so day 1 is 2, day 8 is 9, day 9 is 1 and day 14 is 6.
            // Neighbouring days always differ, so a bar shifted by one day fails.
            bloating(d, 1 + d % 9);
            // Sleep gets the start of its day from AppUtils.addDays as its second time; the
            // PoopRepository row with score 2 is what the summary later shows as stress.
            new SleepScoreTable().insertScore(UID, at(d), AppUtils.addDays(today, -d), 8);
            new PoopRepository().insertScore(UID, at(d), at(d), 2);
        }

        MainActivity hub = startHub();
        // Checked as soon as the hub starts, after both dismiss times were set to now.
        assertEquals(19, hub.getDigestiveMode());
        // The quick-log container opens the report found by its tag, and one Next click moves to
        // the symptom page.
        click(hub.findViewById(R.id.rl_quick_log_container));
        WeeklyReportFragment report = (WeeklyReportFragment) hub.getSupportFragmentManager().findFragmentByTag("WeeklyReportFragment");
        click(report.getView().findViewById(R.id.weekly_report_next_btn));

        // The report covers the 7 days before last Sunday; bar k is day k of them.
        long end = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        View symptoms = null;
        for (Fragment section : report.getChildFragmentManager().getFragments()) {
            // Sections are told apart by their section_number argument; 2 is the symptom page and,
            // below, 4 is the summary.
            if (section.getArguments().getInt("section_number") == 2) symptoms = section.getView();
        }
        int[] bars = {R.id.symptom_progress_day_1, R.id.symptom_progress_day_2, R.id.symptom_progress_day_3,
                R.id.symptom_progress_day_4, R.id.symptom_progress_day_5, R.id.symptom_progress_day_6,
                R.id.symptom_progress_day_7};
        for (int k = 0; k < 7; k++) {
            // Day k of the report starts at end − (7 − k) days, and its distance from today in
            // whole days selects the stored intensity. For example, on a Wednesday end is Sunday,
            // three days back, so k = 0 is 10 days ago with intensity 2, giving progress 20.
            // Math.round absorbs an hour's difference across a daylight-saving change.
            int daysAgo = Math.round((today - (end - (7 - k) * DAY)) / (float) DAY);
            // A bar's progress is ten times that day's intensity.
            assertEquals("day " + k, (1 + daysAgo % 9) * 10, ((ProgressBar) symptoms.findViewById(bars[k])).getProgress());
        }
        // Once the symptom page has been seen, the report is recorded as shown under the key for
        // week 1.
        assertTrue(prefs.getBoolean("Weekly report for week 1 has been shown", false));

        // On to the last page, the summary: each day's sleep and stress score.
        click(report.getView().findViewById(R.id.weekly_report_next_btn));
        click(report.getView().findViewById(R.id.weekly_report_next_btn));
        ViewPager pager = report.getView().findViewById(R.id.viewPager);
        // Two more Next clicks reach page index 3, the summary.
        assertEquals(3, pager.getCurrentItem());
        View summary = null;
        for (Fragment section : report.getChildFragmentManager().getFragments()) {
            if (section.getArguments().getInt("section_number") == 4) summary = section.getView();
        }
        // Index 6 is the last of the report's seven days; sleep 8 and stress 2 were stored for
        // every day, so any day gives the same expected text.
        assertEquals("8.0", ((TextView) summary.findViewById(R.id.iv_sleep_day_6)).getText().toString());
        assertEquals("2.0", ((TextView) summary.findViewById(R.id.iv_stress_day_6)).getText().toString());
    }
}
