package app.fragments;

import android.content.Context;

import q5.h_2;

import r5.c_2;
import r5.m_2;

import t5.d_2;

import z5.i_2;

public final class MarkerOffsetView extends h_2 {
    /**
     * Applies a fixed offset before the base class positions the marker, so both entry kinds get
     * the same shift.
     */
    @Override
    public void b(m_2 e, d_2 highlight) {
        if (e instanceof c_2) {
            this.d(i_2.e(-5.0F), i_2.e(-100.0F));
        } else {
            this.d(i_2.e(-5.0F), i_2.e(-100.0F));
        }

        // The offset must be set before the base call so it is used for this highlight.
        super.b(e, highlight);
    }

    public MarkerOffsetView(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}
