/*
 * Function object mapping a Test to its f_score_h2 value divided by 10, as a Double. One shared
 * INSTANCE is built in the static initializer.
 */
package com.prirovo.pressdemo.ProgramOverview;

import com.prirovo.pressdemo.DataTypes.Test;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class H2TenthsExtractorB extends Lambda<Double> implements Function1<Test, Double> {
    public static final H2TenthsExtractorB INSTANCE;

    public final Double invoke(Test it) {
        Intrinsics.checkNotNullParameter(it, "it");
        double score = it.f_score_h2;
        // Example: 64 gives 6.4, since the division is in double.
        return score / 10;
    }

    H2TenthsExtractorB() {
        super(1);
    }

    static {
        INSTANCE = new H2TenthsExtractorB();
    }
}
