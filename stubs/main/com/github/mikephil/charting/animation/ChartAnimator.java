// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project: only the members the app calls.
package com.github.mikephil.charting.animation;

/** Charts here draw at once (no animation engine), so this only travels with the renderers. */
public class ChartAnimator {
}
