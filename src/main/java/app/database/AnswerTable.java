/*
 * Stores questionnaire answers in the local q_answers table and sends them to a server. Every
 * method opens its database from the shared helper fetched from AppSettings at construction. Rows
 * carry an uploaded flag: saveAnswers writes 1, insertAnswer writes whatever the caller passes,
 * and uploadAnswers sends the rows still at 0 as Gson JSON through AnswerEntriesUploadTask, along
 * with the email and password kept in the default preferences. Edits made through updateAnswer are
 * also queued in updated_answers. uploadUpdatedAnswers posts that queue, and the inner task
 * deletes the sent entries only when the server replies with code 'H'.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.UpdateAnswer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import upload.tasks.AnswerEntriesUploadTask;

public class AnswerTable {
    /**
     * All reads and writes go through this helper, so every instance shares the same database.
     */
    private final DatabaseHelper dbHelper;

    /**
     * Column order qid, uid, answered_on_ms, answer matches the Answer constructor, so cursor
     * indices 0 to 3 feed it directly. No ORDER BY is given, so the list comes back in whatever
     * order SQLite yields.
     */
    private List<Answer> getUnuploadedAnswers() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s",
                "qid", "uid", "answered_on_ms", "answer", "q_answers", "uploaded", 0);
        Cursor cursor = database.rawQuery(sql, null);
        List<Answer> answers = new ArrayList<>();
        while(cursor.moveToNext())
            answers.add(new Answer(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3)));
        cursor.close();
        return answers;
    }

    /**
     * Reads the whole updated_answers queue with no filter. The uid_key column is not selected, so
     * each UpdateAnswer holds only question id, original timestamp and new answer text.
     */
    private List<UpdateAnswer> getUpdatedAnswers(){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = String.format("SELECT %s, %s, %s FROM %s", "qustion_id", "answered_ms_key", "answer_key", "updated_answers");
        Cursor cursor = database.rawQuery(sql, null);
        List<UpdateAnswer> updateAnswers = new ArrayList<>();
        while(cursor.moveToNext())
            updateAnswers.add(new UpdateAnswer(cursor.getInt(0), cursor.getLong(1), cursor.getString(2)));
        cursor.close();
        return updateAnswers;
    }

    /**
     * The map is keyed by qid, and rows arrive oldest first, so a later answer to the same
     * question overwrites the earlier value and each question ends up with its newest answer. A
     * LinkedHashMap keeps the position where the qid first appeared. Example: rows (qid 2 at 100),
     * (qid 5 at 200), (qid 2 at 300) give {2: answer at 300, 5: answer at 200}, with 2 listed
     * first.
     */
    public LinkedHashMap<Integer, Answer> getAnswersByUser(int uid) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s",
                "qid", "uid", "answered_on_ms", "answer", "q_answers", "uid", uid, "answered_on_ms");
        Cursor cursor = database.rawQuery(sql, null);
        LinkedHashMap<Integer, Answer> answersById = new LinkedHashMap<>();
        while(cursor.moveToNext()) {
            answersById.put(cursor.getInt(0), new Answer(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3)));
        }
        cursor.close();
        return answersById;
    }

    /**
     * Sorts the user's answers to question 3 newest first and reads only the first row. Returns
     * null when the user has none.
     */
    public String getLatestAnswerQ3(int uid) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = String.format("SELECT %s FROM %s WHERE %s = %d AND %s = %s ORDER BY %s DESC",
                "answer", "q_answers", "qid", 3, "uid", uid, "answered_on_ms");
        Cursor cursor = database.rawQuery(sql, null);
        String answer = null;
        if (cursor.moveToFirst()) {
            answer = cursor.getString(0);
        }
        cursor.close();
        return answer;
    }

    /**
     * Same lookup as getLatestAnswerQ3 but for question 1; returns null when there is no answer.
     */
    public String getLatestAnswerQ1(int uid) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = String.format("SELECT %s FROM %s WHERE %s = %d AND %s = %s ORDER BY %s DESC",
                "answer", "q_answers", "qid", 1, "uid", uid, "answered_on_ms");
        Cursor cursor = database.rawQuery(sql, null);
        String answer = null;
        if (cursor.moveToFirst()) {
            answer = cursor.getString(0);
        }
        cursor.close();
        return answer;
    }

    /**
     * Returns up to five of the user's newest answers to questions numbered 15 or higher, newest
     * first. DISTINCT only drops rows that match in all four columns.
     */
    public List<Answer> getRecentAnswers(int uid) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s >= %s AND %s = %s ORDER BY %s DESC LIMIT 5",
                "qid", "uid", "answered_on_ms", "answer", "q_answers", "qid", 15, "uid", uid, "answered_on_ms");
        Cursor cursor = database.rawQuery(sql, null);
        List<Answer> answers = new ArrayList<>();
        while(cursor.moveToNext())
            answers.add(new Answer(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3)));
        cursor.close();
        return answers;
    }

    /**
     * uid is not selected, so the Answer is built with the uid argument. Returns null when the
     * user never answered the question.
     */
    public Answer getLatestAnswer(int uid, int questionId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String sql = String.format("SELECT DISTINCT %s, %s,%s FROM %s WHERE %s = %s AND %s = %s ORDER BY %s DESC",
                "qid", "answered_on_ms", "answer", "q_answers", "qid", questionId, "uid", uid, "answered_on_ms");
        Cursor cursor = database.rawQuery(sql, null);
        Answer answer = null;
        if (cursor.moveToFirst()) {
            answer = new Answer(cursor.getInt(0), uid, cursor.getLong(1), cursor.getString(2));
        }
        cursor.close();
        database.close();
        return answer;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The boolean is stored as 1
     * or 0 in the uploaded column.
     */
    public long insertAnswer(Answer answer, boolean uploaded) {
        ContentValues values = new ContentValues();
        values.put("qid", answer.qid);
        values.put("uid", answer.uid);
        values.put("answered_on_ms", answer.answered_on);
        values.put("answer", answer.answer);
        if(uploaded)
            values.put("uploaded", 1);
        else values.put("uploaded", 0);
        return dbHelper.getWritableDatabase().insert("q_answers", null, values);
    }

    /**
     * Inserts all answers inside one transaction and marks each one uploaded, so uploadAnswers
     * never sends these rows again. savedCount counts every loop pass, not the insert results.
     */
    public int saveAnswers(List<Answer> answers) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        int savedCount = 0;
        boolean answeredQ15 = false;
        ContentValues values;
        for (Answer answer : answers) {
            values = new ContentValues();
            // Any answer to question 15 in the batch turns the goal-fragment flag on.
            if (answer.qid == 15)
                answeredQ15 = true;
            values.put("qid", answer.qid);
            values.put("uid", answer.uid);
            values.put("answered_on_ms", answer.answered_on);
            values.put("answer", answer.answer);
            values.put("uploaded", 1);
            database.insert("q_answers", null, values);
            ++savedCount;
        }
        // Marking the transaction successful before endTransaction is what commits the inserts.
        // Without it, endTransaction rolls them all back.
        database.setTransactionSuccessful();
        database.endTransaction();

        SharedPreferences prefs = PreferenceManager
           .getDefaultSharedPreferences(CustomApplication.getAppContext());
        // The flag is overwritten on every call, so a batch without question 15, or an empty list,
        // sets it to false. apply writes it asynchronously.
        prefs.edit().putBoolean("show user goal fragment", answeredQ15).apply();
        return savedCount;
    }

    /**
     * No WHERE clause is given, so every row in q_answers gets uploaded = 1, not only the rows
     * that were last sent.
     */
    public void markAnswersUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.update("q_answers", values, null, null);
    }

    /**
     * Finds rows by uid and their original answered_ms, then overwrites their timestamp, qid and
     * answer text; the uploaded flag is left as it was. It then queues a record keyed by the
     * original timestamp in updated_answers, which uploadUpdatedAnswers sends later.
     */
    public void updateAnswer(int uid, long answered_ms, Answer answer) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues qValues = new ContentValues();
        qValues.put("answered_on_ms", answer.answered_on);
        qValues.put("qid", answer.qid);
        qValues.put("answer", answer.answer);
        db.update("q_answers", qValues,
            String.format("%s = ? AND %s = ?", "uid", "answered_on_ms"),
            new String[] { String.valueOf(uid), String.valueOf(answered_ms) });
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("uid_key", uid);
        updatedValues.put("answered_ms_key", answered_ms);
        updatedValues.put("answer_key", answer.answer);
        updatedValues.put("qustion_id", answer.qid);
        db.insert("updated_answers", null, updatedValues);
    }

    /**
     * Deletes by answered_ms_key alone, so every queued record with that timestamp is removed
     * whatever its uid. Closes the database afterwards.
     */
    private void deleteUpdatedAnswers(List<UpdateAnswer> upAnswers) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        for (UpdateAnswer ans: upAnswers) {
            database.execSQL(String.format("DELETE FROM %s WHERE %s = %s", "updated_answers", "answered_ms_key", ans.getAnswered_on_key()));
        }
        database.close();
    }

    /**
     * Does nothing when the queue is empty. Otherwise it posts the queue as JSON to
     * update_answers.php; missing credentials in preferences are sent as empty strings.
     */
    public void uploadUpdatedAnswers() {
        List<UpdateAnswer> updateAnswers = getUpdatedAnswers();
        if (updateAnswers.size() == 0) return;

        String jsonData = new Gson().toJson(updateAnswers);
        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        params.put("script_name", "update_answers.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", jsonData);
        (new UpdateAnswersTask(updateAnswers)).execute(params);
    }

    /**
     * When nothing is pending, it calls setLoading(true) on the listener, if there is one, and
     * returns without any network call. Otherwise the listener is handed to the upload task, and a
     * null listener is allowed.
     */
    public void uploadAnswers(LoadingListener loadingListener) {
        List<Answer> unuploadedAnswers = getUnuploadedAnswers();
        if (unuploadedAnswers.size() == 0) {
            if (loadingListener != null) loadingListener.setLoading(true);
            return;
        }

        String jsonData = new Gson().toJson(unuploadedAnswers);
        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager
           .getDefaultSharedPreferences(CustomApplication.getAppContext());

        params.put("script_name", "insert_answers.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", jsonData);
        (new AnswerEntriesUploadTask(loadingListener)).execute(params);
    }

    /**
     * Same upload with no listener to notify.
     */
    public void uploadAnswersQuietly() {
        uploadAnswers(null);
    }

    /**
     * Takes the helper shared through AppSettings; no database is opened until a method runs.
     */
    public AnswerTable() {
        dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Keeps the exact list that was serialized, so a successful reply deletes the entries that
     * were sent and not any queued after the request started.
     */
    private class UpdateAnswersTask extends AsyncTask<Map<String,String>,Void,String> {
        private final List<UpdateAnswer> pendingAnswers;

        public UpdateAnswersTask(List<UpdateAnswer> answers) {
            pendingAnswers = answers;
        }

        /**
         * Runs off the main thread. An IOException becomes an empty string, which onPostExecute
         * reports as a blank response.
         */
        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> postParams = params[0];
            String response;
            try {
                response = AppUtils.sendPostRequest(postParams);
            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to update answers failed !!!");
                response = "";
            }
            return response;
        }

        /**
         * Runs on the main thread. Only code 'H' deletes the sent entries. With code 'I', any
         * other code, unparseable JSON or an empty result, the queue stays, so the next
         * uploadUpdatedAnswers call sends the same entries again.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result.length() > 0) {
                JsonResponses.DefaultJSON json;
                try {
                    json = new Gson()
                        .fromJson(result, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "☻ Blank response or Invalid JSON from server when updating answers," +
                            " indicates server-side error!");
                    return;
                }
                char selectResultCode = json.code;
                boolean successfullyUploaded = selectResultCode == 'H';
                if (successfullyUploaded) {
                    deleteUpdatedAnswers(pendingAnswers);
                    Log.d("FM", "Answer updated");
                } else if (selectResultCode == 'I') {
                    Log.e("FM", "Server response indicates answer was not updated!");
                } else {
                    Log.e("FM", "☻ Invalid response from server when updating answers!");
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating answers," +
                        " indicates server-side error!");
            }
        }
    }

}
