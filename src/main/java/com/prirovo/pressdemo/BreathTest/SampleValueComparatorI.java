package com.prirovo.pressdemo.BreathTest;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/**
 * Sorts raw readings in ascending order of reading id; both arguments must be RawReading
 * instances.
 */
public final class SampleValueComparatorI<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((TestData.RawReading) t).getReadingId(), ((TestData.RawReading) t2).getReadingId());
    }
}
