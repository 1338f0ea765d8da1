/*
 * Two Robolectric tests of where the launcher intent lands. With no onboarding flag stored, it
 * opens OnboardActivity, whose pager holds four pages and whose Next button moves to the second
 * page. With the "onboarding 1st time" preference set to false, it opens AuthenticateActivity.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void firstLaunchShowsTheOnboardingPages() {
        Activity screen = Screens.start(Screens.launcherIntent());
        assertTrue(screen instanceof OnboardActivity);
        ViewPager pager = screen.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());

        screen.findViewById(R.id.next_btn).performClick();
        // The page change runs from the main looper, so the looper is idled before the current
        // item is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Screens.texts(pager).contains(screen.getString(R.string.onboarding_section_title_1)));
    }

    @Test
    public void laterLaunchesWhileLoggedOutShowTheLogInScreen() {
        // commit writes the flag synchronously, so it is in place before the launcher reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("onboarding 1st time", false).commit();
        assertTrue(Screens.start(Screens.launcherIntent()) instanceof AuthenticateActivity);
    }
}
