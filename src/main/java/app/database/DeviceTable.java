/*
 * Stores device records and their two-sensor calibration values in the local devices table.
 * insertDeviceRow is the whole-row write path for both saveDevices, which wraps a batch in one
 * transaction, and saveDevice. It refuses any device that isCalibrationIncomplete flags and writes
 * with SQLite replace, so a row that clashes on a unique constraint is swapped for the new one.
 * getDevice and getDeviceIdByUuid read rows back, and updateCalibration rewrites only calibration
 * columns of an existing row.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Device;

import java.util.List;

public class DeviceTable {
    private final DatabaseHelper dbHelper;

    /**
     * Returns false without writing when calibration is incomplete. Otherwise it returns true
     * unless replace reports -1.
     */
    private boolean insertDeviceRow(SQLiteDatabase database, Device device) {
        boolean calibrationIncomplete = isCalibrationIncomplete(device);
        if (calibrationIncomplete) {
            Log.e("FM", " ♠ Incomplete calibration data for " + device.name + ", data not inserted.");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("did", device.device_id);
        values.put("epoch_ms", device.created_on);
        values.put("cid", device.customer_id);
        values.put("color_id", device.color_id);
        values.put("name", device.name);
        values.put("uuid", device.uuid);
        values.put("batch", device.batch);
        values.put("version", device.version);
        values.put("s1_zero_gas", device.s1_zero_gas);
        values.put("s2_zero_gas", device.s2_zero_gas);
        values.put("s1_h2_10", device.s1_h2_10);
        values.put("s1_h2_20", device.s1_h2_20);
        values.put("s2_h2_10", device.s2_h2_10);
        values.put("s1_h2_50", device.s1_h2_50);
        values.put("s2_h2_50", device.s2_h2_50);
        values.put("s1_ch4_10", device.s1_ch4_10);
        values.put("s2_ch4_10", device.s2_ch4_10);
        values.put("s1_ch4_50", device.s1_ch4_50);
        values.put("s2_ch4_50", device.s2_ch4_50);
        values.put("s1_h2_100", device.s1_h2_100);
        values.put("led_id", device.led_id);
        values.put("device_gen_id", device.device_gen_id);
        values.put("is_activated", device.is_activated);

        return database.replace("devices", null, values) != -1L;
    }

    /**
     * For ENS devices, calibration is incomplete when s1_h2_10 is below s1_h2_50. For other
     * devices, && binds tighter than ||, so calibration is incomplete when s1_zero_gas is -1, or
     * when both s1_h2_50 and s1_h2_100 are -1. Example: zero gas 0.3, h2_50 -1 and h2_100 2.0
     * counts as complete.
     */
    public boolean isCalibrationIncomplete(Device device) {
        return device.isENS() ?
            device.s1_h2_10 < device.s1_h2_50 :
            device.s1_zero_gas == -1.0F || device.s1_h2_50 == -1.0F && device.s1_h2_100 == -1.0F;
    }

    /**
     * Removes every device row.
     */
    public void clearDevices() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL(String.format("DELETE FROM %s", "devices"));
        database.close();
    }

    /**
     * Cursor indices follow the SELECT list, starting with epoch_ms at 0 and ending with
     * is_activated at 21. Adding or moving a column means shifting these indices and the Device
     * constructor arguments together. did is not selected, so the argument fills it. Returns null
     * when no row matches.
     */
    public Device getDevice(int deviceId) {
        String sql = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s," +
                " %s, %s, %s, %s, %s, %s, %s, %s, %s, %s," +
                " %s, %s, %s FROM %s WHERE %s = %s",
                "epoch_ms", "cid", "color_id", "name", "uuid", "batch", "version",
                "s1_zero_gas", "s2_zero_gas",
                "s1_h2_10", "s1_h2_20", "s2_h2_10", "s1_h2_50",
                "s2_h2_50", "s1_ch4_10", "s2_ch4_10",
                "s1_ch4_50", "s2_ch4_50", "s1_h2_100",
                "led_id", "device_gen_id", "is_activated",
                "devices", "did", deviceId);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);
        Device device = null;
        if (cursor.moveToFirst()) {
            device = new Device(
                    deviceId, cursor.getLong(0), cursor.getInt(1),
                    cursor.getInt(2), cursor.getString(3), cursor.getString(4),
                    cursor.getInt(5), cursor.getInt(6),
                    cursor.getFloat(7), cursor.getFloat(8),
                    cursor.getFloat(9), cursor.getFloat(10),
                    cursor.getFloat(11), cursor.getFloat(12),
                    cursor.getFloat(13), cursor.getFloat(14),
                    cursor.getFloat(15), cursor.getFloat(16),
                    cursor.getFloat(17), cursor.getFloat(18),
                    cursor.getInt(19), cursor.getInt(20),
                    cursor.getString(21));
        }
        cursor.close();
        database.close();
        return device;
    }

    /**
     * The uuid is bound as a query argument. Returns -1 when no device has that uuid.
     */
    public int getDeviceIdByUuid(String uuid) {
        String sql = "SELECT %s FROM %s WHERE %s = ?";
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format(sql, "did", "devices", "uuid"),
                new String[]{String.valueOf(uuid)});
        int deviceId = -1;
        if (cursor.moveToFirst()) {
            deviceId = cursor.getInt(0);
        }
        cursor.close();
        database.close();
        return deviceId;
    }

    /**
     * Devices that fail the calibration check are only logged and skipped; the others are still
     * committed in the same transaction.
     */
    public void saveDevices(List<Device> devices) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        for (Device device : devices)
            insertDeviceRow(database, device);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Passes on insertDeviceRow's result: false when calibration is incomplete or replace fails.
     */
    public boolean saveDevice(Device device) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean saved = insertDeviceRow(database, device);
        database.close();
        return saved;
    }
    /**
     * Writes the eleven zero-gas, h2 and ch4 columns of the row with this did. s1_h2_100 is not
     * among them, and no completeness check runs. If no row has that did, nothing changes.
     */
    public void updateCalibration(Device device) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("s1_zero_gas", device.s1_zero_gas);
        values.put("s1_h2_10", device.s1_h2_10);
        values.put("s1_h2_20", device.s1_h2_20);
        values.put("s1_h2_50", device.s1_h2_50);
        values.put("s1_ch4_10", device.s1_ch4_10);
        values.put("s1_ch4_50", device.s1_ch4_50);
        values.put("s2_zero_gas", device.s2_zero_gas);
        values.put("s2_h2_10", device.s2_h2_10);
        values.put("s2_h2_50", device.s2_h2_50);
        values.put("s2_ch4_10", device.s2_ch4_10);
        values.put("s2_ch4_50", device.s2_ch4_50);
        database.update("devices", values, String.format("%s = ?", "did"), new String[]{String.valueOf(device.device_id)});
        database.close();
    }

    public DeviceTable() {
        dbHelper = AppSettings.getDatabaseHelper();
    }
}
