/*
 * Keeps note edits made on the device and pushes them to the server, one HTTP request per pending
 * edit. queueNoteUpdate rewrites the local notes row and appends a copy of the change to the
 * updated_note table, which serves as an outbox; uploadPendingNotes reads every outbox row and
 * starts an upload task for each. A row leaves the outbox only when its task gets response code H,
 * so failed or rejected uploads are sent again on the next call to uploadPendingNotes.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.Note;
import com.prirovo.pressdemo.DataTypes.UpdateNote;
import com.prirovo.pressdemo.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.prirovo.pressdemo.AppUtils;

/**
 * Class for queueing and uploading notes.
 */
public class NoteUpdater {

    /**
     * Taken from the activity so these writes go through the same helper as the rest of the app.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Kept for the application context used to read the stored login on each upload pass.
     */
    private final MainActivity mainActivity;

    public NoteUpdater(final MainActivity activity) {
        this.dbHelper = activity.getDatabaseHelper();
        mainActivity = activity;
    }

    /**
     * Deletes the outbox row for one edit, matched on uid and the note's logged time; both are
     * numbers, so they are formatted straight into the SQL text, and the database is closed
     * afterwards.
     */
    private void deletePendingNote(final int uid, final long logged_ms) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s WHERE %s = %s AND %s = %s",
                "updated_note",
                "uid", uid,
                "note_logged_ms_key", logged_ms));
        db.close();
    }

    /**
     * The local notes row is found by uid plus created_on equal to loggedMs and gets the new
     * pertains_to and text with uploaded set to 1; if no row matches, the update changes nothing
     * but the outbox row is still inserted.
     */
    public void queueNoteUpdate(final int uid, final long loggedMs, final Note note) {
        final ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("created_on", loggedMs);
        cv.put("pertains_to", note.pertains_to);
        cv.put("text", note.text);
        cv.put("uploaded", 1);
        String whereClause = String.format("%s = ? AND %s = ?",
                "uid",
                "created_on");
        String[] whereArgs = new String[]{String.valueOf(uid), String.valueOf(loggedMs)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("notes", cv, whereClause, whereArgs);

        final ContentValues update_cv = new ContentValues();
        update_cv.put("uid", uid);
        update_cv.put("note_logged_ms_key", loggedMs);
        update_cv.put("note_pertains_to_ms", note.pertains_to);
        update_cv.put("updated_text", note.text);
        // Each call adds a new outbox row, so editing the same note twice before an upload queues
        // two rows, each uploaded separately unless the table's schema rejects duplicates.
        db.insert("updated_note", null, update_cv);
    }

    public void uploadPendingNotes() {
        //attempt to upload notes that were edited offline
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor active_cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s",
                "uid",
                "note_logged_ms_key",
                "note_pertains_to_ms",
                "updated_text",
                "updated_note"), null);

        // Column indexes 0 to 3 follow the SELECT list above.
        while (active_cursor.moveToNext()) {
            final int uid = active_cursor.getInt(0);
            final long logged_ms = active_cursor.getLong(1);
            final long pertains_to_ms = active_cursor.getLong(2);
            final String text = active_cursor.getString(3);

            // String.valueOf turns a null text column into the string "null".
            UpdateNote updateNote = new UpdateNote(String.valueOf(logged_ms), String.valueOf(pertains_to_ms), String.valueOf(text));
            List<UpdateNote> notes = new ArrayList<>();
            notes.add(updateNote);
            // Each request carries a one-element JSON array, so one edit goes out per request.
            String json = new Gson().toJson(notes);
            Map<String, String> params = new HashMap<>();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
            params.put("script_name", "update_notes.php");
            params.put("user_email", sharedPreferences.getString("email", ""));
            params.put("user_password", sharedPreferences.getString("pwd", ""));
            params.put("post_data", json);

            // The task keeps uid and logged time so it can delete the matching outbox row once the
            // server confirms.
            new NoteUpdater.NoteUploadTask(uid, logged_ms).execute(params);
        }
    }

    /**
     * Inner class so onPostExecute can call the outer deletePendingNote on the UI thread.
     */
    private class NoteUploadTask extends AsyncTask<Map<String, String>, Void, String> {
        private final long logged_ms;
        private final int uid;

        public NoteUploadTask(final int uid, final long logged_ms) {
            super();
            this.logged_ms = logged_ms;
            this.uid = uid;
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            Map<String, String> postParams = maps[0];
            String server_response;
            try {
                server_response = AppUtils.sendPostRequest(postParams);
            } catch (IOException e) {
                // A failed POST becomes an empty string, handled as a blank response below.
                server_response = "";
                Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
            }
            return server_response;
        }

        @Override
        protected void onPostExecute(final String result) {
            String server_response = result;
            if (server_response.length() > 0) {
                final Gson parser = new Gson();
                JsonResponses.DefaultJSON response = null;
                try {
                    // Malformed JSON throws JsonParseException, and whitespace-only text parses to
                    // null; both end in the null branch.
                    response = parser.fromJson(server_response, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    response = null;
                }
                if (response == null) {
                    Log.e("FM", "☻ Blank response or Invalid JSON from server when updating note, indicates server-side error!");
                } else if (response.code == 'H') {
                    deletePendingNote(uid, logged_ms);
                    Log.d("FM", "Note updated");
                } else if (response.code == 'I') {
                    Log.e("FM", "Server response indicates note was not updated!");
                } else {
                    Log.e("FM", "☻ Invalid response from server when updating note!");
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating note, indicates server-side error!");
            }
        }

    }
}
