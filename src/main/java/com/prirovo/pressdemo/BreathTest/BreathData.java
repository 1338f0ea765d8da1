/*
 * Holds one test's results as six lists, two of Integer and four of Float, plus a timestamp. Each
 * getter returns the field's own ArrayList, so callers fill and read the data in place. Nothing
 * here keeps the lists the same length.
 */
package com.prirovo.pressdemo.BreathTest;

import java.util.ArrayList;
import java.util.List;

public final class BreathData {

    private List<Integer> sampleCounts;

    private List<Integer> sampleIndices;

    private List<Float> weights;

    private List<Float> averages;

    private List<Float> peakValues;

    private List<Float> ratios;

    /**
     * -1 means setTimestampMs has not been called yet.
     */
    private long timestampMs = -1;

    /**
     * Every list starts empty and non-null, and no setter replaces them, so the references stay
     * fixed after construction.
     */
    public BreathData() {
        this.sampleIndices = new ArrayList<>();
        this.sampleCounts = new ArrayList();
        this.ratios = new ArrayList();
        this.averages = new ArrayList();
        this.peakValues = new ArrayList();
        this.weights = new ArrayList();
    }

    public final List<Integer> getSampleCounts() {
        return this.sampleCounts;
    }

    public final List<Integer> getSampleIndices() {
        return this.sampleIndices;
    }

    public final List<Float> getWeights() {
        return this.weights;
    }

    public final List<Float> getRatios() {
        return this.ratios;
    }

    public final List<Float> getAverages() {
        return this.averages;
    }

    public final List<Float> getPeakValues() {
        return this.peakValues;
    }

    public final long getTimestampMs() {
        return this.timestampMs;
    }

    public final void setTimestampMs(long timestampMs) {
        this.timestampMs = timestampMs;
    }
}
