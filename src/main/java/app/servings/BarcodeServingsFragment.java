/*
 * Shows a scanned food's FODMAP breakdown for a serving the user types, and lets them change the
 * amount and the unit before returning the food id and amount to the hosting activity.
 * onCreateView reads the Prediction from the arguments, wires the views and fills the lists
 * through refreshResults. refreshResults looks the food up in a FoodSearchAdapter, storing it from
 * the prediction first if it is absent, and turns the FodmapCalculator's MealResult into list
 * items and ring arcs. Edits to the amount field or the unit spinner go through
 * recalculateServingsAndRefresh, which rewrites the stored serving, recomputes the shared result
 * field and schedules ring animations with Handler delays. The ring shows either one arc per
 * nutrient or a single total arc, depending on whether the FODMAP frame is visible.
 */
package app.servings;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomView.PointRingView;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.Prediction;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.Dialogs.MealOverviewFragment;
import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.charts.AnalyticsLogger;
import app.charts.FodmapCalculator;
import app.charts.FodmapCalculator.MealResult;

import app.ring.ArcSegment;

import app.database.CompletionListener;
import app.food.DayCounter;
import app.database.FodmapAdapter;
import app.database.FodmapAdapter.FodmapItem;
import app.database.FoodSearchAdapter;

public class BarcodeServingsFragment extends Fragment implements CompletionListener {
    private PointRingView ringView;
    private Activity activity;
    private final ArrayList<ArcSegment> arcItems = new ArrayList<>();
    private FodmapAdapter servingAdapter;
    private ArrayList<FodmapItem> servingItems;
    private String unitLabel="g";
    /**
     * Nutrient ids in display order; id 5 is absent. Slot i of arcValues belongs to
     * nutrientOrder[i], and compatibilityColors is indexed by the id itself, so the colour array
     * needs at least 9 entries.
     */
    private final int [] nutrientOrder = {1,2,3,4,6,7,8};
    /**
     * Rounded weight per nutrient, one slot per entry of nutrientOrder. refreshResults zeroes each
     * slot before it refills it.
     */
    private final int [] arcValues = new int[7];
    /**
     * refreshResults first sets this to the sum of arcValues, then updateAdapter replaces it with
     * the sum of the item percentages. The latter value is the one the ring animations use.
     */
    private int totalPoints=0;
    /**
     * Whole days added to the current time when the day total is computed. newInstance never puts
     * "days_offset", so getInt leaves it at 0 for fragments built that way.
     */
    private int daysOffset;
    private TextView mealRdaText;
    private TextView dayRdaText;
    private FoodSearchAdapter foodsSearchAdapter;
    private FodmapCalculator calculator;
    private EditText servingInput;
    /**
     * Unit id used with AppUtils.gramsPerUnit. The default of 2 matches spinner position 0, which
     * onItemSelected also maps to unit 2.
     */
    private int unitId = 2;
    private RecyclerView fodmapsList;
    private FrameLayout fodmapsFrame;
    private TextView noFodmapsText;
    private ConstraintLayout fodmapHeaders;
    private TextView fodmapLevelText;
    private int [] compatibilityColors;
    private Prediction prediction;
    /**
     * Assigned only in recalculateServingsAndRefresh, and only when the food is found. The eye
     * toggle, recalculateServings and the RDA updates read it afterwards.
     */
    private MealResult result;

