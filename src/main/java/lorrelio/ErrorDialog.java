/*
 * Shows a prediction error's message and UPC in a dialog. showError puts the PredictionError into
 * the arguments, and onCreateView reads it back or builds a fallback when it is missing.
 * Dismissing the dialog sets the activity-scoped FoodSearchViewModel's workflow state back to
 * DETECTING.
 */
package lorrelio;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.prirovo.pressdemo.DataTypes.PredictionError;
import com.prirovo.pressdemo.R;

import com.prirovo.pressdemo.app.viewmodels.FoodSearchViewModel;

public class ErrorDialog extends DialogFragment {

    /**
     * showError writes this key and onCreateView reads it.
     */
    private static final String ARG_BARCODE_FIELD = "arg_barcode_field";

    /**
     * Show the dialog.
     *
     * @param fm the {@link FragmentManager}
     */
    public static void showError(final FragmentManager fm, PredictionError scanError) {
        ErrorDialog scannedIngredientsDialogFragment = new ErrorDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BARCODE_FIELD, scanError);
        scannedIngredientsDialogFragment.setArguments(args);
        scannedIngredientsDialogFragment.show(fm, "BarcodeServingSizeFragment");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        PredictionError barcodeField;
        // Without the argument, a fallback error is built so the two text views still get values.
        if (getArguments() != null && getArguments().containsKey(ARG_BARCODE_FIELD)) {
            barcodeField = getArguments().getParcelable(ARG_BARCODE_FIELD);
        } else {
            Log.e("FM", "No barcode field passed in!");
            barcodeField = new PredictionError(new Object[] {"Failed to find barcode", -3}, "");
        }

        View view = inflater.inflate(R.layout.barcode_error_dialog, container);
        TextView message = view.findViewById(R.id.barcode_error_message);
        TextView upc = view.findViewById(R.id.barcode_error_upc);

        // Only the first element of prediction is shown, through its toString.
        message.setText(barcodeField.prediction[0].toString());
        upc.setText(barcodeField.upc);

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Skipped when detached; ViewModelProviders.of(getActivity()) returns the instance scoped
        // to that activity, shared by its fragments.
        if (getActivity() != null) {
            FoodSearchViewModel viewModel = ViewModelProviders.of(getActivity())
                    .get(FoodSearchViewModel.class);
            viewModel.setWorkflowState(FoodSearchViewModel.WorkflowState.DETECTING);
        }
        super.onDismiss(dialog);
    }
}
