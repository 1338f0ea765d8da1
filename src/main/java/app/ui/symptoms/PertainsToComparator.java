/*
 * Orders Symptom objects by pertains_to ascending using Kotlin's compareValues, which places null
 * before any non-null value.
 */
package app.ui.symptoms;

import com.prirovo.pressdemo.DataTypes.Symptom;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class PertainsToComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((Symptom) first).pertains_to, ((Symptom) second).pertains_to);
    }
}
