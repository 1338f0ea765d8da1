/*
 * Sends account-deletion requests to the server in the background and reacts to the numeric code
 * in its JSON reply. Both public request methods build POST parameters from the email and password
 * stored in default shared preferences, and one of them also adds a delete token. They hand these
 * to a new DeleteRequestTask, which posts off the UI thread and then parses and branches on the UI
 * thread. Only a 201 reply changes the UI, with a toast and a logout. The BaseAdapter overrides
 * describe a list with no rows.
 */
package app.database;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class AccountDeleteAdapter extends BaseAdapter
{
    private final MainActivity mainActivity;

    public AccountDeleteAdapter(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    /**
     * Posts in doInBackground and reads the reply in onPostExecute, which runs on the UI thread,
     * so the toast and logout below can touch the activity directly.
     */
    private class DeleteRequestTask extends AsyncTask<Map<String, String>, Void, String>
    {
        @Override
        protected String doInBackground(Map<String, String>... maps)
        {
            Map<String, String> parameters = maps[0];
            // An empty string marks a failed POST, and onPostExecute skips empty replies, so a
            // network error leaves only this log entry.
            String responseJSON = "";
            try
            {
                responseJSON = AppUtils.sendPostRequest(parameters);
            }
            catch (IOException e)
            {
                Log.e("FM", " !!! HTTP POST to request account delete failed !!!");
            }
            return responseJSON;
        }

        @Override
        protected void onPostExecute(String responseJSON)
        {
            if (responseJSON.length() > 0)
            {
                int httpResponseCode;
                Gson gson = new Gson();
                JsonResponses.DeleteAccountJSON jsonResponse;
                try
                {
                    // A parse exception and a null result from Gson both lead to the same early
                    // return below, with a log line and no UI change.
                    jsonResponse = gson.fromJson(responseJSON, JsonResponses.DeleteAccountJSON.class);
                }
                catch (JsonParseException e)
                {
                    jsonResponse = null;
                }
                if (jsonResponse == null)
                {
                    Log.e("FM", "Unreadable response from server when requesting delete!");
                    return;
                }
                httpResponseCode = jsonResponse.http_response_code;

                // Branch on the server's code: 200 and 400 are only logged, 201 logs the user out,
                // and any other code is logged as invalid.
                if (httpResponseCode == 200)
                {
                    Log.d("FM", "Account delete request sent. Please check email.");
                }
                else if (httpResponseCode == 201) //deletion succeeded
                {
                    Log.d("FM", "Account deleted. Logging user out");
                    Toast.makeText(mainActivity, R.string.delete_account_success_toast, Toast.LENGTH_LONG).show();
                    mainActivity.logoutUser();
                }
                else if (httpResponseCode == 400)
                {
                    Log.e("FM", "Server response indicates account was not deleted!");
                }
                else
                {
                    Log.e("FM", "\u263b Invalid response from server when requesting delete!");
                }
            }
        }
    }

    /**
     * Same request as requestAccountDelete, plus the given token sent as delete_token.
     */
    public void requestDeleteWithToken(String token)
    {
        Map<String, String> parameters = new HashMap<>();
        SharedPreferences userCredentials = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
        parameters.put("script_name", "delete_user_data_request.php");
        parameters.put("user_email", userCredentials.getString("email", ""));
        parameters.put("user_password", userCredentials.getString("pwd", ""));
        parameters.put("delete_token", token);
        new DeleteRequestTask().execute(parameters);
    }

    /**
     * Sends only the script name, email and password. A 200 reply to this request is logged as a
     * request that was sent.
     */
    public void requestAccountDelete()
    {
        Map<String, String> parameters = new HashMap<>();
        SharedPreferences userCredentials = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
        parameters.put("script_name", "delete_user_data_request.php");
        parameters.put("user_email", userCredentials.getString("email", ""));
        parameters.put("user_password", userCredentials.getString("pwd", ""));
        new DeleteRequestTask().execute(parameters);
    }

    /**
     * The adapter reports zero rows, so getItem, getItemId and getView below return placeholders
     * that a list view does not ask for while the count is zero.
     */
    @Override
    public int getCount()
    {
        return 0;
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        return null;
    }
}
