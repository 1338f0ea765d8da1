/*
 * Uploads problem food entries off the main thread and, on a 'G' reply, calls
 * markProblemFoodsUploaded on a FoodSearchAdapter built with false. The optional listener is then
 * told whether that happened. doInBackground posts the first map passed to execute. onPostExecute
 * runs on the main thread, parses the reply as DefaultJSON and gives empty, 'F' and unknown
 * replies their own log messages.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.FoodSearchAdapter;
import app.database.LoadingListener;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ProblemFoodUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * May be null, in which case no result is reported.
   */
  private final LoadingListener listener;

  public ProblemFoodUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Stays empty if the post throws IOException, sending onPostExecute to the blank-response
    // branch.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert problem food entries failed !!!");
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
        Log.e("FM", "☻ Unparseable response from server when inserting problem foods!");
      }
      // A space replaces the code when parsing failed, so the last branch handles it.
      char code = json != null ? json.code : ' ';
      if (code == 'G') {
        new FoodSearchAdapter(false).markProblemFoodsUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates problem food entries were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting problem food entries!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting problem food entries, indicates server-side error!");
    }
    // Passes true only when the marking call ran.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
