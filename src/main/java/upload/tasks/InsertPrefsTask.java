package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;
import app.database.UserPrefRepository;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;

/**
 * Posts the pending user prefs and, on code 'G', marks the local prefs uploaded; other answers leave them
 * pending for the next sync.
 */
public class InsertPrefsTask extends AsyncTask<Map<String, String>, Void, String> {
  private final LoadingListener listener;

  public InsertPrefsTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    String response = "";
    try {
      response = AppUtils.sendPostRequest(maps[0]);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert user prefs failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    boolean isUpdated = false;
    if (response != null && response.length() > 0) {
      JsonResponses.DefaultJSON json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
      if (json.code == 'G') {
        new UserPrefRepository().markAllUploaded();
        isUpdated = true;
      } else if (json.code == 'F') {
        Log.e("FM", "Server response indicates user prefs were not inserted!");
      } else {
        Log.e("FM", "☻ Invalid response from server when inserting user prefs!");
      }
    } else {
      Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting user prefs, indicates server-side error!");
    }
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
