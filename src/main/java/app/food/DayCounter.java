package app.food;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.MealLog;

import java.util.ArrayList;
import java.util.List;

import app.database.MealDao;

/**
 * Counts what the user has logged: the FODMAP points of a day so far, and the logs of one meal.
 */
public class DayCounter {

    /**
     * Points of the meals consumed from dayStart up to time, each meal rounded as on the meal
     * overview's daily total.
     */
    public int getDayPoints(long dayStart, long time) {
        // A new MealDao is made on every call.
        return new MealDao().getCalorieTotal(dayStart, time);
    }

    /**
     * The user's logs of the meal created at mealCreatedOn, oldest first.
     */
    public List<MealLog> getMealLogs(long mealCreatedOn, int uid) {
        // uid and mealCreatedOn are both in the WHERE clause, so the rows are filled from the
        // arguments instead of being read back from columns.
        SQLiteDatabase db = AppSettings.getDatabaseHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT m_consumed_ms, m_logged_ms, photo, thumb FROM meal_logs"
                        + " WHERE m_created_ms = ? AND uid = ? ORDER BY m_consumed_ms",
                new String[]{String.valueOf(mealCreatedOn), String.valueOf(uid)});
        List<MealLog> logs = new ArrayList<>();
        while (cursor.moveToNext()) {
            logs.add(new MealLog(uid, cursor.getLong(0), cursor.getLong(1), mealCreatedOn,
                    cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return logs;
    }
}
