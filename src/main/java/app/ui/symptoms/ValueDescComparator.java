/*
 * Orders Symptom objects by value descending by passing the second argument first to
 * compareValues.
 */
package app.ui.symptoms;

import com.prirovo.pressdemo.DataTypes.Symptom;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ValueDescComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((Symptom) second).value, ((Symptom) first).value);
    }
}
