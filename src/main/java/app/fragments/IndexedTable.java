/*
 * Holds a count with parallel label and value arrays; nothing checks count against the arrays'
 * lengths.
 */
package app.fragments;

public class IndexedTable {
    final int count;
    final String[] labels;
    final int[] values;

    public IndexedTable(int size, String[] labels, int[] values) {
        this.count = size;
        this.labels = labels;
        this.values = values;
    }
}
