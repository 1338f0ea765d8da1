/*
 * Drives the hub's Settings screens under Robolectric as the signed-up, logged-in user that
 * SignedInUserTest prepares. After each click it idles the main looper so that fragment
 * transactions and dialogs finish before anything is asserted. Preferences are read from the
 * application's default SharedPreferences, the same store the base class writes the log-in to.
 * Uploads are checked by polling the backend server's rows for this user through await. Each test
 * starts and ends by emptying AppCompat's static set of activity delegates, so a night-mode change
 * reaches only the activities of that test.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import app.dialogs.SubscriptionStatusDialog;
import app.dialogs.ThemeChangeDialog;
import app.fragments.GoalsFragment;
import app.fragments.LogMenuSheet;
import app.fragments.PreferencesTabFragment;
import backend.BackendServer;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The hub's Settings: its rows' screens, preferences, the membership row and dialog, and the version number's
 * developer-mode taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends SignedInUserTest {

    /**
     * Default preferences of the test application, set by readPrefs; JUnit runs the base class's
     * logIn first, so the user's keys are already in this store.
     */
    private SharedPreferences prefs;

    @Before
    public void readPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * AppCompat applies a theme change to each activity of the process that it knows, earlier tests' too, which
     * Robolectric leaves alive; each test lets it know only its own.
     */
    @Before
    @After
    public void forgetOtherTestsActivities() throws ReflectiveOperationException {
        // sActivityDelegates is a private static field of AppCompatDelegate, so it is reached by
        // reflection and read with get(null).
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /**
     * Each call starts a new hub from the launcher intent and switches it to Settings, so the new
     * screen reads whatever is in preferences at that moment; each one-second idle lets the
     * activity's start and the tab's fragment transaction run.
     */
    private MainActivity openSettings() {
        MainActivity hub = (MainActivity) Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        hub.findViewById(R.id.nav_settings).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return hub;
    }

    @Test
    public void membershipRowShowsOnlyAnExpiryStillToCome() {
        // An expiry one second in the past must leave the membership row hidden and the user
        // without premium.
        prefs.edit().putLong("sub expiry time ms", System.currentTimeMillis() - 1000).commit();
        MainActivity hub = openSettings();
        assertFalse(hub.findViewById(R.id.ll_sub).isShown());
        assertFalse(AppSettings.isPremium());

        // An expiry thirty days ahead (30 × 86,400,000 ms); a new hub is opened because the first
        // one built its row from the old expiry.
        prefs.edit().putLong("sub expiry time ms", System.currentTimeMillis() + 30L * 86_400_000L).commit();
        hub = openSettings();
        assertTrue(hub.findViewById(R.id.ll_sub).isShown());
        // Only the start of the row's first text is compared, not the date after it.
        assertTrue(Screens.texts(hub.findViewById(R.id.ll_sub)).get(0).startsWith("Active membership until "));
    }

    @Test
    public void fiveQuickTapsOnTheVersionEnableDeveloperMode() {
        MainActivity hub = openSettings();
        View version = hub.findViewById(R.id.tvInputAppVersion);
        // Four taps start nothing; getNextStartedActivity stays null until an activity is started.
        for (int i = 0; i < 4; i++) version.performClick();
        assertNull(Shadows.shadowOf(hub).getNextStartedActivity());

        // The fifth tap, made right after the others with no looper idle between them, must start
        // the device debug activity.
        version.performClick();
        Intent debug = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(DeviceDebugActivity.class.getName(), debug.getComponent().getClassName());
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        MainActivity hub = openSettings();
        // rows and screens are parallel arrays, so the row at index i must put a fragment of the
        // class at index i into content_frame.
        int[] rows = {R.id.rlPersonalSettings, R.id.rlDigestiveProfile, R.id.rl6WDP, R.id.flMy_Devices, R.id.flFAQs};
        Class<?>[] screens = {app.fragments.PersonalSettingsFragment.class, app.fragments.DigestiveProfileFragment.class,
                app.fragments.DayPlanFragment.class, app.fragments.DeviceFragment.class,
                app.fragments.FaqAndTutorialsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            // Settings is selected again before each row, because opening a row replaces what
            // content_frame shows.
            hub.findViewById(R.id.nav_settings).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            hub.findViewById(rows[i]).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Object shown = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The shown fragment's string form is the failure message, which names whatever opened
            // instead.
            assertTrue(String.valueOf(shown), screens[i].isInstance(shown));
        }
    }

    /**
     * Returns the field of the server row whose key column equals id, or null if no row matches;
     * when several rows match, the last one wins because value is overwritten on each match.
     */
    private String uploaded(String table, String key, int id, String field) {
        String value = null;
        for (JsonElement row : serverRows(table)) {
            if (row.getAsJsonObject().get(key).getAsInt() == id) value = row.getAsJsonObject().get(field).getAsString();
        }
        return value;
    }

    /**
     * Goes through Settings to the Preferences tab, idling after each click so its fragment has a
     * view before shown() searches for it.
     */
    private static void openPreferences(MainActivity hub) {
        hub.findViewById(R.id.nav_settings).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        hub.findViewById(R.id.flPreferences).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aGoalAndTheThemeChosenInPreferencesAreAppliedAndStored() {
        MainActivity hub = startHub();
        openPreferences(hub);
        click(shown(hub.getSupportFragmentManager(), PreferencesTabFragment.class), R.id.rlDailyGoals);
        // shown() searches nested child fragments as well and returns null until the GoalsFragment
        // has a view.
        GoalsFragment goals = shown(hub.getSupportFragmentManager(), GoalsFragment.class);
        ((EditText) goals.getView().findViewById(R.id.et_meals_quantity)).setText("3");
        ((CheckBox) goals.getView().findViewById(R.id.cb_sleep)).setChecked(true);
        click(goals, R.id.btn_goal);

        // The log sheet shows the day's goals: an arc towards three meals, and sleep's tick but not stress's.
        LogMenuSheet sheet = openSheet(hub);
        assertEquals(View.VISIBLE, sheet.getDialog().findViewById(R.id.meal_daily_arc).getVisibility());
        assertEquals(View.VISIBLE, sheet.getDialog().findViewById(R.id.sleep_daily_check).getVisibility());
        assertEquals(View.INVISIBLE, sheet.getDialog().findViewById(R.id.stress_daily_check).getVisibility());
        sheet.dismiss();
        // The goal is uploaded on a background thread, so await keeps idling until the answers row
        // with qid 15 holds "3".
        await("the meal goal on the stand-in", () -> "3".equals(uploaded("answers", "qid", 15, "answer")));

        openPreferences(hub);
        click(shown(hub.getSupportFragmentManager(), PreferencesTabFragment.class), R.id.rlTheme);
        // The light choice has to switch AppCompat's default night mode and the activity's
        // configuration. It also has to store the light primary colour under the theme key and set
        // user preference 25 to "f", which is then uploaded.
        click(shown(hub.getSupportFragmentManager(), ThemeChangeDialog.class), R.id.btn_light);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // uiMode packs several flags, and masking with UI_MODE_NIGHT_MASK keeps only the night
        // bits.
        assertEquals(Configuration.UI_MODE_NIGHT_NO, hub.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(R.color.colorPrimaryLight, prefs.getInt("Color theme. Dark/Light mode.", 0));
        assertEquals("f", AppSettings.getUserPref(25));
        await("the theme on the stand-in", () -> "f".equals(uploaded("user_prefs", "upqid", 25, "val")));
    }

    /**
     * Starts the hub with the just-logged-in extra and waits until the membership dialog has a
     * view; hub is effectively final, so the lambda can capture it.
     */
    private static SubscriptionStatusDialog membershipAfterLogIn() {
        MainActivity hub = (MainActivity) Screens.start(Screens.launcherIntent().putExtra("just logged in", true));
        await("the membership dialog", () -> shown(hub.getSupportFragmentManager(), SubscriptionStatusDialog.class) != null);
        return shown(hub.getSupportFragmentManager(), SubscriptionStatusDialog.class);
    }

    private static String title(SubscriptionStatusDialog dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void membershipIsAskedAtLogInAndOnlyTheBackendsOwnGrantsIt() {
        // None by default: the dialog offers to link a membership by its code, and a code the stand-in doesn't know fails.
        SubscriptionStatusDialog dialog = membershipAfterLogIn();
        assertEquals(dialog.getString(R.string.link_account), title(dialog));
        int[] code = {R.id.et_otp_1, R.id.et_otp_2, R.id.et_otp_3, R.id.et_otp_4, R.id.et_otp_5, R.id.et_otp_6};
        // Types the digits 1 to 6, one into each box in box order.
        for (int i = 0; i < code.length; i++) ((EditText) dialog.getView().findViewById(code[i])).setText(String.valueOf(i + 1));
        click(dialog, R.id.btn_primary);
        await("the link code's answer", () -> title(dialog).equals(dialog.getString(R.string.account_linking_failed)));
        assertFalse(AppSettings.isPremium());

        // Marks this user's email as subscribed on the backend server, then logs in again with a
        // new hub; premium now comes only from the server's answer.
        BackendServer.setSubscription(email, true);
        SubscriptionStatusDialog granted = membershipAfterLogIn();
        assertEquals(granted.getString(R.string.membership_enabled), title(granted));
        assertTrue(AppSettings.isPremium());
    }
}
