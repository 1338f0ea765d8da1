/*
 * Reads and writes per-test feature measurements in the local SQLite table feature_values and
 * sends the ones not yet sent to the server. saveValues writes rows with an uploaded flag,
 * getUnuploadedValues picks the rows whose flag is 0, and uploadValues turns them into JSON and
 * hands them to an upload task together with the stored account email and password.
 * markAllUploaded then sets the flag on every row. Every method takes its connection from the
 * shared DatabaseHelper.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.FeatureValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import upload.tasks.FeatureValuesUploadTask;

import com.google.gson.GsonBuilder;

import app.model.FeatureSpec;

public class FeatureValueRepository {

    /**
     * Shared helper obtained from AppSettings; each method opens its own connection from it.
     */
    private final DatabaseHelper database = AppSettings.getDatabaseHelper();

    /**
     * Removes every feature row with the given did; for example, did 12 gives "DELETE FROM
     * feature_values WHERE did = 12". Locale.US keeps the %d digits ASCII whatever the device
     * locale is.
     */
    public void deleteValue(int did) {
        String q = String.format(Locale.US, "DELETE FROM %s WHERE %s = %d", "feature_values", "did", did);
        // Try-with-resources closes the connection as soon as the statement has run.
        try (SQLiteDatabase db = database.getWritableDatabase()) {
            db.execSQL(q);
        }
    }

    /**
     * Returns the stored value for one did and feature spec, or null when no row matches; if
     * several rows match, only the first one the cursor yields is used.
     */
    public FeatureValue getValue(int did, FeatureSpec featureSpec) {
        SQLiteDatabase db = database.getReadableDatabase();

        String q = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s AND %s = %s AND %s = %s",
                "created_on", "station_id", "did", "sid", "fp_id", "val",
                // FeatureSpec holds the calibration station in ppm, the sensor in fp_id and the
                // feature in slot, as FeatureBuilder records them.
                "feature_values", "station_id", featureSpec.ppm, "did", did, "sid", featureSpec.fp_id, "fp_id", featureSpec.slot);
        // With ppm 3, did 7, fp_id 2 and slot 5, the query ends in "WHERE station_id = 3 AND did =
        // 7 AND sid = 2 AND fp_id = 5".
        Cursor cursor = db.rawQuery(q,null);
        FeatureValue value = null;
        if(cursor.moveToFirst()){
            value = new FeatureValue(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getInt(4), cursor.getFloat(5));
        }
        cursor.close();
        db.close();
        return value;
    }

    /**
     * Collects every row whose uploaded flag is 0, in the order SQLite returns them, reading the
     * columns in the same order as getValue; the list is empty once everything has been sent.
     */
    public List<FeatureValue> getUnuploadedValues() {

        String q_fea_vals = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                "created_on", "station_id", "did", "sid", "fp_id", "val", "feature_values", "uploaded", 0);

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.rawQuery(q_fea_vals,null);
        List<FeatureValue> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            FeatureValue value = new FeatureValue(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getInt(4), cursor.getFloat(5));
            list.add(value);
        }

        cursor.close();

        return list;
    }

    /**
     * COUNT(*) always yields one row, so the result is true exactly when at least one row carries
     * this did.
     */
    public boolean hasValuesForDid(int did) {
        SQLiteDatabase db = database.getReadableDatabase();
        String q = String.format("SELECT COUNT(*) FROM %s WHERE %s = %s", "feature_values", "did", did);
        Cursor cursor = db.rawQuery(q,null);
        int count = 0;
        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count > 0;
    }

    /**
     * Same check keyed on the created_on timestamp; the moveToFirst guard leaves the result false
     * if no row comes back.
     */
    public boolean hasValueAt(long created_on) {
        SQLiteDatabase db = database.getReadableDatabase();
        String q = String.format("SELECT COUNT(*) FROM %s WHERE %s = %s", "feature_values", "created_on", created_on);
        Cursor cursor = db.rawQuery(q,null);
        boolean hasValue = false;
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            hasValue = count > 0;
        }
        cursor.close();
        db.close();
        return hasValue;
    }

    /**
     * Inserts all values inside one transaction, so the writes are committed together. The return
     * value is the list size and is not a count of successful inserts, because the db.insert
     * results are not checked.
     */
    public int saveValues(List<FeatureValue> values, boolean uploaded) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        for(FeatureValue val : values) {
            ContentValues values_row = new ContentValues();
            values_row.put("did", val.did);
            values_row.put("fp_id", val.fp_id);
            values_row.put("created_on", val.test_created_on);
            values_row.put("val", val.val);
            // The value's sid is stored in station_id and its sensor_id in sid, matching the
            // column meanings that getValue relies on.
            values_row.put("station_id", val.sid);
            values_row.put("sid", val.sensor_id);
            // 1 keeps these rows out of getUnuploadedValues; 0 queues them for the next
            // uploadValues call.
            values_row.put("uploaded", uploaded ? 1 : 0);
            db.insert("feature_values", null, values_row);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return values.size();
    }

    /**
     * The null where clause sets uploaded = 1 on every row in the table, not only the rows
     * returned by the last getUnuploadedValues call.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded",1);
        db.update("feature_values", values, null, null);
    }

    /**
     * Reads the pending rows, serialises them and starts a background upload; the callback, which
     * may be null, goes to the task.
     */
    public void uploadValues(final LoadingListener callback) {
        List<FeatureValue> unuploadedValues = getUnuploadedValues();
        // When nothing is pending, no task starts and the callback is told setLoading(true) at
        // once.
        if(unuploadedValues.size() == 0) {
            if(callback != null) {
                callback.setLoading(true);
            }
            return;
        }
        // serializeNulls writes null fields as JSON null instead of leaving them out of each
        // object.
        String feat_vals = new GsonBuilder().serializeNulls().create().toJson(unuploadedValues);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // A LinkedHashMap keeps the request parameters in the order they are put.
        Map<String, String> param_map = new LinkedHashMap<>();

        param_map.put("script_name", "insert_feature_vals.php");
        // The email and password come from the default shared preferences; an empty string is used
        // when they are not stored.
        param_map.put("user_email", prefs.getString("email", ""));
        param_map.put("user_password", prefs.getString("pwd", ""));
        param_map.put("feature_vals", feat_vals);

        // The task receives the callback, and execute runs the request through the AsyncTask
        // machinery.
        FeatureValuesUploadTask ans_upload_task = new FeatureValuesUploadTask(callback);
        ans_upload_task.execute(param_map);
    }
}
