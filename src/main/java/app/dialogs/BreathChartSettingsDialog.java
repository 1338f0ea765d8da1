/*
 * Lets the user choose between a combined and a separate breath chart and stores the choice in
 * user preference 26, where "t" means separate and anything else means combined. onCreateView
 * inflates the layout, preselects the stored option and wires the two rows and two radio buttons
 * to static handlers. Each handler checks one option, unchecks the other and moves the highlight
 * background to the chosen row. Apply writes the preference, dismisses the dialog and, through the
 * held activity, shows a new HomeFragment; the link opens FScoreExplanationDialog on top. The
 * activity comes from the one-argument constructor or, failing that, from onAttach.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.fragments.HomeFragment;

public final class BreathChartSettingsDialog extends DialogFragment {
    /**
     * Held from the constructor; when the system recreates the dialog through the no-argument
     * constructor it is taken from the host activity in onAttach.
     */
    private MainActivity activity;

    public BreathChartSettingsDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The field is filled only when the constructor left it null, so an activity passed in
        // explicitly is kept. A host that is not a MainActivity leaves it null, and applySelection
        // then skips its navigation.
        if (activity == null && context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the title bar and clears the window background so only the layout's own drawing
        // shows. requestFeature has to run before the dialog's content is set, which is why it is
        // done here, before the view is returned.
        if (getDialog() != null && getDialog().getWindow() != null) {
            //noinspection ConstantConditions
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            //noinspection ConstantConditions
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View view = inflater.inflate(R.layout.dialog_breath_chart_settings, container, false);

        // "t".equals is null-safe: an unset preference gives false, so combinedSelected is true.
        // For example, a stored "f" or a missing value both select combined.
        boolean combinedSelected = !"t".equals(AppSettings.getUserPref(26));

        LinearLayout ll_separate = view.findViewById(R.id.ll_separate);
        LinearLayout ll_combined = view.findViewById(R.id.ll_combined);

        RadioButton rb_combined = view.findViewById(R.id.rb_combined);
        RadioButton rb_separate = view.findViewById(R.id.rb_separate);
        TextView chart_settings_selection_description = view.findViewById(R.id.chart_settings_selection_description);
        TextView chart_settings_selection_link = view.findViewById(R.id.chart_settings_selection_link);

        AppCompatButton cancel_button = view.findViewById(R.id.cancel_button);
        AppCompatButton apply_button = view.findViewById(R.id.apply_button);

        // Only the separate case changes the views here; the combined case leaves the radio
        // buttons and backgrounds as the layout declares them.
        if (!combinedSelected) {
            rb_separate.setChecked(true);
            rb_combined.setChecked(false);
            ll_combined.setBackground(null);
            ll_separate.setBackground(requireActivity().getDrawable(R.drawable.rounded_selected_background));
        }

        // Tapping a row and tapping its radio button run handlers with identical effects, so both
        // reach the same checked state and the same highlight.
        ll_separate.setOnClickListener(v -> selectSeparateLayout(rb_combined, rb_separate, ll_combined, ll_separate, this, v));
        ll_combined.setOnClickListener(v -> selectCombinedLayout(rb_separate, rb_combined, ll_separate, ll_combined, this, v));
        rb_separate.setOnClickListener(v -> selectSeparateRadio(rb_combined, rb_separate, ll_combined, ll_separate, this, v));
        rb_combined.setOnClickListener(v -> selectCombinedRadio(rb_separate, rb_combined, ll_separate, ll_combined, this, v));

        cancel_button.setOnClickListener(v -> onCancelClick(this, v));
        apply_button.setOnClickListener(v -> applySelection(rb_separate, rb_combined, this, v));

        chart_settings_selection_link.setOnClickListener(v -> showExplanationDialog(this, v));

        return view;
    }

    /**
     * Used when the caller has the activity at hand. After the system recreates the dialog, the
     * no-argument constructor runs instead and onAttach supplies the activity.
     */
    public BreathChartSettingsDialog(
            MainActivity activity
    ){
        this.activity = activity;
    }

    /**
     * Unchecks combined if it is checked, checks separate, then clears the combined row's
     * background and gives the separate row the highlight drawable. The selection stays in the
     * views until applySelection persists it.
     */
    private static final void selectSeparateLayout(RadioButton rb_combined, RadioButton rb_separate, LinearLayout ll_combined, LinearLayout ll_separate, BreathChartSettingsDialog dialog, View it) {
        if (rb_combined.isChecked()){
            rb_combined.setChecked(false);
        }
        rb_separate.setChecked(true);
        ll_combined.setBackground(null);
        ll_separate.setBackground(dialog.requireActivity().getDrawable(R.drawable.rounded_selected_background));
    }

    /**
     * Mirror of selectSeparateLayout: checks combined and moves the highlight drawable to the
     * combined row.
     */
    private static final void selectCombinedLayout(RadioButton rb_separate, RadioButton rb_combined, LinearLayout ll_separate, LinearLayout ll_combined, BreathChartSettingsDialog dialog, View it) {
        if (rb_separate.isChecked()){
            rb_separate.setChecked(false);
        }
        rb_combined.setChecked(true);
        ll_separate.setBackground(null);
        ll_combined.setBackground(dialog.requireActivity().getDrawable(R.drawable.rounded_selected_background));
    }

    /**
     * Same effect as selectSeparateLayout, reached from the radio button instead of the row.
     */
    private static final void selectSeparateRadio(RadioButton rb_combined, RadioButton rb_separate, LinearLayout ll_combined, LinearLayout ll_separate, BreathChartSettingsDialog dialog, View it) {
        if (rb_combined.isChecked()){
            rb_combined.setChecked(false);
        }
        rb_separate.setChecked(true);
        ll_combined.setBackground(null);
        ll_separate.setBackground(dialog.requireActivity().getDrawable(R.drawable.rounded_selected_background));
    }

    /**
     * Same effect as selectCombinedLayout, reached from the radio button instead of the row.
     */
    private static final void selectCombinedRadio(RadioButton rb_separate, RadioButton rb_combined, LinearLayout ll_separate, LinearLayout ll_combined, BreathChartSettingsDialog dialog, View it) {
        if (rb_separate.isChecked()){
            rb_separate.setChecked(false);
        }
        rb_combined.setChecked(true);
        ll_separate.setBackground(null);
        ll_combined.setBackground(dialog.requireActivity().getDrawable(R.drawable.rounded_selected_background));
    }

    /**
     * Closes without writing preference 26, so the stored layout choice is unchanged.
     */
    private static final void onCancelClick(BreathChartSettingsDialog dialog, View it) {
        dialog.dismiss();
    }

    /**
     * Writes "t" for separate or "f" for combined. If neither button is checked, the preference
     * keeps its previous value.
     */
    private static final void applySelection(RadioButton rb_separate, RadioButton rb_combined, BreathChartSettingsDialog dialog, View it) {
        if (rb_separate.isChecked()){
            AppSettings.setUserPref(26, "t");
        }
        if (rb_combined.isChecked()){
            AppSettings.setUserPref(26, "f");
        }
        // The dialog is dismissed before navigation. With a null activity, only the dismissal
        // happens.
        dialog.dismiss();
        MainActivity activity = dialog.activity;
        if (activity != null)
            activity.currentFragment = new HomeFragment();
        if (activity != null) {
            // A freshly created HomeFragment replaces the current one under the tag
            // "HomeFragment", so home is rebuilt after the setting changes.
            activity.showFragment(activity.currentFragment, "HomeFragment", true);
        }
    }

    /**
     * The explanation dialog is shown through the held activity field, not through
     * requireActivity.
     */
    private static final void showExplanationDialog(BreathChartSettingsDialog dialog, View it) {
        DialogFragment dialogFragment = new FScoreExplanationDialog();
        AppUtils.showDialog(dialog.activity, dialogFragment);
    }
}
