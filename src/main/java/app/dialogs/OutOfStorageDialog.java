/*
 * Shows a title-only dialog saying storage has run out, with a single OK button that notifies a
 * listener supplied through newInstance. The listener is kept only in a field set by the factory.
 * It is neither saved in instance state nor restored, so a dialog re-created by the system has no
 * listener.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

import app.fragments.OnCompleteListener;

import java.lang.ref.WeakReference;

public class OutOfStorageDialog extends DialogFragment {
    // Held weakly so the dialog does not keep the listener alive
    WeakReference<OnCompleteListener> storageListener;

    /**
     * Public so the system can re-create the dialog; use newInstance, which is the only place the
     * listener is set.
     */
    public OutOfStorageDialog() {

    }

    /**
     * Wraps the given listener in a new WeakReference; a null listener is wrapped as is and later
     * reads back as null.
     */
    public static OutOfStorageDialog newInstance(OnCompleteListener listener) {
        OutOfStorageDialog dia = new OutOfStorageDialog();
        dia.storageListener = new WeakReference<>(listener);
        return dia;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View v = inflater.inflate(R.layout.dialog_template, container, false);

        TextView title = v.findViewById(R.id.dialog_title);
        AppCompatButton    ok = v.findViewById(R.id.dialog_button_positive);
        AppCompatButton    cancel = v.findViewById(R.id.dialog_button_negative);
        TextView text = v.findViewById(R.id.dialog_text);
        ImageView desc_image = v.findViewById(R.id.dialog_image);

        // The shared template is reused with the text, negative button and image hidden, so only
        // the title and OK remain.
        title.setText(R.string.dialog_out_of_storage);
        text.setVisibility(View.GONE);

        ok.setText(R.string.ok);
        cancel.setVisibility(View.GONE);

        ok.setOnClickListener(this::onOkClick);

        desc_image.setVisibility(View.GONE);

        return v;
    }

    /**
     * Notifies only when the field was set and its listener has not been collected. A re-created
     * dialog, whose field is null, and a collected listener, which reads as null, both do nothing.
     */
    private void onOkClick(View v) {
        OnCompleteListener listener = storageListener != null ? storageListener.get() : null;
        if (listener != null)
            listener.onComplete();
    }
}
