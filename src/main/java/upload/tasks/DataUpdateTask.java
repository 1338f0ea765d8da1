/*
 * Posts an update for the data set named by dataName and logs how the server answered. Unlike the
 * insert tasks here, it uses the reply codes described on the class and marks no local rows.
 * doInBackground sends the first map given to execute. onPostExecute runs on the main thread,
 * parses the reply and sets isUpdated only for 'H'.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Posts updated data to the server; response code 'H' means the data was updated, 'I' that it was not.
 */
public class DataUpdateTask extends AsyncTask<Map<String, String>, Void, String> {
  private LoadingListener listener;
  /**
   * Used only to build log text; for example "profile" gives "Data of profile updated".
   */
  private String dataName;

  public DataUpdateTask(String dataName) {
    this.dataName = dataName;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Empty after an IOException, so onPostExecute logs a blank response.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to update "+dataName+" data failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    boolean isUpdated = false;
    if (response.length() > 0) {
      // Starts at 0, so when parsing throws before the assignment, the reply lands in the
      // invalid-response branch.
      char code = 0;
      try {
        JsonResponses.DefaultJSON json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
        code = json.code;
      } catch (JsonParseException e) {
        Log.e("FM", "☻ Invalid JSON from server when updating "+dataName+" data!", e);
      }
      // Only 'H' sets isUpdated; 'I' and any other code leave it false.
      if (code == 'H') {
        Log.d("FM", "Data of " + dataName + " updated");
        isUpdated = true;
      }
      else if (code == 'I') {
        Log.e("FM", "Server response indicates " + dataName + " data was not updated!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when updating "+dataName+" data!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when updating "+dataName+" data, indicates server-side error!");
    }
    // The callback runs only when a listener is set and receives the flag computed above.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
