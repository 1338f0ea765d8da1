/*
 * Collects a product name, serving amount and unit before ingredient scanning, carrying along a
 * barcode taken from the fragment arguments. onCreate reads the barcode, and onCreateView inflates
 * the form, fills the unit spinner and wires the proceed button to proceedToScanner. The views are
 * local variables captured by the click lambda rather than fields. proceedToScanner requires both
 * text fields to be non-empty and the amount to parse as an int, then starts
 * IngredientsScannerActivity with name, amount, selected unit label and barcode.
 */
package app.servings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.Barcode.IngredientsScannerActivity;
import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Fragment where the user enters the product name and serving size before scanning the ingredients.
 */
public final class NameEntryFragment extends Fragment {
    public static final Companion FACTORY = new Companion(null);

    /**
     * Stays null when the fragment has no arguments, and is then passed on as a null extra.
     */
    private String barcode;

    /**
     * Static helper that receives the views and fragment explicitly; an empty field and an
     * unparsable amount each show their own toast and launch nothing.
     */
    private static final void proceedToScanner(EditText foodName, EditText servingAmount, NameEntryFragment fragment, Spinner unitsSpinner, View v) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(unitsSpinner, "$unitsSpinner");
        // Only length is tested, so "  " passes here and is then rejected by the parse below.
        if (!(foodName.getText().length() == 0) && !(servingAmount.getText().length() == 0)) {
            Intent intent = new Intent(fragment.requireActivity(), IngredientsScannerActivity.class);
            intent.putExtra("foodName", foodName.getText().toString());
            // Non-integer text or values beyond int range are rejected with a message, since only
            // emptiness was checked above.
            int amount;
            try {
                amount = Integer.parseInt(servingAmount.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(fragment.requireContext(), "Please enter a whole number serving size", Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra("servingAmount", amount);
            // Sends the full spinner label with no abbreviation mapping, unlike
            // IngredientCheckFragment.
            intent.putExtra("servingUnit", unitsSpinner.getSelectedItem().toString());
            intent.putExtra("barcode", fragment.barcode);
            fragment.startActivity(intent);
        } else {
            Toast.makeText(fragment.requireContext(), "Please enter a product name and serving size", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle bundle = getArguments();

      if (bundle != null) {
         // The "" default means barcode is non-null whenever arguments exist, even without the
         // key.
         String barcode = bundle.getString("barcode", "");
         Intrinsics.checkNotNullExpressionValue(barcode, "it.getString(BARCODE, \"\")");
         this.barcode = barcode;
      }
   }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
   View v = inflater.inflate(R.layout.fragment_ingredient_scanner_name, container, false);
   ((TextView) v.findViewById(R.id.heading_name)).setText(getString(R.string.product_name));
   EditText foodName = v.findViewById(R.id.product_name_edit_text);
   EditText servingAmount = v.findViewById(R.id.serving_size_edit_text);
   Spinner unitsSpinner = v.findViewById(R.id.ingredient_scanner_units_spinner);
   ArrayAdapter<CharSequence> unitsAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.units, R.layout.item_spinner);
   unitsAdapter.setDropDownViewResource(R.layout.item_spinner);
   unitsSpinner.setAdapter(unitsAdapter);

   ((Button)v.findViewById(R.id.ingredient_scanner_name_proceed_button)).setOnClickListener((view) -> {
        proceedToScanner(foodName, servingAmount, this, unitsSpinner, view);
   });
   return v;
   }

    public static final class Companion {
        /**
         * Rejects a null barcode with an exception before building the fragment.
         */
        public final NameEntryFragment newInstance(String barcode) {
            Intrinsics.checkNotNullParameter(barcode, "barcode");
            NameEntryFragment fragment = new NameEntryFragment();
            Bundle args = new Bundle();
            args.putString("barcode", barcode);
            fragment.setArguments(args);
            return fragment;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
