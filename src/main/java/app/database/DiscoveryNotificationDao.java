/*
 * Keeps groups of notification ids in discovery_day_notifications, each group sharing one
 * discovery_id. saveNotifications numbers a new group one past the highest id reported by
 * getLatestDiscoveryId and inserts all of its ids in one transaction. getNotificationIds reads a
 * group back and deleteNotifications removes it, both keyed by the id that saveNotifications
 * returned.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirovo.pressdemo.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryNotificationDao {

    private final int userId = AppSettings.getUserId();

    private final DatabaseHelper dbHelper;

    public DiscoveryNotificationDao() {
        this.dbHelper = AppSettings.getDatabaseHelper();
    }

    /**
     * Deletes every row of that group; an id with no rows changes nothing.
     */
    public void deleteNotifications(int discoveryId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String deleteNotificationQuery = String.format("DELETE FROM %s WHERE %s = %s",
                "discovery_day_notifications",
                "discovery_id",
                discoveryId);

        db.execSQL(deleteNotificationQuery);
    }

    public List<Integer> getNotificationIds(int discoveryId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<Integer> notificationIds = new ArrayList<>();

        String getNotificationQuery = String.format("SELECT %s FROM %s WHERE %s = %s",
                "notification_id",
                "discovery_day_notifications",
                "discovery_id",
                discoveryId);

        Cursor cursor = db.rawQuery(getNotificationQuery, null);
        while (cursor.moveToNext()) {
            notificationIds.add(cursor.getInt(0));
        }
        cursor.close();

        return notificationIds;
    }

    public int saveNotifications(List<Integer> notificationIds) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An empty table gives 0 here, so the first group is numbered 1; with groups 1 and 2
        // stored, the next is 3. An empty list inserts nothing, so the following call returns the
        // same id again.
        int newDiscoveryId = getLatestDiscoveryId() + 1;

        db.beginTransaction();
        for (Integer id : notificationIds) {
            ContentValues values = new ContentValues();
            values.put("discovery_id", newDiscoveryId);
            values.put("notification_id", id);

            db.insert("discovery_day_notifications", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        return newDiscoveryId;
    }

    public int getLatestDiscoveryId() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Sorting in descending order and reading only the first row yields the largest
        // discovery_id, or 0 when the table has no rows.
        String query = String.format("SELECT %s FROM %s ORDER BY %s DESC",
                "discovery_id",
                "discovery_day_notifications",
                "discovery_id");

        int topId = 0;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            topId = cursor.getInt(0);
        }
        cursor.close();

        return topId;
    }
}
