/*
 * Reads and writes rows of the notes table through a DatabaseHelper and sends notes that are not
 * yet uploaded to the server. Each row holds uid, created_on, pertains_to, text and an uploaded
 * flag of 0 or 1; insertNote writes 0 and saveUploadedNotes writes 1. The date-range methods both
 * start from queryNotesByDate, which returns notes keyed and ordered by pertains_to, and then walk
 * day by day from fromDay to toDay. uploadNotesAndNotify collects the uploaded = 0 rows, converts
 * them to JSON and starts a NotesUploadTask with the parameters it builds.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Note;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import upload.tasks.NotesUploadTask;

import com.google.gson.Gson;

public class NoteStore {

    /**
     * Taken from AppSettings when the instance is created.
     */
    private final DatabaseHelper dbHelper = AppSettings.getDatabaseHelper();

    // retrieve all of the notes from the table which have not yet been uploaded
    private List<Note> getUnuploadedNotes() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "created_on", "pertains_to", "text", "notes", "uploaded"), null);

        List<Note> notes = new ArrayList<>();

        while (cursor.moveToNext()){
            // The column order in the SELECT fixes the cursor indexes: 0 uid, 1 created_on, 2
            // pertains_to, 3 text, matching the Note constructor's argument order.
            Note note = new Note(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getString(3));
            notes.add(note);
        }

        cursor.close();

        return notes;
    }

    // empty the notes table
    public void deleteAllNotes() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("notes", "", new String[0]);

        db.close();
    }

    public List<Note> getNotesForUser(int uid){

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Selects every note for this uid, with no ORDER BY.
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s",
                "uid", "created_on", "pertains_to", "text", "notes", "uid", uid), null);

        List<Note> notes = new ArrayList<>();

        while (cursor.moveToNext()){
            Note note = new Note(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getString(3));
            notes.add(note);
        }

        cursor.close();

        return notes;
    }

    /**
     * Notes are keyed by pertains_to. Two notes with the same pertains_to collapse into one entry
     * holding the later row, at the earlier row's position in the map. ORDER BY pertains_to makes
     * iteration ascending, which the day walks below rely on.
     */
    public LinkedHashMap<Long, Note> queryNotesByDate(int uid, long fromDay, long toDay) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s " +
                        "WHERE %s = %s AND %s >= %s AND %s <= %s " +
                        "ORDER BY %s",
                "uid", "created_on", "pertains_to", "text", "notes",
                "uid", uid, "pertains_to", fromDay,
                "pertains_to", toDay, "pertains_to"), null);

        LinkedHashMap<Long, Note> notes = new LinkedHashMap<>();

        while (cursor.moveToNext()){
            Note note = new Note(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getString(3));
            notes.put(cursor.getLong(2),note);
        }

        cursor.close();

        return notes;
    }

    /**
     * Example: with toDay two days after fromDay D, the loop runs for D, D+1 and D+2, giving three
     * Date keys, each with a possibly empty list. A note whose pertains_to falls in [D+1, D+2)
     * lands in the second list. If fromDay is after toDay, the map is empty.
     */
    public LinkedHashMap<Date, List<Note>> groupNotesByDay(int uid, long fromDay, long toDay) {

        LinkedHashMap<Long, Note> notes = queryNotesByDate(uid, fromDay, toDay);

        LinkedHashMap<Date, List<Note>> groupedNotes = new LinkedHashMap<>();

        long day;

        List<Long> keys = new ArrayList<>(notes.keySet());
        List<Note> values = new ArrayList<>(notes.values());

        day = fromDay;
        // Each bucket covers from day up to, but not including, nextDay, which AppUtils.addDays
        // sets one day later.
        long nextDay = AppUtils.addDays(day, 1);

        int keyIndex = 0;

        while (day <= toDay){

            List<Note> dayNotes = new ArrayList<>();

            // keyIndex only moves forward, so each note is taken once and the sorted keys are
            // consumed in a single pass across all days.
            while (keyIndex < keys.size() && keys.get(keyIndex) < nextDay)
                dayNotes.add(values.get(keyIndex++));

            groupedNotes.put(new Date(day), dayNotes);

            day = nextDay;
            nextDay = AppUtils.addDays(nextDay, 1);
        }

        return groupedNotes;
    }

    // flat returns a list of all notes in a date range in chronological order
    public List<Note> flattenNotesInRange(int uid, long fromDay, long toDay){

        // The query already limits pertains_to to fromDay through toDay, and the walk consumes
        // keys in order, so the result holds every queried note in ascending pertains_to order.
        LinkedHashMap<Long, Note> notes = queryNotesByDate(uid, fromDay, toDay);

        long day;

        List<Long> keys = new ArrayList<>(notes.keySet());
        List<Note> values = new ArrayList<>(notes.values());

        List<Note> flatNotes = new ArrayList<>();

        // uses the facts that the database query guarantees chronological order

        day = fromDay;
        long nextDay = AppUtils.addDays(day, 1);

        int keyIndex = 0;

        while (day <= toDay){

            while (keyIndex < keys.size() && keys.get(keyIndex) < nextDay)
                flatNotes.add(values.get(keyIndex++));

            day = nextDay;
            nextDay = AppUtils.addDays(nextDay, 1);
        }

        return flatNotes;
    }

    public long insertNote(int uid, long created_on, long pertains_to, String text) {

        ContentValues row = new ContentValues();

        row.put("uid", uid);
        row.put("created_on", created_on);
        row.put("pertains_to", pertains_to);
        row.put("text", text);
        row.put("uploaded", 0);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLite returns the new row id, or -1 if the insert fails.
        long id = db.insert("notes", null, row);
        db.close();

        return id;
    }

    // insert the notes into the notes table, marked as uploaded
    public int saveUploadedNotes(List<Note> notes){

        // Rows go in with uploaded set to 1, so getUnuploadedNotes and uploadNotes skip them.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // One transaction covers the whole list; calling setTransactionSuccessful before
        // endTransaction commits all the inserts together.
        db.beginTransaction();

        ContentValues row;

        int num_saved = 0;

        for (Note note : notes){

            row = new ContentValues();

            row.put("uid", note.uid);
            row.put("created_on", note.created_on);
            row.put("pertains_to", note.pertains_to);
            row.put("text", note.text);
            row.put("uploaded", 1);

            db.insert("notes", null, row);

            // Counts every note passed in, so the result equals notes.size(), and an empty list
            // gives 0.
            num_saved++;
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();

        return num_saved;
    }
    
    /**
     * Sets uploaded to 1 on every row in the table, for all users.
     */
    public void markAllUploaded(){

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("uploaded", 1);

        db.update("notes", values, null, null);
    }

    public NoteStore() {}

    /**
     * Creates a store and immediately inserts one unuploaded note with the given values.
     */
    public NoteStore(int uid, long created_on, long pertains_to, String text){

        insertNote(uid, created_on, pertains_to, text);
    }

    /**
     * Same as uploadNotesAndNotify with no listener.
     */
    public void uploadNotes(){ uploadNotesAndNotify(null); }

    public void uploadNotesAndNotify(LoadingListener loadingListener) {

        List<Note> notes = getUnuploadedNotes();

        // When nothing is pending, no task starts, and a listener, if given, receives
        // setLoading(true).
        if (notes.size() == 0) {
            if (loadingListener != null)
                loadingListener.setLoading(true);
            return;
        }

        String post_data = new Gson().toJson(notes);

        Map<String, String> params = new LinkedHashMap<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        params.put("script_name", "insert_notes.php");
        // The credentials come from default shared preferences under email and pwd and fall back
        // to empty strings. The LinkedHashMap keeps the parameters in the order they are put.
        params.put("user_email", preferences.getString("email", ""));
        params.put("user_password", preferences.getString("pwd", ""));
        params.put("post_data", post_data);

        // The rows are still marked uploaded = 0 at this point; this method never calls
        // markAllUploaded.
        new NotesUploadTask(loadingListener).execute(params);
    }
}
