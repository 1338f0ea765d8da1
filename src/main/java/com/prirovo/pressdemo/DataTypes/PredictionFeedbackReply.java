/*
 * Flat reply objects for prediction feedback. Two nested classes copy selected fields out of
 * Prediction's parts: IngredientDetailsReply takes them from IngredientDetails, and
 * SimilarFoodByName takes them from SimilarFoods. FodMapDetails groups both fodmap maps with a
 * serving size. These classes only hold data; none of them parcels, rescales or checks what it
 * holds.
 */
package com.prirovo.pressdemo.DataTypes;

import java.util.Map;

/**
 * Object for prediction feedback reply.
 */
public class PredictionFeedbackReply {
    public String user_details;
    public String upc;
    public String feedback;

    public PredictionFeedbackReply(String user_details, String upc, String feedback) {
        this.user_details = user_details;
        this.upc = upc;
        this.feedback = feedback;
    }

    public static class PredictionFeedBack {
        public int food_name;

        public int fodmap_estimate;

        public String comments;

        public PredictionFeedBack(int food_name, int fodmap_estimate, String comments) {
            this.food_name = food_name;
            this.fodmap_estimate = fodmap_estimate;
            this.comments = comments;
        }
    }

    public static class MatchedIngredient {
        public String query_ingredient;
        public String matched_ingredient;

        public MatchedIngredient(String qi, String mi) {
            this.query_ingredient = qi;
            this.matched_ingredient = mi;
        }
    }

    public static class IngredientDetailsReply {
        public int total_matched_ingredients;

        public int total_ingredients;

        public float weighted_confidence;

        public MatchedIngredient[] matched_ingredients;

        public String[] unmatched_ingredients;

        /**
         * Copies the two counts, the weighted confidence and the unmatched names from the given
         * details. matched_ingredients is not set here, so it stays null unless a caller fills it.
         */
        public IngredientDetailsReply(Prediction.IngredientDetails ingredientDetails) {
            this.total_matched_ingredients = ingredientDetails.total_matched_ingredients;
            this.total_ingredients = ingredientDetails.total_ingredients;
            this.weighted_confidence = ingredientDetails.weighted_confidence;
            // Only the array reference is copied, so this reply and the source IngredientDetails
            // share one array, and edits through either show in both.
            this.unmatched_ingredients = ingredientDetails.unmatched_ingredients;
        }
    }

    public static class FodMapDetails {
        public Map<String, Float> fodmap_contents_by_name;
        public Map<String, Float> fodmap_contents_by_ingredients;
        public int serving_size;

        /**
         * Both maps are stored as passed, without copying, so later rescaling of the same maps by
         * Prediction.updateServingSize shows up here too.
         */
        public FodMapDetails(Map<String, Float> fodmap_contents_by_name, Map<String, Float> fodmap_contents_by_ingredients, int serving_size) {
            this.fodmap_contents_by_name = fodmap_contents_by_name;
            this.fodmap_contents_by_ingredients = fodmap_contents_by_ingredients;
            this.serving_size = serving_size;
        }
    }

    public static class SimilarFoodByName {
        public String food_desc;
        public long[] fid;
        public float confidence;
        public Prediction.DateTimeWrapper combo_created_on;

        /**
         * Takes the description, ids, confidence and date from SimilarFoods but not its
         * fodmap_contents or serving size. The fid array and the DateTimeWrapper are shared
         * references, not copies.
         */
        public SimilarFoodByName(Prediction.SimilarFoods similarFoods) {
            this.food_desc = similarFoods.food_desc;
            this.fid = similarFoods.fid;
            this.confidence = similarFoods.confidence;
            this.combo_created_on = similarFoods.combo_created_on;
        }
    }
}
