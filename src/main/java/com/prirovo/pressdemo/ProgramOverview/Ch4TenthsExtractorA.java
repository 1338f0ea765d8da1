/*
 * Function object mapping a Test to its f_score_ch4 value divided by 10, as a Double. One shared
 * INSTANCE is built in the static initializer.
 */
package com.prirovo.pressdemo.ProgramOverview;

import com.prirovo.pressdemo.DataTypes.Test;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class Ch4TenthsExtractorA extends Lambda<Double> implements Function1<Test, Double> {
    public static final Ch4TenthsExtractorA INSTANCE;

    public final Double invoke(Test it) {
        Intrinsics.checkNotNullParameter(it, "it");
        double score = it.f_score_ch4;
        // Example: 75 gives 7.5, since the division is in double.
        return score / 10;
    }

    Ch4TenthsExtractorA() {
        super(1);
    }

    static {
        INSTANCE = new Ch4TenthsExtractorA();
    }
}