    /**
     * Stores the prediction under the key that onCreateView, refreshResults' callers and
     * finishWithResult all read.
     */
    public static BarcodeServingsFragment newInstance(Prediction prediction) {
        Bundle args = new Bundle();
        args.putParcelable("arg_barcode_field", prediction);
        BarcodeServingsFragment fragment = new BarcodeServingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            daysOffset = requireArguments().getInt("days_offset");
        }
        activity = getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.barcode_servings_fragment, container, false);
        AnalyticsLogger.logEvent("viewed_quantity_confirmation_screen");
        final Bundle bundle = getArguments();
        // Reset on every view creation. With only "arg_fm_food_field" present it stays null, yet
        // refreshResults reads prediction.food_details, so a prediction is required.
        prediction = null;
        FMFood fmFood = null;

        if (bundle != null) {
            servingItems = new ArrayList<>();
            if (bundle.containsKey("arg_barcode_field")) {
                prediction= bundle.getParcelable("arg_barcode_field");
            } else if (bundle.containsKey("arg_fm_food_field")) {
                fmFood = bundle.getParcelable("arg_fm_food_field");
            }

            Button proceedButton = v.findViewById(R.id.barcode_proceed_button);

            servingInput = v.findViewById(R.id.barcode_serving_size);

            servingInput.setText("100");

            ringView = v.findViewById(R.id.point_ring_view_foodscanner);

            // On a first creation every arcValues slot is still 0, so this yields 0.
            // refreshResults recomputes the total shortly after.
            totalPoints = Arrays.stream(arcValues).sum();
            mealRdaText = v.findViewById(R.id.this_meal_rda_value);
            fodmapsList = v.findViewById(R.id.rv_fodmap_points);
            dayRdaText = v.findViewById(R.id.day_rda);
            fodmapsFrame = v.findViewById(R.id.frame_layout_fodmaps);
            noFodmapsText = v.findViewById(R.id.tv_no_fodmaps);
            fodmapHeaders = v.findViewById(R.id.fodmap_headers);
            fodmapLevelText = v.findViewById(R.id.tv_fodmap_level);
            ImageView toggleVisibility = v.findViewById(R.id.iv_eye_heading_fodmaps);

            // The saved theme colour picks the colour array. A missing preference counts as the
            // night theme.
            int savedTheme = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight);
            if (savedTheme == R.color.colorPrimaryNight) {
                compatibilityColors = requireContext().getResources().getIntArray(R.array.compatibility_fodmaps);
            } else {
                compatibilityColors = requireContext().getResources().getIntArray(R.array.compatibility_fodmaps_light);
            }

            foodsSearchAdapter = new FoodSearchAdapter(false);
            calculator = new FodmapCalculator();
            servingAdapter = new FodmapAdapter(servingItems, requireContext(),this);
            // After the parent listener toggles the frame, the ring is cleared and any selected
            // item is deselected with -1. updateRingAnimation then draws either the total or the
            // arcs, depending on the frame's new visibility.
            toggleVisibility.setOnClickListener(new MealOverviewFragment.EyeToggleListener(fodmapsFrame) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    ringView.clearArcs();
                    ((FodmapAdapter) Objects.requireNonNull(fodmapsList.getAdapter())).setSelectedFodmapId( -1);
                    fodmapsList.getAdapter().notifyDataSetChanged();
                    updateRingAnimation();
                    recalculateServingsAndRefresh();
                    // Reads the result field, which the call just before sets only when the food
                    // exists in the search adapter.
                    updateAdapter(servingItems, servingInput, result.getGrams());
                    updateListVisibility();
                }
            });

            // Must run after servingItems, compatibilityColors and both adapters exist, because it
            // fills the lists and indexes the colours.
            refreshResults();

            fodmapsList.setAdapter(servingAdapter);

            // Runs 500 ms later, after the 200 ms primary-arc animation that refreshResults
            // schedules, and replaces it with the per-nutrient view.
            new Handler().postDelayed(this::showAdapter, 500);

            TextView foodName = v.findViewById(R.id.barcode_quantity_title);

            if (bundle.containsKey("arg_barcode_field")) {
                foodName.setText(prediction.food_details.food_name);
                // The cast truncates the grams, for example 57.8 becomes 57.
                MealResult mealResult = calculator.fromFood(Objects.requireNonNull(new FoodSearchAdapter(false).getFoodById(prediction.food_details.fid)), foodsSearchAdapter);
                servingInput.setText(String.valueOf((int) mealResult.getGrams()));
                Prediction finalPrediction = prediction;
                // The proceed button is wired only for barcode predictions. In every other case
                // the button does nothing.
                proceedButton.setOnClickListener(view -> onProceedClicked(finalPrediction, bundle, view));
            }

            Spinner spinner = v.findViewById(R.id.spinner_units);

            final List<String> spinnerList;

            // The order of these entries matches the switch in onItemSelected: positions 0 to 4
            // map to unit ids 2, 1, 3, 7 and 8.
            spinnerList = new ArrayList<>(Arrays.asList(
                    getResources().getString(R.string.custom_challenge_unit_2_main),
                    getResources().getString(R.string.custom_challenge_unit_1_main),
                    getResources().getString(R.string.custom_challenge_unit_3_main),
                    getResources().getString(R.string.custom_challenge_unit_7_main),
                    getResources().getString(R.string.custom_challenge_unit_8_main)
            ));

            spinner.setAdapter(new ArrayAdapter<String>(requireContext(), R.layout.item_spinner_compatibility, spinnerList));

            servingInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every keystroke. recalculateServingsAndRefresh ignores text that is
                    // empty or exactly "0".
                    recalculateServingsAndRefresh();
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each position sets the label and the id together, so saveFoodIfMissing and
                    // the gram conversion agree on the unit.
                    switch (position) {
                        case 0:
                            unitLabel = Units.LABEL.get(2);
                            unitId = 2;
                            recalculateServingsAndRefresh();
                            break;
                        case 1:
                            unitLabel = Units.LABEL.get(1);
                            unitId = 1;
                            recalculateServingsAndRefresh();
                            break;
                        case 2:
                            unitLabel = Units.LABEL.get(3);
                            unitId = 3;
                            recalculateServingsAndRefresh();
                            break;
                        case 3:
                            unitLabel = Units.LABEL.get(7);
                            unitId = 7;
                            recalculateServingsAndRefresh();
                            break;
                        case 4:
                            unitLabel = Units.LABEL.get(8);
                            unitId = 8;
                            recalculateServingsAndRefresh();
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            // Vertical scrolling of the list itself is disabled.
            fodmapsList.setLayoutManager(new LinearLayoutManager(activity) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        return v;
    }

    /**
     * Rebuilds servingItems and arcItems from the stored food, then hands them to updateAdapter,
     * which scales them by the typed amount. The RDA texts show the unscaled meal total.
     */
    private void refreshResults() {
        servingItems.clear();
        arcItems.clear();

        Food food = new FoodSearchAdapter(false).getFoodById(prediction.food_details.fid);
        foodsSearchAdapter = new FoodSearchAdapter(false);
        FodmapCalculator fc = calculator = new FodmapCalculator();
        MealResult mealResult;
        if (food != null) {
            mealResult = fc.fromFood(food, foodsSearchAdapter);
        } else { 
            // Inserts the food built from the prediction, then reads it back. requireNonNull
            // throws if the insert did not make the food readable by id.
            saveFoodIfMissing(prediction);
            mealResult = calculator.fromFood(Objects.requireNonNull(
                    new FoodSearchAdapter(false).getFoodById(prediction.food_details.fid)), foodsSearchAdapter);
        }
        // The primary arc is drawn 200 ms later, using the result captured here.
        new Handler().postDelayed(() -> {
            this.setRingFromResult(mealResult);
        }, 200);
        setMealRda((int) mealResult.getFodmapTotal());
        setDayRda((int) mealResult.getFodmapTotal());
        for (int i = 0; i < 7; i++) {
            int nutrientId = nutrientOrder[i];
            arcValues[i] = 0;
            // Weights are rounded first. For example, 2.4 becomes 2 and produces an item worth 2
            // points, while 0.4 becomes 0 and the nutrient is skipped entirely.
            int total = Math.round(calculator.weightByType(mealResult, nutrientId));

            if (total > 0){
                // getNutrientValue recomputes a full MealResult on each call, so one refresh can
                // compute it up to seven more times.
                FodmapItem item = new FodmapItem(nutrientId, getNutrientValue(nutrientId));

                int points = Math.round(total);
                if (points > 0) {
                    arcValues[i] += points;
                }

                if (arcValues[i] > 0) {
                    item.setPoints(arcValues[i]);
                    servingItems.add(item);
                    arcItems.add(new ArcSegment(arcValues[i], compatibilityColors[nutrientId]));
                }
            }
        }
        totalPoints = Arrays.stream(arcValues).sum();

        // Both lists are sorted in descending order, so the largest contributors come first in the
        // list and on the ring.
        Collections.sort(servingItems, (p1, p2) -> compareServingItems(p1, p2));
        Collections.sort(arcItems, (p1, p2) -> compareArcItems(p1, p2));

        updateAdapter(servingItems, servingInput, mealResult.getGrams());
    }

    /**
     * An empty adapter swaps the list and headers for the "no FODMAPs" text. With no adapter
     * attached, nothing changes.
     */
    private void updateListVisibility() {
        if(fodmapsList.getAdapter() != null && fodmapsList.getAdapter().getItemCount() == 0) {
            fodmapsList.setVisibility(View.GONE);
            noFodmapsText.setVisibility(View.VISIBLE);
            fodmapHeaders.setVisibility(View.GONE);
        } else if (fodmapsList.getAdapter() != null){
            fodmapsList.setVisibility(View.VISIBLE);
            noFodmapsText.setVisibility(View.GONE);
            fodmapHeaders.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Thresholds: above 70 is high, above 40 is medium, anything else uses the meal colour. For
     * example, 71 is high, 55 is medium and exactly 40 takes the meal colour.
     */
    private void setMealRda(int mealPoints) {
        int fodmapColor;
        if (mealPoints > 70) {
            fodmapColor = ContextCompat.getColor(requireContext(), R.color.resultHigh);
        }
        else if (mealPoints > 40) {
            fodmapColor = ContextCompat.getColor(requireContext(), R.color.resultMed);
        }
        else {
            fodmapColor = ContextCompat.getColor(requireContext(), R.color.mealPrimary);
        }

        mealRdaText.setText(mealPoints + "%");
        mealRdaText.setTextColor(fodmapColor);
    }

    /**
     * Shifts "now" by daysOffset days (-1 gives 86,400,000 ms earlier). It adds DayCounter's
     * points for that day up to the shifted time to this meal's points. The shown sum gets no
     * colour.
     */
    private void setDayRda(int dayPoints) {
        DayCounter resultCalculator = new DayCounter();
        long mseconds = daysOffset * 1000L * 60 * 60 * 24;
        long baseDay = AppUtils.startOfDay(System.currentTimeMillis() + mseconds);
        long baseTime = System.currentTimeMillis() + mseconds;

        dayPoints += resultCalculator.getDayPoints(baseDay, baseTime);
        dayRdaText.setText(dayPoints + "%");
    }

    /**
     * Reads the prediction back from the arguments, where onProceedClicked stored the converted
     * serving size, and returns it with RESULT_OK. Without the barcode key it neither sets a
     * result nor finishes.
     */
    private void finishWithResult() {
        AnalyticsLogger.logEvent("pressed_add_scanned_food_to_meal");
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("arg_barcode_field")) {
            Prediction prediction = bundle.getParcelable("arg_barcode_field");
            Intent i = new Intent();
            i.putExtra("food_id", prediction.food_details.fid);
            i.putExtra("food_amount", prediction.getServingSize());

            requireActivity().setResult(Activity.RESULT_OK, i);
            requireActivity().finish();
        }
    }

    private void recalculateServingsAndRefresh(){
        // Only the exact strings "" and "0" are skipped. "00" and "0.0" still pass, and then the
        // serving becomes 0.
        if (!servingInput.getText().toString().equals("0") && !servingInput.getText().toString().isEmpty()) {

            Food current = new FoodSearchAdapter(false).getFoodById(prediction.food_details.fid);
            if (current != null) {
                // The "0" prefix lets an input such as ".5" parse as 0.5, and it leaves "12" as
                // 12. The amount is converted to grams and rounded: 2 units at 30 g per unit gives
                // 60. The serving is written before fromFood so that the result reflects it.
                current.serving = Math.round(Float.parseFloat("0" + servingInput.getText().toString()) * AppUtils.gramsPerUnit(unitId, current));
                foodsSearchAdapter.updateServing(current.fid, current.serving);
                result = calculator.fromFood(current, foodsSearchAdapter);
            }

            refreshResults();

            // Redraws the primary arc after 100 ms, then the full ring animation follows at 600
            // ms, after refreshResults' own 200 ms arc.
            new Handler().postDelayed(this::recalculateServings, 100);

            new Handler().postDelayed(this::updateRingAnimation, 600);

            // If the food was not found, result still holds the value from an earlier call.
            setMealRda((int) result.getFodmapTotal());
            setDayRda((int) result.getFodmapTotal());
            if (fodmapsList.getAdapter() != null) {
                fodmapsList.getAdapter().notifyDataSetChanged();
            }
            updateCompatibilityLabel();
            updateListVisibility();
        }
    }

    /**
     * Converts the typed amount to grams, writes it into the prediction and the arguments, makes
     * sure the food is stored, hides the keyboard and then returns the result.
     */
    private void onProceedClicked(Prediction prediction, Bundle bundle, View view) {
        try {
            String servingInputStr = servingInput.getText().toString();
            if ("".equals(servingInputStr) || "0".equals(servingInputStr)) {
                Log.e("FM", "No number entered");
                Toast.makeText(getContext(), "Please enter an amount", Toast.LENGTH_LONG).show();
                return;
            }
            // Integer.parseInt rejects decimals, so "1.5" lands in the NumberFormatException
            // branch, which pops the back stack and returns no result.
            int amount = Integer.parseInt(servingInputStr);
            Food current = foodsSearchAdapter.getFoodById(prediction.food_details.fid);
            // Without a stored food, the raw typed number is used as the size and no unit
            // conversion happens.
            prediction.updateServingSize(current != null ? (int) Math.round(amount * AppUtils.gramsPerUnit(unitId, current)) : amount);
            // Putting the prediction back into the arguments is what lets finishWithResult read
            // the updated size.
            bundle.putParcelable("arg_barcode_field", prediction);
            saveFoodIfMissing(prediction);

            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focus = requireActivity().getCurrentFocus();
            // Throws when nothing has focus. The catch below swallows it, so the keyboard is left
            // alone but the result is still sent.
            Objects.requireNonNull(focus);

            imm.hideSoftInputFromWindow(focus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NumberFormatException e) {
            Log.e("FM", "Invalid number");
            Toast.makeText(getContext(), "Invalid Number", Toast.LENGTH_SHORT).show();
            Objects.requireNonNull(getActivity()).getFragmentManager().popBackStack();
            return;
        } catch (NullPointerException e) {
            // ignored; the result is still returned below
        }

        finishWithResult();
    }

    /**
     * Maps a nutrient id to its amount in a freshly computed MealResult. Id 5 and any id not
     * listed give 0.
     */
    private float getNutrientValue(final int index) {
        Food current = foodsSearchAdapter.getFoodById(prediction.food_details.fid);
        MealResult res = calculator.fromFood(current, foodsSearchAdapter);
        float val;
        switch(index) {
            case 1:
                val = res.getFructose();
                break;
            case 2:
                val = res.getLactose();
                break;
            case 3:
                val = res.getSorbitol();
                break;
            case 4:
                val = res.getInulin();
                break;
            case 6:
                val = res.getMannitol();
                break;
            case 7:
                val = res.getFos();
                break;
            case 8:
                val = res.getGos();
                break;
            default:
                val = 0;
        }

        return val;
    }

    /**
     * Builds a Food from the prediction's name, serving size, current unitLabel and nutrient
     * amounts, and inserts it only when no food with that id is already stored. A duplicate id is
     * therefore never inserted twice.
     */
    private void saveFoodIfMissing(Prediction prediction) {
        long now = System.currentTimeMillis();
        Food food;
        FoodSearchAdapter searchAdapter = new FoodSearchAdapter(false);
        Food current = searchAdapter.getFoodById(prediction.food_details.fid);
        if (current == null) {
            food= new Food(prediction.food_details.fid, now,27,1,
                    prediction.food_details.food_name,
                    "", "", unitLabel, prediction.getServingSize(),1.0f,0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    prediction.getFructose(), prediction.getLactose(), prediction.getSorbitol(), prediction.getMannitol(), prediction.getInulin(), prediction.getFos(), prediction.getGos(), 0);
            List<Food> foods = new ArrayList<>();
            foods.add(food);
            searchAdapter.insertFoods(foods, null);
        }
    }

    private void setRingFromResult(MealResult result) {
        ringView.animatePrimaryArc( (int) result.getFodmapTotal());
    }

    @Override
    public void onComplete() { }

    /**
     * The ratio is the typed amount over the stored grams. For example, typing 150 against 100 g
     * gives 1.5, and an item at 20 percent gets 30 points. The ring arcs and totalPoints use the
     * unscaled percentages. With grams at 0 the ratio is infinite, or NaN when the input is 0, and
     * the int casts then give Integer.MAX_VALUE or 0.
     */
    private void updateAdapter(ArrayList<FodmapItem> servingItems, EditText servingInput, float grams) {
        float ratio = Float.parseFloat("0" + servingInput.getText().toString()) / grams;
        arcItems.clear();

        totalPoints = 0;
        for(int i = 0; i < servingItems.size(); i++){
            servingItems.get(i).setPoints((int) (servingItems.get(i).getPercentage() * ratio));
            servingItems.get(i).setGramsServing((int) (servingItems.get(i).getGramsServing() * ratio));
            arcItems.add(new ArcSegment((int) servingItems.get(i).getPercentage(),compatibilityColors[servingItems.get(i).getFodmapId()]));
            totalPoints += servingItems.get(i).getPercentage();
        }
        animateArcs(arcItems, totalPoints);
        // Detaching and reattaching the same adapter makes the list bind all its rows again with
        // the rescaled values.
        fodmapsList.setAdapter(null);
        if (servingAdapter == null) {
            servingAdapter = new FodmapAdapter(servingItems, requireContext(), this);
        } else {
            servingAdapter.notifyDataSetChanged();
        }
         
        fodmapsList.setAdapter(servingAdapter);

    }

    /**
     * Scheduled from onCreateView. It resets the ring, shows the list with nothing selected, then
     * redraws the arcs or the total.
     */
    private void showAdapter() {
        ringView.clearArcs();
        fodmapsList.setVisibility(View.VISIBLE);
        fodmapsList.setAdapter(servingAdapter);
        ((FodmapAdapter) fodmapsList.getAdapter()).setSelectedFodmapId(-1);
        fodmapsList.getAdapter().notifyDataSetChanged();
        updateListVisibility();
        updateRingAnimation();
    }

    /**
     * Replaces the ring's contents with a single primary arc for the latest result.
     */
    private void recalculateServings() {
        ringView.clearArcs();
        ringView.animatePrimaryArc((int)result.getFodmapTotal());
    }

    /**
     * With the frame hidden, the ring shows one total arc in override colours. With the frame
     * shown, the arcs are redrawn only while no item is selected.
     */
    private void updateRingAnimation() {
        ringView.clearAnimation();
        if(fodmapsFrame.getVisibility() == View.GONE) {
            ringView.setOverrideColors(true);
            animateTotal(totalPoints);
        } else if(fodmapsList.getAdapter() != null) {
            if (((FodmapAdapter)fodmapsList.getAdapter()).getSelectedFodmapId() == -1) {
                animateArcs(arcItems, totalPoints);
            }
        }
    }

    private void animateArcs(ArrayList<ArcSegment> arcs, int totalPoints) {
        ArrayList<ArcSegment> prev = (ArrayList<ArcSegment>) ringView.getArcs().clone();
        ringView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textPrimary));
        int diff = arcs.size() - prev.size();

        for(int i = 0; i < diff; i++) {
            prev.add(new ArcSegment(0, arcs.get(i + ringView.getArcs().size()).getColor()));
        }

        ValueAnimator valueAnimator = ValueAnimator.ofObject(new PointRingView.ArcsEvaluator(), arcs, arcs);
        // The duration is 10 ms per point, clamped to the range 300 to 1500 ms. For example, 45
        // points gives 450 ms, 10 points gives 300 ms and 200 points gives 1500 ms.
        valueAnimator.setDuration(Math.max(300L, Math.min(1500L, totalPoints * 10L)));

        valueAnimator.addUpdateListener(this::onArcsAnimated);

        valueAnimator.start();
    }

    /**
     * Uses the same colour thresholds as setMealRda, and animates from the ring's current total
     * percent to the new points with the same clamped duration.
     */
    private void animateTotal(int points) {
        int fodmapColor;
        if (points > 70) {
            fodmapColor = ContextCompat.getColor(requireContext(), R.color.resultHigh);
        }
        else if (points > 40) {
            fodmapColor = ContextCompat.getColor(requireContext(), R.color.resultMed);
        }
        else {
            fodmapColor = ContextCompat.getColor(requireContext(), R.color.mealPrimary);
        }

        ringView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textPrimary));
        ValueAnimator valueAnimator = ValueAnimator.ofInt(ringView.getTotalPercent(), points);
        valueAnimator.setDuration(Math.max(300L, Math.min(1500L, points * 10L)));

        int finalFodmapColor = fodmapColor;
        valueAnimator.addUpdateListener(animation -> onTotalAnimated(finalFodmapColor, animation));

        valueAnimator.start();
    }

    /**
     * Each animation frame replaces every arc with the evaluator's current list before the ring
     * redraws.
     */
    private void onArcsAnimated(ValueAnimator valueAnimator) {
        ringView.clearArcs();
        for(ArcSegment arc: (ArrayList<ArcSegment>) valueAnimator.getAnimatedValue()) {
            ringView.addArc(arc);
        }
        ringView.invalidate();
    }

    /**
     * Each frame draws a single arc at the animated value, in the colour fixed when the animation
     * started.
     */
    private void onTotalAnimated(int finalFodmapColor, ValueAnimator animation) {
        ringView.clearArcs();
        ringView.addArc((int)animation.getAnimatedValue(), finalFodmapColor);
        ringView.invalidate();
    }

    /**
     * Labels the food by its total percentage at the stored serving. Above 0.8 is high, above
     * 0.53333336 is medium, otherwise low. For example, 0.6 is labelled medium. Nothing changes if
     * the food is missing.
     */
    private void updateCompatibilityLabel() {
        Food current = new FoodSearchAdapter(false).getFoodById(prediction.food_details.fid);
        if (current != null) {
            float totalPercentage = calculator.contentResultFor(current, current.serving).total_percentage;
            if (totalPercentage > 0.8f) fodmapLevelText
                    .setText(getString(R.string.compatibility_food_high_fodmap_no_challenge));
            else if (totalPercentage > 0.53333336f) fodmapLevelText
                    .setText(getString(R.string.compatibility_food_med_fodmap));
            else fodmapLevelText.setText(getString(R.string.compatibility_food_low_fodmap));
        }
    }

    /**
     * The arguments are swapped so that larger percentages sort first.
     */
    private static int compareServingItems(FodmapItem p1, FodmapItem p2) {
        return Float.compare(p2.getPercentage(), p1.getPercentage());
    }

    /**
     * Descending by arc percent, matching the order of the items.
     */
    private static int compareArcItems(ArcSegment p1, ArcSegment p2) {
        return Float.compare(p2.getPercent(), p1.getPercent());
    }
}
