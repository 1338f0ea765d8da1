/*
 * Reads the progress count of an element cast to PlanProgress; any other element type throws
 * ClassCastException.
 */
package app.fragments;

import com.prirovo.pressdemo.DataTypes.PlanProgress;

import java.util.function.ToLongFunction;

public final class ProgressCountFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object element) {
        return ((PlanProgress) element).getProgress_count();
    }
}
