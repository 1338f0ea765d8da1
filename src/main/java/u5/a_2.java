/*
 * Extends b_2 with three boolean queries and a getBarData accessor.
 */
package u5;

public interface a_2 extends b_2 {
    boolean a();

    boolean b();

    boolean e();

    r5.a_2 getBarData();
}
