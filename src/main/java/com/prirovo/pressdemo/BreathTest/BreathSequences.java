/*
 * Holds three fixed integer sequences and exposes each through a static getter and through a
 * Companion instance whose getters forward to those static methods, so callers can use either
 * BreathSequences.getX() or BreathSequences.Companion.getX().
 */
package com.prirovo.pressdemo.BreathTest;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class BreathSequences {
    public static final Companion Companion = new Companion();

    /**
     * Twenty entries in two halves of ten, each half ending in 7; the second half swaps the order
     * of 1 and 11 relative to the first.
     */
    private static final List<Integer> standardSequence = CollectionsKt.listOf(
            1, 11, 1, 11, 1, 11, 1, 11, 1, 7,
            11, 1, 11, 1, 11, 1, 11, 1, 11, 7
    );

    /**
     * Same layout as standardSequence, with 24 in place of 1.
     */
    private static final List<Integer> deepSequence = CollectionsKt.listOf(
            24, 11, 24, 11, 24, 11, 24, 11, 24, 7,
            11, 24, 11, 24, 11, 24, 11, 24, 11, 7
    );

    private static final List<Integer> defaultSequence = CollectionsKt.listOf(1, 2, 3, 4);

    public static List<Integer> getDefaultSequence() {
        return defaultSequence;
    }

    public static List<Integer> getStandardSequence() {
        return standardSequence;
    }

    public static List<Integer> getDeepSequence() {
        return deepSequence;
    }

    /**
     * Holds no state; each getter returns the same shared list as the matching static method.
     */
    public static final class Companion {
        private Companion() {
        }

        public List<Integer> getDefaultSequence() {
            return BreathSequences.getDefaultSequence();
        }

        public List<Integer> getStandardSequence() {
            return BreathSequences.getStandardSequence();
        }

        public List<Integer> getDeepSequence() {
            return BreathSequences.getDeepSequence();
        }
    }
}
