/*
 * Shows a titled single-choice list of strings and reports the chosen index when Done is tapped.
 * Factory.create packs the options, the current selection and the title into the arguments.
 * onCreateView styles the window and unpacks those values, with fallbacks. onViewCreated builds an
 * OptionListAdapter from the options and selection and wires up Done. A listener must be set
 * through setChangedListener before Done is tapped; without one the click throws instead of
 * closing.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.R;

import app.ui.adapters.OptionListAdapter;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class StyledListDialog extends DialogFragment {

    @NotNull
    public static final StyledListDialog.Factory factory = new StyledListDialog.Factory((DefaultConstructorMarker) null);
    @NotNull
    private List<String> options;
    private String title;
    /**
     * Index of the preselected option; 0 when the arguments lack the key.
     */
    private int selectedFilter;
    private OptionChangedListener changedListener;

    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        FeatureDialogFragment.Companion companion = FeatureDialogFragment.Companion;
        Dialog dialog = this.getDialog();
        Resources resources = this.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // Window styling is handed to the shared helper before the content view is inflated.
        companion.setUpWindow(dialog, resources);
        // Without arguments, title, options and selection all stay unset, and onViewCreated then
        // throws on the options.
        if (this.getArguments() != null) {

            String temp = this.requireArguments().getString("title");
            // A missing title falls back to a fixed placeholder, so the later title check cannot
            // fail once arguments exist.
            if (temp == null) {temp = "Title not found"; }
            this.title = temp;
                List<String> options = this.requireArguments().getStringArrayList("String array");
                if (options == null) {
                    // A missing list falls back to a one-element list, so the adapter always gets
                    // at least one option.
                    options = CollectionsKt.listOf("Hello");
                }

                this.options = options;

            // getInt gives 0 when the key is absent, which preselects the first option.
            this.selectedFilter = this.requireArguments().getInt("currentSelectedFilter");
        }

        return inflater.inflate(R.layout.dialog_styled_list, container, false);
    }

    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        RecyclerView list = (RecyclerView)view.findViewById(R.id.rvDialogList);
        TextView titleView = (TextView)view.findViewById(R.id.dialogTitle);
        View doneButton = view.findViewById(R.id.dialog_done_button);
        final OptionListAdapter adapter = new OptionListAdapter();
        List<String> options = this.options;
        if (options == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogOptions");
            options = null;
        }

        // The adapter gets the preselected index along with the options so it can mark that row
        // from the start.
        adapter.setOptions(options, this.selectedFilter);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(this.getContext()));

        String temp = this.title;
        if (temp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogTitleStr");
        }
        titleView.setText(temp);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                StyledListDialog.onDoneClicked(StyledListDialog.this, adapter, it);
            }
        });
    }

    /**
     * Throws UninitializedPropertyAccessException when no listener was set, so dismiss is never
     * reached and the dialog stays open.
     */
    private static final void onDoneClicked(StyledListDialog dialog, OptionListAdapter adapter, View it) {
        OptionChangedListener current = dialog.changedListener;
        OptionChangedListener changedListener = current;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("changedListener");
            changedListener = null;
        }

        // Reports the adapter's current selection, even when it equals the one passed in.
        changedListener.onOptionChanged(adapter.getSelectedPosition());
        dialog.dismiss();
    }

    public final void setChangedListener(@NotNull OptionChangedListener optionChangedListener) {
        Intrinsics.checkNotNullParameter(optionChangedListener, "optionChangedListener");
        this.changedListener = optionChangedListener;
    }

    public interface OptionChangedListener {
        void onOptionChanged(int position);
    }
    public static final class Factory {
        @NotNull
        public final StyledListDialog create(@NotNull ArrayList<String> optionList, int currentSelectedFilter, @NotNull String title) {
            Intrinsics.checkNotNullParameter(optionList, "optionList");
            Intrinsics.checkNotNullParameter(title, "dialogTitle");
            Bundle args = new Bundle();
            args.putStringArrayList("String array", optionList);
            args.putString("title", title);
            args.putInt("currentSelectedFilter", currentSelectedFilter);
            StyledListDialog dialog = new StyledListDialog();
            dialog.setArguments(args);
            return dialog;
        }

        private Factory() {
        }

        /**
         * Delegates to the private no-argument constructor; the marker is ignored.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
