/*
 * Reads and writes the user's challenge results in the local challenge_results SQLite table. Read
 * queries join it with the challenges table on challenge_created_on to attach labels and food ids.
 * Each method opens a database from the shared DatabaseHelper, runs one query or write, and closes
 * it. Rows carry an uploaded flag: insertResult writes 0, while insertDownloaded and
 * markAllUploaded write 1. uploadPending posts every row still at 0 as JSON through
 * ChallengeResultsUploadTask. The user id is read once at construction and filters most read
 * queries.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import com.google.gson.Gson;

import upload.tasks.ChallengeResultsUploadTask;

public class ChallengeResultStore {

    /**
     * Fixed at construction, so a store created before the signed-in user changes keeps the
     * earlier id.
     */
    private final int userId;
    private final DatabaseHelper dbHelper;

    public ChallengeResultStore() {
        userId = AppSettings.getUserId();
        dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Returns a list of all ChallengeResults not uploaded to the db.
     */
    private List<ChallengeResult> getPendingResults() {
        // Not filtered by user, so pending rows of every uid are returned. Cursor columns map in
        // order onto the ChallengeResult constructor.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String format = "SELECT %s, %s, %s, %s, %s, %s FROM challenge_results WHERE uploaded = 0";
        String query = String.format(format,
                "uid", "challenge_created_on", "result", "rise_h2_ppm", "rise_ch4_ppm", "cr_method");
        Cursor cursor = db.rawQuery(query, null);
        List<ChallengeResult> challengeResults = new ArrayList<>();
        while (cursor.moveToNext()) {
            ChallengeResult result = new ChallengeResult(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getFloat(2),
                    cursor.getFloat(3),
                    cursor.getFloat(4),
                    cursor.getInt(5)
            );
            challengeResults.add(result);
        }
        cursor.close();
        db.close();
        return challengeResults;
    }


    /**
     * Clears challenge_results with no user filter.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("challenge_results", "", new String[]{});
        db.close();
    }

    /**
     * Groups the user's challenge results by challenge label.
     */
    public SortedMap<String, List<ChallengeResult>> getResultsByLabel() {
        // Inner-joins this user's results with this user's challenges on creation time. The cursor
        // yields created time, result, label, H2 rise, CH4 rise and method, in that order. The
        // TreeMap sorts labels by string order. Within a label, list order follows the cursor,
        // since the query has no ORDER BY.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String format = "SELECT c.%s, %s, %s, %s, %s, %s FROM " +
                "(SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s) AS cr\n" +
                "    JOIN (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS c ON c.%s=cr.%s";
        String query = String.format(format, "challenge_created_on", "result", "label", "rise_h2_ppm",
                "rise_ch4_ppm", "cr_method",
                "uid", "challenge_created_on", "result", "rise_h2_ppm", "rise_ch4_ppm", "cr_method", "challenge_results", "uid", userId,
                "uid", "challenge_created_on", "label", "challenges", "uid", userId,
                "challenge_created_on", "challenge_created_on");
        Cursor cursor = db.rawQuery(query, null);
        SortedMap<String, List<ChallengeResult>> map = new TreeMap<>();
        while (cursor.moveToNext()) {
            String label = cursor.getString(2);
            ChallengeResult result = new ChallengeResult(
                    userId, cursor.getLong(0), cursor.getFloat(1),
                    cursor.getFloat(3), cursor.getFloat(4), cursor.getInt(5));
            // The first result for a label starts a new list; later ones append to it.
            if (map.containsKey(label)) {
                List<ChallengeResult> list = map.get(label);
                list.add(result);
            } else {
                List<ChallengeResult> list = new ArrayList<>();
                list.add(result);
                map.put(label, list);
            }
        }
        cursor.close();
        db.close();
        return map;
    }

    /**
     * Same grouping as getResultsByLabel, but only for challenges whose food_id is one of the four
     * listed negative ids.
     */
    public SortedMap<String, List<ChallengeResult>> getResultsByLabelForFoods() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String format = "SELECT c.%s, %s, %s, %s," +
                " %s, %s FROM (SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s) AS cr\n" +
                "    JOIN (SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s IN (-9, -7, -8, -10)) AS c ON c.%s=cr.%s";
        String query = String.format(format, "challenge_created_on", "result", "label", "rise_h2_ppm", "rise_ch4_ppm", "cr_method",
                "uid", "challenge_created_on", "result", "rise_h2_ppm", "rise_ch4_ppm", "cr_method", "challenge_results", "uid", userId,
                "uid", "challenge_created_on", "label", "food_id",
                "challenges", "uid", userId, "food_id", "challenge_created_on", "challenge_created_on");
        Cursor cursor = db.rawQuery(query, null);
        SortedMap<String, List<ChallengeResult>> map = new TreeMap<>();
        while (cursor.moveToNext()) {
            String label = cursor.getString(2);
            ChallengeResult result = new ChallengeResult(
                    userId, cursor.getLong(0), cursor.getFloat(1),
                    cursor.getFloat(3), cursor.getFloat(4), cursor.getInt(5));
            if (map.containsKey(label)) {
                List<ChallengeResult> list = map.get(label);
                list.add(result);
            } else {
                List<ChallengeResult> list = new ArrayList<>();
                list.add(result);
                map.put(label, list);
            }
        }
        cursor.close();
        db.close();
        return map;
    }

    /**
     * Returns the latest result per label created within the given range.
     */
    public Map<String, ChallengeResult> getResultsInRange(long startDate, long endDate) {
        // BETWEEN is inclusive, so results created exactly at startDate or endDate count. Rows
        // arrive newest first, so the first row seen per label is kept and older ones are skipped.
        // For example, a label with results at times 300 and 100 maps to the one at 300.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String getResultsQuery = "SELECT c.%s, %s, %s, %s, %s, %s FROM " +
                "(SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s BETWEEN %s AND %s) AS cr\n" +
                "    JOIN (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS c ON c.%s=cr.%s" +
                " ORDER BY c.%s DESC";
        String query = String.format(getResultsQuery,
                "challenge_created_on", "result", "label", "rise_h2_ppm", "rise_ch4_ppm", "cr_method",
                "uid", "challenge_created_on", "result", "rise_h2_ppm", "rise_ch4_ppm", "cr_method", "challenge_results",
                "uid", userId, "challenge_created_on", startDate, endDate,
                "uid", "challenge_created_on", "label",
                "challenges", "uid", userId,
                "challenge_created_on", "challenge_created_on",
                "challenge_created_on");
        Cursor cursor = db.rawQuery(query, null);
        Map<String, ChallengeResult> map = new HashMap<>();
        while (cursor.moveToNext()) {
            String label = cursor.getString(2);
            ChallengeResult result = new ChallengeResult(
                    userId, cursor.getLong(0), cursor.getFloat(1),
                    cursor.getFloat(3), cursor.getFloat(4), cursor.getInt(5));
            if (!map.containsKey(label)) {
                map.put(label, result);
            }
        }
        cursor.close();
        db.close();
        return map;
    }

    public ChallengeResult getResult(long challenge_created_on) {
        // Returns null when no row has this user and timestamp. Only the first row is used, and
        // the uid comes from the field rather than column 0.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String format = "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s";
        String query = String.format(format,
                "uid", "challenge_created_on", "result", "rise_h2_ppm", "rise_ch4_ppm", "cr_method", "challenge_results",
                "uid", userId, "challenge_created_on", challenge_created_on);
        Cursor cursor = db.rawQuery(query, null);
        ChallengeResult result = null;
        if (cursor.moveToFirst()) {
            result = new ChallengeResult(
                    userId,
                    cursor.getLong(1),
                    cursor.getFloat(2),
                    cursor.getFloat(3),
                    cursor.getFloat(4),
                    cursor.getInt(5)
            );
        }
        cursor.close();
        db.close();
        return result;
    }

    public LinkedHashMap<Integer, Float> getFoodResults() {
        // Joins on challenge_created_on with USING, keeps negative food ids and orders by creation
        // time ascending. Each food keeps its first-seen position in the LinkedHashMap, but later
        // rows overwrite its value. For example, results 0.2 then 0.5 for one food leave 0.5, its
        // newest.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String format = "SELECT %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %d " +
                "AND %s < 0 ORDER BY %s";
        String query = String.format(format, "food_id", "result", "challenge_results",
                "challenges", "challenge_created_on",
                "challenge_results", "uid", userId,
                "food_id", "challenge_created_on");
        Cursor cursor = db.rawQuery(query, null);
        LinkedHashMap<Integer, Float> results = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            int foodId = cursor.getInt(0);
            float cr = cursor.getFloat(1);
            results.put(foodId, cr);
        }
        cursor.close();
        db.close();
        return results;
    }

    public String getLatestLabel() {
        // Orders this user's joined rows by creation time descending with LIMIT 1, so the loop
        // reads at most one label. It returns an empty string when the user has no matching rows.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT c.%s, %s, %s FROM " +
                // sub-query
                "(SELECT %s, %s, %s FROM %s WHERE %s = %s) AS cr\n" +
                "    JOIN (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS c ON c.%s=cr.%s\n" +
                "    ORDER BY c.%s DESC LIMIT 1";
        String query = String.format(sql, "challenge_created_on", "label", "result",
                // sub-query
                "challenge_created_on" , "uid" , "result" , "challenge_results" ,
                "uid" , userId  ,
                "challenge_created_on" , "label" , "uid" ,
                // table_name ...
                "challenges" , "uid" , userId ,
                // JOIN ... = ...=
                "challenge_created_on" , "challenge_created_on",
                // ORDER BY
                "challenge_created_on");
        Cursor cursor = db.rawQuery(query, null);
        String label = "";
        while (cursor.moveToNext()) {
            label = cursor.getString(1);
        }
        cursor.close();
        db.close();
        return label;
    }

    /**
     * Inserts a challenge result.
     * Sets the uploaded column to 0 since it hasn't been uploaded yet.
     */
    public void insertResult(ChallengeResult result) {
        // The uid comes from this store, not from the result. cr_method is stored as a Float.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("challenge_created_on", result.challenge_created_on);
        values.put("result", result.result);
        values.put("rise_h2_ppm", result.rise_h2_ppm);
        values.put("rise_ch4_ppm", result.rise_ch4_ppm);
        values.put("cr_method", Float.valueOf(result.cr_method));
        values.put("uploaded", 0);
        db.insert("challenge_results", null, values);
        db.close();
        Log.d("FM", "Inserted challenge result with result = " + result.result);
    }

    /**
     * Inserts downloaded results, marked as already uploaded.
     */
    public void insertDownloaded(List<ChallengeResult> results) {
        // All rows go in one transaction, which commits because setTransactionSuccessful precedes
        // endTransaction. Each row keeps its own uid and is flagged uploaded, so uploadPending
        // never resends it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (ChallengeResult result : results) {
            ContentValues values = new ContentValues();
            values.put("uid", result.uid);
            values.put("challenge_created_on", result.challenge_created_on);
            values.put("result", result.result);
            values.put("rise_h2_ppm", result.rise_h2_ppm);
            values.put("rise_ch4_ppm", result.rise_ch4_ppm);
            values.put("cr_method", Float.valueOf(result.cr_method));
            values.put("uploaded", 1);
            db.insert("challenge_results", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void markAllUploaded() {
        // A null where clause marks every row as uploaded, for all users.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.update("challenge_results", values,null, null);
        db.close();
    }

    /**
     * With no pending rows it calls setLoading(true) on a non-null listener and returns without a
     * request. Otherwise it serializes the pending list with Gson. It then posts the script name,
     * the email and password read from default shared preferences, and the JSON through
     * ChallengeResultsUploadTask.
     */
    public void uploadPending(final LoadingListener loadingListener) {
        List<ChallengeResult> results = getPendingResults();
        if (results.size() == 0) {
            if (loadingListener != null) loadingListener.setLoading(true);
            return;
        }
        Gson jsonParser = new Gson();
        String json = jsonParser.toJson(results);
        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        params.put("script_name", "insert_challenge_results.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", json);
        ChallengeResultsUploadTask uploadTask = new ChallengeResultsUploadTask(userId, loadingListener);
        uploadTask.execute(params);
    }

    /**
     * Uploads pending results without a listener.
     */
    public void upload() {
        // Passes a null listener, which uploadPending checks before using.
        uploadPending(null);
    }
}
