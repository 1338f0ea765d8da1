/*
 * Holds the settings, scores and measured values of one test, filled either by the short
 * constructor or by the long one that builds on it with measurement fields. Fields marked @Expose
 * take part in Gson serialization when Gson is set to honour that annotation; is_failed,
 * is_suspected_failed, is_cancelled, is_pre_exhale and is_triggered are then left out.
 * BooleanDeserializer lets Gson read booleans sent as the string "t".
 */
package com.prirovo.pressdemo.DataTypes;

import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import com.google.gson.annotations.Expose;

/**
 * Entity class which contains all the parameters of a test
 */
public class Test {
    /**
     * Integer codes 1 to 4 for the duration and the three score metadata kinds.
     */
    public static final int META_DATA_DURATION = 1;
    public static final int META_DATA_F_SCORE = 2;
    public static final int META_DATA_F_SCORE_H2 = 3;
    public static final int META_DATA_F_SCORE_CH4 = 4;

    @Expose
    public int uid;
    @Expose
    public long challenge_created_on;
    @Expose
    public long test_created_on;
    @Expose
    public float duration;
    @Expose
    public int ctid;
    @Expose
    public int did;
    @Expose
    public String phone_OS;
    @Expose
    public String app_version;
    @Expose
    public String FW_version;
    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public float f_score;
    @Expose
    public float f_score_h2;
    @Expose
    public float f_score_ch4;

    @Expose
    public boolean is_practice;
    public int is_failed;
    public int is_suspected_failed;
    public int is_cancelled;
    @Expose
    public int fs_version;
    @Expose
    public int device_gen_id;

    /**
     * Each of these model outputs starts at -1 and keeps it when the short constructor is used,
     * because only the long constructor assigns them.
     */
    @Expose
    public double h2_ppm_no_abc = -1;
    @Expose
    public double h2_ppm_with_abc = -1;
    @Expose
    public double ch4_spline_ppm = -1;
    @Expose
    public double h2_ppm_model = -1;
    @Expose
    public double ch4_ppm_model = -1;
    @Expose
    public double h2_multispline = -1;
    @Expose
    public double h2_multispline_v2 = -1;
    @Expose
    public double h2_spline_model = -1;
    @Expose
    public double h2_multispline_log = -1;
    @Expose
    public double h2_resistance_ratio = -1;
    @Expose
    public double h2_baf_ratio = -1;
    @Expose
    public double h2_mixed_weight = -1;
    @Expose
    public double ch4_multispline = -1;
    @Expose
    public double ch4_multispline_adj = -1;

    /**
     * These have no initializer, so the short constructor leaves them at 0, not -1.
     */
    @Expose
    public double h2_ppm;
    @Expose
    public double ch4_ppm;
    @Expose
    public float battery_perc;
    @Expose
    public int is_untethered;
    public int is_pre_exhale;
    public int is_triggered;

    /**
     * Copies each argument as given except is_practice, which arrives as an int and is stored as a
     * boolean.
     */
    public Test(int uid, long challenge_created_on, long test_created_on, float duration, int ctid, int did,
                String phone_OS, String app_version, String FW_version, String title, String description,
                float f_score, float f_score_h2, float f_score_ch4, int is_practice,
                int is_failed, int is_suspected_failed, int is_cancelled,
                int fs_version, int device_gen_id) {
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        this.test_created_on = test_created_on;
        this.duration = duration;
        this.ctid = ctid;
        this.did = did;
        this.phone_OS = phone_OS;
        this.app_version = app_version;
        this.FW_version = FW_version;
        this.title = title;
        this.description = description;
        this.f_score = f_score;
        this.f_score_h2 = f_score_h2;
        this.f_score_ch4 = f_score_ch4;
        // Only exactly 1 counts as practice; 0, 2 or -1 all give false.
        this.is_practice = (is_practice == 1);
        this.is_failed = is_failed;
        this.is_suspected_failed = is_suspected_failed;
        this.is_cancelled = is_cancelled;
        this.fs_version = fs_version;
        this.device_gen_id = device_gen_id;
    }

    /**
     * Many neighbouring parameters share the type double, so swapping two arguments still compiles
     * and stores values in the wrong fields; fs_version and device_gen_id sit after the model
     * outputs here but earlier in the short constructor.
     */
    public Test(int uid, long challenge_created_on, long test_created_on, float duration, int ctid, int did,
                String phone_OS, String app_version, String FW_version, String title, String description,
                float f_score, float f_score_h2, float f_score_ch4, int is_practice,
                int is_failed, int is_suspected_failed, int is_cancelled,
                double h2_ppm_no_abc, double h2_ppm_with_abc, double ch4_spline_ppm, double h2_ppm_model,
                double ch4_ppm_model, double h2_multispline, double h2_multispline_v2,
                double h2_spline_model, double h2_multispline_log, double h2_resistance_ratio,
                double h2_baf_ratio, double h2_mixed_weight, double ch4_multispline, double ch4_multispline_adj,
                int fs_version, int device_gen_id, double h2_ppm, double ch4_ppm, float battery_perc,
                int is_untethered, int is_pre_exhale, int is_triggered) {
        // Java requires the this(...) call to come first; the assignments below then replace the
        // -1 and 0 defaults.
        this(uid, challenge_created_on, test_created_on, duration, ctid, did, phone_OS, app_version, FW_version,
                title, description, f_score, f_score_h2, f_score_ch4, is_practice, is_failed,
                is_suspected_failed, is_cancelled, fs_version, device_gen_id);
        this.h2_ppm_no_abc = h2_ppm_no_abc;
        this.h2_ppm_with_abc = h2_ppm_with_abc;
        this.ch4_spline_ppm = ch4_spline_ppm;
        this.h2_ppm_model = h2_ppm_model;
        this.ch4_ppm_model = ch4_ppm_model;
        this.h2_multispline = h2_multispline;
        this.h2_multispline_v2 = h2_multispline_v2;
        this.h2_spline_model = h2_spline_model;
        this.h2_multispline_log = h2_multispline_log;
        this.h2_resistance_ratio = h2_resistance_ratio;
        this.h2_baf_ratio = h2_baf_ratio;
        this.h2_mixed_weight = h2_mixed_weight;
        this.ch4_multispline = ch4_multispline;
        this.ch4_multispline_adj = ch4_multispline_adj;
        this.h2_ppm = h2_ppm;
        this.ch4_ppm = ch4_ppm;
        this.battery_perc = battery_perc;
        this.is_untethered = is_untethered;
        this.is_pre_exhale = is_pre_exhale;
        this.is_triggered = is_triggered;
    }


    public float getFScore() {
        return f_score;
    }

    @Override
    public String toString() {
        // Printing or concatenating a Test shows only its title.
        return title;
    }

    public static class BooleanDeserializer implements JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(JsonElement json, Type type,
                                   JsonDeserializationContext context) throws JsonParseException {
            // Returns true only for the exact string "t": "f", "T" or a JSON true, whose string
            // form is "true", all give false. An element with no string form, such as an object,
            // makes getAsString throw.
            return json.getAsString().equals("t");
        }
    }

}
