/*
 * Uploads medication entries in the background, and on a 'G' reply calls markAllAsUploaded on a
 * new MedicationRepository. Afterwards the optional listener learns whether that happened.
 * doInBackground sends the first parameter map through AppUtils.sendPostRequest and passes the
 * reply text on. onPostExecute runs on the main thread and maps an empty reply, an unparseable
 * body and an unknown code to separate log messages.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;
import app.database.MedicationRepository;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class MedsUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * Optional; when null the result is not reported.
   */
  private final LoadingListener listener;

  public MedsUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Empty after an IOException, which onPostExecute reads as a blank response.
    String response = "";
    try {
      response = AppUtils.sendPostRequest(params);
    } catch (IOException ignored) {
      Log.e("FM", " !!! HTTP POST to insert Notes failed !!!");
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
        Log.e("FM", "☻ Unparseable response from server when inserting Meds!");
      }
      // A missing object yields a space, so it falls to the invalid-response branch.
      char code = json != null ? json.code : ' ';
      if (code == 'G') {
        new MedicationRepository().markAllAsUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates Meds were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting Meds!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting Meds, indicates server-side error!");
    }
    // Reports false unless the reply code was 'G'.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
