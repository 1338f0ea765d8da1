/*
 * Uploads notes in the background and, when the server answers 'G', calls markAllUploaded on a new
 * NoteStore. It then tells the optional listener whether that happened. doInBackground posts the
 * first map given to execute. onPostExecute runs on the main thread with the reply text, parses it
 * as DefaultJSON and branches on its code.
 */
package upload.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.database.LoadingListener;
import app.database.NoteStore;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class NotesUploadTask extends AsyncTask<Map<String, String>, Void, String> {
  /**
   * Null is allowed and just skips the callback.
   */
  private final LoadingListener listener;

  public NotesUploadTask(LoadingListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    Map<String, String> params = maps[0];

    // Remains empty when the post throws IOException, steering onPostExecute to its blank-response
    // log.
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
        Log.e("FM", "☻ Unparseable response from server when inserting Notes!");
      }
      // A space stands in for a missing object and matches neither known code.
      char code = json != null ? json.code : ' ';
      if (code == 'G') {
        // Nothing is marked on any other outcome.
        new NoteStore().markAllUploaded();
        isUpdated = true;
      }
      else if (code == 'F') {
        Log.e("FM", "Server response indicates Notes were not inserted!");
      }
      else {
        Log.e("FM", "☻ Invalid response from server when inserting Notes!");
      }
    } else {
      Log.e("FM",
              "☻ Blank response or Invalid JSON from server when inserting Notes, indicates server-side error!");
    }
    // isUpdated is true only after the 'G' branch.
    if (listener != null) {
      listener.setLoading(isUpdated);
    }
  }
}
