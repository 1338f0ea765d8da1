package com.prirovo.pressdemo;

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

import java.util.concurrent.TimeUnit;

import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The hub's Settings: its rows' screens, the membership row and the version number's developer-mode taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private SharedPreferences prefs;

    @Before
    public void logIn() {
        prefs = HelpTest.logInAsSam();
    }

    private MainActivity openSettings() {
        MainActivity hub = (MainActivity) Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        hub.findViewById(R.id.nav_settings).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return hub;
    }

    @Test
    public void membershipRowShowsOnlyAnExpiryStillToCome() {
        prefs.edit().putLong("sub expiry time ms", System.currentTimeMillis() - 1000).commit();
        MainActivity hub = openSettings();
        assertFalse(hub.findViewById(R.id.ll_sub).isShown());
        assertFalse(AppSettings.isPremium());

        prefs.edit().putLong("sub expiry time ms", System.currentTimeMillis() + 30L * 86_400_000L).commit();
        hub = openSettings();
        assertTrue(hub.findViewById(R.id.ll_sub).isShown());
        assertTrue(Screens.texts(hub.findViewById(R.id.ll_sub)).get(0).startsWith("Active membership until "));
    }

    @Test
    public void fiveQuickTapsOnTheVersionEnableDeveloperMode() {
        MainActivity hub = openSettings();
        View version = hub.findViewById(R.id.tvInputAppVersion);
        for (int i = 0; i < 4; i++) version.performClick();
        assertNull(Shadows.shadowOf(hub).getNextStartedActivity());

        version.performClick();
        Intent debug = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(DeviceDebugActivity.class.getName(), debug.getComponent().getClassName());
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        MainActivity hub = openSettings();
        int[] rows = {R.id.rlPersonalSettings, R.id.rlDigestiveProfile, R.id.rl6WDP, R.id.flMy_Devices, R.id.flFAQs};
        Class<?>[] screens = {app.fragments.PersonalSettingsFragment.class, app.fragments.DigestiveProfileFragment.class,
                app.fragments.DayPlanFragment.class, app.fragments.DeviceFragment.class,
                app.fragments.FaqAndTutorialsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(R.id.nav_settings).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            hub.findViewById(rows[i]).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Object shown = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertTrue(String.valueOf(shown), screens[i].isInstance(shown));
        }
    }
}
