/*
 * Uploads feature values in the background and, when the server replies 'G', calls markAllUploaded
 * on a new FeatureValueRepository. The optional listener is then told whether that happened.
 * doInBackground posts the first parameter map and returns the reply text, empty on IOException.
 * onPostExecute runs on the main thread and reads the code straight from the parsed object instead
 * of keeping it.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.FeatureValueRepository;
import app.database.LoadingListener;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class FeatureValuesUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * Null is accepted and means no completion callback.
   */
  private final LoadingListener listener;

  public FeatureValuesUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Left empty when the post fails, which onPostExecute treats as a blank response.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert feature values failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    boolean isUpdated = false;
    if (response.length() > 0) {
      // 0 matches no known code and stays in place when parsing throws.
      char code = 0;
      try {
        code = new Gson().fromJson(response, JsonResponses.DefaultJSON.class).code;
      } catch (JsonParseException ignored) {
        // Unparseable body leaves code unset and is reported as an invalid response below.
      }
      if (code == 'G') {
        // Reached only on 'G', the sole path that sets isUpdated.
        new FeatureValueRepository().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates feature values were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting feature values!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting feature values, indicates server-side error!");
    }
    // Passes false after a failed post, an 'F' reply or an unreadable body.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
