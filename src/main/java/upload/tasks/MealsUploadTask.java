/*
 * Uploads meals off the main thread and, on a 'G' reply, calls markAllUploaded on a new MealDao
 * before reporting the outcome to the optional listener. doInBackground posts the first map passed
 * to execute and returns the reply text. onPostExecute runs on the main thread, parses that text
 * as DefaultJSON and branches on its single-character code.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;
import app.database.MealDao;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class MealsUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * May be null; the callback is then skipped.
   */
  private final LoadingListener listener;

  public MealsUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Stays empty if the post throws IOException, so onPostExecute takes its blank-response
    // branch.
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
        Log.e("FM", "☻ Unparseable response from server when inserting meals!");
      }
      // The fallback is a space rather than 0; either way it matches neither 'G' nor 'F' and is
      // logged as invalid.
      char code = json != null ? json.code : ' ';
      if (code == 'G') {
        new MealDao().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates meals were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting meals!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting meals, indicates server-side error!");
    }
    // True only when markAllUploaded ran.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
