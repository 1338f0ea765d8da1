package app.fragments;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import app.database.LoadingListener;
import app.database.ReminderAdapter;

/**
 * Posts the pending reminders and, on code 'G', marks the local reminders uploaded; other answers leave them
 * pending for the next upload.
 */
public class ReminderUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    private final LoadingListener listener;

    public ReminderUploadTask() {
        this(null);
    }

    public ReminderUploadTask(LoadingListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        String response = "";
        try {
            response = AppUtils.sendPostRequest(maps[0]);
        } catch (IOException ignored) {
            Log.e("FM", " !!! HTTP POST to insert Reminders failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        boolean isUpdated = false;
        if (response != null && response.length() > 0) {
            JsonResponses.DefaultJSON json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
            if (json.code == 'G') {
                new ReminderAdapter(CustomApplication.getAppContext(), AppSettings.getUserId()).markAllUploaded();
                isUpdated = true;
            } else if (json.code == 'F') {
                Log.e("FM", "Server response indicates Reminders were not inserted!");
            } else {
                Log.e("FM", "☻ Invalid response from server when inserting Reminders!");
            }
        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting Reminders, indicates server-side error!");
        }
        if (listener != null) {
            listener.setLoading(isUpdated);
        }
    }
}
