/*
 * Reads and writes the plan_state and plan_progress tables for the current user and sends pending
 * rows to the server. Local writes only set flags: inserts store rows with uploaded as given and
 * update_uploaded = 1, while updates reset update_uploaded to 0. The two upload methods select
 * rows by those flags and post states and progress in one request through PlanUploadTask. markSent
 * then sets the flags back only for rows that still hold the posted values.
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
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.PlanState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The 6-week plan's local rows: one plan_state row per started plan (started_on is the plan's identity)
 * and one plan_progress row per plan day (keyed by started_on and active_on). New rows wait with
 * uploaded = 0, changed rows with update_uploaded = 0, until insert_plan_progress.php takes them.
 */
public class PlanRepository {

    private static final String PROGRESS = "plan_progress";
    private static final String STATE = "plan_state";
    private static final String PROGRESS_COLUMNS =
            "uid, started_on_ms, active_on_ms, progress_count, stage_count, day_count, perc_comp";
    private static final String STATE_COLUMNS = "uid, started_on_ms, state_changed_on_ms, is_paused, is_completed";

    /**
     * Both are captured at construction, so a repository keeps acting for the user who was current
     * then.
     */
    private final DatabaseHelper dbHelper = AppSettings.getDatabaseHelper();
    private final int userId = AppSettings.getUserId();

    /**
     * Every progress row of the user, the most recent day first.
     */
    public List<PlanProgress> getAllPlanProgress() {
        return queryProgress("uid = ?", new String[]{String.valueOf(userId)}, "active_on_ms DESC");
    }

    /**
     * The last row of the given progress count in the plan started at startedOn, or null.
     */
    public PlanProgress getLatestPlanProgress(int progressCount, long startedOn) {
        // When one count has several rows, sorting by active_on_ms descending makes the first row
        // the newest day.
        List<PlanProgress> rows = queryProgress("uid = ? AND progress_count = ? AND started_on_ms = ?",
                new String[]{String.valueOf(userId), String.valueOf(progressCount), String.valueOf(startedOn)},
                "active_on_ms DESC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The state of the plan started last, or null when the user never started one.
     */
    public PlanState getLatestPlanState() {
        List<PlanState> states = queryStates("uid = ?", new String[]{String.valueOf(userId)});
        // queryStates sorts by started_on_ms descending, so the first row is the most recently
        // started plan.
        return states.isEmpty() ? null : states.get(0);
    }

    public PlanState getPlanStateByStartedOn(long startedOn) {
        List<PlanState> states = queryStates("uid = ? AND started_on_ms = ?",
                new String[]{String.valueOf(userId), String.valueOf(startedOn)});
        // Returns null when no plan of this user started at startedOn.
        return states.isEmpty() ? null : states.get(0);
    }

    public long insertPlanState(PlanState state, boolean uploaded) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the new row id, or -1 when SQLite rejects the insert, as SQLiteDatabase.insert
        // does.
        return db.insert(STATE, null, stateValues(state, uploaded));
    }

    public long insertPlanProgress(PlanProgress progress, boolean uploaded) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same return as insertPlanState. The row is stored as up to date (update_uploaded = 1),
        // with uploaded as passed.
        return db.insert(PROGRESS, null, progressValues(progress, uploaded));
    }

    /**
     * Stores downloaded rows; returns how many progress and state rows were inserted.
     */
    public int insertAll(List<PlanProgress> progresses, List<PlanState> states, Boolean uploaded) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int inserted = 0;
        // One transaction turns the many inserts into a single commit. Rows whose insert returns
        // -1 are skipped and not counted, and the others still commit.
        db.beginTransaction();
        try {
            for (PlanState state : states) {
                // Null entries in the downloaded lists are skipped.
                if (state != null && db.insert(STATE, null, stateValues(state, uploaded)) != -1) {
                    inserted++;
                }
            }
            for (PlanProgress progress : progresses) {
                if (progress != null && db.insert(PROGRESS, null, progressValues(progress, uploaded)) != -1) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // thrown in the loops rolls back every row.
            db.endTransaction();
        }
        // States and progress rows are counted together, so 2 states and 10 days stored give 12.
        return inserted;
    }

