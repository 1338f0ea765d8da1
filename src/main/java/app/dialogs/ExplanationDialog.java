package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

/**
 * Info-only dialog; both buttons only dismiss it.
 */
public class ExplanationDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // remove default title, set background to transparent so corners are rounded
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The drawable supplies the rounded, transparent backing for the layout's corners.
        getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_transparent_background, null));

        // inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.dialog_h2_ch4_explanation, container, false);

        // get wanted views
        ImageButton close = (ImageButton) view.findViewById(R.id.close_button);
        AppCompatButton done = (AppCompatButton) view.findViewById(R.id.button_done);

        // click listeners
        close.setOnClickListener(v -> onCloseClick(v));
        done.setOnClickListener(v -> onDoneClick(v));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the window's layout is reset when the dialog is shown; this makes
        // it full width with height fitting the content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // For when the close button is clicked
    private void onCloseClick(View v) {
        dismiss();
    }

    // For when the done button is clicked
    private void onDoneClick(View v) { dismiss(); }


}
