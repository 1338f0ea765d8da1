/*
 * Collects name, email and password for a new account, requires the user to accept a terms dialog,
 * and posts the registration in the background. Text watchers enable the signup button once email,
 * password and confirmation hold non-blank text, and clear email errors as the user types.
 * Clicking signup or pressing Enter on the confirmation checks that both passwords match;
 * showTermsDialog then validates email and password. Accepting the terms runs registerAccount,
 * which starts a LoginTask. The task shows a loading fragment, posts the fields, and on a success
 * code saves the account to default shared preferences and opens the next screen; other codes show
 * a matching message.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import app.charts.AnalyticsLogger;
import app.dialogs.TermsConditionsDialog;
import fragments.LoadingFragment;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.util.KeyboardUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SignupActivity extends AppCompatActivity {

    TextInputEditText emailInput;
    TextInputEditText passwordInput;
    TextInputEditText nameInput;
    TextInputEditText passwordConfirm;

    /**
     * Captured by onSignupClicked on each attempt and read later by the terms and registration
     * steps.
     */
    private String email;
    private String password;
    private String alias;

    private AppCompatButton signupButton;
    /**
     * Set only by onSubmit, right before registration starts.
     */
    private boolean termsAccepted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        nameInput = (TextInputEditText) findViewById(R.id.nameInput);
        emailInput = (TextInputEditText) findViewById(R.id.emailInput);
        emailInput.addTextChangedListener(fieldWatcher);
        emailInput.addTextChangedListener(emailWatcher);
        passwordInput = (TextInputEditText) findViewById(R.id.passwordInput);
        passwordInput.addTextChangedListener(fieldWatcher);
        passwordConfirm = (TextInputEditText) findViewById(R.id.passwordConfirm);
        passwordConfirm.addTextChangedListener(fieldWatcher);
        passwordConfirm.setOnKeyListener(enterKeyListener);

        signupButton = findViewById(R.id.signup_button);
        signupButton.setEnabled(false); //Disabled by default, enabled when all fields have text

        signupButton.setOnClickListener(view -> {
            onSignupButtonClicked(view);
        });

        TextView openLogin = (TextView) findViewById(R.id.memberAlready);
        openLogin.setOnClickListener(view -> {
            openLogin(view);
        });
    }

    /**
     * Validates again, then builds an ordered request map: the script name with ".php" appended,
     * the email, the alias only when non-empty, and the password. Example:
     * registerAccount("signup") posts script_name "signup.php". Invalid input stops here with a
     * field error or toast, and no request is sent.
     */
    private void registerAccount(String scriptName) {
        KeyboardUtil.hideKeyboard(SignupActivity.this, emailInput);
        KeyboardUtil.hideKeyboard(SignupActivity.this, passwordInput);

        if (!isValidEmail(email)) {
            emailInput.setError("Invalid Email");
        } else if (!isValidPassword(password)) {
            Toast.makeText(SignupActivity.this, R.string.toast_no_password, Toast.LENGTH_LONG).show();
        } else {

            Map<String, String> commands = new LinkedHashMap<>();
            commands.put("script_name", scriptName+".php");
            commands.put("user_email", email);
            if (!alias.equals( "")) commands.put("user_alias", alias);
            commands.put("user_password", password);

            new LoginTask().execute(commands);
        }
    }

    /**
     * Email is checked before password, so only the first failing field gets a message. The dialog
     * appears only when both pass, and it reports back through onTermsResponse.
     */
    private void showTermsDialog() {
        if (!isValidEmail(email)) {
            TextInputLayout emailWrapper = findViewById(R.id.emailLayout);
            emailWrapper.setError("Please use a valid email address");
            emailWrapper.setErrorIconDrawable(R.drawable.ic_warning_pink);

        }else if (!isValidPassword(password)) { //Check password not blank
            Toast.makeText(SignupActivity.this, R.string.toast_no_password, Toast.LENGTH_LONG).show();
        } else {
            DialogFragment termsDialog =
                    TermsConditionsDialog.newInstance(this::onTermsResponse, TermsConditionsDialog.CustomerType.NEW_CUSTOMERS);
            termsDialog.setCancelable(true);
            AppUtils.showDialog(this, termsDialog);
            AnalyticsLogger.logEvent("viewed_tos_dialog_new_user");
        }
    }

    /**
     * Defaults to "QuestionnaireActivity" when no "dest after auth" preference is stored; the
     * success branch of LoginTask compares against that value.
     */
    private String getPostAuthDestination() {
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() )
                .getString( "dest after auth", "QuestionnaireActivity" );
    }

    /**
     * Only acceptance leads to registration; declining leaves the form as it was.
     */
    private void onTermsResponse(Boolean accepted) {
        if (accepted) { //User accepted terms and conditions, Register account
            onSubmit(true);
            AnalyticsLogger.logEvent("pressed_tos_accept");
        } else {
            Toast.makeText(this, R.string.terms_conditions_declined_cancelled, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logEvent("pressed_tos_decline");
        }
    }

    /**
     * Finishes this activity so back from the login screen does not return here.
     */
    private void openLogin(@NonNull final View view) {
        startActivity(new Intent(this, AuthenticateActivity.class));
        finish();
    }
    private void onSignupClicked() {
        AnalyticsLogger.logEvent( "pressed_signup_btn" );
        // Spaces anywhere in the email are removed; the password is taken as typed.
        email = emailInput.getText().toString().replace(" ", "");
        password = passwordInput.getText().toString();
        String passwordConfirmStr = passwordConfirm.getText().toString();
        alias = nameInput.getText().toString();

        //Validate User input
        if (!passwordConfirmStr.equals( password )) {  //Check passwords match
            Toast.makeText( SignupActivity.this, R.string.toast_password_no_match, Toast.LENGTH_LONG ).show();

        } else {

            //Show dialog to accept terms and conditions
            showTermsDialog();

        }

    }

    /**
     * Runs one registration request. It is created from click handlers on the main thread, where
     * its constructor commits the loading fragment; onPostExecute removes that fragment after
     * handling the reply.
     */
    private class LoginTask extends AsyncTask<Map<String, String>, Void, String> {

        // Task currently only supports a single post request per task, otherwise these fields need updating per task
        private String email;
        private String password;
        private String alias;

        private final LoadingFragment loadingFragment = new LoadingFragment();
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes in
         * doInBackground visible to onPostExecute.
         */
        private boolean hasConnectionError = false;

        public LoginTask() {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.auth_frame, loadingFragment, "LoadingFragment")
                    .commit();
        }

        @Override
        protected String doInBackground(Map<String, String>... userDataHashMap) {

            // Only the first map is used. A missing key gives null, so alias is null when
            // registerAccount left it out.
            Map<String, String> userData = userDataHashMap[0];
            email = userData.get("user_email");
            password = userData.get("user_password");
            alias = userData.get("user_alias");
            String responseJson = null;
            try {
                // A failed connection yields an empty string plus the error flag, and
                // onPostExecute checks the flag before any parsing.
                responseJson = AppUtils.sendPostRequest(userData);
            } catch (IOException ioe) {
                Log.e("FM", "Failed to connect: "+ioe);
                hasConnectionError = true;
                responseJson = "";
            }
            return responseJson;
        }

        @Override
        protected void onPostExecute(String responseString) {

            Context context = SignupActivity.this;
            Intent intentNext;

            String message;
            if (hasConnectionError) {
                message = context.getString( R.string.toast_failed_to_connect_check_connection );
                Snackbar.make( findViewById( R.id.auth_frame ), message, Snackbar.LENGTH_LONG ).show();

            } else {
                JsonResponses.LoginJSON loginJSON = null;
                try {
                    loginJSON = new Gson().fromJson(responseString, JsonResponses.LoginJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "☻ Unparseable login response");
                }
                // A reply that does not parse takes the default branch.
                char responseCode = loginJSON != null ? loginJSON.code : ' ';
                message = loginJSON != null ? loginJSON.message : null;
                 // Java matches switch cases regardless of order, so this leading default runs
                 // only when no case matches, for example the ' ' from an unparsed reply.
                 switch(responseCode) {
                    default:
                        message = context.getString(R.string.toast_failed_to_connect_invalid_response);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        Log.e("FM", "☻ Invalid login respsonse code: " + responseCode );
                        break;
                    case 'A':
                        message = SignupActivity.this.getString( R.string.toast_failed_to_connect_invalid_details );
                        Toast.makeText( context, message, Toast.LENGTH_LONG).show();
                        break;
                    case 'C':
                        message = SignupActivity.this.getString(R.string.toast_failed_to_connect_user_exists);
                        TextInputLayout emailWrapper = findViewById(R.id.emailLayout);
                        emailWrapper.setError(message);
                        emailWrapper.setErrorIconDrawable(R.drawable.ic_warning_pink);
                        break;
                    // Appends the server's own message after the fixed text, as "<fixed text>.
                    // <server message>".
                    case 'B':
                        message = SignupActivity.this.getString(R.string.toast_failed_to_connect_cant_make_user)+
                                ". " + loginJSON.message;
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        break;

                    // On success this saves the account fields to default preferences and tags
                    // crash reports with the user id. It then opens the next screen and finishes.
                    case 'E':
                        int uid = loginJSON.user_id;
                        AnalyticsLogger.setUserId(uid);

                        String alias = loginJSON.user_alias;

                        // Read from the raw reply rather than the parsed object, and matches only
                        // that exact text with one space after the colon; "is_admin":"t" without
                        // the space gives false.
                        boolean isAdmin = responseString.contains("\"is_admin\": \"t\"");
                        String hmac = loginJSON.hmac;

                        long userCreatedOn = loginJSON.created_on;

                        PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext())
                                .edit()
                                .putInt("uid", uid)
                                .putString("alias", alias)
                                .putString("email", email)
                                .putString("pwd", password)
                                .putBoolean("is_admin", isAdmin)
                                .putBoolean("is_patient", false)
                                .putString("intercom_hmac", hmac)
                                .putLong("user created on", userCreatedOn)
                                .apply();

                        ((CustomApplication) SignupActivity.this.getApplicationContext()).setCrashUserId(uid);

                        // With the default destination the user goes to the linking screen with a
                        // greeting extra; any other stored value leads to MainActivity.
                        // termsAccepted is already true here, because onSubmit sets it before
                        // registerAccount, the only place a LoginTask starts.
                        if (getPostAuthDestination().equals( "QuestionnaireActivity" )) {
                            intentNext = createIntent(LinkingScreenActivity.class);
                            intentNext.putExtra("linking screen to load", "great to meet you");
                        } else {
                            intentNext = createIntent( MainActivity.class );
                            if (termsAccepted) intentNext.putExtra( "just signed up", true );
                        }
                        // Added whichever screen was chosen.
                        intentNext.putExtra("just logged in", true);
                        startActivity(intentNext);
                        finish();
                        // Cleared since success shows no message.
                        message = "";
                        break;
                    case 'Q':
                        message = "Please check your email and follow the sign up instructions";
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        break;

                    case 'P':
                        message = "User already exists, please log in";
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        // Sends the user to the login screen and closes this one.
                        intentNext = createIntent(AuthenticateActivity.class);
                        startActivity(intentNext);
                        finish();
                        break;
                }
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
            HashMap<String, Object> logFields = new HashMap<>();
            logFields.put( "message", message );
            if (preferences.contains( "uid" )) logFields.put( "uid",
                                    preferences.getInt( "uid", -1) );

            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
        }
    }

    private Intent createIntent(Class<?> classId) {
        Intent intent = new Intent(SignupActivity.this, classId);
        return intent;
    }

    private void onSubmit(boolean createNewUserRequired) {
        if (createNewUserRequired) { // Register the new user
            termsAccepted = true;
            registerAccount( "signup" );
        }
    }

    private void onSignupButtonClicked(@NonNull final View view) {
        onSignupClicked();
    }

    public boolean isValidEmail(CharSequence target) {
        if (target == null) return false;
        else return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Checks only for emptiness, without trimming, so a single space passes here even though the
     * field watcher trims before enabling the button.
     */
    public boolean isValidPassword(CharSequence chars) {
        return !chars.toString().equals("");
    }


    /**
     * Clears and collapses any email error as soon as the email text changes; the null check
     * covers the layout not being found.
     */
    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            TextInputLayout emailWrapper = findViewById(R.id.emailLayout);
            if (emailWrapper != null) {
                emailWrapper.setError(null);
                emailWrapper.setErrorIconDrawable(null);
                emailWrapper.setErrorEnabled(false);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Attached to email, password and confirmation only, so the name field does not affect whether
     * the button is enabled.
     */
    private final TextWatcher fieldWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {  }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

            // Runs before any watched field changes, so editing a password also removes an email
            // error.
            TextInputLayout emailWrapper = findViewById(R.id.emailLayout);
            emailWrapper.setError(null);
            emailWrapper.setErrorIconDrawable(null);

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String email = emailInput.getText().toString().trim();
            String pass = passwordInput.getText().toString().trim();
            String confirm = passwordConfirm.getText().toString().trim();

            // Uses trimmed values, so fields holding only spaces keep the button disabled.
            boolean formFilledIn = !email.isEmpty() && !pass.isEmpty() && !confirm.isEmpty(); //if All fields have text

            signupButton.setEnabled(formFilledIn);
        }
    };

    /**
     * Attached to the confirmation field. Enter is consumed on both press and release; other keys
     * pass through.
     */
    private final View.OnKeyListener enterKeyListener = (view, keyCode, event) -> {

        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            // Only react once per key press, not again on key release
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Enter submits whether or not the button is enabled, so the match and validity
                // checks still run; only when the button is disabled is the keyboard also hidden
                // here.
                if (signupButton.isEnabled()) onSignupClicked();
                else {
                    onSignupClicked();
                    KeyboardUtil.hideKeyboard(getApplicationContext(), view.getRootView()); //Hides keyboard
                }
            }

            return true;
        }
        return false;
    };

}
