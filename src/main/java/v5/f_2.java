/*
 * Adds five methods to g_2, one of which returns a Drawable.
 */
package v5;

import android.graphics.drawable.Drawable;

import r5.m_2;

public interface f_2<T extends m_2> extends g_2<T> {
    int G();

    boolean T();

    int c();

    float e();

    Drawable l();
}
