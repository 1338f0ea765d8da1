/*
 * Asks whether to extend a running challenge. The wording depends on how many extensions
 * ChallengeHelper has recorded. The dialog reports confirm or cancel to an optional listener and
 * then dismisses itself. From two extensions on, it turns into a final notice whose only button
 * reports a cancel.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

import app.challenge.ChallengeHelper;

public class ExtendChallengeDialog extends DialogFragment {

    public interface ExtendChallengeListener {
        void onConfirmed();
        void onCancelled();
    }

    private ExtendChallengeListener listener;

    /**
     * With no listener set, the callback is skipped but the dialog still closes.
     */
    private void onConfirmClicked(View view) {
        if (listener != null) listener.onConfirmed();
        dismiss();
    }

    private void onCancelClicked(View view) {
        if (listener != null) listener.onCancelled();
        dismiss();
    }

    private void onFinishClicked(View view){
        // Like the other handlers this skips the callback when no listener is set.
        if (listener != null) listener.onCancelled();
        dismiss();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_extend_challenge, container, false);
        getActivity();
        Button confirmButton = view.findViewById(R.id.confirm_extend_button);
        TextView extendText = view.findViewById(R.id.extend_text);
        TextView cancelButton = view.findViewById(R.id.cancel_extend);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        ChallengeHelper cHelper = ChallengeHelper.INSTANCE;
        // With 0 extensions, the layout's own texts and both buttons stay. With 1, the prompt and
        // the confirm label change. With 2 or more, cancel is hidden and confirm is rebound to
        // onFinishClicked, so OK reports onCancelled, not onConfirmed.
        if (cHelper.getExtensionCount() >= 2) {
            extendText.setText("No rise detected after five hours. We will now exit the test.");
            confirmButton.setText("OK");
            cancelButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(this::onFinishClicked);
        }
        else if (cHelper.getExtensionCount() >= 1) {
            extendText.setText("You still have not had a rise in fermentation. Continue for a hour?");
            confirmButton.setText("Continue");
        }

        return view;
    }

    /**
     * The listener is not kept in the arguments, so a recreated dialog has none until this is
     * called again.
     */
    public void setListener(ExtendChallengeListener listener){
        this.listener = listener;
    }

}
