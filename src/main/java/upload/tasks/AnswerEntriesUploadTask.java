/*
 * Sends one batch of answer entries to the server off the main thread, and marks the answers
 * uploaded through AnswerTable when the reply parses to code 'G'. doInBackground posts the first
 * parameter map with AppUtils.sendPostRequest and returns the reply text. onPostExecute then runs
 * on the main thread, classifies that text and tells the optional LoadingListener whether the
 * marking happened.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.AnswerTable;
import app.database.LoadingListener;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class AnswerEntriesUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * May be null, in which case onPostExecute skips the callback.
   */
  private final LoadingListener listener;

  public AnswerEntriesUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Stays empty when the post throws IOException, so onPostExecute takes its blank-response
    // branch.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert answers entries failed !!!");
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
        Log.e("FM", "☻ Unparseable response from server when inserting answer entries!");
      }
      // A parse failure or null result leaves json null and code 0. That matches neither 'G' nor
      // 'F' and ends in the invalid-response log.
      char code = json != null ? json.code : 0;
      if (code == 'G') {
        new AnswerTable().markAnswersUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates answer entries were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting answer entries!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting answer entries, indicates server-side error!");
    }
    // Passes true only after a 'G' reply; a network failure, an 'F' reply or bad JSON all pass
    // false.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
