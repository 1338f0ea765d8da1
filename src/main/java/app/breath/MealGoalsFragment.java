/*
 * Shows a horizontal strip of days, each mapped to a list of meal logs, using generated data for
 * five days around the current time. onCreateView wires a RecyclerView to the adapter and hands it
 * the map built by buildMealsByDay, which is also kept in mealsByDay.
 */
package app.breath;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.R;

import app.ui.adapters.CalendarDayAdapter;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MealGoalsFragment extends BaseFragment {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final MealGoalsFragment create() {
            return new MealGoalsFragment();
        }
    }

    private final CalendarDayAdapter adapter = new CalendarDayAdapter();
    private RecyclerView rvMealGoals;
    private Map<Long, List<MealLog>> mealsByDay = new LinkedHashMap<>();

    // Placeholder meal logs for the days around today
    private Map<Long, List<MealLog>> buildMealsByDay() {
        long now = System.currentTimeMillis();
        // One day in milliseconds. Keys are offsets from the current instant, not midnights, so
        // each key keeps the current time of day.
        long day = 86400000;
        // mapOf keeps insertion order and toMutableMap copies it into an ordered map, so the days
        // run from three days ago to tomorrow, with meal counts 2, 0, 2, 0, 0.
        Map<Long, List<MealLog>> map = MapsKt.toMutableMap(MapsKt.mapOf(
                TuplesKt.to(now - 3 * day, createMeals(2)),
                TuplesKt.to(now - 2 * day, createMeals(0)),
                TuplesKt.to(now - 1 * day, createMeals(2)),
                TuplesKt.to(now, createMeals(0)),
                TuplesKt.to(now + 1 * day, createMeals(0))
        ));
        return map;
    }

    /**
     * Returns count identical empty MealLog entries; a count of zero or less gives an empty list.
     * For count 2, the loop adds an entry at current 1 and at current 2, then stops because
     * current equals count.
     */
    private List<MealLog> createMeals(int count) {
        List<MealLog> list = new ArrayList<>();
        int current = 1;
        if (current <= count) {
            while (true) {
                int next = current + 1;
                MealLog meal = new MealLog(0, 0L, 0L, 0L, "", "");
                list.add(meal);
                if (current == count) break;
                current = next;
            }
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_p_f_building_meal_profile, container, false);
        rvMealGoals = (RecyclerView) v.findViewById(R.id.widget_grid_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Horizontal orientation lays the days out side by side.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvMealGoals.setAdapter(adapter);
        rvMealGoals.setLayoutManager(layoutManager);

        Map<Long, List<MealLog>> mealsMap = buildMealsByDay();
        mealsByDay = mealsMap;
        adapter.setMealLogs(mealsMap);
        return v;
    }
}
