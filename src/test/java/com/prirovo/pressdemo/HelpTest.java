/*
 * Robolectric tests that drive the hub, MainActivity, after a log-in written straight into the
 * default preferences, then check what each help path shows or starts. Before each test, logIn
 * seeds user 7 and launches the hub. Tests that leave the hub take the next started intent from
 * the application's shadow and build that activity from it. The feedback test also runs a local
 * BackendServer on port 8765, signs the user up over HTTP and polls the reviews the server stored,
 * stopping the server in a finally block.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirovo.pressdemo.LogTutorials.TutorialIntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import im.crisp.client.ChatActivity;
import start.Screens;

import static com.prirovo.pressdemo.SignedInUserTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Help from the hub: the FAQ answers, the logging tutorials, the support chat and the feedback dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    /**
     * The default preferences of the test application; the app writes its progress and review
     * counters into the same store, so tests read them here.
     */
    private SharedPreferences prefs;
    private MainActivity hub;

    /** Logs Sam (user 7) in on this device, as a log-in leaves the preferences; returns them. */
    static SharedPreferences logInAsSam() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Uses commit rather than apply, so the values are written before the caller starts an
        // activity that reads them.
        prefs.edit().putBoolean("onboarding 1st time", false).putInt("uid", 7).putString("alias", "Sam")
                .putString("email", "sam@example.org").putString("pwd", "secret").putString("intercom_hmac", "h")
                .commit();
        return prefs;
    }

    /**
     * Preferences first, then the launch, so the hub starts with the user already logged in; the
     * one-second idle runs the work the hub posted while starting.
     */
    @Before
    public void logIn() {
        prefs = logInAsSam();
        hub = (MainActivity) Screens.start(Screens.launcherIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Each call takes one intent from the shadow application's record of started activities and
     * returns null when none is left, so successive calls walk through the starts in order.
     */
    private Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void faqQuestionOpensItsAnswer() {
        click(hub.findViewById(R.id.nav_help));
        RecyclerView faq = hub.findViewById(R.id.rv_faq);
        View first = faq.getChildAt(0);
        TextView answer = first.findViewById(R.id.tvAnswer);
        assertEquals(hub.getString(R.string.DQ_1), ((TextView) first.findViewById(R.id.tvCard_title)).getText().toString());
        assertEquals(View.GONE, answer.getVisibility());

        click(first.findViewById(R.id.rl_FAQ_card));
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(hub.getString(R.string.DA_1), answer.getText().toString());
    }

    @Test
    public void sleepTutorialSetsProgressAndReturnsToTheHub() {
        click(hub.findViewById(R.id.nav_help));
        TabLayout tabs = hub.findViewById(R.id.tab_layout);
        // Tab index 1 holds the tutorial list; the idle lets it lay out before its rows are read.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = hub.findViewById(R.id.rv_tutorials);
        View sleepRow = null;
        // Scans every laid-out row for the sleep tutorial's title; if none matches, sleepRow stays
        // null and the click below fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tutorial_title);
            if (title.getText().toString().equals(hub.getString(R.string.sleep_tutorial))) sleepRow = list.getChildAt(i);
        }
        click(sleepRow.findViewById(R.id.tutorial_start_button));

        Intent tutorial = nextStarted();
        assertEquals(TutorialIntroActivity.class.getName(), tutorial.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(TutorialIntroActivity.class, tutorial).setup().get();
        assertTrue(Screens.texts(intro.getWindow().getDecorView()).contains("Why log sleep?"));
        click(intro.findViewById(R.id.btn_next));

        // Pressing next in the intro leaves User progress at 4 and the walkthrough step count at
        // 1, and starts another activity, which must be the hub.
        assertEquals(4, prefs.getInt("User progress", 0));
        assertEquals(1, prefs.getInt("6wp walkthrough steps", 0));
        // The tutorial's intent was already taken by the first nextStarted call, so this one
        // returns the intent started by the intro's next button.
        Activity back = Screens.start(nextStarted());
        assertTrue(back instanceof MainActivity);
    }

    @Test
    public void contactUsOpensTheChatWithTheUsersSession() {
        click(hub.findViewById(R.id.nav_settings));
        click(hub.findViewById(R.id.flContact_US));

        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        // Joined into one string so a failing assertion prints every text on the chat screen; each
        // expected line carries a value seeded by logInAsSam.
        String shown = String.join("\n", Screens.texts(screen.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("email: sam@example.org"));
        assertTrue(shown, shown.contains("nickname: Sam"));
        assertTrue(shown, shown.contains("uid: 7"));
    }

    @Test
    public void feedbackReachesTheBackendOnlyWithARating() throws Exception {
        BackendServer server = startServer();
        try {
            signUp(server, "sam@example.org", "secret");
            click(hub.findViewById(R.id.nav_settings));
            click(hub.findViewById(R.id.flFeedback));
            DialogFragment dialog = (DialogFragment) hub.getSupportFragmentManager().getFragments()
                    .stream().filter(f -> f instanceof app.dialogs.FeedbackDialog).findFirst().get();
            View v = dialog.getView();
            View send = v.findViewById(R.id.btn_send_feedback);
            ((EditText) v.findViewById(R.id.et_feedback)).setText("Easy to log meals");
            assertFalse(send.isEnabled());

            CheckBox fourth = v.findViewById(R.id.cb_rating_4);
            // The fourth box is marked pressed before the click, as a touch would leave it;
            // picking it checks the third as well, leaves the fifth unchecked and enables sending.
            fourth.setPressed(true);
            click(fourth);
            assertTrue(((CheckBox) v.findViewById(R.id.cb_rating_3)).isChecked());
            assertFalse(((CheckBox) v.findViewById(R.id.cb_rating_5)).isChecked());
            assertTrue(send.isEnabled());
            click(send);

            JsonArray reviews = new JsonArray();
            // Polls for up to 100 rounds of 100 ms, about ten seconds, idling the main looper each
            // round so callbacks posted by the network work can run; the loop ends as soon as a
            // review row exists.
            for (int i = 0; i < 100 && reviews.size() == 0; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                reviews = server.rows("sam@example.org", "reviews");
            }
            assertEquals(1, reviews.size());
            JsonObject review = reviews.get(0).getAsJsonObject();
            assertEquals(4, review.get("rating").getAsInt());
            assertEquals("Easy to log meals", review.get("narrative").getAsString());
            assertEquals(3, prefs.getInt("ask for review count", 0));
        } finally {
            // Runs even after a failed assertion, so port 8765 is free for the next start.
            server.stop();
        }
    }

    /** The app reaches the backend on the port of R.string.BASE_URL; another run may hold it for a while. */
    static BackendServer startServer() throws InterruptedException {
        // Retries every 200 ms on IllegalStateException; at i equal to 600 the exception is
        // rethrown, so there are 601 attempts, about two minutes of waiting.
        for (int i = 0; ; i++) {
            try {
                return BackendServer.start(8765);
            } catch (IllegalStateException busy) {
                if (i == 600) throw busy;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Creates the account on the running server by POSTing a form to its root; the alias is always
     * Sam, the email is URL-encoded and the password is sent as given. getResponseCode sends the
     * request and waits for the reply, which must be below 300.
     */
    static void signUp(BackendServer server, String email, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + server.port() + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("script_name=signup&user_alias=Sam&user_email="
                + java.net.URLEncoder.encode(email, "UTF-8") + "&user_password=" + password).getBytes("UTF-8"));
        assertTrue(c.getResponseCode() < 300);
        c.disconnect();
    }
}
