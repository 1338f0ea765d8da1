/*
 * Holds one trigger record keyed by test_created_on: the actual_trigger and trigger_criteria
 * values, the reading_type code and the is_test_trigger flag, all marked @Expose for Gson.
 */
package com.prirovo.pressdemo.DataTypes;

import com.google.gson.annotations.Expose;

public class TestTrigger {

    @Expose
    public long test_created_on;
    @Expose
    public float actual_trigger;
    @Expose
    public float trigger_criteria;
    @Expose
    public int reading_type;
    @Expose
    public boolean is_test_trigger;

    public TestTrigger(long test_created_on, float actual_trigger, float trigger_criteria, int reading_type, boolean is_test_trigger) {
        this.test_created_on = test_created_on;
        this.actual_trigger = actual_trigger;
        this.trigger_criteria = trigger_criteria;
        this.reading_type = reading_type;
        this.is_test_trigger = is_test_trigger;
    }

}
