/*
 * Reads and writes rows of period_log, each holding a user id, the time a period was logged, the
 * time it occurred, its duration and an uploaded flag. The query methods build Period objects from
 * the four data columns in that order. insertPeriod adds local rows with uploaded set to 0, while
 * saveUploadedPeriods adds rows already flagged 1. uploadPendingPeriods collects the uploaded = 0
 * rows through getUnuploadedPeriods and passes them as JSON, with the stored account credentials,
 * to PeriodLogUploadTask. markAllPeriodsUploaded sets the flag on every row.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.DataTypes.Period;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import upload.tasks.PeriodLogUploadTask;

import com.google.gson.Gson;

public class PeriodLogDao {

    private final DatabaseHelper dbHelper;

    public PeriodLogDao() {
        this.dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Inserts one period as soon as the object is built, so constructing it this way is itself a
     * database write; the no-argument constructor only obtains the helper.
     */
    public PeriodLogDao(int userId, long periodLoggedDate, long periodOccurredDate, int periodDuration) {
        this.dbHelper = AppSettings.getDatabaseHelper();
        insertPeriod(userId, periodLoggedDate, periodOccurredDate, periodDuration);
    }

    public List<Period> getPeriodsBefore(int userId, long date) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Matches one user's periods that occurred at or before date, with the newest occurrence
        // first; an empty list means no period qualifies.
        String getPeriodsQuery = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s <= %s ORDER BY %s DESC",
                "uid", "period_logged_ms", "period_occurred_ms",
                "duration", "period_log", "uid",
                userId, "period_occurred_ms", date, "period_occurred_ms");

        Cursor cursor = db.rawQuery(getPeriodsQuery, null);
        List<Period> periods = new ArrayList<>();

        while (cursor.moveToNext()) {
            periods.add(new Period(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getInt(3)));
        }
        cursor.close();
        db.close();

        return periods;
    }

    /**
     * Uses the same filter as getPeriodsBefore but keeps only the newest row. With no match the
     * loop never runs and the all-zero Period is returned, so callers see an occurrence time of 0
     * when nothing was found.
     */
    public Period findPeriodBefore(int userId, long date) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String getPeriodsQuery = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s <= %s ORDER BY %s DESC LIMIT 1",
                "uid", "period_logged_ms", "period_occurred_ms",
                "duration", "period_log", "uid",
                userId, "period_occurred_ms", date, "period_occurred_ms");

        Cursor cursor = db.rawQuery(getPeriodsQuery, null);
        Period period = new Period(0, 0, 0, 0);
        while (cursor.moveToNext()) {
            period = new Period(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getInt(3));
        }
        cursor.close();
        db.close();

        return period;
    }

    public List<Period> getPeriodsBetween(int userId, long start, long end) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Both bounds are inclusive: with start 100 and end 200, rows occurring at 100 and at 200
        // are both returned. There is no ORDER BY, so rows come in whatever order SQLite produces.
        String getPeriodsQuery = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s",
                "uid", "period_logged_ms", "period_occurred_ms",
                "duration", "period_log", "uid",
                userId, "period_occurred_ms", start, "period_occurred_ms", end);

        Cursor cursor = db.rawQuery(getPeriodsQuery, null);
        List<Period> periods = new ArrayList<>();

        while (cursor.moveToNext()) {
            periods.add(new Period(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getInt(3)));
        }
        cursor.close();
        db.close();

        return periods;
    }

    /**
     * Returns the user's newest period by occurrence time, or the all-zero Period when the user
     * has none.
     */
    public Period getLatestPeriod(int userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String getLatestPeriodQuery = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s DESC LIMIT 1",
                "uid",
                "period_logged_ms", "period_occurred_ms",
                "duration", "period_log",
                "uid", userId, "period_occurred_ms");

        Cursor cursor = db.rawQuery(getLatestPeriodQuery, null);
        Period period = new Period(0, 0, 0, 0);
        while (cursor.moveToNext()) {
            period = new Period(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getInt(3));
        }
        cursor.close();
        db.close();

        return period;
    }

    public List<Period> getUnuploadedPeriods() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Covers every user, not just one: it takes any row whose uploaded flag is still 0.
        String pendingQuery = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "period_logged_ms", "period_occurred_ms",
                "duration", "period_log", "uploaded");
        Cursor cursor = db.rawQuery(pendingQuery, null);

        List<Period> periods = new ArrayList<>();
        while (cursor.moveToNext()) {
            periods.add(new Period(cursor.getInt(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getInt(3)));
        }
        cursor.close();

        return periods;
    }

    public void insertPeriod(int uid, long loggedDate, long occurredDate, int duration) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("period_logged_ms", loggedDate);
        values.put("period_occurred_ms", occurredDate);
        values.put("duration", duration);
        values.put("uploaded", 0);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert("period_log", null, values);
        db.close();
    }

    /**
     * Inserts the given periods with uploaded = 1 so that getUnuploadedPeriods will not pick them
     * up. The transaction commits all inserts together. Nothing checks for an existing row, so
     * passing the same period twice stores it twice.
     */
    public void saveUploadedPeriods(List<Period> periods) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (Period p : periods) {
            ContentValues values = new ContentValues();
            values.put("uid", p.uid);
            values.put("period_logged_ms", p.created_on);
            values.put("period_occurred_ms", p.pertains_to);
            values.put("duration", p.duration);
            values.put("uploaded", 1);

            db.insert("period_log", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void markAllPeriodsUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 1);

        // A null where clause makes this update every row in period_log, whichever user it belongs
        // to.
        db.update("period_log", values, null, null);
    }

    public void uploadPendingPeriods() {
        List<Period> unuploadedPeriods = getUnuploadedPeriods();

        // No request is made when no rows are pending.
        if (unuploadedPeriods.size() == 0) {
            return;
        }

        // Gson serializes the Period objects into the JSON array sent as post_data.
        String postData = new Gson().toJson(unuploadedPeriods);

        Map<String, String> postParams = new LinkedHashMap<>();

        // Credentials are read from the default shared preferences under "email" and "pwd", and
        // missing keys are sent as empty strings. The LinkedHashMap keeps the parameters in the
        // order they are put.
        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        postParams.put("script_name", "insert_period_logs.php");
        postParams.put("user_email", settings.getString("email", ""));
        postParams.put("user_password", settings.getString("pwd", ""));
        postParams.put("post_data", postData);

        // The request runs inside PeriodLogUploadTask. This method returns before the request
        // finishes and does not change the uploaded flag itself.
        new PeriodLogUploadTask().execute(postParams);
    }
}
