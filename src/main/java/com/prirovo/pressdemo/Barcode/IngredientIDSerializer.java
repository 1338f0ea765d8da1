/*
 * Gson type adapter for ingredient ids, which may be a number or text in JSON. Reading parses the
 * value as an integer when possible and falls back to the string; writing emits whichever of the
 * two fields matches the kind the id reports.
 */
package com.prirovo.pressdemo.Barcode;

import com.prirovo.pressdemo.DataTypes.Prediction;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class IngredientIDSerializer implements JsonSerializer<Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID>, JsonDeserializer<Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID> {

    /**
     * Type token for IngredientID, needed when registering this adapter with a GsonBuilder.
     */
    public static Type ingredientIdType = new TypeToken<Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID>() {
    }.getType();

    @Override
    public Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // "42" becomes a numeric id 42, while "abc" or "4.5" fail parsing and become text ids.
            // A JSON object, or another value that cannot be read as a string, yields null.
            int val = Integer.parseInt(json.getAsString());
            return new Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID(val);
        } catch (NumberFormatException e) {
            return new Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID(json.getAsString());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JsonElement serialize(Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID src, Type typeOfSrc, JsonSerializationContext context) {
        // isFood picks fid; otherwise cid is written.
        return src.isFood() ? new JsonPrimitive(src.fid) : new JsonPrimitive(src.cid);
    }
}
