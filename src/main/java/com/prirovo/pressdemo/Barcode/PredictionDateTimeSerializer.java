package com.prirovo.pressdemo.Barcode;

import com.prirovo.pressdemo.DataTypes.Prediction;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Gson adapter that lets a DateTimeWrapper appear in JSON as either a bare number or a string,
 * keeping the text as it came.
 */
public class PredictionDateTimeSerializer implements JsonSerializer<Prediction.DateTimeWrapper>, JsonDeserializer<Prediction.DateTimeWrapper> {

    /**
     * Type token used when registering this adapter with a GsonBuilder, so fields of this wrapper
     * type are routed here.
     */
    public static Type dateTimeType = new TypeToken<Prediction.DateTimeWrapper>() {}.getType();

    /**
     * Gson invokes this call-back method during serialization when it encounters a field of the
     * specified type.
     *
     * <p>In the implementation of this call-back method, you should consider invoking
     * {@link JsonSerializationContext#serialize(Object, Type)} method to create JsonElements for any
     * non-trivial field of the {@code src} object. However, you should never invoke it on the
     * {@code src} object itself since that will cause an infinite loop (Gson will call your
     * call-back method again).</p>
     *
     * @param src       the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @return a JsonElement corresponding to the specified object.
     */
    @Override
    public JsonElement serialize(Prediction.DateTimeWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        // A stored "0" is written back as the number 0 rather than the string "0", so a numeric
        // zero read in comes out numeric again.
        if(src.date.equals("0")) {
            return new JsonPrimitive(0);
        } else {
            // Any other value is written as a JSON string, unchanged.
            return new JsonPrimitive(src.date);
        }
    }

    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     * <p>In the implementation of this call-back method, you should consider invoking
     * {@link JsonDeserializationContext#deserialize(JsonElement, Type)} method to create objects
     * for any non-trivial field of the returned object. However, you should never invoke it on the
     * the same type passing {@code json} since that will cause an infinite loop (Gson will call your
     * call-back method again).
     *
     * @param json    The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
     * @throws JsonParseException if json is not in the expected format of {@code typeOfT}
     */
    @Override
    public Prediction.DateTimeWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsString accepts both string and number primitives, so 0 and "0" both become "0"; a
        // JSON object or array here throws.
        String date = json.getAsString();
        return new Prediction.DateTimeWrapper(date);
    }
}
