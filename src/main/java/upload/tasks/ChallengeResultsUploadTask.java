/*
 * Uploads challenge results in the background and, on a 'G' reply, calls markAllUploaded on a new
 * ChallengeResultStore. It then tells the optional listener whether that happened. doInBackground
 * runs the request with the first parameter map and hands the reply text to onPostExecute. That
 * method runs on the main thread, parses the text as DefaultJSON and branches on its code.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.ChallengeResultStore;
import app.database.LoadingListener;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ChallengeResultsUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  private final int requestCode;
  /**
   * Null is allowed; the final callback is then skipped.
   */
  private final LoadingListener listener;

  public ChallengeResultsUploadTask(int requestCode, LoadingListener listener) {
    this.requestCode = requestCode;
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
      Log.e("FM", " !!! HTTP POST to insert challenge results failed !!!");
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
      // A parse error or null result gives code 0, which falls through to the last branch like any
      // unknown code.
      char code = json != null ? json.code : 0;
      if (code == 'G') {
        new ChallengeResultStore().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates challenge results were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting challenge results!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting challenge results, indicates server-side error!");
    }
    // isUpdated is true only when markAllUploaded ran, so every failure path reports false.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
