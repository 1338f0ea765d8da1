/*
 * Function object mapping a Test to its getFScore value as a Double, unscaled. One shared INSTANCE
 * is built in the static initializer.
 */
package com.prirovo.pressdemo.ProgramOverview;

import com.prirovo.pressdemo.DataTypes.Test;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FScoreExtractorB extends Lambda<Double> implements Function1<Test, Double> {
    public static final FScoreExtractorB INSTANCE;

    public final Double invoke(Test it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The cast only widens the value before boxing; 8 becomes 8.0.
        return (double)it.getFScore();
    }

    FScoreExtractorB() {
        super(1);
    }

    static {
        INSTANCE = new FScoreExtractorB();
    }
}
