/*
 * Sorts Pair elements ascending by their Integer first component using compareValues, where null
 * sorts first; non-Pair elements fail the cast.
 */
package com.prirovo.pressdemo.BreathTest;

import kotlin.Pair;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class IntegerKeyComparatorB<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues((Integer) ((Pair) first).getFirst(), (Integer) ((Pair) second).getFirst());
    }
}
