/*
 * Reads and writes rows of the readings table through the app-wide database helper. loadReadings
 * returns every reading whose test has not been uploaded yet, and saveReadings inserts a batch of
 * readings inside one transaction.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Reading;

import java.util.ArrayList;
import java.util.List;

public class ReadingStore {
    /**
     * Resolved once, when the store is created.
     */
    private final DatabaseHelper dbHelper = AppSettings.getDatabaseHelper();


    public List<Reading> loadReadings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // readings belonging to tests that have not been uploaded yet
        final String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s "
                        + "  JOIN %s USING (%s) "
                        + "  WHERE %s = 0",
                "readings.uid",
                "readings.c_ms",
                "readings.t_ms",
                "readings.r_ms",
                "readings.ctid",
                "trid",
                "secs_elapsed",
                "reading_type",
                "reading_value",
                "readings",
                "tests",
                "t_ms",
                "tests.uploaded"
        );
        Cursor cursor = db.rawQuery(query, null);

        final List<Reading> loadedReadings = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Argument order must match the SELECT list: uid, the three timestamps, ctid, trid,
            // secs_elapsed as a float, reading_type, and reading_value as a float.
            loadedReadings.add(new Reading(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getFloat(6),
                    cursor.getInt(7),
                    cursor.getFloat(8)
            ));
        }
        cursor.close();
        // Cursor and database are both closed before returning; the list already holds every row.
        db.close();

        return loadedReadings;
    }

    public void saveReadings(List<Reading> readings) {
        // Try-with-resources closes the database after the transaction has ended.
        try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // The batch commits together: setTransactionSuccessful runs only if the loop finishes,
            // and endTransaction in finally rolls back otherwise. insert reports a failed row by
            // returning -1 rather than throwing, so such a row does not undo the others; an empty
            // list commits nothing.
            db.beginTransaction();
            try {
                final String table = "readings";
                for (Reading r : readings) {
                    ContentValues reading_cv = new ContentValues();
                    reading_cv.put("uid", r.uid);
                    reading_cv.put("c_ms", r.challenge_created_on);
                    reading_cv.put("t_ms", r.test_created_on);
                    reading_cv.put("r_ms", r.reading_created_on);
                    reading_cv.put("ctid", r.ctid);
                    reading_cv.put("trid", r.trid);
                    reading_cv.put("secs_elapsed", r.secs_elapsed);
                    reading_cv.put("reading_type", r.reading_type);
                    reading_cv.put("reading_value", r.reading_value);

                    db.insert(table, null, reading_cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
