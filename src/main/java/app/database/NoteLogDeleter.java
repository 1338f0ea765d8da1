package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Moves notes into the deleted_note table and pushes those deletions to the server, clearing each
 * queued row once the server confirms it.
 */
public class NoteLogDeleter {

	public NoteLogDeleter(MainActivity mainActivity) {
		databaseHelper = mainActivity.getDatabaseHelper();
		activity = mainActivity;
	}
	
	/**
	 * Called on a success response, or when the delete is undone, so unconfirmed rows stay queued
	 * for the next sync.
	 */
	public void removeDeletedNote(final int uid, final long noteLoggedOn) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Values are formatted into the SQL text, so uid and timestamp must stay numeric.
		String deleteFormat = "DELETE FROM %s WHERE %s = %s AND %s = %s";
		StringBuilder stmt = new StringBuilder();
		stmt.append(String.format(deleteFormat, "deleted_note",
				"uid", uid,
				"note_created_on_ms", noteLoggedOn));
		db.execSQL(stmt.toString());
		db.close();
	}
	
	/**
	 * Moves note log to "deleted_note" table.
	 * @param uid UID of note log
	 * @param createdOn Date-time in milliseconds when note was entered
	 */
	public void moveNoteToDeleted(final int uid, final long createdOn) {
		// The notes table keys on created_on, while the queue stores the same value as
		// note_created_on_ms.
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Delete the log from table
		String whereArgs = String.format(
				"%s = ? AND %s = ?",
				"uid", "created_on");
		db.delete("notes", whereArgs, new String[] {
				String.valueOf(uid), String.valueOf(createdOn) });
		
		// Add to table of deleted notes
		final ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("note_created_on_ms", createdOn);
		db.insert("deleted_note", null, values);
	}
	
	/**
	 * Pushes a log of notes deleted on client-side to the server
	 * so the server's record matches client's record. Each request runs in its own AsyncTask.
	 * @param delayMs Delay in milliseconds before each request is made
	 */
	public void syncDeletedNotes(final int delayMs) {
		final String COLLECT_NOTE_LOGS_QUERY = "SELECT %s, %s FROM %s";
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		final String queryString = String.format(COLLECT_NOTE_LOGS_QUERY, "note_created_on_ms", "uid", "deleted_note");
		final Cursor cursor = db.rawQuery(queryString, null);
		
		// Only the timestamp column is collected; the queued uid is not used.
		List<Long> noteLogsToDelete = new ArrayList<>();
		while (cursor.moveToNext()) {
			noteLogsToDelete.add(cursor.getLong(0));
		}
		cursor.close();
		// The cursor and database are closed before any task starts, so the tasks do not depend on
		// them.
		db.close();
		
		// Every request uses the current user's uid, so clearing a row only matches if it was
		// queued under that same uid.
		int uid = AppSettings.getUserId();
		// An empty queue sends nothing.
		for(Long createdOn : noteLogsToDelete) {
			Map<String, String> postDataMap = new HashMap<>();
			postDataMap.put("created_on", String.valueOf(createdOn));
			String postData = new Gson().toJson(postDataMap);

			Map<String, String> postParams = new HashMap<>();
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity.getApplicationContext());
			postParams.put("script_name",
					"delete_note_entry.php");
			
			postParams.put("user_email",
					prefs.getString("email", ""));
			postParams.put("user_password",
					prefs.getString("pwd", ""));
			postParams.put("post_data", postData);
			
			// Send note data, created_on field along for lookup in database
			new DeleteNoteTask(uid, createdOn, delayMs).execute(postParams);
		}
	}
	
	/**
	 * Sends one note deletion request and clears the queued row on code H.
	 */
	private class DeleteNoteTask extends AsyncTask<Map<String, String>, Void, String> {
		private final long loggedOn;
		private final int uid;
		private final int delay;
		
		/**
		 * @param uid UID of the note log
		 * @param loggedOn Date-time in milliseconds when note was created
		 * @param timeOut Delay in milliseconds before the http request is made
		 */
		public DeleteNoteTask(final int uid, final long loggedOn, final int timeOut) {
			this.loggedOn = loggedOn;
			this.uid = uid;
			this.delay = timeOut;
		}
		
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String response = "";
			
			final Map<String, String> postParams = params[0];
			try {
				// A non-positive delay sends at once.
				if(delay > 0) {
					Thread.sleep(delay);
				}
				// Checked after the sleep, so calling cancel() during the delay stops the send.
				if(!cancelled) {
					response = AppUtils.sendPostRequest(postParams);
				} else {
					Log.d("FM", "Delete note task cancelled");
				}
			} catch (IOException io) {
				Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return response;
		}
		
		 protected void onPostExecute(String result) {
			String msg = "";
			if (result.length() > 0) {
				Gson parser = new Gson();
				JsonResponses.DefaultJSON response;
				try {
					response = parser.fromJson(result, JsonResponses.DefaultJSON.class);
				} catch (JsonSyntaxException e) {
					response = null;
				}
				switch (response == null ? ' ' : response.code) {
				// Only H removes the queued row; other codes keep it.
				case 'H':
					// Delete entry from deleted tables
					removeDeletedNote(uid, loggedOn);
					Log.d("FM", "Note deleted");
					break;
				case 'I':
					msg = "Server response indicates note log was not updated!";
					break;
				default:
					msg = "\u263B Invalid response from server when updating note log!";
					break;
				}
			} else {
				// An empty result caused by cancel() is not logged as an error.
				if(!cancelled) {
					msg = "\u263B Blank response or Invalid JSON from server when updating note log, indicates server-side error!";
				}
			}
			if (msg.length() > 0)
				Log.e("FM", msg);
		 }
	}

	/**
	 * Only affects tasks that have not yet passed the check after their sleep; a request already
	 * sent still completes.
	 */
	public void cancel() {
		cancelled = true;
	}
	
	private boolean cancelled = false;
	private final DatabaseHelper databaseHelper;
	private final MainActivity activity;
}
