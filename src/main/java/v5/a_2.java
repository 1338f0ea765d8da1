/*
 * Declares seven extra methods over b_2, with the element type fixed to r5.c_2.
 */
package v5;

public interface a_2 extends b_2<r5.c_2> {
    float M();

    int W();

    int Z();

    boolean b0();

    String[] c0();

    int f();

    int t();
}
