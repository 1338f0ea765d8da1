/*
 * Deletes logged meals locally and carries the deletions to the server. deleteMealLog removes the
 * meal row and records its timestamp in deleted_meals. uploadDeletedMeals later sends every
 * recorded timestamp in one POST from a background DeleteMealLogTask. clearDeletedMeals removes
 * those records only when the server answers with code 'H', so a failed send is tried again on the
 * next call. cancel sets a flag that the task checks before it sends.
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
import com.prirovo.pressdemo.DataTypes.MealLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class MealLogRepository {

    private final DatabaseHelper database = AppSettings.getDatabaseHelper();
    /**
     * Set by cancel and never reset, so once it is set, every later task from this instance skips
     * its request. The inner task reads it both on its worker thread and in onPostExecute.
     */
    private boolean cancelled = false;

    /**
     * Deletes by timestamp only, so a record with the same m_logged_ms under another uid is
     * removed as well.
     */
    private void clearDeletedMeals(List<Long> uploaded) {
        SQLiteDatabase db = database.getWritableDatabase();
        for (Long m_logged_ms : uploaded) {
            db.delete("deleted_meals", "m_logged_ms = ?", new String[]{String.valueOf(m_logged_ms)});
        }
        db.close();
    }

    /**
     * Returns the number of meal_logs rows removed, 0 if none matched. The deleted_meals record is
     * inserted in every case, so even a delete of a missing meal is sent to the server.
     */
    public long deleteMealLog(int uid, long m_logged_ms) {
        SQLiteDatabase db = database.getWritableDatabase();
        int deleted = db.delete("meal_logs", String.format("%s = ? AND %s = ?", "uid", "m_logged_ms"), new String[]{String.valueOf(uid), String.valueOf(m_logged_ms)});
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("m_logged_ms", m_logged_ms);
        db.insert("deleted_meals", null, values);
        return deleted;
    }

    public void uploadDeletedMeals(int timeoutMS) {
        SQLiteDatabase db = database.getReadableDatabase();
        // Reads every recorded deletion, across all uids, with no filter.
        String q = String.format("SELECT %s FROM %s", "m_logged_ms", "deleted_meals");
        Cursor cursor = db.rawQuery(q, null);
        List<MealLog> meals = new ArrayList<>();
        List<Long> uploaded = new ArrayList<>();
        while (cursor.moveToNext()) {
            long m_logged_ms = cursor.getLong(0);
            uploaded.add(m_logged_ms);
            // Only the timestamp is passed to each MealLog; the server request identifies deleted
            // meals by it.
            MealLog meal = new MealLog(m_logged_ms);
            meals.add(meal);
        }
        cursor.close();
        db.close();
        // With no recorded deletions, no task is created and no request is made.
        if (meals.size() > 0) {
            String things_to_upload = new Gson().toJson(meals);
            Map<String, String> param_map = new HashMap<>();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            param_map.put("script_name", "delete_meal_logs.php");
            param_map.put("user_email", sharedPref.getString("email", ""));
            param_map.put("user_password", sharedPref.getString("pwd", ""));
            param_map.put("post_data", things_to_upload);
            DeleteMealLogTask deleteMealLogTask = new DeleteMealLogTask(timeoutMS);
            // The task keeps exactly the timestamps it sent, so records added while the request is
            // running are not cleared by its reply.
            deleteMealLogTask.uploadedMs = uploaded;
            deleteMealLogTask.execute(param_map);
        }

    }

    public void cancel() {
        this.cancelled = true;
    }

    private class DeleteMealLogTask extends AsyncTask<Map<String, String>, Void, String> {

        /**
         * Pause before sending. For example, 3000 sleeps three seconds on the worker thread,
         * during which cancel can still stop the request.
         */
        private final int delayMS;
        private List<Long> uploadedMs = new ArrayList<>();

        public DeleteMealLogTask(int delay_ms) {
            this.delayMS = delay_ms;
        }

        @Override
        protected String doInBackground(Map<String, String>... arg) {
            Map<String, String> param_map = arg[0];
            String responseJSON = "";

            try {
                if(delayMS > 0) {
                    Thread.sleep(delayMS);
                }
                // Checked only after the sleep, so a cancel during the pause still prevents the
                // POST.
                if(!cancelled)
                    responseJSON = AppUtils.sendPostRequest(param_map);
                else
                    Log.d("FM","Delete meal log task cancelled");
            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to delete meal logs failed !!!");
            } catch (InterruptedException e) {
                // An interruption leaves responseJSON empty, and onPostExecute then handles it
                // like a blank response.
                e.printStackTrace();
            }
            return responseJSON;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty string stands for a failed POST, an interruption or a cancelled task; only
            // a non-empty reply is parsed.
            if (s.length() > 0) {
                Gson jsonParser = new Gson();
                JsonResponses.DefaultJSON jo;
                try {
                    jo = jsonParser.fromJson(s, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "\u263B Invalid response from server when updating meal log!");
                    return;
                }
                char errCode = jo.code;
                // Only 'H' clears the sent records; with 'I' or any other code they stay in
                // deleted_meals for the next upload.
                if (errCode == 'H') {
                    clearDeletedMeals(uploadedMs);
                    Log.d("FM", "Meal log deleted");
                } else if (errCode == 'I') {
                    Log.e("FM", "Server response indicates meal log was not updated!");
                } else {
                    Log.e("FM", "\u263B Invalid response from server when updating meal log!");
                }
            } else if(!cancelled){
                Log.e("FM", "\u263B Blank response or Invalid JSON from server when updating meal log, indicates server-side error!");
            }
        }

    }
}
