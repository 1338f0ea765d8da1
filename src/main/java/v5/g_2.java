/*
 * Adds four methods to b_2, one of which returns a DashPathEffect.
 */
package v5;

import android.graphics.DashPathEffect;

import r5.m_2;

public interface g_2<T extends m_2> extends b_2<T> {
    boolean D();

    float N();

    DashPathEffect Y();

    boolean l0();
}
