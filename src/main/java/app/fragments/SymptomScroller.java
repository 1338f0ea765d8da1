/*
 * Smooth scroller for the symptom list that travels at 1000 ms per inch of screen, whatever the
 * density.
 */
package app.fragments;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

class SymptomScroller extends LinearSmoothScroller {
    final SymptomLogFragment fragment;

    SymptomScroller(SymptomLogFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // densityDpi is pixels per inch, so at 440 dpi each pixel takes about 2.27 ms.
        return 1000f / (float) displayMetrics.densityDpi;
    }
}
