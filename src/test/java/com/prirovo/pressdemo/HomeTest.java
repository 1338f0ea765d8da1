package com.prirovo.pressdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.database.NoteStore;
import app.fragments.HomeFragment;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The logged-in start: the hub opens on Home's Today tab, whose widgets show what the database holds for today.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private static final int UID = 7;
    private SharedPreferences prefs;

    @Before
    public void logIn() {
        prefs = Screens.logIn(UID);
    }

    private MainActivity start() {
        Activity screen = Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen instanceof MainActivity);
        return (MainActivity) screen;
    }

    @Test
    public void loggedInStartShowsTodaysNotes() {
        long now = System.currentTimeMillis();
        long noteTime = Math.max(AppUtils.startOfDay(now), now - 60000);
        new NoteStore(UID, noteTime, noteTime, "Felt fine after lunch");

        MainActivity hub = start();

        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        HomeFragment home = hub.homeFragment;
        assertEquals(0, home.tabLayout.getSelectedTabPosition());
        List<String> today = Screens.texts(home.getTodayOverviewFragment().getView());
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
        assertEquals(13, hub.getDigestiveMode());
        List<String> today = Screens.texts(hub.homeFragment.getTodayOverviewFragment().getView());
        assertTrue(today.toString(), today.contains(hub.getBlogTitle(1)));

        hub.findViewById(R.id.digestive_assistant_submit_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent article = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("https://blog.example/articles/sleep-your-microbiome/", article.getDataString());
        assertFalse(prefs.getBoolean("digestive assistant sleep blog card", true));
    }
}
