/*
 * Uploads symptoms in the background and, when the server replies 'G', calls
 * markAllSymptomsUploaded on a SymptomAdapter built with -1. It then reports to the optional
 * listener. doInBackground sends the first parameter map and returns the reply text, which is
 * empty after IOException. onPostExecute runs on the main thread, turns a parse exception into a
 * null object and branches on the code.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;
import app.database.SymptomAdapter;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class SymptomsUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * May be null; the callback is then skipped.
   */
  private final LoadingListener listener;

  public SymptomsUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Empty text lets onPostExecute tell a failed post from a reply.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert symptoms failed !!!");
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
      } catch (JsonParseException e) {
        json = null;
      }
      // Code 0 from a missing object falls through to the invalid-response log.
      char code = json != null ? json.code : 0;
      if (code == 'G') {
        new SymptomAdapter(-1).markAllSymptomsUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates symptoms were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting symptoms!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting symptoms, indicates server-side error!");
    }
    // Passes false unless symptoms were marked.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
