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
import com.google.gson.JsonParseException;

/**
 * Moves symptom logs into deleted_symptom_log and syncs those deletions to the server, clearing
 * each queued row after the server confirms it.
 */
public class SymptomLogDeleter {
	
	public SymptomLogDeleter(MainActivity mainActivity) {
		databaseHelper = mainActivity.getDatabaseHelper();
		activity = mainActivity;
	}
	
	/**
	 * Runs on success, or when the delete is undone, so unconfirmed deletions stay queued.
	 */
	public void removeDeletedSymptom(final int uid, final long loggedOn) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// uid and timestamp are inlined into the SQL, so both must stay numeric.
		String deleteFormat = "DELETE FROM %s WHERE %s = %s AND %s = %s";
		StringBuilder stmt = new StringBuilder();
		stmt.append(String.format(deleteFormat, "deleted_symptom_log",
				"uid", uid,
				"sy_logged_ms", loggedOn));
		db.execSQL(stmt.toString());
		db.close();
	}
	
	/**
	 * Moves symptom log to "deleted_symptom_log" table.
	 * @param uid UID of the log
	 * @param loggedOn Date-time symptom was entered 
	 */
	public void moveSymptomToDeleted(final int uid, final long loggedOn) {
		// Both the live table and the queue key on uid plus sy_logged_ms.
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Delete the log from table
		String whereArgs = String.format(
				"%s = ? AND %s = ?",
				"uid", "sy_logged_ms");
		db.delete("symptom_log", whereArgs, new String[] {
				String.valueOf(uid), String.valueOf(loggedOn) });

		// Add to table of deleted symptom logs
		final ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("sy_logged_ms", loggedOn);
		db.insert("deleted_symptom_log", null, values);
		// Unlike the note and med versions, this closes the database after queueing.
		db.close();
	}
	
	/**
	 * Pushes a log of symptoms deleted on client-side to the server
	 * so the server's record matches client's record. Each request runs in its own AsyncTask.
	 * @param delayMs Delay in milliseconds before each request is made
	 */
	public void syncDeletedSymptoms(final int delayMs) {
		final String COLLECT_SY_LOGS_QUERY = "SELECT %s, %s FROM %s";
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		final String queryString = String.format(COLLECT_SY_LOGS_QUERY, "sy_logged_ms", "uid", "deleted_symptom_log");
		final Cursor cursor = db.rawQuery(queryString, null);

		// Only sy_logged_ms is collected; the queued uid column is ignored.
		List<Long> symptomLogsToDelete = new ArrayList<>();
		while(cursor.moveToNext()) {
			symptomLogsToDelete.add(cursor.getLong(0));
		}
		cursor.close();
		// Closed before the tasks start; they carry only copied values.
		db.close();
		
		// The current uid is used for every row, so the later delete matches only rows queued
		// under this uid.
		int uid = AppSettings.getUserId();
		for(Long createdOn : symptomLogsToDelete) {
			Map<String, String> postDataMap = new HashMap<>();
			// The timestamp is sent under the key created_on, the name the request payload uses.
			postDataMap.put("created_on", String.valueOf(createdOn));
			String postData = new Gson().toJson(postDataMap);

			Map<String, String> postParams = new HashMap<>();
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity.getApplicationContext());
			postParams.put("script_name",
					"delete_symptom_entry.php");
			
			postParams.put("user_email",
					prefs.getString("email", ""));
			postParams.put("user_password",
					prefs.getString("pwd", ""));
			postParams.put("post_data", postData);
			
			// Send symptom log data, created_on field along for lookup in database
			new DeleteSymptomTask(uid, createdOn, delayMs).execute(postParams);
		}
	}
	
	/**
	 * Sends one symptom deletion request and, on code H, clears the queued row.
	 */
	private class DeleteSymptomTask extends AsyncTask<Map<String, String>, Void, String> {
		private final long loggedOn;
		private final int uid;
		private final int delay;
		
		/**
		 * @param uid UID of the symptom log
		 * @param loggedOn Date-time in milliseconds when symptom log was created
		 * @param timeOut Delay in milliseconds before the http request is made
		 */
		public DeleteSymptomTask(final int uid, final long loggedOn, final int timeOut) {
			this.loggedOn = loggedOn;
			this.uid = uid;
			this.delay = timeOut;
		}
		
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String response = "";
			
			final Map<String, String> postParams = params[0];
			try {
				// A zero or negative delay skips the wait.
				if(delay > 0) {
					Thread.sleep(delay);
				}
				// Checked after the sleep, so cancel() during the delay prevents the request.
				if(!cancelled) {
					response = AppUtils.sendPostRequest(postParams);
				} else {
					Log.d("FM", "Delete symptom log task cancelled");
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
				} catch (JsonParseException e) {
					Log.e("FM", "\u263B Invalid JSON from server when updating symptom log!");
					return;
				}
				switch (response.code) {
				case 'H':
					// Delete entry from deleted tables
					removeDeletedSymptom(uid, loggedOn);
					Log.d("FM", "Symptom log deleted");
					break;
				case 'I':
					msg = "Server response indicates symptom log was not updated!";
					break;
				default:
					msg = "\u263B Invalid response from server when updating symptom log!";
					break;
				}
			} else {
				// A cancelled task returns empty without it being an error.
				if(!cancelled) {
					msg = "\u263B Blank response or Invalid JSON from server when updating symptom log, indicates server-side error!";
				}
			}
			if (msg.length() > 0)
				Log.e("FM", msg);
		 }
	}
	
	/**
	 * Stops only tasks that have not yet reached the check after their sleep.
	 */
	public void cancel() {
		cancelled = true;
	}

	private boolean cancelled = false;
	private final DatabaseHelper databaseHelper;
	private final MainActivity activity;
}
