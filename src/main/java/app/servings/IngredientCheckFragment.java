/*
 * Reads a product name, serving amount, unit label, ingredients text and barcode from the
 * arguments written by Companion.newInstance, replacing missing strings with defaults, and shows
 * them in editable fields and a unit spinner. Pressing proceed checks that the three text fields
 * are not empty. launchMealLog then parses the serving amount as an int and starts MealLogActivity
 * with the edited values, the selected unit label, the barcode and a true flag. The fragment
 * lifecycle runs onCreate before onCreateView, so the fields already hold the argument values when
 * the views are filled.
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Fragment of the ingredient scanning flow where the scanned ingredients list is checked.
 * Includes the following: product name, serving size, ingredients.
 */
public final class IngredientCheckFragment extends Fragment {

    /**
     * Shared factory object; callers build configured fragments through FACTORY.newInstance.
     */
    public static final Companion FACTORY = new Companion(null);
    /**
     * newInstance writes the same literal strings, so these keys and those literals must stay
     * equal or onCreate falls back to its defaults.
     */
    private static final String FOOD_NAME = "foodName";
    private static final String SERVING_AMOUNT = "servingAmount";
    private static final String SERVING_UNIT = "servingUnit";
    private static final String INGREDIENTS = "ingredients";
    private static final String BARCODE = "barcode";
    /**
     * Stays 0 when the argument key is absent, because Bundle.getInt returns 0 for a missing key.
     */
    private int servingAmount;
    private Button proceedButton;
    private EditText foodNameEditText;
    private EditText servingAmountEditText;
    private Spinner unitsSpinner;
    private EditText ingredientsEditText;
    /**
     * Holds the full spinner label from the arguments until launchMealLog overwrites it with an
     * abbreviation.
     */
    private String servingUnit;
    private String ingredients;
    private String barcode;
    private String foodName;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments at all, every field keeps its Java default (null strings, 0 amount).
        Bundle bundle = getArguments();
        if (bundle != null) {
          this.foodName = bundle.getString(FOOD_NAME);
          if (foodName == null) {
            foodName = "Product Name";
          }
          this.servingAmount = bundle.getInt(SERVING_AMOUNT);
          this.servingUnit = bundle.getString(SERVING_UNIT);
          if (servingUnit == null) {
            // This default label is later looked up among the spinner entries to preselect a unit.
            servingUnit = "Grams (g)";
          }
          this.ingredients = bundle.getString(INGREDIENTS);
          if (ingredients == null) {
            ingredients = "";
          }
          this.barcode = bundle.getString(BARCODE);
          if (barcode == null) {
            barcode = "";
          }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       Intrinsics.checkNotNullParameter(inflater, "inflater");
       View v = inflater.inflate(R.layout.fragment_ingredient_scanner_check_ingredients, container, false);

       foodNameEditText = v.findViewById(R.id.product_name_edit_text);
       servingAmountEditText = v.findViewById(R.id.serving_size_edit_text);
       ingredientsEditText = v.findViewById(R.id.ingredients_edit_text);
        // Fill in the values passed in the arguments.
       foodNameEditText.setText(foodName);
       // String.valueOf turns 250 into "250"; passing the int directly would make setText treat it
       // as a resource id.
       servingAmountEditText.setText(String.valueOf(servingAmount));
       ingredientsEditText.setText(ingredients);

       proceedButton = v.findViewById(R.id.ingredients_scanner_proceed_button);
       unitsSpinner = v.findViewById(R.id.ingredient_scanner_units_spinner);
       ArrayAdapter<CharSequence> unitsAdapter =
      ArrayAdapter.createFromResource(requireContext(), R.array.units, R.layout.item_spinner);
       unitsAdapter.setDropDownViewResource(R.layout.item_spinner);
       unitsSpinner.setAdapter(unitsAdapter);

       // getPosition returns -1 when the label does not exactly match an entry, e.g. "grams"
       // against "Grams (g)".
       int defaultIndex = unitsAdapter.getPosition(servingUnit);
       unitsSpinner.setSelection(defaultIndex);

       proceedButton.setOnClickListener(view -> validateAndProceed(this, view));
       return v;
    }

