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
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.DiscoveryDayEmail;
import com.prirovo.pressdemo.DataTypes.JsonResponses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The emails the server sends on the user's scheduled discovery days (discovery_day_email), one per
 * scheduled challenge (created_day is the challenge's created_on); the one on the last day is final.
 * New rows wait with is_uploaded = 0 until insert_discovery_day_emails.php takes them; rows of
 * cancelled days wait with to_delete = 1 until delete_discovery_day_email.php removes them.
 */
public class DiscoveryDayRepository {

    private static final String TABLE = "discovery_day_email";
    private static final String COLUMNS = "uid, created_day, scheduled_on, is_final_day, is_uploaded";

    private final DatabaseHelper dbHelper = AppSettings.getDatabaseHelper();
    private final int userId = AppSettings.getUserId();

    public void insertDayEmail(long createdOn, long scheduledOn, boolean isFinal) {
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("created_day", createdOn);
        values.put("scheduled_on", scheduledOn);
        values.put("is_final_day", isFinal ? 1 : 0);
        values.put("is_uploaded", 0);
        values.put("to_delete", 0);
        dbHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The pending (not cancelled) email of the day scheduled at scheduledOn, or null.
     */
    public DiscoveryDayEmail findDayEmailByScheduledOn(long scheduledOn) {
        List<DiscoveryDayEmail> emails = query("uid = ? AND scheduled_on = ? AND to_delete = 0",
                new String[]{String.valueOf(userId), String.valueOf(scheduledOn)});
        return emails.isEmpty() ? null : emails.get(0);
    }

    /**
     * Cancels the email and schedules it again for the same day, final or not, then sends both
     * changes.
     */
    public void replaceDayEmail(DiscoveryDayEmail email, boolean isFinal) {
        markDeleted(email.created_on);
        uploadDayEmailUpdate(email.created_on);
        insertDayEmail(email.created_on, email.scheduled_on, isFinal);
        uploadNewDayEmails(email.created_on);
    }

    /**
     * Sends the not yet uploaded email of the challenge created at createdOn.
     */
    public void uploadNewDayEmails(long createdOn) {
        List<DiscoveryDayEmail> emails = query("uid = ? AND created_day = ? AND is_uploaded = 0 AND to_delete = 0",
                new String[]{String.valueOf(userId), String.valueOf(createdOn)});
        if (emails.isEmpty()) {
            return;
        }
        Map<String, String> params = baseParams("insert_discovery_day_emails.php");
        params.put("post_data", new Gson().toJson(emails));
        new EmailUploadTask(() -> {
            ContentValues values = new ContentValues();
            values.put("is_uploaded", 1);
            dbHelper.getWritableDatabase().update(TABLE, values,
                    "uid = ? AND created_day = ? AND to_delete = 0",
                    new String[]{String.valueOf(userId), String.valueOf(createdOn)});
        }).execute(params);
    }

    /**
     * Cancels the email of the challenge created at createdOn (its day was unscheduled) on the
     * server, and drops it here once the server has.
     */
    public void uploadDayEmailUpdate(long createdOn) {
        markDeleted(createdOn);
        Map<String, String> params = baseParams("delete_discovery_day_email.php");
        params.put("post_data", "{\"created_on\":\"" + createdOn + "\"}");
        new EmailUploadTask(() -> dbHelper.getWritableDatabase().delete(TABLE,
                "uid = ? AND created_day = ? AND to_delete = 1",
                new String[]{String.valueOf(userId), String.valueOf(createdOn)})).execute(params);
    }

    private void markDeleted(long createdOn) {
        ContentValues values = new ContentValues();
        values.put("to_delete", 1);
        dbHelper.getWritableDatabase().update(TABLE, values, "uid = ? AND created_day = ?",
                new String[]{String.valueOf(userId), String.valueOf(createdOn)});
    }

    private List<DiscoveryDayEmail> query(String where, String[] args) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE " + where, args);
        List<DiscoveryDayEmail> emails = new ArrayList<>();
        while (cursor.moveToNext()) {
            emails.add(new DiscoveryDayEmail(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2),
                    cursor.getInt(3) != 0, cursor.getInt(4) != 0));
        }
        cursor.close();
        return emails;
    }

    private static Map<String, String> baseParams(String script) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("script_name", script);
        params.put("user_email", preferences.getString("email", ""));
        params.put("user_password", preferences.getString("pwd", ""));
        return params;
    }

    /**
     * Posts one request and runs onDone when the server answers G (inserted) or H (deleted).
     */
    private static class EmailUploadTask extends AsyncTask<Map<String, String>, Void, String> {
        private final Runnable onDone;

        EmailUploadTask(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            try {
                return AppUtils.sendPostRequest(maps[0]);
            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST of discovery day emails failed !!!");
                return "";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.isEmpty()) {
                return;
            }
            JsonResponses.DefaultJSON json = null;
            try {
                json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
            } catch (JsonParseException e) {
                Log.e("FM", "☻ Unparseable response from server when sending discovery day emails!");
            }
            if (json != null && (json.code == 'G' || json.code == 'H')) {
                onDone.run();
            }
        }
    }
}
