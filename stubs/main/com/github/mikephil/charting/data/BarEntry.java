// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project: only the members the app calls.
package com.github.mikephil.charting.data;

/** A bar; a stacked bar holds several values drawn on top of each other, and its y is their sum. */
public class BarEntry extends Entry {
    private final float[] mYVals;

    public BarEntry(float x, float y) {
        super(x, y);
        mYVals = null;
    }

    public BarEntry(float x, float[] vals) {
        this(x, vals, null);
    }

    public BarEntry(float x, float[] vals, Object data) {
        super(x, 0f, data);
        mYVals = vals;
        for (float v : vals) {
            y += v;
        }
    }

    public float[] getYVals() {
        return mYVals;
    }
}
