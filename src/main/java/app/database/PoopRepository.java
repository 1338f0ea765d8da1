/*
 * Reads and writes the SQLite table stress_scores, where each row holds a uid, a logged time, an
 * occurrence time, a score and an uploaded flag. The query methods return a user's scores as maps
 * keyed by occurrence time: all of them, those within a range (optionally widened by an hour), the
 * latest logged score for one day, or a count. The upload path matches the challenge code: unsent
 * rows are serialised with Gson and passed, with credentials from AppSettings, to
 * StressScoresUploadTask, and markAllUploaded flags every row as sent. The four-argument
 * constructor inserts a score and then leaves the JSON of all unsent scores in the public json
 * field.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirovo.pressdemo.DataTypes.StressScore;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import upload.tasks.StressScoresUploadTask;

public class PoopRepository {
    /**
     * Taken from AppSettings by both constructors; each method opens and closes its own database.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Reads rows with uploaded = 0 for all users, mapped in SELECT order to uid, logged time,
     * occurrence time and score.
     */
    private List<StressScore> getUnuploadedScores() {
        List<StressScore> scores;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String format = "SELECT %s, %s, %s, %s FROM %s WHERE %s = 0";
        String query = String.format(format, "uid", "st_logged_ms", "st_occurred_ms", "score", "stress_scores", "uploaded");
        Cursor cursor = db.rawQuery(query, null);

        scores = new ArrayList<>();
        while (cursor.moveToNext()) {
            StressScore score = new StressScore(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getFloat(3));
            scores.add(score);
        }

        cursor.close();
        db.close();

        return scores;
    }

    /**
     * With no where condition, every row of stress_scores is removed, for all users.
     */
    public void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("stress_scores", "", new String[] {});

        db.close();
    }

    /**
     * Keyed by occurrence Date, with no ORDER BY, so order is whatever SQLite returns. Rows with
     * the same occurrence time collapse to one key holding the last score read.
     */
    public LinkedHashMap<Date, Float> getScoresByUser(final int userId) {
        LinkedHashMap<Date, Float> scores;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String format = "SELECT %s, %s, %s FROM %s WHERE %s = %s ";
        String query = String.format(format, "uid", "st_occurred_ms", "score", "stress_scores",
                "uid", userId);
        Cursor cursor = db.rawQuery(query, null);

        scores = new LinkedHashMap<>();

        while (cursor.moveToNext()) {
            Date date = new Date(cursor.getLong(1));
            scores.put(date, cursor.getFloat(2));
        }

        cursor.close();
        db.close();

        return scores;
    }

    /**
     * Shorthand for getScoresBetween with the one-hour margin switched on.
     */
    public LinkedHashMap<Date, Float> getScoresWithMargin(int userId, final long start, final long end){
        return getScoresBetween(userId, start, end, true);
    }

    public LinkedHashMap<Date, Float> getScoresBetween(int userId, final long start, final long end, boolean withMargin) {
        LinkedHashMap<Date, Float> set;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The margin is 3,600,000 ms. A start of 10,000,000 and an end of 20,000,000 with the
        // margin query 6,400,000 to 23,600,000, both bounds included.
        long oneHour = withMargin ? 60 * 60 * 1000 : 0;
        String format = "SELECT %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s ASC";
        String query = String.format(format, "uid", "st_occurred_ms", "score", "stress_scores",
                "uid", userId,
                "st_occurred_ms", start - oneHour,
                "st_occurred_ms", end + oneHour,
                "st_occurred_ms");
        Cursor cursor = db.rawQuery(query, null);

        set = new LinkedHashMap<>();

        while (cursor.moveToNext()) {
            Date date = new Date(cursor.getLong(1));
            set.put(date, cursor.getFloat(2));
        }

        cursor.close();
        db.close();

        return set;
    }

    /**
     * Same inclusive range and ascending order as getScoresBetween without a margin, but the keys
     * are raw milliseconds instead of Dates.
     */
    public LinkedHashMap<Long, Float> getScoresByTimeMillis(int userId, final long start, final long end) {
        LinkedHashMap<Long, Float> scores;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String format = "SELECT %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s ASC";
        String query = String.format(format, "uid", "st_occurred_ms", "score", "stress_scores",
                "uid", userId,
                "st_occurred_ms", start,
                "st_occurred_ms", end,
                "st_occurred_ms");
        Cursor cursor = db.rawQuery(query, null);

        scores = new LinkedHashMap<>();

        while (cursor.moveToNext()) {
            scores.put(cursor.getLong(1), cursor.getFloat(2));
        }

        cursor.close();
        db.close();

        return scores;
    }

    /**
     * Returns the score of the most recently logged row whose occurrence falls in the calendar day
     * of day, or defaultVal when the day has none.
     */
    public float getScoreForDay(int userId, final Calendar day, final float defaultVal) {
        float score = defaultVal;

        long start = AppUtils.startOfDay(day.getTimeInMillis());
        long end = AppUtils.endOfDay(day.getTimeInMillis());

        // Sorting by logged time descending with LIMIT 1 picks the newest entry when a day has
        // several.
        String format = "SELECT %s FROM %s " +
                "WHERE %s = %s " +
                "AND %s >= %s " +
                "AND %s <= %s " +
                "ORDER BY %s desc LIMIT 1";
        String query = String.format(format, "score", "stress_scores",
                "uid", userId,
                "st_occurred_ms", start,
                "st_occurred_ms", end,
                "st_logged_ms");

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToNext()) {
            score = cursor.getFloat(0);
        }

        cursor.close();
        db.close();

        return score;
    }

    /**
     * Stores a new score with uploaded = 0 and returns the row id, which is -1 when the insert
     * fails.
     */
    public long insertScore(final int userId, final long created, final long pertains, final float score) {
        ContentValues values = new ContentValues();

        values.put("uid", userId);
        values.put("st_logged_ms", created);
        values.put("st_occurred_ms", pertains);
        values.put("score", score);
        values.put("uploaded", 0);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long newId = db.insert("stress_scores", null, values);

        db.close();

        return newId;
    }

    /**
     * Inserts scores already on the server with uploaded = 1 in one transaction; a failed insert
     * does not stop the loop.
     */
    public void saveUploadedScores(final List<StressScore> scores) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (StressScore score : scores) {
            ContentValues values = new ContentValues();

            values.put("uid", score.uid);
            values.put("st_logged_ms", score.created_on);
            values.put("st_occurred_ms", score.pertains_to);
            values.put("score", score.stress_score);
            values.put("uploaded", 1);

            db.insert("stress_scores", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * BETWEEN includes both bounds. With grouped set, rows sharing an occurrence time count once:
     * rows at 100, 100 and 200 count 2 grouped and 3 otherwise.
     */
    public int countScores(int userId, final long start, final long end, boolean grouped) {
        int count = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String format;
        String query;
        if (grouped) { // Count distinct occurrence times of stress readings
            format = "SELECT COUNT(*) FROM (SELECT %s FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s GROUP BY %s) AS data_days";
            query = String.format(format, "st_occurred_ms", "stress_scores",
                    "st_occurred_ms", start,
                    end,
                    "uid", userId,
                    "st_occurred_ms");
        }
        else { // Count total number of stress readings
            format = "SELECT COUNT(*) FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s";
            query = String.format(format, "stress_scores",
                    "st_occurred_ms", start,
                    end,
                    "uid", userId);
        }
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return count;
    }

    /**
     * Set only by the four-argument constructor; null after the no-argument one.
     */
    public String json;

    public void uploadPending() {
        uploadUnsent(null);
    }

    /**
     * The null where clause flags every row of every user as uploaded.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 1);

        db.update("stress_scores", values, null, null);
        db.close();
    }

    /**
     * Sends all unsent scores in one request. With none, it calls setLoading(true) on a non-null
     * listener and returns; otherwise the listener goes to the task, which runs asynchronously.
     */
    public void uploadUnsent(LoadingListener listener) {
        List<StressScore> unsentScores = getUnuploadedScores();

        // No un-sent scores, inform the listener if given
        if (unsentScores.size() == 0) {
            if (listener != null) {
                listener.setLoading(true);
            }
            return;
        }

        Gson parser = new Gson();
        String json = parser.toJson(unsentScores);

        Map<String, String> dbParams = new LinkedHashMap<>();

        dbParams.put("script_name", "insert_stress_scores.php");
        dbParams.put("user_email", AppSettings.getUserEmail());
        dbParams.put("user_password", AppSettings.getUserPassword());
        dbParams.put("post_data", json);

        StressScoresUploadTask task = new StressScoresUploadTask(listener);
        task.execute(dbParams);
    }

    public PoopRepository() {
        dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Inserts the score, then serialises all unsent rows, the new one included, into json without
     * starting an upload.
     */
    public PoopRepository(int userId, final long created, final long pertains, final float score) {
        dbHelper = AppSettings.getDatabaseHelper();

        insertScore(userId, created, pertains, score);

        List<StressScore> unsentScores = getUnuploadedScores();
        Gson parser = new Gson();
        json = parser.toJson(unsentScores);
    }
}
