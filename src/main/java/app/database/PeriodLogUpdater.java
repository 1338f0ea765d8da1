/*
 * Stores period-log edits locally and uploads them in the background, one POST per queued edit.
 * queuePeriodUpdate updates the period_log row and adds a pending copy to updated_period_log;
 * uploadPendingPeriods turns each pending row into a PeriodUploadTask. When a task gets response
 * code H it deletes its pending row, while failures and other codes leave it in place for a later
 * pass.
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
import com.prirovo.pressdemo.DataTypes.Period;
import com.prirovo.pressdemo.DataTypes.UpdatePeriod;
import com.prirovo.pressdemo.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prirovo.pressdemo.AppUtils;

/**
 * Class for queueing and uploading updated period logs.
 */
public class PeriodLogUpdater {

    /**
     * Taken from the activity, which owns the database helper.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Kept for the application context used to read the stored login.
     */
    private final MainActivity mainActivity;

    public PeriodLogUpdater(final MainActivity activity) {
        this.dbHelper = activity.getDatabaseHelper();
        mainActivity = activity;
    }

    /**
     * Removes one pending row keyed by uid and period_logged_ms_key; the numeric arguments are
     * written into the statement text and the database is closed afterwards.
     */
    private void deletePendingPeriod(final int uid, final long logged_ms) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s WHERE %s = %s AND %s = %s",
                "updated_period_log",
                "uid", uid,
                "period_logged_ms_key", logged_ms));
        db.close();
    }

    /**
     * The period_log row matching uid and period_logged_ms gets the new occurrence time and
     * duration and has uploaded reset to 0; the pending copy is inserted even when no row matched.
     */
    public void queuePeriodUpdate(final int uid, final long loggedMs, final Period period) {
        final ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("period_logged_ms", loggedMs);
        cv.put("period_occurred_ms", period.pertains_to);
        cv.put("duration", period.duration);
        cv.put("uploaded", 0);
        String whereClause = String.format("%s = ? AND %s = ?",
                "uid",
                "period_logged_ms");
        String[] whereArgs = new String[]{String.valueOf(uid), String.valueOf(loggedMs)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("period_log", cv, whereClause, whereArgs);

        final ContentValues update_cv = new ContentValues();
        update_cv.put("uid", uid);
        update_cv.put("period_logged_ms_key", loggedMs);
        update_cv.put("period_occurred_ms", period.pertains_to);
        update_cv.put("duration_key", period.duration);
        // One pending row per call, so two edits to the same period before an upload produce two
        // requests unless the schema rejects duplicates.
        db.insert("updated_period_log", null, update_cv);
    }

    public void uploadPendingPeriods() {
        //attempt to upload periods that were edited offline
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor active_cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s",
                "uid",
                "period_logged_ms_key",
                "period_occurred_ms",
                "duration_key",
                "updated_period_log"), null);

        while (active_cursor.moveToNext()) {
            final int uid = active_cursor.getInt(0);
            final long logged_ms = active_cursor.getLong(1);
            final long occurred_ms = active_cursor.getLong(2);
            // Columns are read by position in the SELECT order; duration comes back as an int.
            final int duration = active_cursor.getInt(3);

            // All three values are sent as strings, for example a duration of 5 becomes "5",
            // wrapped below in a one-element JSON array.
            UpdatePeriod updatePeriod = new UpdatePeriod(String.valueOf(logged_ms), String.valueOf(occurred_ms), String.valueOf(duration));
            List<UpdatePeriod> updatePeriods = new ArrayList<>();
            updatePeriods.add(updatePeriod);
            String json = new Gson().toJson(updatePeriods);
            Map<String, String> params = new HashMap<>();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
            params.put("script_name", "update_period_logs.php");
            params.put("user_email", sharedPreferences.getString("email", ""));
            params.put("user_password", sharedPreferences.getString("pwd", ""));
            params.put("post_data", json);

            // Each pending row gets its own task holding the two keys needed to delete it
            // afterwards.
            new PeriodLogUpdater.PeriodUploadTask(uid, logged_ms).execute(params);
        }
    }

    /**
     * Inner class so onPostExecute can reach the outer deletePendingPeriod.
     */
    private class PeriodUploadTask extends AsyncTask<Map<String, String>, Void, String> {
        private final long logged_ms;
        private final int uid;

        public PeriodUploadTask(final int uid, final long logged_ms) {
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
                // A failed POST becomes an empty string, which onPostExecute logs as a blank
                // response.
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
                JsonResponses.DefaultJSON response;
                try {
                    response = parser.fromJson(server_response, JsonResponses.DefaultJSON.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response == null) {
                    Log.e("FM", "☻ Blank response or Invalid JSON from server when updating period log, indicates server-side error!");
                } else if (response.code == 'H') {
                    deletePendingPeriod(uid, logged_ms);
                    Log.d("FM", "Period log updated");
                } else if (response.code == 'I') {
                    Log.e("FM", "Server response indicates period log was not updated!");
                } else {
                    Log.e("FM", "☻ Invalid response from server when updating period list!");
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating period log, indicates server-side error!");
            }
        }

    }
}
