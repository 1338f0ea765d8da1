/*
 * Owns the app's SQLite schema through one shared SQLiteOpenHelper: getInstance hands out a single
 * helper, onCreate builds every table and seeds units, reading types, reminders and symptom
 * labels, and onUpgrade either rebuilds the whole schema or drops and recreates only the tables
 * changed since the stored version. Both paths leave markers in the default SharedPreferences. A
 * full create sets an empty flag and zeroes download progress, while a partial rebuild adds table
 * names to a stored set. clearAllData deletes user rows, closes the database and clears the
 * singleton. runRawQuery runs any SQL and returns its rows plus a status message.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.AppSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.charts.AnalyticsLogger;

/**
 * Android calls onCreate or onUpgrade from inside the first getWritableDatabase or
 * getReadableDatabase on a helper, depending on whether the file has a schema and how its stored
 * version compares with DATABASE_VERSION. Both run inside a transaction, so an exception in either
 * rolls back and leaves the stored version unchanged.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The shared helper returned by getInstance. clearAllData sets it back to null, after which
     * the next getInstance call builds a fresh helper and reopens the file.
     */
    private static DatabaseHelper instance;

    /**
     * Holds the application context passed in by getInstance. It is used only to reach the default
     * SharedPreferences in markDatabaseEmpty and addSpecificTableEmpty.
     */
    Context context;

    private static final int DATABASE_VERSION = 135; // current schema version; onUpgrade migrates older versions to this one

    /**
     * Private so that every helper comes from getInstance. The SQLiteOpenHelper constructor does
     * not open the file, so no schema callback runs until a get...Database call.
     */
    private DatabaseHelper(Context context, String DATABASE_NAME) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    /**
     * returns singleton instance of DatabaseHelper
     * @param context used to open or create the database
     * @param DATABASE_NAME name of the database
     */
    public static DatabaseHelper getInstance(Context context, String DATABASE_NAME) {
        // Only the first call's name is used. Later calls passing any other DATABASE_NAME still
        // get the helper for the first name until clearAllData resets the singleton.
        if (instance == null) {
            // The application context is stored instead of the caller's, so the long-lived
            // singleton does not keep an Activity or Service alive.
            instance = new DatabaseHelper(context.getApplicationContext(), DATABASE_NAME);
        }
        return instance;
    }


    /**
     * Called at the end of onCreate, so it also runs when onUpgrade rebuilds everything for
     * versions below 114, and not for partial upgrades.
     */
    private void markDatabaseEmpty(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Two separate edits, each applied asynchronously. Readers in the same process see the new
        // values at once through the shared preferences object, while the disk write finishes in
        // the background.
        sharedPref.edit().putBoolean("database empty", true).apply();
        // Download progress is reset to 0 together with the empty flag, so both markers describe
        // the same freshly built database.
        sharedPref.edit().putInt("download progress", 0).apply();
    }


    /**
     * Records which tables createSpecificTables has just rebuilt, as a union with any names stored
     * before. The set only grows here, so names from several upgrades accumulate.
     */
    private void addSpecificTableEmpty(List<String> newTables){
        Log.d("FM","setSpecificTableEmpty " + newTables);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // A null default means no set has been stored yet, and in that case only the new names are
        // written.
        Set<String> tableList = sharedPref.getStringSet("specific table empty", null);

        // Copies into a new set because the instance returned by getStringSet must not be
        // modified, and putting that same instance back may not be persisted.
        Set<String> newTableList = new HashSet<>();

        if (tableList != null) {
            newTableList.addAll(tableList);
        }

        // Duplicates collapse in the set; for example, stored {tests} plus new [test_trigger,
        // tests] gives {tests, test_trigger}.
        newTableList.addAll(newTables);

        sharedPref.edit().putStringSet("specific table empty", newTableList).apply();
    }


    /**
     * Runs one SQL string and returns a two-element list. Index 0 holds the result cursor on its
     * first row, or null when the query threw or produced no rows. Index 1 holds a one-column
     * MatrixCursor whose single row is "Success" or the exception text.
     */
    public ArrayList<Cursor> runRawQuery(String queryString) {
        // Opening the database sits outside the try, so a failure here, including one thrown by
        // onCreate or onUpgrade, propagates to the caller instead of becoming a message row.
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = new String[] { "message" };
        //{ "message" } is Cursor column name.
        //since Cursor needs columns, used a dummy one.
        ArrayList<Cursor> alc = new ArrayList<>(2);
        MatrixCursor messageCursor = new MatrixCursor(columns);
        // Both slots start as null so that set(0, ...) and set(1, ...) are valid indices; the
        // capacity argument of ArrayList alone does not create any elements.
        alc.add(null);
        alc.add(null);
        try {
            // No selection arguments are bound, so every value must already be written into
            // queryString.
            Cursor c = db.rawQuery(queryString, null);
            String result = "Success";
            messageCursor.addRow(new Object[] { result });
            alc.set(1, messageCursor);
            // getCount runs the query and fills the cursor window, so execution errors also
            // surface inside the try. On a fresh database, "SELECT * FROM units" has 33 rows and
            // fills slot 0, while "SELECT * FROM units WHERE un_id > 32" has none and leaves slot
            // 0 null.
            if (c != null && c.getCount() > 0) {
                alc.set(0, c);
                // Positions on the first row so the caller can read column values without a move
                // of its own.
                c.moveToFirst();
            }
            return alc;
        } catch (SQLException sqlEx) {
            Log.d("printing exception", sqlEx.getMessage());
            // Concatenating with "" turns a null message into the text "null" rather than storing
            // a null in the row.
            String result = "" + sqlEx.getMessage();
            messageCursor.addRow(new Object[] { result });
            alc.set(1, messageCursor);
            return alc;
        } catch (Exception ex) {
            Log.d("printing exception", ex.getMessage());
            String result = "" + ex.getMessage();
            messageCursor.addRow(new Object[] { result });
            alc.set(1, messageCursor);
            return alc;
        }

    }


    /**
     * Wipes all rows in the listed tables while keeping the tables, then closes the database and
     * drops the singleton. Tables not listed here keep their rows. Rows seeded in onCreate for
     * units, reading_types and reminders are kept, because nothing here inserts them again.
     * onCreate only runs when the file is newly created.
     */
    public void clearAllData() {

        //send bundle with user ID
        Bundle logoutDeleteBundle = new Bundle();
        // The analytics event is requested before any row is deleted, so it goes out even if a
        // DELETE below throws.
        logoutDeleteBundle.putString("Uid", String.valueOf(AppSettings.getUserId()));
        AnalyticsLogger.logEventWithBundle("debug_logout_delete_table_rows", logoutDeleteBundle);

        // Opening here may run onCreate or onUpgrade first, so the DELETEs always meet the current
        // schema.
        SQLiteDatabase db = this.getWritableDatabase();

        //clear table content (delete entire table contents, but do not delete the tables)
        db.execSQL("DELETE FROM q_answers");
        // Each DELETE runs and commits on its own with no surrounding transaction. If one throws,
        // the tables before it stay emptied, the exception propagates, and the close and singleton
        // reset below are skipped.
        db.execSQL("DELETE FROM challenge_results");
        db.execSQL("DELETE FROM challenges");
        db.execSQL("DELETE FROM combos");
        db.execSQL("DELETE FROM combo_contents");
        db.execSQL("DELETE FROM combo_logs");
        db.execSQL("DELETE FROM foods_custom");
        db.execSQL("DELETE FROM discovery_day_email");
        db.execSQL("DELETE FROM deleted_meals");
        db.execSQL("DELETE FROM deleted_note");
        db.execSQL("DELETE FROM deleted_symptom_log");
        db.execSQL("DELETE FROM deleted_period_log");
        db.execSQL("DELETE FROM deleted_test");
        db.execSQL("DELETE FROM devices");
        db.execSQL("DELETE FROM discovery_day_notifications");
        // Emptying a table with an AUTOINCREMENT key does not reset its counter in
        // sqlite_sequence, so rows inserted later continue numbering after the highest _id used
        // before.
        db.execSQL("DELETE FROM foods");
        db.execSQL("DELETE FROM meal_contents");
        db.execSQL("DELETE FROM meal_logs");
        db.execSQL("DELETE FROM meals");
        db.execSQL("DELETE FROM meds");
        db.execSQL("DELETE FROM med_logs");
        db.execSQL("DELETE FROM med_regimens");
        db.execSQL("DELETE FROM deleted_med_log");
        db.execSQL("DELETE FROM deleted_regimen_log");
        db.execSQL("DELETE FROM meta_data");
        db.execSQL("DELETE FROM notes");
        db.execSQL("DELETE FROM plan_progress");
        db.execSQL("DELETE FROM problem_foods");
        db.execSQL("DELETE FROM photos_not_logged");
        db.execSQL("DELETE FROM notifications");
        db.execSQL("DELETE FROM readings");
        // onCreate seeds _id 1 to 4, so those four rows stay, while a row with _id 5 or above is
        // removed.
        db.execSQL("DELETE FROM reading_types WHERE _id > 4");
        db.execSQL("DELETE FROM recipes");
        db.execSQL("DELETE FROM recipe_content");
        db.execSQL("DELETE FROM recipe_steps");
        db.execSQL("DELETE FROM recipe_tags");
        db.execSQL("DELETE FROM recipe_tag_map");
        // Seeded reminders carry uid 0, so only reminders with a positive uid are removed; rows
        // with uid 0 or a negative uid survive.
        db.execSQL("DELETE FROM reminders WHERE uid > 0");
        db.execSQL("DELETE FROM scheduled_challenges");
        db.execSQL("DELETE FROM sleep_scores");
        db.execSQL("DELETE FROM stress_scores");
        db.execSQL("DELETE FROM period_log");
        db.execSQL("DELETE FROM plan_progress");
        db.execSQL("DELETE FROM plan_state");
        db.execSQL("DELETE FROM symptom_log");
        // The thirteen seeded symptom labels have uid 0 and survive, while labels stored with a
        // positive uid are removed.
        db.execSQL("DELETE FROM symptoms WHERE uid > 0");
        db.execSQL("DELETE FROM tests");
        db.execSQL("DELETE FROM test_trigger");
        // Seeded units use un_id 0 to 32, so those 33 rows are kept and a unit with un_id 33 or
        // above is removed. The filter is on un_id, not on the _id key.
        db.execSQL("DELETE FROM units WHERE un_id > 32");
        db.execSQL("DELETE FROM updated_answers");
        db.execSQL("DELETE FROM updated_symptom_log");
        db.execSQL("DELETE FROM updated_period_log");
        db.execSQL("DELETE FROM updated_note");
        db.execSQL("DELETE FROM updated_user_prefs");
        db.execSQL("DELETE FROM user_pref_ans");

        // Ends this helper's connection; a later getWritableDatabase on the same helper object
        // would open the file again.
        db.close();

        // The next getInstance call then constructs a new helper with the name passed at that
        // time, which may differ from the old one.
        instance = null;

        // This is only a hint to the runtime, and nothing here depends on a collection actually
        // happening.
        System.gc();
    }



    /**
     * Android calls this only when the file has no schema yet, and onUpgrade calls it for versions
     * under 114 after dropping every table. The CREATE statements have no IF NOT EXISTS, so
     * running it over existing tables would throw on the first one.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        db.execSQL("CREATE TABLE q_answers (_id integer primary key autoincrement, qid integer not null, uid integer not null, answered_on_ms integer not null, answer text,uploaded integer not null );");

        // ON CONFLICT REPLACE on the unique challenge_created_on means that a second insert with
        // the same value deletes the old row and stores the new one under a new _id. The IGNORE
        // tables below instead keep the first row and silently skip the later insert.
        db.execSQL("CREATE TABLE challenge_results (_id integer primary key autoincrement, uid integer not null, challenge_created_on integer not null, result numeric not null, rise_h2_ppm numeric not null, rise_ch4_ppm numeric not null, cr_method numeric not null, uploaded integer not null, UNIQUE (challenge_created_on) ON CONFLICT REPLACE);");

        // Inserting a challenge whose challenge_created_on already exists does nothing and raises
        // no error.
        db.execSQL("CREATE TABLE challenges (_id integer primary key autoincrement, uid integer not null, challenge_created_on integer not null, food_id integer, label text not null, amount numeric not null, units text not null, uploaded integer not null, UNIQUE (challenge_created_on) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE foods_custom (_id integer primary key autoincrement, f_created_ms integer not null, label text not null, sublabel text, quantity numeric not null, un_id integer not null, ean text, hidden integer not null, uploaded integer not null, UNIQUE (f_created_ms)  ON CONFLICT IGNORE);");

        // combos and combo_contents declare no _id column. Their rows are distinguished by the
        // unique keys, and SQLite still gives each row an implicit rowid.
        db.execSQL("CREATE TABLE combos (c_created_ms integer not null, label text, sublabel text, recipe_svg_nu numeric, serving_size_nu numeric, nu_label text, uploaded integer not null, UNIQUE (c_created_ms)  ON CONFLICT IGNORE);");
        // SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a null quantity or
        // un_id never conflict, while fully equal non-null rows are dropped.
        db.execSQL("CREATE TABLE combo_contents (c_created_ms integer not null, ing_combo_id integer not null, fid integer not null, quantity text, un_id text, UNIQUE (c_created_ms,ing_combo_id,fid,quantity,un_id)  ON CONFLICT IGNORE);");
        // There is no unique constraint here, so identical log rows can be stored more than once.
        db.execSQL("CREATE TABLE combo_logs (m_consumed_ms integer not null, logged_ms integer not null, c_created_ms integer not null, amount numeric not null, uploaded integer not null );");

        db.execSQL("CREATE TABLE discovery_day_email (_id integer primary key autoincrement, scheduled_on integer not null, created_day integer not null, uid integer not null, is_final_day integer not null, is_uploaded integer not null, to_delete integer not null);");

        // The deleted_* tables below share one shape: a uid plus a timestamp, unique together with
        // IGNORE. Recording the same (uid, timestamp) pair twice therefore leaves one row.
        db.execSQL("CREATE TABLE deleted_meals (_id integer primary key autoincrement, uid integer not null, m_logged_ms integer not null, UNIQUE (uid, m_logged_ms) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_note (_id integer primary key autoincrement, uid integer not null, note_created_on_ms integer not null, UNIQUE (uid, note_created_on_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_symptom_log (_id integer primary key autoincrement, uid integer not null, sy_logged_ms integer not null, UNIQUE (uid, sy_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_period_log (_id integer primary key autoincrement, uid integer not null, period_created_on_ms integer not null, UNIQUE (uid, period_created_on_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_med_log (_id integer primary key autoincrement, uid integer not null, med_logged_on integer not null, UNIQUE (uid, med_logged_on)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_regimen_log (_id integer primary key autoincrement, uid integer not null, reg_created_on integer not null, UNIQUE (uid, reg_created_on)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_test (_id integer primary key autoincrement, uid integer not null, test_created_on integer not null, UNIQUE (uid, test_created_on)  ON CONFLICT IGNORE);");
        // Keyed by its own pid; a second insert with an existing uri is dropped by the unique
        // constraint.
        db.execSQL("CREATE TABLE photos_not_logged (pid integer primary key autoincrement, uri text not null, p_ms integer not null, UNIQUE (uri)  ON CONFLICT IGNORE);");


        // UNIQUE(did) with REPLACE means that inserting a device whose did already exists
        // overwrites the whole row, is_activated included, and assigns a new _id.
        db.execSQL("CREATE TABLE devices (_id integer primary key autoincrement, did integer not null, epoch_ms integer not null, cid integer not null, color_id integer not null, name text not null, uuid text not null, batch integer not null, version integer not null, s1_zero_gas numeric not null, s2_zero_gas numeric not null, s1_h2_10 numeric not null, s1_h2_20 numeric not null, s2_h2_10 numeric not null, s1_h2_50 numeric not null, s2_h2_50 numeric not null, s1_ch4_10 numeric not null, s2_ch4_10 numeric not null, s1_ch4_50 numeric not null, s2_ch4_50 numeric not null, s1_h2_100 numeric not null, led_id integer not null, device_gen_id integer not null, is_activated text not null, UNIQUE (did) ON CONFLICT REPLACE);");
        // The same REPLACE rule applies, keyed on fid: a food written again with the same fid
        // replaces the earlier row, number_of_logs included.
        db.execSQL("CREATE TABLE foods (_id integer primary key autoincrement, fid integer not null, epoch_ms integer not null, fgid integer not null, display integer not null, label text not null, sublabel text, food_synonym text, nu_label text, svg_size numeric, svg_size_si numeric, svg_size_natural numeric, cals numeric, protein numeric, fat numeric, carbs numeric, xfruc numeric, lactose numeric, sorbitol numeric, mannitol numeric, inulin numeric, fos numeric, gos numeric, number_of_logs integer, UNIQUE (fid) ON CONFLICT REPLACE);");

        // uid has no declared type, so SQLite gives it no type affinity and stores each value
        // exactly as it is supplied.
        db.execSQL("CREATE TABLE hide_symptom (_id integer primary key autoincrement, uid, label_created_on integer not null, should_hide integer not null, UNIQUE (uid, label_created_on) ON CONFLICT IGNORE);");

        // Unlike meal_logs and meals, this table uses REPLACE. Writing the same fid, quantity and
        // unit for a meal again overwrites the row instead of keeping the first one.
        db.execSQL("CREATE TABLE meal_contents (_id integer primary key autoincrement, uid integer not null, m_created_ms integer not null, f_created_ms integer, fid integer, quantity text, un_id text,UNIQUE (m_created_ms, fid, quantity, un_id) ON CONFLICT REPLACE);");

        db.execSQL("CREATE TABLE meal_logs (_id integer primary key autoincrement, uid integer not null, m_consumed_ms integer not null, m_logged_ms integer not null, m_created_ms integer not null, photo text, thumb text, uploaded integer not null, UNIQUE (m_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE meals (_id integer primary key autoincrement, uid integer not null, m_created_ms integer not null, label text, sublabel text, points integer, p_points integer, hidden integer not null,uploaded integer not null, UNIQUE (m_created_ms)  ON CONFLICT IGNORE);");

        db.execSQL("CREATE TABLE meds (_id integer primary key autoincrement, uid integer not null,  med_created_on integer not null, trade_name text, chemical_name text, description text, default_dose numeric, units_id integer, interval_hrs integer, doses_per_interval integer, original_med integer, uploaded integer not null, UNIQUE (med_created_on, trade_name)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE med_logs (_id integer primary key autoincrement, uid integer not null,  med_created_on integer not null, med_logged_on integer not null, med_consumed_on integer not null, dose integer , units_id integer , uploaded integer not null, UNIQUE (med_logged_on) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE med_regimens (_id integer primary key autoincrement, uid integer not null,  reg_created_on integer not null, med_created_on integer not null, dose integer not null, units_id integer, interval_hrs integer, dose_per_interval integer, course_length_days integer, course_length_doses integer, reg_started_on integer not null, reg_ended_on integer, reminder_times text, uploaded integer not null, UNIQUE (reg_created_on) ON CONFLICT IGNORE);");


        db.execSQL("CREATE TABLE meta_data (_id integer primary key autoincrement, uid integer not null, test_created_on integer not null, did numeric, base_T integer, base_H integer, base_p integer, base_value integer,  sensor_2_base_value integer,  sensor_3_base_value integer,  final_T integer,  final_H integer,  final_p integer,  final_value integer,  sensor_2_final_value integer,  sensor_3_final_value integer,  sensor_1_base_value_a integer,  sensor_1_base_value_c integer,  sensor_1_final_value_a integer,  sensor_1_final_value_c integer,  pre_trigger_s1 integer,  pre_trigger_s2 integer,  elbow_val integer,  on_duration integer, reva integer, resistance integer, min_rssi integer, max_rssi integer, uploaded integer not null, UNIQUE (test_created_on)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE notes (_id integer primary key autoincrement, uid integer not null,  created_on integer not null, pertains_to integer not null, text text not null, uploaded integer not null, UNIQUE (created_on) ON CONFLICT IGNORE);");
        // An insert that names neither repeat nor reminder_id stores 0 and -1 for them.
        db.execSQL("CREATE TABLE notifications (_id integer primary key autoincrement, type text not null, title text not null, text text not null, navigate_to text not null, expires_after_ms integer not null, fires_at_ms integer not null, repeat integer not null default 0, reminder_id integer default -1 );");
        // Both columns default to 0 and there is no key or unique constraint, so the same pair can
        // be stored more than once.
        db.execSQL("CREATE TABLE discovery_day_notifications (discovery_id integer not null default 0, notification_id integer not null default 0 );");

        // Uniqueness is on the (t_ms, r_ms) pair alone, so a second row with the same two values
        // is dropped even if its reading_type differs.
        db.execSQL("CREATE TABLE readings (_id integer primary key autoincrement, uid integer not null, c_ms integer not null, t_ms integer not null, r_ms integer not null, ctid integer not null, trid integer not null, secs_elapsed numeric not null, reading_type integer not null, reading_value numeric not null, UNIQUE (t_ms, r_ms) ON CONFLICT IGNORE);");

        //create table where integer mapping to reading type IDs will live
        db.execSQL("CREATE TABLE reading_types (_id integer primary key autoincrement, label text not null, comment text not null);");
        // populate reading types table
        db.execSQL("INSERT INTO reading_types VALUES (1, 'H2', 'Hydrogen sensor reading (10 bit, i.e. range: 0-1023)');");
        // The explicit _id values fix these four rows at 1 to 4, which is the range clearAllData
        // keeps when it deletes rows with _id above 4.
        db.execSQL("INSERT INTO reading_types VALUES (2, 'T', 'Temperature, degrees celsius');");
        db.execSQL("INSERT INTO reading_types VALUES (3, 'H', 'Relative humidity, %');");
        db.execSQL("INSERT INTO reading_types VALUES (4, 'CH4', 'Methane sensor reading (10 bit, i.e. range: 0-1023)');");

        db.execSQL("CREATE TABLE recipes (_id integer primary key autoincrement, c_created_ms integer not null, r_created_ms integer not null, title text not null, subtitle text , prep_time integer, cook_time integer, fact_tip text, image_url text, servings integer, UNIQUE (r_created_ms) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE recipe_content (_id integer primary key autoincrement, r_created_ms integer not null, label text not null, quantity numeric not null, units_id text, UNIQUE (r_created_ms,label,quantity,units_id)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE recipe_steps (_id integer primary key autoincrement, r_created_ms integer not null, c_created_ms integer not null, title text not null, UNIQUE (r_created_ms,c_created_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE recipe_tags (_id integer primary key autoincrement, rtid integer not null, t_created_ms integer not null, tag_text text not null);");
        db.execSQL("CREATE TABLE recipe_tag_map (_id integer primary key autoincrement, rtmid integer not null, created_on integer not null, rtid integer not null, recipe_created_on integer not null);");
        db.execSQL("CREATE TABLE reminders (_id integer primary key autoincrement, uid integer not null, epoch_ms integer not null, enabled integer not null, day integer not null, time integer not null, type integer not null, uploaded integer not null, UNIQUE (epoch_ms)  ON CONFLICT IGNORE);");

        // create default reminders

        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (0, 1476835200000, 1, 1, '420', "+ NotificationType.SLEEP.value+", 1);");
        // The time values are written as text, but the column's integer affinity stores them as
        // integers, so '450' becomes 450. Each seed needs its own epoch_ms, because that column is
        // unique with IGNORE and a repeated value would silently drop the row.
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (0, 1476835200001, 1, 1, '450', "+ NotificationType.BREAKFAST.value+", 1);");
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (0, 1476835200002, 1, 1, '750', "+ NotificationType.LUNCH.value+", 1);");
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (0, 1476835200003, 1, 1, '1050', "+ NotificationType.DINNER.value+", 1);");
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (0, 1476835200004, 1, 1, '1200', "+ NotificationType.STRESS.value+", 1);");


        db.execSQL("CREATE TABLE scheduled_challenges (_id integer primary key autoincrement, uid integer not null, created_on integer not null, scheduled_on integer not null, food_id integer, label text not null, amount numeric not null, units text not null, notification_id integer not null, uploaded integer not null, UNIQUE (created_on) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE sleep_scores (_id integer primary key autoincrement, uid integer not null, sl_logged_ms integer not null, sl_occurred_ms integer not null, score numeric not null, uploaded integer not null, UNIQUE (sl_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE stress_scores (_id integer primary key autoincrement, uid integer not null, st_logged_ms integer not null, st_occurred_ms integer not null, score numeric not null, uploaded integer not null, UNIQUE (st_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE period_log (_id integer primary key autoincrement, uid integer not null, period_logged_ms integer not null, period_occurred_ms integer not null, duration integer not null, uploaded integer not null, UNIQUE (period_logged_ms)  ON CONFLICT IGNORE);");
        // plan_progress and plan_state have no unique constraint, so nothing stops duplicate rows
        // here.
        db.execSQL("CREATE TABLE plan_progress (_id integer primary key autoincrement, uid integer not null, started_on_ms integer not null, active_on_ms integer not null, progress_count integer not null, stage_count integer not null, day_count integer not null, perc_comp numeric not null, uploaded integer not null, update_uploaded integer not null );");
        db.execSQL("CREATE TABLE plan_state (_id integer primary key autoincrement, uid integer not null, started_on_ms integer not null, state_changed_on_ms integer not null, is_paused integer not null, is_completed integer not null, uploaded integer not null, update_uploaded integer not null );");
        db.execSQL("CREATE TABLE problem_foods (created_on integer not null, fid integer not null, meal_created_on integer not null, combo_created_on integer not null, custom_food_created_on integer not null, is_problem integer not null, uploaded integer not null, UNIQUE (created_on) ON CONFLICT IGNORE);");
        // Labels seeded below use uid 0, which clearAllData keeps. Because sy_label_ms is unique
        // with IGNORE, a seed that repeats an existing value would be dropped silently rather than
        // fail.
        db.execSQL("CREATE TABLE symptoms (_id integer primary key autoincrement, uid integer not null, sy_label_ms integer not null, label text not null, hidden integer not null, uploaded integer not null, UNIQUE (sy_label_ms)  ON CONFLICT IGNORE);");
        //add default symptom labels
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800000, 'Bloating', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800001, 'Abdominal Pain', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800004, 'Flatulence', 0, 1);");
        // This is the only seeded label inserted with hidden set to 1.
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800005, 'Poop', 1, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800006, 'Nausea', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800007, 'Belching', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800008, 'Headache', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800009, 'Dizziness', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800010, 'Distention', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800012, 'Early Satiety', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800013, 'Reflux', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800014, 'Bowel Urgency', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800015, 'Heartburn', 0, 1);");

        db.execSQL("CREATE TABLE symptom_log (_id integer primary key autoincrement, uid integer not null, sy_logged_ms integer not null, sy_occurred_ms integer not null, sy_label_ms integer not null, value integer not null, uploaded integer not null, UNIQUE (sy_logged_ms)  ON CONFLICT IGNORE);");

        // is_triggered is the only flag here with a default, so an insert that omits it stores 1.
        // Omitting any other not-null column without a default fails with a constraint error.
        db.execSQL("CREATE TABLE tests (_id integer primary key autoincrement, uid integer not null, c_ms integer, t_ms integer not null, sec numeric, ctid integer, did integer not null, os text, app_v text, fw_v text, title text, desc text, f_score numeric, f_score_h2 numeric, f_score_ch4 numeric, is_practice integer not null, is_failed integer not null, is_suspected_failed integer not null, is_cancelled integer not null, is_untethered integer not null, is_pre_exhale integer not null, is_triggered integer default 1 not null, h2 numeric, h2_adj numeric, ch4_spline_ppm numeric, h2_model numeric, ch4_model numeric, h2_multispline numeric, h2_multispline_v2 numeric, h2_spline_model numeric, h2_multispline_log numeric, h2_resistance_ratio numeric, h2_baf_ratio numeric, h2_mixed_weight numeric, ch4_multispline numeric, ch4_multispline_adj numeric, h2_ppm numeric, ch4_ppm numeric, battery_perc numeric, fs_version integer, device_gen_id integer, uploaded integer not null, UNIQUE (t_ms)  ON CONFLICT IGNORE);");
        // Unique on (test_created_on, reading_type), so one row is kept per reading type for each
        // test, and a null reading_type never conflicts.
        db.execSQL("CREATE TABLE test_trigger (_id integer primary key autoincrement, test_created_on integer not null, trigger numeric, trigger_criteria numeric, reading_type integer, is_test_trigger integer not null, uploaded integer not null, UNIQUE (test_created_on,reading_type)  ON CONFLICT IGNORE);");

        // un_id, not the autoincrement _id, carries the seeded codes 0 to 32, and clearAllData
        // filters on it. There is no unique constraint on un_id, so nothing stops a duplicate
        // code.
        db.execSQL("CREATE TABLE units (_id integer primary key autoincrement, un_id integer not null, units text, label text not null);");
        //create unit types
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (0, '', 'N/A')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (1, '', 'Units')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (2, 'g', 'Grams')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (3, 'ml', 'Milliliters')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (4, 'g/100g', 'Weight %')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (5, 'kcal/100g', 'Calories per 100g')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (6, 'kJ/100g', 'Kilo-joules per 100g')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (7, 'Oz', 'Ounces')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (8, '', 'Bag')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (9, '', 'Bar')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (10, '', 'Biscuit')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (11, '', 'Box')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (12, '', 'Bunch')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (13, '', 'Cup')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (14, '', 'Drumstick')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (15, '', 'Fillet')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (16, '', 'Glass')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (17, '', 'Large')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (18, '', 'Leaf')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (19, '', 'Leg')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (20, '', 'Link')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (21, '', 'Medium')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (22, '', 'Roll')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (23, '', 'Scoop')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (24, '', 'Slice')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (25, '', 'Small')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (26, '', 'Stalk')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (27, '', 'Stick')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (28, '', 'Tablespoon')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (29, '', 'Teaspoon')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (30, '', 'Tin')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (31, '', 'Tortilla')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (32, '', 'Wedge')");

        // Uniqueness on (uid_key, answered_ms_key) with IGNORE keeps the first row stored for a
        // key pair and drops later ones until the table is cleared.
        db.execSQL("CREATE TABLE updated_answers (_id integer primary key autoincrement, uid_key integer not null, qustion_id integer not null, answered_ms_key integer not null, answer_key text not null, UNIQUE (uid_key, answered_ms_key)  ON CONFLICT IGNORE);");

        db.execSQL("CREATE TABLE updated_symptom_log (_id integer primary key autoincrement, sy_occurred_ms integer not null, sy_label_ms integer not null, uid_key integer not null, sy_logged_ms_key integer not null, value_key integer not null, UNIQUE (uid_key, sy_logged_ms_key)  ON CONFLICT IGNORE);");

        db.execSQL("CREATE TABLE updated_user_prefs (_id integer primary key autoincrement, uid_key integer not null, upqid integer not null, answered_ms_key integer not null, val text not null, UNIQUE (uid_key, answered_ms_key)  ON CONFLICT IGNORE);");

        db.execSQL("CREATE TABLE updated_period_log (_id integer primary key autoincrement, uid integer not null, period_logged_ms_key integer not null, period_occurred_ms integer not null, duration_key integer not null, UNIQUE (uid, period_logged_ms_key)  ON CONFLICT IGNORE);");

        // This is the only updated_* table that uses REPLACE, so a later row for the same (uid,
        // note_logged_ms_key) overwrites the earlier one. updated_text is declared integer, but
        // SQLite still stores text that does not look like a number as text.
        db.execSQL("CREATE TABLE updated_note (_id integer primary key autoincrement, note_logged_ms_key integer not null, uid integer not null, note_pertains_to_ms integer not null, updated_text integer not null, UNIQUE (uid, note_logged_ms_key)  ON CONFLICT REPLACE);");

        db.execSQL("CREATE TABLE user_pref_ans (_id integer primary key autoincrement, upqid integer not null, uid integer not null, answered_on_ms integer not null, val text,uploaded integer not null );");

        // feature_values is in neither clearAllData's list nor createSpecificTables' cases, so
        // after creation its rows are dropped only by the full rebuild for versions below 114.
        db.execSQL("CREATE TABLE feature_values (created_on integer not null, station_id integer, did integer not null, sid integer not null, fp_id integer not null, val numeric not null, uploaded integer not null, UNIQUE (did, station_id, fp_id, sid)  ON CONFLICT IGNORE);");

        // Called after the last CREATE, so the markers are set only once every statement above has
        // succeeded; an earlier exception skips it.
        markDatabaseEmpty();
    }


    /**
     * Package-private. Each listed table must already be absent, because these CREATE statements
     * lack IF NOT EXISTS and would throw on an existing table, which is why onUpgrade drops the
     * whole list first. The statements repeat those in onCreate, so a column change must be made
     * in both places to keep fresh and upgraded databases identical.
     */
    void createSpecificTables(SQLiteDatabase db, List<String> newTables){

        Log.d("FM","onCreateSpecific " + newTables);

        // Tables are created in list order. A name that appears twice would run its CREATE twice
        // and throw on the second run, which onUpgrade prevents with its contains checks.
        for(String tableName:newTables){

            // A name without a case is skipped without error, yet addSpecificTableEmpty still
            // records it. Every name that onUpgrade can add has a case here.
            switch (tableName){

                // The schema and its ON CONFLICT REPLACE rule match challenge_results in onCreate.
                case"challenge_results":
                    db.execSQL("CREATE TABLE challenge_results (_id integer primary key autoincrement, uid integer not null, challenge_created_on integer not null, result numeric not null, rise_h2_ppm numeric not null, rise_ch4_ppm numeric not null, cr_method numeric not null, uploaded integer not null, UNIQUE (challenge_created_on) ON CONFLICT REPLACE);");

                    break;
                case "challenges":
                    db.execSQL("CREATE TABLE challenges (_id integer primary key autoincrement, uid integer not null, challenge_created_on integer not null, food_id integer, label text not null, amount numeric not null, units text not null, uploaded integer not null, UNIQUE (challenge_created_on) ON CONFLICT IGNORE);");
                    break;
                case "foods_custom":
                    db.execSQL("CREATE TABLE foods_custom (_id integer primary key autoincrement, f_created_ms integer not null, label text not null, sublabel text, quantity numeric not null, un_id integer not null, ean text, hidden integer not null, uploaded integer not null, UNIQUE (f_created_ms)  ON CONFLICT IGNORE);");
                    break;
                case "devices":
                    db.execSQL("CREATE TABLE devices (_id integer primary key autoincrement, did integer not null, epoch_ms integer not null, cid integer not null, color_id integer not null, name text not null, uuid text not null, batch integer not null, version integer not null, s1_zero_gas numeric not null, s2_zero_gas numeric not null, s1_h2_10 numeric not null, s1_h2_20 numeric not null, s2_h2_10 numeric not null, s1_h2_50 numeric not null, s2_h2_50 numeric not null, s1_ch4_10 numeric not null, s2_ch4_10 numeric not null, s1_ch4_50 numeric not null, s2_ch4_50 numeric not null, s1_h2_100 numeric not null, led_id integer not null, device_gen_id integer not null, is_activated text not null, UNIQUE (did) ON CONFLICT REPLACE);");
                    break;
                case "foods":
                    db.execSQL("CREATE TABLE foods (_id integer primary key autoincrement, fid integer not null, epoch_ms integer not null, fgid integer not null, display integer not null, label text not null, sublabel text, food_synonym text, nu_label text, svg_size numeric, svg_size_si numeric, svg_size_natural numeric, cals numeric, protein numeric, fat numeric, carbs numeric, xfruc numeric, lactose numeric, sorbitol numeric, mannitol numeric, inulin numeric, fos numeric, gos numeric, number_of_logs integer, UNIQUE (fid) ON CONFLICT REPLACE);");
                    break;
                case "meal_logs":
                    db.execSQL("CREATE TABLE meal_logs (_id integer primary key autoincrement, uid integer not null, m_consumed_ms integer not null, m_logged_ms integer not null, m_created_ms integer not null, photo text, thumb text, uploaded integer not null, UNIQUE (m_logged_ms)  ON CONFLICT IGNORE);");
                    break;
                case "meals":
                    db.execSQL("CREATE TABLE meals (_id integer primary key autoincrement, uid integer not null, m_created_ms integer not null, label text, sublabel text, points integer, p_points integer, hidden integer not null,uploaded integer not null, UNIQUE (m_created_ms)  ON CONFLICT IGNORE);");
                    break;
                case "meds":
                    db.execSQL("CREATE TABLE meds (_id integer primary key autoincrement, uid integer not null,  med_created_on integer not null, trade_name text, chemical_name text, description text, default_dose numeric, units_id integer, interval_hrs integer, doses_per_interval integer, original_med integer, uploaded integer not null, UNIQUE (med_created_on, trade_name)  ON CONFLICT IGNORE);");
                    break;
                case "med_logs":
                    db.execSQL("CREATE TABLE med_logs (_id integer primary key autoincrement, uid integer not null,  med_created_on integer not null, med_logged_on integer not null, med_consumed_on integer not null, dose integer , units_id integer , uploaded integer not null, UNIQUE (med_logged_on) ON CONFLICT IGNORE);");
                    break;
                case "med_regimens":
                    db.execSQL("CREATE TABLE med_regimens (_id integer primary key autoincrement, uid integer not null,  reg_created_on integer not null, med_created_on integer not null, dose integer not null, units_id integer, interval_hrs integer, dose_per_interval integer, course_length_days integer, course_length_doses integer, reg_started_on integer not null, reg_ended_on integer, reminder_times text, uploaded integer not null, UNIQUE (reg_created_on) ON CONFLICT IGNORE);");
                    break;
                case "meta_data":
                    db.execSQL("CREATE TABLE meta_data (_id integer primary key autoincrement, uid integer not null, test_created_on integer not null, did numeric, base_T integer, base_H integer, base_p integer, base_value integer,  sensor_2_base_value integer,  sensor_3_base_value integer,  final_T integer,  final_H integer,  final_p integer,  final_value integer,  sensor_2_final_value integer,  sensor_3_final_value integer,  sensor_1_base_value_a integer,  sensor_1_base_value_c integer,  sensor_1_final_value_a integer,  sensor_1_final_value_c integer,  pre_trigger_s1 integer,  pre_trigger_s2 integer,  elbow_val integer,  on_duration integer, reva integer, resistance integer, min_rssi integer, max_rssi integer, uploaded integer not null, UNIQUE (test_created_on)  ON CONFLICT IGNORE);");
                    break;
                case "plan_progress":
                    db.execSQL("CREATE TABLE plan_progress (_id integer primary key autoincrement, uid integer not null, started_on_ms integer not null, active_on_ms integer not null, progress_count integer not null, stage_count integer not null, day_count integer not null, perc_comp numeric not null, uploaded integer not null, update_uploaded integer not null );");
                    break;
                case "plan_state":
                    db.execSQL("CREATE TABLE plan_state (_id integer primary key autoincrement, uid integer not null, started_on_ms integer not null, state_changed_on_ms integer not null, is_paused integer not null, is_completed integer not null, uploaded integer not null, update_uploaded integer not null );");
                    break;
                case "tests":
                    db.execSQL("CREATE TABLE tests (_id integer primary key autoincrement, uid integer not null, c_ms integer, t_ms integer not null, sec numeric, ctid integer, did integer not null, os text, app_v text, fw_v text, title text, desc text, f_score numeric, f_score_h2 numeric, f_score_ch4 numeric, is_practice integer not null, is_failed integer not null, is_suspected_failed integer not null, is_cancelled integer not null, is_untethered integer not null, is_pre_exhale integer not null, is_triggered integer default 1 not null, h2 numeric, h2_adj numeric, ch4_spline_ppm numeric, h2_model numeric, ch4_model numeric, h2_multispline numeric, h2_multispline_v2 numeric, h2_spline_model numeric, h2_multispline_log numeric, h2_resistance_ratio numeric, h2_baf_ratio numeric, h2_mixed_weight numeric, ch4_multispline numeric, ch4_multispline_adj numeric, h2_ppm numeric, ch4_ppm numeric, battery_perc numeric, fs_version integer, device_gen_id integer, uploaded integer not null, UNIQUE (t_ms)  ON CONFLICT IGNORE);");
                    break;
                case "test_trigger":
                    db.execSQL("CREATE TABLE test_trigger (_id integer primary key autoincrement, test_created_on integer not null, trigger numeric, trigger_criteria numeric, reading_type integer, is_test_trigger integer not null, uploaded integer not null, UNIQUE (test_created_on,reading_type)  ON CONFLICT IGNORE);");
                    break;
            }
        }

        // Runs only after every CREATE has succeeded, so an exception above leaves the stored set
        // unchanged. The tables named here are all newly created and therefore empty.
        addSpecificTableEmpty(newTables);

    }

    /**
     * Runs when the stored version is below DATABASE_VERSION. From 114 on, only the tables
     * collected below are dropped and recreated empty, and all other tables keep their rows. A
     * schema change needs a bumped DATABASE_VERSION, a new "oldVersion <" block listing the
     * changed tables, and matching edits in onCreate and createSpecificTables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.w("FM", "Database being upgraded from " + oldVersion + " to " + newVersion);

        Bundle bundle = new Bundle();
        bundle.putString("DB Old Version", String.valueOf(oldVersion));
        bundle.putString("DB New Version", String.valueOf(newVersion));

        // Both versions go into the analytics bundle as strings before any change, so the event is
        // requested even if the migration below throws.
        AnalyticsLogger.logEventWithBundle("debug_database_update", bundle);

        // Returns without changing anything when oldVersion is zero or negative. For a version-0
        // database, Android itself calls onCreate instead of onUpgrade.
        if(oldVersion <= 0){
            return;
        }

        // A database at version 100, for example, takes this branch. It comes out the same as a
        // fresh install, seed rows and preference markers included, and every row it held is lost.
        if(oldVersion < 114){

            // DROP TABLE IF EXISTS keeps this list from failing on tables that the stored schema
            // does not contain.
            db.execSQL("DROP TABLE IF EXISTS q_answers");
            db.execSQL("DROP TABLE IF EXISTS challenge_results");
            db.execSQL("DROP TABLE IF EXISTS challenges");
            db.execSQL("DROP TABLE IF EXISTS foods_custom");
            db.execSQL("DROP TABLE IF EXISTS combos");
            db.execSQL("DROP TABLE IF EXISTS combo_contents");
            db.execSQL("DROP TABLE IF EXISTS combo_logs");
            db.execSQL("DROP TABLE IF EXISTS discovery_day_email");
            db.execSQL("DROP TABLE IF EXISTS deleted_meals");
            db.execSQL("DROP TABLE IF EXISTS deleted_med_log");
            db.execSQL("DROP TABLE IF EXISTS deleted_regimen_log");
            db.execSQL("DROP TABLE IF EXISTS deleted_meals");
            db.execSQL("DROP TABLE IF EXISTS deleted_note");
            db.execSQL("DROP TABLE IF EXISTS deleted_symptom_log");
            db.execSQL("DROP TABLE IF EXISTS deleted_period_log");
            db.execSQL("DROP TABLE IF EXISTS deleted_test");
            db.execSQL("DROP TABLE IF EXISTS devices");
            db.execSQL("DROP TABLE IF EXISTS discovery_day_notifications");
            db.execSQL("DROP TABLE IF EXISTS foods");
            db.execSQL("DROP TABLE IF EXISTS hide_symptom");
            db.execSQL("DROP TABLE IF EXISTS meal_contents");
            db.execSQL("DROP TABLE IF EXISTS meal_logs");
            db.execSQL("DROP TABLE IF EXISTS meals");
            db.execSQL("DROP TABLE IF EXISTS meds");
            db.execSQL("DROP TABLE IF EXISTS med_logs");
            db.execSQL("DROP TABLE IF EXISTS med_regimens");
            db.execSQL("DROP TABLE IF EXISTS meta_data");
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS problem_foods");
            db.execSQL("DROP TABLE IF EXISTS photos_not_logged");
            db.execSQL("DROP TABLE IF EXISTS notifications");
            db.execSQL("DROP TABLE IF EXISTS readings");
            db.execSQL("DROP TABLE IF EXISTS reading_types");
            db.execSQL("DROP TABLE IF EXISTS recipes");
            db.execSQL("DROP TABLE IF EXISTS recipe_content");
            db.execSQL("DROP TABLE IF EXISTS recipe_steps");
            db.execSQL("DROP TABLE IF EXISTS recipe_tag_map");
            db.execSQL("DROP TABLE IF EXISTS recipe_tags");
            db.execSQL("DROP TABLE IF EXISTS reminders");
            db.execSQL("DROP TABLE IF EXISTS scheduled_challenges");
            db.execSQL("DROP TABLE IF EXISTS sleep_scores");
            db.execSQL("DROP TABLE IF EXISTS stress_scores");
            db.execSQL("DROP TABLE IF EXISTS period_log");
            db.execSQL("DROP TABLE IF EXISTS plan_progress");
            db.execSQL("DROP TABLE IF EXISTS plan_state");
            db.execSQL("DROP TABLE IF EXISTS symptoms");
            db.execSQL("DROP TABLE IF EXISTS symptom_log");
            db.execSQL("DROP TABLE IF EXISTS tests");
            db.execSQL("DROP TABLE IF EXISTS test_trigger");
            db.execSQL("DROP TABLE IF EXISTS units");
            db.execSQL("DROP TABLE IF EXISTS updated_answers");
            db.execSQL("DROP TABLE IF EXISTS updated_symptom_log");
            db.execSQL("DROP TABLE IF EXISTS updated_period_log");
            db.execSQL("DROP TABLE IF EXISTS updated_note");
            db.execSQL("DROP TABLE IF EXISTS updated_user_prefs");
            db.execSQL("DROP TABLE IF EXISTS user_pref_ans");
            db.execSQL("DROP TABLE IF EXISTS feature_values");

            // onCreate ends with markDatabaseEmpty, so the full rebuild sets the same markers as a
            // first install.
            onCreate(db);
        }else {

            // Collects each table whose schema changed after oldVersion. The thresholds are
            // cumulative, so an older database gathers the union of every later block. From 130,
            // the blocks for 131 to 135 add plan_progress, foods, meals, meal_logs, foods_custom,
            // tests, meta_data and test_trigger, which is eight tables; from 134, only
            // test_trigger and tests are rebuilt.
            List<String> newTables = new ArrayList<>();

            if (oldVersion < 110) {
                newTables.add("challenge_results");
            }

            if (oldVersion < 111) {
                // The contains checks keep each name once. A duplicate would make
                // createSpecificTables run the same CREATE twice and throw, which rolls back the
                // whole upgrade, drops included.
                if (!newTables.contains("tests")) {
                    newTables.add("tests");
                }
            }

            if (oldVersion < 113) {
                if (!newTables.contains("devices")) {
                    newTables.add("devices");
                }
            }

            if (oldVersion < 115) {
                if (!newTables.contains("foods")) {
                    newTables.add("foods");
                }
            }
            if (oldVersion < 121) {
                if (!newTables.contains("meds")) {
                    newTables.add("meds");
                }
                if (!newTables.contains("med_logs")) {
                    newTables.add("med_logs");
                }
                if (!newTables.contains("med_regimens")) {
                    newTables.add("med_regimens");
                }
            }

            if (oldVersion < 122) {
                if (!newTables.contains("tests")) {
                    newTables.add("tests");
                }
            }

            if (oldVersion < 123) {
                if (!newTables.contains("meds")) {
                    newTables.add("meds");
                }
                if (!newTables.contains("med_logs")) {
                    newTables.add("med_logs");
                }
                if (!newTables.contains("med_regimens")) {
                    newTables.add("med_regimens");
                }
            }

            if (oldVersion < 124) {
                if (!newTables.contains("tests")) {
                    newTables.add("tests");
                }
                if (!newTables.contains("devices")) {
                    newTables.add("devices");
                }
            }

            if (oldVersion < 125) {
                if (!newTables.contains("meta_data")) {
                    newTables.add("meta_data");
                }
            }

            if (oldVersion < 127) {
                if (!newTables.contains("tests")) {
                    newTables.add("tests");
                }
                if (!newTables.contains("meta_data")) {
                    newTables.add("meta_data");
                }
            }

            if (oldVersion < 128) {
                if (!newTables.contains("meals")) {
                    newTables.add("meals");
                }
                if (!newTables.contains("foods_custom")) {
                    newTables.add("foods_custom");
                }
                if (!newTables.contains("tests")) {
                    newTables.add("tests");
                }
                if (!newTables.contains("meta_data")) {
                    newTables.add("meta_data");
                }
            }

            if (oldVersion < 130) {
                if (!newTables.contains("plan_progress")) {
                    newTables.add("plan_progress");
                }
            }

            if (oldVersion < 131) {
                if (!newTables.contains("plan_progress")) {
                    newTables.add("plan_progress");
                }
            }

            if (oldVersion < 132) {
                if (!newTables.contains("foods")) {
                    newTables.add("foods");
                }
            }

            if (oldVersion < 133) {
                if (!newTables.contains("plan_progress")) {
                    newTables.add("plan_progress");
                }
            }

            if (oldVersion < 134) {
                if (!newTables.contains("meals")) {
                    newTables.add("meals");
                }
                if (!newTables.contains("meal_logs")) {
                    newTables.add("meal_logs");
                }
                if (!newTables.contains("foods_custom")) {
                    newTables.add("foods_custom");
                }
                if (!newTables.contains("tests")) {
                    newTables.add("tests");
                }
                if (!newTables.contains("meta_data")) {
                    newTables.add("meta_data");
                }
                if (!newTables.contains("foods")) {
                    newTables.add("foods");
                }
            }

            // 135 equals DATABASE_VERSION, so this is the newest block and the one that every
            // partial upgrade reaches.
            if (oldVersion < 135) {
                if (!newTables.contains("test_trigger")) {
                    newTables.add("test_trigger");
                }
                if (!newTables.contains("tests")) {
                        newTables.add("tests");
                }
            }


            // All drops run before any create, and each listed table loses its rows; no data is
            // copied across to the new table.
            for (String tableName : newTables) {

                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }

            // Recreates every dropped table and then stores their names in the preference set
            // through addSpecificTableEmpty.
            createSpecificTables(db,newTables);
        }

    }
}
