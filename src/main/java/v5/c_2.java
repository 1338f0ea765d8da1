/*
 * Narrows g_2 to r5.m_2 elements and adds two int methods.
 */
package v5;

import r5.m_2;

public interface c_2 extends g_2<m_2> {
    int m0();

    int z();
}
