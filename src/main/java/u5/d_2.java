/*
 * Extends b_2 with only one extra accessor, named getCandleData.
 */
package u5;

import r5.i_2;

public interface d_2 extends b_2 {
    i_2 getCandleData();
}
