/*
 * Function object mapping a Test to its getFScore value divided by 10, as a Double. One shared
 * INSTANCE is built in the static initializer.
 */
package com.prirovo.pressdemo.ProgramOverview;

import com.prirovo.pressdemo.DataTypes.Test;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FScoreTenthsExtractorB extends Lambda<Double> implements Function1<Test, Double> {
    public static final FScoreTenthsExtractorB INSTANCE;

    public final Double invoke(Test it) {
        Intrinsics.checkNotNullParameter(it, "it");
        double score = it.getFScore();
        // Example: a score of 83 gives 8.3, since the value is a double before dividing.
        return score / 10;
    }

    FScoreTenthsExtractorB() {
        super(1);
    }

    static {
        INSTANCE = new FScoreTenthsExtractorB();
    }
}
