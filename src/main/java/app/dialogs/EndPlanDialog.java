package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

import app.charts.PlanManager;

public class EndPlanDialog extends DialogFragment {

    /**
     * Window tweaks must come before the content view is attached; requestFeature fails once
     * content exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // remove default title, set background to transparent so corners are rounded
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.dialog_template, container, false);

        // get wanted views
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        // The "positive" button id is used here as the No/dismiss action.
        AppCompatButton dismiss = (AppCompatButton) view.findViewById(R.id.dialog_button_positive);
        // The "negative" button id carries the Yes/confirm action; swapping ids swaps meaning.
        AppCompatButton confirm = (AppCompatButton) view.findViewById(R.id.dialog_button_negative);
        TextView text = view.findViewById(R.id.dialog_text);
        ImageView image = view.findViewById(R.id.dialog_image);

        // change texts
        title.setText(R.string.sixWDP_end_plan_title);
        text.setText(R.string.sixWDP_end_plan_body);
        dismiss.setText(R.string.sixWDP_end_plan_no);
        confirm.setText(R.string.sixWDP_end_plan_yes);

        // hide image
        image.setVisibility(View.GONE);

        // click listener for button with click to dismiss, if relevant
        dismiss.setOnClickListener(v -> onDismissClick(v));

        // click listener for button with click to confirm, if relevant
        confirm.setOnClickListener(v -> onConfirmExit(v));

        return view;
    }

    // For when the dismiss button is clicked
    private void onDismissClick(View v) {
        dismiss();
    }

    // For when the confirm button is clicked
    private void onConfirmExit(View v) {
        // Completes the program before closing, so the plan state changes even if the activity
        // never returns.
        PlanManager.instance.completeProgram(false);
        // getDialog() is not null-checked here, unlike in onCreateView; a shown dialog is assumed.
        getDialog().cancel();
        dismiss();
        // Leaves the current screen after ending the plan, so the user is not left on a screen for
        // a finished plan.
        requireActivity().onBackPressed();
    }

}