    /**
     * Writes the pause and completion of a plan and queues it for upload; with updateProgress the
     * plan's day rows are queued again as well.
     */
    public void updatePlanState(PlanState state, boolean updateProgress) {
        ContentValues values = new ContentValues();
        values.put("state_changed_on_ms", state.state_changed_on);
        values.put("is_paused", state.is_paused ? 1 : 0);
        values.put("is_completed", state.is_completed ? 1 : 0);
        // Resetting update_uploaded lets uploadPendingUpdates pick the row up, provided it was
        // uploaded once.
        values.put("update_uploaded", 0);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The row is found by the state's own uid rather than by the repository's userId.
        db.update(STATE, values, "uid = ? AND started_on_ms = ?",
                new String[]{String.valueOf(state.uid), String.valueOf(state.started_on)});
        if (updateProgress) {
            updateProgress(state.started_on);
        }
    }

    /**
     * Rewrites the counts and completion of the day row with the same plan and day.
     */
    public void updatePlanProgress(PlanProgress progress, boolean uploaded) {
        ContentValues values = new ContentValues();
        values.put("progress_count", progress.progress_count);
        values.put("stage_count", progress.stage_count);
        values.put("day_count", progress.day_count);
        values.put("perc_comp", progress.perc_comp);
        // Unlike updatePlanState, this lets the caller choose the flag: true leaves the row out of
        // the next uploadPendingUpdates, and false queues it.
        values.put("update_uploaded", uploaded ? 1 : 0);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The row is matched on uid, plan and day. If no such row exists, none is created and the
        // update changes nothing.
        db.update(PROGRESS, values, "uid = ? AND started_on_ms = ? AND active_on_ms = ?",
                new String[]{String.valueOf(progress.uid), String.valueOf(progress.started_on),
                        String.valueOf(progress.active_on)});
    }

    /**
     * Queues every day row of the plan started at startedOn to be sent again.
     */
    public void updateProgress(long startedOn) {
        ContentValues values = new ContentValues();
        values.put("update_uploaded", 0);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the update flag changes. Rows never uploaded keep uploaded = 0 and go out with the
        // pending inserts instead.
        db.update(PROGRESS, values, "uid = ? AND started_on_ms = ?",
                new String[]{String.valueOf(userId), String.valueOf(startedOn)});
    }

    /**
     * Sends the rows never uploaded; failures only leave them pending for the next call.
     */
    public void uploadPendingInsertsQuietly() {
        String[] args = {String.valueOf(userId)};
        // States and progress rows go in one request, progress in day order. 'uploaded' names the
        // flag that markSent sets on success.
        upload(queryStates("uid = ? AND uploaded = 0", args),
                queryProgress("uid = ? AND uploaded = 0", args, "active_on_ms"), "uploaded");
    }

    /**
     * Sends the uploaded rows changed since.
     */
    public void uploadPendingUpdates() {
        String[] args = {String.valueOf(userId)};
        // Requiring uploaded = 1 keeps rows still waiting for their first upload from being posted
        // a second time as updates.
        upload(queryStates("uid = ? AND uploaded = 1 AND update_uploaded = 0", args),
                queryProgress("uid = ? AND uploaded = 1 AND update_uploaded = 0", args, "active_on_ms"),
                "update_uploaded");
    }

    private void upload(List<PlanState> states, List<PlanProgress> progresses, String flag) {
        // Nothing pending means no request is sent at all.
        if (states.isEmpty() && progresses.isEmpty()) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("script_name", "insert_plan_progress.php");
        // Credentials come from the default shared preferences, and missing ones are sent as empty
        // strings.
        params.put("user_email", preferences.getString("email", ""));
        params.put("user_password", preferences.getString("pwd", ""));
        Gson gson = new Gson();
        // Both lists are serialised by Gson with its default field naming, so the request carries
        // the data types' field names.
        params.put("plan_state", gson.toJson(states));
        params.put("plan_active_days", gson.toJson(progresses));
        // The task keeps the very lists it posted, so markSent later compares rows against exactly
        // the values that were sent.
        new PlanUploadTask(this, states, progresses, flag).execute(params);
    }

