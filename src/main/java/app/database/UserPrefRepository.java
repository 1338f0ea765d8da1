/*
 * Stores a user's answers to preference questions in user_pref_ans and keeps the server in step.
 * New answers are saved with uploaded = 0 and sent by syncPrefsWithCallback through
 * InsertPrefsTask. Edits made by updatePref change the local row and are queued in
 * updated_user_prefs; uploadUpdatedPrefs sends that queue, and UploadPrefsTask clears it on a code
 * 'H' reply. getPref, getPrefsByUser and getAnsweredOnMs order rows by answered_on_ms and keep the
 * last one read. seedDefaultPrefs writes a starting set of answers and then triggers a sync.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.UpdateUserPref;
import com.prirovo.pressdemo.DataTypes.UserPref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import upload.tasks.InsertPrefsTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class UserPrefRepository {

    /**
     * Shared helper from AppSettings; the methods open connections from it as needed.
     */
    private final DatabaseHelper database = AppSettings.getDatabaseHelper();

    /**
     * Returns every answer whose uploaded flag is 0, across all uids, for syncPrefsWithCallback to
     * send.
     */
    private List<UserPref> loadPendingPrefs() {

        SQLiteDatabase db = database.getWritableDatabase();
        String qq_user_pref_ans = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s", "upqid", "uid", "answered_on_ms", "val", "user_pref_ans", "uploaded", 0);
        Cursor cursor = db.rawQuery(qq_user_pref_ans, null);
        List<UserPref> list = new ArrayList<>();
        while (cursor.moveToNext()) {
             UserPref ans = new UserPref(cursor.getInt(0),cursor.getInt(1),cursor.getLong(2), cursor.getString(3));
             list.add(ans);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the whole queue of edits recorded by updatePref; there is no filter, because rows
     * leave the queue only through deleteUpdatedPrefs.
     */
    private List<UpdateUserPref> loadUpdatedPrefs() {
        String qq = String.format("SELECT %s, %s, %s FROM %s", "upqid", "answered_ms_key", "val", "updated_user_prefs");
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.rawQuery(qq, null);
        List<UpdateUserPref> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            UpdateUserPref pref = new UpdateUserPref(cursor.getInt(0),cursor.getLong(1),cursor.getString(2));
            list.add(pref);
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes by answered_ms_key alone, so every queued edit of the same original timestamp is
     * removed with it.
     */
    private void deleteUpdatedPrefs(List<UpdateUserPref> list) {
        SQLiteDatabase db = database.getWritableDatabase();
        for(UpdateUserPref pref : list) {
            String q = String.format("DELETE FROM %s WHERE %s = %s", "updated_user_prefs", "answered_ms_key", pref.getAnswered_on_key());
            db.execSQL(q);
        }
        db.close();
    }

    /**
     * Rows are sorted by answered_on_ms in ascending order and the loop keeps overwriting, so the
     * result is the newest timestamp for the question over all users. It is 0 when the question
     * has no answer.
     */
    public long getAnsweredOnMs(int uqpid){

        SQLiteDatabase database = this.database.getWritableDatabase();
        String qq = String.format("SELECT %s FROM %s WHERE %s = %s ORDER BY %s", "answered_on_ms", "user_pref_ans", "upqid", uqpid, "answered_on_ms");
        Cursor cursor = database.rawQuery(qq, null);
        long answered_on  = 0;
        while (cursor.moveToNext()) {
            answered_on = cursor.getLong(0);
        }
        cursor.close();
        return answered_on;
    }

    /**
     * Returns the newest answer for this user and question, or null if none exists. For example,
     * rows answered at 100 and 200 are read in that order, and the row at 200 is kept.
     */
    public UserPref getPref(int uid, int upqid) {
        SQLiteDatabase db = database.getWritableDatabase();
        UserPref pref = null;
        String prefs_by_upqid = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s " +
                " ORDER BY %s", "upqid", "uid", "answered_on_ms", "val", "user_pref_ans", "uid", uid, "upqid", upqid, "answered_on_ms");
        Cursor cursor = db.rawQuery(prefs_by_upqid,null);
        while (cursor.moveToNext()) {
            pref = new UserPref(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3));
        }
        cursor.close();
        return pref;
    }

    /**
     * For each question id, keeps the last row returned for the current user from AppSettings;
     * without ORDER BY, that is whichever row SQLite yields last. Questions with no answer are
     * skipped, and the result is sorted by upqid. For example, {5, 2, 9} with 9 unanswered gives
     * the answers for 2 and 5.
     */
    public List<UserPref> getPrefsForQuestions(int[] upqids) {
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = null;
        List<UserPref> list = new ArrayList<>();
        for(int i: upqids) {
            UserPref pref = null;
            String prefs_by_question = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                    "upqid", "uid", "answered_on_ms", "val", "user_pref_ans", "uid", AppSettings.getUserId(), "upqid", i);
            cursor = db.rawQuery(prefs_by_question, null);
            while (cursor.moveToNext()) {
                pref = new UserPref(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3));
            }
            if (pref != null)
                list.add(pref);
        }
        if (cursor != null) {
            cursor.close();
        }
        Collections.sort(list, (x, y) -> compareByQuestion(x,y));
        return list;
    }

    /**
     * Maps each question id to this user's answer. The rows are read oldest first, so a later put
     * replaces the earlier answer for the same key.
     */
    public LinkedHashMap<Integer,UserPref> getPrefsByUser(int uid) {
        SQLiteDatabase db = database.getWritableDatabase();
        UserPref pref;
        String prefs_by_uid = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s",
                "upqid", "uid", "answered_on_ms", "val", "user_pref_ans", "uid", uid, "answered_on_ms");
        Cursor cursor = db.rawQuery(prefs_by_uid,null);
        LinkedHashMap<Integer,UserPref> linkedHashMap = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            pref = new UserPref(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3));
            // Re-putting an existing key does not move it in a LinkedHashMap, so entries stay
            // ordered by each question's earliest answer time while holding its latest answer.
            linkedHashMap.put(cursor.getInt(0),pref);
        }
        cursor.close();
        return linkedHashMap;
    }

    /**
     * Inserts answers already held by the server with uploaded = 1, in one transaction. The count
     * is the number of prefs looped over, not the number of successful inserts.
     */
    public int saveUploadedPrefs(List<UserPref> userPrefs) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        for(UserPref pref : userPrefs) {
            ContentValues values = new ContentValues();
            values.put("upqid", pref.upqid);
            values.put("uid", pref.uid);
            values.put("answered_on_ms", pref.answered_on);
            values.put("val", pref.val);
            values.put("uploaded", 1);
            db.insert("user_pref_ans", null, values);
            count++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * Same as saveUploadedPrefs, except the rows get uploaded = 0 and are picked up by
     * loadPendingPrefs for the next sync.
     */
    public int saveUnuploadedPrefs(List<UserPref> userPrefs) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        for(UserPref pref : userPrefs) {
            ContentValues values = new ContentValues();
            values.put("upqid", pref.upqid);
            values.put("uid", pref.uid);
            values.put("answered_on_ms", pref.answered_on);
            values.put("val", pref.val);
            values.put("uploaded", 0);
            db.insert("user_pref_ans", null, values);
            count++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insertPref(UserPref pref, boolean uploaded) {
        ContentValues values = new ContentValues();
        values.put("upqid", pref.upqid);
        values.put("uid", pref.uid);
        values.put("answered_on_ms", pref.answered_on);
        values.put("val", pref.val);
        if(uploaded)
            values.put("uploaded",1);
        else
            values.put("uploaded",0);

        SQLiteDatabase db = database.getWritableDatabase();
        long id = db.insert("user_pref_ans", null, values);
        return id;
    }

    /**
     * The null where clause sets uploaded = 1 on every answer row, for all users.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded",1);
        db.update("user_pref_ans", values, null, null);
    }

    public void seedDefaultPrefs() {

        List<UserPref> list = new ArrayList<>();
        int uid = AppSettings.getUserId();
        AnswerTable answerTable = new AnswerTable();
        // The condition parses as (no "t" answer to question 1 and no location permission) ? "f" :
        // "t". So the result is "t" when the latest answer to question 1 is "t" or the permission
        // is granted. With no answer and no permission, it is "f".
        String location_permission = (answerTable.getLatestAnswer(uid, 1) != null ? !answerTable.getLatestAnswer(uid, 1).answer.equals("t") : true) && !AppUtils.hasLocationPermission()? "f" : "t";
        // "t" only when the latest answer to question 14 is "t"; a missing answer or any other
        // value gives "f".
        String auto_upload = answerTable.getLatestAnswer(uid, 14) != null? answerTable.getLatestAnswer(uid, 14).answer.equals("t") ? "t" : "f" : "f";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // The stored fact number defaults to 0 when the key is absent.
        int fact_number = prefs.getInt("digestive assistant fact number", 0);

        long answered_on = System.currentTimeMillis();

        // each timestamp is offset by the question id so the answers get distinct times
        list.add(new UserPref(1, uid, answered_on + 1, "t"));
        list.add(new UserPref(29, uid, answered_on + 29, auto_upload));
        list.add(new UserPref(25, uid, answered_on + 25, "f"));
        list.add(new UserPref(2, uid, answered_on + 2, Locale.getDefault().getLanguage())); //language
        list.add(new UserPref(3, uid, answered_on + 3, String.valueOf(fact_number))); //fact number
        list.add(new UserPref(26, uid, answered_on + 26, location_permission));
        list.add(new UserPref(28, uid, answered_on + 28, "f"));
        list.add(new UserPref(31, uid, answered_on + 31, "f"));
        list.add(new UserPref(33, uid, answered_on + 33, String.valueOf(1)));

        // The defaults are saved as not yet uploaded, so the syncPrefs call that follows includes
        // them in its upload.
        saveUnuploadedPrefs(list);
        syncPrefs();
    }

    /**
     * Rewrites the local answer identified by its question and old timestamp, then queues the
     * change for uploadUpdatedPrefs.
     */
    public void updatePref(int userId, long answeredOnKey, UserPref updatedPref) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("answered_on_ms", updatedPref.answered_on);
        updateValues.put("upqid", updatedPref.upqid);
        updateValues.put("val", updatedPref.val);

        String where = String.format("%s = ? AND %s = ?", "upqid", "answered_on_ms");
        // The match does not include uid, so any row with this upqid and answered_on_ms is
        // updated.
        db.update("user_pref_ans", updateValues, where, new String[]{String.valueOf(updatedPref.upqid), String.valueOf(answeredOnKey)});

        ContentValues values = new ContentValues();
        values.put("uid_key", userId);
        // The old timestamp is queued as the key; deleteUpdatedPrefs later matches queued rows by
        // this value.
        values.put("answered_ms_key", answeredOnKey);
        values.put("val",updatedPref.val);
        values.put("upqid",updatedPref.upqid);
        db.insert("updated_user_prefs", null, values);
    }

    /**
     * Sends the queued edits in one POST, and does nothing when the queue is empty.
     */
    public void uploadUpdatedPrefs() {
        List<UpdateUserPref> list = loadUpdatedPrefs();
        if(list.size() == 0) return;

        String payload = new Gson().toJson(list);

        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        Map<String, String> param_map = new LinkedHashMap<>();
        param_map.put("script_name", "update_user_prefs.php");
        param_map.put("user_email", shared_prefs.getString("email", ""));
        param_map.put("user_password", shared_prefs.getString("pwd", ""));
        param_map.put("post_data", payload);

        // The task keeps the list it was given, so it clears only the edits it actually sent.
        UploadPrefsTask uploadPrefsTask = new UploadPrefsTask(list);
        uploadPrefsTask.execute(param_map);
    }

    /**
     * Sends all answers that are not yet uploaded through InsertPrefsTask. When none are pending,
     * the non-null callback gets setLoading(true) at once and no task starts.
     */
    public void syncPrefsWithCallback(final LoadingListener callback) {
        List<UserPref> local_ans_list = loadPendingPrefs();
        if (local_ans_list.size() == 0) {
            if(callback != null) {
                callback.setLoading(true);
            }
            return;
        }
        String payload = new Gson().toJson(local_ans_list);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        Map<String, String> param_map = new LinkedHashMap<>();

        param_map.put("script_name", "insert_user_prefs.php");
        param_map.put("user_email", prefs.getString("email", ""));
        param_map.put("user_password", prefs.getString("pwd", ""));
        param_map.put("post_data", payload);

        InsertPrefsTask insertPrefsTask = new InsertPrefsTask(callback);
        insertPrefsTask.execute(param_map);
    }

    /**
     * Same sync, with no callback to notify.
     */
    public void syncPrefs() {
        syncPrefsWithCallback(null);
    }

    /**
     * Orders answers by upqid in ascending order.
     */
    private static int compareByQuestion(UserPref x, UserPref y) {
        return x.upqid - y.upqid;
    }

    private class UploadPrefsTask extends AsyncTask<Map<String, String>, Void, String> {

        private final List<UpdateUserPref> pendingUpdates;

        public UploadPrefsTask(List<UpdateUserPref> pending) {
            pendingUpdates = pending;
        }

        @Override
        protected String doInBackground(Map<String, String>... arg) {
            Map<String, String> param_map = arg[0];
            String responseJSON = "";

            try {
                // On an IOException, the empty responseJSON is returned and onPostExecute takes
                // the blank-response branch.
                responseJSON = AppUtils.sendPostRequest(param_map);

            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to update user prefs failed !!!");
            }
            return responseJSON;
        }

        @Override
        protected void onPostExecute(String s) {
            // A blank result leaves the queued edits in place, so the next uploadUpdatedPrefs
            // sends them again.
            if (s.length() > 0) {
                Gson jsonParser = new Gson();
                JsonResponses.DefaultJSON jo;
                try {
                    jo = jsonParser.fromJson(s, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "\u263B Invalid response from server when updating user pref!");
                    return;
                }
                char errCode = jo.code;
                // Only 'H' removes the sent edits from the queue; 'I' and any other code keep them
                // for another try.
                if (errCode == 'H') {
                    deleteUpdatedPrefs(pendingUpdates);
                    Log.d("FM", "User Pref updated");
                } else if (errCode == 'I') {
                    Log.e("FM", "Server response indicates user pref was not updated!");
                } else {
                    Log.e("FM", "\u263B Invalid response from server when updating user pref!");
                }
            } else {
                Log.e("FM", "\u263B Blank response or Invalid JSON from server when updating answers, indicates server-side error!");
            }
        }

    }
}
