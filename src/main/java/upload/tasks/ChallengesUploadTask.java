/*
 * Uploads challenges on a background thread and records success locally. A 'G' reply calls
 * markAllUploaded on a new ChallengeAdapter, and the optional listener then hears whether that
 * happened. doInBackground sends only the first map passed to execute. onPostExecute runs on the
 * main thread with the reply text, which is empty after a network failure.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.ChallengeAdapter;
import app.database.LoadingListener;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class ChallengesUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * Optional; a null listener simply receives no result.
   */
  private final LoadingListener listener;

  public ChallengesUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Remains empty when the post throws IOException, steering onPostExecute to the blank-response
    // log.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert challenges failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    boolean isUpdated = false;
    if (response.length() > 0) {
      JsonResponses.DefaultJSON json;
      try {
        json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
      } catch (JsonSyntaxException e) {
        json = null;
      }
      // Code 0 from a missing object matches neither known code and is logged as invalid.
      char code = json != null ? json.code : 0;
      if (code == 'G') {
        new ChallengeAdapter().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates challenges were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting challenges!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting challenges, indicates server-side error!");
    }
    // Reports false for every outcome except 'G'.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
