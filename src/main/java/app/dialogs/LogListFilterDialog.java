/*
 * Lets the user choose which log item types to show and which symptom chips to exclude, then hands
 * both choices to a LogFilterListener. The constructor's map is stored by reference and edited in
 * place by each checkbox listener. selectedSymptoms starts with all nine symptom names, and
 * checking a chip removes its name. onViewCreated caches the views, copies the map onto the
 * checkboxes before attaching listeners, and wires the chips and the filter button. The filter
 * button passes the map and list to the listener and dismisses. The symptom chip row is shown only
 * while the Symptom box is checked.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.adapters.LogListAdapter.ItemType;

import com.prirovo.pressdemo.R;

import kotlin.collections.CollectionsKt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class LogListFilterDialog extends DialogFragment {

    /**
     * Maps each item type to shown or hidden. Because it is the caller's own map, each checkbox
     * change is visible to the caller even if the filter button is never tapped. A type missing
     * from the map counts as unchecked.
     */
    private Map<ItemType, Boolean> selections;
    /**
     * May stay null; in that case the filter button only dismisses the dialog.
     */
    private LogFilterListener filterListener;

    /**
     * The nine symptom chips are collected here in onViewCreated so one loop can give each the
     * same click handler.
     */
    private CheckedTextView[] filterViews;
    private AppCompatCheckBox breathsCheckbox;
    private AppCompatCheckBox mealsCheckbox;
    private AppCompatCheckBox symptomsCheckbox;
    private AppCompatCheckBox medsCheckbox;
    private AppCompatCheckBox sleepCheckbox;
    private AppCompatCheckBox stressCheckbox;
    private AppCompatCheckBox poopCheckbox;
    private AppCompatCheckBox notesCheckbox;
    private LinearLayout sortSymptoms;
    /**
     * Symptom names still included. A chip's text must match an entry exactly: on check,
     * remove(Object) drops only the first equal entry, and on uncheck the name is appended at the
     * end.
     */
    private List<String> selectedSymptoms;
    private CheckedTextView filterBloating;
    private CheckedTextView filterCramps;
    private CheckedTextView filterHeartburn;
    private CheckedTextView filterDiarrhea;
    private CheckedTextView filterAbdominalPain;
    private CheckedTextView filterConstipation;
    private CheckedTextView filterNausea;
    private CheckedTextView filterFlatulence;
    private CheckedTextView filterFatigue;

    /**
     * The layout id passed to the DialogFragment constructor is what super.onCreateView inflates.
     * arrayListOf gives a mutable list, which toggleFilterChip needs for its add and remove calls.
     */
    public LogListFilterDialog(Map<ItemType, Boolean> selections) {
        super(R.layout.dialog_log_list_filter);
        this.selections = selections;
        this.selectedSymptoms = CollectionsKt.arrayListOf(
                "Bloating",
                "Cramps",
                "Heartburn",
                "Diarrhea",
                "Nausea",
                "Constipation",
                "Flatulence",
                "Fatigue",
                "Abdominal Pain"
        );
    }

    /**
     * Used by the system when it recreates the dialog; it starts from an empty map.
     */
    public LogListFilterDialog() {
        // With an empty map, every checkbox starts unchecked.
        this(new HashMap<ItemType, Boolean>());
    }

    /**
     * checkNotNullParameter throws on null, so the listener can be replaced but not cleared
     * through this setter.
     */
    public final void setFilterListener(LogFilterListener logListFilter) {
        Intrinsics.checkNotNullParameter(logListFilter, "logListFilter");
        filterListener = logListFilter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // getDialog is asserted non-null here. The no-title feature must be requested before the
        // window's content is set, which is why it is done in onCreateView and not in onStart.
        Dialog dialog = this.getDialog();
        Intrinsics.checkNotNull(dialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog = this.getDialog();
        Intrinsics.checkNotNull(dialog);
        dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.rounded_transparent_background, null));
        // Inflates the layout id given to the constructor.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        // The dialog window exists by this point, so the size set below overrides the default
        // dialog size.
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                FragmentActivity activity = this.requireActivity();
                Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
                // The dialog takes 95% of the screen width and wraps its content in height; for a
                // 1080 px wide screen the width is 1026 px.
                window.setLayout((int)((double)this.getScreenWidth(activity) * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Replaces the rounded drawable set in onCreateView with a plain transparent one.
            // Unlike the null-checked block above, this line asserts that the window is non-null.
            window = dialog.getWindow();
            Intrinsics.checkNotNull(window);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Looks up every view once and caches it in a field. The sync, listener binding and chip loop
     * below all read these fields, so the lookups must come first.
     */
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        View child = view.findViewById(R.id.breath_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.breath_checkbox)");
        this.breathsCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.meal_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.meal_checkbox)");
        this.mealsCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.symptoms_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.symptoms_checkbox)");
        this.symptomsCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.meds_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.meds_checkbox)");
        this.medsCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.sleep_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.sleep_checkbox)");
        this.sleepCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.stress_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.stress_checkbox)");
        this.stressCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.poop_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.poop_checkbox)");
        this.poopCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.notes_checkbox);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.notes_checkbox)");
        this.notesCheckbox = (AppCompatCheckBox)child;
        child = view.findViewById(R.id.sort_symptoms);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.sort_symptoms)");
        this.sortSymptoms = (LinearLayout)child;
        child = view.findViewById(R.id.filter_bloating);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_bloating)");
        this.filterBloating = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_cramps);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_cramps)");
        this.filterCramps = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_heartburn);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_heartburn)");
        this.filterHeartburn = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_diarrhea);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_diarrhea)");
        this.filterDiarrhea = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_abdominal_pain);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_abdominal_pain)");
        this.filterAbdominalPain = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_constipation);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_constipation)");
        this.filterConstipation = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_nausea);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_nausea)");
        this.filterNausea = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_flatulence);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_flatulence)");
        this.filterFlatulence = (CheckedTextView)child;
        child = view.findViewById(R.id.filter_fatigue);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.filter_fatigue)");
        this.filterFatigue = (CheckedTextView)child;
        // The array order fixes the order in which chip listeners are attached. It does not affect
        // selectedSymptoms, whose order comes from the constructor and later toggles.
        filterViews = new CheckedTextView[]{
                filterBloating,
                filterCramps,
                filterHeartburn,
                filterDiarrhea,
                filterAbdominalPain,
                filterConstipation,
                filterNausea,
                filterFlatulence,
                filterFatigue
        };

        // Checkboxes are set before their listeners are attached, so this initial sync does not
        // write back into the map.
        syncCheckboxesFromSelections();
        bindCheckboxListeners();

        // The sync ran without listeners, so the chip row's first visibility is set here.
        // onSymptomsChecked keeps it in step afterwards.
        if (symptomsCheckbox.isChecked()) {
            sortSymptoms.setVisibility(View.VISIBLE);
        } else {
            sortSymptoms.setVisibility(View.GONE);
        }

        for (CheckedTextView symptom_ctv : filterViews) {
            // Each lambda captures its own chip from the loop, so a tap toggles the chip that was
            // tapped.
            symptom_ctv.setOnClickListener((event) -> {onFilterChipClicked(this, symptom_ctv, event);});
        }

        AppCompatButton filterButton = view.findViewById(R.id.filter_btn);
        filterButton.setOnClickListener((event) -> {onFilterButtonClicked(this, event);});
    }

    /**
     * A box is checked only when its entry equals true. A missing key or a null value leaves it
     * unchecked.
     */
    private void syncCheckboxesFromSelections() {
        breathsCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Breath), true));
        mealsCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Meal), true));
        symptomsCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Symptom), true));
        medsCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Medication), true));
        sleepCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Sleep), true));
        stressCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Stress), true));
        poopCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Poop), true));
        notesCheckbox.setChecked(Intrinsics.areEqual(selections.get(ItemType.Note), true));
    }

    private void bindCheckboxListeners() {
        breathsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onBreathChecked(this, buttonView, isChecked));
        mealsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onMealChecked(this, buttonView, isChecked));
        symptomsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onSymptomsChecked(this, buttonView, isChecked));
        medsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onMedsChecked(this, buttonView, isChecked));
        sleepCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onSleepChecked(this, buttonView, isChecked));
        stressCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onStressChecked(this, buttonView, isChecked));
        poopCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onPoopChecked(this, buttonView, isChecked));
        notesCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onNotesChecked(this, buttonView, isChecked));
    }

    // A checked chip takes its symptom out of the list, an unchecked one puts it back.
    private void toggleFilterChip(CheckedTextView ctv) {
        // The state is read back after flipping, so the branch follows what the user now sees.
        // Example: tapping an unchecked "Nausea" chip checks it and removes "Nausea" from the
        // list; a second tap re-adds "Nausea" at the end of the list.
        ctv.setChecked(!ctv.isChecked());
        if (ctv.isChecked()) {
            this.selectedSymptoms.remove(ctv.getText().toString());
            ctv.setBackground(this.getResources().getDrawable(R.drawable.white_rounded_background_24));
            ctv.setTextColor(this.getResources().getColor(R.color.primaryColor));
            // Text size and padding match in both branches. setPadding takes pixels, so the inset
            // does not scale with screen density.
            ctv.setTextSize(17.0F);
            ctv.setPadding(40, 40, 40, 40);
        } else {
            this.selectedSymptoms.add(ctv.getText().toString());
            ctv.setBackground(this.getResources().getDrawable(R.drawable.all_white_rounded_background));
            ctv.setTextColor(this.getResources().getColor(R.color.secondaryColor));
            ctv.setTextSize(17.0F);
            ctv.setPadding(40, 40, 40, 40);
        }
    }

    /**
     * Implemented by the caller to receive both results when the filter button is tapped.
     */
    public interface LogFilterListener {
        /**
         * Receives the same map instance that the dialog edits, not a copy.
         */
        void onFiltersApplied(@NonNull Map<ItemType, Boolean> selections);

        /**
         * Receives the dialog's live list of still-included symptom names.
         */
        void onSymptomsSelected(@NonNull List<String> symptoms);
    }

    private static final void onBreathChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        // Each checkbox handler writes its type's new state straight into the shared map.
        dialog.selections.put(ItemType.Breath, isChecked);
    }

    private static final void onMealChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        dialog.selections.put(ItemType.Meal, isChecked);
    }

    /**
     * Also shows or hides the symptom chip row, so the row follows the box.
     */
    private static final void onSymptomsChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        dialog.selections.put(ItemType.Symptom, isChecked);
        if (isChecked) {
            dialog.sortSymptoms.setVisibility(View.VISIBLE);
        } else {
            dialog.sortSymptoms.setVisibility(View.GONE);
        }
    }

    private static final void onMedsChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        dialog.selections.put(ItemType.Medication, isChecked);
    }

    private static final void onSleepChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        dialog.selections.put(ItemType.Sleep, isChecked);
    }

    private static final void onStressChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        dialog.selections.put(ItemType.Stress, isChecked);
    }

    private static final void onPoopChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        dialog.selections.put(ItemType.Poop, isChecked);
    }

    private static final void onNotesChecked(LogListFilterDialog dialog, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        dialog.selections.put(ItemType.Note, isChecked);
    }

    /**
     * Toggles the chip captured when the listener was attached.
     */
    private static final void onFilterChipClicked(LogListFilterDialog dialog, CheckedTextView chip, View theChip) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        Intrinsics.checkNotNullParameter(chip, "$food_ctv");
        dialog.toggleFilterChip(chip);
    }

    /**
     * Sends the map first and then the symptom list, each only if a listener is set. The dialog is
     * dismissed in every case.
     */
    private static final void onFilterButtonClicked(LogListFilterDialog dialog, View theButton) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        LogFilterListener listener = dialog.filterListener;
        if (listener != null) {
            listener.onFiltersApplied(dialog.selections);
        }

        listener = dialog.filterListener;
        if (listener != null) {
            listener.onSymptomsSelected(dialog.selectedSymptoms);
        }

        dialog.dismiss();
    }

    /**
     * Returns the default display width in pixels as reported by Display.getSize. onStart uses it
     * for the 95% dialog width.
     */
    public final int getScreenWidth(@NonNull FragmentActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }
}
