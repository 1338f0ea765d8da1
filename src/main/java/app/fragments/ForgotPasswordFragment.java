/*
 * Password-reset screen shown inside AuthenticateActivity, which is told through
 * onChildScreenShown when it opens. A TextWatcher enables the reset button only while the trimmed
 * email is non-empty. A click builds a form map and runs ResetPasswordTask, which sends the POST
 * through AppUtils.sendPostRequest off the main thread. The task then parses the reply as
 * LoginJSON on the main thread and chooses a toast from its code. The go-back link uses the
 * activity's back handling.
 */
package app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AuthenticateActivity;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ForgotPasswordFragment extends Fragment {
    private Button resetButton;
    private TextInputEditText emailInput;
    private TextView goBackLink;
    /**
     * Set in onCreateView and used as the context for every toast, including those from the task.
     */
    private AuthenticateActivity authActivity;

    /**
     * Checks the raw, untrimmed text; input of only spaces passes this check, but the watcher
     * keeps the button disabled for it once typed.
     */
    private void onResetClicked(View view)
    {
        String emailAddress = emailInput.getText().toString();
        if (emailAddress.equals("")) {
            Toast.makeText(this.authActivity, R.string.toast_forgot_password_enter_email, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this.authActivity, R.string.toast_forgot_password_sending_request, Toast.LENGTH_LONG).show();

            // LinkedHashMap keeps insertion order, so the entries reach sendPostRequest in the
            // order they are put.
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("script_name", "reset_pw_create_link.php");
            map.put("user_email", emailAddress);
            // A new task is made for each click, since an AsyncTask instance can run only once.
            new ResetPasswordTask().execute(map);
        }
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than the CharSequence argument; both hold the same text at
            // this point.
            String txt = emailInput.getText().toString().trim();
            // For example, "  " disables the button and " a@b " enables it.
            resetButton.setEnabled(!txt.isEmpty());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        // Throws ClassCastException if the host is not an AuthenticateActivity.
        this.authActivity = (AuthenticateActivity) getActivity();
        this.authActivity.onChildScreenShown();

        emailInput = view.findViewById(R.id.emailInput);
        emailInput.addTextChangedListener(this.textWatcher);

        resetButton = view.findViewById(R.id.resetButton);
        resetButton.setOnClickListener((v) -> {
            onResetClicked(v);
        });

        goBackLink = view.findViewById(R.id.goBack);
        goBackLink.setOnClickListener((v) -> {
            onGoBackClicked(v);
        });

        return view;
    }

    private void onGoBackClicked(View view)
    {
        this.authActivity.onBackPressed();
    }

    private class ResetPasswordTask extends AsyncTask <Map<String, String>, Void, String>
    {
        /**
         * Only the first map is used. When the POST throws IOException, the error is logged and
         * the empty initial result is returned.
         */
        protected String doInBackground(Map<String, String>... maps)
        {
            Map<String, String> map = maps[0];
            String result = "";

            try { result = AppUtils.sendPostRequest(map); } catch (IOException e) { Log.e("FM", " !!! HTTP POST failed !!!"); }
            return result;
        }

        protected void onPostExecute(String result)
        {
            Gson parser = new Gson();
            // When the response does not parse, or the parser returns null, no toast is shown at
            // all.
            JsonResponses.LoginJSON loginJSON = null;
            try {
                loginJSON = parser.fromJson(result, JsonResponses.LoginJSON.class);
            } catch (JsonParseException e) {
                Log.e("FM", "☻ Unparseable response to the password reset");
            }
            if (loginJSON != null) {
                // 'E' shows the check-your-email toast, 'A' the email-not-found toast, and any
                // other code the generic error toast.
                switch (loginJSON.code) {
                    case 'E':
                        Toast.makeText(authActivity, R.string.toast_forgot_password_check_email, Toast.LENGTH_LONG).show();
                        break;
                    case 'A':
                        Toast.makeText(authActivity, R.string.toast_forgot_password_email_not_found, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(authActivity, R.string.toast_forgot_password_wrong, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
