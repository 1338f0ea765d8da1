/*
 * Narrows f_2 to r5.m_2 elements and adds twelve methods, one of which returns a DashPathEffect.
 */
package v5;

import android.graphics.DashPathEffect;

import r5.m_2;
import r5.o_2;

public interface e_2 extends f_2<m_2> {
    int F();

    s5.d_2 I();

    DashPathEffect P();

    float S();

    o_2.a_2 U();

    int e0(int p0);

    boolean g();

    boolean h0();

    int i();

    float j0();

    float k();

    boolean n0();
}
