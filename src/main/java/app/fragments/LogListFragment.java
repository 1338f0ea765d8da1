/*
 * Lists one day's logs. The arguments carry a day offset and a chart type, and onCreate turns the
 * chart type into the starting kind selection. refreshLogs works out the day's start and end from
 * the offset, reads each selected kind from its store, wraps every row as a LogItem, sorts the
 * items by secondary timestamp and hands them to the adapter. The arrow buttons, the filter dialog
 * callbacks and the adapter's data-changed listener all change the shared state (dayOffset,
 * selections, selectedSymptoms) and then call refreshLogs again.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.BreathLogRepo;
import app.database.MealDao;
import app.database.MedicationRepository;
import app.database.NoteStore;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;
import app.dialogs.LogListFilterDialog;
import app.ui.adapters.LogListAdapter;
import app.ui.adapters.LogListAdapter.ItemType;
import app.ui.adapters.LogListAdapter.LogItem;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.DataTypes.Note;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.SymptomLogFullEntry;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The logs of one day, newest first: breath tests, meals, symptoms, medications, sleep, stress,
 * stool and notes. The chart type it is opened with ("Breath Chart", "Meal Chart", ...) picks the
 * kind shown; an empty type shows every kind. The filter dialog changes the kinds, the arrows the day.
 */
public class LogListFragment extends Fragment implements LogListFilterDialog.LogFilterListener {
    /**
     * The static newInstance below forwards to this shared factory, so both ways build the same
     * arguments.
     */
    public static final Companion companion = new Companion();
    /**
     * These keys are written by newInstance and read back in onCreate, so the two must match.
     */
    private static final String ARG_DAY_OFFSET = "day offset";
    private static final String ARG_CHART_TYPE = "chart type";

    /**
     * A kind is shown only when its value is TRUE (see shows), so a missing key hides that kind.
     */
    private final Map<ItemType, Boolean> selections = new EnumMap<>(ItemType.class);
    /**
     * Null lets every symptom label through. A list keeps only symptom rows with those labels and
     * does not touch stool rows.
     */
    private List<String> selectedSymptoms;
    /**
     * 0 is today and 1 is yesterday. shiftDay never lets it drop below 0.
     */
    private int dayOffset;
    private LogListAdapter adapter;
    private TextView dateText;
    private TextView emptyText;

    public static final class Companion {
        /**
         * The constructor is private, so the static field holds the only instance.
         */
        private Companion() {
        }

