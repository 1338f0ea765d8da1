package v5;

/**
 * Adds two int accessors on top of g_2.
 */
public interface c_2 extends g_2<Object> {
    int m0();

    int z();
}
