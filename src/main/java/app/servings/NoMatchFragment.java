/*
 * Shows a screen when a scan finds no matching food and offers three exits from the host activity.
 * show() attaches it to the scanning container with a Prediction as argument. The back arrow
 * delegates to the activity's back handling, the meal-log button finishes with RESULT_OK, and the
 * scan-ingredients button finishes with result code 101 so the caller can tell the choices apart.
 * The meal-log button's label depends on an extra in the host activity's launching intent.
 */
package app.servings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirovo.pressdemo.DataTypes.Prediction;
import com.prirovo.pressdemo.R;

public class NoMatchFragment extends Fragment {

    private void onBackClicked(View v) {
        requireActivity().onBackPressed();
    }

    private void backToMealLog(View v) {
        Intent i = new Intent();
        requireActivity().setResult(Activity.RESULT_OK, i);
        requireActivity().finish();
    }

    private void scanIngredients(View v) {
        Intent i = new Intent();
        // Finishes with code 101 and no data intent, which the caller must match to start
        // ingredient scanning.
        requireActivity().setResult(101);
        requireActivity().finish();
    }

    public static void show(FragmentManager manager, Prediction food) {
        Fragment fragment = new NoMatchFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("arg_barcode_field", food);
        fragment.setArguments(arguments);
        FragmentTransaction transaction = manager.beginTransaction();
        // add keeps existing fragments in the container; commit schedules the transaction rather
        // than running it immediately.
        transaction.add(R.id.barcode_scanning_container, fragment, "NoBarcodeResultFragment");
        transaction.commit();
    }

    @Nullable
    @Override
   public View onCreateView(
           LayoutInflater inflater,
           @Nullable ViewGroup container,
           @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.barcode_no_matching_foods, container, false);
        TextView title = v.findViewById(R.id.heading_name);
        ImageView back = v.findViewById(R.id.back_arrow);

        title.setText("FoodScanner");
        back.setOnClickListener(this::onBackClicked);

        Button backMealLogButton = v.findViewById(R.id.barcode_back_to_meal_log);
        backMealLogButton.setOnClickListener(this::backToMealLog);

        Button scanIngredientsButton = v.findViewById(R.id.barcode_scan_ingredients);
        scanIngredientsButton.setOnClickListener(this::scanIngredients);

        // Reads the host activity's launching intent, not this fragment's arguments.
        Intent intent = requireActivity().getIntent();

        if (intent.hasExtra("arg_barcode_starting_activity")) {
            // The hasExtra guard means the 0 default is never used here.
            int startingActivity = intent.getIntExtra("arg_barcode_starting_activity", 0);

            // 2: the scan was started from the food search
            if (2 == startingActivity) {
                backMealLogButton.setText("Back to Food Search");
            }
        }

        return v;
    }
}
