/*
 * Lets the user pick a whole-number duration with minus and plus buttons and hands it to a
 * DurationListener on save. newInstance passes the listener through the constructor and the
 * starting value through the arguments. onCreateView copies that value into duration and binds the
 * buttons. The two step methods change duration and keep the label and the minus button in step
 * with it. Save delivers the value and then dismisses, first looking for a listener among sibling
 * fragments if none was set.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.R;

public class DurationPickerDialog extends DialogFragment {

    /**
     * Starting value when no arguments exist; otherwise the arguments overwrite it in
     * onCreateView.
     */
    private int duration = 5;

    /**
     * The public no-argument constructor lets the framework recreate the fragment, in which case
     * the listener starts out null.
     */
    public DurationPickerDialog() {}

    private void onSaveClicked(View view) {
        // Listener comes from the constructor; after the framework recreates the dialog it is
        // looked up among the fragments beside it (the period tracker) instead.
        if (listener == null) {
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment instanceof DurationListener) {
                    listener = (DurationListener) fragment;
                    break;
                }
            }
        }
        if (listener != null) listener.onDurationSaved(duration);
        dismiss();
    }

    public interface DurationListener {
        void onDurationSaved(int newDuration);
    }

    private void decreaseDuration(TextView durationTV, AppCompatButton less, View v) {
        // The floor is 1, and a press at 1 does nothing. From 2, one press gives 1 and disables
        // the minus button.
        if (duration <= 1) return;
        duration--;
        durationTV.setText(Integer.toString(duration));
        if (duration <= 1) {
            less.setEnabled(false);
        }
    }

    private void increaseDuration(TextView durationTV, AppCompatButton less, View v) {
        // There is no upper bound: each press adds 1 and re-enables the minus button.
        duration++;
        durationTV.setText(Integer.toString(duration));
        less.setEnabled(true);
    }

    public static DurationPickerDialog newInstance(DurationListener durationListener, int duration) {
        Bundle data = new Bundle();
        data.putInt("value", duration);
        DurationPickerDialog dialog = new DurationPickerDialog(durationListener);
        dialog.setArguments(data);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getArguments() != null) {
            // Read on every view creation, so a rebuilt view starts again from the passed value
            // rather than the last one picked.
            duration = getArguments().getInt("value");
        }

        View view = inflater.inflate(R.layout.dialog_increment, container, false);

        final AppCompatButton save = view.findViewById(R.id.save_button);
        save.setOnClickListener(this::onSaveClicked);
        TextView durationTV = view.findViewById(R.id.duration);
        durationTV.setText(Integer.toString(duration));
        AppCompatButton less = view.findViewById(R.id.less_button);
        AppCompatButton plus = view.findViewById(R.id.plus_button);
        // Both lambdas capture the same label and minus button, so either step method can update
        // them.
        less.setOnClickListener((v) -> decreaseDuration(durationTV, less, v));
        plus.setOnClickListener((v) -> increaseDuration(durationTV, less, v));


        return view;
    }

    public DurationPickerDialog(DurationListener listener) {
        this.listener = listener;
    }

    /**
     * Set only by the constructor or by the sibling lookup in onSaveClicked.
     */
    private DurationListener listener;

}
