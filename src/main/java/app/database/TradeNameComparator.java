/*
 * Compares Medication objects by trade name through Kotlin's compareValues, using String order and
 * placing a null name before any non-null one.
 */
package app.database;

import com.prirovo.pressdemo.DataTypes.Medication;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders medications by trade name
public final class TradeNameComparator<T> implements Comparator<Medication> {
    @Override
    public final int compare(Medication o1, Medication o2) {
        return ComparisonsKt.compareValues(o1.getTrade_name(), o2.getTrade_name());
    }
}
