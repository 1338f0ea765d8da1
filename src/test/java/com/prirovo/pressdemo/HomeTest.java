/*
 * Robolectric tests that log in a user with a fixed uid, launch the app from its launcher intent
 * and check the hub's Home screen and navigation. Each test calls start(), which runs the main
 * looper for a second so fragments are attached before any assertion, and click() lets each tap
 * settle the same way. The tests cover today's note count, the sleep blog card opening its
 * article, the navigation entries swapping the content frame, and the Today widgets opening log
 * screens or panels of the log sheet.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.database.NoteStore;
import app.fragments.ChallengesFragment;
import app.fragments.FaqAndTutorialsFragment;
import app.fragments.FoodScreenFragment;
import app.fragments.HomeFragment;
import app.fragments.PeriodTrackerFragment;
import app.fragments.SettingsFragment;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The logged-in start: the hub opens on Home's Today tab, whose widgets show what the database holds for today.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private static final int UID = 7;
    /**
     * Returned by Screens.logIn; tests commit extra settings here before start(), so they are
     * already in place when the hub is created.
     */
    private SharedPreferences prefs;

    @Before
    public void logIn() {
        prefs = Screens.logIn(UID);
    }

    private MainActivity start() {
        // The launcher intent must land on MainActivity for a logged-in user; the cast below
        // depends on the assertion.
        Activity screen = Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen instanceof MainActivity);
        return (MainActivity) screen;
    }

    @Test
    public void loggedInStartShowsTodaysNotes() {
        long now = System.currentTimeMillis();
        // Keeps the note inside today: at 00:00:30, now minus 60000 ms falls on yesterday at
        // 23:59:30, so the start of day is taken instead.
        long noteTime = Math.max(AppUtils.startOfDay(now), now - 60000);
        new NoteStore(UID, noteTime, noteTime, "Felt fine after lunch");

        MainActivity hub = start();

        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        HomeFragment home = hub.homeFragment;
        assertEquals(0, home.tabLayout.getSelectedTabPosition());
        List<String> today = Screens.texts(home.getTodayOverviewFragment().getView());
        // The Today card lists its label followed by its count, so the text right after "Note" is
        // the number of today's notes: one stored, "1" shown.
        int notes = today.indexOf("Note");
        assertTrue(today.toString(), notes >= 0);
        assertEquals("1", today.get(notes + 1));
    }

    @Test
    public void sleepBlogCardOpensTheArticle() {
        long now = System.currentTimeMillis();
        // Today's sleep, stress and breakfast cards were dismissed; logging sleep turned the sleep blog card on.
        prefs.edit().putLong("digestive assistant dismiss time", now)
                .putLong("digestive assistant breakfast dismiss time", now)
                .putBoolean("digestive assistant sleep blog card", true).commit();

        MainActivity hub = start();
        // With these settings the hub must choose mode 13, the one whose card shows the first blog
        // title.
        assertEquals(13, hub.getDigestiveMode());
        List<String> today = Screens.texts(hub.homeFragment.getTodayOverviewFragment().getView());
        assertTrue(today.toString(), today.contains(hub.getBlogTitle(1)));

        hub.findViewById(R.id.digestive_assistant_submit_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent article = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("https://blog.example/articles/sleep-your-microbiome/", article.getDataString());
        // The default is true, so a missing key fails the check as well; tapping must write false.
        assertFalse(prefs.getBoolean("digestive assistant sleep blog card", true));
    }

    private Fragment shown(MainActivity hub) {
        // The fragment now in the content frame, which the navigation entries replace.
        return hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void click(MainActivity hub, View view) {
        view.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void hubOpensEachTopLevelScreen() {
        MainActivity hub = start();
        HomeFragment home = hub.homeFragment;
        assertEquals("Today", home.tabLayout.getTabAt(0).getText());
        assertEquals("Trends", home.tabLayout.getTabAt(1).getText());

        // Parallel arrays: tapping entries[i] must show screens[i]. Home comes last, so the loop
        // ends on Home, whose entry is then checked as selected.
        int[] entries = {R.id.nav_food, R.id.nav_challenges, R.id.nav_settings, R.id.nav_help, R.id.nav_home};
        Class<?>[] screens = {FoodScreenFragment.class, ChallengesFragment.class, SettingsFragment.class,
                FaqAndTutorialsFragment.class, HomeFragment.class};
        for (int i = 0; i < entries.length; i++) {
            click(hub, hub.findViewById(entries[i]));
            assertTrue(String.valueOf(shown(hub)), screens[i].isInstance(shown(hub)));
            assertTrue(shown(hub).getView().isShown());
        }
        assertTrue(hub.findViewById(R.id.nav_home).isSelected());
    }

    @Test
    public void todayWidgetsOpenTheirLogScreens() {
        // Turns on medication and period tracking so their widgets occupy slots 4 and 5.
        prefs.edit().putBoolean("track medication", true).putBoolean("track period", true).commit();
        MainActivity hub = start();

        click(hub, hub.findViewById(R.id.widget_add_breath));
        assertEquals(com.prirovo.pressdemo.BreathTest.BreathActivity.class.getName(),
                Shadows.shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        click(hub, hub.findViewById(R.id.widget_add_meals));
        assertEquals(MealLogActivity.class.getName(),
                Shadows.shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // The symptom card's add button, then the minor widgets in their slots: sleep, stool, stress, medication,
        // (period: its own screen), notes; each opens the log sheet on its own panel.
        View[] widgets = {hub.findViewById(R.id.widget_add_symptoms), widget(hub, R.id.widget_1),
                widget(hub, R.id.widget_2), widget(hub, R.id.widget_3), widget(hub, R.id.widget_4), widget(hub, R.id.widget_6)};
        // Parallel to widgets; sleep, stool and stress share one panel, and each panel must show
        // with the sheet's menu hidden.
        int[] panels = {R.id.symptom_logging_frame, R.id.logging_layout, R.id.logging_layout, R.id.logging_layout,
                R.id.logging_medication_layout, R.id.logging_notes_layout};
        for (int i = 0; i < widgets.length; i++) {
            click(hub, widgets[i]);
            DialogFragment sheet = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("LogMenuSheet");
            View panel = sheet.getDialog().findViewById(panels[i]);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.menu_layout).getVisibility());
            // Dismissing and idling removes this sheet, so the next lookup by tag finds the sheet
            // the next widget opens.
            sheet.dismiss();
            ShadowLooper.idleMainLooper();
        }

        // The period widget opens its own screen in the content frame instead of a log sheet.
        click(hub, widget(hub, R.id.widget_5));
        assertTrue(shown(hub) instanceof PeriodTrackerFragment);
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("LogMenuSheet"));
    }

    private View widget(MainActivity hub, int slot) {
        // Each slot is a container; the tap goes to the widget_container view inside it.
        return hub.findViewById(slot).findViewById(R.id.widget_container);
    }
}
