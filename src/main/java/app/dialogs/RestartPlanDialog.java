package app.dialogs;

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

import com.prirovo.pressdemo.QuestionnaireActivity;
import com.prirovo.pressdemo.R;

import app.charts.PlanManager;

/**
 * Offers to restart the plan: ends the current program and reopens the questionnaire.
 */
public class RestartPlanDialog extends DialogFragment {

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
        // The "positive" id serves as the No/cancel action here.
        AppCompatButton dismiss = (AppCompatButton) view.findViewById(R.id.dialog_button_positive);
        // The "negative" id serves as the Yes/restart action.
        AppCompatButton confirm = (AppCompatButton) view.findViewById(R.id.dialog_button_negative);
        TextView text = view.findViewById(R.id.dialog_text);
        ImageView image = view.findViewById(R.id.dialog_image);

        // change texts
        title.setText(R.string.sixWDP_restart_plan_title);
        text.setText(R.string.sixWDP_restart_plan_body);
        dismiss.setText(R.string.sixWDP_restart_plan_no);
        confirm.setText(R.string.sixWDP_restart_plan_yes);

        // hide image
        image.setVisibility(View.GONE);

        // click listener for button with click to dismiss, if relevant
        dismiss.setOnClickListener(v -> onCancelClick(v));

        // click listener for button with click to confirm, if relevant
        confirm.setOnClickListener(v -> onConfirmRestart(v));

        return view;
    }

    // For when the cancel button is clicked
    private void onCancelClick(View v) {
        dismiss();
    }

    // For when the confirm button is clicked
    private void onConfirmRestart(View v) {
        // The current program is completed first, so the questionnaire starts from no active plan.
        PlanManager.instance.completeProgram(false);
        // Cancels the dialog but does not call dismiss, unlike EndPlanDialog.
        getDialog().cancel();
        // Uses the application context for the intent's component; startActivity still launches
        // from this fragment.
        Intent intent = new Intent(this.requireActivity().getApplicationContext(), QuestionnaireActivity.class);
        intent.putExtra("just logged in", true);
        // The questionnaire reads these extras to pick its starting state and page; 15 is a page
        // index whose meaning lies in QuestionnaireActivity.
        intent.putExtra("current page", 15);
        startActivity(intent);
    }

}
