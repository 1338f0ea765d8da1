/*
 * Orders Symptom objects by value ascending through compareValues; any argument that is not a
 * Symptom fails the cast.
 */
package app.ui.symptoms;

import com.prirovo.pressdemo.DataTypes.Symptom;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ValueComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((Symptom) first).value, ((Symptom) second).value);
    }
}
