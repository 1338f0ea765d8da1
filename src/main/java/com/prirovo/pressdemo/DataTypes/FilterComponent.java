/*
 * Stores a component id with an integer min and max. The range 0 to 10 means no filtering, and
 * getDefaultNone builds that case with id 0.
 */
package com.prirovo.pressdemo.DataTypes;

public class FilterComponent {
    public int component_id;
    public int min_value;
    public int max_value;

    public FilterComponent(int component_id, int min_value, int max_value) {
        this.component_id = component_id;
        this.min_value = min_value;
        this.max_value = max_value;
    }

    public static FilterComponent getDefaultNone() {
        return new FilterComponent(0, 0, 10);
    }

    public int getComponent_id() {
        return component_id;
    }

    public boolean isNoneFilter() {
        return min_value == 0 && max_value == 10;
    }

    @Override
    public boolean equals(Object obj) {
        // Two filters with the none range are equal whatever their ids. Example: (3, 0, 10) equals
        // (5, 0, 10), but (3, 1, 10) does not equal (5, 1, 10).
        if (! (obj instanceof FilterComponent))
            return false;

        FilterComponent o = (FilterComponent) obj;
        if (o.min_value != min_value || o.max_value != max_value)
            return false;

        if (isNoneFilter())
            return true;

        return component_id == o.component_id;
    }

    @Override
    public String toString() {
        // Example: id 3 with range 1 to 10 prints "3 - Min: 1, Max: 10".
        return "" + component_id + " - Min: " + min_value + ", Max: " + max_value;
    }
}
