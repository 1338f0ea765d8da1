/*
 * Subclass whose entryAt(i) returns a new Analytics built from the MealCalculator and the index.
 */
package app.model2;

final class EntryIndexIterator extends FoodSearchTask {
    final MealCalculator parent;

    EntryIndexIterator(MealCalculator calculator) {
        super(calculator, null);
        this.parent = calculator;
    }

    @Override
    final Object entryAt(int i) {
        return new Analytics(this.parent, i);
    }
}
