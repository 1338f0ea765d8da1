/*
 * Extends b_2 with only one extra accessor, named getBubbleData.
 */
package u5;

public interface c_2 extends b_2 {
    r5.h_2 getBubbleData();
}
