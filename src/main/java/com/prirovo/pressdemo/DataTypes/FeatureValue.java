/*
 * Holds a single float value identified by test time, device, sensor and fp_id, with an optional
 * sid. equals and hashCode cover all six fields, so two instances are equal only when every field
 * matches.
 */
package com.prirovo.pressdemo.DataTypes;

import java.util.Objects;

// Holds a feature value of a test
public class FeatureValue {
    public long test_created_on;
    public Integer sid; // null when built with the constructor that takes no sid
    public int did;
    public final int sensor_id;
    public final int fp_id;
    public float val;

    public FeatureValue(long test_created_on, int sid, int did, int sensor_id, int fp_id, float val) {
        this.test_created_on = test_created_on;
        this.sid = sid;
        this.did = did;
        this.sensor_id = sensor_id;
        this.fp_id = fp_id;
        this.val = val;
    }

    public FeatureValue(long test_created_on, int did, int sensor_id, int fp_id, float val) {
        this.test_created_on = test_created_on;
        this.sid = null;
        this.did = did;
        this.sensor_id = sensor_id;
        this.fp_id = fp_id;
        this.val = val;
    }

    /**
     * A null sid equals only another null sid. val is compared with Float.compare, so NaN equals
     * NaN and 0.0f differs from -0.0f.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureValue that = (FeatureValue) o;
        if ((this.sid == null && that.sid != null) || (this.sid != null && that.sid == null))
            return false;
        if (this.sid != null && !this.sid.equals(that.sid))
            return false;
        return test_created_on == that.test_created_on && did == that.did && sensor_id == that.sensor_id && fp_id == that.fp_id && Float.compare(that.val, val) == 0;
    }

    @Override
    public int hashCode() {
        // Boxing val as Float gives the same NaN and signed-zero rules as equals. Because most
        // fields are mutable, changing one after the object is stored in a hash set or map breaks
        // later lookups.
        return Objects.hash(test_created_on, sid, did, sensor_id, fp_id, val);
    }
}
