package com.prirovo.pressdemo.ProgramOverview;

import com.prirovo.pressdemo.DataTypes.Test;

import pf.Function1;

import qf.Intrinsics;
import qf.Lambda;

/**
 * A stateless function held as a single shared INSTANCE; it maps a Test to its F score scaled down
 * by ten.
 */
final class FScoreTenthsExtractorA extends Lambda<Double> implements Function1<Test, Double> {
    public static final FScoreTenthsExtractorA INSTANCE;

    public final Double invoke(Test it) {
        Intrinsics.h(it, "it");
        double score = (double)it.getFScore();
        // Uses floating-point division, so a score of 45 gives 4.5 rather than 4.
        return score / (double)10;
    }

    FScoreTenthsExtractorA() {
        super(1);
    }

    static {
        FScoreTenthsExtractorA instance = new FScoreTenthsExtractorA();
        INSTANCE = instance;
    }
}
