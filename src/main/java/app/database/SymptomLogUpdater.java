/*
 * Edits symptom log rows locally, records each edit in a queue table, and later pushes the queued
 * edits to the server with one HTTP request per row. updateSymptomLog changes symptom_log in place
 * and inserts a matching queue row keyed by uid_key and sy_logged_ms_key. uploadUpdatedLogs reads
 * the current user's queue, builds a JSON payload and the stored credentials for each entry, and
 * starts an UpdateSymptomLogTask. The task deletes the entry from the queue only when the server
 * answers 'H', so any other outcome leaves it queued for a later upload.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class SymptomLogUpdater
{

	private final DatabaseHelper dbHelper;

	
	public SymptomLogUpdater()
	{
		dbHelper = AppSettings.getDatabaseHelper();
	}
	
	
	/**
	 * Removes one queued edit after the server has accepted it; it is called from
	 * UpdateSymptomLogTask.onPostExecute.
	 */
	private void deleteUpdatedLog(int uid, long symptomLoggedOn)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(String.format("DELETE FROM %s WHERE %s = %s AND %s = %s",
			"updated_symptom_log",
			"uid_key",
			uid,
			"sy_logged_ms_key",
			symptomLoggedOn));
		db.close();
	}
	
	/**
	 * userId together with symptomLoggedOn picks the row to change, and the same pair becomes the
	 * queue key so that the upload can later delete exactly this entry.
	 */
	public void updateSymptomLog(int userId, long symptomLoggedOn, SymptomLogEntry entry)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sy_occurred_ms", entry.pertains_to);
		values.put("sy_label_ms", entry.symptom_label_created_on);
		values.put("value", entry.symptom_score);
		db.update("symptom_log",
			values,
			String.format("%s = ? AND %s = ?", "uid", "sy_logged_ms"),
			new String[]
				{
					String.valueOf(userId), String.valueOf(symptomLoggedOn)
				});
		// A fresh ContentValues is needed because the queue table uses key-suffixed column names
		// for uid, logged time and value.
		values = new ContentValues();
		values.put("sy_occurred_ms", entry.pertains_to);
		values.put("sy_label_ms", entry.symptom_label_created_on);
		values.put("uid_key", userId);
		values.put("sy_logged_ms_key", symptomLoggedOn); 
		values.put("value_key", entry.symptom_score);
		db.insert("updated_symptom_log", null, values);
		db.close();
	}
	
	public void uploadUpdatedLogs()
	{
		// Only the current user's queued rows are read, so every entry is sent under the current
		// user.
		int uid = AppSettings.getUserId();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = ?",
			"sy_occurred_ms",
			"sy_label_ms",
			"sy_logged_ms_key",
			"uid_key",
			"value_key",
			"updated_symptom_log",
			"uid_key"), new String[] { String.valueOf(uid) });
		List<SymptomLogEntry> entries = new ArrayList<>();
		long createdOn;
		// The stored sy_logged_ms_key becomes the entry's created_on, which is later sent as
		// created_on_key and is also used to delete the queue row.
		while (cursor.moveToNext())
		{
			createdOn = cursor.getLong(2);
			entries.add(new SymptomLogEntry(
				uid,
				createdOn,
				cursor.getLong(0),
				cursor.getLong(1),
				cursor.getFloat(4)));
		}
		cursor.close();
		db.close();
		// The cursor and database are closed before any request starts, so the tasks work from the
		// list in memory.
		for (SymptomLogEntry entry : entries)
		{
			Map<String, String> postData = new HashMap<>();
			postData.put("pertains_to", String.valueOf(entry.pertains_to));
			postData.put("symptom_created_on", String.valueOf(entry.symptom_label_created_on));
			postData.put("created_on_key", String.valueOf(entry.created_on));
			postData.put("uid_key", String.valueOf(uid));
			postData.put("value_key", String.valueOf(entry.symptom_score));
			
			// The entry fields are serialised to a JSON object of strings and sent as a single
			// post_data parameter.
			final String json = new Gson().toJson(postData);
			
			Map<String, String> params = new HashMap<>();
			// Credentials are read again from default shared preferences for each entry; a missing
			// key yields an empty string.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
			
			//  Construct parameters array for http request
			params.put("script_name", "update_symptom_entry.php");
			params.put("user_email", preferences.getString("email", ""));
			params.put("user_password", preferences.getString("pwd", ""));
			params.put("post_data", json);
			
			// Each entry gets its own task that carries uid and created_on, so the reply can
			// delete the matching queue row.
			UpdateSymptomLogTask task = new UpdateSymptomLogTask(uid, entry.created_on);
			task.execute(params);
		}
	}
	
	
	/**
	 * An inner (non-static) class, so onPostExecute can call the outer deleteUpdatedLog with its
	 * own copy of the key.
	 */
	private class UpdateSymptomLogTask extends AsyncTask<Map<String, String>, Void, String>
	{
		
		private final long createdOn;
		private final int userId;
		

		public UpdateSymptomLogTask(int uid, long createdOn)
		{
			this.createdOn = createdOn;
			userId = uid;
		}

	    @Override
	    protected String doInBackground(Map<String, String>... postdata)
		{
	        Map<String, String> postParams = postdata[0];
	        // On IOException the string stays empty, onPostExecute logs it as a blank response,
	        // and the row stays queued.
	        String response = "";
			try
			{
				response = AppUtils.sendPostRequest(postParams);
			}
			catch (IOException e)
			{
				Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
			}
	        return response;
	    }

	    @Override
	    protected void onPostExecute(String response) 
	    {
	        if (response.length() > 0)
	        {
	        	Gson parser = new Gson();
	            JsonResponses.DefaultJSON json;
	            try
	            {
	            	json = parser.fromJson(response, JsonResponses.DefaultJSON.class);
	            }
	            catch (JsonSyntaxException e)
	            {
	            	Log.e("FM", "☻ Blank response or Invalid JSON from server when updating symptom log, indicates server-side error!");
	            	return;
	            }
	            // 'H' is the only reply that clears the queue row; 'I' and any other code only
	            // log, so that entry is sent again on the next upload.
	            if (json.code == 'H') 
	            {
	            	deleteUpdatedLog(userId, createdOn);
	            	Log.d("FM", "Symptom log updated");
	            }
	            else if (json.code == 'I') 
	            {
	               Log.e("FM", "Server response indicates symptom log was not updated!");
	            }
	            else
	            {
	               Log.e("FM", "☻ Invalid response from server when updating symptom labels list!");
	            }
	        }
	        else
	        {
				Log.e("FM", "☻ Blank response or Invalid JSON from server when updating symptom log, indicates server-side error!");
	        }
	    }
	}
	
	
	
}
