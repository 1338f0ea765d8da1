/*
 * Sorts TestData.RawReading items ascending by getReadingId() using Kotlin compareValues; passing
 * anything but RawReading throws ClassCastException.
 */
package com.prirovo.pressdemo.BreathTest;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class SampleValueComparatorK<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((TestData.RawReading) first).getReadingId(), ((TestData.RawReading) second).getReadingId());
    }
}