    /**
     * Checks only that each field has at least one character, so whitespace passes here; whether
     * the amount is a valid number is left to launchMealLog.
     */
    private static void validateAndProceed(
    IngredientCheckFragment fragment, View view) {
       Intrinsics.checkNotNullParameter(fragment, "this$0");
       if (!(fragment.foodNameEditText.length() > 0)
       || !(fragment.servingAmountEditText.length() > 0)
       || !(fragment.ingredientsEditText.length() > 0)) {
         Toast.makeText(fragment.requireContext(), "Please enter a product name, serving size, and product ingredients", Toast.LENGTH_SHORT).show();
       } else {
         fragment.launchMealLog();
       }
    }

    /**
     * If the amount fails to parse, the method returns before startActivity, so nothing is
     * launched and the extras already added are discarded.
     */
    private void launchMealLog() {

       Intent intent = new Intent(requireContext(), MealLogActivity.class);
       intent.putExtra("ingredientsList", ingredientsEditText.getText().toString());
       intent.putExtra("foodName", foodNameEditText.getText().toString());
       // Integer.parseInt throws NumberFormatException on text such as "1.5" or a value beyond int
       // range, since only emptiness was checked; such text is rejected with a toast.
       int parsedServingAmount;
       try {
           parsedServingAmount = Integer.parseInt(servingAmountEditText.getText().toString());
       } catch (NumberFormatException e) {
           Toast.makeText(requireContext(), "Please enter a whole number for the serving size", Toast.LENGTH_SHORT).show();
           return;
       }
       intent.putExtra("servingAmount", parsedServingAmount);

       // Maps the label to an abbreviation, e.g. "Ounces (oz)" gives "oz"; any label not listed
       // gives "g". The result is kept only in the servingUnit field.
       String selectedUnit = unitsSpinner.getSelectedItem().toString();
       String unitAbbreviation;
       switch (selectedUnit) {
           case "Grams (g)":
               unitAbbreviation = "g";
               break;
           case "Ounces (oz)":
               unitAbbreviation = "oz";
               break;
           case "Millilitres (ml)":
               unitAbbreviation = "ml";
               break;
           case "Fluid Ounces (fl. oz)":
               unitAbbreviation = "fl. oz";
               break;
           default:
               unitAbbreviation = "g"; // Default to grams if the unit is unknown
       }
       servingUnit = unitAbbreviation;

       // The full label, such as "Ounces (oz)", is what MealLogActivity receives, not the
       // abbreviation.
       intent.putExtra("servingUnit", unitsSpinner.getSelectedItem().toString());
       intent.putExtra("barcode", barcode);
       intent.putExtra("is_from_scanned_ingredients", true);
       startActivity(intent);
    }

    /**
     * newInstance stores its five values under the keys onCreate reads; servingAmount is a
     * primitive, so only the four strings get null checks.
     */
    public static final class Companion {
       /**
        * Creates a new instance of IngredientCheckFragment with the specified parameters.
        *
        * @param foodName Food name.
        * @param servingAmount Serving size.
        * @param servingUnit Serving size unit.
        * @param ingredients Ingredients list.
        * @param barcode Barcode.
        * @return A new instance of IngredientCheckFragment.
        */
       public final IngredientCheckFragment newInstance(String foodName, int servingAmount,
    String servingUnit, String ingredients, String barcode) {
         // Each check throws as soon as a string argument is null, so a bad call fails here rather
         // than when the fragment is created.
         Intrinsics.checkNotNullParameter(foodName, "foodName");
         Intrinsics.checkNotNullParameter(servingUnit, "servingUnit");
         Intrinsics.checkNotNullParameter(ingredients, "ingredients");
         Intrinsics.checkNotNullParameter(barcode, "barcode");
         IngredientCheckFragment fragment =  new IngredientCheckFragment
         ();
         Bundle args = new Bundle();
         args.putString("foodName", foodName);
         args.putInt("servingAmount", servingAmount);
         args.putString("servingUnit", servingUnit);
         args.putString("ingredients", ingredients);
         args.putString("barcode", barcode);
         fragment.setArguments(args);
         return fragment;
       }

       private Companion() {
       }

       /**
        * Public entry point that delegates to the private constructor; FACTORY is built through it
        * with a null marker.
        */
       public Companion(DefaultConstructorMarker marker) {
          this();
       }
    }

}
