/*
 * Stores breath tests, their per-test sensor metadata and trigger checks in three SQLite tables,
 * and reads them back as Test objects, score lists, counts, averages and base-reading totals.
 * Every read of the tests table goes through queryRaw. It selects the fixed TEST_COLUMNS list and
 * maps each row into a Test by column position, so the column list and the constructor argument
 * order must change together. New rows start at uploaded = 0, unless saveTests is told otherwise.
 * sync gathers every such row from the three tables into one asynchronous POST, and
 * markAllUploaded sets the flag to 1 afterwards.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.FermentationScore;
import com.prirovo.pressdemo.DataTypes.MetaData;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.DataTypes.TestTrigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import upload.tasks.TestsUploadTask;

/**
 * The user's breath tests (tests table), with their metadata (meta_data) and trigger checks
 * (test_trigger): storing new tests, reading them back for the charts, challenges and reminders,
 * and uploading the ones not yet on the server (insert_tests.php).
 */
public class BreathLogRepo {
    /**
     * The position of each name here is the cursor index queryRaw reads: uid is 0, t_ms is 2,
     * f_score is 11, is_triggered is 39, forty columns in all. Inserting or reordering a name
     * shifts every later index in the Test constructor call. desc is quoted because DESC is an SQL
     * keyword.
     */
    private static final String TEST_COLUMNS = "uid, c_ms, t_ms, sec, ctid, did, os, app_v, fw_v, title, \"desc\", "
            + "f_score, f_score_h2, f_score_ch4, is_practice, is_failed, is_suspected_failed, is_cancelled, "
            + "h2, h2_adj, ch4_spline_ppm, h2_model, ch4_model, h2_multispline, h2_multispline_v2, h2_spline_model, "
            + "h2_multispline_log, h2_resistance_ratio, h2_baf_ratio, h2_mixed_weight, ch4_multispline, "
            + "ch4_multispline_adj, fs_version, device_gen_id, h2_ppm, ch4_ppm, battery_perc, is_untethered, "
            + "is_pre_exhale, is_triggered";

    /** A test that scored: not practice, not failed and not cancelled. */
    private static final String VALID = "is_practice = 0 AND is_failed = 0 AND is_cancelled = 0";

    /**
     * Taken once, when the repository is built. Each method asks this helper for a readable or
     * writable database rather than holding a connection of its own.
     */
    private final DatabaseHelper dbHelper = AppSettings.getDatabaseHelper();

    // region Storing

