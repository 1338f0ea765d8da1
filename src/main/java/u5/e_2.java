package u5;

import r5.j_2;

/**
 * Base interface declaring getData, highlight distance, visible count and Y bounds.
 */
public interface e_2 {
    j_2 getData();

    float getMaxHighlightDistance();

    int getMaxVisibleCount();

    float getYChartMax();

    float getYChartMin();
}
