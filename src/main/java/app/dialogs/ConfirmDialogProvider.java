package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

/**
 * The one confirmation shown the first time the symptom log opens from another screen (such as the breath
 * result): it tells the user that the symptoms rated now are saved with the test. One instance is shared, so
 * a second request while it is showing adds nothing.
 */
public class ConfirmDialogProvider extends DialogFragment {
    /**
     * Static, so the same fragment object is reused across every screen that asks for it.
     */
    private static ConfirmDialogProvider instance;

    public static ConfirmDialogProvider getInstance() {
        if (instance == null) {
            instance = new ConfirmDialogProvider();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog, so the window setup is
        // skipped then.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        View root = inflater.inflate(R.layout.dialog_template, container, false);
        TextView title = root.findViewById(R.id.dialog_title);
        TextView text = root.findViewById(R.id.dialog_text);
        AppCompatButton positive = root.findViewById(R.id.dialog_button_positive);
        // The shared template has two buttons and an image; this dialog shows only a title, text
        // and OK.
        root.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
        root.findViewById(R.id.dialog_image).setVisibility(View.GONE);

        title.setText(R.string.symptom_log_confirm_title);
        text.setVisibility(View.VISIBLE);
        text.setText(R.string.symptom_log_confirm_text);
        positive.setText(R.string.ok);
        // OK only closes the dialog; nothing else is saved or reported.
        positive.setOnClickListener(v -> dismiss());
        return root;
    }
}
