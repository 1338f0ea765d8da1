/*
 * Holds one test's baseline and final readings: temperature, humidity, pressure and several value
 * channels, plus four nullable extras, trigger levels and an RSSI range. The constructor fills
 * every field from positional arguments, and the two getters return matching three-element arrays.
 * The @Expose marks take effect only with a Gson instance built to exclude fields that lack them.
 */
package com.prirovo.pressdemo.DataTypes;

import com.google.gson.annotations.Expose;

public class MetaData
{
    @Expose
    public int uid;
    @Expose
    public long test_created_on;
    @Expose
    public int did;
    @Expose
    public float base_temperature;
    @Expose
    public float base_humidity;
    @Expose
    public float base_pressure_s3;
    @Expose
    public float base_value;
    @Expose
    public float base_value_s2;
    @Expose
    public float base_value_s3;
    @Expose
    public float final_temperature;
    @Expose
    public float final_humidity;
    @Expose
    public float final_pressure_s3;
    @Expose
    public float final_value;
    @Expose
    public float final_value_s2;
    @Expose
    public float final_value_s3;
    /**
     * These four are boxed so they can be null after Gson deserialization or direct assignment;
     * the constructor takes primitives, so it always sets them.
     */
    @Expose
    public Float elbow_val;
    @Expose
    public Float on_duration;
    @Expose
    public Float reva;
    @Expose
    public Float resistance;
    @Expose
    public float base_value_s1a;
    @Expose
    public float final_value_s1a;
    @Expose
    public float base_value_s1c;
    @Expose
    public float final_value_s1c;
    @Expose
    public float pre_trigger_s1;
    @Expose
    public float pre_trigger_s2;
    @Expose
    public int rssi_min;
    @Expose
    public int rssi_max;

    public MetaData(int uid, long test_created_on, int did, float base_temperature, float base_humidity, float base_pressure_s3,
                    float base_value, float base_value_s2, float base_value_s3, float final_temperature, float final_humidity,
                    float final_pressure_s3, float final_value, float final_value_s2, float final_value_s3,
                    float resistance_val, float onDuration, float revA, float resistance_val_final,
                    float base_value_s1a, float final_value_s1a, float base_value_s1c, float final_value_s1c,
                    float pre_trigger_s1, float pre_trigger_s2, int rssi_min, int rssi_max)

    {
        this.uid = uid;
        this.test_created_on = test_created_on;
        this.did = did;
        this.base_temperature = base_temperature;
        this.base_humidity = base_humidity;
        this.base_pressure_s3 = base_pressure_s3;
        this.base_value = base_value;
        this.base_value_s2 = base_value_s2;
        this.base_value_s3 = base_value_s3;
        this.final_temperature = final_temperature;
        this.final_humidity = final_humidity;
        this.final_pressure_s3 = final_pressure_s3;
        this.final_value = final_value;
        this.final_value_s2 = final_value_s2;
        this.final_value_s3 = final_value_s3;
        // Parameter and field names differ here: resistance_val goes to elbow_val, revA to reva
        // and resistance_val_final to resistance, so callers must follow argument position, not
        // names.
        this.elbow_val = resistance_val;
        this.on_duration = onDuration;
        this.reva = revA;
        this.resistance = resistance_val_final;
        this.base_value_s1a = base_value_s1a;
        this.final_value_s1a = final_value_s1a;
        this.base_value_s1c = base_value_s1c;
        this.final_value_s1c = final_value_s1c;
        this.pre_trigger_s1 = pre_trigger_s1;
        this.pre_trigger_s2 = pre_trigger_s2;
        this.rssi_min = rssi_min;
        this.rssi_max = rssi_max;
    }

    /**
     * Order is temperature, humidity, value, matching getFinalValues index for index; the s1a,
     * s1c, s2 and s3 channels are left out.
     */
    public float[] getBaselineValues()
    {
        return new float[]{base_temperature, base_humidity, base_value};
    }

    public float[] getFinalValues()
    {
        return new float[]{final_temperature, final_humidity, final_value};
    }

    @Override
    public String toString()
    {
        // Shows only uid and did, not the readings.
        return "uid=" + uid + ", did=" + did;
    }
}
