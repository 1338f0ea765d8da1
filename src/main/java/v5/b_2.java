/*
 * Extends d_2 with one int method and keeps its element type parameter.
 */
package v5;

import r5.m_2;

public interface b_2<T extends m_2> extends d_2<T> {
    int d0();
}
