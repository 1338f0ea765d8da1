/*
 * Downloads user preferences with one background POST and stores them through UserPrefRepository.
 * Unlike the notes task, a reply that parses to null counts as an empty list rather than an error,
 * and an empty download stores the default preferences. After saving, the listener is told
 * PREFS_DOWNLOADED, and an analytics event records the insert count; the listener must be a
 * MainActivity for the cast below.
 */
package app.download;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.pressdemo.DataTypes.UserPref;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.AppUtils;

import app.charts.AnalyticsLogger;
import app.database.UserPrefRepository;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class UserPrefsDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    private final UserPrefsDownloadListener listener;

    public interface UserPrefsDownloadListener {
        void onUserPrefsInserted();
    }

    public UserPrefsDownloadTask(UserPrefsDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        Map<String, String> params_map = params[0];
        // A failed POST leaves this empty, which sends onPostExecute to its error branch.
        String result = "";

        try {
            result = AppUtils.sendPostRequest(params_map);
        } catch (IOException ex) {
            Log.e("FM", " !!! HTTP POST to download user pref data failed !!!");
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null listener also counts as an error here, so nothing is saved.
        if (result.length() > 0 && listener != null) {
            // Server response is good.

            Gson json = new Gson();
            UserPref[] downloadUserPrefs;
            try {
                downloadUserPrefs = json.fromJson(result, UserPref[].class);
            } catch (JsonParseException ex) {
                // An error page is handled as a blank response: the stored prefs stay as they are.
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading user prefs, indicates server-side error!");
                AnalyticsLogger.logEventWithBundle("download_error", AppUtils
                        .buildErrorBundle("Failed to download UserPrefs"));
                return;
            }
            // Gson returns null for an empty or "null" body; this turns that case into zero prefs,
            // which leads to the defaults below.
            if (downloadUserPrefs == null) {
                downloadUserPrefs = new UserPref[0];
            }

            List<UserPref> dlist = Arrays.asList(downloadUserPrefs);

            UserPrefRepository userPrefRepository = new UserPrefRepository();
            int insert_count = userPrefRepository.saveUploadedPrefs(dlist);
            // The two checks never both run: a positive count notifies the listener, zero stores
            // the defaults, and a negative count would do neither.
            if (insert_count > 0) {
                listener.onUserPrefsInserted();
            }
            if (insert_count == 0) {
                // Nothing downloaded: store the default prefs.
                userPrefRepository.seedDefaultPrefs();
            }

            Log.e("FM", "♥ Downloaded user prefs inserted (" + insert_count + ")");

            ((MainActivity) listener).onDownloadFinished(MainActivity.PREFS_DOWNLOADED);

            // Log analytics
            AnalyticsLogger.logEventWithBundle("download_attempted", AppUtils
                    .buildDownloadBundle("UserPrefs", insert_count));

        } else {
            /** Blank server response indicates server-side error. */
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading user prefs, indicates server-side error!");
            AnalyticsLogger.logEventWithBundle("download_error", AppUtils
                    .buildErrorBundle("Failed to download UserPrefs"));
        }
    }
}
