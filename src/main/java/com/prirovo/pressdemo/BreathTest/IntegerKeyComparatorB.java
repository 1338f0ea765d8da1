package com.prirovo.pressdemo.BreathTest;

import ff.l_2;

import hf.ComparisonsKt;

import java.util.Comparator;

/**
 * Orders pairs by their first component, read as an Integer; both values must be non-null
 * Integers.
 */
public final class IntegerKeyComparatorB<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.a((Integer) ((l_2) t).c(), (Integer) ((l_2) t2).c());
    }
}
