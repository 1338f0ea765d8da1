/*
 * Shows the terms and asks the user to agree, reporting the answer through a TermsCallback. The
 * customer type picks the checkbox wording and, for existing customers, turns the accept button
 * into OK and hides decline. Ticking the checkbox enables accept; accepting records agreement in
 * default shared preferences, and cancelling shows a toast and logs an event without calling back.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;

public class TermsConditionsDialog extends DialogFragment {


    public interface TermsCallback {
        void onResult(Boolean b);
    }

    /**
     * The callback lives only in this field and is not put in the arguments, so after recreation
     * it is null and the null checks below skip reporting.
     */
    private TermsCallback callback;
    private CustomerType customerType;

    public static TermsConditionsDialog newInstance(TermsCallback callback, CustomerType customerType){
        TermsConditionsDialog dialog = new TermsConditionsDialog();

        dialog.callback = callback;
        dialog.customerType = customerType;
        Bundle args = new Bundle();
        // The customer type goes into the arguments as well, so onCreateView can recover it after
        // the field is lost on recreation.
        args.putSerializable("customer_type", customerType);
        dialog.setArguments(args);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //Inflate the fragment.
        View rootView = inflater.inflate(R.layout.dialog_terms_conditions, container, false);

        Button acceptButton = rootView.findViewById(R.id.btn_terms_conditions_accept);
        CheckBox checkbox = rootView.findViewById(R.id.terms_conditions_checkbox);
        Button declineButton = rootView.findViewById(R.id.btn_terms_conditions_decline);

        // customerType must be non-null by the switch below; when the field is empty it is read
        // back from the arguments stored by newInstance.
        if (customerType == null && getArguments() != null) {
            customerType = (CustomerType) getArguments().getSerializable("customer_type");
        }

        switch(customerType){
            case NEW_CUSTOMERS:
                checkbox.setText(getResources().getString(R.string.terms_conditions_checkbox_label_new_user));
                break;
            case EXISTING_CUSTOMERS:
                acceptButton.setText(getResources().getString(R.string.button_OK));
                declineButton.setVisibility(View.GONE);
                checkbox.setText(getResources().getString(R.string.terms_conditions_checkbox_label_existing_user));
                break;
        }

        acceptButton.setOnClickListener(v -> onAcceptClicked(v));
        declineButton.setOnClickListener(v -> onDeclineClicked(v));
        // Accept is enabled only while the checkbox is ticked; decline stays enabled either way.
        checkbox.setOnCheckedChangeListener((c, b) -> updateButtonStates(acceptButton, declineButton, c, b));


        return rootView;
    }

    private void onAcceptClicked(View v) {
        if (callback != null) {
            callback.onResult(true);
        }
        // Agreement is stored after the callback runs; declining stores nothing.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("agreed_to_tos", true).apply();
        dismiss();
    }

    private void onDeclineClicked(View v) {
        if (callback != null) {
            callback.onResult(false);
        }

        dismiss();

    }

    private static void updateButtonStates(Button accept, Button decline, CompoundButton button, boolean isChecked){

        if (isChecked){
            accept.setEnabled(true);
            decline.setEnabled(true);
        }
        else {
            accept.setEnabled(false);
            decline.setEnabled(true);

        }

    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        Toast.makeText(getActivity(), R.string.terms_conditions_declined_cancelled, Toast.LENGTH_LONG).show();
        AnalyticsLogger.logEvent("cancelled_tos");
    }

    public enum CustomerType { NEW_CUSTOMERS, EXISTING_CUSTOMERS}
}
