/*
 * Fixes d_2's element type to r5.r_2 and adds no methods.
 */
package v5;

import r5.r_2;

public interface h_2 extends d_2<r_2> {}
