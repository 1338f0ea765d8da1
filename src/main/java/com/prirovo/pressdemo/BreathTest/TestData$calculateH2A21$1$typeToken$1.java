package com.prirovo.pressdemo.BreathTest;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.google.gson.reflect.TypeToken;

import java.util.List;

// Captures the generic list type for Gson deserialization
public final class TestData$calculateH2A21$1$typeToken$1 extends TypeToken<List<? extends JsonResponses.MultisplineJSON.H2A21Response.H2A21WeightResponse>> {
    TestData$calculateH2A21$1$typeToken$1() {
    }
}
