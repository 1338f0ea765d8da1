/*
 * Uploads symptom log entries off the main thread and, on a 'G' reply, calls markAllUploaded on a
 * new SymptomLogDao. The optional listener is then told whether that happened. Before posting,
 * doInBackground reads the first creation time in the post_data text and records in hasDefaultDate
 * whether it equals a fixed value. It then sends the first parameter map. onPostExecute runs on
 * the main thread with the reply and branches on its parsed code.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;
import app.database.SymptomLogDao;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class SymptomLogUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * Written in doInBackground and left false when the map has no post_data entry.
   */
  private boolean hasDefaultDate;
  private final LoadingListener listener;

  public SymptomLogUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Checks whether the first label creation time in the payload is the placeholder value
    String body = params.get("post_data");
    if (body != null) {
      // Only the first occurrence is found, since indexOf returns the earliest match.
      String findQuery = "symptom_label_created_on";
      // the 12-digit value starts two characters after the key
      int firstNumIndex = body.indexOf(findQuery) + findQuery.length() + 2;
      // The text must hold 12 more characters here, or substring throws
      // StringIndexOutOfBoundsException before any post is sent.
      String convertString = body.substring(firstNumIndex, firstNumIndex + 12);
      // A slice that is not all digits makes parseLong throw NumberFormatException, which this
      // method does not catch.
      long epochTime = Long.parseLong(convertString);
      hasDefaultDate = (epochTime == 946684800005L);
    }

    // Stays empty on IOException, so onPostExecute takes the blank-response branch.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert symptom log entries failed !!!");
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
        Log.e("FM", "☻ Unparseable response from server when inserting symptom logs!");
      }
      // A missing object yields a space, which is handled as an unknown code.
      char code = json != null ? json.code : ' ';
      if (code == 'G') {
        new SymptomLogDao().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates symptom log entries were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting symptom log entries!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting symptom log entries, indicates server-side error!");
    }
    // Reports true only when the 'G' branch ran.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
