/*
 * Extends e_2 with axis-keyed lookups, visible X bounds and getData.
 */
package u5;

import q5.j_2;

public interface b_2 extends e_2 {
    z5.g_2 c(j_2.a_2 axis);

    boolean d(j_2.a_2 axis);

    r5.d_2 getData();

    float getHighestVisibleX();

    float getLowestVisibleX();
}
