/*
 * Reads and writes medications, intake logs and regimens in the SQLite tables meds, med_logs and
 * med_regimens, and turns cursor rows into Medication, MedsLog and MedRegimen objects.
 * med_created_on links a log or a regimen to its medication and is the join key for the range
 * queries. Every method gets a database from the shared helper on each call, and most close it
 * before returning, so no connection is kept between calls. Single-row inserts set uploaded to 0
 * and list inserts set it to 1. uploadUnsyncedData sends the uploaded = 0 rows of all three tables
 * as JSON through MedsUploadTask, and markAllAsUploaded sets the flag on every row.
 * getDailyTradeNames groups getMedicationsBetween results by day, and getRegimensForMedications
 * calls getRegimen once per medication.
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
import com.prirovo.pressdemo.DataTypes.MedRegimen;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.DataTypes.MedsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import kotlin.collections.CollectionsKt;

import upload.tasks.MedsUploadTask;

public final class MedicationRepository {
    /**
     * Taken from AppSettings when the repository is built; each method opens its own database from
     * it rather than holding one open.
     */
    private DatabaseHelper dbHelper;

    public MedicationRepository() {
        this.dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Sets reg_ended_on on every med_regimens row whose reg_created_on equals the given value;
     * nothing changes if no row matches. Once the stored end is at or below the current time,
     * getRegimens(true) no longer returns that regimen, since it keeps only rows whose
     * reg_ended_on is greater than now.
     */
    public final void updateRegimenEnd(long reg_created_on, long reg_ended_on) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("reg_ended_on", reg_ended_on);

        // updating row
        db.update("med_regimens", values, String.format("%s = ?", "reg_created_on"),
                new String[] { String.valueOf(reg_created_on) });
        db.close();
    }

    // Returns a map where each key is a day and each value maps AppUtils.getTimeOfDay of the
    // consumption time to the trade name of the medication taken then
    public final LinkedHashMap<Date, LinkedHashMap<Float, String>> getDailyTradeNames(int uid,
                                                                         long firstDay, long lastDay) {
        // Map of med_consumed_on, medication
        LinkedHashMap<Long, Medication> map_med = getMedicationsBetween(uid, firstDay, lastDay);
        // Map of day, daily trade names
        LinkedHashMap<Date, LinkedHashMap<Float, String>>
                result = new LinkedHashMap<>();
        // The query orders rows by med_consumed_on and LinkedHashMap keeps insertion order, so
        // keys are ascending; copying keys and values into parallel lists lets one index walk both
        // in step.
        List<Long> keys = new ArrayList<>(map_med.keySet());
        List<Medication> values = new ArrayList<>(map_med.values());
        int index = 0;
        // end is the exclusive upper bound of the current day bucket, one AppUtils.addDays step
        // after the bucket's start.
        long end = AppUtils.addDays(firstDay, 1);
        // Each pass covers [dayStart, end) and then shifts both bounds forward one step, so
        // buckets are contiguous and never overlap. For example, with lastDay two steps after
        // firstDay the loop makes three buckets, keyed at firstDay, one step later and lastDay.
        for(long dayStart = firstDay; dayStart <= lastDay; dayStart = end, end = AppUtils.addDays(end, 1)) {
            // A fresh map per bucket, so times of day from different days never mix.
            LinkedHashMap<Float, String> daily_tn = new LinkedHashMap<>();
            // Takes every remaining record consumed before end. Because keys are sorted, index
            // only moves forward and all records are scanned once across all days; a record
            // consumed exactly at end falls into the next bucket.
            while (index < keys.size() && keys.get(index) < end) {
                // Keys within a day are AppUtils.getTimeOfDay values; two records in one bucket
                // with the same value keep only the later trade name.
                daily_tn.put(AppUtils.getTimeOfDay(keys.get(index)), values.get(index).getTrade_name());
                index++;
            }
            // Days with no records still get an entry holding an empty map, so the result has one
            // key per bucket, in day order.
            result.put(new Date(dayStart), daily_tn);
        }
        return result;
    }

    /**
     * Returns one Medication per matching log, keyed by med_consumed_on, for logs with
     * med_consumed_on in [fromDate, toDate] inclusive, joined to meds on med_created_on and in
     * ascending consumption order. uid is not part of the query; it is only copied into each
     * Medication.
     */
    public final LinkedHashMap<Long, Medication> getMedicationsBetween(int uid, long fromDate, long toDate) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String query =
                String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s.%s, %s, %s, %s  FROM %s JOIN %s USING (%s)" +
                                " WHERE %s >= %s AND %s <= %s ORDER BY %s",
                        new Object[]{"med_consumed_on",  "med_created_on", "med_logged_on",
                                "trade_name", "chemical_name", "description","default_dose",
                                "med_logs", "units_id",
                                "interval_hrs", "doses_per_interval", "original_med",
                                "med_logs",
                                "meds", "med_created_on",
                                "med_consumed_on", Long.valueOf(fromDate),
                                "med_consumed_on", Long.valueOf(toDate), "med_consumed_on"});
        // Columns are read by position in the order listed above: 0 med_consumed_on, 1
        // med_created_on, 2 med_logged_on (not read), 3 trade_name, 4 chemical_name, 5
        // description, 6 default_dose, 7 med_logs.units_id, 8 interval_hrs, 9 doses_per_interval,
        // 10 original_med.
        Cursor cursor = db.rawQuery(query, null);
        LinkedHashMap<Long, Medication> map_med = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            long medConsumedOn = cursor.getLong(0); //"med_consumed_on"
            long medCreatedOn = cursor.getLong(1);//"med_created_on",
            String tradeName = cursor.getString(3); //"trade_name"
            // NULL text columns become empty strings, so the built Medication never holds null for
            // these two fields.
            String chemicalName = cursor.isNull(4) ? "" : cursor.getString(4); //"chemical_name"
            String description = cursor.isNull(5) ? "" : cursor.getString(5); //"description"
            float defaultDoze = cursor.getFloat(6);
            // units_id is taken from med_logs rather than meds, so it carries the units recorded
            // with the intake.
            int unitsID = cursor.getInt(7);
            int intervalHrs = cursor.getInt(8);
            int dosesPerIntervals = cursor.getInt(9);
            long originalMed = cursor.getLong(10); //original_med
            Medication med = new Medication(uid, medCreatedOn, tradeName, chemicalName,
                    description, defaultDoze, unitsID, intervalHrs, dosesPerIntervals, originalMed);
            // Two logs with the same med_consumed_on share a key, so only the later row's
            // Medication is kept.
            map_med.put(medConsumedOn,//"med_consumed_on",
                    med);
        }
        cursor.close();
        db.close();

        return map_med;
    }

    /**
     * Uses the same join and inclusive range as getMedicationsBetween but returns every log as a
     * MedsLog in ascending consumption order; being a list, logs with equal consumption times are
     * all kept. uid is copied into each MedsLog, not used as a filter.
     */
    public final List<MedsLog> getMedsLogsBetween(int uid, long fromDate, long toDate) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String query =
                String.format("SELECT %s, %s, %s, %s,  %s.%s FROM %s JOIN %s USING (%s)" +
                                " WHERE %s >= %s AND %s <= %s ORDER BY %s",
                        new Object[]{"med_consumed_on",  "med_created_on",
                                "med_logged_on", "dose",
                                "med_logs", "units_id",
                                "med_logs",
                                "meds", "med_created_on",
                                "med_consumed_on", Long.valueOf(fromDate),
                                "med_consumed_on", Long.valueOf(toDate),
                                "med_consumed_on"});
        Cursor cursor = db.rawQuery(query, null);
        List<MedsLog> res = new ArrayList<>();
        while (cursor.moveToNext()) {
            long medConsumedOn = cursor.getLong(0); //"med_consumed_on"
            long medCreatedOn = cursor.getLong(1); //"med_created_on",
            long medLoggedOn = cursor.getLong(2); //"med_logged_on"
            int dose = cursor.getInt(3); //dose
            int unitsID = cursor.getInt(4); //units_id
            MedsLog mi = new MedsLog(uid, medCreatedOn, medLoggedOn, medConsumedOn,
                    dose, unitsID);
            res.add(mi);
        }
        cursor.close();
        db.close();
        return res;
    }



    /**
     * Returns med_regimens rows as MedRegimen objects ordered by reg_created_on, keeping only rows
     * whose reg_ended_on is greater than a threshold.
     */
    public final List<MedRegimen> getRegimens(boolean only_active) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // With only_active true the threshold is the current time, so only regimens ending later
        // than now are returned; with false it stays 0 and the filter keeps rows with reg_ended_on
        // above 0. Rows with a NULL reg_ended_on fail the SQL comparison in both cases.
        long millisNow = 0;
        if(only_active) {
            millisNow = System.currentTimeMillis();
        }
        String query =
                String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s" +
                                " WHERE %s > %s ORDER BY %s",
                        new Object[]{"uid", "reg_created_on",
                                "med_created_on", "dose", "units_id", "interval_hrs",
                                "dose_per_interval", "course_length_days", "course_length_doses",
                                "reg_started_on", "reg_ended_on", "reminder_times",
                                "med_regimens",
                                "reg_ended_on", millisNow, "reg_created_on"});

        // Columns are read by position in the listed order, from 0 uid to 11 reminder_times.
        Cursor cursor = db.rawQuery(query, null);
        List<MedRegimen> res = new ArrayList<>();
        while (cursor.moveToNext()) {
            int uid = cursor.getInt(0); //"uid"
            long reg_created_on = cursor.getLong(1); //"reg_created_on"
            long med_created_on = cursor.getLong(2); //"med_created_on"
            float dose = cursor.getFloat(3);
            int units_id = cursor.getInt(4);
            int  interval_hrs = cursor.getInt(5);
            float dose_per_interval = cursor.getFloat(6);
            int course_length_days = cursor.getInt(7);
            int course_length_doses = cursor.getInt(8);
            long reg_started_on = cursor.getLong(9); //med_regimens.reg_started_on
            Long reg_ended_on = cursor.getLong(10); //med_regimens.reg_ended_on
            String reminder_times = cursor.getString(11);
            MedRegimen mr = new MedRegimen(uid, reg_created_on, med_created_on, dose, units_id,
                    interval_hrs, dose_per_interval, course_length_days, course_length_doses,
                    reg_started_on, reg_ended_on, reminder_times);
            res.add(mr);
        }
        cursor.close();
        db.close();
        return res;
    }

    /**
     * Looks up the meds row whose med_created_on equals medId and returns it, or null when none
     * matches; if several match, the loop leaves the last one read.
     */
    public final Medication getMedication(long medId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String query =
                String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                        new Object[]{"uid",  "med_created_on", "trade_name",
                                "chemical_name", "description", "default_dose", "units_id", "interval_hrs",
                                "doses_per_interval", "original_med",
                                "meds", "med_created_on", Long.valueOf(medId)});
        Cursor cursor = db.rawQuery(query, null);
        Medication med = null; // do not forget to close
        while (cursor.moveToNext()) {
            int uid = cursor.getInt(0); //"uid"
            long med_created_on = cursor.getLong(1); //"med_created_on"
            String trade_name = cursor.getString(2);
            String chemical_name = cursor.isNull(3) ? "" : cursor.getString(3);
            String description = cursor.isNull(4) ? "" : cursor.getString(4);
            float default_dose = cursor.getFloat(5);
            int units_id = cursor.getInt(6);
            int  interval_hrs = cursor.getInt(7);
            int doses_per_interval = cursor.getInt(8);
            // A NULL original_med becomes 0.
            long original_med = cursor.isNull(9) ? 0 : cursor.getLong(9);
            med = new  Medication(uid, med_created_on, trade_name, chemical_name, description,
                    default_dose, units_id, interval_hrs, doses_per_interval, original_med);
        }
        cursor.close();
        db.close();

        return med;
    }

    /**
     * Runs one getRegimen query per medication, in list order, and skips medications that have no
     * regimen; an empty input gives an empty list.
     */
    public final List<MedRegimen> getRegimensForMedications(List<Medication> activeMeds) {
        List<MedRegimen> regimens = new ArrayList<>();
        for(Medication medication : activeMeds) {
            MedRegimen regimen = getRegimen(medication.getMed_created_on());
            if(regimen != null) {
                regimens.add(regimen);
            }
        }
        return regimens;
    }

    /**
     * Returns one Medication per distinct trade_name, sorted by trade name.
     */
    public final List<Medication> getDistinctMedications() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String query =
                String.format("SELECT DISTINCT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s" +
                                " GROUP BY %s ORDER BY %s",
                        new Object[]{"uid",  "med_created_on", "trade_name",
                                "chemical_name", "description", "default_dose", "units_id", "interval_hrs",
                                "doses_per_interval", "original_med",
                                "meds", "trade_name",  "med_created_on"});
        // GROUP BY trade_name collapses rows sharing a trade name into one; SQLite fills the
        // other, non-grouped columns from a row of that group, so this query does not fix which
        // medication stands for a name.
        Cursor cursor = db.rawQuery(query, null);
        List<Medication> meds = new ArrayList<>();
        // Null text columns become empty strings and a NULL original_med becomes 0, as in
        // getMedication.
        while (cursor.moveToNext()) {
            int uid = cursor.getInt(0); //"uid"
            long med_created_on = cursor.getLong(1); //"med_created_on"
            String trade_name = cursor.getString(2);
            String chemical_name = cursor.isNull(3) ? "" : cursor.getString(3);
            String description =  cursor.isNull(4) ? "" : cursor.getString(4);
            float default_dose = cursor.getFloat(5);
            int units_id = cursor.getInt(6);
            int interval_hrs = cursor.getInt(7);
            int doses_per_interval = cursor.getInt(8);
            long original_med = cursor.isNull(9) ? 0 : cursor.getLong(9); //original_med
            Medication med = new  Medication(uid, med_created_on, trade_name,
                    chemical_name, description, default_dose, units_id,
                    interval_hrs, doses_per_interval, original_med);
            meds.add(med);
        }
        // The in-memory sort by TradeNameComparator replaces the SQL ORDER BY med_created_on;
        // lists of zero or one item are left as they are.
        if(meds.size() > 1) {
            CollectionsKt.sortWith(meds, new TradeNameComparator<>());
        }
        cursor.close();
        db.close();

        return meds;
    }

    /**
     * Returns the regimen for one medication, or null if it has none. Rows come ordered by
     * reg_created_on and each pass overwrites regimen, so with several regimens the one with the
     * largest reg_created_on is returned.
     */
    public final MedRegimen getRegimen(long medCreatedOn) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String query =
                String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s" +
                                " WHERE %s = %s ORDER BY %s",
                        new Object[]{"uid", "reg_created_on",
                                "med_created_on", "dose", "units_id", "interval_hrs",
                                "dose_per_interval", "course_length_days", "course_length_doses",
                                "reg_started_on", "reg_ended_on", "reminder_times",
                                "med_regimens",
                                "med_created_on", medCreatedOn, "reg_created_on"});

        Cursor cursor = db.rawQuery(query, null);
        MedRegimen regimen = null; // dont forget to to close
        while (cursor.moveToNext()) {
            int uid = cursor.getInt(0); //"uid"
            long reg_created_on = cursor.getLong(1); //"reg_created_on"
            long med_created_on = cursor.getLong(2); //"med_created_on"
            float dose = cursor.getFloat(3);
            int units_id = cursor.getInt(4);
            int  interval_hrs = cursor.getInt(5);
            float dose_per_interval = cursor.getFloat(6);
            int course_length_days = cursor.getInt(7);
            int course_length_doses = cursor.getInt(8);
            long reg_started_on = cursor.getLong(9); //med_regimens.reg_started_on
            long reg_ended_on = cursor.getLong(10); //med_regimens.reg_ended_on
            String reminderTimes = cursor.getString(11);
            regimen = new MedRegimen(uid, reg_created_on, med_created_on, dose, units_id,
                    interval_hrs, dose_per_interval, course_length_days, course_length_doses,
                    reg_started_on, reg_ended_on, reminderTimes);
        }
        cursor.close();
        db.close();

        return regimen;
    }


    /**
     * Returns up to count medications that have at least one log; the inner join drops medications
     * with no med_logs rows.
     */
    public final List<Medication> getRecentMedications(int count) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // uid and units_id are qualified with meds because both tables have those columns.
        // Grouping on med_created_on gives one row per medication, ordered by the med_consumed_on
        // SQLite reports for each group, newest first, with LIMIT capping the row count; column 10
        // is used only for that ordering and is not read.
        String query = String.format("SELECT %s.%s, %s, %s, %s, %s, %s, %s.%s, %s, %s, %s, %s FROM %s" +
                        " JOIN %s USING (%s) GROUP BY %s ORDER BY %s DESC LIMIT %s",
                new Object[]{"meds", "uid", "med_created_on",
                "trade_name", "chemical_name", "description", "default_dose", "meds", "units_id",
                        "interval_hrs", "doses_per_interval", "original_med",
                        "med_consumed_on", "meds",  "med_logs", "med_created_on",
                        "med_created_on", "med_consumed_on", Integer.valueOf(count)});
        // A readable database is enough here, as this method only queries.
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<Medication> meds = new ArrayList<>();
        while (cursor.moveToNext()) {
            int uid = cursor.getInt(0);
            long med_created_on = cursor.getLong(1);
            String trade_name = cursor.getString(2);
            String chemical_name = cursor.isNull(3) ? "" : cursor.getString(3);
            String description =  cursor.isNull(4) ? "" : cursor.getString(4);
            float default_dose = cursor.getFloat(5);
            int units_id = cursor.getInt(6);
            int interval_hrs = cursor.getInt(7);
            int doses_per_interval = cursor.getInt(8);
            long original_med = cursor.isNull(9) ? 0 : cursor.getLong(9);
            meds.add(new Medication(uid, med_created_on, trade_name, chemical_name,
                    description, default_dose, units_id, interval_hrs, doses_per_interval,
                    original_med));
        }
        cursor.close();
        db.close();

        return meds;
    }

    /**
     * Inserts one regimen with uploaded = 0 so uploadUnsyncedData will pick it up, and returns the
     * row id from SQLiteDatabase.insert, which is -1 on failure.
     */
    public final long insertRegimen(MedRegimen med_regimen) {
        ContentValues values = new ContentValues();
        values.put("uid", Integer.valueOf(med_regimen.getUid()));
        values.put("reg_created_on", Long.valueOf(med_regimen.getReg_created_on()));
        values.put("med_created_on", Long.valueOf(med_regimen.getMed_created_on()));
        values.put("dose", Float.valueOf(med_regimen.getDose()));
        values.put("units_id", Integer.valueOf(med_regimen.getUnits_id()));
        values.put("interval_hrs", Integer.valueOf(med_regimen.getInterval_hrs()));
        values.put("dose_per_interval", Float.valueOf(med_regimen.getDose_per_interval()));
        values.put("course_length_days", Integer.valueOf(med_regimen.getCourse_length_days()));
        values.put("course_length_doses", Integer.valueOf(med_regimen.getCourse_length_doses()));
        values.put("reg_started_on", Long.valueOf(med_regimen.getReg_started_on()));
        values.put("reg_ended_on", med_regimen.getReg_ended_on());
        values.put("reminder_times", med_regimen.getReminder_times());
        values.put("uploaded", Integer.valueOf(0));

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId =  db.insert("med_regimens", null, values);
        db.close();

        return rowId;
    }

    /**
     * Inserts all regimens in one transaction with uploaded = 1, so these rows are not sent by
     * uploadUnsyncedData.
     */
    public final int insertRegimens(List<MedRegimen> med_regimens) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();

        int res = 0;
        for (MedRegimen med_regimen : med_regimens) {
            ContentValues values = new ContentValues();
            values.put("uid", Integer.valueOf(med_regimen.getUid()));
            values.put("reg_created_on", Long.valueOf(med_regimen.getReg_created_on()));
            values.put("med_created_on", Long.valueOf(med_regimen.getMed_created_on()));
            values.put("dose", Float.valueOf(med_regimen.getDose()));
            values.put("units_id", Integer.valueOf(med_regimen.getUnits_id()));
            values.put("interval_hrs", Integer.valueOf(med_regimen.getInterval_hrs()));
            values.put("dose_per_interval", Float.valueOf(med_regimen.getDose_per_interval()));
            values.put("course_length_days", Integer.valueOf(med_regimen.getCourse_length_days()));
            values.put("course_length_doses", Integer.valueOf(med_regimen.getCourse_length_doses()));
            values.put("reg_started_on", Long.valueOf(med_regimen.getReg_started_on()));
            values.put("reg_ended_on", med_regimen.getReg_ended_on());
            values.put("reminder_times", med_regimen.getReminder_times());
            values.put("uploaded", Integer.valueOf(1));
            db.insert("med_regimens", null, values);
            // res counts list items rather than insert results, so it equals med_regimens.size()
            // once the loop ends.
            res++;
        }
        // Marking the transaction successful before endTransaction commits all inserts together;
        // without it, endTransaction rolls them back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return res;
    }

    /**
     * Inserts one medication with uploaded = 0 and returns its row id, or -1 on failure;
     * chemical_name and description are stored as given, null included.
     */
    public final long insertMedication(Medication medication) {
        ContentValues values = new ContentValues();
        values.put("uid", Integer.valueOf(medication.getUid()));
        values.put("med_created_on", Long.valueOf(medication.getMed_created_on()));
        values.put("trade_name", medication.getTrade_name());
        values.put("chemical_name",medication.getChemical_name());
        values.put("description", medication.getDescription());
        values.put("default_dose", Float.valueOf(medication.getDefault_dose()));
        values.put("units_id", Integer.valueOf(medication.getUnits_id()));
        values.put("interval_hrs", Integer.valueOf(medication.getInterval_hrs()));
        values.put("doses_per_interval", Integer.valueOf(medication.getDoses_per_interval()));
        values.put("original_med", Long.valueOf(medication.getOriginal_med()));
        values.put("uploaded", Integer.valueOf(0));

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId =  db.insert("meds", null, values);
        db.close();

        return rowId;
    }

    /**
     * Inserts one intake log with uploaded = 0 and returns its row id, or -1 on failure; its
     * med_created_on ties it to a meds row for the joins in the range queries.
     */
    public final long insertMedsLog(MedsLog medication_log) {
        ContentValues values = new ContentValues();
        values.put("uid", Integer.valueOf(medication_log.getUid()));
        values.put("med_created_on", Long.valueOf(medication_log.getMed_created_on()));
        values.put("med_logged_on", Long.valueOf(medication_log.getMed_logged_on()));
        values.put("med_consumed_on", Long.valueOf(medication_log.getMed_consumed_on()));
        values.put("dose", Integer.valueOf(medication_log.getDose()));
        values.put("units_id", Integer.valueOf(medication_log.getUnits_id()));
        values.put("uploaded", Integer.valueOf(0));

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId =  db.insert("med_logs", null, values);
        db.close();

        return rowId;
    }

    /**
     * Batch form of insertMedsLog: one transaction, uploaded = 1 on every row, and a return value
     * equal to the list size.
     */
    public final int insertMedsLogs(List<MedsLog> medication_logs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();

        int res = 0;
        for (MedsLog medication_log : medication_logs) {
            ContentValues values = new ContentValues();
            values.put("uid", Integer.valueOf(medication_log.getUid()));
            values.put("med_created_on", Long.valueOf(medication_log.getMed_created_on()));
            values.put("med_logged_on", Long.valueOf(medication_log.getMed_logged_on()));
            values.put("med_consumed_on", Long.valueOf(medication_log.getMed_consumed_on()));
            values.put("dose", Integer.valueOf(medication_log.getDose()));
            values.put("units_id", Integer.valueOf(medication_log.getUnits_id()));
            values.put("uploaded", Integer.valueOf(1));
            db.insert("med_logs", null, values);
            res++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return res;

    }

    /**
     * Inserts medications in one transaction with uploaded = 1 and returns the list size.
     */
    public final int insertMedications(List<Medication> medications) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        int res = 0;
        for (Medication medication : medications) {
            ContentValues values = new ContentValues();
            values.put("uid", Integer.valueOf(medication.getUid()));
            values.put("med_created_on", Long.valueOf(medication.getMed_created_on()));
            values.put("trade_name", medication.getTrade_name());
            // Unlike insertMedication, null chemical_name and description are stored as empty
            // strings.
            if(medication.getChemical_name() == null) {
                values.put("chemical_name", "");
            }
            else {
                values.put("chemical_name", medication.getChemical_name());
            }
            if(medication.getDescription() == null) {
                values.put("description", "");
            }
            else {
                values.put("description", medication.getDescription());
            }

            values.put("default_dose", Float.valueOf(medication.getDefault_dose()));
            values.put("units_id", Integer.valueOf(medication.getUnits_id()));
            values.put("interval_hrs", Integer.valueOf(medication.getInterval_hrs()));
            values.put("doses_per_interval", Integer.valueOf(medication.getDoses_per_interval()));
            values.put("original_med", Long.valueOf(medication.getOriginal_med()));
            values.put("uploaded", Integer.valueOf(1));
            db.insert("meds", null, values);
            res++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return res;
    }

    /**
     * Sets uploaded = 1 on every row of meds, med_logs and med_regimens with no filter, so a later
     * uploadUnsyncedData finds nothing to send until new single-row inserts arrive.
     */
    public final void markAllAsUploaded() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", Integer.valueOf(1));
        db.update("meds", values,
                null, null);
        db.update("med_logs", values, null, null);
        db.update("med_regimens", values, null,
                null);
        db.close();
    }

    /**
     * Collects the uploaded = 0 rows of meds, med_logs and med_regimens, serialises each list to
     * JSON and starts a MedsUploadTask with them; the uploaded flags are not changed here.
     */
    public final void uploadUnsyncedData(LoadingListener listener) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0",
                new Object[]{"uid", "med_created_on", "trade_name",
                        "chemical_name", "description",
                        "default_dose", "units_id", "interval_hrs", "doses_per_interval",
                        "original_med",
                        "meds", "uploaded"});
        // Unlike the read methods above, NULL chemical_name and description are passed through
        // here instead of being replaced with empty strings.
        Cursor medsCursor = db.rawQuery(query, null);

        List<Medication> med_list = new ArrayList<>();
        while (medsCursor.moveToNext()) {
            int uid = medsCursor.getInt(0);
            long med_created_on = medsCursor.getLong(1);
            String trade_name = medsCursor.getString(2);
            String chemical_name = medsCursor.getString(3);
            String description = medsCursor.getString(4);
            float defaultDoze = medsCursor.getFloat(5);
            int unitsID = medsCursor.getInt(6);
            int intervalHrs = medsCursor.getInt(7);
            int dosesPerIntervals = medsCursor.getInt(8);
            long originalMed = medsCursor.getLong(9);
            med_list.add(new Medication(uid, med_created_on, trade_name, chemical_name, description,
                    defaultDoze, unitsID, intervalHrs, dosesPerIntervals,
                    originalMed));
        }
        medsCursor.close();
        // query is reused for the med_logs and then the med_regimens read; each cursor is closed
        // before the next query runs.
        query = String.format("SELECT %s, %s, %s, %s,  %s, %s FROM %s WHERE %s = 0",
                new Object[]{"uid", "med_created_on", "med_logged_on", "med_consumed_on",
                        "dose", "units_id",
                        "med_logs", "uploaded"});
        Cursor logsCursor = db.rawQuery(query, null);

        List<MedsLog> medLogs = new ArrayList<>();
        while (logsCursor.moveToNext()) {
            int uid = logsCursor.getInt(0);
            long med_created_on = logsCursor.getLong(1);
            long med_logged_on = logsCursor.getLong(2);
            long med_consumed_on = logsCursor.getLong(3);
            int dose = logsCursor.getInt(4);
            int unitsID = logsCursor.getInt(5);
            MedsLog med = new MedsLog(uid, med_created_on, med_logged_on, med_consumed_on,
                    dose, unitsID);
            medLogs.add(med);
        }
        logsCursor.close();


        query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s  FROM %s" +
                        " WHERE %s = 0",
                new Object[]{"uid", "reg_created_on",
                        "med_created_on", "dose", "units_id", "interval_hrs",
                        "dose_per_interval", "course_length_days", "course_length_doses",
                        "reg_started_on", "reg_ended_on", "reminder_times",
                        "med_regimens",
                        "uploaded"});

        Cursor regimensCursor = db.rawQuery(query, null);

        List<MedRegimen> regimens = new ArrayList<>();
        while (regimensCursor.moveToNext()) {
            int uid = regimensCursor.getInt(0);
            long reg_created_on = regimensCursor.getLong(1);
            long med_created_on = regimensCursor.getLong(2);
            float dose = regimensCursor.getFloat(3);
            int units_id = regimensCursor.getInt(4);
            int interval_hrs = regimensCursor.getInt(5);
            float dose_per_interval = regimensCursor.getFloat(6);
            int course_length_days = regimensCursor.getInt(7);
            int course_length_doses = regimensCursor.getInt(8);
            long reg_started_on = regimensCursor.getLong(9);
            Long reg_ended_on = regimensCursor.getLong(10);
            String reminderTimes = regimensCursor.getString(11);
            MedRegimen med = new MedRegimen(uid,  reg_created_on, med_created_on,
                    dose, units_id, interval_hrs,  dose_per_interval, course_length_days,
                    course_length_doses, reg_started_on, reg_ended_on, reminderTimes);
            regimens.add(med);
        }
        regimensCursor.close();
        // When all three lists are empty no task starts; the listener, if given, gets
        // setLoading(true) and the method returns.
        if (med_list.size() == 0 && medLogs.size() == 0 && regimens.size() == 0) {
            if (listener != null)
                listener.setLoading(true);
            return;
        }
        // Gson turns each list into a JSON array; by Gson's default, null fields are left out of
        // the output.
        Gson parser = new Gson();
        String json_medications = parser.toJson(med_list);
        String json_med_logs = parser.toJson(medLogs);
        String json_regimens = parser.toJson(regimens);
        // LinkedHashMap keeps the parameters in insertion order for MedsUploadTask.
        Map<String, String> postDataParams = new LinkedHashMap<>();
        // The account email and password are read from default SharedPreferences under the keys
        // email and pwd, with empty strings when absent.
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        postDataParams.put("script_name", "insert_all_med_data.php");
        postDataParams.put("user_email",
                sharedPref.getString("email", ""));
        postDataParams.put("user_password",
                sharedPref.getString("pwd", ""));
        postDataParams.put("medications", json_medications);
        postDataParams.put("medication_entries", json_med_logs);
        postDataParams.put("medication_regimens", json_regimens);

        // The task gets the same listener that the empty case above would have notified.
        new MedsUploadTask(listener).execute(postDataParams);

    }

}
