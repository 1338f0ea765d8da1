package app.daldarix;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.symptoms.SymptomAdapter;

import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppUtils;

import app.fragments.LogListFragment;

import app.charts.AnalyticsLogger;

import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/* 
 * Container fragment that hosts the symptom recent logs widget view.
 * Displays the recently logged symptoms and the time of the last symptom logged.
 */
public final class SymptomWidgetFragment extends Fragment {

    private MainActivity activity;
    private SymptomAdapter symptomAdapter;
    private TextView symptomsTitle;
    private TextView widgetBreathTime;
    private RecyclerView symptomsRecycler;

    /**
     * Starts empty so updateUi can run before any data is supplied and show "No logs".
     */
    private LinkedHashMap<Long, Symptom> symptomLog = new LinkedHashMap<>();

    /* 
     * Builds the symptom widget view and wires the click actions of the
     * add icon and the title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        this.activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.item_home_symptom_widget, container, false);

        // Grab references to the widget views before applying any data.
        View titleView = view.findViewById(R.id.widget_title);
        Intrinsics.checkNotNullExpressionValue(titleView, "view.findViewById(R.id.widget_title)");
        this.symptomsTitle = (TextView) titleView;

        View timeView = view.findViewById(R.id.widget_symptom_time);
        Intrinsics.checkNotNullExpressionValue(timeView, "view.findViewById(R.id.widget_symptom_time)");
        this.widgetBreathTime = (TextView) timeView;

        View recyclerView = view.findViewById(R.id.widget_rv_symptoms);
        Intrinsics.checkNotNullExpressionValue(recyclerView, "view.findViewById(R.id.widget_rv_symptoms)");
        this.symptomsRecycler = (RecyclerView) recyclerView;

        // Bind an adapter for the recent symptoms.
        this.symptomAdapter = new SymptomAdapter();
        RecyclerView symptomsRecycler = this.symptomsRecycler;
        SymptomAdapter symptomAdapter;
        RecyclerView recycler;
        if (symptomsRecycler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("symptomRecentCountRV");
            recycler = null;
        } else {
            recycler = symptomsRecycler;
        }
        symptomAdapter = this.symptomAdapter;
        if (symptomAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("symptomRecent");
            symptomAdapter = null;
        }
        recycler.setAdapter(symptomAdapter);
        symptomsRecycler = this.symptomsRecycler;
        if (symptomsRecycler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("symptomRecentCountRV");
            symptomsRecycler = null;
        }
        // The recent symptoms scroll sideways in one row.
        symptomsRecycler.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));

        // Handle the add button by opening the symptom log flow.
        ImageView widgetAddSymptoms = view.findViewById(R.id.widget_add_symptoms);
        widgetAddSymptoms.setOnClickListener(v ->
                onAddSymptomsClick(this, v));

        // Underline the title to show that it can be tapped.
        TextView symptomsTitle = this.symptomsTitle;
        if (symptomsTitle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("symptomsTitle");
            symptomsTitle = null;
        }
        symptomsTitle.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextView titleObj = this.symptomsTitle;
        if (titleObj == null) {
            Intrinsics.throwUninitializedPropertyAccessException("symptomsTitle");
            titleObj = null;
        }
        titleObj.setOnClickListener(v ->
                onTitleClick(this, v));

        // Push the latest in-memory symptom results into the widget.
        updateUi();
        return view;
    }

    /* 
     * Stores the latest symptom logs and optionally updates the widget UI.
     */
    public final void setSymptomLog(LinkedHashMap<Long, Symptom> symptomLog, boolean updateUi) {
        Intrinsics.checkNotNullParameter(symptomLog, "symptomLog");
        // The map is kept by reference, not copied, so later changes by the caller show up on the
        // next refresh.
        this.symptomLog = symptomLog;
        if (updateUi) {
            // Passing false lets a caller set the data before the view exists; onCreateView calls
            // updateUi itself once the views are wired.
            updateUi();
        }
    }

    // Refreshes the recent symptoms and the "last logged" label from the current log set.
    private final void updateUi() {
        Set<Long> timeStamps = this.symptomLog.keySet();
        Intrinsics.checkNotNullExpressionValue(timeStamps, "symptomLog.keys");
        // The last key in insertion order is taken as the latest log time, so callers must insert
        // entries oldest first; an empty map gives null and the "No logs" branch.
        Long lastTS = CollectionsKt.lastOrNull(timeStamps);
        SymptomAdapter symptomAdapter = this.symptomAdapter;
        TextView textView = null;
        if (symptomAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("symptomRecent");
            symptomAdapter = null;
        }
        Collection<Symptom> values = this.symptomLog.values();
        Intrinsics.checkNotNullExpressionValue(values, "symptomLog.values");
        // The adapter receives the live values view of the map, in the same insertion order as the
        // keys.
        symptomAdapter.setTodaysSymptoms(values);

        if (lastTS != null) {
            long timeStamp = lastTS.longValue();
            TextView timeLabel = this.widgetBreathTime;
            if (timeLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("widgetBreathTime");
            } else {
                textView = timeLabel;
            }
            // The label shows the newest key, for example "at " followed by the formatted time of
            // that timestamp.
            textView.setText("at " + AppUtils.formatTime(timeStamp));
            return;
        }

        TextView timeLabel = this.widgetBreathTime;
        if (timeLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("widgetBreathTime");
        } else {
            textView = timeLabel;
        }
        // Reached only when the map has no entries.
        textView.setText("No logs");
    }

    // Logs the tap and opens the symptom log screen from the add icon.
    private static final void onAddSymptomsClick(SymptomWidgetFragment parent, View v) {
        Intrinsics.checkNotNullParameter(parent, "this$0");
        AnalyticsLogger.logEvent("pressed_log_symptom_card");
        // Type 8 is the same widget type code that openLogScreen receives from the minor widgets,
        // here fixed to the symptom screen.
        AppUtils.openLogScreen(parent.activity, 8, 0);
    }

    // Opens the symptom chart list from the title.
    private static final void onTitleClick(SymptomWidgetFragment parent, View v) {
        Intrinsics.checkNotNullParameter(parent, "this$0");
        MainActivity activity = parent.activity;
        // The activity is required here; a tap after the fragment is detached fails this check
        // instead of navigating.
        Intrinsics.checkNotNull(activity);
        LogListFragment.Companion companion = LogListFragment.companion;
        activity.showFragment(companion.newInstance(0, "Symptom Chart"), "SymptomsListFragment", true);
    }
}
