/*
 * Shows the scanned product's name and barcode from a Prediction passed in the arguments. Add
 * marks the dialog as adding, dismisses it and swaps BarcodeServingsFragment into the scanning
 * container on the back stack; Scan again only dismisses. onDismiss then sets the shared
 * FoodSearchViewModel back to DETECTING unless Add was pressed, so the flag decides whether
 * scanning resumes.
 */
package app.servings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.prirovo.pressdemo.DataTypes.Prediction;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.app.viewmodels.FoodSearchViewModel;

import app.charts.AnalyticsLogger;

/**
 * The food found for a scanned barcode. "Add" goes on to choose the amount (BarcodeServingsFragment
 * in the scanner); closing the dialog otherwise goes back to scanning.
 */
public class PredictionResultDialog extends DialogFragment {

    private static final String ARG_PREDICTION = "arg_barcode_field";
    /**
     * Set by Add before dismiss(), because onDismiss reads it.
     */
    private boolean adding = false;

    public static void show(FragmentManager fm, Prediction prediction) {
        PredictionResultDialog dialog = new PredictionResultDialog();
        Bundle args = new Bundle();
        // Arguments survive the fragment being recreated, unlike a constructor value.
        args.putParcelable(ARG_PREDICTION, prediction);
        dialog.setArguments(args);
        dialog.show(fm, "PredictionResultDialog");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_prediction_result, container, false);
        Prediction prediction = requireArguments().getParcelable(ARG_PREDICTION);

        TextView name = view.findViewById(R.id.prediction_food_name);
        TextView upc = view.findViewById(R.id.prediction_upc);
        name.setText(prediction.food_details.food_name);
        upc.setText(prediction.food_details.upc);

        Button add = view.findViewById(R.id.prediction_add_button);
        Button scanAgain = view.findViewById(R.id.prediction_scan_again_button);
        add.setOnClickListener(v -> {
            AnalyticsLogger.logEvent("pressed_add_scanned_food");
            // Must come before dismiss(); otherwise onDismiss would restart detection while the
            // servings screen opens.
            adding = true;
            dismiss();
            // The activity's manager is used because this dialog is being dismissed;
            // addToBackStack lets Back return to the scanner.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.barcode_scanning_container, BarcodeServingsFragment.newInstance(prediction), "BarcodeServingsFragment")
                    .addToBackStack(null)
                    .commit();
        });
        scanAgain.setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // getActivity is null once the dialog is detached; the view model is taken from the
        // activity so the scanner sees the state change.
        if (!adding && getActivity() != null) {
            FoodSearchViewModel viewModel = ViewModelProviders.of(getActivity()).get(FoodSearchViewModel.class);
            viewModel.setWorkflowState(FoodSearchViewModel.WorkflowState.DETECTING);
        }
        super.onDismiss(dialog);
    }
}