    public void saveTest(Test test) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // testValues with false stores the row at uploaded = 0, so the next sync sends this test.
        db.insert("tests", null, testValues(test, false));
    }

    /**
     * uploaded true stores the tests as already on the server, so sync skips them; false queues
     * them like saveTest does.
     */
    public void saveTests(List<Test> tests, boolean uploaded) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction around the whole loop makes the batch all-or-nothing.
        db.beginTransaction();
        try {
            for (Test test : tests) {
                db.insert("tests", null, testValues(test, uploaded));
            }
            // Without this call, endTransaction rolls back every insert of the batch. An exception
            // in the loop skips this call, so the finally block undoes the tests already inserted.
            db.setTransactionSuccessful();
        } finally {
            // Runs even when an insert throws, so the transaction is never left open on this
            // connection.
            db.endTransaction();
        }
    }

    public void saveMetaData(MetaData metaData) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // metaDataValues always sets uploaded = 0, so this row goes out with the next sync.
        db.insert("meta_data", null, metaDataValues(metaData));
    }

    /**
     * Same all-or-nothing transaction as saveTests. Unlike tests, metadata rows cannot be stored
     * as already uploaded.
     */
    public void saveMetaData(List<MetaData> metaData) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (MetaData m : metaData) {
                db.insert("meta_data", null, metaDataValues(m));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveTrigger(TestTrigger trigger) {
        ContentValues cv = new ContentValues();
        cv.put("test_created_on", trigger.test_created_on);
        cv.put("trigger", trigger.actual_trigger);
        cv.put("trigger_criteria", trigger.trigger_criteria);
        cv.put("reading_type", trigger.reading_type);
        // Booleans are stored as 1 or 0, and pendingTriggers turns them back with != 0.
        cv.put("is_test_trigger", trigger.is_test_trigger ? 1 : 0);
        // Every trigger check starts unsent and is picked up by the next sync.
        cv.put("uploaded", 0);
        dbHelper.getWritableDatabase().insert("test_trigger", null, cv);
    }

    /** Puts back a test whose deletion was undone, to be uploaded again. */
    public void restoreTest(Test test) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The deleted_test row is matched on the same uid and creation time that the test carries.
        // It is removed before the test row is inserted again at uploaded = 0.
        db.delete("deleted_test", "uid = ? AND test_created_on = ?",
                new String[]{String.valueOf(test.uid), String.valueOf(test.test_created_on)});
        db.insert("tests", null, testValues(test, false));
        // Sends the restored test right away, together with anything else still pending.
        sync();
    }

    /** Uploads the tests, metadata and trigger checks not yet on the server. */
    public void sync() {
        // An empty argument array because the filter has no placeholders; queryTests adds the
        // oldest-first ordering.
        List<Test> tests = queryTests("uploaded = 0", new String[0]);
        List<MetaData> metaData = pendingMetaData();
        List<TestTrigger> triggers = pendingTriggers();
        // With nothing pending in any of the three tables, no request is made at all.
        if (tests.isEmpty() && metaData.isEmpty() && triggers.isEmpty()) {
            return;
        }
        // Only fields marked with @Expose on Test, MetaData and TestTrigger are written to the
        // JSON; any other field stays on the device.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // LinkedHashMap keeps the parameters in the order they are put.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("script_name", "insert_tests.php");
        // Credentials come from default shared preferences; a missing key becomes an empty string.
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", gson.toJson(tests));
        params.put("meta_data", gson.toJson(metaData));
        params.put("test_trigger", gson.toJson(triggers));
        // The task runs asynchronously, so sync returns before the server answers. The rows stay
        // at uploaded = 0 until markAllUploaded runs.
        new TestsUploadTask(null).execute(params);
    }

    /** Called once the server has stored the pending tests. */
    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);
        // One UPDATE per table flips every row that is still at 0 when this method runs.
        db.update("tests", cv, "uploaded = 0", null);
        db.update("meta_data", cv, "uploaded = 0", null);
        db.update("test_trigger", cv, "uploaded = 0", null);
    }

    // endregion

    // region Tests

    public Test findTest(int uid, long testCreatedOn) {
        // Matches on uid and t_ms, the column holding the creation time. It does not filter on the
        // practice, failed or cancelled flags.
        List<Test> tests = queryTests("uid = ? AND t_ms = ?",
                new String[]{String.valueOf(uid), String.valueOf(testCreatedOn)});
        // null when nothing matches; otherwise the first row in t_ms order.
        return tests.isEmpty() ? null : tests.get(0);
    }

    /** The user's scored tests taken from start to end (both inclusive), oldest first. */
    public List<Test> getTestsBetween(int uid, long start, long end) {
        // start and end are epoch milliseconds compared with t_ms, and BETWEEN includes both
        // bounds.
        return queryTests("uid = ? AND t_ms BETWEEN ? AND ? AND " + VALID,
                new String[]{String.valueOf(uid), String.valueOf(start), String.valueOf(end)});
    }

    /** The scores of the user's scored tests taken from start to end (both inclusive), oldest first. */
    public List<FermentationScore> getFermentationScores(int uid, long start, long end) {
        List<FermentationScore> scores = new ArrayList<>();
        for (Test test : getTestsBetween(uid, start, end)) {
            // One FermentationScore per test, in the same oldest-first order, carrying the test
            // time and its three scores.
            scores.add(new FermentationScore(test.test_created_on, test.f_score, test.f_score_h2, test.f_score_ch4));
        }
        return scores;
    }

    /** The scored tests of a challenge, oldest first. */
    public List<Test> fetchTests(int uid, long challengeCreatedOn) {
        return fetchTests(uid, challengeCreatedOn, false);
    }

    /** The tests of a challenge, oldest first; failed and cancelled ones only when asked for. */
    public List<Test> fetchTests(int uid, long challengeCreatedOn, boolean includeFailed) {
        // Practice tests are always left out. includeFailed only drops the failed and cancelled
        // filters; is_suspected_failed is never filtered in either case.
        String where = "uid = ? AND c_ms = ? AND is_practice = 0"
                + (includeFailed ? "" : " AND is_failed = 0 AND is_cancelled = 0");
        return queryTests(where, new String[]{String.valueOf(uid), String.valueOf(challengeCreatedOn)});
    }

    /** Minutes from the first test to each test. */
    public List<Float> fetchTestTimes(List<Test> tests) {
        List<Float> minutes = new ArrayList<>();
        // An empty input gives an empty list, so get(0) below never runs on an empty list.
        if (tests.isEmpty()) {
            return minutes;
        }
        // Offsets are measured from the first element, so the list must be oldest first, as the
        // fetch methods return it.
        long first = tests.get(0).test_created_on;
        for (Test test : tests) {
            // Dividing by 60000f gives fractional minutes: a test 90000 ms after the first becomes
            // 1.5.
            minutes.add((test.test_created_on - first) / 60000f);
        }
        return minutes;
    }

    /**
     * One value of each scored challenge test, by the Test.META_DATA_* code: 1 duration, 2 score,
     * 3 H2 score, 4 CH4 score.
     */
    public List<Float> fetchTestMetaData(int uid, long challengeCreatedOn, int metaDataType) {
        List<Float> values = new ArrayList<>();
        for (Test test : fetchTests(uid, challengeCreatedOn)) {
            // Any code other than the three named below falls through to the overall score.
            switch (metaDataType) {
                case Test.META_DATA_DURATION:
                    values.add(test.duration);
                    break;
                case Test.META_DATA_F_SCORE_H2:
                    values.add(test.f_score_h2);
                    break;
                case Test.META_DATA_F_SCORE_CH4:
                    values.add(test.f_score_ch4);
                    break;
                case Test.META_DATA_F_SCORE:
                default:
                    values.add(test.f_score);
                    break;
            }
        }
        return values;
    }

    /** When the last of these tests was taken, or 0 without tests. */
    public long getCompletionTime(List<Test> tests) {
        // Starting at 0 makes an empty list return 0. Math.max keeps the newest time whatever
        // order the list is in.
        long last = 0;
        for (Test test : tests) {
            last = Math.max(last, test.test_created_on);
        }
        return last;
    }

    /** The newest test taken with the device, only scored ones when asked for; null if none. */
    public Test getLatestTest(int deviceId, boolean scoredOnly) {
        // ORDER BY and LIMIT travel inside the string given to queryRaw, which replaces
        // queryTests' ascending order with newest first. There is no uid filter: a test by any
        // user on that device qualifies.
        List<Test> tests = queryRaw("did = ?" + (scoredOnly ? " AND " + VALID : "") + " ORDER BY t_ms DESC LIMIT 1",
                new String[]{String.valueOf(deviceId)});
        return tests.isEmpty() ? null : tests.get(0);
    }

    /** Average score of the user's scored tests from start to end, 0 without tests. */
    public float getAverageScore(int uid, long start, long end, boolean includePractice) {
        // Failed and cancelled tests are always excluded; practice tests are excluded only when
        // includePractice is false.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT AVG(f_score) FROM tests WHERE uid = ? AND t_ms BETWEEN ? AND ? AND is_failed = 0"
                        + " AND is_cancelled = 0" + (includePractice ? "" : " AND is_practice = 0"),
                new String[]{String.valueOf(uid), String.valueOf(start), String.valueOf(end)});
        float average = 0f;
        // AVG yields NULL when no row matches, and the isNull check keeps that case at 0 rather
        // than reading it as a number.
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            average = cursor.getFloat(0);
        }
        // Closed before returning, so no cursor outlives the call.
        cursor.close();
        return average;
    }

    /** The scores of each day from the day of from to the day of to, keyed by hour of the day. */
    public LinkedHashMap<Date, LinkedHashMap<Float, FermentationScore>> getBreathLogs(int uid, long from, long to) {
        // Insertion order makes the map run from the oldest day to the newest.
        LinkedHashMap<Date, LinkedHashMap<Float, FermentationScore>> days = new LinkedHashMap<>();
        // Every day from the midnight of from's day up to to gets a key, even a day without tests.
        // For example, from on Monday afternoon and to on Wednesday morning gives keys for Monday,
        // Tuesday and Wednesday, since Wednesday's midnight is still not after to.
        long dayStart = AppUtils.startOfDay(from);
        while (dayStart <= to) {
            days.put(new Date(dayStart), new LinkedHashMap<>());
            dayStart = AppUtils.addDays(dayStart, 1);
        }
        // The query starts at midnight of the first day rather than at from, so tests earlier on
        // that day are included too.
        for (Test test : getTestsBetween(uid, AppUtils.startOfDay(from), to)) {
            // Keys and lookups both come from startOfDay, and Date equality compares milliseconds,
            // so a test finds its own day's map.
            LinkedHashMap<Float, FermentationScore> day = days.get(new Date(AppUtils.startOfDay(test.test_created_on)));
            if (day != null) {
                // Two tests with the same time-of-day key overwrite each other; the later one in
                // t_ms order stays.
                day.put(AppUtils.getTimeOfDay(test.test_created_on), new FermentationScore(test.test_created_on,
                        test.f_score, test.f_score_h2, test.f_score_ch4));
            }
        }
        return days;
    }

    // endregion

    // region Counts

    /** How many scored tests the user has taken. */
    public int countTests(int uid) {
        return count("SELECT COUNT(*) FROM tests WHERE uid = ? AND " + VALID, String.valueOf(uid));
    }

    /** How many scored tests the current user has taken. */
    public int countTests() {
        // Uses the id from AppSettings.getUserId.
        return countTests(AppSettings.getUserId());
    }

    /** How many scored tests the user has taken with the device. */
    public int countTests(int uid, int deviceId) {
        return count("SELECT COUNT(*) FROM tests WHERE uid = ? AND did = ? AND " + VALID,
                String.valueOf(uid), String.valueOf(deviceId));
    }

    /** Scored tests from start to end, or with grouped the days among them that have a test. */
    public int countTests(int uid, long start, long end, boolean grouped) {
        String range = "FROM tests WHERE uid = ? AND t_ms BETWEEN ? AND ? AND " + VALID;
        // date() divides milliseconds down to seconds and takes the local calendar day. With
        // grouped, three tests on one day and one on the next count as 2; without it they count as
        // 4.
        String sql = grouped
                ? "SELECT COUNT(DISTINCT date(t_ms / 1000, 'unixepoch', 'localtime')) " + range
                : "SELECT COUNT(*) " + range;
        return count(sql, String.valueOf(uid), String.valueOf(start), String.valueOf(end));
    }

    // endregion

    // region Readings

    /**
     * Count and sum of the base readings of a type over the device's newest tests (at most limit)
     * taken from start to end.
     */
    public Pair<Integer, Float> getBaseReadingsBetween(int readingType, int deviceId, long start, long end, int limit) {
        // The time range is applied to the metadata's test_created_on, not to the tests table.
        return baseReadings(readingType, "m.did = ? AND m.test_created_on BETWEEN ? AND ?", limit,
                String.valueOf(deviceId), String.valueOf(start), String.valueOf(end));
    }

    /** Count and sum of the base readings of a type over the device's newest tests (at most limit). */
    public Pair<Integer, Float> getLatestBaseReadings(int readingType, int deviceId, int limit) {
        // Same as getBaseReadingsBetween, with no time range.
        return baseReadings(readingType, "m.did = ?", limit, String.valueOf(deviceId));
    }

    /** The final CH4 reading of the test taken at that time, or null. */
    public Float getReadingAt(long testCreatedOn) {
        // Only the first matching metadata row is read.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT sensor_2_final_value FROM meta_data WHERE test_created_on = ?",
                new String[]{String.valueOf(testCreatedOn)});
        Float value = null;
        // A NULL or negative stored value gives null instead of a number.
        if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getFloat(0) >= 0) {
            value = cursor.getFloat(0);
        }
        cursor.close();
        return value;
    }

    // endregion

    // region Helpers

    /** The meta_data column that holds the base value of a reading type. */
    private static String baseColumn(int readingType) {
        // Several reading types share a column. Types 1 and 24, and any code not listed, read
        // base_value.
        switch (readingType) {
            case 2:
            case 7:
                return "base_T";
            case 3:
            case 8:
                return "base_H";
            case 10:
                return "base_p";
            case 4:
            case 11:
                return "sensor_2_base_value";
            case 5:
            case 6:
                return "sensor_3_base_value";
            case 21:
                return "sensor_1_base_value_a";
            case 23:
                return "sensor_1_base_value_c";
            case 1:
            case 24:
            default:
                return "base_value";
        }
    }

    /**
     * Returns the number of qualifying readings and their sum.
     */
    private Pair<Integer, Float> baseReadings(int readingType, String where, int limit, String... args) {
        String column = baseColumn(readingType);
        // The inner query keeps the newest limit readings that are above 0 and whose joined test
        // is neither failed nor cancelled, and the outer query counts and totals them. With limit
        // 5 and eight qualifying rows, it returns 5 and the sum of the newest five. TOTAL gives
        // 0.0 where SUM would give NULL, so no rows yields (0, 0). The join matches on time alone.
        String sql = "SELECT COUNT(*), TOTAL(v) FROM (SELECT m." + column + " AS v FROM meta_data m"
                + " JOIN tests t ON t.t_ms = m.test_created_on WHERE " + where + " AND m." + column + " > 0"
                + " AND t.is_failed = 0 AND t.is_cancelled = 0 ORDER BY m.test_created_on DESC LIMIT " + limit + ")";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
        int count = 0;
        float sum = 0f;
        // An aggregate query always returns one row, so the zero defaults only stand if
        // moveToFirst fails.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
            sum = cursor.getFloat(1);
        }
        cursor.close();
        return new Pair<>(count, sum);
    }

    /**
     * Reads the first column of the first row, or 0 when the query returns no row.
     */
    private int count(String sql, String... args) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    private List<Test> queryTests(String where, String[] args) {
        // Ascending t_ms makes every list from this helper oldest first.
        return queryRaw(where + " ORDER BY t_ms", args);
    }

    /**
     * whereAndOrder is placed right after WHERE, so it can carry ORDER BY and LIMIT as well as the
     * filter. args fill the ? marks in order.
     */
    private List<Test> queryRaw(String whereAndOrder, String[] args) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT " + TEST_COLUMNS + " FROM tests WHERE " + whereAndOrder, args);
        List<Test> tests = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each index here must match its position in TEST_COLUMNS.
            tests.add(new Test(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getFloat(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getFloat(11),
                    cursor.getFloat(12), cursor.getFloat(13), cursor.getInt(14), cursor.getInt(15),
                    cursor.getInt(16), cursor.getInt(17), cursor.getDouble(18), cursor.getDouble(19),
                    cursor.getDouble(20), cursor.getDouble(21), cursor.getDouble(22), cursor.getDouble(23),
                    cursor.getDouble(24), cursor.getDouble(25), cursor.getDouble(26), cursor.getDouble(27),
                    cursor.getDouble(28), cursor.getDouble(29), cursor.getDouble(30), cursor.getDouble(31),
                    cursor.getInt(32), cursor.getInt(33), cursor.getDouble(34), cursor.getDouble(35),
                    cursor.getFloat(36), cursor.getInt(37), cursor.getInt(38), cursor.getInt(39)));
        }
        cursor.close();
        return tests;
    }

    /**
     * Every metadata row still at uploaded = 0, oldest first, for sync. Indexes follow this SELECT
     * list; min_rssi and max_rssi are read as ints at 25 and 26.
     */
    private List<MetaData> pendingMetaData() {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT uid, test_created_on, did, base_T, base_H, base_p, base_value, sensor_2_base_value,"
                        + " sensor_3_base_value, final_T, final_H, final_p, final_value, sensor_2_final_value,"
                        + " sensor_3_final_value, elbow_val, on_duration, reva, resistance, sensor_1_base_value_a,"
                        + " sensor_1_final_value_a, sensor_1_base_value_c, sensor_1_final_value_c, pre_trigger_s1,"
                        + " pre_trigger_s2, min_rssi, max_rssi FROM meta_data WHERE uploaded = 0 ORDER BY test_created_on",
                null);
        List<MetaData> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(new MetaData(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2), cursor.getFloat(3),
                    cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getFloat(7),
                    cursor.getFloat(8), cursor.getFloat(9), cursor.getFloat(10), cursor.getFloat(11),
                    cursor.getFloat(12), cursor.getFloat(13), cursor.getFloat(14), cursor.getFloat(15),
                    cursor.getFloat(16), cursor.getFloat(17), cursor.getFloat(18), cursor.getFloat(19),
                    cursor.getFloat(20), cursor.getFloat(21), cursor.getFloat(22), cursor.getFloat(23),
                    cursor.getFloat(24), cursor.getInt(25), cursor.getInt(26)));
        }
        cursor.close();
        return list;
    }

    /**
     * Trigger checks still to send, oldest first, for sync.
     */
    private List<TestTrigger> pendingTriggers() {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT test_created_on, trigger, trigger_criteria, reading_type, is_test_trigger FROM test_trigger"
                        + " WHERE uploaded = 0 ORDER BY test_created_on", null);
        List<TestTrigger> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(new TestTrigger(cursor.getLong(0), cursor.getFloat(1), cursor.getFloat(2), cursor.getInt(3),
                    cursor.getInt(4) != 0));
        }
        cursor.close();
        return list;
    }

    /**
     * The keys must be the same column names that TEST_COLUMNS reads back. The uploaded argument
     * decides whether the row waits for sync.
     */
    private static ContentValues testValues(Test test, boolean uploaded) {
        ContentValues cv = new ContentValues();
        cv.put("uid", test.uid);
        cv.put("c_ms", test.challenge_created_on);
        cv.put("t_ms", test.test_created_on);
        cv.put("sec", test.duration);
        cv.put("ctid", test.ctid);
        cv.put("did", test.did);
        cv.put("os", test.phone_OS);
        cv.put("app_v", test.app_version);
        cv.put("fw_v", test.FW_version);
        cv.put("title", test.title);
        cv.put("desc", test.description);
        cv.put("f_score", test.f_score);
        cv.put("f_score_h2", test.f_score_h2);
        cv.put("f_score_ch4", test.f_score_ch4);
        // is_practice is turned into 1 or 0 here; the other flags are stored as the values Test
        // holds.
        cv.put("is_practice", test.is_practice ? 1 : 0);
        cv.put("is_failed", test.is_failed);
        cv.put("is_suspected_failed", test.is_suspected_failed);
        cv.put("is_cancelled", test.is_cancelled);
        cv.put("is_untethered", test.is_untethered);
        cv.put("is_pre_exhale", test.is_pre_exhale);
        cv.put("is_triggered", test.is_triggered);
        cv.put("h2", test.h2_ppm_no_abc);
        cv.put("h2_adj", test.h2_ppm_with_abc);
        cv.put("ch4_spline_ppm", test.ch4_spline_ppm);
        cv.put("h2_model", test.h2_ppm_model);
        cv.put("ch4_model", test.ch4_ppm_model);
        cv.put("h2_multispline", test.h2_multispline);
        cv.put("h2_multispline_v2", test.h2_multispline_v2);
        cv.put("h2_spline_model", test.h2_spline_model);
        cv.put("h2_multispline_log", test.h2_multispline_log);
        cv.put("h2_resistance_ratio", test.h2_resistance_ratio);
        cv.put("h2_baf_ratio", test.h2_baf_ratio);
        cv.put("h2_mixed_weight", test.h2_mixed_weight);
        cv.put("ch4_multispline", test.ch4_multispline);
        cv.put("ch4_multispline_adj", test.ch4_multispline_adj);
        cv.put("h2_ppm", test.h2_ppm);
        cv.put("ch4_ppm", test.ch4_ppm);
        cv.put("battery_perc", test.battery_perc);
        cv.put("fs_version", test.fs_version);
        cv.put("device_gen_id", test.device_gen_id);
        // true means the row is treated as already on the server and never sent by sync.
        cv.put("uploaded", uploaded ? 1 : 0);
        return cv;
    }

    /**
     * Maps a MetaData onto the meta_data columns.
     */
    private static ContentValues metaDataValues(MetaData m) {
        ContentValues cv = new ContentValues();
        cv.put("uid", m.uid);
        cv.put("test_created_on", m.test_created_on);
        cv.put("did", m.did);
        cv.put("base_T", m.base_temperature);
        cv.put("base_H", m.base_humidity);
        cv.put("base_p", m.base_pressure_s3);
        cv.put("base_value", m.base_value);
        cv.put("sensor_2_base_value", m.base_value_s2);
        cv.put("sensor_3_base_value", m.base_value_s3);
        cv.put("final_T", m.final_temperature);
        cv.put("final_H", m.final_humidity);
        cv.put("final_p", m.final_pressure_s3);
        cv.put("final_value", m.final_value);
        cv.put("sensor_2_final_value", m.final_value_s2);
        cv.put("sensor_3_final_value", m.final_value_s3);
        cv.put("sensor_1_base_value_a", m.base_value_s1a);
        cv.put("sensor_1_final_value_a", m.final_value_s1a);
        cv.put("sensor_1_base_value_c", m.base_value_s1c);
        cv.put("sensor_1_final_value_c", m.final_value_s1c);
        cv.put("pre_trigger_s1", m.pre_trigger_s1);
        cv.put("pre_trigger_s2", m.pre_trigger_s2);
        cv.put("elbow_val", m.elbow_val);
        cv.put("on_duration", m.on_duration);
        cv.put("reva", m.reva);
        cv.put("resistance", m.resistance);
        cv.put("min_rssi", m.rssi_min);
        cv.put("max_rssi", m.rssi_max);
        // Always 0, so every stored metadata row is sent by the next sync.
        cv.put("uploaded", 0);
        return cv;
    }

    // endregion
}
