/*
 * Root of this interface tree. It declares getters and setters over elements of type T, a subtype
 * of r5.m_2. These include methods that return T for an int or for two floats, methods that return
 * lists, and drawing attributes typed as DashPathEffect and Typeface.
 */
package v5;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import java.util.List;

import q5.j_2;

import r5.l_2;
import r5.m_2;

public interface d_2<T extends m_2> {
    j_2.a_2 A();

    void B(boolean p0);

    int C();

    int E(T p0);

    float H();

    DashPathEffect J();

    T K(float p0, float p1);

    boolean L();

    x5.a_2 O();

    float Q();

    float R();

    int V(int p0);

    boolean X();

    String a();

    float a0();

    void b(boolean p0);

    float d();

    int f0();

    z5.e_2 g0();

    q5.e_2.c_2 h();

    boolean i0();

    boolean isVisible();

    float j();

    x5.a_2 k0(int p0);

    s5.e_2 m();

    T n(int p0);

    T o(float p0, float p1, l_2.a_2 p2);

    float p();

    Typeface q();

    int r(int p0);

    List<Integer> s();

    void u(float p0, float p1);

    List<T> v(float p0);

    List<x5.a_2> w();

    boolean x();

    void y(s5.e_2 p0);
}
