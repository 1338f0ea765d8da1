package com.prirovo.pressdemo.ProgramOverview;

import com.prirovo.pressdemo.DataTypes.Test;

import pf.Function1;

import qf.Intrinsics;
import qf.Lambda;

/**
 * A stateless function held as a single shared INSTANCE; it returns the F score unscaled, as a
 * double.
 */
final class FScoreExtractorA extends Lambda<Double> implements Function1<Test, Double> {
    public static final FScoreExtractorA INSTANCE;

    public final Double invoke(Test it) {
        Intrinsics.h(it, "it");
        return (double)it.getFScore();
    }

    FScoreExtractorA() {
        super(1);
    }

    static {
        FScoreExtractorA instance = new FScoreExtractorA();
        INSTANCE = instance;
    }
}
