/*
 * Orders Symptom objects by pertains_to descending by swapping the arguments to compareValues, so
 * null values sort last.
 */
package app.ui.symptoms;

import com.prirovo.pressdemo.DataTypes.Symptom;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class PertainsToDescComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((Symptom) second).pertains_to, ((Symptom) first).pertains_to);
    }
}
