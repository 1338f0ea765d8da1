/*
 * Reads and writes rows of the SQLite table "challenges" and maps the columns uid,
 * challenge_created_on, food_id, label, amount and units to Challenge objects. A challenge's
 * creation time works as its lookup key: one method lists every creation time, another lists a
 * user's times that have no row in challenge_results, and getChallenge loads a single row by time.
 * Each row carries an uploaded flag. insertChallenge writes 0, saveUploadedChallenges writes 1 for
 * challenges received from the server, and markAllUploaded sets it to 1 on every row. uploadUnsent
 * gathers the rows still at 0, serialises them to JSON and passes them, with the stored email and
 * password, to ChallengesUploadTask.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import upload.tasks.ChallengesUploadTask;

/**
 * ChallengeAdapter provides access to the challenge db table
 * It is used to fetch a challenge, all challenge creation times, unsent challenges, and pending challenges
 * It is used to insert a new challenge
 * It is also responsible for uploading challenges to the server
 */
public class ChallengeAdapter {

    /**
     * Taken once from AppSettings; each method opens its own database from this helper.
     */
    private final DatabaseHelper dbHelper;
    public ChallengeAdapter() {
        dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Returns challenge_created_on for every row of every user, in the order SQLite returns them;
     * an empty table gives an empty list.
     */
    public List<Long> getAllCreatedTimes() {
        List<Long> allCreatedTimes;

        // try-with-resources closes the database when the block ends, even if the query throws.
        try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            String format = "SELECT %s FROM %s";
            String query = String.format(format, "challenge_created_on", "challenges");
            Cursor cursor = db.rawQuery(query, null);

            allCreatedTimes = new ArrayList<>();
            while (cursor.moveToNext()) {
                allCreatedTimes.add(cursor.getLong(0));
            }

            cursor.close();
        }

        return allCreatedTimes;
    }

    /**
     * Returns the first row whose creation time equals createdTime, or null when no row matches.
     * If several users have a challenge with the same time, SQLite's first row wins.
     */
    public Challenge getChallenge(final long createdTime) {
        Challenge challenge = null;

        try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {

            // createdTime is placed into the SQL text as a plain number, so 12345 produces "WHERE
            // challenge_created_on = 12345".
            String format = "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s";
            String query = String.format(format,
                    "uid",
                    "challenge_created_on",
                    "food_id",
                    "label",
                    "amount",
                    "units",
                    "challenges",
                    "challenge_created_on",
                    createdTime);
            Cursor cursor = db.rawQuery(query, null);

            // Column indexes follow the SELECT order: 0 uid, 1 creation time, 2 food id, 3 label,
            // 4 amount, 5 units.
            if (cursor.moveToFirst()) {
                // Create the Challenge object
                challenge = new Challenge(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2),
                        cursor.getString(3), cursor.getFloat(4), cursor.getString(5));
            }

            cursor.close();
            db.close();
        }

        return challenge;
    }

    /**
     * Lists the user's challenge times that have no challenge_results row with the same time and
     * uid. EXCEPT also removes duplicates, so each time appears at most once. For example,
     * challenges at 100 and 200 with a result at 200 give [100].
     */
    public List<Long> getPendingCreatedTimes(int userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Find which challenges exist that don't have a related challenge_result row
        String format = "SELECT %s FROM %s WHERE %s = %s EXCEPT SELECT %s FROM %s WHERE %s = %s";
        String query = String.format(format,
                "challenge_created_on",
                "challenges",
                "uid",
                userId,
                "challenge_created_on",
                "challenge_results",
                "uid",
                userId);
        Cursor cursor = db.rawQuery(query, null);

        List<Long> createdTimes = new ArrayList<>();

        while (cursor.moveToNext()) {
            createdTimes.add(cursor.getLong(0));
        }

        cursor.close();
        db.close();

        return createdTimes;
    }

    /**
     * Collects rows with uploaded = 0 for all users, not only the current one.
     */
    public List<Challenge> getUnuploadedChallenges() {
        List<Challenge> challenges;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String format = "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0";
        String query = String.format(format,
                "uid",
                "challenge_created_on",
                "food_id",
                "label",
                "amount",
                "units",
                "challenges",
                "uploaded");
        Cursor cursor = db.rawQuery(query, null);

        challenges = new ArrayList<>();
        while (cursor.moveToNext()) {
            Challenge challenge = new Challenge(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2),
                    cursor.getString(3), cursor.getFloat(4), cursor.getString(5));
            challenges.add(challenge);
        }

        cursor.close();
        db.close();

        return challenges;
    }

    /**
     * Writes uploaded = 0 so the next uploadUnsent picks the row up; returns the id from
     * SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insertChallenge(final Challenge challenge) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Write the new object to the db
        ContentValues values = new ContentValues();

        values.put("uid", challenge.uid);
        values.put("challenge_created_on", challenge.challenge_created_on);
        values.put("food_id", challenge.food_id);
        values.put("label", challenge.label);
        values.put("amount", challenge.amount);
        values.put("units", challenge.units);
        values.put("uploaded", 0);

        long newId = db.insert("challenges", null, values);

        db.close();

        return newId;
    }

    /**
     * Stores challenges that already exist on the server with uploaded = 1, so they are not sent
     * again. All inserts share one transaction, and a failed insert only returns -1 and does not
     * stop the loop.
     */
    public void saveUploadedChallenges(final List<Challenge> challenges) {
        // Write the new object to the db
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (Challenge challenge : challenges) {
            ContentValues values = new ContentValues();

            values.put("uid", challenge.uid);
            values.put("challenge_created_on", challenge.challenge_created_on);
            values.put("food_id", challenge.food_id);
            values.put("label", challenge.label);
            values.put("amount", challenge.amount);
            values.put("units", challenge.units);
            values.put("uploaded", 1);

            db.insert("challenges", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * The null where clause updates every row, so the challenges of all users count as sent.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 1);

        db.update("challenges", values, null, null);
        db.close();
    }

    /**
     * Sends all unsent challenges in one request. When there are none it returns at once, calling
     * setLoading(true) on a non-null listener; otherwise the listener is handed to the upload
     * task.
     */
    public void uploadUnsent(LoadingListener callbackTarget) {
        List<Challenge> unsentChallenges = getUnuploadedChallenges();

        // No un-sent challenges, inform the listener if given
        if (unsentChallenges.size() == 0) {
            if (callbackTarget != null) {
                callbackTarget.setLoading(true);
            }
            return;
        }

        Gson parser = new Gson();
        // Gson turns the list into a JSON array, which becomes the post_data parameter.
        String json = parser.toJson(unsentChallenges);

        Map<String, String> dbParams = new LinkedHashMap<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        dbParams.put("script_name", "insert_challenges.php");
        // An email or password that was never stored becomes an empty string.
        dbParams.put("user_email", prefs.getString("email", ""));
        dbParams.put("user_password", prefs.getString("pwd", ""));
        dbParams.put("post_data", json);

        ChallengesUploadTask task = new ChallengesUploadTask(callbackTarget);
        // execute starts the task, and this method returns without waiting for its result.
        task.execute(dbParams);
    }

    /**
     * Same upload with no listener, so there is no callback in either case.
     */
    public void uploadPending() {
        uploadUnsent(null);
    }
}
