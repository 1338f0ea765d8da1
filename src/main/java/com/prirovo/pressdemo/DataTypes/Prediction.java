package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.Expose;

/**
 * Prediction class encapsulates all the details that a single prediction contains. This class
 * expects the JSON fields from the JSON response click to be encoded as public fields name with
 * same name as in the response.
 * An example response looks like as follows:
 * ...
 * "food_details" : {
 *      "upc" : "300903264307",
 *      ...
 *      ...
 *  },
 *  "similar_food_by_name" : {
 *      "food_desc" : "nutro muenster cheese and prosciutto chicken dog jerky bites"
 *      ...
 *      ....
 *  }
 *  ...
 *  ...
 */
public class Prediction implements PredictionResponse {
    /**
     * Values associated with each of the prediction response types.
     */
    public static final int NO_RESULTS_RESPONSE = -1;
    /**
     * Positive codes mark which branch of the response holds the data; NO_RESULTS_RESPONSE is the
     * only negative one.
     */
    public static final int IS_INGREDIENT_RESPONSE = 1;
    public static final int IS_NAME_RESPONSE = 2;

    /**
     * Food description , the food_desc associated with each similar food name result.
     */
    @Expose
    public SimilarFoods similar_food_by_name;

    /**
     * Details of ingredients - listing which ingredients were matched, a confidence and counts etc.
     */
    @Expose
    public IngredientDetails ingredients_details;

    /**
     * Food details.
     */
    @Expose
    public FoodDetail food_details;

    /**
     * fodmap content.
     */
    @Expose
    public Map<String, Float> fodmap_contents_by_name;

    /**
     * fodmap content by ingredients
     */
    @Expose
    public Map<String, Float> fodmap_contents_by_ingredients;

    /**
     * All fodmap values are taken to be per this serving size in grams; updateServingSize rescales
     * against it, so it must never be zero when a rescale happens.
     */
    private int serving_size = 100; /** default value. */

    /**
     * The maps and nested objects are stored as given, not copied, so later rescaling changes the
     * caller's maps too.
     */
    public Prediction(FoodDetail food_details, SimilarFoods similar_food_by_name, Map<String, Float> fodmap_contents_by_name,
                      IngredientDetails ingredients_details, Map<String, Float> fodmap_contents_by_ingredients) {
        this.food_details = food_details;
        this.fodmap_contents_by_name = fodmap_contents_by_name;
        this.fodmap_contents_by_ingredients = fodmap_contents_by_ingredients;
        this.ingredients_details = ingredients_details;
        this.similar_food_by_name = similar_food_by_name;
    }

    /**
     * Returns the confidence associated with this item.
     * @return Confidence associated with the prediction.
     */
    public float getConfidence() {
        // getResponseType reads similar_food_by_name, ingredients_details and
        // fodmap_contents_by_ingredients, so all three must be non-null before any getter here is
        // called.
        if (getResponseType() == IS_NAME_RESPONSE) {
            return similar_food_by_name.confidence;
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return ingredients_details.weighted_confidence;
        } else {
            /** Neither a name nor an ingredient match: report a confidence of zero. */
            return 0.0f;
        }
    }

    /**
     * Returns the fos associated with this item.
     * @return fos associated with this item.
     */
    public float getFos() {
        // Name matches take precedence over ingredient matches; a missing key reads as 0 rather
        // than null.
        if (getResponseType() == IS_NAME_RESPONSE) {
            return fodmap_contents_by_name.getOrDefault("fos", 0f);
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return fodmap_contents_by_ingredients.getOrDefault("fos", 0f);
        } else {
            /** Return a fos of zero when there are no results. */
            return 0.0f;
        }
    }

    /**
     * Returns the fructose content percentage for this item.
     * @return  Fructose content percent.
     */
    public float getFructose() {
        if (getResponseType() == IS_NAME_RESPONSE) {
            return fodmap_contents_by_name.getOrDefault("fructose", 0f);
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return fodmap_contents_by_ingredients.getOrDefault("fructose", 0f);
        } else {
            /**
             * return Fructose content percentage of zero when responses are empty.
             */
            return 0.0f;
        }
    }

