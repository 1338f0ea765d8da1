/*
 * Extends b_2 with only one extra accessor, named getScatterData.
 */
package u5;

import r5.s_2;

public interface h_2 extends b_2 {
    s_2 getScatterData();
}
