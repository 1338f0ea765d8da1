/*
 * Queues medication logs that were deleted on the device and tells the server about them.
 * moveMedLogToDeleted removes a row from med_logs and records its uid and time in deleted_med_log.
 * syncDeletedMedLogs reads that table and starts one DeleteMedLogTask per row. Each task sends a
 * POST request, and on an 'H' reply it calls removeDeletedLog to drop the queued row. Any other
 * reply leaves the row queued for the next sync. The tasks share the helper, the activity and the
 * cancelled flag with the outer class.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.MainActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.prirovo.pressdemo.AppUtils;

public class MedLogAdapter extends BaseAdapter {

	public MedLogAdapter(MainActivity mainActivity) {
		databaseHelper = mainActivity.getDatabaseHelper();
		activity = mainActivity;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	/**
	 * Matches on both uid and time, so only the one confirmed entry is removed. For example, uid 7
	 * and time 1000 give "DELETE FROM deleted_med_log WHERE uid = 7 AND med_logged_on = 1000".
	 */
	private void removeDeletedLog(final int uid, final long loggedOn) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String deleteFormat = "DELETE FROM %s WHERE %s = %s AND %s = %s";
		StringBuilder stmt = new StringBuilder();
		stmt.append(String.format(deleteFormat, "deleted_med_log",
				"uid", uid,
				"med_logged_on", loggedOn));
		db.execSQL(stmt.toString());
		db.close();
	}
	
	/**
	 * Moves med log to "deleted_med_log" table.
	 * @param uid UID of the log
	 * @param medLoggedOn Date-time medication was taken 
	 */
	public void moveMedLogToDeleted(final int uid, final long medLoggedOn) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Delete the log from table
		String whereArgs = String.format(
				"%s = ? AND %s = ?",
				"uid", "med_logged_on");
		// The delete comes first and the insert follows, so the queue table gets exactly the pair
		// that was removed from med_logs.
		db.delete("med_logs", whereArgs, new String[] {
				String.valueOf(uid), String.valueOf(medLoggedOn) });

		// Add to table of deleted medication logs
		final ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("med_logged_on", medLoggedOn);
		db.insert("deleted_med_log", null, values);
	}
	
	/**
	 * Pushes a log of medications deleted on client-side to the server
	 * so the server's record matches client's record. Each request runs in its own AsyncTask.
	 * @param delayMs Delay in milliseconds before each request is made
	 */
	public void syncDeletedMedLogs(final int delayMs) {
		final String COLLECT_MED_LOGS_QUERY = "SELECT %s, %s FROM %s";
		
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String queryString = String.format(COLLECT_MED_LOGS_QUERY, "med_logged_on", "uid", "deleted_med_log");
		// Column 0 is med_logged_on and column 1 is uid, which is the order in the format string.
		// The index-based reads below rely on that order.
		Cursor cursor = db.rawQuery(queryString, null);

		Map<String, String> postParams;
		SharedPreferences prefs;

		while (cursor.moveToNext()) {
			final long logMs = cursor.getLong(0);
			final int uid = cursor.getInt(1);

			Map<String, String> postData = new HashMap<>();
			// Only the log time goes to the server. The uid is kept in the task so the matching
			// local row can be removed after success.
			postData.put("med_logged_on", String.valueOf(logMs));
			String dataStr = new Gson().toJson(postData);

			postParams = new HashMap<>();
			prefs = PreferenceManager
					.getDefaultSharedPreferences(activity.getApplicationContext());

			postParams.put("script_name",
					"delete_med_entry.php");
			postParams.put("user_email",
					prefs.getString("email", ""));
			postParams.put("user_password",
					prefs.getString("pwd", ""));
			postParams.put("post_data", dataStr);

			// AsyncTask.execute runs tasks one after another on a shared serial executor, so the
			// sleeps add up. With three rows and delayMs of 500, the third request starts roughly
			// 1500 ms after the first task begins.
			new DeleteMedLogTask(uid, logMs, delayMs).execute(postParams);
		}
		cursor.close();
		// The cursor and database can be closed here because each task already holds copies of its
		// uid, time and parameters.
		db.close();
	}
	
	private class DeleteMedLogTask extends AsyncTask<Map<String, String>, Void, String> {
		private final long loggedOn;
		private final int uid;
		private final int delay;
		
		/**
		 * @param uid UID of the med log
		 * @param loggedOn Date-time in milliseconds when the medication was logged
		 * @param timeOut Delay in milliseconds before the http request is made
		 */
		public DeleteMedLogTask(final int uid, final long loggedOn, final int timeOut) {
			this.loggedOn = loggedOn;
			this.uid = uid;
			this.delay = timeOut;
		}
		
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String response = "";
			
			final Map<String, String> postParams = params[0];
			try {
				// A delay of zero or less skips the sleep, and the request is sent at once.
				if(delay > 0) {
					Thread.sleep(delay);
				}
				// The flag is read after the sleep, so a cancel that happens during the wait still
				// stops the request.
				if(!cancelled) {
					response = AppUtils.sendPostRequest(postParams);
				} else {
					Log.d("FM", "Delete med log task cancelled");
				}
			} catch (IOException io) {
				Log.e("FM", " !!! HTTP POST to delete med log failed !!!");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return response;
		}
		
		 /**
		  * Runs on the main thread with the result of doInBackground. An empty string means that
		  * no usable reply arrived.
		  */
		 protected void onPostExecute(String result) {
			String msg = "";
			if (result.length() > 0) {
				Gson parser = new Gson();
				JsonResponses.DefaultJSON response;
				try {
					response = parser.fromJson(result, JsonResponses.DefaultJSON.class);
				} catch (JsonParseException e) {
					response = null;
				}
				// A parse failure leaves response null, which maps to '\0' and falls through to
				// the invalid-reply branch.
				switch (response == null ? '\0' : response.code) {
				// Only this code clears the queued row. Code 'I' and unknown codes only log, so
				// the row is sent again on the next sync.
				case 'H':
					// Delete entry from deleted tables
					removeDeletedLog(uid, loggedOn);
					Log.d("FM", "Med log deleted");
					break;
				case 'I':
					msg = "Server response indicates med log was not updated!";
					break;
				default:
					msg = "\u263B Invalid response from server when deleting med log!";
					break;
				}
			} else {
				// When the task was cancelled, an empty result is expected, so no error is logged.
				if(!cancelled) {
					msg = "\u263B Blank response or Invalid JSON from server when updating note log, indicates server-side error!";
				}
			}
			if (msg.length() > 0)
				Log.e("FM", msg);
		 }
	}

	/**
	 * Every task reads this flag before posting and again when it handles an empty result.
	 */
	private boolean cancelled = false;
	private final DatabaseHelper databaseHelper;
	private final MainActivity activity;
}
