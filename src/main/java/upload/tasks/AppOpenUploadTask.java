/*
 * Posts an app-open record to the server in the background and only logs how the server answered.
 * It keeps no fields, marks nothing locally and notifies no listener. doInBackground sends the
 * first map given to execute and returns the reply text, which is empty if the post threw, for
 * onPostExecute to classify on the main thread.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class AppOpenUploadTask extends AsyncTask<Map<String, String>, Void, String> {

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Empty text here marks a failed post for onPostExecute.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert AppOpen failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    if (response.length() > 0) {
      JsonResponses.DefaultJSON json;
      try {
        json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
      } catch (JsonParseException e) {
        json = null;
      }
      // A parse exception or a null result from Gson exits here with the same message as an empty
      // reply, so the code check below reads a parsed object.
      if (json == null) {
        Log.e("FM",
                "☻ Blank response or Invalid JSON from server when inserting AppOpen, indicates server-side error!");
        return;
      }
      // 'G' and 'F' are the only codes given their own message; anything else is logged as
      // invalid.
      char code = json.code;
      if (code == 'G') {
        Log.e("FM", "Successfully uploaded AppOpen!");
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates AppOpen were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting AppOpen!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting AppOpen, indicates server-side error!");
    }
  }
}
