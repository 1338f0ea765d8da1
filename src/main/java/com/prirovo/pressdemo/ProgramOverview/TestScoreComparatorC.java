package com.prirovo.pressdemo.ProgramOverview;

import kotlin.Pair;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class TestScoreComparatorC<T> implements Comparator {
	@Override
	public final int compare(Object t, Object t1) {
		// The arguments are swapped (t1 before t), so the sort is descending by the Float from
		// getSecond(). Non-Pair or non-Float values throw ClassCastException.
		return ComparisonsKt.compareValues((Float)((Pair)t1).getSecond(), (Float)((Pair)t).getSecond());
	}
}
