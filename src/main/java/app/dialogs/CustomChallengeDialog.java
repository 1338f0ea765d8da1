/*
 * Collects a custom food or drink challenge made of a name, with autocomplete suggestions from
 * food rows, a numeric quantity and a unit chosen in a radio group. The radio group listener
 * records the chosen unit in the unitTag and unitSelected fields. The Next button checks, in
 * order, that the quantity is numeric, the name is non-empty and a unit is set. It shows a toast
 * and stops at the first failure. On success it builds a Challenge stamped with the user id and
 * the current time and shows a PrepChecklistFragment for it.
 */
package app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.database.FoodSearchAdapter;

import app.fragments.PrepChecklistFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.charts.AnalyticsLogger;

public class CustomChallengeDialog extends DialogFragment {
    /**
     * Becomes true at the first unit choice and is never reset by this class, so a later clear of
     * the group does not undo it.
     */
    boolean unitSelected = false;
    /**
     * Tag of the last checked unit button, taken as a string. It is what the Challenge receives as
     * its unit.
     */
    private String unitTag;


    public CustomChallengeDialog() {}

    /**
     * Reads the checked id from the first group argument rather than from checkedId. An id of -1
     * means the group was cleared, and the previous unit is then kept. Every button in the group
     * needs a tag, or toString throws on null.
     */
    private void onUnitChecked(RadioGroup radio, View view, RadioGroup customChallengeChooseUnitsRadioGroup, final int checkedId) {
        int radioButtonID = radio.getCheckedRadioButtonId();
        if (radioButtonID != -1) {
            RadioButton radioButton = view.findViewById(radioButtonID);
            unitTag = radioButton.getTag().toString();
            unitSelected = true;
        }
    }

    private void submitCustomChallenge(AutoCompleteTextView custom_challenge_food_drink_edittext, TextView custom_challenge_quantity_edittext, MainActivity main, View v) {
        String labelText = custom_challenge_food_drink_edittext.getText().toString();
        String quantityTextHere = custom_challenge_quantity_edittext.getText().toString();
        Log.d("FM", "♦ Chosen label = " + labelText + ", quantity = " + quantityTextHere + ", units = " + unitSelected);

        // The quantity is validated first. For example, "2.5" parses to 2.5f, while a non-numeric
        // entry shows the invalid-quantity toast even when the name and unit are also missing.
        if (AppUtils.isNumeric(quantityTextHere)) {
            float quantity = Float.parseFloat(quantityTextHere);
            // Only an exactly empty name is rejected; a name of spaces passes.
            if (labelText.equals("")) {
                Toast.makeText(main, R.string.toast_custom_challenge_title_missing, Toast.LENGTH_LONG).show();
                return;
            }

            if (!unitSelected) {
                Toast.makeText(main, R.string.toast_custom_challenge_unit_missing, Toast.LENGTH_LONG).show();
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("label", labelText);
            params.put("type", "custom");
            AnalyticsLogger.logEvent("selected_custom_challenge_food");

            // The Challenge gets the user id, the current time in milliseconds, the constant -6,
            // the typed name, the parsed quantity and unitTag. This dialog is not dismissed here.
            main.showFragment(PrepChecklistFragment.newInstance(new Challenge(AppSettings.getUserId(), System.currentTimeMillis(),
                    -6, labelText, quantity, unitTag)), "PrepChecklistFragment", true);
        } else {
            Toast.makeText(main, R.string.toast_custom_challenge_invalid_quantity, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View view = inflater.inflate(R.layout.dialog_custom_challenge, container, false);

        // The cast requires a MainActivity host. The captured reference serves as the adapter
        // context, the toast context and the navigation target.
        MainActivity main = (MainActivity) getActivity();

        AutoCompleteTextView custom_challenge_food_drink_edittext = view.findViewById(R.id.custom_challenge_food_drink_edittext);
        TextView custom_challenge_quantity_edittext = view.findViewById(R.id.custom_challenge_quantity_edittext);
        RadioGroup custom_challenge_choose_units_radio_group = view.findViewById(R.id.custom_challenge_choose_units_radio_group);
        Button custom_challenge_next_button = view.findViewById(R.id.custom_challenge_next_button);

        // ArrayAdapter shows each Food through its toString and filters suggestions on that text.
        // The name sent on submit is the raw field text, whether or not a suggestion was picked.
        List<Food> foodNames = new FoodSearchAdapter(false).getDisplayedFoodRows();

        ArrayAdapter<Food> adapter = new ArrayAdapter<>(main, android.R.layout.simple_dropdown_item_1line, foodNames);
        custom_challenge_food_drink_edittext.setAdapter(adapter);

        // The lambda passes the captured group and the checkedId supplied by the callback.
        custom_challenge_choose_units_radio_group.setOnCheckedChangeListener((radio, checkedId) -> onUnitChecked(custom_challenge_choose_units_radio_group, view, radio, checkedId));
        custom_challenge_next_button.setOnClickListener(v -> submitCustomChallenge(custom_challenge_food_drink_edittext, custom_challenge_quantity_edittext, main, v));

        return view;
    }

}
