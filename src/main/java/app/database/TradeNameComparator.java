package app.database;

import com.prirovo.pressdemo.DataTypes.Medication;

import hf.a_2;

import java.util.Comparator;

// Orders medications by trade name
public final class TradeNameComparator<T> implements Comparator<Medication> {
    @Override
    public final int compare(Medication o1, Medication o2) {
        return a_2.a(o1.getTrade_name(), o2.getTrade_name());
    }
}
