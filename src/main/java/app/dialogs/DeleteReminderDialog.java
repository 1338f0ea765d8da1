/*
 * Shows a confirmation dialog that, when its delete button is pressed, passes a stored index to a
 * registered listener and closes itself; the cancel text only closes it. The index is carried in
 * the fragment arguments: newInstance writes it under "view_index" and onCreate reads it back, so
 * it is restored when the system recreates the fragment. The listener is supplied separately
 * through setListener and is not kept in those arguments.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

public class DeleteReminderDialog extends DialogFragment {
    private int viewIndex;
    private DeleteReminderDialog.DeleteListener listener;

    public interface DeleteListener {
        void onDelete(int viewIndex);
    }

    private void onCancelClick(View view) {
        this.dismiss();
    }

    private void onDeleteClick(View view) {
        // The listener gets the index read in onCreate before the dialog is dismissed; setListener
        // must have been called beforehand, as listener is dereferenced directly here.
        listener.onDelete(viewIndex);
        this.dismiss();
    }

    public static DeleteReminderDialog newInstance(int viewIndex) {
        DeleteReminderDialog dialog = new DeleteReminderDialog();
        Bundle args = new Bundle();
        args.putInt("view_index", viewIndex);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when built by the plain constructor instead of newInstance,
        // viewIndex keeps its default of 0.
        if (getArguments() != null) {
            viewIndex = getArguments().getInt("view_index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // remove default title, set background to transparent so corners are rounded
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.dialog_delete_breath_reminder, container, false);

        // get wanted views
        Button delete = view.findViewById(R.id.btn_delete_breath_reminder);
        TextView cancel = view.findViewById(R.id.tv_cancel_delete);

        // click listener for button with click to delete
        delete.setOnClickListener(v -> onDeleteClick(v));

        // click listener for text with click to cancel
        cancel.setOnClickListener(v -> onCancelClick(v));

        return view;
    }

    public void setListener(DeleteReminderDialog.DeleteListener listener) {
        this.listener = listener;
    }

}
