package app.ui.symptoms;

import com.prirovo.pressdemo.DataTypes.Symptom;

import hf.a_2;

import java.util.Comparator;

/**
 * Arguments are swapped, so value is ordered descending, highest first.
 */
public final class ValueDescComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return a_2.a(((Symptom) second).value, ((Symptom) first).value);
    }
}
