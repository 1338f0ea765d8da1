/*
 * Casts each element to MealContent and returns its amount; an element of any other type throws
 * ClassCastException.
 */
package app.dialogs;

import com.prirovo.pressdemo.DataTypes.MealContent;

import java.util.function.ToDoubleFunction;

// Maps a MealContent to its amount
public final class MealAmountFunction implements ToDoubleFunction {
    

    @Override // java.util.function.ToDoubleFunction
    public final double applyAsDouble(Object mealContent) {
        return ((MealContent) mealContent).getAmount();
    }
}
