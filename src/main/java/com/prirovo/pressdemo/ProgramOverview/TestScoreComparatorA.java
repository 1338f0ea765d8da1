package com.prirovo.pressdemo.ProgramOverview;

import ff.Pair;

import hf.ComparisonsKt;

import java.util.Comparator;

public final class TestScoreComparatorA<T> implements Comparator {
	@Override
	public final int compare(Object t, Object t1) {
		// The arguments are swapped (t1 before t), so the sort is descending by the Float from
		// d(). Non-Pair or non-Float values throw ClassCastException.
		return ComparisonsKt.compareValues((Float)((Pair)t1).d(), (Float)((Pair)t).d());
	}
}
