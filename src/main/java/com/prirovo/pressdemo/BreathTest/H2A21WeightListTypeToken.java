package com.prirovo.pressdemo.BreathTest;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.google.gson.reflect.TypeToken;

import java.util.List;

// Captures the generic list type for Gson deserialization
public final class H2A21WeightListTypeToken extends TypeToken<List<? extends JsonResponses.MultisplineJSON.H2A21Response.H2A21WeightResponse>> {
    /**
     * Gson reads the list element type from this subclass's generic superclass, which erasure
     * would otherwise lose.
     */
    H2A21WeightListTypeToken() {
    }
}
