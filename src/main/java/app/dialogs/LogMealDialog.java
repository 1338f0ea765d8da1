/*
 * Shows a one-button dialog whose button notifies an optional listener and then closes the dialog.
 * onCreateView inflates the layout and wires the button to the static onConfirmClick, which
 * receives the dialog explicitly.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

public final class LogMealDialog extends DialogFragment {
    private Button actionButton;
    private DismissListener listener;

    public interface DismissListener {
        void onAction();
    }

    private static final void onConfirmClick(LogMealDialog logMealDialog, View view) {
        DismissListener dismissListener = logMealDialog.listener;
        // When setListener was never called, the dialog still dismisses, just without notifying
        // anyone.
        if (dismissListener != null) {
            dismissListener.onAction();
        }
        logMealDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreate(bundle);
        View inflate = layoutInflater.inflate(R.layout.dialog_log_meal_6wp_example, viewGroup, false);
        Button button = inflate.findViewById(R.id.button);
        this.actionButton = button;
        button.setOnClickListener(view -> onConfirmClick(this, view));
        return inflate;
    }

    /**
     * Only the listener held at the moment the button is clicked is used, so this may be set
     * before or after the dialog is shown.
     */
    public final void setListener(DismissListener dismissListener) {
        this.listener = dismissListener;
    }
}
