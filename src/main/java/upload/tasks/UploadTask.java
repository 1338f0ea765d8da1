package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;

/**
 * Fire-and-forget upload of rows kept nowhere locally (such as a review): posts the parameters and logs the
 * server's answer.
 */
public class UploadTask extends AsyncTask<Map<String, String>, Void, String> {

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to " + params.get("script_name") + " failed !!!");
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    if (response != null && response.length() > 0) {
      JsonResponses.DefaultJSON json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
      if (json.code == 'G') {
        Log.d("FM", "Upload accepted by the server");
      } else {
        Log.e("FM", "Server response indicates the upload was not inserted!");
      }
    } else {
      Log.e("FM", "☻ Blank response or Invalid JSON from server, indicates server-side error!");
    }
  }
}
