/*
 * Shows a two-button dialog from the shared template layout, with fixed title, text and button
 * strings. The positive button either notifies the listener given to newInstance or, when no
 * listener reference was ever set, opens BreathActivity as a non-practice test. The negative
 * button only dismisses. The listener is held weakly, so the dialog does not keep it alive.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.BreathTest.BreathActivity;
import com.prirovo.pressdemo.R;
import app.fragments.OnCompleteListener;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class ConfirmationDialog extends DialogFragment {
    /**
     * Set only by newInstance. It stays null when the fragment is built by its no-arg constructor,
     * and onContinueClicked then takes the activity-launch path.
     */
    WeakReference<OnCompleteListener> callbackRef;

    private void dismissDialog(View view) {
        dismiss();
    }


    public static ConfirmationDialog newInstance(OnCompleteListener callback) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.callbackRef = new WeakReference<>(callback);
        return dialog;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatButton negative;
        AppCompatButton positive;
        ImageView image;
        View root;
        TextView title;
        TextView text;
        // The no-title feature is requested before any content is inflated. The transparent window
        // background lets the template's own shape show instead of the default dialog frame.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        root = inflater.inflate(R.layout.dialog_template, container, false);
        title = root.findViewById(R.id.dialog_title);
        positive = root.findViewById(R.id.dialog_button_positive);
        negative = root.findViewById(R.id.dialog_button_negative);
        text = root.findViewById(R.id.dialog_text);
        image = root.findViewById(R.id.dialog_image);

        title.setText(R.string.aire2_soft_gap_title);
        text.setVisibility(View.VISIBLE);
        text.setText(R.string.aire2_soft_gap_text);
        positive.setText(R.string.aire2_soft_gap_btn_continue);
        negative.setVisibility(View.VISIBLE);
        negative.setText(R.string.aire2_soft_gap_btn_wait);
        image.setVisibility(View.GONE);

        positive.setOnClickListener(v -> onContinueClicked(v));

        negative.setOnClickListener(v -> dismissDialog(v));

        return root;

    }


    /**
     * The branch depends on whether callbackRef was set, not on whether the listener is still
     * alive. If the reference exists but its listener has been collected, the click does nothing.
     * Neither path dismisses the dialog here.
     */
    private void onContinueClicked(View view) {
        Intent breathActivity;
        breathActivity = null;
        if (callbackRef != null) {
            OnCompleteListener callback = callbackRef.get();
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            breathActivity = new Intent(getContext(), BreathActivity.class);
            breathActivity.putExtra("is_practice", false);
            Context context = getContext();
            // Throws if the fragment is no longer attached, so the intent is only sent with a live
            // context.
            Objects.requireNonNull(context);
            context.startActivity(breathActivity);
        }

    }
}