        /**
         * @param dayOffset days before today (0 is today)
         * @param chartType the kind of log to list, or "" for all
         */
        public final LogListFragment newInstance(int dayOffset, String chartType) {
            // The values go into the arguments Bundle, so the system can hand them back when it
            // recreates the fragment.
            LogListFragment fragment = new LogListFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_DAY_OFFSET, dayOffset);
            args.putString(ARG_CHART_TYPE, chartType);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static LogListFragment newInstance(int dayOffset, String chartType) {
        return companion.newInstance(dayOffset, chartType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the list opens on today.
        dayOffset = args != null ? args.getInt(ARG_DAY_OFFSET) : 0;
        // A null, empty or unknown chart type maps to null, which selects every kind.
        ItemType only = typeForChart(args != null ? args.getString(ARG_CHART_TYPE) : null);
        for (ItemType type : ItemType.values()) {
            // Example: "Meal Chart" sets Meal to true and every other kind to false.
            selections.put(type, only == null || only == type);
        }
    }

    /**
     * Matching is exact and case-sensitive. The null check comes first because a switch on a null
     * String throws NullPointerException.
     */
    private static ItemType typeForChart(String chartType) {
        if (chartType == null) {
            return null;
        }
        switch (chartType) {
            case "Breath Chart": return ItemType.Breath;
            case "Meal Chart": return ItemType.Meal;
            case "Symptom Chart": return ItemType.Symptom;
            case "Medication Chart": return ItemType.Medication;
            case "Sleep Chart": return ItemType.Sleep;
            case "Stress Chart": return ItemType.Stress;
            case "Poop Chart": return ItemType.Poop;
            case "Note Chart": return ItemType.Note;
            default: return null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_list, container, false);
        MainActivity activity = (MainActivity) requireActivity();
        dateText = view.findViewById(R.id.tv_log_list_date);
        emptyText = view.findViewById(R.id.tv_log_list_empty);
        RecyclerView list = view.findViewById(R.id.rv_log_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new LogListAdapter(activity, true, 0, this);
        // After the adapter reports a change, the list is read again from the stores.
        adapter.setDataChangedListener(this::refreshLogs);
        list.setAdapter(adapter);

        ImageView previous = view.findViewById(R.id.iv_log_list_previous_day);
        ImageView next = view.findViewById(R.id.iv_log_list_next_day);
        // "Previous" moves further into the past, so it raises the offset. "Next" lowers it.
        previous.setOnClickListener(v -> shiftDay(1));
        next.setOnClickListener(v -> shiftDay(-1));
        view.findViewById(R.id.btn_log_list_filter).setOnClickListener(v -> openFilter());
        view.findViewById(R.id.iv_log_list_back).setOnClickListener(v -> activity.onBackPressed());

        // This is the first load. refreshLogs returns early until the adapter above exists.
        refreshLogs();
        return view;
    }

    /**
     * Example: at offset 0, shiftDay(-1) would give -1 and is ignored, while shiftDay(1) moves to
     * yesterday.
     */
    private void shiftDay(int days) {
        // Days later than today have no logs to show.
        if (dayOffset + days < 0) {
            return;
        }
        dayOffset += days;
        refreshLogs();
    }

    private void openFilter() {
        // The dialog starts from the current selections. Its answer comes back through
        // onFiltersApplied or onSymptomsSelected.
        LogListFilterDialog dialog = new LogListFilterDialog(selections);
        dialog.setFilterListener(this);
        AppUtils.showDialog(requireActivity(), dialog);
    }

    @Override
    public void onFiltersApplied(@NonNull Map<ItemType, Boolean> selections) {
        // putAll merges the maps, so a kind missing from the returned map keeps its earlier
        // choice.
        this.selections.putAll(selections);
        refreshLogs();
    }

    @Override
    public void onSymptomsSelected(@NonNull List<String> symptoms) {
        // The new list replaces the earlier one rather than adding to it.
        selectedSymptoms = symptoms;
        refreshLogs();
    }

    private boolean shows(ItemType type) {
        // Boolean.TRUE.equals treats a missing (null) value as false, without an unboxing
        // exception.
        return Boolean.TRUE.equals(selections.get(type));
    }

    /**
     * Reads the day's logs of the selected kinds from the stores and shows them, newest first.
     */
    public void refreshLogs() {
        // Before onCreateView runs there is no adapter and no text views to fill.
        if (adapter == null) {
            return;
        }
        int uid = AppSettings.getUserId();
        // Example: an offset of 2 gives the start of the day two days ago, and end is the end of
        // that same day.
        long start = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -dayOffset);
        long end = AppUtils.endOfDay(start);
        List<LogItem> items = new ArrayList<>();

        if (shows(ItemType.Breath)) {
            for (Test test : new BreathLogRepo().getTestsBetween(uid, start, end)) {
                // A breath item carries its creation time and the three scores.
                items.add(new LogItem(test.test_created_on, test.f_score, test.f_score_h2, test.f_score_ch4));
            }
        }
        if (shows(ItemType.Meal)) {
            for (MealLog log : new MealDao().getMealLogsBetween(start, end, uid)) {
                items.add(new LogItem(log.logged_on, log.consumed_on, ItemType.Meal));
            }
        }
        if (shows(ItemType.Symptom)) {
            // Keyed by when they happened; each carries its logged time, which deleting it needs.
            for (Map.Entry<Long, Symptom> entry : new SymptomLogDao().getSymptomsWithLogged(uid, start, end, false).entrySet()) {
                Symptom symptom = entry.getValue();
                if (selectedSymptoms == null || selectedSymptoms.contains(symptom.label)) {
                    items.add(new LogItem(entry.getKey(), entry.getKey(), symptom, ItemType.Symptom));
                }
            }
        }
        if (shows(ItemType.Medication)) {
            for (Map.Entry<Long, Medication> entry : new MedicationRepository().getMedicationsBetween(uid, start, end).entrySet()) {
                // A medication item uses the medication's created time as its primary timestamp
                // and the map key as its secondary one.
                items.add(new LogItem(entry.getValue().getMed_created_on(), entry.getKey(), ItemType.Medication));
            }
        }
        if (shows(ItemType.Sleep)) {
            for (Map.Entry<Date, Float> entry : new SleepScoreTable().getScoresByTime(uid, start, end, false).entrySet()) {
                long time = entry.getKey().getTime();
                items.add(new LogItem(time, time, entry.getValue(), ItemType.Sleep));
            }
        }
        if (shows(ItemType.Stress)) {
            for (Map.Entry<Long, Float> entry : new PoopRepository().getScoresByTimeMillis(uid, start, end).entrySet()) {
                items.add(new LogItem(entry.getKey(), entry.getKey(), entry.getValue(), ItemType.Stress));
            }
        }
        if (shows(ItemType.Poop)) {
            // Stool forms are symptom entries of the stool label; a row is deleted by its logged time.
            for (SymptomLogFullEntry entry : new SymptomLogDao().getEntriesInRange(uid, start, end)) {
                // Only entries whose symptom_created_on equals Symptom.POOP count as stool rows.
                if (entry.symptom_created_on == Symptom.POOP) {
                    // pertains_to, when the stool happened, drives the sort; logged_on is kept so
                    // the row can be deleted.
                    items.add(new LogItem(entry.pertains_to, entry.logged_on, entry.value, ItemType.Poop));
                }
            }
        }
        if (shows(ItemType.Note)) {
            for (Note note : new NoteStore().flattenNotesInRange(uid, start, end)) {
                items.add(new LogItem(note.created_on, note.pertains_to, note.text, ItemType.Note));
            }
        }

        // The comparator takes b before a, which gives descending order. Example: items at 09:00
        // and 18:00 list 18:00 first.
        Collections.sort(items, (a, b) -> Long.compare(b.getSecondaryTimestamp(), a.getSecondaryTimestamp()));
        adapter.setDataLogs(items);
        // The whole list is replaced, so a full data-set notification is needed.
        adapter.notifyDataSetChanged();
        // The header shows the day being listed, taken from start, not the current date.
        dateText.setText(AppUtils.formatDate(start));
        // The empty note appears when no row of the selected kinds (and symptom labels) falls in
        // the day.
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
