package app.breath;

import core.Pair2;

import comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders pairs by their float value, largest first.
public final class DescendingPairComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues((Float) ((Pair2) b).getSecond(), (Float) ((Pair2) a).getSecond());
    }
}
