package app.ui.symptoms;

import com.prirovo.pressdemo.DataTypes.Symptom;

import hf.a_2;

import java.util.Comparator;

/**
 * Orders symptoms by value ascending, lowest first.
 */
public final class ValueComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return a_2.a(((Symptom) first).value, ((Symptom) second).value);
    }
}
