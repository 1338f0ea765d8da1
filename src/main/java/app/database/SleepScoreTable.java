/*
 * Keeps per-user sleep scores in sleep_scores, each with a logged time, the time it pertains to, a
 * float score and an uploaded flag. insertScore stores rows with the flag at 0, and saveScores
 * stores whole batches with it at 1. uploadScores posts the 0 rows as JSON through
 * SleepScoresUploadTask. The read methods return scores in a time window, the newest-logged score
 * for a calendar day, or counts. The four-argument constructor inserts a score straight away and
 * caches the JSON of all pending scores in serializedScores.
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
import com.prirovo.pressdemo.DataTypes.SleepScore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import upload.tasks.SleepScoresUploadTask;

public class SleepScoreTable {
    private final DatabaseHelper dbHelper;
    /**
     * Set only by the four-argument constructor; null after the no-argument one.
     */
    public String serializedScores;

    /**
     * Selected columns match the SleepScore constructor order: uid, logged time, occurred time,
     * score.
     */
    private List<SleepScore> loadUnuploadedScores() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "sl_logged_ms", "sl_occurred_ms", "score",
                "sleep_scores", "uploaded");
        Cursor cursor = database.rawQuery(sql, null);
        List<SleepScore> scores = new ArrayList<>();
        while (cursor.moveToNext()) {
            scores.add(new SleepScore(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getFloat(3)));
        }
        cursor.close();
        database.close();
        return scores;
    }

    /**
     * Passes includeEndDay as true, so the window is widened by one hour on each side.
     */
    public LinkedHashMap<Date, Float> getScoresHistory(int id, long startOfFirstDay, long startOfCurrentDay) {
        return getScoresByTime(id, startOfFirstDay, startOfCurrentDay, true);
    }

    /**
     * Both bounds are inclusive and results are sorted by occurrence time. Example: from 0 to
     * 86,400,000 with includeEndDay queries -3,600,000 to 90,000,000. Scores with the same
     * sl_occurred_ms share one Date key, so only one of them stays in the map.
     */
    public LinkedHashMap<Date, Float> getScoresByTime(int id, long fromTime, long toTime, boolean includeEndDay) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // optionally widen the range by one hour on each side
        long startTime = fromTime - (includeEndDay ? 3600000 : 0);
        long endTime = toTime + (includeEndDay ? 3600000 : 0);
        String sql = String.format("SELECT %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s ASC",
                "uid", "sl_occurred_ms", "score", "sleep_scores",
                "uid", id, "sl_occurred_ms", startTime, "sl_occurred_ms", endTime, "sl_occurred_ms");
        Cursor cursor = database.rawQuery(sql, null);
        LinkedHashMap<Date, Float> scores = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            scores.put(new Date(cursor.getLong(1)), cursor.getFloat(2));
        }
        cursor.close();
        database.close();
        return scores;
    }

    /**
     * The day's start and end come from AppUtils for the calendar's instant. Among several scores
     * in that day, the one logged most recently wins. defaultScore is returned when there are
     * none.
     */
    public float getScoreForDay(int id, Calendar day, float defaultScore) {
        long startOfDay = AppUtils.startOfDay(day.getTimeInMillis());
        long endOfDay = AppUtils.endOfDay(day.getTimeInMillis());
        String sql = String.format("SELECT %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s desc LIMIT 1",
                "score", "sleep_scores",
                "uid", id, "sl_occurred_ms", startOfDay, "sl_occurred_ms", endOfDay, "sl_logged_ms");
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);
        float score = cursor.moveToNext() ? cursor.getFloat(0) : defaultScore;
        cursor.close();
        database.close();
        return score;
    }

    /**
     * Stores the row as not yet uploaded and returns its id, or -1 when insert fails.
     */
    public long insertScore(int id, long loggedTime, long occurredTime, float score) {
        ContentValues values = new ContentValues();
        values.put("uid", id);
        values.put("uid", id);
        values.put("sl_logged_ms", loggedTime);
        values.put("sl_occurred_ms", occurredTime);
        values.put("score", score);
        values.put("uploaded", 0);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long insertId = database.insert("sleep_scores", null, values);
        database.close();
        return insertId;
    }

    /**
     * Maps created_on to sl_logged_ms and pertains_to to sl_occurred_ms, marks every row uploaded,
     * and commits the batch in one transaction.
     */
    public void saveScores(List<SleepScore> scores) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        ContentValues values;
        for (SleepScore score : scores) {
            values = new ContentValues();
            values.put("uid", score.uid);
            values.put("sl_logged_ms", score.created_on);
            values.put("sl_occurred_ms", score.pertains_to);
            values.put("score", score.sleep_score);
            values.put("uploaded", 1);
            database.insert("sleep_scores", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * BETWEEN includes both ends. With uniquify set, rows are grouped by the exact sl_occurred_ms
     * value, so the count is of distinct timestamps, not calendar days. Example: two scores at the
     * same millisecond count as 1, while two at different times on one day count as 2.
     */
    public int countScoreDays(int id, long startDay, long endDay, boolean uniquify) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String dateField = "sl_occurred_ms";
        String sql = uniquify ?
            String.format("SELECT COUNT(*) FROM (SELECT %s FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s GROUP BY %s) AS data_days",
            dateField, "sleep_scores", dateField, startDay, endDay, "uid", id, dateField) :
            String.format("SELECT COUNT(*) FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s",
            "sleep_scores", dateField, startDay, endDay, "uid", id);
        Cursor cursor = database.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        database.close();
        return count;
    }

    /**
     * A bare column in WHERE is tested for truth, so this counts the user's rows whose
     * sl_occurred_ms is neither zero nor null.
     */
    public int countScores(int id) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String dateField = "sl_occurred_ms";
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s  AND %s = %s",
            "sleep_scores", dateField, "uid", id);
        Cursor cursor = database.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Sets uploaded = 1 on every row, whatever its uid.
     */
    public void markAllUploaded() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        database.update("sleep_scores", values, null, null);
        database.close();
    }

    /**
     * When nothing is pending, it calls setLoading(true) on any listener and returns without a
     * request. Otherwise it posts to insert_sleep_scores.php with the stored credentials.
     */
    public void uploadScores(LoadingListener listener) {
        List<SleepScore> unuploadedScores = loadUnuploadedScores();
        if (unuploadedScores.size() == 0) {
            if (listener != null) listener.setLoading(true);
            return;
        }

        String jsonData = new Gson().toJson(unuploadedScores);
        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager
           .getDefaultSharedPreferences(CustomApplication.getAppContext());
        params.put("script_name", "insert_sleep_scores.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", jsonData);
        (new SleepScoresUploadTask(listener)).execute(params);
    }

    /**
     * Same upload with no listener to notify.
     */
    public void uploadPendingScores() {
        uploadScores(null);
    }

    /**
     * The insert runs before the pending scores are loaded, so the new score is included in
     * serializedScores together with any earlier rows not yet uploaded.
     */
    public SleepScoreTable(int id, long loggedTime, long occurredTime, float score) {
        dbHelper = AppSettings.getDatabaseHelper();
        insertScore(id, loggedTime, occurredTime, score);
        List<SleepScore> unuploadedScores = loadUnuploadedScores();
        serializedScores = new Gson().toJson(unuploadedScores);
    }
    /**
     * Takes the shared helper and writes nothing.
     */
    public SleepScoreTable() {
        dbHelper = AppSettings.getDatabaseHelper();
    }
}
