/*
 * Groups the reply shapes that Gson fills from JSON, with one inner class per reply. Each field
 * reads the JSON key of exactly its own name unless @SerializedName gives another key. A key
 * missing from the reply leaves primitive fields at zero and object fields, including Boolean and
 * Long, at null. FoodsJSON and MealsJSON nest arrays of other data types, so renaming a field in
 * one of those types changes which key it reads.
 */
package com.prirovo.pressdemo.DataTypes;

import java.util.HashMap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JsonResponses {

    public class LoginJSON {
        /**
         * Gson fills a char only from a JSON string of exactly one character; a longer string
         * makes the whole parse fail.
         */
        public char code;
        public int http_response_code;
        public String http_response_msg;
        public String message;
        public String user_alias;
        public long created_on;
        public int user_id;
        public String hmac;
        /**
         * Boxed Boolean stays null when the key is absent, so unboxing a missing value throws
         * NullPointerException.
         */
        public Boolean is_admin;
        public Boolean is_patient;
        /**
         * Patient details arrive as a flat string-to-string map; any JSON object with string
         * values fits here.
         */
        public HashMap<String, String> patient_info;
    }

    public class DefaultJSON {
        public char code;
        public int http_response_code;
        public String http_response_msg;
        public String message;
        public int failed;
        public int inserted;
    }

    public class DeleteAccountJSON {
        public int http_response_code;
        public String http_response_msg;
        public String message;
    }

    public class ObfuscatedFoodJSON {
        public ObfuscatedFood[] built_in_foods;
    }

    public class FoodsJSON {
        public char code;
        public int http_response_code;
        public String http_response_msg;
        public String message;
        public String locale;
        public int version;
        public Food[] built_in_foods;
        public Recipe[] recipes;
        public RecipeStep[] recipe_steps;
        public RecipeContent[] recipe_contents;
        public RecipeTag[] recipe_tags;
        public RecipeTagMap[] recipe_tag_map;
        public FoodSynonym[] food_synonyms;
        public CustomFood[] custom_foods;
        public Combo[] combos;
        public ComboContent[] combo_contents;
    }

    public class MealsJSON {
        public Meal[] meals;
        public MealContent[] meal_contents;
        public MealLog[] meal_logs;
        public Combo[] combos;
        public ComboContent[] combo_contents;
    }

    public class MedsJSON {
        public Medication[] medications;
        public MedRegimen[] medication_regimens;
        public MedsLog[] medication_entries;
    }

    public class PlanJSON {
        public PlanState[] plan_state;
        public PlanProgress[] plan_active_days;
    }

    public class AllTestsJSON {
        @Expose
        public MetaData[] meta_data;
        @Expose
        public Test[] tests;
    }

    public class UpgradeJSON {
        public String dialog_title;
        public String dialog_message;
        public String upgrade_button_text;
        public String dismiss_button_text;
        /**
         * Both flags are boxed, so a reply without them yields null rather than false.
         */
        public Boolean is_mandatory;
        public Boolean is_available;
    }

    public class ABCCorrectionJSON {
        public char code;
        public int http_response_code;
        public String http_response_msg;
        public String message;
        public int sensor_conv_id;
        public float k1;
        public float k2;
        public float k3;
        public float z;
    }

    public class ModelFeatureJSON {

        /**
         * One model entry, and the same shape serves both the H2 and CH4 keys below.
         */
        public class ModelResponse {
            public String url;
            public long added_on;
            public FeatureValue[] features;
        }

        /**
         * The field names are the JSON keys exactly as written, so the reply must use upper-case
         * H2 and CH4.
         */
        public ModelResponse H2;
        public ModelResponse CH4;

    }

    public class MultisplineJSON {

        public class H2A21Response {
            public class H2A21BAFKnotResponse {
                public int h2_ppm;
                public float ratio;
            }

            public class H2A21WeightResponse {
                public int h2_ppm;
                public String conv;
                public int test_from;
                public float weight;
            }

            public class H2A21DCLogResponse {
                public class H2A21DCLogKnotResponse {
                    public float intercept;
                    public float slope;
                }
                @SerializedName("10")
                public H2A21DCLogKnotResponse knot_10;
                @SerializedName("20")
                public H2A21DCLogKnotResponse knot_20;
                @SerializedName("50")
                public H2A21DCLogKnotResponse knot_50;
            }

            public float lfab_s1;
            public float trigger_s1;
            public int crossover_duration;
            /**
             * The key contains a hyphen, which a field name cannot, so the name is given
             * explicitly.
             */
            @SerializedName("DC-log")
            public H2A21DCLogResponse DCLog;
            public H2A21WeightResponse[] weights;
            public H2A21BAFKnotResponse[] BAF;
        }

        public class AdjusterResponse {
            public float s1_h2_0_co2_adj;
            public float s1_h2_10_adj;
            public float s1_h2_20_adj;
            public float s1_h2_50_adj;
            public float s1_h2_75_knot_adj;
            public float s1_h2_75_log_knot_adj;
            public float s2_ch4_slope_adj;
        }

        public class MultisplineLine {
            public int h2_ppm;
            public float intrcpt;
            public float slope;
        }

        public class H2MutltisplineResponse {
            public float lfab_s1;
            public long added_on;
            public MultisplineLine[] lines;
        }

        public class CH4MultisplineResponse {
            public long added_on;
            public float drift_slope;
            public float lfab_s2;
            public MultisplineLine[] lines;
        }


        public String cal_date;
        public AdjusterResponse adjusters;
        /**
         * h2 and ch4 share MultisplineLine, and each line holds an h2_ppm value with an intercept
         * and a slope.
         */
        public H2MutltisplineResponse h2;
        public CH4MultisplineResponse ch4;
        public Device device;
        /**
         * Read from the key h2_2_1 as written, into the H2A21Response shape above.
         */
        public H2A21Response h2_2_1;
    }

    public class CheckSubsResponse {
        public char code;
        public int http_response_code;
        public String http_response_msg;
        public String message;
        /**
         * Boxed Long, so a reply without an expiry leaves null instead of 0.
         */
        public Long expires_epoch_ms;
    }

}
