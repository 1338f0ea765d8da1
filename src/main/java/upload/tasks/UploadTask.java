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
 * Posts one upload and reads the server's answer: on code 'G' it runs onInserted (which marks the sent rows
 * uploaded); any other answer leaves the rows pending for the next upload. The listener, if any, is told
 * whether the rows went up.
 */
public class UploadTask extends AsyncTask<Map<String, String>, Void, String> {
  private final LoadingListener listener;
  private final Runnable onInserted;

  /** An upload of rows kept nowhere locally (such as a review): the answer is only logged. */
  public UploadTask() {
    this(null, null);
  }

  public UploadTask(LoadingListener listener, Runnable onInserted) {
    this.listener = listener;
    this.onInserted = onInserted;
  }

  @Override
  protected String doInBackground(Map<String, String>... maps) {
    // Only the first map is posted.
    Map<String, String> params = maps[0];
    // Stays empty when the POST fails, which onPostExecute treats as a blank response.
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
    boolean inserted = false;
    if (response != null && response.length() > 0) {
      JsonResponses.DefaultJSON json = null;
      try {
        json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
      } catch (JsonParseException e) {
        Log.e("FM", "☻ Unparseable response from server when uploading!");
      }
      // json stays null when parsing failed, which counts as not inserted.
      if (json != null && json.code == 'G') {
        // onPostExecute runs on the main thread, so onInserted runs there too.
        if (onInserted != null) onInserted.run();
        inserted = true;
      } else {
        Log.e("FM", "Server response indicates the upload was not inserted!");
      }
    } else {
      Log.e("FM", "☻ Blank response or Invalid JSON from server, indicates server-side error!");
    }
    if (listener != null) {
      // Gets true only after code 'G', and false for every other outcome.
      listener.setLoading(inserted);
    }
  }
}
