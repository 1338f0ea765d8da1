/*
 * Robolectric tests that drive the sign-up, log-in, password reset, log-out and delete-account
 * screens by typing into fields and clicking views, while a local BackendServer on port 8765
 * answers the app's POST requests. Helpers run the main looper and wait for background AsyncTasks,
 * so server replies reach the UI before each assertion. Every test starts from an empty database
 * and starts its own server, which tearDown stops. Shared preferences are written directly to fake
 * a logged-in session. The assertions check which screen opens next, toasts and field errors,
 * stored preferences, and the rows and mails the server keeps per account.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.DataTypes.MedsLog;
import com.prirovo.pressdemo.DataTypes.UserPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.database.AnswerTable;
import app.database.MealDao;
import app.database.MedicationRepository;
import app.database.NoteStore;
import app.database.UserPrefRepository;
import backend.BackendServer;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs (sign up, log in, forgot password, log out, delete account) and the data sync around a log-in,
 * through their screens, against the backend stand-in on the app's BASE_URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    private static final String EMAIL = "sam@example.org";
    private static final String PASSWORD = "secret";

    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // These are the default preferences of the Robolectric application, the same store the
        // app's screens read.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The database helper is one per process: start each test from an empty database, as a new install.
        AppSettings.getDatabaseHelper().clearAllData();
    }

    @After
    public void tearDown() {
        // server is set only once a test calls startServer, so the null check covers a test that
        // fails before that.
        if (server != null) server.stop();
        AppSettings.getDatabaseHelper().clearAllData();
    }

    private void startServer() {
        // Requests go to port 8765. The log-out test saves its logs before calling this, so the
        // backend can't be reached while they are saved.
        server = BackendServer.start(8765);
    }

    /** An account made on the stand-in, as another phone's sign-up would; returns its user id. */
    private int existingAccount() throws Exception {
        // Signs up directly through AppUtils rather than the screens, so the account exists on the
        // server while the local preferences stay untouched. The user_id from the JSON reply is
        // returned.
        String reply = AppUtils.sendPostRequest(Map.of("script_name", "signup.php", "user_email", EMAIL,
                "user_password", PASSWORD));
        return new com.google.gson.Gson().fromJson(reply, JsonObject.class).get("user_id").getAsInt();
    }

    private void loggedIn(int uid) {
        // Writes the keys the app reads for a session: onboarding marked as seen, the user id,
        // alias, email, password and an hmac value. commit writes synchronously, so the values are
        // stored before a screen reads them.
        prefs.edit().putBoolean("onboarding 1st time", false).putInt("uid", uid).putString("alias", "Sam")
                .putString("email", EMAIL).putString("pwd", PASSWORD).putString("intercom_hmac", "h").commit();
    }

    /**
     * Polls up to 1500 times, idling the main looper and then sleeping 20 ms each round, which is
     * about 30 seconds at most. A condition that is still false after that fails with "timed out".
     * Idling is what lets results posted to the main thread run while the test thread waits.
     */
    private static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrows as an unchecked exception so callers don't have to declare
                // InterruptedException.
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the background tasks started so far to end, then runs what they post back. */
    private static void finishTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one after another, so this countdown runs only after
        // every task queued earlier has ended. The wait is capped at 30 seconds, and the idle that
        // follows delivers the tasks' onPostExecute calls.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // Idling after the click runs what the click posted to the main thread, such as dialogs or
        // fragment changes.
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void fillSignup(Activity signup, String email, String password) {
        type(signup, R.id.nameInput, "Sam");
        type(signup, R.id.emailInput, email);
        type(signup, R.id.passwordInput, password);
        // The confirm field gets the same password, so the two password fields match.
        type(signup, R.id.passwordConfirm, password);
        click(signup, R.id.signup_button);
    }

    /** Ticks the terms dialog's box, accepts, and waits for the sign-up's answer to move on. */
    private static void acceptTerms(Activity signup) {
        // The terms dialog is found by its fragment tag once a valid form has been submitted.
        DialogFragment terms = (DialogFragment) ((FragmentActivity) signup).getSupportFragmentManager()
                .findFragmentByTag("TermsConditionsDialog");
        terms.getView().findViewById(R.id.terms_conditions_checkbox).performClick();
        terms.getView().findViewById(R.id.btn_terms_conditions_accept).performClick();
        // The screen finishing shows that the sign-up reply has been handled.
        waitUntil(signup::isFinishing);
    }

    private static Intent nextStarted(Activity screen) {
        // Robolectric records started activities instead of launching them. Each call removes and
        // returns the next recorded intent, so two calls return different intents.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void signUpFromTheOnboardingPagesStoresTheSession() {
        startServer();
        Activity onboard = Screens.start(Screens.launcherIntent());
        // Three taps on next step through the onboarding pages; the sign-in button then leads to
        // the sign-up screen, as the next assertion checks.
        for (int page = 0; page < 3; page++) click(onboard, R.id.next_btn);
        click(onboard, R.id.sign_in_btn);
        Activity signup = Screens.start(nextStarted(onboard));
        assertTrue(signup instanceof SignupActivity);

        fillSignup(signup, "sam at example", PASSWORD);
        TextInputLayout emailLayout = signup.findViewById(R.id.emailLayout);
        // The malformed address is rejected with an error on the email layout, and the form stays
        // open for a second try.
        assertEquals("Please use a valid email address", String.valueOf(emailLayout.getError()));

        fillSignup(signup, EMAIL, PASSWORD);
        DialogFragment terms = (DialogFragment) ((FragmentActivity) signup).getSupportFragmentManager()
                .findFragmentByTag("TermsConditionsDialog");
        // Until the checkbox is ticked, the accept button stays disabled.
        assertFalse(terms.getView().findViewById(R.id.btn_terms_conditions_accept).isEnabled());
        acceptTerms(signup);

        Intent next = nextStarted(signup);
        assertEquals(LinkingScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("just logged in", false));
        // The server returns a non-null list of notes only for an account that exists, so this
        // proves the account was created.
        assertTrue(server.rows(EMAIL, "notes") != null);
        assertEquals(EMAIL, prefs.getString("email", ""));
        assertEquals(PASSWORD, prefs.getString("pwd", ""));
        assertEquals("Sam", prefs.getString("alias", ""));
        assertTrue(((CustomApplication) RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void signUpWithAnExistingEmailGoesToLogIn() throws Exception {
        startServer();
        existingAccount();
        Activity signup = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class));
        // The password differs here, so only the email already being registered causes the
        // redirect to log-in.
        fillSignup(signup, EMAIL, "other");
        acceptTerms(signup);

        assertEquals(AuthenticateActivity.class.getName(), nextStarted(signup).getComponent().getClassName());
        assertEquals("User already exists, please log in", ShadowToast.getTextOfLatestToast());
        // No uid stored means no session was started.
        assertFalse(prefs.contains("uid"));
    }

    @Test
    public void wrongCredentialsShowTheServersMessageAndStay() throws Exception {
        startServer();
        existingAccount();
        // With onboarding marked as seen, the launcher intent opens the log-in screen.
        prefs.edit().putBoolean("onboarding 1st time", false).commit();
        Activity login = Screens.start(Screens.launcherIntent());
        assertTrue(login instanceof AuthenticateActivity);

        type(login, R.id.emailInput, "sam@example");
        type(login, R.id.passwordInput, PASSWORD);
        click(login, R.id.login_button);
        // The field error is checked right after the click, with no wait for the server.
        assertEquals("Invalid Email", String.valueOf(((EditText) login.findViewById(R.id.emailInput)).getError()));

        type(login, R.id.emailInput, EMAIL);
        type(login, R.id.passwordInput, "wrong");
        click(login, R.id.login_button);
        // The wrong password does reach the server. Waiting for any toast lets its reply arrive;
        // after that the screen must stay open and no uid may be saved.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid e-mail address or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(prefs.contains("uid"));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        startServer();
        existingAccount();
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), AuthenticateActivity.class));
        click(login, R.id.forgot_password);
        // Forgot password hides the log-in form and shows ForgotPasswordFragment in its place.
        assertEquals(View.GONE, login.findViewById(R.id.login_form).getVisibility());

        View form = ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment").getView();
        ((EditText) form.findViewById(R.id.emailInput)).setText("nobody@example.org");
        // An unknown address comes first, and its not-found toast is awaited before the real
        // address is tried.
        form.findViewById(R.id.resetButton).performClick();
        waitUntil(() -> login.getString(R.string.toast_forgot_password_email_not_found)
                .equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) form.findViewById(R.id.emailInput)).setText(EMAIL);
        form.findViewById(R.id.resetButton).performClick();
        waitUntil(() -> login.getString(R.string.toast_forgot_password_check_email)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the mails sent to each address; exactly one reset mail must be there
        // for the account.
        assertEquals(1, server.mails(EMAIL).size());

        click(login, R.id.goBack);
        // goBack brings the log-in form back into view.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }

    /**
     * Logs saved while the server can't be reached stay pending; the log-out's backup sends them. On a new
     * install, logging in downloads them back into the local database.
     */
    @Test
    public void logOutBacksUpAndALogInOnANewInstallRestoresTheLogs() throws Exception {
        // Timestamps one hour in the past: 3,600,000 ms.
        long t = System.currentTimeMillis() - 3_600_000L;
        // The stand-in's first account; the backend is away while the logs are saved.
        int uid = 1;
        // The session is faked before the server starts, so each upload started by the inserts
        // below fails and its rows stay pending.
        loggedIn(uid);
        // The note's own upload fails and leaves it pending.
        new NoteStore(uid, t, t, "Felt fine after lunch");
        new MealDao().insertMeal(new Meal(uid, t, "Porridge", "oats", 0, 0), false);
        new MealDao().insertMealLog(new MealLog(uid, t, t, t, null, null), false);
        new AnswerTable().insertAnswer(new Answer(3, uid, t, "1990"), false);
        new UserPrefRepository().insertPref(new UserPref(3, uid, t, "4"), false);
        new MedicationRepository().insertMedication(new Medication(uid, t, "Buscopan", "hyoscine", "", 10f, 1, 24, 1, 0L));
        new MedicationRepository().insertMedsLog(new MedsLog(uid, t, t, t, 1, 1));
        // Lets those failed uploads end and deliver their results before the server starts, so
        // none of them can succeed late.
        finishTasks();

        startServer();
        // On a fresh server the first account gets id 1, the same id the logs were saved under.
        assertEquals(uid, existingAccount());
        MainActivity hub = (MainActivity) Screens.start(Screens.launcherIntent());
        click(hub, R.id.nav_settings);
        click(hub, R.id.btn_logout);
        // The first log-out button starts the backup; btnLogout is enabled once the backup has
        // ended, and only then is the indicator text checked.
        waitUntil(() -> hub.findViewById(R.id.btnLogout).isEnabled());
        assertEquals(hub.getString(R.string.logout_backup_success),
                ((android.widget.TextView) hub.findViewById(R.id.upload_indicator_text)).getText().toString());
        for (String table : new String[]{"notes", "meals", "meal_logs", "answers", "user_prefs", "medications",
                "medication_entries"}) {
            // Each of the seven tables must hold exactly one row for the account, so each pending
            // row was sent exactly once.
            assertEquals(table, 1, server.rows(EMAIL, table).size());
        }
        // The logged dose keeps its unit.
        assertEquals(1, server.rows(EMAIL, "medication_entries").get(0).getAsJsonObject().get("units_id").getAsInt());
        // The second button confirms the log-out and opens the log-in screen.
        click(hub, R.id.btnLogout);
        assertEquals(AuthenticateActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
        assertFalse(((CustomApplication) RuntimeEnvironment.getApplication()).isLoggedIn());

        // A new install: nothing on the phone but the seen onboarding.
        AppSettings.getDatabaseHelper().clearAllData();
        Activity login = Screens.start(Screens.launcherIntent());
        type(login, R.id.emailInput, EMAIL);
        type(login, R.id.passwordInput, PASSWORD);
        click(login, R.id.login_button);
        // The log-in screen finishing marks the server's reply as handled; the session then holds
        // the same uid as before.
        waitUntil(login::isFinishing);
        Intent next = nextStarted(login);
        assertTrue(next.getBooleanExtra("just logged in", false));
        assertEquals(uid, prefs.getInt("uid", -1));
        // Starts the screen from the recorded intent, which carries the just-logged-in extra, and
        // then waits for the restored rows.
        Screens.start(next);
        waitUntil(() -> new UserPrefRepository().getPrefsByUser(uid).size() == 1
                && new MedicationRepository().getRecentMedications(5).size() == 1
                && new NoteStore().getNotesForUser(uid).size() == 1
                && new AnswerTable().getAnswersByUser(uid).size() == 1
                && new MealDao().getMealLogs(uid).size() == 1);
        // The note's text comes back from the server unchanged.
        assertEquals("Felt fine after lunch", new NoteStore().getNotesForUser(uid).get(0).text);
        assertEquals("1990", new AnswerTable().getAnswersByUser(uid).get(3).answer);
    }

    @Test
    public void deleteAccountFromPersonalSettingsTakesTheMailedCode() throws Exception {
        startServer();
        loggedIn(existingAccount());
        MainActivity hub = (MainActivity) Screens.start(Screens.launcherIntent());
        click(hub, R.id.nav_settings);
        click(hub, R.id.rlPersonalSettings);
        click(hub, R.id.rlDeleteAccount);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> server.mails(EMAIL).size() == 1);
        String mail = server.mails(EMAIL).get(0);
        // The code is taken as the last eight characters of the mail.
        String code = mail.substring(mail.length() - 8);

        // Types a code that always differs from the real one. For example, if the real code is
        // ABCDEFGH, ABCDEFGJ is typed instead.
        type(hub, R.id.codeInput, code.equals("ABCDEFGH") ? "ABCDEFGJ" : "ABCDEFGH");
        click(hub, R.id.delete_account_button);
        // After the rejected attempt ends, the screen must still be open and the account's rows
        // must still be on the server.
        finishTasks();
        assertFalse(hub.isFinishing());
        assertTrue(server.rows(EMAIL, "notes") != null);

        type(hub, R.id.codeInput, code);
        click(hub, R.id.delete_account_button);
        waitUntil(hub::isFinishing);
        // A null list of notes shows the account is gone from the server.
        assertNull(server.rows(EMAIL, "notes"));
        assertEquals(AuthenticateActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
        // Deleting the account also ends the local session and leads to the log-in screen.
        assertFalse(((CustomApplication) RuntimeEnvironment.getApplication()).isLoggedIn());
    }
}
