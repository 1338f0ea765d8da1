/*
 * Posts period log entries in the background and, on a 'G' reply, calls markAllPeriodsUploaded on
 * a new PeriodLogDao. It has no listener, so other outcomes are only logged. doInBackground sends
 * the first parameter map and returns the reply text, which is empty after IOException.
 * onPostExecute runs on the main thread and branches on the parsed code.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.PeriodLogDao;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class PeriodLogUploadTask extends AsyncTask<Map<String, String>, Void, String> {

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Empty text tells onPostExecute that the post failed.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert period log entries failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    if (response.length() > 0) {
      JsonResponses.DefaultJSON json = null;
      try {
        json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
      } catch (JsonParseException e) {
        Log.e("FM", "☻ Unparseable response from server when inserting period logs!");
      }
      // A parse failure leaves json null and code a space, which is logged as an invalid response.
      char code = json != null ? json.code : ' ';
      if (code == 'G') {
        // The only local effect of this task, reached solely on 'G'.
        new PeriodLogDao().markAllPeriodsUploaded();
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates period log entries were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting period log entries!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting period log entries, indicates server-side error!");
    }
  }
}