    /**
     * Marks the sent rows that still hold the sent values with flag = 1 (and, once inserted, as up to date too).
     */
    private void markSent(List<PlanState> states, List<PlanProgress> progresses, String flag) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(flag, 1);
        // update_uploaded is set to 1 for both flags, so a freshly inserted row also counts as up
        // to date.
        values.put("update_uploaded", 1);
        for (PlanState state : states) {
            // Every posted value is in the WHERE clause. A row changed while the request was in
            // flight therefore keeps its pending flag and is sent again on the next call.
            db.update(STATE, values, "uid = ? AND started_on_ms = ? AND state_changed_on_ms = ? AND is_paused = ?"
                            + " AND is_completed = ?",
                    new String[]{String.valueOf(state.uid), String.valueOf(state.started_on),
                            String.valueOf(state.state_changed_on), state.is_paused ? "1" : "0",
                            state.is_completed ? "1" : "0"});
        }
        for (PlanProgress progress : progresses) {
            // Progress rows are matched on uid, plan, day and the three counts, and perc_comp is
            // not part of the match.
            db.update(PROGRESS, values, "uid = ? AND started_on_ms = ? AND active_on_ms = ? AND progress_count = ?"
                            + " AND stage_count = ? AND day_count = ?",
                    new String[]{String.valueOf(progress.uid), String.valueOf(progress.started_on),
                            String.valueOf(progress.active_on), String.valueOf(progress.progress_count),
                            String.valueOf(progress.stage_count), String.valueOf(progress.day_count)});
        }
    }

    private List<PlanProgress> queryProgress(String where, String[] args, String orderBy) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Callers pass conditions with ? placeholders filled from args, plus the ORDER BY clause.
        Cursor cursor = db.rawQuery("SELECT " + PROGRESS_COLUMNS + " FROM " + PROGRESS + " WHERE " + where
                + " ORDER BY " + orderBy, args);
        List<PlanProgress> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The column indexes follow the order of PROGRESS_COLUMNS, so changing that string
            // means changing these reads.
            rows.add(new PlanProgress(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getFloat(6)));
        }
        cursor.close();
        return rows;
    }

    private List<PlanState> queryStates(String where, String[] args) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + STATE_COLUMNS + " FROM " + STATE + " WHERE " + where
                + " ORDER BY started_on_ms DESC", args);
        List<PlanState> states = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The same holds for STATE_COLUMNS, and the integer flags read as true when they are
            // non-zero.
            states.add(new PlanState(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3) != 0,
                    cursor.getInt(4) != 0));
        }
        cursor.close();
        return states;
    }

    private static ContentValues stateValues(PlanState state, boolean uploaded) {
        ContentValues values = new ContentValues();
        values.put("uid", state.uid);
        values.put("started_on_ms", state.started_on);
        values.put("state_changed_on_ms", state.state_changed_on);
        values.put("is_paused", state.is_paused ? 1 : 0);
        values.put("is_completed", state.is_completed ? 1 : 0);
        values.put("uploaded", uploaded ? 1 : 0);
        // A newly stored row has no change waiting, and only the update methods set this flag to
        // 0.
        values.put("update_uploaded", 1);
        return values;
    }

    private static ContentValues progressValues(PlanProgress progress, boolean uploaded) {
        ContentValues values = new ContentValues();
        values.put("uid", progress.uid);
        values.put("started_on_ms", progress.started_on);
        values.put("active_on_ms", progress.active_on);
        values.put("progress_count", progress.progress_count);
        values.put("stage_count", progress.stage_count);
        values.put("day_count", progress.day_count);
        values.put("perc_comp", progress.perc_comp);
        values.put("uploaded", uploaded ? 1 : 0);
        values.put("update_uploaded", 1);
        return values;
    }

    /**
     * Posts plan rows and, on code 'G', marks them sent.
     */
    private static class PlanUploadTask extends AsyncTask<Map<String, String>, Void, String> {
        private final PlanRepository repository;
        private final List<PlanState> states;
        private final List<PlanProgress> progresses;
        private final String flag;

        PlanUploadTask(PlanRepository repository, List<PlanState> states, List<PlanProgress> progresses, String flag) {
            this.repository = repository;
            this.states = states;
            this.progresses = progresses;
            this.flag = flag;
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            try {
                return AppUtils.sendPostRequest(maps[0]);
            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to insert plan progress failed !!!");
                // A failed POST yields an empty response, which onPostExecute ignores, so the rows
                // stay pending.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.length() == 0) {
                return;
            }
            JsonResponses.DefaultJSON json;
            try {
                json = new Gson().fromJson(response, JsonResponses.DefaultJSON.class);
            } catch (JsonParseException e) {
                Log.e("FM", " !!! Unreadable response to insert plan progress !!!");
                // An unreadable reply also leaves the rows pending.
                return;
            }
            // Only code 'G' counts as success, and any other code changes nothing here.
            if (json != null && json.code == 'G') {
                // markSent runs on the main thread, where AsyncTask delivers onPostExecute.
                repository.markSent(states, progresses, flag);
            }
        }
    }
}
