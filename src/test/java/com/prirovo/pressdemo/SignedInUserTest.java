package com.prirovo.pressdemo;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.daldarix.TodayOverviewFragment;
import app.database.DatabaseHelper;
import app.fragments.LogMenuSheet;
import backend.BackendServer;
import start.Screens;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A user signed up on the backend stand-in and logged in on the device, as the log tests start; helpers that open
 * the hub's screens and read what they show and what the stand-in stored.
 */
public abstract class SignedInUserTest {

    static BackendServer server;
    static int users;
    String email;
    int uid;

    @BeforeClass
    public static void startServer() throws InterruptedException {
        // The app posts to R.string.BASE_URL, this machine's port 8765; another test run may hold it for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = BackendServer.start(8765);
            } catch (IllegalStateException busy) {
                if (i == 300) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * The app keeps one database helper for the process, opened on the first test's files; each test starts on a
     * database of its own, as a new installation does, and leaves none open for the next test. FileProvider keeps
     * the first test's file roots the same way.
     */
    @Before
    @After
    public void forgetTheDatabase() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * The app follows its activities from its first application on (SessionTracker); each test has an
     * application of its own, which it follows instead.
     */
    @Before
    public void followThisTestsActivities() throws ReflectiveOperationException {
        java.lang.reflect.Field tracker = reporting.SessionTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        reporting.SessionTracker.init(RuntimeEnvironment.getApplication());
    }

    /** Signs a new user up on the stand-in and stores the log-in as the app does. */
    @Before
    public void logIn() throws Exception {
        email = "logs" + (++users) + "-" + System.nanoTime() + "@example.org";
        Map<String, String> form = new LinkedHashMap<>();
        form.put("script_name", "signup.php");
        form.put("user_email", email);
        form.put("user_password", "secret");
        form.put("user_alias", "Sam");
        JsonObject reply = JsonParser.parseString(AppUtils.sendPostRequest(form)).getAsJsonObject();
        uid = reply.get("user_id").getAsInt();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("onboarding 1st time", false).putInt("uid", uid).putString("alias", "Sam")
                .putString("email", email).putString("pwd", "secret").putString("intercom_hmac", "h").commit();
    }

    static MainActivity startHub() {
        Activity screen = Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (MainActivity) screen;
    }

    static LogMenuSheet openSheet(MainActivity hub) {
        hub.findViewById(R.id.nav_log).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (LogMenuSheet) hub.getSupportFragmentManager().findFragmentByTag("LogMenuSheet");
    }

    static void click(Fragment f, int id) {
        click(f.getView().findViewById(id));
    }

    static void click(android.view.View view) {
        view.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds (uploads run on background threads). */
    static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    JsonArray serverRows(String table) {
        return server.rows(email, table);
    }

    /** The shown fragment of this class among the hub's fragments and theirs. */
    static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T inner = f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static List<String> today(MainActivity hub) {
        return Screens.texts(shown(hub.getSupportFragmentManager(), TodayOverviewFragment.class).getView());
    }

    /** The text shown after label (a widget's count after its title). */
    static String after(List<String> texts, String label) {
        assertTrue(texts.toString(), texts.contains(label));
        return texts.get(texts.indexOf(label) + 1);
    }

    /** The Today widget whose title is this one. */
    static View widget(MainActivity hub, String title) {
        for (Fragment f : shown(hub.getSupportFragmentManager(), TodayOverviewFragment.class).getChildFragmentManager().getFragments()) {
            if (f.getView() != null && Screens.texts(f.getView()).contains(title)) return f.getView();
        }
        throw new AssertionError("no widget " + title + " in " + today(hub) + " " + hub.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }
}