    /**
     * Returns the gos percentage for this item.
     * @return gos.
     */
    public float getGos() {
        if (getResponseType() == IS_NAME_RESPONSE) {
            return fodmap_contents_by_name.getOrDefault("gos", 0f);
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return fodmap_contents_by_ingredients.getOrDefault("gos", 0f);
        } else {
            /** Return a gos percentage of zero. */
            return 0.0f;
        }
    }

    /**
     * Returns the inulin content percent for this item.
     * @return Inulin content percent.
     */
    public float getInulin() {
        if (getResponseType() == IS_NAME_RESPONSE) {
            return fodmap_contents_by_name.getOrDefault("inulin", 0f);
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return fodmap_contents_by_ingredients.getOrDefault("inulin", 0f);
        } else {
            /** Return an inulin content percentage of zero. */
            return 0.0f;
        }
    }

    /**
     * Returns the lactose content percent for this item.
     * @return Lactose content percent for this item.
     */
    public float getLactose() {
        if (getResponseType() == IS_NAME_RESPONSE) {
            return fodmap_contents_by_name.getOrDefault("lactose", 0f);
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return fodmap_contents_by_ingredients.getOrDefault("lactose", 0f);
        } else {
            /** Return a lactose content percentage of zero. */
            return 0.0f;
        }
    }

    /**
     * Returns the mannitol content percent for this item.
     * @return Mannitol content percent for this item.
     */
    public float getMannitol() {
        if (getResponseType() == IS_NAME_RESPONSE) {
            return fodmap_contents_by_name.getOrDefault("mannitol", 0f);
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return fodmap_contents_by_ingredients.getOrDefault("mannitol", 0f);
        } else {
            /** Return a mannitol content percentage of zero. */
            return 0.0f;
        }
    }

    /**
     * This function returns res_type associated with a prediction. Calling this function before
     * querying the similar_food_by_name or ingredients_details fields of a prediction allows
     * excluding the hassles of making sure the query return results before fetching any of its
     * fields.
     * @return -1 when query returned no similar_food_by_name results, 1 when the query returned
     * an ingredient list match, 2 when query returned a similar food name.
     */
    public int getResponseType() {
        // A non-null food_desc alone decides a name match, even if ingredients also matched.
        if (this.similar_food_by_name.food_desc != null) {
            return IS_NAME_RESPONSE;
        } else if (this.ingredients_details.total_matched_ingredients > 0 || !this.fodmap_contents_by_ingredients.isEmpty()) {
            return IS_INGREDIENT_RESPONSE;
        } else {
            return NO_RESULTS_RESPONSE;
        }
    }

