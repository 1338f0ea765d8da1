/*
 * Builds three radio groups and a range bar when the view is created, giving each option's button
 * its own value (group id, component id or status) as its view id, so a checked id is the value
 * itself. The fragment's fields hold the current choice: newInstance packs it into arguments,
 * onCreate unpacks it, showState copies it into the views, and the listeners copy the user's
 * changes back. Apply hands the fields to the listener and pops the back stack; reset restores
 * defaults and pushes them into the views.
 */
package com.prirovo.pressdemo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.prirovo.pressdemo.DataTypes.FilterComponent;

import java.util.ArrayList;
import java.util.List;

import app.database.FoodSearchAdapter;

/**
 * Filters the food library: one food group (-2 for all), one FODMAP with the range of its level
 * (FilterComponent), and whether to show all foods, compatible ones or problem foods. Apply hands
 * the choice to the listener and closes the screen.
 */
public class FoodFilterFragment extends Fragment {

    /**
     * Called only on Apply, with the group id, the filter object the fragment has been editing and
     * the status.
     */
    public interface FilterListener {
        void onFilterApplied(int groupId, FilterComponent filterComponent, int filterStatus);
    }

    /** FODMAP component ids as FilterComponent and FodmapResultDisplay use them; 0 is none. */
    private static final int[] COMPONENT_IDS = {0, 1, 2, 3, 4, 6, 7, 8};
    /**
     * Paired with COMPONENT_IDS by index, so both arrays must keep the same length and order.
     */
    private static final int[] COMPONENT_NAMES = {R.string.all_fodmaps, R.string.fructose, R.string.lactose,
            R.string.sorbitol, R.string.inulin, R.string.mannitol, R.string.fos, R.string.gos};
    /** Status filters: every food, compatible foods, problem foods. */
    private static final int STATUS_PROBLEM = 2;

    private int groupId;
    private FilterComponent filter;
    private int status;
    private FilterListener filterListener;

    /**
     * filter must not be null; its three fields are copied into the arguments, not the object
     * itself.
     */
    public static FoodFilterFragment newInstance(int groupId, FilterComponent filter, int status) {
        FoodFilterFragment fragment = new FoodFilterFragment();
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putInt("component_id", filter.component_id);
        args.putInt("min_value", filter.min_value);
        args.putInt("max_value", filter.max_value);
        args.putInt("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        groupId = args.getInt("group_id", -2);
        // Missing keys fall back to group -2 (all), component 0, minimum 0, maximum 10 and no
        // status filter.
        filter = new FilterComponent(args.getInt("component_id"), args.getInt("min_value"), args.getInt("max_value", 10));
        status = args.getInt("status", FoodSearchAdapter.FILTER_NONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_food_filter, container, false);
        RadioGroup groups = root.findViewById(R.id.rg_food_groups);
        RadioGroup components = root.findViewById(R.id.rg_fodmap_components);
        RadioGroup statuses = root.findViewById(R.id.rg_food_status);
        CrystalRangeSeekbar range = root.findViewById(R.id.fodmap_range_bar_food);

        addOption(groups, -2, getString(R.string.all_food_groups));
        String[] groupNames = getResources().getStringArray(R.array.food_group_names);
        // A group with an index inside food_group_names takes that name, any other a numbered
        // label; with ten names, fgid 12 shows food_group_number filled with 12.
        for (int fgid : storedGroups()) {
            addOption(groups, fgid, fgid < groupNames.length ? groupNames[fgid] : getString(R.string.food_group_number, fgid));
        }
        for (int i = 0; i < COMPONENT_IDS.length; i++) {
            addOption(components, COMPONENT_IDS[i], getString(COMPONENT_NAMES[i]));
        }
        addOption(statuses, FoodSearchAdapter.FILTER_NONE, getString(R.string.all_foods));
        addOption(statuses, FoodSearchAdapter.FILTER_GOOD, getString(R.string.compatible_foods));
        addOption(statuses, STATUS_PROBLEM, getString(R.string.problem_foods));
        // Runs before the listeners are set, so these first check calls do not write back into the
        // fields.
        showState(root);

        groups.setOnCheckedChangeListener((group, checkedId) -> groupId = checkedId);
        statuses.setOnCheckedChangeListener((group, checkedId) -> status = checkedId);
        // The lookup goes through group because the same small ids, such as 0, 1 and 2, occur in
        // more than one radio group.
        components.setOnCheckedChangeListener((group, checkedId) -> {
            // check() also reports the button it unchecks
            if (!((RadioButton) group.findViewById(checkedId)).isChecked()) return;
            filter.component_id = checkedId;
            // choosing a FODMAP while no range is set starts at level 2
            if (checkedId != 0 && filter.isNoneFilter()) {
                // Choosing fructose (1) while no range is set gives a minimum of 2 and moves the
                // bar to match; a range already set is kept.
                filter.min_value = 2;
                range.setMinStartValue(filter.min_value).setMaxStartValue(filter.max_value).apply();
            }
        });
        // Fires once a thumb is released; values round to the nearest whole level, 3.6 to 4 and
        // 2.4 to 2. The lambda reads filter through the field, so after a reset it writes into the
        // new object.
        range.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
            filter.min_value = Math.round(minValue.floatValue());
            filter.max_value = Math.round(maxValue.floatValue());
        });

        root.findViewById(R.id.btn_apply_filter_food).setOnClickListener(v -> {
            // Without a listener, Apply only closes the screen.
            if (filterListener != null) filterListener.onFilterApplied(groupId, filter, status);
            dismiss();
        });
        root.findViewById(R.id.btn_close_filter_food).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.text_reset_filter_food).setOnClickListener(v -> {
            // showState's check calls below now fire the listeners set above, which store these
            // same values again.
            groupId = -2;
            status = FoodSearchAdapter.FILTER_NONE;
            filter = FilterComponent.getDefaultNone();
            showState(root);
        });
        return root;
    }

    /**
     * Only the checked buttons and the bar's start values change; the options are not rebuilt.
     */
    private void showState(View root) {
        ((RadioGroup) root.findViewById(R.id.rg_food_groups)).check(groupId);
        ((RadioGroup) root.findViewById(R.id.rg_fodmap_components)).check(filter.component_id);
        ((RadioGroup) root.findViewById(R.id.rg_food_status)).check(status);
        ((CrystalRangeSeekbar) root.findViewById(R.id.fodmap_range_bar_food))
                .setMinStartValue(filter.min_value).setMaxStartValue(filter.max_value).apply();
    }

    private void addOption(RadioGroup group, int id, String label) {
        RadioButton button = new RadioButton(requireContext());
        button.setId(id);
        button.setText(label);
        group.addView(button);
    }

    /**
     * The food groups of the foods the library shows.
     */
    private List<Integer> storedGroups() {
        List<Integer> ids = new ArrayList<>();
        // Runs synchronously while the view is built and closes the cursor and database before
        // returning; each group with at least one food whose display is above 0 appears once, in
        // ascending order.
        SQLiteDatabase db = AppSettings.getDatabaseHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT fgid FROM foods WHERE display > 0 ORDER BY fgid", null);
        while (cursor.moveToNext()) ids.add(cursor.getInt(0));
        cursor.close();
        db.close();
        return ids;
    }

    private void dismiss() {
        // Pops the activity's top back-stack entry, which closes this screen when it was shown
        // with addToBackStack.
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
