/*
 * Uploads test entries off the main thread and, on a 'G' reply, calls markAllUploaded on a new
 * BreathLogRepo before telling the optional listener whether that happened. doInBackground posts
 * the first map passed to execute. onPostExecute runs on the main thread with the reply text,
 * parses it as DefaultJSON and logs empty, 'F' and unknown replies separately.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.BreathLogRepo;
import app.database.LoadingListener;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class TestsUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * Optional; a null listener receives no result.
   */
  private final LoadingListener listener;

  public TestsUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Left empty if the post throws IOException, which onPostExecute treats as a blank response.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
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
        Log.e("FM", "☻ Unparseable response from server when inserting tests!");
      }
      // A null object gives code 0, matching neither 'G' nor 'F'.
      char code = json == null ? 0 : json.code;
      if (code == 'G') {
        new BreathLogRepo().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates tests were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting tests!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting tests, indicates server-side error!");
    }
    // isUpdated is true only after the 'G' branch.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
