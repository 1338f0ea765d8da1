/*
 * Stores meals, their food contents, meal logs, combo logs and photos not yet attached to a meal
 * in a local SQLite database, and reads them back for display, daily charts and meal suggestions.
 * Rows are tied together by millisecond timestamps: m_created_ms links a meal to its contents and
 * logs, m_logged_ms identifies a log, and m_consumed_ms places it in time. saveMealWrapper scores
 * a new meal and then writes the meal, its log, its contents and its combos, each through a
 * separate connection. Rows written with an uploaded flag of 0 are later gathered by
 * uploadUnsyncedData, serialised with Gson and handed to an upload task, while markAllUploaded and
 * insertAllMealData set the flag to 1.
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
import com.prirovo.pressdemo.DataTypes.ComboLog;
import com.prirovo.pressdemo.DataTypes.CustomFood;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.MealWrapper;
import com.prirovo.pressdemo.DataTypes.Photo;
import app.charts.FodmapCalculator;
import app.charts.FodmapCalculator.MealResult;
import upload.tasks.DataUpdateTask;
import upload.tasks.MealsUploadTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class MealDao {
    /**
     * Helper taken once per DAO; each method opens its own readable or writable database through
     * it, and most close it before returning.
     */
    private final DatabaseHelper dbHelper = AppSettings.getDatabaseHelper();

    /**
     * Writes one meal_logs row; uploading true flags it as already on the server (1), false leaves
     * it at 0 so uploadUnsyncedData sends it later. Returns the new row id, or -1 when
     * SQLiteDatabase.insert fails, since insert reports failure by return value rather than by
     * throwing.
     */
    public long insertMealLog(MealLog mealLog, boolean uploading) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("uid", mealLog.uid);
        values.put("m_consumed_ms", mealLog.consumed_on);
        values.put("m_logged_ms", mealLog.logged_on);
        values.put("m_created_ms", mealLog.created_on);
        values.put("photo", mealLog.photo);
        values.put("thumb", mealLog.thumbnail);

        long insertId;
        if (uploading) {
            values.put("uploaded", 1);
        } else {
            values.put("uploaded", 0);
        }
        insertId = db.insert("meal_logs", null, values);

        db.close();
        return insertId;
    }

    /**
     * Stamps the current user id on the wrapper, scores the meal, then inserts meal, log, contents
     * and combos one after another with no surrounding transaction, so a failure partway leaves
     * the earlier rows in place. The result reflects only the meal and log ids; the counts from
     * the content and combo inserts are ignored.
     */
    public boolean saveMealWrapper(MealWrapper mealWrapper, LinkedHashMap<Long, Float> combos) {
        int uid = AppSettings.getUserId();
        long mealInsertId, mealLogInsertId;
        mealWrapper.setUid(uid);

        Meal meal = mealWrapper.getMeal();
        // The int cast truncates toward zero, so a total of 7.9 is stored as 7; p_points holds the
        // calculator's adjusted value, truncated the same way, from a second calculator built over
        // the same contents.
        meal.points = (int) new FodmapCalculator().fromContents(mealWrapper.getMealContents()).getFodmapTotal();
        meal.p_points = (int) new FodmapCalculator().fromContents(mealWrapper.getMealContents()).getFodmapAdjusted();

        // Meal and log are both written with uploading false, so they stay queued for the next
        // upload.
        mealInsertId = insertMeal(mealWrapper.getMeal(), false);
        mealLogInsertId = insertMealLog(mealWrapper.getMealLog(), false);
        insertMealContents(mealWrapper.getMealContents());
        // Each combo entry maps a combo's creation timestamp to an amount and is tied to this
        // meal's log.
        insertComboLogs(combos, mealWrapper.getMealLog());

        // Both ids must be positive; -1 from either failed insert makes the method return false.
        if (mealInsertId > 0 && mealLogInsertId > 0)
            return true;
        return false;
    }

    /**
     * Records a photo not yet attached to a meal, keyed by its timestamp p_ms, which is also the
     * key deletePhoto matches on.
     */
    public void insertPhoto(Photo photo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("uri", photo.uri);
        values.put("p_ms", photo.timestamp);

        db.insert("photos_not_logged", null, values);
        db.close();
    }

    public void deletePhoto(Long photo_timestamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Every row whose p_ms equals the given timestamp is removed, so several photos sharing
        // one timestamp are deleted together.
        String cmd = String.format("DELETE FROM %s WHERE %s = \'%s\'",
                "photos_not_logged", "p_ms", photo_timestamp);
        db.execSQL(cmd);

        db.close();
    }

    /**
     * Flags every row of meals, meal_logs, foods_custom and combo_logs as uploaded, since null
     * where arguments update all rows. meal_contents is not touched: uploadUnsyncedData selects
     * pending contents through their join with meals, so flagging the meals also stops their
     * contents from being sent again.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.update("meals", values, null, null);
        db.update("meal_logs", values, null, null);
        db.update("foods_custom", values, null, null);
        db.update("combo_logs", values, null, null);
    }

    /**
     * Collects every row still flagged 0 from five sources, converts each list to JSON with Gson
     * and passes all of them in one map, together with the stored email and password, to a
     * MealsUploadTask that receives the listener. This method changes no uploaded flags itself.
     */
    public void uploadUnsyncedData(LoadingListener mLoadingListener) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Column order must match the Meal constructor arguments: uid, created time, label,
        // sublabel, points, p_points.
        Cursor mealsCursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "m_created_ms", "label", "sublabel", "points", "p_points", "meals", "uploaded"), null);
        List<Meal> meals_arr = new ArrayList<>();
        while (mealsCursor.moveToNext()) {
            Meal m = new Meal(mealsCursor.getInt(0), mealsCursor.getLong(1), mealsCursor.getString(2),
                    mealsCursor.getString(3), mealsCursor.getInt(4), mealsCursor.getInt(5));
            meals_arr.add(m);
        }
        mealsCursor.close();

        // Contents carry no flag of their own here; the join on m_created_ms means the uploaded
        // test applies to the parent meal. uid is qualified because both tables have it. Columns:
        // 0 uid, 1 m_created_ms, 2 f_created_ms, 3 fid, 4 quantity, 5 un_id.
        Cursor contentsCursor = db.rawQuery(String.format("SELECT %s.%s, %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s = 0",
                "meal_contents", "uid", "m_created_ms", "f_created_ms", "fid", "quantity", "un_id",
                "meal_contents", "meals", "m_created_ms", "uploaded"), null);
        List<MealContent> contents_arr = new ArrayList<>();
        MealContent mc;
        while (contentsCursor.moveToNext()) {
            // A positive f_created_ms marks a custom-food row, built with the constructor overload
            // taking that long timestamp. Otherwise the row is kept only when its fid is nonzero,
            // so a row with neither value is left out of the upload.
            if (contentsCursor.getLong(2) > 0) { //If custom food created on is not NULL
                mc = new MealContent(contentsCursor.getInt(0), contentsCursor.getLong(1), contentsCursor.getLong(2), contentsCursor.getFloat(4), contentsCursor.getInt(5));
                contents_arr.add(mc);
            } else {
                if (contentsCursor.getInt(3) != 0) { //If food fid is set
                    // Passing fid as an int selects the overload for a food from the foods table.
                    mc = new MealContent(contentsCursor.getInt(0), contentsCursor.getLong(1), contentsCursor.getInt(3), contentsCursor.getFloat(4), contentsCursor.getInt(5));
                    contents_arr.add(mc);
                }
            }
        }
        contentsCursor.close();

        // Pending logs, read in the column order of the six-argument MealLog constructor.
        Cursor logsCursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "m_consumed_ms", "m_logged_ms", "m_created_ms", "photo", "thumb",
                "meal_logs", "uploaded"), null);
        List<MealLog> meal_logs_arr = new ArrayList<>();
        while (logsCursor.moveToNext()) {
            MealLog ml = new MealLog(logsCursor.getInt(0), logsCursor.getLong(1), logsCursor.getLong(2),
                    logsCursor.getLong(3), logsCursor.getString(4), logsCursor.getString(5));
            meal_logs_arr.add(ml);
        }
        logsCursor.close();

        // Combo rows carry no uid column; they are matched to a meal only through m_consumed_ms
        // and logged_ms.
        Cursor comboCursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "m_consumed_ms", "logged_ms", "c_created_ms", "amount", "combo_logs", "uploaded"), null);
        List<ComboLog> combo_arr = new ArrayList<>();
        while (comboCursor.moveToNext()) {
            ComboLog comboLog = new ComboLog(comboCursor.getLong(0), comboCursor.getLong(1),
                    comboCursor.getLong(2), comboCursor.getFloat(3));
            combo_arr.add(comboLog);
        }
        comboCursor.close();

        // Custom foods are read whole, including the barcode column ean as a long.
        Cursor customFoodCursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0",
                "f_created_ms", "label", "sublabel", "quantity", "un_id", "ean", "foods_custom", "uploaded"), null);

        List<CustomFood> custom_foods_arr = new ArrayList<>();
        while (customFoodCursor.moveToNext()) {
            CustomFood cf = new CustomFood(customFoodCursor.getLong(0),
                    customFoodCursor.getString(1), customFoodCursor.getString(2),
                    customFoodCursor.getFloat(3), customFoodCursor.getInt(4), customFoodCursor.getLong(5));
            custom_foods_arr.add(cf);
        }
        customFoodCursor.close();

        // A request is made only when meals, logs, contents or custom foods are pending; pending
        // combos alone, such as three combo rows with nothing else, send nothing. Combos are still
        // included whenever a request is made.
        if (meals_arr.size() != 0 || meal_logs_arr.size() != 0 || contents_arr.size() != 0 || custom_foods_arr.size() != 0) {
            Gson parser = new Gson();
            String jMeals = parser.toJson(meals_arr);
            String jContents = parser.toJson(contents_arr);
            String jLogs = parser.toJson(meal_logs_arr);
            String jCombos = parser.toJson(combo_arr);
            String jCustomFoods = parser.toJson(custom_foods_arr);
            Map<String, String> postVars = new LinkedHashMap<>();
            String user_email, user_password;
            // Credentials come from the default shared preferences under "email" and "pwd",
            // falling back to empty strings when unset.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            user_email = sharedPref.getString("email", "");
            user_password = sharedPref.getString("pwd", "");

            // The LinkedHashMap keeps the fields in this insertion order.
            postVars.put("script_name", "insert_all_meal_data.php");
            postVars.put("user_email", user_email);
            postVars.put("user_password", user_password);
            postVars.put("meals", jMeals);
            postVars.put("meal_contents", jContents);
            postVars.put("meal_logs", jLogs);
            postVars.put("combo_logs", jCombos);
            postVars.put("custom_foods", jCustomFoods);

            MealsUploadTask mealsUploadTask = new MealsUploadTask(mLoadingListener);

            // The post variables travel to the task as a one-element array of maps.
            mealsUploadTask.execute(new Map[]{postVars});
        } else if(mLoadingListener != null) {
            mLoadingListener.setLoading(true);
        }
    }

    /**
     * Same upload with no listener to notify.
     */
    public void uploadAllUnsyncedData() {
        uploadUnsyncedData(null);
    }

    /**
     * An empty where clause makes SQLiteDatabase.delete remove every meal_logs row for all users;
     * meals, contents and combo logs are left in place.
     */
    public void deleteMealLogs() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where_clause = "";
        db.delete("meal_logs", where_clause, new String[]{});
        db.close();
    }

    /**
     * Reads every meal_logs row without a uid filter; the uid argument is only stamped onto the
     * returned objects. m_created_ms comes first in the select but is passed fourth to the
     * constructor.
     */
    public List<MealLog> getMealLogs(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s",
                "m_created_ms", "m_consumed_ms", "m_logged_ms", "photo", "thumb", "meal_logs"), null);

        List<MealLog> mealLogs = new ArrayList<>();
        while(cursor.moveToNext()) {
            MealLog mealLog = new MealLog(uid, cursor.getLong(1), cursor.getLong(2), cursor.getLong(0),
                    cursor.getString(3), cursor.getString(4));

            mealLogs.add(mealLog);
        }
        cursor.close();
        db.close();
        return mealLogs;
    }

    /**
     * Builds one entry per day from startTimestamp through endTimestamp, each mapping a log's time
     * of day to the calculator's result for that log. A single index walks the logs once, which
     * depends on getMealLogsInRange returning them in ascending m_consumed_ms. Because the loop
     * runs while the day start is at or before endTimestamp, start S and end S plus two days yield
     * three day entries, the last one holding only logs consumed at exactly the end time.
     */
    public LinkedHashMap<Date, LinkedHashMap<Float, MealResult>> getMealLogsByDay(int uid, long startTimestamp, long endTimestamp) {
        LinkedHashMap<Date, LinkedHashMap<Float, MealResult>> meals = new LinkedHashMap<>();

        LinkedHashMap<Long, MealLog> fetchedMeals = getMealLogsInRange(uid, startTimestamp, endTimestamp);
        // Keys and values are copied into two lists so that index i refers to the same log in
        // both.
        List<Long> timesList = new ArrayList<>(fetchedMeals.keySet());
        List<MealLog> mealsList = new ArrayList<>(fetchedMeals.values());
        long dayStartTimestamp = startTimestamp;
        long dayEndTimestamp = AppUtils.addDays(startTimestamp, 1);

        int mealsListIndex = 0;
        while (dayStartTimestamp <= endTimestamp) {
            long currentMealTimestamp;
            LinkedHashMap<Float, MealResult> dailyMeals = new LinkedHashMap<>();
            // Logs are sorted, so the inner loop takes the logs from the current position up to
            // the day's end and leaves the rest for later days. Logs before startTimestamp cannot
            // appear because the range query already excludes them.
            while (mealsListIndex < timesList.size() &&
                    (currentMealTimestamp = timesList.get(mealsListIndex)) < dayEndTimestamp) {

                // Entries are keyed by time of day, so two logs in one day with the same time
                // value collapse, the later overwriting the earlier.
                float time = AppUtils.getTimeOfDay(currentMealTimestamp);
                FodmapCalculator calculator = new FodmapCalculator();
                // The calculator loads the meal through the log's logged_on time and the user id.
                MealResult mealResult = calculator.loadMeal(mealsList.get(mealsListIndex).logged_on, uid);
                dailyMeals.put(time, mealResult);

                ++mealsListIndex;
            }
            // Days with no logs still get an entry holding an empty map; the outer map keeps days
            // in chronological insertion order.
            meals.put(new Date(dayStartTimestamp), dailyMeals);

            dayStartTimestamp = dayEndTimestamp;
            dayEndTimestamp = AppUtils.addDays(dayEndTimestamp, 1);
        }

        return meals;
    }

    /***
     * Gets the label of a food from the foods table using its fid
     *
     * @param fid The id of the food
     * @return The label of the food
     */
    public String getFoodLabel(int fid) {
        // fid is formatted straight into the query; the result is null when no foods row matches.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String foodLabel = null;

        String cmd = String.format("SELECT %s FROM %s WHERE %s = %s",
                "label", "foods", "fid", fid);

        Cursor cursor = db.rawQuery(cmd, null);
        if (cursor.moveToFirst()) {
            foodLabel = cursor.getString(0);
        }
        cursor.close();
        db.close();

        return foodLabel;
    }

    /***
     * Gets the sublabel of a food from the foods table using its fid
     *
     * @param fid The id of the food
     * @return The sublabel of the food
     */
    public String getFoodSublabel(int fid) {
        // Same lookup as getFoodLabel but for the sublabel column, also null when the fid has no
        // row.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String cmd = String.format("SELECT %s FROM %s WHERE %s = %s",
                "sublabel", "foods", "fid", fid);

        String subLabel = null;
        Cursor cursor = db.rawQuery(cmd, null);
        if (cursor.moveToFirst()) {
            subLabel = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return subLabel;
    }

    /**
     * Gets meal logs consumed between two times
     *
     * @param uid The user id
     * @param startTime Start of the range to search in
     * @param endTime End of the range to search in
     * @return mealMap
     */
    public LinkedHashMap<Long, MealLog> getMealLogsInRange(int uid, long startTime, long endTime) {
        // Joins meal_logs to meals on m_created_ms, keeps the user's meals consumed within the
        // inclusive range and sorts by consumption time, which getMealLogsByDay depends on. The
        // map is keyed by m_consumed_ms, so two logs consumed in the same millisecond leave only
        // the later one. uid is qualified with meals because both joined tables have that column.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String cmd = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) " +
                        "WHERE %s.%s = %s AND %s >= %s AND %s <= %s ORDER BY %s",
                "m_consumed_ms", "m_logged_ms", "m_created_ms", "photo", "thumb", "label",
                "meal_logs", "meals", "m_created_ms",
                "meals", "uid", uid,
                "m_consumed_ms", startTime, "m_consumed_ms", endTime, "m_consumed_ms");
        Cursor cursor = db.rawQuery(cmd, null);

        LinkedHashMap<Long, MealLog> meals = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            long currentTime = cursor.getLong(0);
            cursor.getString(1);
            // The seven-argument MealLog additionally carries the meal label taken from the join.
            MealLog log = new MealLog(uid, currentTime, cursor.getLong(1), cursor.getLong(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
            meals.put(currentTime, log);
        }
        cursor.close();
        return meals;
    }

    /**
     * Looks up one meal by its creation time and user, returning null when none matches; the
     * created time in the result is the argument rather than a value read back.
     */
    public Meal getMealByCreatedOn(long meal_created_on, int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Get meal based on its created_on
        Meal meal = null;
        String cmd = String.format("SELECT %s, %s,  %s, %s FROM %s WHERE %s = %s AND %s = %s",
                "label", "sublabel", "points", "p_points",
                "meals", "m_created_ms", meal_created_on, "uid", uid);

        Cursor cursor = db.rawQuery(cmd,
                null);
        if (cursor.moveToFirst()) {
            meal = new Meal(uid, meal_created_on, cursor.getString(0),
                    cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
        }
        cursor.close();
        db.close();
        return meal;
    }

    /**
     * Two-step lookup: the log with this logged time gives m_created_ms, which then finds the
     * meal. Null is returned when either step finds no row.
     */
    public Meal findMealByLoggedOn(long loggedOn, int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Get meals based on foreign key
        String cmd = String.format("SELECT %s FROM %s WHERE %s = %s AND %s = %s",
                "m_created_ms", "meal_logs", "m_logged_ms", loggedOn, "uid", uid);
        Cursor cursor = db.rawQuery(cmd,
                null);
        Meal meal = null;
        if (cursor.moveToFirst()) {
            long createdOn = cursor.getLong(0);
            cmd = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                    "label", "sublabel", "points", "p_points",
                    "meals", "m_created_ms", createdOn, "uid", uid);

            // Second query for the meal row, using the creation time taken from the log.
            cursor = db.rawQuery(cmd,
                    null);
            if (cursor.moveToFirst()) {
                meal = new Meal(uid, createdOn, cursor.getString(0),
                        cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
            }
        }
        cursor.close();
        db.close();
        return meal;
    }

    /**
     * Loads a meal's contents for one user. Rows with a nonzero fid are built from the foods
     * table, with label and sublabel each fetched by its own helper query. Rows with fid 0 are
     * custom foods loaded by their f_created_ms through FoodSearchAdapter, then given this row's
     * quantity, unit and meal time. Custom foods that fail to load are left out.
     */
    public List<MealContent> getMealContents(long meal_created_on, int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Get meals based on foreign key
        String cmd = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                "fid", "quantity", "un_id", "f_created_ms", "meal_contents", "m_created_ms",
                meal_created_on, "uid", uid);
        Cursor cursor = db.rawQuery(cmd,
                null);
        List<MealContent> meal_contents = new ArrayList<>();
        MealContent meal_content;
        while (cursor.moveToNext()) {
            int fid = cursor.getInt(0);
            // A row storing its food by f_created_ms leaves fid NULL, which reads here as 0 and
            // falls into the custom branch.
            if (fid != 0) { //Normal food
                meal_content = new MealContent(uid, meal_created_on, fid,
                        getFoodLabel(fid), getFoodSublabel(fid),
                        cursor.getFloat(1), cursor.getInt(2));
            } else { //Custom food
                long custom_created_on = cursor.getLong(3);
                FoodSearchAdapter fada = new FoodSearchAdapter(false);
                // The loaded content's own amount, unit and meal time are replaced below, since
                // the same custom food can appear in many meals with different quantities.
                meal_content = fada.loadCustomFood(custom_created_on);
                if (meal_content != null) {
                    meal_content.amount = cursor.getFloat(1);
                    meal_content.units_id = cursor.getInt(2);
                    meal_content.meal_created_on = meal_created_on;
                } else
                    continue;
            }
            meal_contents.add(meal_content);
        }
        cursor.close();
        db.close();
        return meal_contents;
    }

    /**
     * Finds one log by its logged time and user, or returns null.
     */
    public MealLog getMealLogByLoggedOn(long logged_on, int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Get meal log based on its logged_on
        String cmd = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                "m_created_ms", "m_consumed_ms", "photo", "thumb",
                "meal_logs", "m_logged_ms", logged_on, "uid", uid);

        MealLog meal_log = null;
        Cursor cursor = db.rawQuery(cmd,
                null);
        if (cursor.moveToFirst()) {
            meal_log = new MealLog(uid, cursor.getLong(1), logged_on,
                    cursor.getLong(0), cursor.getString(2), cursor.getString(3));
        }
        cursor.close();
        db.close();
        return meal_log;
    }

    /**
     * Logs consumed within the inclusive range, with no uid filter and no ORDER BY; uid is only
     * stamped onto the results.
     */
    public List<MealLog> getMealLogsBetween(long timeStart, long timeEnd, int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Get meal logs consumed within the time range
        String cmd = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s >= %s AND %s <= %s",
                "m_created_ms", "m_consumed_ms", "m_logged_ms", "photo", "thumb",
                "meal_logs", "m_consumed_ms", timeStart, "m_consumed_ms", timeEnd);

        List<MealLog> meal_logs = new ArrayList<>();
        Cursor cursor = db.rawQuery(cmd,
                null);
        while (cursor.moveToNext()) {
            MealLog mealLog = new MealLog(uid, cursor.getLong(1), cursor.getLong(2),
                    cursor.getLong(0), cursor.getString(3), cursor.getString(4));
            meal_logs.add(mealLog);
        }
        cursor.close();
        db.close();
        return meal_logs;
    }

    /**
     * Same loading as getMealContents but limited to rows with f_created_ms != 0; in SQL a NULL
     * f_created_ms makes that test NULL rather than true, so a row with fid 12 and no custom
     * timestamp is excluded and nearly every returned row takes the custom branch.
     */
    public List<MealContent> getCustomFoodContents(long meal_created_on, int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Get meals based on foreign key
        String cmd = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s AND %s != 0",
                "fid", "quantity", "un_id", "f_created_ms", "meal_contents", "m_created_ms",
                meal_created_on, "uid", uid, "f_created_ms");
        Cursor cursor = db.rawQuery(cmd,
                null);
        List<MealContent> meal_contents = new ArrayList<>();
        MealContent meal_content;
        while (cursor.moveToNext()) {
            int fid = cursor.getInt(0);
            if (fid != 0) { //Normal food
                meal_content = new MealContent(uid, meal_created_on, fid,
                        getFoodLabel(fid), getFoodSublabel(fid),
                        cursor.getFloat(1), cursor.getInt(2));
            } else { //Custom food
                long custom_created_on = cursor.getLong(3);
                FoodSearchAdapter fada = new FoodSearchAdapter(false);
                meal_content = fada.loadCustomFood(custom_created_on);
                if (meal_content != null) {
                    meal_content.amount = cursor.getFloat(1);
                    meal_content.units_id = cursor.getInt(2);
                    meal_content.meal_created_on = meal_created_on;
                } else
                    continue;
            }
            meal_contents.add(meal_content);
        }
        cursor.close();
        db.close();
        return meal_contents;
    }

    /**
     * Returns every photo row not yet attached to a meal, in the order SQLite returns them.
     */
    public List<Photo> getPhotosNotLogged() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Get all photos that were not logged
        String cmd = String.format("SELECT %s, %s FROM %s ",
                "uri", "p_ms", "photos_not_logged");
        Cursor cursor = db.rawQuery(cmd, null);
        List<Photo> photos_not_logged = new ArrayList<>();
        Photo photo;
        while (cursor.moveToNext()) {
            photo = new Photo(cursor.getString(0), cursor.getLong(1));
            photos_not_logged.add(photo);
        }
        cursor.close();
        db.close();
        return photos_not_logged;
    }

    /**
     * Sums, for the current user's logs consumed in the range, the calculator's adjusted value per
     * meal. Each value is rounded before adding, so two meals of 2.4 give 2 + 2 = 4 rather than 5.
     */
    public int getCalorieTotal(long timeStart, long timeEnd) {
        FodmapCalculator fc = new FodmapCalculator();
        int totalCalories = 0;
        List<MealLog> meals = getMealLogsBetween(timeStart, timeEnd, AppSettings.getUserId());

        for (MealLog log : meals) {
            float calories = fc.loadMeal(log.logged_on, AppSettings.getUserId()).getFodmapAdjusted();
            totalCalories += Math.round(calories);
        }
        return totalCalories;
    }

    /**
     * Groups visible meals by label and sublabel and keeps a group only when the meal representing
     * it has more than one content row. With bare columns in a GROUP BY, SQLite takes
     * m_created_ms, points and p_points from one row of each group. Results are Meal objects
     * returned as FoodSuggestion, which Meal must therefore implement.
     */
    public List<FoodSuggestion> getRepeatedMeals(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = String.format("SELECT %s, %s, %s, %s, %s " +
                        "   FROM %s " +
                        " WHERE %s = 0 " +
                        "GROUP BY %s, %s",
                "m_created_ms", "label", "sublabel", "points", "p_points",
                "meals", "hidden", "label", "sublabel");

        List<FoodSuggestion> meals = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {

            long createdOn = cursor.getLong(0);
            String subLabel = cursor.getString(2);
            String label = cursor.getString(1);
            int points = cursor.getInt(3);
            int p_points = cursor.getInt(4);

            // Counts the contents of the representing meal by its creation time; a meal with 3
            // items is kept, one with 0 or 1 is not.
            sql = String.format(
                    "SELECT COUNT(*) " +
                            "  FROM %s" +
                            " WHERE %s = %s",
                    "meal_contents",
                    "m_created_ms", createdOn);

            Cursor mealContentsCountCursor = db.rawQuery(sql, null);
            // COUNT(*) always returns exactly one row, so moveToFirst needs no check here.
            mealContentsCountCursor.moveToFirst();
            long mealContentsCount = mealContentsCountCursor.getLong(0);

            if (mealContentsCount > 1) {
                meals.add(new Meal(uid, createdOn, label, subLabel, points, p_points));
            }
            mealContentsCountCursor.close();
        }

        cursor.close();
        db.close();

        return meals;
    }

    /**
     * Returns visible meals logged more than once, most-logged first, up to limit rows; the join
     * yields one row per log so COUNT(*) per meal equals its number of logs. A meal logged 5 times
     * ranks above one logged 2 times, and one logged once is excluded. uid only fills the returned
     * objects.
     */
    public List<FoodSuggestion> getTopMeals(int uid, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = String.format("SELECT %s, %s, %s, %s, %s, COUNT(*) AS log_count " +
                        "  FROM %s " +
                        "JOIN %s USING (%s)" +
                        " WHERE %s = 0 " +
                        " GROUP BY %s " +
                        "HAVING log_count > 1 " +
                        "ORDER BY log_count DESC " +
                        "LIMIT %s",
                "m_created_ms", "label", "sublabel", "points", "p_points",
                "meals",
                "meal_logs", "m_created_ms",
                "hidden",
                "m_created_ms",
                limit);

        List<FoodSuggestion> meals = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            meals.add(new Meal(uid, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4)));
        }

        cursor.close();
        db.close();

        return meals;
    }

    /**
     * Suggests visible meals consumed within two hours of currentHour during the last 90 days,
     * most-logged first. When that gives fewer than limit, a second query without the 90-day
     * cutoff, but requiring more than one log, fills the remaining slots while skipping meals
     * already present.
     */
    public List<FoodSuggestion> getSuggestedMeals(int uid, int limit, int currentHour) {
        // 7,776,000,000 ms is 90 days of 86,400,000 ms each.
        long threeMonthsAgo = System.currentTimeMillis() - 7776000000L; // 90 days ago
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The window is not wrapped at midnight: currentHour 1 gives -1 to 3, so only hours 0 to 3
        // can match, and currentHour 23 gives 21 to 25.
        int hourMin = currentHour - 2;
        int hourMax = currentHour + 2;

        // "%H" is passed as a format argument so that String.format leaves it intact for strftime.
        // The hour comes from m_consumed_ms divided by 1000 and read as 'unixepoch', which SQLite
        // interprets in UTC.
        String sql = String.format("SELECT %s, %s, %s, %s, %s, COUNT(*) AS log_count, " +
                        " CAST(strftime('%s', DATETIME(ROUND(%s.%s / 1000), 'unixepoch')) AS INT) AS hour " +
                        " FROM %s JOIN %s USING (%s) " +
                        "  WHERE %s = 0 AND hour BETWEEN '%s' AND '%s' AND %s > %s " +
                        " GROUP BY %s ORDER BY log_count DESC LIMIT %s",
                "m_created_ms", "label", "sublabel", "points", "p_points",
                "%H",
                "meal_logs", "m_consumed_ms",
                "meals", "meal_logs", "m_created_ms",
                "hidden", hourMin, hourMax, "m_consumed_ms", threeMonthsAgo,
                "m_created_ms", limit);

        List<FoodSuggestion> meals = new ArrayList<>();

        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            meals.add(new Meal(uid, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4)));
        }

        // Fallback query, identical apart from dropping the date cutoff and adding HAVING
        // log_count > 1.
        if (meals.size() < limit) {
            sql = String.format("SELECT %s, %s, %s, %s, %s, COUNT(*) AS log_count, " +
                            " CAST(strftime('%s', DATETIME(ROUND(%s.%s / 1000), 'unixepoch')) AS INT) AS hour " +
                            " FROM %s JOIN %s USING (%s) " +
                            "  WHERE %s = 0 AND hour BETWEEN '%s' AND '%s' " +
                            " GROUP BY %s HAVING log_count > 1 ORDER BY log_count DESC LIMIT %s",
                    "m_created_ms", "label", "sublabel", "points", "p_points",
                    "%H",
                    "meal_logs", "m_consumed_ms",
                    "meals", "meal_logs", "m_created_ms",
                    "hidden", hourMin, hourMax, "m_created_ms", limit);

            cursor = db.rawQuery(sql, null);
            // Stops once limit meals are collected; duplicates are skipped through List.contains,
            // which relies on Meal's equals.
            while (cursor.moveToNext() && meals.size() < limit) {
                Meal meal = new Meal(uid, cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
                if (!meals.contains(meal)) {
                    meals.add(meal);
                }
            }
        }

        cursor.close();
        db.close();

        return meals;
    }

    /**
     * Counts the user's logs with m_consumed_ms inside the inclusive range, returning 0 when the
     * query yields no row.
     */
    public int countMealLogs(int uid, long startTimestamp, long endTimestamp) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s = %s AND %s BETWEEN %s AND %s",
                "meal_logs", "uid", uid, "m_consumed_ms", startTimestamp, endTimestamp);
        Cursor cursor = db.rawQuery(sql, null);

        int result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * One row per visible meal that has at least one log, ordered by m_logged_ms descending and
     * cut to limit. Because m_logged_ms is a bare column in the grouped query, the value used for
     * ordering is the one SQLite takes from one of that meal's logs.
     */
    public List<FoodSuggestion> getMostRecentMeals(int uid, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s)" +
                        " WHERE %s = 0 GROUP BY %s " +
                        "ORDER BY %s DESC LIMIT %s",
                "m_created_ms", "label", "sublabel", "points", "p_points",
                "meals", "meal_logs", "m_created_ms",
                "hidden", "m_created_ms",
                "m_logged_ms", limit);

        List<FoodSuggestion> meals = new ArrayList<>();

        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            meals.add(new Meal(uid, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4)));
        }

        cursor.close();
        db.close();

        return meals;
    }

    /**
     * Reads the given meal's label and sublabel, then returns the creation times of every visible
     * meal sharing that exact pair, including the given meal when it is visible. The list is empty
     * when the meal is missing or either label is NULL.
     */
    public List<Long> getSimilarMealIds(long createdOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<Long> mealIds = new ArrayList<>();
        String sql = String.format("SELECT %s, %s " +
                " FROM %s WHERE %s = %s", "label", "sublabel", "meals", "m_created_ms", createdOn);
        Cursor cursor = db.rawQuery(sql, null);

        String label = null;
        String sublabel = null;

        if (cursor.moveToFirst()) {
            label = cursor.getString(0);
            sublabel = cursor.getString(1);
        }
        cursor.close();

        if (label == null || sublabel == null)
            return mealIds;

        // Label and sublabel are bound as arguments rather than formatted in, so quotes inside
        // them reach SQLite unchanged.
        sql = "SELECT m_created_ms FROM meals WHERE hidden = 0 AND label = ? AND sublabel = ?";
        cursor = db.rawQuery(sql, new String[] {label, sublabel});
        while (cursor.moveToNext()) {
            mealIds.add(cursor.getLong(0));
        }
        cursor.close();
        db.close();
        return mealIds;
    }

    /**
     * Sets hidden to 1 on every meal similar to the given one, which removes them from the
     * suggestion queries that filter on hidden = 0, then reports the change to the server. The
     * uploaded flag is not touched; hiding is sent separately through postHiddenMeals.
     */
    public void hideSimilarMeals(long createdOn) {
        List <Long> createdOnList = getSimilarMealIds(createdOn);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("hidden", 1);

        for (long created : createdOnList) {
            db.update("meals", values, "m_created_ms = " + created, null);
        }

        db.close();

        postHiddenMeals(createdOnList);
    }

    /**
     * Builds the JSON array by hand: creation times 1000 and 2000 give
     * [{"meal_created_on":1000,"hidden":1},{"meal_created_on":2000,"hidden":1}]. An empty list
     * still posts "[]".
     */
    public void postHiddenMeals(List<Long> createdOnList) {
        StringBuilder dataBuilder = new StringBuilder("[");

        for (long createdOn : createdOnList) {
            dataBuilder.append(String.format("{\"%s\":%s,\"%s\":%s}", "meal_created_on", createdOn, "hidden", 1))
                    .append(",");
        }

        // Drop the trailing comma, if any
        if (dataBuilder.length() > 1) {
            // Length above 1 means at least one object followed the opening bracket, so the last
            // character is a trailing comma.
            dataBuilder.setLength(dataBuilder.length() - 1);
        }
        dataBuilder.append("]");

        // A plain HashMap, so unlike the upload map these fields keep no order.
        Map<String, String> data = new HashMap<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        data.put("script_name", "update_meals.php");
        data.put("user_email", sharedPref.getString("email", ""));
        data.put("user_password", sharedPref.getString("pwd", ""));
        data.put("post_data", dataBuilder.toString());

        new DataUpdateTask("Meal").execute(new Map[]{data});
    }

    /**************************************
     * Insert Functions
     **************************************/
    public long insertComboLogs(LinkedHashMap<Long, Float> combos, MealLog mealLog){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long comboInsertId;
        long success = 0;
        for (Map.Entry<Long, Float> e : combos.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("m_consumed_ms", mealLog.created_on);
            values.put("logged_ms", mealLog.logged_on);
            values.put("c_created_ms", e.getKey());
            values.put("amount", e.getValue());
            values.put("uploaded", 0);
            comboInsertId = db.insert("combo_logs", null, values);
            if(comboInsertId != -1)
                success++;
        }
        db.close();
        return success;
    }

    /**
     * New meals always start visible (hidden 0); the uploaded flag follows the same rule as in
     * insertMealLog. Returns the row id or -1.
     */
    public long insertMeal(Meal meal, boolean uploading) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long insertId;

        ContentValues values = new ContentValues();
        values.put("uid", meal.uid);
        values.put("m_created_ms", meal.meal_created_on);
        values.put("label", meal.label);
        values.put("sublabel", meal.sub_label);
        values.put("points", meal.points);
        values.put("p_points", meal.p_points);
        values.put("hidden", 0);
        if (uploading) {
            values.put("uploaded", 1);
        } else {
            values.put("uploaded", 0);
        }
        insertId = db.insert("meals", null, values);
        db.close();
        return insertId;
    }

    /**
     * Inserts each content row separately, without a transaction, and returns how many inserts
     * succeeded, so a caller can compare it with the list size.
     */
    public int insertMealContents(List<MealContent> meal_contents) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int success = 0;
        for (MealContent content : meal_contents) {
            ContentValues values = new ContentValues();
            values.put("uid", content.uid);
            values.put("m_created_ms", content.meal_created_on);
            /*If meal is custom, then fid should be NULL and f_created_on should be filled in */
            if (content.custom_food_created_on > 0) {
                values.put("f_created_ms", content.custom_food_created_on);
            } else {
                values.put("fid", content.fid);
            }
            values.put("quantity", content.amount);
            values.put("un_id", content.units_id);
            long insertId = db.insert("meal_contents", null, values);
            if(insertId != -1) {
                success++;
            }
        }
        db.close();
        return success;
    }

    /**
     * Loads meals, contents and logs in one transaction and flags them all as uploaded, so they
     * are never sent back by uploadUnsyncedData; hidden is copied from each meal. The result
     * counts attempted inserts, not successful ones, since a -1 from insert is not checked: 2
     * meals, 5 contents and 3 logs give 10.
     */
    public int insertAllMealData(List<Meal> meals, List<MealContent> meal_contents, List<MealLog> meal_logs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int result = 0;
        for (Meal meal : meals) {
            ContentValues values = new ContentValues();
            values.put("uid", meal.uid);
            values.put("m_created_ms", meal.meal_created_on);
            values.put("label", meal.label);
            values.put("sublabel", meal.sub_label);
            values.put("points", meal.points);
            values.put("p_points", meal.p_points);
            values.put("hidden", meal.hidden ? 1 : 0);
            values.put("uploaded", 1);
            db.insert("meals", null, values);
            ++result;
        }
        for (MealContent content : meal_contents) {
            ContentValues values = new ContentValues();
            values.put("uid", content.uid);
            values.put("m_created_ms", content.meal_created_on);
                /*If meal is custom, then fid should be NULL and f_created_on should be filled in */
            if (content.custom_food_created_on > 0) {
                values.put("f_created_ms", content.custom_food_created_on);
            } else {
                values.put("fid", content.fid);
            }
            values.put("quantity", content.amount);
            values.put("un_id", content.units_id);
            db.insert("meal_contents", null, values);
            ++result;
        }
        for (MealLog meal_log : meal_logs) {
            ContentValues values = new ContentValues();
            values.put("uid", meal_log.uid);
            values.put("m_logged_ms", meal_log.logged_on);
            values.put("m_created_ms", meal_log.created_on);
            values.put("m_consumed_ms", meal_log.consumed_on);
            values.put("photo", meal_log.photo);
            values.put("thumb", meal_log.thumbnail);
            values.put("uploaded", 1);
            db.insert("meal_logs", null, values);
            ++result;
        }
        // The batch is committed when endTransaction runs after setTransactionSuccessful; if the
        // transaction ends without that call, the inserts are rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return result;
    }
}
