package com.prirovo.pressdemo.Barcode;

import com.google.gson.JsonArray;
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
 * Gson adapter for long[] fields that may arrive as either a single number or an array of numbers.
 */
public class PredictionFidSerializer implements JsonSerializer<long[]>, JsonDeserializer<long[]>  {

    /**
     * Type token for registering this adapter; it applies to every long[] field the configured
     * Gson handles.
     */
    public static Type fidType = new TypeToken<long[]>() {}.getType();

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
    public long[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        long[] fid;
        try {
            // getAsJsonArray throws IllegalStateException when the element is not an array, which
            // sends a scalar to the catch branch.
            JsonArray array = json.getAsJsonArray();
            int N = array.size();
            fid = new long[N];
            for(int i=0; i<N; i++) {
                // Each element must be numeric; a non-numeric element throws from getAsLong and is
                // not caught here.
                fid[i] = array.get(i).getAsLong();
            }
        } catch (IllegalStateException e) {
            // Scalar form: a single id such as 42 becomes the one-element array {42}.
            fid = new long[1];
            fid[0] = json.getAsLong();
        }
        return fid;
    }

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
    public JsonElement serialize(long[] src, Type typeOfSrc, JsonSerializationContext context) {
        // Mirror of deserialize: a one-element array is written as a bare number, so {42}
        // round-trips as 42, not [42].
        if(src.length == 1) {
            return new JsonPrimitive(src[0]);
        }
        else {
            // Empty and multi-element arrays are written as JSON arrays, e.g. {1, 2} becomes [1,
            // 2].
            JsonArray ids = new JsonArray(src.length);
            for(long id : src) {
                ids.add(id);
            }
            return ids;
        }
    }
}
