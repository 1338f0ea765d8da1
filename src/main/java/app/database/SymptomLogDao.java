/*
 * Stores and queries symptom log rows in a local SQLite database, mostly joining symptom_log with
 * the symptoms table on sy_label_ms to attach label text to each entry. Each method opens a
 * connection from the shared helper, runs one query or write, copies the cursor into plain Java
 * collections and then closes the cursor. Rows whose sy_label_ms equals Symptom.POOP hold scores:
 * some methods select only those rows and others exclude them. An uploaded column tracks sending:
 * uploadUnsent gathers rows flagged 0, serializes them with Gson and passes them to an upload
 * task, while insertUploadedEntries and markAllUploaded write the flag as 1.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry;
import com.prirovo.pressdemo.DataTypes.SymptomLogFullEntry;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import upload.tasks.SymptomLogUploadTask;
import com.google.gson.Gson;

public class SymptomLogDao {
    /**
     * Set once in the constructor; no connection is kept open between calls, because every method
     * opens and closes its own.
     */
    private final DatabaseHelper dbHelper;

    public SymptomLogDao() {
        this.dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Reads pending rows for every user, without the join, so no label text is included;
     * uploadUnsent is the only caller shown.
     */
    private List<SymptomLogEntry> getUnuploadedEntries() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                "uid",
                "sy_logged_ms",
                "sy_occurred_ms",
                "sy_label_ms",
                "value",
                "symptom_log",
                "uploaded",
                0
        ), null);
        List<SymptomLogEntry> entries = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The index advances with each getter, so the constructor arguments follow the SELECT
            // column order: uid, logged time, occurred time, label time, value. Reordering the
            // SELECT means reordering these getters too.
            int i = 0;
            SymptomLogEntry entry = new SymptomLogEntry(
                    cursor.getInt(i++),
                    cursor.getLong(i++),
                    cursor.getLong(i++),
                    cursor.getLong(i++),
                    cursor.getFloat(i)
            );
            entries.add(entry);
        }
        cursor.close();
        db.close();
        return entries;
    }

    /**
     * The empty where clause with no arguments removes every row in symptom_log, for all users.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("symptom_log", "", new String[]{});
        db.close();
    }

    /**
     * Keys are occurrence times and values are label text. The LinkedHashMap keeps insertion
     * order, so iteration follows the ascending ORDER BY. Two rows with the same sy_occurred_ms
     * collapse to the one read later. The value column is selected but not read.
     */
    public LinkedHashMap<Long, String> getLabelsOrdered(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s ORDER BY %s",
                "sy_occurred_ms",
                "label",
                "value",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms"
        ), null);
        LinkedHashMap<Long, String> dataMap = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            dataMap.put(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
        db.close();
        return dataMap;
    }

    /**
     * Returns the arithmetic mean of value over the matching rows. For example, values 2, 4 and 9
     * give 15 / 3 = 5.
     */
    public float getAverageScore(int uid, String symptomLabel, long startDate, long endDate) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The label is bound as a query argument. Only rows whose sy_label_ms differs from
        // Symptom.POOP are averaged.
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s != %s AND %s.%s=? ORDER BY %s",
                "sy_occurred_ms",
                "label",
                "value",
                "sy_label_ms",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startDate,
                "sy_occurred_ms",
                endDate,
                "sy_label_ms",
                Symptom.POOP,
                "symptoms",
                "label",
                "sy_occurred_ms"
        ), new String[]{String.valueOf(symptomLabel)});
        // The values are collected first and summed only after the cursor and database are closed.
        float mean = 0.0f;
        List<Float> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getFloat(2));
        }
        cursor.close();
        db.close();
        for (Float value : values) {
            mean += value;
        }
        // With no matching rows this returns 0 rather than dividing 0 by 0, which would give NaN
        // for a float.
        return values.size() == 0 ? 0.0f : mean / values.size();
    }

    /**
     * Only rows whose sy_label_ms differs from Symptom.POOP are included, with sy_occurred_ms
     * inside the inclusive range.
     */
    public LinkedHashMap<Long, Symptom> getSymptoms(int uid, long startTime, long endTime, boolean isSy_label_ms) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s != %s ORDER BY %s",
                "sy_occurred_ms",
                "label",
                "value",
                "sy_label_ms",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime,
                "sy_label_ms",
                Symptom.POOP,
                "sy_occurred_ms"
        ), null);
        LinkedHashMap<Long, Symptom> dataMap = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            Symptom symptom = new Symptom(cursor.getString(1), cursor.getFloat(2));
            if (isSy_label_ms) {
                dataMap.put(cursor.getLong(3), symptom);
            } else {
                symptom.setPertains_to(cursor.getLong(0));
                dataMap.put(cursor.getLong(0), symptom);
            }
        }
        cursor.close();
        db.close();
        return dataMap;
    }

    /**
     * Ranks labels by how many rows each has in the inclusive range, most first, and returns at
     * most amount labels. Rows are excluded here by the label text 'Poop' rather than by
     * sy_label_ms. The query sets no order among labels with equal counts.
     */
    public ArrayList<String> getTopSymptomLabels(int uid, long startTime, long endTime, int amount) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("SELECT %s, COUNT(*) as count FROM %s JOIN %s USING (%s) WHERE %s != 'Poop' AND %s.%s = %s AND %s >= %s AND %s <= %s GROUP BY %s ORDER BY count DESC LIMIT %s",
                "label",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "label",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime,
                "label",
                amount
        );
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<String> dataList = new ArrayList<>();
        while (cursor.moveToNext()) {
            dataList.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return dataList;
    }

    /**
     * No ORDER BY is given, so the list follows whatever order SQLite returns. uid is not
     * selected, so the caller's argument is copied into each entry.
     */
    public List<SymptomLogFullEntry> getEntriesInRange(int uid, long startTime, long endTime) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s",
                "sy_logged_ms",
                "sy_occurred_ms",
                "sy_label_ms",
                "label",
                "value",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime
        ), null);

        List<SymptomLogFullEntry> entries = new ArrayList<>();
        while (cursor.moveToNext()) {
            SymptomLogFullEntry entry = new SymptomLogFullEntry(
                    uid,
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getString(3),
                    cursor.getFloat(4)
            );
            entries.add(entry);
        }
        cursor.close();
        db.close();
        return entries;
    }

    /**
     * Looks up one entry by its logged time. It returns null when nothing matches, and if several
     * rows match, only the first returned row is used.
     */
    public SymptomLogFullEntry getEntryByLoggedMs(int uid, long created_on) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s.%s = %s",
                "sy_logged_ms",
                "sy_occurred_ms",
                "sy_label_ms",
                "label",
                "value",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "symptom_log",
                "sy_logged_ms",
                created_on
        ), null);

        SymptomLogFullEntry entry = null;
        if (cursor.moveToFirst()) {
            entry = new SymptomLogFullEntry(
                    uid,
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getString(3),
                    cursor.getFloat(4)
            );
        }
        cursor.close();
        db.close();
        return entry;
    }

    /**
     * The result is boxed as a Float and is never null, because of the default below.
     */
    public Float getLatestScore(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Sorting by sy_occurred_ms DESC with LIMIT 1 picks the most recent row with sy_label_ms
        // Symptom.POOP.
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s = %s ORDER BY %s DESC LIMIT 1",
                "sy_occurred_ms",
                "label",
                "value",
                "sy_label_ms",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_label_ms",
                Symptom.POOP,
                "sy_occurred_ms"
        ), null);
        // 5.0 is returned when the user has no score row at all.
        float mostRecentHealthScore = 5.0f;
        if (cursor.moveToFirst()) {
            mostRecentHealthScore = cursor.getFloat(2);
        }
        cursor.close();
        db.close();
        return mostRecentHealthScore;
    }

    /**
     * Reads symptom_log alone, without the join, so score rows appear even when the symptoms table
     * has no matching label. Keys come from column 2 (occurrence time) and values from column 4;
     * uid and logged time are selected but not read.
     */
    public LinkedHashMap<Long, Float> getScoreMap(int uid, long startTime, long endTime) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s AND %s = %s ORDER BY %s",
                "uid",
                "sy_logged_ms",
                "sy_occurred_ms",
                "sy_label_ms",
                "value",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime,
                "sy_label_ms",
                Symptom.POOP,
                "sy_occurred_ms"
        ), null);
        LinkedHashMap<Long, Float> entries = new LinkedHashMap<>();

        while (cursor.moveToNext()) {
            entries.put(cursor.getLong(2), cursor.getFloat(4));
        }

        cursor.close();
        database.close();

        return entries;
    }

    /**
     * This produces the same map shape as getScoreMap, but through the inner join, so a score row
     * without a matching symptoms row is dropped. The key is column 0 and the value is column 2.
     */
    public LinkedHashMap<Long, Float> getScoresByTime(int uid, long startTime, long endTime) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s = %s ORDER BY %s",
                "sy_occurred_ms",
                "label",
                "value",
                "sy_label_ms",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime,
                "sy_label_ms",
                Symptom.POOP,
                "sy_occurred_ms"
        ), null);
        LinkedHashMap<Long, Float> entries = new LinkedHashMap<>();

        while (cursor.moveToNext()) {
            entries.put(cursor.getLong(0), cursor.getFloat(2));
        }

        cursor.close();
        database.close();

        return entries;
    }

    /**
     * Works like getSymptoms, with the extra sy_logged_ms column (index 4) passed into the Symptom
     * constructor. The key choice and its overwrite behaviour are the same.
     */
    public LinkedHashMap<Long, Symptom> getSymptomsWithLogged(int uid, long startTime, long endTime, boolean isSy_label_ms) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s != %s ORDER BY %s",
                "sy_occurred_ms",
                "label",
                "value",
                "sy_label_ms",
                "sy_logged_ms",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime,
                "sy_label_ms",
                Symptom.POOP,
                "sy_occurred_ms"
        ), null);
        LinkedHashMap<Long, Symptom> dataMap = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            Symptom symptom = new Symptom(cursor.getString(1), cursor.getFloat(2), cursor.getLong(4));
            if (isSy_label_ms) {
                dataMap.put(cursor.getLong(3), symptom);
            } else {
                symptom.setPertains_to(cursor.getLong(0));
                dataMap.put(cursor.getLong(0), symptom);
            }
        }
        cursor.close();
        db.close();
        return dataMap;
    }

    /**
     * Returns occurrence time mapped to value for a single label time. Without an ORDER BY, map
     * order follows SQLite's return order, and the join yields an empty map when the label has no
     * symptoms row.
     */
    public Map<Long, Float> getScoresForLabel(int uid, long startTime, long endTime, long labelMs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s = %s",
                "sy_occurred_ms",
                "value",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime,
                "sy_label_ms",
                labelMs
        ), null);

        Map<Long, Float> scoreMap = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            scoreMap.put(cursor.getLong(0), cursor.getFloat(1));
        }

        cursor.close();
        return scoreMap;
    }

    /**
     * Each distinct label time and text pair in the range becomes an entry whose two timestamps
     * and value are 0. Only uid, label time and label text carry data.
     */
    public List<SymptomLogFullEntry> getDistinctLabels(int uid, long startTime, long endTime) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format("SELECT DISTINCT %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s",
                "sy_label_ms",
                "label",
                "symptom_log",
                "symptoms",
                "sy_label_ms",
                "symptom_log",
                "uid",
                uid,
                "sy_occurred_ms",
                startTime,
                "sy_occurred_ms",
                endTime
        ), null);

        List<SymptomLogFullEntry> entries = new ArrayList<>();
        while (cursor.moveToNext()) {
            entries.add(new SymptomLogFullEntry(
                    uid, 0, 0, cursor.getLong(0), cursor.getString(1), 0f
            ));
        }

        cursor.close();
        database.close();

        return entries;
    }

    /**
     * Writes a batch inside one transaction and flags each row uploaded = 1. This suits entries
     * that already exist on the server, so they are not sent again.
     */
    public void insertUploadedEntries(List<SymptomLogEntry> entries) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        for (SymptomLogEntry entry : entries) {
            ContentValues log = new ContentValues();
            log.put("uid", entry.uid);
            log.put("sy_logged_ms", entry.created_on);
            log.put("sy_occurred_ms", entry.pertains_to);
            log.put("sy_label_ms", entry.symptom_label_created_on);
            log.put("value", entry.symptom_score);
            log.put("uploaded", 1);

            database.insert("symptom_log", null, log);
        }

        // Marking the transaction successful before endTransaction commits it; without this call,
        // endTransaction would roll back every insert in the batch. A failed single insert returns
        // -1 and does not stop the loop.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails. The boolean is
     * stored as the integer 1 or 0.
     */
    public long insertEntry(SymptomLogEntry entry, boolean uploaded) {
        ContentValues log = new ContentValues();
        log.put("uid", entry.uid);
        log.put("sy_logged_ms", entry.created_on);
        log.put("sy_occurred_ms", entry.pertains_to);
        log.put("sy_label_ms", entry.symptom_label_created_on);
        log.put("value", entry.symptom_score);
        if (uploaded) {
            log.put("uploaded", 1);
        } else {
            log.put("uploaded", 0);
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long row = database.insert("symptom_log", null, log);
        database.close();
        return row;
    }

    public int countEntries(int uid, long startDate, long endDate, boolean group) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // This counts only rows whose sy_label_ms equals Symptom.POOP, within an inclusive time
        // range.
        String select = String.format("SELECT COUNT(*) FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s AND %s = %s",
                "symptom_log",
                "sy_occurred_ms",
                startDate,
                endDate,
                "uid",
                uid,
                "sy_label_ms",
                Symptom.POOP
                );
        // Grouping by sy_occurred_ms counts distinct timestamps rather than rows. For example,
        // rows at 100, 100 and 200 count 3 without grouping and 2 with it. BETWEEN includes both
        // endpoints.
        if (group) {
            select = String.format("SELECT COUNT(*) FROM (SELECT %s FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s AND %s = %s GROUP BY %s) AS data_days",
                    "sy_occurred_ms",
                    "symptom_log",
                    "sy_occurred_ms",
                    startDate,
                    endDate,
                    "uid",
                    uid,
                    "sy_label_ms",
                    Symptom.POOP,
                    "sy_occurred_ms"
            );
        }
        Cursor cursor = database.rawQuery(select, null);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        database.close();

        return count;
    }

    /**
     * Counts score rows for the user with no time range. The bare sy_occurred_ms term is true in
     * SQLite only for non-null, non-zero values, so rows with a 0 or null occurrence time are not
     * counted.
     */
    public int countEntriesForUser(int uid) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(String.format("SELECT COUNT(*) FROM %s WHERE %s AND %s = %s AND %s = %s",
                "symptom_log",
                "sy_occurred_ms",
                "uid",
                uid,
                "sy_label_ms",
                Symptom.POOP
                ),
                null
        );
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * With no where clause, this sets uploaded = 1 on every row of every user, whether or not the
     * row was part of a finished upload.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.update("symptom_log", values, null, null);
        db.close();
    }

    /**
     * Pairs symptom values with sleep scores by calendar day. Both subqueries group timestamps by
     * DATE(ms / 1000, 'unixepoch'), which is the UTC date, and take the largest value per day.
     * This covers all symptom rows, scores included, since sy_label_ms is not filtered. The inner
     * join keeps only days present on both sides. For example, symptoms 3 and 6 with sleep 8 on
     * one day give the pair (6, 8), and a day with no sleep score is dropped.
     */
    public List<List<Float>> getSymptomSleepPairs(int uid, long start, long end) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // MAX over the date is taken within groups that share that same date, so d is simply the
        // group's day and can be used in the join.
        String query = String.format("SELECT s.d, s.symptom, sl.sleep " +
                        "FROM " +
                        "(select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as symptom from %s where %s = %s " +
                        "AND %s IS NOT NULL " +
                        "AND %s BETWEEN %s AND %s " +
                        "GROUP BY DATE(%s / 1000, 'unixepoch')) AS s " +
                        "JOIN " +
                        "(select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as sleep from %s where %s = %s " +
                        "AND %s IS NOT NULL " +
                        "AND %s BETWEEN %s AND %s " +
                        "GROUP BY DATE(%s / 1000, 'unixepoch')) as sl " +
                        "ON s.d=sl.d",
                "sy_occurred_ms",
                "value",
                "symptom_log",
                "uid",
                uid,
                "value",
                "sy_occurred_ms",
                start,
                end,
                "sy_occurred_ms",
                "sl_occurred_ms",
                "score",
                "sleep_scores",
                "uid",
                uid,
                "score",
                "sl_occurred_ms",
                start,
                end,
                "sl_occurred_ms"
        );
        Cursor cursor = db.rawQuery(query, null);
        List<Float> symptomData = new ArrayList<>();
        List<Float> sleepData = new ArrayList<>();
        // Column 0, the day, is not read. Position k in both lists comes from the same row, and no
        // ORDER BY fixes the order of days.
        while (cursor.moveToNext()) {
            Float symptom = cursor.getFloat(1);
            Float sleep = cursor.getFloat(2);
            symptomData.add(symptom);
            sleepData.add(sleep);
        }
        cursor.close();
        db.close();

        // Index 0 holds the symptom maxima and index 1 the sleep maxima, as parallel lists of
        // equal length.
        List<List<Float>> output = new ArrayList<>();
        output.add(symptomData);
        output.add(sleepData);
        return output;
    }

    /**
     * Same daily pairing as getSymptomSleepPairs, using stress_scores and st_occurred_ms in place
     * of the sleep table. Index 1 of the result holds the daily stress maxima.
     */
    public List<List<Float>> getSymptomStressPairs(int uid, long start, long end) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("SELECT s.d, s.symptom, st.stress " +
                        "FROM " +
                        "(select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as symptom from %s where %s = %s " +
                        "AND %s IS NOT NULL " +
                        "AND %s BETWEEN %s AND %s " +
                        "GROUP BY DATE(%s / 1000, 'unixepoch')) AS s " +
                        "JOIN " +
                        "(select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as stress from %s where %s = %s " +
                        "AND %s IS NOT NULL " +
                        "AND %s BETWEEN %s AND %s " +
                        "GROUP BY DATE(%s / 1000, 'unixepoch')) as st " +
                        "ON s.d=st.d",
                "sy_occurred_ms",
                "value",
                "symptom_log",
                "uid",
                uid,
                "value",
                "sy_occurred_ms",
                start,
                end,
                "sy_occurred_ms",
                "st_occurred_ms",
                "score",
                "stress_scores",
                "uid",
                uid,
                "score",
                "st_occurred_ms",
                start,
                end,
                "st_occurred_ms"
        );
        Cursor cursor = db.rawQuery(query, null);
        List<Float> symptomData = new ArrayList<>();
        List<Float> stressData = new ArrayList<>();
        while (cursor.moveToNext()) {
            Float symptom = cursor.getFloat(1);
            Float stress = cursor.getFloat(2);
            symptomData.add(symptom);
            stressData.add(stress);
        }
        cursor.close();
        db.close();

        List<List<Float>> output = new ArrayList<>();
        output.add(symptomData);
        output.add(stressData);
        return output;
    }

    /**
     * Starts the same upload with no callback; uploadUnsent checks for a null callback.
     */
    public void upload() {
        this.uploadUnsent(null);
    }

    /**
     * When no rows are pending, it calls setLoading(true) on a non-null callback and returns
     * without sending anything. Otherwise the pending rows are serialized to a JSON array and sent
     * together with the stored email and pwd preferences, each defaulting to an empty string. This
     * method does not change the uploaded flag itself.
     */
    public void uploadUnsent(final LoadingListener callback) {
        List<SymptomLogEntry> list = getUnuploadedEntries();
        if (list.size() == 0) {
            if (callback != null) {
                callback.setLoading(true);
            }
            return;
        }
        String json = new Gson().toJson(list);
        Map<String, String> postData = new LinkedHashMap<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        postData.put("script_name", "insert_symptom_entries.php");
        postData.put("user_email", preferences.getString("email", ""));
        postData.put("user_password", preferences.getString("pwd", ""));
        postData.put("post_data", json);
        // The form map is wrapped in an array to match the task's execute argument, and the
        // callback is handed on to the task.
        new SymptomLogUploadTask(callback).execute(new Map[]{postData});
    }

    /**
     * A single no-argument completion callback, declared here as a nested interface.
     */
    public interface CompletionListener {
        void onFinished();
    }
}
