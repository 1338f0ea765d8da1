/*
 * Checks the typed email and password, then sends them to the server as a login.php form through
 * AppUtils.sendPostRequest on a background task while a loading fragment covers auth_frame. It
 * reads the JSON reply, and on success it saves the user's details to the default shared
 * preferences, sets the analytics and crash user id, opens MainActivity and closes itself. The
 * forgot-password fragment goes onto the back stack, and the form, hidden by onChildScreenShown,
 * is shown again on Back once that fragment is gone.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.charts.AnalyticsLogger;
import app.fragments.ForgotPasswordFragment;
import app.util.KeyboardUtil;
import fragments.LoadingFragment;

/** The log-in screen; hosts the forgot-password screen in its auth_frame. */
public class AuthenticateActivity extends AppCompatActivity {

    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;
    private View loginForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);
        loginForm = findViewById(R.id.login_form);
        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        AppCompatButton loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(view -> onLoginClicked());
        TextView forgotPassword = findViewById(R.id.forgot_password);
        // Because this goes onto the back stack, Back pops the forgot-password screen, and
        // onBackPressed then shows the form again.
        forgotPassword.setOnClickListener(view -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_frame, new ForgotPasswordFragment(), "ForgotPasswordFragment")
                .addToBackStack(null)
                .commit());
        TextView signup = findViewById(R.id.signup_link);
        signup.setOnClickListener(view -> {
            // The sign-up screen takes the place of this one, so Back from it does not come back
            // to log-in.
            startActivity(new Intent(this, SignupActivity.class));
            finish();
        });
    }

    /** A child screen covers the log-in form until it is closed. */
    public void onChildScreenShown() {
        loginForm.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super has popped the back stack, so the tag check sees the state after
        // the pop; the form only reappears once the forgot-password fragment is no longer
        // attached.
        if (getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment") == null) {
            loginForm.setVisibility(View.VISIBLE);
        }
    }

    private void onLoginClicked() {
        AnalyticsLogger.logEvent("pressed_login_btn");
        KeyboardUtil.hideKeyboard(this, passwordInput);
        String email = emailInput.getText().toString().replace(" ", "");
        String password = passwordInput.getText().toString();
        // An invalid email stops the check here, so the password is only checked once the email is
        // valid.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Invalid Email");
        } else if (password.isEmpty()) {
            Toast.makeText(this, R.string.toast_no_password, Toast.LENGTH_LONG).show();
        } else {
            // script_name picks the server script. LinkedHashMap keeps the order of insertion, so
            // the form fields go out in this order.
            Map<String, String> commands = new LinkedHashMap<>();
            commands.put("script_name", "login.php");
            commands.put("user_email", email);
            commands.put("user_password", password);
            new LoginTask().execute(commands);
        }
    }

    private class LoginTask extends AsyncTask<Map<String, String>, Void, String> {
        private final LoadingFragment loadingFragment = new LoadingFragment();
        private String email;
        private String password;
        private boolean hasConnectionError = false;

        LoginTask() {
            // The task is built in the click handler, so this commit runs on the UI thread before
            // the background work starts; onPostExecute removes the fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.auth_frame, loadingFragment, "LoadingFragment").commit();
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            // These are kept so onPostExecute can save the credentials that actually logged in.
            email = maps[0].get("user_email");
            password = maps[0].get("user_password");
            try {
                return AppUtils.sendPostRequest(maps[0]);
            } catch (IOException ioe) {
                Log.e("FM", "Failed to connect: " + ioe);
                // A network failure becomes an empty body plus this flag, so onPostExecute can
                // tell it apart from a reply it cannot parse.
                hasConnectionError = true;
                return "";
            }
        }

        @Override
        protected void onPostExecute(String responseString) {
            // commitAllowingStateLoss lets the removal go ahead even if the activity state was
            // saved while the request ran.
            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
            if (hasConnectionError) {
                Snackbar.make(findViewById(R.id.auth_frame), R.string.toast_failed_to_connect_check_connection, Snackbar.LENGTH_LONG).show();
                return;
            }
            JsonResponses.LoginJSON loginJSON = null;
            try {
                // Gson returns null for an empty body, and a parse error leaves loginJSON null;
                // both lead to the invalid-response message.
                loginJSON = new Gson().fromJson(responseString, JsonResponses.LoginJSON.class);
            } catch (JsonParseException e) {
                Log.e("FM", "☻ Unparseable login response");
            }
            // Only code 'E' counts as a successful log-in; any other code, or no parsed reply,
            // shows a message and leaves the form in place.
            if (loginJSON == null || loginJSON.code != 'E') {
                // The server says what was wrong (such as unknown details); the form stays for another try.
                String message = loginJSON != null && loginJSON.message != null ? loginJSON.message
                        : getString(R.string.toast_failed_to_connect_invalid_response);
                Toast.makeText(AuthenticateActivity.this, message, Toast.LENGTH_LONG).show();
                return;
            }
            int uid = loginJSON.user_id;
            AnalyticsLogger.setUserId(uid);
            // is_admin is read from the raw reply text, so it is true only when the reply contains
            // exactly "is_admin": "t" with that spacing. A missing is_patient counts as false.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("uid", uid)
                    .putString("alias", loginJSON.user_alias)
                    .putString("email", email)
                    .putString("pwd", password)
                    .putBoolean("is_admin", responseString.contains("\"is_admin\": \"t\""))
                    .putBoolean("is_patient", Boolean.TRUE.equals(loginJSON.is_patient))
                    .putString("intercom_hmac", loginJSON.hmac)
                    .putLong("user created on", loginJSON.created_on)
                    .apply();
            ((CustomApplication) getApplicationContext()).setCrashUserId(uid);
            Intent next = new Intent(AuthenticateActivity.this, MainActivity.class);
            // The extra marks this launch of MainActivity as following a log-in, and finish
            // removes the log-in screen from the task.
            next.putExtra("just logged in", true);
            startActivity(next);
            finish();
        }
    }
}
