/*
 * Uploads stress scores in the background and, on a 'G' reply, calls markAllUploaded on a new
 * PoopRepository. The optional listener then hears whether that ran. doInBackground posts the
 * first map given to execute and returns the reply text, which is empty after IOException.
 * onPostExecute runs on the main thread, parses that text as DefaultJSON and picks a branch by its
 * code.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;
import app.database.PoopRepository;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class StressScoresUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * Null is allowed and skips the final callback.
   */
  private final LoadingListener listener;

  public StressScoresUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Empty text here signals a failed post to onPostExecute.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert StressScores failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    boolean isUpdated = false;
    if (response.length() > 0) {
      JsonResponses.DefaultJSON json = null;
      try {
        json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
      } catch (JsonParseException e) {
        Log.e("FM", "☻ Unparseable response from server when inserting stress scores!");
      }
      // The space fallback lands unparseable replies in the invalid-response branch.
      char code = json != null ? json.code : ' ';
      if (code == 'G') {
        new PoopRepository().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates StressScores were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting StressScores!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting StressScores, indicates server-side error!");
    }
    // True only after the marking call in the 'G' branch.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
