/*
 * Acts both as a list adapter of Symptom rows and as the data access point for the symptoms,
 * symptom_log and hide_symptom tables. Symptoms are keyed by uid and sy_label_ms: rows with uid 0
 * below a fixed sy_label_ms cutoff are shared defaults, and current-user rows from a second cutoff
 * on are user labels, and the query methods choose between these two sets. Local changes are
 * tracked by an uploaded flag in symptoms and by queued rows in hide_symptom. syncSymptomLabels
 * reconciles local labels against a remote list, then posts pending symptoms through
 * SymptomsUploadTask and pending hide changes through UpdateSymptomTask, which empties
 * hide_symptom once the reply code is 'H'.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.UpdateSymptom;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import upload.tasks.SymptomsUploadTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class SymptomAdapter extends ArrayAdapter<Symptom> {

    private final DatabaseHelper dbHelper;

    /**
     * A listLayoutId of -1 skips loading rows and leaves an empty adapter whose database methods
     * still work; any other id fills the adapter from getSymptomsForCurrentUser at construction.
     */
    public SymptomAdapter(int listLayoutId) {
        super(CustomApplication.getAppContext(), listLayoutId);
        this.dbHelper = AppSettings.getDatabaseHelper();

        if (listLayoutId != -1) {
            addAll(getSymptomsForCurrentUser());
        }
    }

    /**
     * Picks the rows of every user whose uploaded flag is 0; a stored hidden value of 1 becomes
     * true and any other value becomes false.
     */
    private List<Symptom> getUnuploadedSymptoms() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "sy_label_ms",
                "label", "hidden",
                "symptoms", "uploaded");

        Cursor cursor = db.rawQuery(query, null);
        List<Symptom> pendingSymptoms = new ArrayList<>();
        while (cursor.moveToNext()) {
            Symptom s;
            s = new Symptom(cursor.getInt(0), cursor.getLong(1),
                    cursor.getString(2), cursor.getInt(3) == 1);
            pendingSymptoms.add(s);
        }
        cursor.close();
        db.close();

        return pendingSymptoms;
    }

    /**
     * Empties the whole hide_symptom queue, dropping every pending hide change regardless of user.
     */
    private void clearHiddenSymptoms() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String deleteHiddenTableQuery = String.format("DELETE FROM %s",
                "hide_symptom");
        db.execSQL(deleteHiddenTableQuery);
        db.close();
    }

    public List<Symptom> getRelevantSymptoms() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Returns the shared defaults (uid 0, label time below the first cutoff) together with the
        // current user's labels created after the second cutoff, ordered by label time. DISTINCT
        // drops rows whose four columns are all equal, so duplicated default rows appear once.
        // Hidden rows are included, which lets syncSymptomLabels inspect them and flip them.
        String getRelevantSymptomsQuery = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s " +
                        "WHERE (%s = 0 AND %s < %s) OR (%s = %s AND %s > 1579176497260) ORDER BY %s",
                "uid", "sy_label_ms",
                "label", "hidden",
                "symptoms",
                "uid", "sy_label_ms", 946684800006L,
                "uid", AppSettings.getUserId(),
                "sy_label_ms",
                "sy_label_ms");

        Cursor cursor = db.rawQuery(getRelevantSymptomsQuery, null);

        List<Symptom> relevantSymptoms = new ArrayList<>();
        while (cursor.moveToNext()) {
            Symptom s;
            s = new Symptom(cursor.getInt(0), cursor.getLong(1),
                    cursor.getString(2), cursor.getInt(3) == 1);
            relevantSymptoms.add(s);
        }
        cursor.close();
        db.close();

        return relevantSymptoms;
    }

    /**
     * The organization name from AppSettings selects one of four fixed lists, and a name matching
     * none of the three checks gets the five-entry fallback. The entries are built in memory with
     * uid 0 and are not written to the database here.
     */
    public List<Symptom> getDefaultSymptoms() {
        List<Symptom> defaultSymptoms = new ArrayList<>();
        final String study = AppSettings.getOrganizationName();

        if (study.equals("Atrantil - real world study") || study.equals("Juvia pilot study")) {

            defaultSymptoms.add(new Symptom(0, Symptom.BLOATING, "Bloating", false));
            defaultSymptoms.add(new Symptom(0, Symptom.ABDOMINAL_PAIN, "Abdominal Pain", false));
            defaultSymptoms.add(new Symptom(0, Symptom.FLATULENCE, "Flatulence", false));

        } else if (study.equals("GASSI Study")) {

            defaultSymptoms.add(new Symptom(0, Symptom.NAUSEA, "Nausea", false));
            defaultSymptoms.add(new Symptom(0, Symptom.REFLUX, "Reflux", false));
            defaultSymptoms.add(new Symptom(0, Symptom.BLOATING, "Bloating", false));
            defaultSymptoms.add(new Symptom(0, Symptom.ABDOMINAL_PAIN, "Abdominal Pain", false));
            defaultSymptoms.add(new Symptom(0, Symptom.FLATULENCE, "Flatulence", false));
            defaultSymptoms.add(new Symptom(0, Symptom.BOWEL_URGENCY, "Bowel Urgency", false));

        } else if (study.equals("Johns Hopkins Medicine")) {

            defaultSymptoms.add(new Symptom(0, Symptom.NAUSEA, "Nausea", false));
            defaultSymptoms.add(new Symptom(0, Symptom.BLOATING, "Bloating", false));
            defaultSymptoms.add(new Symptom(0, Symptom.DISTENTION, "Distention", false));
            defaultSymptoms.add(new Symptom(0, Symptom.EARLY_SATIETY, "Early Satiety", false));
            defaultSymptoms.add(new Symptom(0, Symptom.BELCHING, "Belching", false));
            defaultSymptoms.add(new Symptom(0, Symptom.FLATULENCE, "Flatulence", false));
            defaultSymptoms.add(new Symptom(0, Symptom.ABDOMINAL_PAIN, "Abdominal Pain", false));
            defaultSymptoms.add(new Symptom(0, Symptom.HEARTBURN, "Heartburn", false));

        } else {

            defaultSymptoms.add(new Symptom(0, Symptom.BLOATING, "Bloating", false));
            defaultSymptoms.add(new Symptom(0, Symptom.ABDOMINAL_PAIN, "Abdominal Pain", false));
            defaultSymptoms.add(new Symptom(0, Symptom.FLATULENCE, "Flatulence", false));
            defaultSymptoms.add(new Symptom(0, Symptom.NAUSEA, "Nausea", false));
            defaultSymptoms.add(new Symptom(0, Symptom.BELCHING, "Belching", false));

        }

        return defaultSymptoms;
    }

    /**
     * Returns every row of the current user, hidden or not, ordered by label time; defaults with
     * uid 0 are not included.
     */
    public List<Symptom> getSymptomsForCurrentUser() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s",
                "uid", "sy_label_ms",
                "label", "hidden",
                "symptoms", "uid",
                AppSettings.getUserId(), "sy_label_ms");

        Cursor cursor = db.rawQuery(query, null);
        List<Symptom> relevantSymptoms = new ArrayList<>();
        while (cursor.moveToNext()) {
            Symptom s;
            s = new Symptom(cursor.getInt(0), cursor.getLong(1),
                    cursor.getString(2), cursor.getInt(3) == 1);
            relevantSymptoms.add(s);
        }
        cursor.close();
        db.close();

        return relevantSymptoms;
    }

    public float getSymptomValue(long labelMs, long before, long after) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Both bounds are exclusive and the newest log wins. With after 100 and before 200,
        // entries at 150 and 180 give the value logged at 180, and an entry at exactly 200 is
        // ignored. With no match the result is 0.
        String getSymptomValueQuery = String.format("SELECT %s FROM %s WHERE %s = %s " +
                        "AND %s < %s AND %s > %s ORDER BY %s DESC",
                "value", "symptom_log", "sy_label_ms", labelMs,
                "sy_occurred_ms", before, "sy_occurred_ms", after,
                "sy_occurred_ms");
        Cursor cursor = db.rawQuery(getSymptomValueQuery, null);

        float symptomLevel = 0;
        if (cursor.moveToFirst()) {
            symptomLevel = cursor.getFloat(0);
        }
        cursor.close();
        db.close();

        return symptomLevel;
    }

    /**
     * Builds the visible list in two passes on one open database: first the non-hidden defaults,
     * then the current user's non-hidden labels. Defaults always come before user labels, and each
     * group is sorted by label time separately.
     */
    public List<Symptom> getSymptomsToShow() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String getHiddenDefaultsQuery = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s " +
                        "WHERE %s = 0 AND %s < %s AND %s = 0 ORDER BY %s",
                "uid", "sy_label_ms",
                "label", "hidden",
                "symptoms", "uid",
                "sy_label_ms", 946684800006L,
                "hidden", "sy_label_ms");

        Cursor defaultsCursor = db.rawQuery(getHiddenDefaultsQuery, null);

        List<Symptom> hiddenSymptoms = new ArrayList<>();
        while (defaultsCursor.moveToNext()) {
            Symptom s;
            s = new Symptom(defaultsCursor.getInt(0), defaultsCursor.getLong(1),
                    defaultsCursor.getString(2), defaultsCursor.getInt(3) == 1);
            hiddenSymptoms.add(s);
        }
        defaultsCursor.close();

        // This query uses >= on the second cutoff, where getRelevantSymptoms uses >, so a label
        // created exactly at the cutoff appears here but not there.
        String getActiveNewSymptomsQuery = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s " +
                        "WHERE %s = %s AND %s = 0 AND %s >= 1579176497260 ORDER BY %s",
                "uid", "sy_label_ms",
                "label", "hidden",
                "symptoms", "uid",
                AppSettings.getUserId(), "hidden",
                "sy_label_ms",
                "sy_label_ms");

        Cursor newSymptomsCursor = db.rawQuery(getActiveNewSymptomsQuery, null);

        while (newSymptomsCursor.moveToNext()) {
            Symptom s;
            s = new Symptom(newSymptomsCursor.getInt(0), newSymptomsCursor.getLong(1),
                    newSymptomsCursor.getString(2), newSymptomsCursor.getInt(3) == 1);
            hiddenSymptoms.add(s);
        }
        newSymptomsCursor.close();
        db.close();

        return hiddenSymptoms;
    }

    /**
     * Inserts the given symptoms with uploaded = 1 inside one transaction, so
     * getUnuploadedSymptoms skips them. Nothing checks for an existing row with the same uid and
     * label time.
     */
    public void saveUploadedSymptoms(List<Symptom> symptoms) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (Symptom s : symptoms) {
            ContentValues values = new ContentValues();
            values.put("uid", s.uid);
            values.put("sy_label_ms", s.symptom_created_on);
            values.put("label", s.label);
            values.put("hidden", s.hidden);
            values.put("uploaded", 1);

            db.insert("symptoms", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * New labels start visible and not uploaded, so the next uploadSymptoms call sends them. The
     * row id from SQLiteDatabase.insert, which is -1 on failure, is narrowed to int before being
     * returned as a long.
     */
    public long insertSymptom(int uid, long labelMs, String label) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("sy_label_ms", labelMs);
        values.put("label", label);
        values.put("hidden", 0);
        values.put("uploaded", 0);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int returnValue = (int) db.insert("symptoms", null, values);
        return returnValue;
    }

    /**
     * Queues one hide_symptom row per call, and should_hide is the opposite of currentlyHidden:
     * true queues 0 and false queues 1. Repeated toggles add repeated rows, and uploadHideChanges
     * sends all of them.
     */
    public void recordHideChange(int uid, long label_ms, boolean currentlyHidden) {
        // Hide changes of default symptoms (uid 0) are not recorded.
        if (uid == 0) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("label_created_on", label_ms);
        values.put("should_hide", currentlyHidden ? 0 : 1);

        db.insert("hide_symptom", null, values);
        db.close();
    }

    public void markAllSymptomsUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 1);

        // A null where clause flags every symptom row of every user as uploaded.
        db.update("symptoms", values, null, null);
        db.close();
    }

    /**
     * The hide argument acts as the symptom's current state, and the stored flag becomes its
     * opposite: true writes hidden = 0 and false writes hidden = 1. The same boolean goes to
     * recordHideChange, which queues the matching should_hide value; for uid 0 rows only the local
     * update happens.
     */
    public void setSymptomHidden(int userId, long labelMs, boolean hide) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String updateCondition = String.format("%s = ? AND %s = ?",
                "uid", "sy_label_ms");

        ContentValues values = new ContentValues();
        values.put("hidden", hide ? 0 : 1);

        db.update("symptoms", values,
                updateCondition, new String[]{String.valueOf(userId), String.valueOf(labelMs)});
        db.close();

        recordHideChange(userId, labelMs, hide);
    }

    /**
     * remoteSymptomLabels is changed in place. Matched labels are removed, so the caller must pass
     * a mutable list, and after the loop it holds only the labels with no local row.
     */
    public void syncSymptomLabels(List<String> remoteSymptomLabels) {
        List<Symptom> localSymptoms = getRelevantSymptoms();

        // Set the hidden flag for locally saved symptoms if their label is not present in the
        // labels from the remote server
        for (Symptom s : localSymptoms) {
            // Worked case: local 'A' is hidden, local 'B' is shown, and the remote list is ['A',
            // 'C']. 'A' is flipped to shown and removed from the list, 'B' is flipped to hidden,
            // and 'C' is left to be inserted below. remove drops only the first equal entry, so a
            // second local row with the same label then finds no match and is hidden if it is
            // shown.
            if (remoteSymptomLabels.contains(s.label)) {
                if (s.hidden) {
                    setSymptomHidden(s.uid, s.symptom_created_on, true);
                }
                remoteSymptomLabels.remove(s.label);
            } else {
                if (!s.hidden) {
                    setSymptomHidden(s.uid, s.symptom_created_on, false);
                }
            }
        }

        // Create local versions of any labels that did not already exist
        int currentUserId = AppSettings.getUserId();
        // Each remaining label is inserted for the current user, with its own current-time label
        // value and uploaded = 0.
        for (String label : remoteSymptomLabels) {
            insertSymptom(currentUserId, System.currentTimeMillis(), label);
        }

        // Both uploads start background requests and return at once; the new rows and the queued
        // hide changes are sent by those requests.
        uploadUnuploadedSymptoms();
        uploadHideChanges();
    }

    /**
     * Turns every queued hide_symptom row into an UpdateSymptom that carries the label time as
     * text, with a should_hide of 1 mapped to "t" and any other value to "f".
     */
    public void uploadHideChanges() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("SELECT %s, %s FROM %s",
                "label_created_on", "should_hide",
                "hide_symptom");
        Cursor cursor = db.rawQuery(query, null);

        List<UpdateSymptom> pendingUpdates = new ArrayList<>();
        while (cursor.moveToNext()) {
            String label_ms = String.valueOf(cursor.getLong(0));
            String hide = cursor.getInt(1) == 1 ? "t" : "f";
            pendingUpdates.add(new UpdateSymptom(label_ms, hide));
        }
        cursor.close();
        db.close();

        // If there are no pending updates for the hide_symptom database, remove all the records
        if (pendingUpdates.size() == 0) {
            clearHiddenSymptoms();
            return;
        }

        // Rows stay queued until the reply code is 'H', so a failed or unrecognized reply leaves
        // them to be sent again on the next call.
        String postData = new Gson().toJson(pendingUpdates);

        Map<String, String> postParams = new HashMap<>();

        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        postParams.put("script_name", "update_symptoms.php");
        postParams.put("user_email", settings.getString("email", ""));
        postParams.put("user_password", settings.getString("pwd", ""));
        postParams.put("post_data", postData);

        new UpdateSymptomTask().execute(postParams);
    }

    /**
     * When nothing is pending, the listener, if one is given, gets setLoading(true) immediately
     * and no request is made. Otherwise the listener is passed on to SymptomsUploadTask.
     */
    public void uploadSymptoms(LoadingListener listener) {
        List<Symptom> unuploadedSymptoms = getUnuploadedSymptoms();

        if (unuploadedSymptoms.size() == 0) {
            if (listener != null)
                listener.setLoading(true);

            return;
        }

        String postData = new Gson().toJson(unuploadedSymptoms);

        Map<String, String> postParams = new LinkedHashMap<>();

        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        postParams.put("script_name", "insert_symptoms.php");
        postParams.put("user_email", settings.getString("email", ""));
        postParams.put("user_password", settings.getString("pwd", ""));
        postParams.put("post_data", postData);

        (new SymptomsUploadTask(listener)).execute(postParams);
    }

    /**
     * Same upload as uploadSymptoms, but with no listener to notify.
     */
    public void uploadUnuploadedSymptoms() {
        uploadSymptoms(null);
    }

    /**
     * Following AsyncTask, the POST runs off the main thread and the reply is handled on it.
     */
    private class UpdateSymptomTask extends AsyncTask<Map<String, String>, Void, String> {
        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> postParams = params[0];
            String payload = "";
            try {
                // An IOException leaves payload empty, which onPostExecute treats as no reply and
                // ignores.
                payload = AppUtils.sendPostRequest(postParams);
            } catch (IOException ex) {
                Log.e("FM", " !!! HTTP POST to update symptom failed !!!");
            }
            return payload;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.length() > 0) {

                Gson parser = new Gson();
                JsonResponses.DefaultJSON statusObj = null;
                // A malformed body is logged and leaves statusObj null, which ends handling
                // without clearing anything.
                try {
                    statusObj = parser.fromJson(result,
                            JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "\u263b Unparseable response from server when updating symptom label list!");
                }

                if (statusObj == null) {
                    return;
                }
                // Only code 'H' empties hide_symptom; 'I' and any other code keep the queued
                // changes.
                if (statusObj.code == 'H') {
                    Log.d("FM", "Symptom log hidden");
                    clearHiddenSymptoms();
                } else if (statusObj.code == 'I') {
                    Log.e("FM", "Server response indicates symptom log was " +
                            "not updated!");
                } else {
                    Log.e("FM", "\u263b Invalid response from server when " +
                            "updating symptom label list!");
                }
            }
        }
    }
}
