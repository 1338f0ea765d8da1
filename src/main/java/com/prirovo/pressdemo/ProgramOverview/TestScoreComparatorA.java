package com.prirovo.pressdemo.ProgramOverview;

import kotlin.Pair;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class TestScoreComparatorA<T> implements Comparator {
	@Override
	public final int compare(Object left, Object right) {
		// The arguments are swapped (right before left), so the sort is descending by the Float from
		// getSecond(). Non-Pair or non-Float values throw ClassCastException.
		return ComparisonsKt.compareValues((Float)((Pair)right).getSecond(), (Float)((Pair)left).getSecond());
	}
}
