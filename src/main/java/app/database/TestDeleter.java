/*
 * Deletes tests locally while keeping a tombstone row in deleted_test until the server confirms
 * the deletion. markDeleted removes the row from tests and records the tombstone. syncDeletions
 * later reads every tombstone and starts one DeleteTestTask per row, which posts to
 * delete_test.php with the stored email and password. Only a response code 'H' removes the
 * tombstone, so failed or rejected deletions stay and are sent again on the next sync. cancel sets
 * a shared flag that stops tasks still waiting out their delay from posting.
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
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class TestDeleter {
    private final DatabaseHelper dbHelper;
    private final MainActivity activity;
    private boolean cancelled = false;

    public TestDeleter(MainActivity activity) {
        dbHelper = activity.getDatabaseHelper();
        this.activity = activity;
    }

    /**
     * Deletes the tombstones matching the uid and created-on value through its own database
     * handle, which it closes afterwards. Called from onPostExecute, so it runs on the main
     * thread.
     */
    private void removeTombstone(int uid, long testOffset) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String delDeletedSQL = String.format(
                "DELETE FROM %s WHERE %s = %s AND %s = %s",
                "deleted_test",
                "uid",
                uid,
                "test_created_on",
                testOffset);
        db.execSQL(delDeletedSQL);
        db.close();
    }

    /**
     * The value matched against t_ms in tests is stored as test_created_on in the tombstone, the
     * column syncDeletions later reads. When no test matches, the delete does nothing but the
     * tombstone is still inserted.
     */
    public void markDeleted(int uid, long testOffset) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = String.format("%s = ? AND %s = ?", "uid", "t_ms");
        String[] args = new String[] { String.valueOf(uid), String.valueOf(testOffset) };
        db.delete("tests", whereClause, args);
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("test_created_on", testOffset);
        db.insert("deleted_test", null, cv);
        db.close();
    }

    /**
     * The uid column is selected, but only column 0 is read, and every task gets the current
     * AppSettings user id. The cursor and database are closed before any task starts, so no handle
     * stays open during the posts. An empty table starts nothing, and each tombstone row,
     * duplicates included, starts its own post.
     */
    public void syncDeletions(int delayMs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s FROM %s",
                "test_created_on",
                "uid",
                "deleted_test");
        Cursor cursor = db.rawQuery(sql, null);
        List<Long> offsets = new ArrayList<>();
        while (cursor.moveToNext()) {
            long offset = cursor.getLong(0);
            offsets.add(offset);
        }
        cursor.close();
        db.close();

        int uid = AppSettings.getUserId();

        for (var testOffset : offsets) {
            Map<String, String> data = new HashMap<>();
            data.put("test_created_on", String.valueOf(testOffset));
            // For an offset of 1234 the post data is {"test_created_on":"1234"}.
            String JSONString = new Gson().toJson(data);
            Map<String, String> postValues = new HashMap();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            postValues.put("script_name", "delete_test.php");
            postValues.put("user_email", prefs.getString("email", ""));
            postValues.put("user_password", prefs.getString("pwd", ""));
            postValues.put("post_data", JSONString);
            new DeleteTestTask(uid, testOffset, delayMs).execute(postValues);
        }
    }

    /**
     * Only affects tasks that have not yet passed the check after their delay. A request already
     * sent still completes, and its result is handled.
     */
    public void cancel() {
        cancelled = true;
    }

    private class DeleteTestTask extends AsyncTask<Map<String, String>, Void, String> {
        private final int uid;
        private final long testOffset;
        private final int delayMs;

        public DeleteTestTask(int uid, long testOffset, int delayMs) {
            this.testOffset = testOffset;
            this.uid = uid;
            this.delayMs = delayMs;
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            String response = "";
            Map<String, String> postValues = params[0];
            try {
                // The wait happens on the background thread. An interruption skips the post and
                // leaves the response empty.
                if (delayMs > 0) {
                    Thread.sleep(delayMs);
                }
                // A failed request and a cancelled task both return an empty string, which
                // onPostExecute treats as no response.
                if (!cancelled) response = AppUtils.sendPostRequest(postValues);
                else Log.d("FM", "Delete test task cancelled");
            }
            catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to delete test failed !!!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
                // An empty result is logged as an error only when the deleter was not cancelled.
                if (result.length() > 0) {
                    Gson parser = new Gson();
                    JsonResponses.DefaultJSON responseJSON;
                    try {
                        // A parse failure is turned into null, so it takes the same path as a null
                        // result from Gson.
                        responseJSON = parser.fromJson(result, JsonResponses.DefaultJSON.class);
                    } catch (JsonParseException e) {
                        responseJSON = null;
                    }
                    if (responseJSON == null) {
                        Log.e("FM", "☻ Blank response or Invalid JSON from server when updating test, indicates server-side error!");
                        return;
                    }
                    // Only 'H' removes the tombstone. 'I' and any other code are just logged and
                    // leave the tombstone for the next sync.
                    if ((responseJSON.code == 'H')) {
                        removeTombstone(uid, testOffset);
                        Log.d("FM", "Test deleted");
                    } else if (responseJSON.code == 'I') {
                        Log.e("FM", "Server response indicates test was not updated!");
                    } else {
                        Log.e("FM", "☻ Invalid response from server when updating test!");
                    }
                } else {
                    if(!cancelled) Log.e("FM", "☻ Blank response or Invalid JSON from server when updating test, indicates server-side error!");
                }
        }
    }


}