    /**
     * Returns the sorbitol content percent for this item.
     * @return Sorbitol content for this item.
     */
    public float getSorbitol() {
        if (getResponseType() == IS_NAME_RESPONSE) {
            return fodmap_contents_by_name.getOrDefault("sorbitol", 0f);
        } else if (getResponseType() == IS_INGREDIENT_RESPONSE) {
            return fodmap_contents_by_ingredients.getOrDefault("sorbitol", 0f);
        } else {
            /** Return a sorbitol percentage of zero. */
            return 0.0f;
        }
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Sets the baseline without rescaling anything; use this to declare what serving the current
     * values already describe, and updateServingSize to convert them.
     */
    public void setServingSize(int serving_size) {
        this.serving_size = serving_size;
        if (similar_food_by_name != null) {
            similar_food_by_name.setServingSize(serving_size);
        }
    }

    /**
     * Rescales the fodmap contents from the current serving size to the given one.
     */
    public void updateServingSize(int serving_size) {
        // Returning early on an equal size avoids a needless multiply by 1 and keeps the stored
        // values unchanged.
        if (serving_size == this.serving_size) {
            return;
        }
        if (similar_food_by_name.food_desc != null) {
            similar_food_by_name.updateServingSize(serving_size);
        }
        // The maps are rescaled when ingredients or a name matched, and serving_size is updated in
        // every case.
        if (ingredients_details.total_matched_ingredients > 0 || similar_food_by_name.food_desc != null) {
            // Example: going from 100 to 250 gives a factor of 2.5, so a fos of 0.4 becomes 1.0;
            // the 1f forces float division so 50/100 gives 0.5, not 0.
            float factor = serving_size * 1f / this.serving_size;
            // Replacing values of existing keys while iterating keySet does not change the map's
            // structure, so it raises no ConcurrentModificationException.
            for (String key : fodmap_contents_by_name.keySet()) {
                fodmap_contents_by_name.put(key, fodmap_contents_by_name.get(key)*factor);
            }
            for (String key : fodmap_contents_by_ingredients.keySet()) {
                fodmap_contents_by_ingredients.put(key, fodmap_contents_by_ingredients.get(key)*factor);
            }
        }
        this.serving_size = serving_size;
    }

    public int getServingSize() {
        return serving_size;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        /**
         * Write each of the non primitive fields individually; the ingredient map is written
         * as its size followed by key/value pairs.
         */
        parcel.writeParcelable(food_details, i);
        // The read constructor must consume fields in exactly this order; adding or reordering a
        // field here needs the same change there.
        parcel.writeParcelable(similar_food_by_name, i);
        parcel.writeMap(fodmap_contents_by_name);
        parcel.writeParcelable(ingredients_details, i);
        // Unlike the name map, this map is written by hand, so it must be non-null here.
        parcel.writeInt(fodmap_contents_by_ingredients.size());
        for (String key : fodmap_contents_by_ingredients.keySet()) {
            parcel.writeString(key);
            parcel.writeFloat(fodmap_contents_by_ingredients.get(key));
        }
        // serving_size goes last so the restored object keeps the same rescaling baseline.
        parcel.writeInt(serving_size);
    }

    public Prediction(Parcel parcel) {
        // Initialize the fields of Prediction class in the same order as they were written to
        // the parcel.
        // This.fodmap_contents_by_name will be updated by the statement below due to it being
        // initialized to a HashMap.
        food_details = parcel.readParcelable(FoodDetail.class.getClassLoader());
        similar_food_by_name = parcel.readParcelable(SimilarFoods.class.getClassLoader());
        // readMap fills an existing map, so it has to be created first.
        fodmap_contents_by_name = new HashMap<>();
        parcel.readMap(fodmap_contents_by_name,Map.class.getClassLoader());
        ingredients_details = parcel.readParcelable(IngredientDetails.class.getClassLoader());
        int size = parcel.readInt();
        fodmap_contents_by_ingredients = new HashMap<>();
        // A negative size read here simply yields an empty map.
        for(int j = 0; j < size; j++) {
            String key = parcel.readString();
            float value = parcel.readFloat();
            fodmap_contents_by_ingredients.put(key, value);
        }
        serving_size = parcel.readInt();
    }

    /**
     * CREATOR is used to implement functionality to reconstruct a Parcelable object from primitives
     * serialized to parcel. The method createFromParcel accepts the Parcel object as an argument
     * and returns an instance of the object that implements this parcelable.
     */
    public static final Parcelable.Creator<Prediction> CREATOR = new Parcelable.Creator<Prediction>() {
        @Override
        public Prediction createFromParcel(Parcel parcel) {
            return new Prediction(parcel);
        }

        @Override
        public Prediction[] newArray(int i) {
            return new Prediction[i];
        }
    };

    /**
     * Details of a food.
     */
    public static class FoodDetail implements Parcelable {
        public String upc;
        public String food_name;
        public int fid;
        public String data_source;

        public FoodDetail(String upc, String food_name, int fid, String data_source) {
            this.upc = upc;
            this.food_name = food_name;
            this.fid = fid;
            this.data_source = data_source;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(upc);
            parcel.writeString(food_name);
            parcel.writeInt(fid);
            parcel.writeString(data_source);
        }

        /**
         * Read primitive fields from a parcel and use them to instantiate a FoodDetail object.
         * @param parcel - The parcel from which the object instantiated in creatorFromParcel
         *               is deserialized.
         */
        public FoodDetail (Parcel parcel) {
            upc = parcel.readString();
            food_name = parcel.readString();
            fid = parcel.readInt();
            data_source = parcel.readString();
        }

        /**
         * Defines annotated CREATOR, tell parcel how to reconstruct the object for us.
         */
        public static final Parcelable.Creator<FoodDetail> CREATOR = new Parcelable.Creator<FoodDetail>() {
            @Override
            public FoodDetail createFromParcel(Parcel parcel) {
                return new FoodDetail(parcel);
            }

            @Override
            public FoodDetail[] newArray(int i) {
                return new FoodDetail[i];
            }
        };
    }

    /**
     * Class encapsulates information about similar food names.
     */
    public static class SimilarFoods implements Parcelable {
        /**
         * Name of the (potential matching) food item.
         */
        public String food_desc;

        /**
         * One or more food ids related to this item.
         */
        public long[] fid;

        /**
         * The confidence associated with this item.
         */
        public float confidence;

        public DateTimeWrapper combo_created_on;

        public Map<String, Float> fodmap_contents;

        private int serving_size = 100;

        public SimilarFoods(String foodDesc, long[] fid, float confidence, DateTimeWrapper dateTimeWrapper, Map<String, Float> fodmapContent) {
            this.food_desc = foodDesc;
            this.fid = fid;
            this.confidence = confidence;
            this.combo_created_on = dateTimeWrapper;
            this.fodmap_contents = fodmapContent;
        }

        /**
         * Same rescaling rule as Prediction.updateServingSize: factor is new size over current
         * size, e.g. 100 to 50 halves each value; fodmap_contents must be non-null.
         */
        public void updateServingSize(int serving_size) {
            if (serving_size == this.serving_size) {
                return;
            }
            float factor = serving_size * 1f / this.serving_size;
            for (String key : fodmap_contents.keySet()) {
                fodmap_contents.put(key, fodmap_contents.get(key)*factor);
            }
            this.serving_size = serving_size;
        }

        /**
         * Changes the baseline only; values in fodmap_contents are left as they are.
         */
        public void setServingSize(int serving_size) {
            this.serving_size = serving_size;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(food_desc);
            parcel.writeLongArray(fid);
            parcel.writeFloat(confidence);
            parcel.writeParcelable(combo_created_on, i);
            // A null map is written as size 0, so it comes back as an empty map, not null.
            if (fodmap_contents != null) {
                parcel.writeInt(fodmap_contents.size());
                for (String key : fodmap_contents.keySet()) {
                    parcel.writeString(key);
                    parcel.writeFloat(fodmap_contents.get(key));
                }
            } else {
                parcel.writeInt(0);
            }
            parcel.writeInt(serving_size);
        }

        public SimilarFoods(Parcel parcel) {
            food_desc = parcel.readString();
            fid = parcel.createLongArray();
            confidence = parcel.readFloat();
            combo_created_on = parcel.readParcelable(DateTimeWrapper.class.getClassLoader());
            int size = parcel.readInt();
            fodmap_contents = new HashMap<>();
            for (int j = 0; j < size; j++) {
                String key = parcel.readString();
                float value = parcel.readFloat();
                fodmap_contents.put(key, value);
            }
            serving_size = parcel.readInt();
        }

        /**
         * Defines annotated CREATOR, tell parcel how to reconstruct the object for us.
         */
        public static final Parcelable.Creator<SimilarFoods> CREATOR = new Parcelable.Creator<SimilarFoods>() {
            @Override
            public SimilarFoods createFromParcel(Parcel parcel) {
                return new SimilarFoods(parcel);
            }

            @Override
            public SimilarFoods[] newArray(int i) {
                return new SimilarFoods[i];
            }
        };
    }

    /**
     * Details of the ingredient match of a prediction.
     */
    public static class IngredientDetails implements Parcelable {
        public int total_matched_ingredients;
        public int total_ingredients;
        public float weighted_confidence;
        public MatchedIngredientsDesc[] matched_ingredients_details;
        public String[] unmatched_ingredients;

        public IngredientDetails(int total_ingredients, int total_matched_ingredients,
                                 float weighted_confidence,
                                 MatchedIngredientsDesc[] matched_ingredients_details,
                                 String[] unmatched_ingredients) {
            this.total_ingredients = total_ingredients;
            this.total_matched_ingredients = total_matched_ingredients;
            this.weighted_confidence = weighted_confidence;
            this.matched_ingredients_details = matched_ingredients_details;
            this.unmatched_ingredients = unmatched_ingredients;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(total_ingredients);
            parcel.writeInt(total_matched_ingredients);
            parcel.writeFloat(weighted_confidence);
            // writeTypedArray and createTypedArray must pair up; the element type is fixed by
            // MatchedIngredientsDesc.CREATOR.
            parcel.writeTypedArray(matched_ingredients_details, i);
            parcel.writeStringArray(unmatched_ingredients);
        }

        /**
         * Read primitive fields from a parcel and use them to instantiate a IngredientDetails object.
         * @param parcel - The parcel from which the object instantiated in creatorFromParcel
         *               is deserialized.
         */
        public IngredientDetails (Parcel parcel) {
            total_ingredients = parcel.readInt();
            total_matched_ingredients = parcel.readInt();
            weighted_confidence = parcel.readFloat();
            matched_ingredients_details = parcel.createTypedArray(MatchedIngredientsDesc.CREATOR);
            unmatched_ingredients = parcel.createStringArray();
        }

        /**
         * Defines annotated CREATOR, tell parcel how to reconstruct the object for us.
         */
        public static final Parcelable.Creator<IngredientDetails> CREATOR = new Parcelable.Creator<IngredientDetails>() {
            @Override
            public IngredientDetails createFromParcel(Parcel parcel) {
                return new IngredientDetails(parcel);
            }

            @Override
            public IngredientDetails[] newArray(int i) {
                return new IngredientDetails[i];
            }
        };

        /**
         * Details of an individual matched ingredient.
         */
        public static class MatchedIngredientsDesc implements Parcelable {
            public String matched_ingredient_name;

            /**
             * Identifier of the ingredient, could be fid or cid
             */
            public IngredientID matched_ingredient_identifier;

            public float matched_ingredient_quantity;

            public String branded_food_ingredient;

            public MatchedIngredientsDesc(String branded_food_ingredient,
                                          String matched_ingredient_name,
                                          IngredientID matched_ingredient_identifier,
                                          float matched_ingredient_quantity) {
                this.matched_ingredient_name = matched_ingredient_name;
                this.branded_food_ingredient = branded_food_ingredient;
                this.matched_ingredient_identifier = matched_ingredient_identifier;
                this.matched_ingredient_quantity = matched_ingredient_quantity;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                // Written in a different order from the constructor arguments; the read
                // constructor mirrors this order, not the constructor's.
                parcel.writeString(branded_food_ingredient);
                parcel.writeString(matched_ingredient_name);
                parcel.writeParcelable(matched_ingredient_identifier, i);
                parcel.writeFloat(matched_ingredient_quantity);
            }

            /**
             * Read primitive fields from a parcel and use them to instantiate a MatchedIngredientsDesc object.
             * @param parcel - The parcel from which the object instantiated in creatorFromParcel
             *               is deserialized.
             */
            public MatchedIngredientsDesc (Parcel parcel) {
                branded_food_ingredient = parcel.readString();
                matched_ingredient_name = parcel.readString();
                matched_ingredient_identifier =
                        parcel.readParcelable(IngredientID.class.getClassLoader());
                matched_ingredient_quantity = parcel.readFloat();
            }

            /**
             * Defines annotated CREATOR, tell parcel how to reconstruct the object for us.
             */
            public static final Parcelable.Creator<MatchedIngredientsDesc> CREATOR =
                    new Parcelable.Creator<MatchedIngredientsDesc>() {
                @Override
                public MatchedIngredientsDesc createFromParcel(Parcel parcel) {
                    return new MatchedIngredientsDesc(parcel);
                }

                @Override
                public MatchedIngredientsDesc[] newArray(int i) {
                    return new MatchedIngredientsDesc[i];
                }
            };

            /**
             * Identifier of an ingredient: either a food id, or a custom food creation time
             * (cid) with fid set to -1.
             */
            public static class IngredientID implements Parcelable {
                // -1 when the ingredient has no food id.
                public int fid;
                public String cid;
                /**
                 * Derived from fid rather than written to the parcel, so it is rebuilt on read
                 * from the same fid != -1 rule.
                 */
                private final boolean is_food;

                public IngredientID(int fid) {
                    this.fid = fid;
                    this.cid = null;
                    // Passing -1 here produces a non-food id with a null cid, on which getCid
                    // would fail to parse.
                    is_food = fid != -1;
                }

                public IngredientID(String cid) {
                    this.fid = -1;
                    this.cid = cid;
                    this.is_food = false;
                }

                @Override
                public void writeToParcel(Parcel parcel, int i) {
                    parcel.writeInt(fid);
                    parcel.writeString(cid);
                }

                /**
                 * Read primitive fields from a parcel and use them to instantiate a IngredientID object.
                 * @param parcel - The parcel from which the object instantiated in creatorFromParcel
                 *               is deserialized.
                 */
                public IngredientID (Parcel parcel) {
                    fid = parcel.readInt();
                    cid = parcel.readString();
                    is_food = fid != -1;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Defines annotated CREATOR, tell parcel how to reconstruct the object for us.
                 */
                public static final Parcelable.Creator<IngredientID> CREATOR =
                        new Parcelable.Creator<IngredientID>() {
                    @Override
                    public IngredientID createFromParcel(Parcel parcel) {
                        return new IngredientID(parcel);
                    }

                    @Override
                    public IngredientID[] newArray(int i) {
                        return new IngredientID[i];
                    }
                };

                public int getFid() { return fid; }

                /**
                 * Returns -1 for a food id; otherwise cid is parsed with the offset it carries, so
                 * the same cid gives the same epoch millis on devices in any zone.
                 */
                public long getCid() {
                    if (is_food) {
                        return -1;
                    }
                    // A cid not matching this exact pattern, with six fraction digits, makes parse
                    // throw DateTimeParseException.
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSZZZZZ");
                    ZonedDateTime zdt = ZonedDateTime.parse(cid, formatter);
                    return zdt.toInstant().toEpochMilli();
                }

                public boolean isFood() {
                    return is_food;
                }
            }
        }
    }

    public static class DateTimeWrapper implements Parcelable {
        public String date;

        public DateTimeWrapper(String date) {
            this.date = date;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public long dateToUnixEpoch() {
            // The string "0" stands for no date and maps to -1 instead of being parsed.
            if ("0".equals(date)) {
                return -1;
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSZZZZZ");
            // The offset in the text is kept, so the result does not depend on the device's zone.
            ZonedDateTime zdt = ZonedDateTime.parse(date, formatter);
            return zdt.toInstant().toEpochMilli();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(date);
        }

        public DateTimeWrapper (Parcel parcel) {
            date = parcel.readString();
        }

        public static final Parcelable.Creator<DateTimeWrapper> CREATOR = new Parcelable.Creator<DateTimeWrapper>() {
            public DateTimeWrapper createFromParcel(Parcel parcel) {
                return new DateTimeWrapper(parcel);
            }

            public DateTimeWrapper[] newArray(int i) {
                return new DateTimeWrapper[i];
            }
        };
    }
}
