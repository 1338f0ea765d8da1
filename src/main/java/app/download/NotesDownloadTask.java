/*
 * Fetches the user's notes with one background POST and stores them. doInBackground sends the
 * first parameter map through AppUtils.sendPostRequest. On the UI thread, onPostExecute parses the
 * reply as a Note array, saves it through NoteStore, tells MainActivity that notes have finished
 * and logs analytics. The listener must be a MainActivity, because it is cast to one after saving.
 */
package app.download;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.pressdemo.DataTypes.Note;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.AppUtils;

import app.charts.AnalyticsLogger;
import app.database.NoteStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class NotesDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    private final NotesDownloadListener listener;

    public interface NotesDownloadListener {
        void onNotesInserted();
    }

    public NotesDownloadTask(NotesDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        Map<String, String> params_map = params[0];
        // A failed POST returns this empty result, which onPostExecute treats as a server error.
        String result = "";

        try {
            result = AppUtils.sendPostRequest(params_map);
        } catch (IOException ex) {
            Log.e("FM", " !!! HTTP POST to download notes data failed !!!");
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null listener also takes the error branch, even when the reply is valid.
        if (result.length() > 0 && listener != null) {
            // Server response is good.

            Gson json = new Gson();
            Note[] download_notes;
            try {
                // Parse errors and a null parse result share the error path below; Gson returns
                // null for an empty or "null" body.
                download_notes = json.fromJson(result, Note[].class);
            } catch (JsonParseException ex) {
                download_notes = null;
            }
            if (download_notes == null) {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading notes, indicates server-side error!");
                AnalyticsLogger.logEventWithBundle("download_error", AppUtils
                        .buildErrorBundle("Failed to download Notes"));
                return;
            }

            List<Note> dlist = Arrays.asList(download_notes);

            int insert_count = new NoteStore().saveUploadedNotes(dlist);
            // The listener is told only about real inserts, while MainActivity is told the
            // download finished after any successful parse.
            if (insert_count > 0) {
                listener.onNotesInserted();
            }

            Log.e("FM", "♥ Downloaded notes inserted (" + insert_count + ")");

            ((MainActivity) listener).onDownloadFinished(MainActivity.NOTES_DOWNLOADED);

            // Log analytics
            AnalyticsLogger.logEventWithBundle("download_attempted", AppUtils
                    .buildDownloadBundle("Notes", insert_count));

        } else {
            /** Blank server response indicates server-side error. */
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading notes, indicates server-side error!");
            AnalyticsLogger.logEventWithBundle("download_error", AppUtils
                    .buildErrorBundle("Failed to download Notes"));
        }
    }
}
