/*
 * Shows one food or one combo (a saved mix of foods and sub-combos) in a dialog: its FODMAP points
 * on an animated ring, its basic nutrition bars and the user's "fine for me" or "problem food"
 * mark. onCreate parses the JSON arguments into food, combo and result. onCreateView wires every
 * view and then runs recalculateAmount, rebuildArcs and updateCompatibilityText. From then on,
 * each edit of the amount or unit runs that same chain again. rebuildArcs fills two point sets per
 * FODMAP type: general (weightByType) and challenge (penalizedByType). The personalise switch
 * picks which set the list and ring show. When the stored walkthrough step is 4, a chain of
 * positionStep methods moves a highlight frame down the dialog, one step per tap.
 */
package app.dialogs;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.CustomView.BarView;
import com.prirovo.pressdemo.CustomView.PointRingView;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.ProblemFood;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.charts.AnalyticsLogger;
import app.charts.ComboMealContents;
import app.charts.FodmapCalculator;
import app.charts.FodmapResultDisplay;

import app.database.ChallengeResultStore;
import app.database.CompletionListener;
import app.database.FodmapAdapter;
import app.database.FoodSearchAdapter;
import app.database.IngredientAdapter;

import com.google.gson.Gson;

import app.ring.ArcSegment;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog showing the FODMAP points, basic nutrition and personal reaction of a single food
 * or combo, including the food-detail steps of the walkthrough.
 */
public class FoodDetailDialog extends DialogFragment implements CompletionListener {

    /**
     * Static, so it is shared by every instance and keeps the value from the last combo opened.
     * The combo branch of onCreateView sets it to comboGrams / serving_size_nu. unitScale reads it
     * for units 1 and 9, so one natural unit counts as that many grams. It starts at 1.
     */
    public static float servingScale = 1;
    /**
     * Measured in setupWalkthrough and used by the positionStep methods to size the prompt footer.
     * It stays 0 when no walkthrough runs.
     */
    private int dialogHeight;
    private final int dialogMode;
    /**
     * -1 means no mark, 0 means fine for me and 1 means problem food. applyProblemColors colours
     * the two boxes from this value, and the two click handlers toggle it.
     */
    private int problemState = -1;

    private Food food;
    /**
     * Unit code chosen in the spinner. Positions 0 to 4 map to 1, 2, 3, 7 and 8. The code is
     * passed to AppUtils.gramsPerUnit for foods and to unitScale for combos, and it starts at 1 to
     * match position 0.
     */
    private int unit = 1;
    /**
     * Total grams of every meal content in the combo. It is the divisor that rescales each
     * ingredient amount in rebuildArcs. It starts at 1 and is only reset in the combo branch.
     */
    private float comboGrams = 1;
    /**
     * For a combo this comes from the result_json argument and is rescaled by scaleToServing on
     * each amount change. For a food it is rebuilt from scratch by calculator.fromFood.
     */
    private FodmapCalculator.MealResult result;
    /**
     * Created in onCreateView. It handles every lookup and write here: foods, combos, combo
     * contents and problem-food records.
     */
    private FoodSearchAdapter repository;
    /**
     * Optional and set only by the ...WithListener factories. After the user changes the
     * fine/problem mark, it is told to remove the row for this food or combo.
     */
    private FoodSearchAdapter listener;
    private Combo combo;
    /**
     * Sums of generalAmounts and challengeAmounts, refreshed at the end of each rebuildArcs. They
     * drive the ring total, the text thresholds and the dot colour.
     */
    private int fodmapTotal = 0;
    private int challengeTotal = 0;

    private final FodmapCalculator calculator = new FodmapCalculator();

    private ArrayList<String> unitLabels;
    /**
     * Loaded by loadRdaLimits before either branch of onCreateView needs it. It is passed on to
     * IngredientAdapter and FodmapResultDisplay.
     */
    LinkedHashMap<Integer, Float> rdaLimits;
    private TextView rdaLabel;
    /**
     * Ring arcs for the two point sets, one arc per FODMAP type with points above zero.
     * rebuildArcs sorts them by descending percent.
     */
    private final ArrayList<ArcSegment> generalArcs = new ArrayList<>();
    private final ArrayList<ArcSegment> challengeArcs = new ArrayList<>();

    /**
     * Both point arrays run parallel to fodmapIds: slot x holds the rounded points of type
     * fodmapIds[x]. Id 5 is absent, so ids 6, 7 and 8 sit in slots 4, 5 and 6; for example, id 7
     * is in slot 5. animateRing relies on this layout when it maps a selected id back to a slot.
     */
    private final int[] generalAmounts = {0,0,0,0,0,0,0};
    private final int[] challengeAmounts = {0,0,0,0,0,0,0};
    private final int[] fodmapIds = {1,2,3,4,6,7,8};
    /**
     * Indexed directly by FODMAP id (fodmapColors[fodmapType]), not by slot. The colour array must
     * therefore reach index 8. It is picked from the theme preference in onCreateView and again in
     * animateArcsForItem.
     */
    private int[] fodmapColors;
    /**
     * Backing lists of generalAdapter and challengeAdapter. rebuildArcs clears and refills them on
     * every recalculation.
     */
    private ArrayList<FodmapAdapter.FodmapItem> generalItems;
    private ArrayList<FodmapAdapter.FodmapItem> challengeItems;

    private FodmapAdapter generalAdapter;
    private FodmapAdapter challengeAdapter;

    private boolean showTotal = true;
    private boolean showArcs = true;

    private View rootView;

    private IngredientAdapter comboIngredientAdapter;

    private AppCompatActivity activity;
    private PointRingView ringView;
    private EditText amountInput;
    private TextView fodmapLevelText;
    private ImageView fodmapDot;
    private ImageView mealPointInfo;
    private SwitchCompat personaliseSwitch;
    private RecyclerView fodmapList;

    private FrameLayout fodmapFrame;

    private ImageView eyeFodmapsIcon;
    private TextView noFodmapsText;
    private ConstraintLayout fodmapHeaders;

    private ConstraintLayout personalisePanel;

    private TextView rdaHeading;
    private LinearLayout fineForMeBox;
    private LinearLayout problemFoodBox;

    private ImageView eyeNutritionIcon;

    /**
     * Empty by default, so the bar binding loop does nothing when neither a food nor a complete
     * combo was passed in.
     */
    private FodmapRow[] fodmapRows = {};
    private NutrientRow[] nutrientRows = {};

    /**
     * The no-argument constructor leaves all content to the arguments Bundle set by the static
     * factories.
     */
    public FoodDetailDialog() {
        dialogMode = 0;
    }

    /**
     * Orders items by points, highest first, because the arguments to Float.compare are swapped.
     * Items with 12 and 30 points end up as 30 then 12.
     */
    private static int compareComboItems(FodmapAdapter.FodmapItem o1, FodmapAdapter.FodmapItem o2) {
        float amount1 = o1.getPoints();
        float amount2 = o2.getPoints();
        return Float.compare(amount2, amount1);
    }

    /**
     * Same descending order by points, used for the challenge item list.
     */
    private static int compareChallengeItems(FodmapAdapter.FodmapItem o1, FodmapAdapter.FodmapItem o2) {
        float amount1 = o1.getPoints();
        float amount2 = o2.getPoints();
        return Float.compare(amount2, amount1);
    }

    /**
     * Orders arcs by percent, highest first, so the largest FODMAP share comes first on the ring.
     */
    private static int compareGeneralArcs(ArcSegment arc1, ArcSegment arc2) {
        float amount1 = arc1.getPercent();
        float amount2 = arc2.getPercent();
        return Float.compare(amount2, amount1);
    }

    /**
     * Same descending order by percent, used for the challenge arcs.
     */
    private static int compareChallengeArcs(ArcSegment arc1, ArcSegment arc2) {
        float amount1 = arc1.getPercent();
        float amount2 = arc2.getPercent();
        return Float.compare(amount2, amount1);
    }

    /**
     * Click handler for an eye icon: each click flips hidden, swaps the icon between crossed and
     * open, and shows or removes the target view. The clicked view must be an ImageView because it
     * is cast. The state starts at shown, so the first click hides. The FODMAP eye subclasses it
     * and calls super first, so the frame's new visibility is already in place when the ring
     * animates.
     */
    private static class EyeToggleListener implements View.OnClickListener {
        public boolean hidden = false;
        private final View target;

        public EyeToggleListener(View toggleView) {
            target = toggleView;
        }

        @Override
        public void onClick(View view) {
            hidden = !hidden;
            if (hidden) {
                ImageView eyeIcon = (ImageView) view;
                eyeIcon.setImageResource(R.drawable.eye_crossed);
                target.setVisibility(View.GONE);
            }
            else {
                ImageView eyeIcon = (ImageView) view;
                eyeIcon.setImageResource(R.drawable.eye_open);
                target.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a FODMAP id to the matching amount in the current result: 1 fructose, 2 lactose, 3
     * sorbitol, 4 inulin, 6 mannitol, 7 FOS, 8 GOS. Id 5 and any unknown id give 0. It reads the
     * field result, so it must run after result is set.
     */
    private float nutrientValue(int type) {
        return switch (type) {
            case 1 -> result.getFructose();
            case 2 -> result.getLactose();
            case 3 -> result.getSorbitol();
            case 4 -> result.getInulin();
            case 6 -> result.getMannitol();
            case 7 -> result.getFos();
            case 8 -> result.getGos();
            default -> 0f;
        };
    }

    /**
     * Gives the same id-to-amount mapping as nutrientValue, read from the field result. The
     * food-only branch of rebuildArcs uses it.
     */
    private float nutrientValueFor(int typeId, Food food) {
        return switch (typeId) {
            case 1 -> result.getFructose();
            case 2 -> result.getLactose();
            case 3 -> result.getSorbitol();
            case 4 -> result.getInulin();
            case 6 -> result.getMannitol();
            case 7 -> result.getFos();
            case 8 -> result.getGos();
            default -> 0f;
        };
    }

    /**
     * Builds the four nutrition rows from an already scaled combo result and also stores them in
     * nutrientRows. The fixed maxima 50, 260, 70 and 2000 are the divisors for each bar's fill.
     * For example, 25 g protein fills half the protein bar.
     */
    private NutrientRow[] buildComboRows(FodmapCalculator.MealResult result) {
        nutrientRows = new NutrientRow[]{
                // label,             value,             target bar, target text, max value,  unit
                new NutrientRow("max protein", result.getProtein(), R.id.food_detail_protein_bar,   R.id.tv_food_detail_protein_amount, 50, " g"),
                new NutrientRow("max carbs",   result.getCarbs(),   R.id.food_detail_carbs_bar,     R.id.tv_food_detail_carbs_amount,   260, " g"),
                new NutrientRow("max fat",     result.getFat(),     R.id.food_detail_fat_bar,       R.id.tv_food_detail_fat_amount,     70, " g"),
                new NutrientRow("max energy",  result.getEnergy(),  R.id.food_detail_energy_bar,    R.id.tv_food_detail_energy_amount,  2000, " kcal")
        };
        return nutrientRows;
    }

    /**
     * Builds the four rows from a food's per-100 g values, scaled to food.serving grams by
     * scaleNutrient. For example, 20 g carbs per 100 g at a serving of 150 gives 30 g. It stores
     * the rows in nutrientRows as well as returning them.
     */
    private NutrientRow[] buildFoodRows(Food food) {
        nutrientRows = new NutrientRow[]{
                // label,             value,             target bar, target text, max value,  unit
                new NutrientRow("max protein", scaleNutrient(food.protein, food.serving),   R.id.food_detail_protein_bar,   R.id.tv_food_detail_protein_amount, 50, " g"),
                new NutrientRow("max carbs",   scaleNutrient(food.carbs,   food.serving),   R.id.food_detail_carbs_bar,     R.id.tv_food_detail_carbs_amount,   260, " g"),
                new NutrientRow("max fat",     scaleNutrient(food.fat,     food.serving),   R.id.food_detail_fat_bar,       R.id.tv_food_detail_fat_amount,     70, " g"),
                new NutrientRow("max energy",  scaleNutrient(food.energy,  food.serving),   R.id.food_detail_energy_bar,    R.id.tv_food_detail_energy_amount,  2000, " kcal")
        };
        return nutrientRows;
    }

    /**
     * fodmapIndex holds a FODMAP id (1 to 8, without 5), not a slot in fodmapIds. The amount is in
     * the same unit as the scaled food or combo result.
     */
    private class FodmapRow {
        public FodmapRow(int fodmapIndex, float amount, int dotsId, int numberId) {
            this.fodmapIndex = fodmapIndex;
            this.amount = amount;
            this.dotsId = dotsId;
            this.numberId = numberId;
        }

        public int fodmapIndex;
        public float amount;
        public int dotsId, numberId;
    }

    /**
     * One basic-nutrition line. The bar is filled to value / maxValue, and the text shows value,
     * unit and that ratio as a percentage.
     */
    private class NutrientRow {
        public NutrientRow(String label, float value, int barId, int textId, float max, String unit) {
            this.label = label;
            this.value = value;
            this.barId = barId;
            this.textId = textId;
            this.maxValue = max;
            this.unit = unit;
        }

        public String label;
        public float value;
        public int barId, textId;
        public float maxValue;
        public String unit;
    }

    /**
     * Stores the food as JSON under "food_json"; onCreate parses it back. Because only this key is
     * set, combo and result parse to null and onCreateView takes the food branch.
     */
    public static FoodDetailDialog newFoodInstance(String food) {
        FoodDetailDialog fragment = new FoodDetailDialog();

        Bundle arguments = new Bundle();
        arguments.putString("food_json", food);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The combo branch in onCreateView needs both strings to parse to non-null objects. With no
     * food key present, that branch is the one chosen.
     */
    public static FoodDetailDialog newComboInstance(String combo, String result) {
        FoodDetailDialog fragment = new FoodDetailDialog();

        Bundle arguments = new Bundle();
        arguments.putString("combo_json", combo);
        arguments.putString("result_json", result);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The listener is put in a field, not in the arguments Bundle, after the normal factory has
     * built the fragment.
     */
    public static FoodDetailDialog newFoodInstanceWithListener(FoodSearchAdapter repository, String food) {
        FoodDetailDialog fragment = newFoodInstance(food);
        fragment.listener = repository;

        return fragment;
    }

    /**
     * Combo counterpart of newFoodInstanceWithListener, with the same field-only listener.
     */
    public static FoodDetailDialog newComboInstanceWithListener(FoodSearchAdapter repository, String combo, String result) {
        FoodDetailDialog fragment = newComboInstance(combo, result);
        fragment.listener = repository;

        return fragment;
    }

    /**
     * Parses all three argument keys. Gson returns null for a null JSON string, so any key the
     * factory did not set leaves its field null, and those nulls select the branch in
     * onCreateView. activity is cached here for adapters, dialogs and screen measurements later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() !=  null) {
            // Load Food
            String foodJson = getArguments().getString("food_json");
            food = new Gson().fromJson(foodJson, Food.class);

            // load Combo
            String comboJson = getArguments().getString("combo_json");
            combo = new Gson().fromJson(comboJson, Combo.class);

            // load result
            String resultJson = getArguments().getString("result_json");
            result = new Gson().fromJson(resultJson, FodmapCalculator.MealResult.class);
        }

        activity = (AppCompatActivity) getActivity();
    }

    /**
     * Wraps the dialog so that Back first closes the personalise info panel when it is open, and
     * only closes the dialog when the panel is already gone.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (personalisePanel.getVisibility() == View.VISIBLE) setPersonalisePanelVisible(false);
                else super.onBackPressed();
            }
        };
        return dialog;
    }

    /**
     * Runs all set-up in one pass. It finds views, fills the branch for food or combo, attaches
     * listeners, loads the problem-food mark and picks the theme colours. It then computes points,
     * arcs and text, and finally tints the level dot. recalculateAmount runs before the first
     * rebuildArcs, so generalItems and challengeItems must already exist; they are created a few
     * steps earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title window feature has to be requested before the dialog's content is set up.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_food_detail, container, false);

        ImageView closeButton = (ImageView) rootView.findViewById(R.id.iv_close);
        TextView foodDetailLabel = (TextView) rootView.findViewById(R.id.tv_food_detail_label);
        TextView foodDetailSubLabel = (TextView) rootView.findViewById(R.id.tv_food_detail_sub_label);
        ringView = (PointRingView) rootView.findViewById(R.id.point_ring_view);
        rdaLabel = (TextView) rootView.findViewById(R.id.tv_of_rda);
        rdaHeading = rootView.findViewById(R.id.RDA_heading);
        // The baseline app variant shows no RDA heading or label next to the ring.
        if (AppSettings.isBaselineVariant()) {
            rdaLabel.setVisibility(View.GONE);
            rdaHeading.setVisibility(View.GONE);
        }
        amountInput = (EditText) rootView.findViewById(R.id.et_amount);
        Spinner outputSpinner = rootView.findViewById(R.id.spinner_units);
        ImageView personaliseInfo = rootView.findViewById(R.id.iv_personalise_to_me_info);
        personaliseSwitch = rootView.findViewById(R.id.switch_personalise);

        // text describing how high in FODMAPs this is
        fodmapLevelText = (TextView) rootView.findViewById(R.id.tv_fodmap_level);

        // container of the fodmap list and the ring, toggled by the eye icon
        fodmapFrame = rootView.findViewById(R.id.frame_layout_fodmaps);
        // button to hide or reveal the fodmap container
        eyeFodmapsIcon = rootView.findViewById(R.id.iv_eye_heading_fodmaps);

        fodmapList = (RecyclerView) rootView.findViewById(R.id.rv_fodmap_points);

        noFodmapsText = rootView.findViewById(R.id.tv_no_fodmaps);

        // red/yellow/green dot
        fodmapDot = rootView.findViewById(R.id.iv_fodmap_dot);

        // opens the point ring info dialog
        mealPointInfo = rootView.findViewById(R.id.meal_point_info);

        fodmapHeaders = (ConstraintLayout) rootView.findViewById(R.id.fodmap_headers);

        // container for ingredients list. Hidden unless the food is a combo
        Group ingredientsGroup = rootView.findViewById(R.id.group_ingredients);
        // button to hide the ingredients list
        ImageView eyeIngredientsIcon = rootView.findViewById(R.id.iv_eye_heading_ingredients);
        // the ingredients list itself
        RecyclerView ingredientsList = (RecyclerView) rootView.findViewById(R.id.rv_ingredients);

        // container for energy, protein, etc. Hidden for scanned items.
        Group nutritionGroup = rootView.findViewById(R.id.group_basic_nutrition);
        // button to toggle this container.
        eyeNutritionIcon = rootView.findViewById(R.id.iv_eye_heading_basic_nutrition);
        // this layout contains all the individual components for protein, fats, etc.
        ConstraintLayout nutritionLayout = rootView.findViewById(R.id.cl_basic_nutrition);
        // green fine-for-me toggle box
        fineForMeBox = rootView.findViewById(R.id.hitbox_fine_for_me);
        // red problem-food toggle box
        problemFoodBox = rootView.findViewById(R.id.hitbox_problem_food);
        // only shown for scanned items
        View scannerItemDivider = rootView.findViewById(R.id.divider_scanner_item);
        TextView scannerItemLabel = rootView.findViewById(R.id.tv_scanner_item);
        AppCompatButton onBoardingScreenBtn = rootView.findViewById(R.id.btn_food_detail_ok);
        personalisePanel = rootView.findViewById(R.id.cl_personalise_dialog);
        Button personalisePanelBtn = rootView.findViewById(R.id.btn_personalise_dialog_ok);

        // load the RDA limits
        loadRdaLimits();

        // basic nutrition bars all use a single colour
        List<Integer> fodmapColorsID = Collections.singletonList(R.color.colorPrimaryDay);

        // Each bar gets the one-colour scale. The four blocks only differ in the view id they look
        // up.
        BarView proteinBar = (BarView) rootView.findViewById(R.id.food_detail_protein_bar);
        proteinBar.setColorScale(fodmapColorsID);
        rootView.findViewById(R.id.food_detail_protein_bar).setBackgroundColor(R.color.iconGrey);

        BarView carbsBar = (BarView) rootView.findViewById(R.id.food_detail_carbs_bar);
        carbsBar.setColorScale(fodmapColorsID);
        rootView.findViewById(R.id.food_detail_carbs_bar).setBackgroundColor(R.color.iconGrey);

        BarView fatBar = (BarView) rootView.findViewById(R.id.food_detail_fat_bar);
        fatBar.setColorScale(fodmapColorsID);
        rootView.findViewById(R.id.food_detail_fat_bar).setBackgroundColor(R.color.iconGrey);

        BarView energyBar = (BarView) rootView.findViewById(R.id.food_detail_energy_bar);
        energyBar.setColorScale(fodmapColorsID);
        rootView.findViewById(R.id.food_detail_energy_bar).setBackgroundColor(R.color.iconGrey);

        // button to hide the FODMAPS
        eyeFodmapsIcon.setOnClickListener(new EyeToggleListener(fodmapFrame){
            @Override
            public void onClick(View v) {
                // The parent toggle runs first, so animateRing sees the new frame visibility. When
                // the frame is hidden, the ring shows a solid total. Clearing the selection to -1
                // and the arcs makes the ring rebuild from empty.
                super.onClick(v);

                ringView.clearArcs();
                FodmapAdapter adapter = (FodmapAdapter) fodmapList.getAdapter();
                adapter.setSelectedFodmapId(-1);
                fodmapList.getAdapter().notifyDataSetChanged();
                animateRing();
                updateEmptyState();
            }
        });

        // button to hide ingredients
        eyeIngredientsIcon.setOnClickListener(new EyeToggleListener(ingredientsList));

        // button to hide the basic nutrition values.
        eyeNutritionIcon.setOnClickListener(new EyeToggleListener(nutritionLayout));

        // Created here rather than in onCreate, before the first fromFood or ComboMealContents
        // call that needs it.
        repository = new FoodSearchAdapter(false);

        // Opens the help dialog for the point ring. Which dialog it opens depends on the app
        // variant.
        mealPointInfo.setOnClickListener(v -> onPointRingInfoClicked(v));

        // A food takes priority over a combo when both arguments parse. The combo branch also
        // needs result, because it only rescales a result and never builds one from nothing.
        if (food != null) {
            // Display label and serving size if Food object is provided
            foodDetailLabel.setText(food.label);

            // Assumes a food always has a non-null sub_label. The combo branch below checks for
            // null, but this one does not.
            if (food.sub_label.isEmpty()) foodDetailSubLabel.setVisibility(View.GONE);
            else foodDetailSubLabel.setText(food.sub_label);

            // if it's a scanned item, hide the nutrition group.
            if (food.fid < 0) {
                // A negative fid marks a scanned item. It has no basic nutrition, so that section
                // is hidden and the scanner label shown instead.
                nutritionGroup.setVisibility(View.GONE);

                scannerItemDivider.setVisibility(View.VISIBLE);
                scannerItemLabel.setVisibility(View.VISIBLE);
            }

            // calculate fodmaps based on the selected foods and display them
            result = calculator.fromFood(food, repository);

            // set up units
            unitLabels = new ArrayList<>();
            // The five labels line up with the spinner positions that the item listener maps to
            // unit codes 1, 2, 3, 7 and 8.
            unitLabels.addAll(Arrays.asList(
                    getResources().getString(R.string.custom_challenge_unit_1_main),
                    getResources().getString(R.string.custom_challenge_unit_2_main),
                    getResources().getString(R.string.custom_challenge_unit_3_main),
                    getResources().getString(R.string.custom_challenge_unit_7_main),
                    getResources().getString(R.string.custom_challenge_unit_8_main)
            ));

            if (food.nu_label != null) {
                // The first label is replaced with the food's natural unit and its gram weight.
                // For example, nu_label "slice" with serving_si 30.4 gives "Slice (30g)".
                unitLabels.set(0, StringUtils.capitalize(food.nu_label) + " (" + Math.round(food.serving_si) + "g)");
            }

            ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(requireContext(), R.layout.item_spinner_compatibility, unitLabels);
            outputSpinner.setAdapter(unitAdapter);
            // If the stored serving equals one natural unit, the amount is shown as a count of
            // that unit and the spinner stays at position 0. Otherwise it is shown in grams at
            // position 1. The TextWatcher is attached later, so this setText does not recalculate
            // yet.
            if (food.serving == food.serving_si) {
                amountInput.setText(String.valueOf(Math.round(food.serving_natural)));
            } else {
                amountInput.setText(Integer.toString(food.serving));
                outputSpinner.setSelection(1);
            }

            // FODMAP rows for a food use its per-100 g values scaled to the current serving.
            // bindFodmapBars does not draw them.
            fodmapRows = new FodmapRow[]{
                    //      index, value,              dots id, number id
                    new FodmapRow(1, scaleNutrient(food.excess_fructose, food.serving), R.id.food_detail_fructose_dots, R.id.food_detail_fructose_number),
                    new FodmapRow(2, scaleNutrient(food.lactose, food.serving), R.id.food_detail_lactose_dots,  R.id.food_detail_lactose_number),
                    new FodmapRow(3, scaleNutrient(food.sorbitol, food.serving), R.id.food_detail_sorbitol_dots,  R.id.food_detail_sorbitol_number),
                    new FodmapRow(4, scaleNutrient(food.inulin, food.serving), R.id.food_detail_inulin_dots,    R.id.food_detail_inulin_number),
                    new FodmapRow(6, scaleNutrient(food.mannitol, food.serving), R.id.food_detail_Mannitol_dots,  R.id.food_detail_mannitol_number),
                    new FodmapRow(8, scaleNutrient(food.gos, food.serving), R.id.food_detail_GOS_dots,  R.id.food_detail_GOS_number),
                    new FodmapRow(7, scaleNutrient(food.fos, food.serving), R.id.food_detail_FOS_dots,  R.id.food_detail_FOS_number),
            };

            nutrientRows = buildFoodRows(food);

            // A food has no ingredients to list. The basic nutrition section is collapsed by a
            // simulated eye click 100 ms later, so the icon and the section stay in step.
            ingredientsGroup.setVisibility(View.GONE);

            // collapse the basic nutrition section shortly after showing
            new Handler().postDelayed(() -> eyeNutritionIcon.callOnClick(), 100);

        } else if (combo != null && result != null) {
            // Combo branch. Unlike the food branch, the sub label may be null here and is checked
            // for it.
            foodDetailLabel.setText(combo.label);

            if (combo.sub_label == null || combo.sub_label.isEmpty()) foodDetailSubLabel.setVisibility(View.GONE);
            else foodDetailSubLabel.setText(combo.sub_label);

            // comboGrams is the sum of every meal content's amount. servingScale turns one natural
            // serving into grams. For example, contents of 200 g and 100 g with serving_size_nu 2
            // give comboGrams 300 and servingScale 150.
            comboGrams = (float) new ComboMealContents(combo, repository).getAllMeals().stream().mapToDouble(
                    content -> content.amount
            ).sum();
            servingScale = comboGrams / combo.serving_size_nu;

            unitLabels = new ArrayList<>();
            // Combos offer only the first two units, so the spinner can only produce unit codes 1
            // and 2.
            unitLabels.addAll(Arrays.asList(
                    getResources().getString(R.string.custom_challenge_unit_1_main),
                    getResources().getString(R.string.custom_challenge_unit_2_main)
            ));

            ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(requireContext(), R.layout.item_spinner_compatibility, unitLabels);
            outputSpinner.setAdapter(unitAdapter);

            // With a natural unit label, position 0 shows it with the total grams, and the amount
            // starts at serving_size_nu rounded. Without one, the amount field stays empty until
            // the user types, and recalculateAmount skips its work.
            if (combo.nu_label != null) {
                unitLabels.set(0, StringUtils.capitalize(combo.nu_label) + " (" + Math.round(comboGrams) + "g)");
                // Copies the current unit code (1 at this point) into the combo and gives the
                // result the natural unit label.
                combo.unit = unit;
                result.setUnitLabel(combo.nu_label);

                amountInput.setText(String.valueOf(Math.round(combo.serving_size_nu)));
            }

            // The ingredient list appears only when the adapter has at least one item.
            comboIngredientAdapter = new IngredientAdapter(combo, repository, rdaLimits, activity);
            int visibility = comboIngredientAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE;
            ingredientsGroup.setVisibility(visibility);

            ingredientsList.setAdapter(comboIngredientAdapter);
            // Vertical scrolling is turned off, so the list scrolls with the outer ScrollView
            // instead of on its own.
            ingredientsList.setLayoutManager(new LinearLayoutManager(activity) {
                @Override
                public boolean canScrollVertically() { return false; }
            });

            // Combo FODMAP rows take the already combined amounts from the passed result.
            fodmapRows = new FodmapRow[]{
                    //      index, value,             dots id, number id
                    new FodmapRow(1, result.getFructose(), R.id.food_detail_fructose_dots, R.id.food_detail_fructose_number),
                    new FodmapRow(2, result.getLactose(), R.id.food_detail_lactose_dots,  R.id.food_detail_lactose_number),
                    new FodmapRow(3, result.getSorbitol(), R.id.food_detail_sorbitol_dots,  R.id.food_detail_sorbitol_number),
                    new FodmapRow(4, result.getInulin(), R.id.food_detail_inulin_dots,    R.id.food_detail_inulin_number),
                    new FodmapRow(6, result.getMannitol(), R.id.food_detail_Mannitol_dots,  R.id.food_detail_mannitol_number),
                    new FodmapRow(8, result.getGos(), R.id.food_detail_GOS_dots,  R.id.food_detail_GOS_number),
                    new FodmapRow(7, result.getFos(), R.id.food_detail_FOS_dots,  R.id.food_detail_FOS_number),
            };

            nutrientRows = buildComboRows(result);
        }

        // The first drawing of the basic nutrition bars. Later redraws go through
        // bindNutrientBars.
        bindFodmapBars(fodmapRows, nutrientRows, rootView);

        onBoardingScreenBtn.setOnClickListener(this::onOkClicked);
        fineForMeBox.setOnClickListener(this::onFineForMeClicked);
        problemFoodBox.setOnClickListener(this::onProblemFoodClicked);

        // Every edit recalculates. recalculateAmount ignores empty or zero text, so clearing the
        // field leaves the last figures on screen.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                recalculateAmount();
            }
        });

        // Selecting an item sets unit and recalculates. A position above 4 would leave unit
        // unchanged, and for combos only positions 0 and 1 exist.
        outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        unit = 1;
                        break;
                    case 1:
                        unit = 2;
                        break;
                    case 2:
                        unit = 3;
                        break;
                    case 3:
                        unit = 7;
                        break;
                    case 4:
                        unit = 8;
                        break;
                }
                recalculateAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same non-scrolling layout manager as the ingredient list, so the FODMAP list grows to
        // full height inside the ScrollView.
        fodmapList.setLayoutManager(new LinearLayoutManager(activity) {
            @Override
            public boolean canScrollVertically() { return false; }
        });

        // Setup initial state for problem foods
        if (food != null) {
            // A food's mark is looked up by fid (cast to int), and a combo's by combo_created_on.
            // No stored record leaves the state at -1.
            ProblemFood pf = repository.getProblemFoodByFood((int) food.fid);
            problemState = (pf == null) ? -1 : pf.is_problem;
        }
        else if (combo != null) {
            ProblemFood pf = repository.getProblemFoodByCombo(combo.combo_created_on);
            problemState = (pf == null) ? -1 : pf.is_problem;
        }
        // Colours the boxes for the loaded state. Its call to updateCompatibilityText runs before
        // any totals exist, and the text is set again once rebuildArcs has run.
        applyProblemColors(rootView, repository);

        personaliseInfo.setOnClickListener(this::onPersonaliseInfoClicked);
        personalisePanelBtn.setOnClickListener(this::onPersonaliseCancelClicked);
        closeButton.setOnClickListener(this::onCloseClicked);

        // These lists must exist before recalculateAmount, because it calls rebuildArcs, which
        // clears them.
        generalItems = new ArrayList<>();
        challengeItems = new ArrayList<>();

        // The theme preference stores a colour resource id and defaults to the night colour. The
        // night value selects the dark FODMAP palette; any other value selects the light one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int theme = prefs.getInt(
                "Color theme. Dark/Light mode.",
                R.color.colorPrimaryNight
        );

        if (theme == R.color.colorPrimaryNight) {
            fodmapColors = requireContext().getResources().getIntArray(R.array.compatibility_fodmaps);
        }
        else {
            fodmapColors = requireContext().getResources().getIntArray(R.array.compatibility_fodmaps_light);
        }

        // Attached after the set-up above, so the switch's first change swaps adapters that
        // rebuildArcs has already created.
        personaliseSwitch.setOnCheckedChangeListener(this::onPersonaliseToggled);

        // Set up the beginning of the walkthrough.
        if (prefs.getInt("6wp walkthrough steps", -1) == 4) setupWalkthrough(rootView);

        // Logged once per dialog view, after all wiring is done.
        AnalyticsLogger.logEvent("viewed_food_detail_dialog");

        // initial calculation of the values and the ring
        recalculateAmount();
        // A second rebuildArcs, so the lists, totals and adapters exist even when
        // recalculateAmount skipped an empty or zero amount. The first rebuildArcs call creates
        // both adapters.
        rebuildArcs();
        updateCompatibilityText();

        // show the challenge list, then reset it to all fodmaps after a short delay
        fodmapList.setAdapter(challengeAdapter);
        // After 500 ms, switchToChallengeList clears the ring, sets the challenge adapter again
        // with no FODMAP selected, and updates the empty-state views.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            switchToChallengeList();
        }, 500);

        // Set up icon colours
        if (food != null || combo != null) {
            // FodmapResultDisplay supplies the personal colour and whether the item is
            // highlighted. The dot uses these only when the personal response preference is on.
            FodmapResultDisplay display;
            if (food != null) {
                display = new FodmapResultDisplay(food, result, rdaLimits, repository, result);
            }
            else {
                display = new FodmapResultDisplay(combo, result, rdaLimits, repository, result);
            }

            // With the personal preference on, a non-highlighted item shows an empty ring dot
            // instead of a filled one, and the tint comes from display.colorRes.
            boolean personalButtonToggled = prefs.getBoolean("personal response switch", false);
            // Set the colour
            int iconId = R.drawable.ic_dot_full_blue;
            if (personalButtonToggled && !display.highlighted) iconId = R.drawable.ic_dot_empty_thick;
            Drawable icon = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(),
                iconId, null).mutate());

            if (personalButtonToggled) {
                DrawableCompat.setTint(icon, getResources().getColor(display.colorRes));
            }
            else {
                // Without personalisation, the dot colour follows the general total. Foods: up to
                // 5 is mealPrimary, 6 to 20 resultMed, above 20 resultHigh. Combos use 40 and 70
                // instead. For example, a combo at 45 points gets resultMed. animateTotal uses the
                // same limits.
                int colourRes = R.color.resultHigh;
                if (food != null) {
                    if (fodmapTotal <= 20) {
                        if (fodmapTotal <= 5) {
                            colourRes = R.color.mealPrimary;
                        }
                        else {
                            colourRes = R.color.resultMed;
                        }
                    }
                }
                else {
                    if (fodmapTotal <= 70) {
                        if (fodmapTotal <= 40) {
                            colourRes = R.color.mealPrimary;
                        }
                        else {
                            colourRes = R.color.resultMed;
                        }
                    }
                }
                DrawableCompat.setTint(icon, getResources().getColor(colourRes));
            }

            fodmapDot.setImageDrawable(icon);
        }

        return rootView;
    }

    // Loads the RDA limits from the local store.
    private void loadRdaLimits() {
        // Replaces rdaLimits with the map from the local result store, keyed by integer.
        ChallengeResultStore lrp = new ChallengeResultStore();
        rdaLimits = lrp.getFoodResults();
    }

    // Binds the basic nutrition bars; the fodmap rows are not drawn here.
    private void bindFodmapBars(FodmapRow[] rows, NutrientRow[] nutrients, View rootView) {
        // For each nutrient, the bar fill is value / maxValue. The text shows whole numbers above
        // 1 and one decimal otherwise. For example, 25.4 g of 50 gives "25 g (51%)", and 0.3 g of
        // 50 gives "0.3 g (0.6%)".
        for (NutrientRow row : nutrients) {
            BarView barView = rootView.findViewById(row.barId);
            barView.setPercentage(row.value / row.maxValue);

            TextView numberText = rootView.findViewById(row.textId);

            NumberFormat df = new DecimalFormat("#.#");

            String valStr = (row.value > 1) ? String.valueOf(Math.round(row.value)) : df.format(row.value);

            float percentage = ((row.value * 100) / row.maxValue);
            String percentLabel = (percentage > 1) ? String.valueOf(Math.round(percentage)) : df.format(percentage);

            numberText.setText(String.format("%s (%s%%)", valStr + row.unit, percentLabel));
        }
    }

    /**
     * The info panel sits over the dialog. onBackPressed checks its visibility to decide whether
     * Back closes the panel or the dialog.
     */
    private void setPersonalisePanelVisible(boolean visible) {
        if (visible) {
            personalisePanel.setVisibility(View.VISIBLE);
        }
        else {
            personalisePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the basic-nutrition bars and the FODMAP points for the current amount and
     * unit. Does nothing while the amount is empty or zero.
     */
    private void recalculateAmount() {

        // The "0" prefix lets input like ".5" parse as 0.5. An empty or zero amount skips
        // everything below, so no serving of zero is ever calculated.
        if (!amountInput.getText().toString().isEmpty() && Float.parseFloat("0" + amountInput.getText().toString()) != 0) {

            // For a food, the amount is turned into grams through gramsPerUnit and stored as
            // food.serving. fromFood then recomputes the whole result from that serving.
            if (food != null) {
                // calculate fodmaps based on the selected foods and display them
                food.serving = Math.round(Float.parseFloat(amountInput.getText().toString()) * AppUtils.gramsPerUnit(unit, food));
                result = calculator.fromFood(food, repository);
                nutrientRows = buildFoodRows(food);
                bindNutrientBars(rootView, nutrientRows);
            }
            else if (combo != null) {
                // For a combo, the amount is turned into grams with unitScale. For example, 2
                // servings at servingScale 150 give 300. The existing result is rescaled to that
                // amount, not rebuilt.
                combo.amount = Math.round(Float.parseFloat(amountInput.getText().toString()) * unitScale(unit));
                result = calculator.scaleToServing(result, combo.amount, repository);
                nutrientRows = buildComboRows(result);
                bindNutrientBars(rootView, nutrientRows);
            }
            // Arcs and totals must be rebuilt before animateRing reads them. Afterwards the
            // ingredients, the list, the level text and the empty-state views are refreshed from
            // the same numbers.
            rebuildArcs();
            animateRing();
            refreshIngredients();
            if (fodmapList.getAdapter() != null) fodmapList.getAdapter().notifyDataSetChanged();
            updateCompatibilityText();
            updateEmptyState();
        }
    }

    /**
     * Redraws the bars with the same fill and text rules as bindFodmapBars, after each amount or
     * unit change.
     */
    private void bindNutrientBars(View rootView, NutrientRow[] nutrients) {
        for (NutrientRow row : nutrients) {
            BarView barView = rootView.findViewById(row.barId);
            barView.setPercentage(row.value / row.maxValue);

            TextView numberText = rootView.findViewById(row.textId);

            NumberFormat df = new DecimalFormat("#.#");

            String valStr = (row.value > 1) ? String.valueOf(Math.round(row.value)) : df.format(row.value);

            float percentage = ((row.value * 100) / row.maxValue);
            String percentLabel = (percentage > 1) ? String.valueOf(Math.round(percentage)) : df.format(percentage);

            numberText.setText(String.format("%s (%s%%)", valStr + row.unit, percentLabel));
        }
    }

    /**
     * Keeps the ingredient list in sync with the current amount; only combos have an
     * ingredient list.
     */
    private void refreshIngredients() {
        // Only combos have an ingredient adapter. It gets the raw amount and unit code and scales
        // its own rows.
        if (combo != null) {
            comboIngredientAdapter.setAmountAndUnit(
                    Float.parseFloat(amountInput.getText().toString()),
                    unit
            );
            comboIngredientAdapter.notifyDataSetChanged();
        }
    }

    private void applyProblemColors(View root, FoodSearchAdapter repo) {
        // Fetch icons
        Drawable fineIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_food_fine, null).mutate();
        // mutate() gives each drawable its own state, so tinting here does not recolour other
        // users of the same resource.
        Drawable problemIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_food_problem, null).mutate();

        // Colour boxes
        Drawable srcBox = ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_fodmap_low, null).mutate();
        Drawable probBox = ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_fodmap_high, null).mutate();

        srcBox = DrawableCompat.wrap(srcBox);
        probBox = DrawableCompat.wrap(probBox);

        // Wrap icons for compatibility
        fineIcon = DrawableCompat.wrap(fineIcon);
        problemIcon = DrawableCompat.wrap(problemIcon);

        // State 0 highlights fine-for-me in green and greys the problem box. State 1 does the
        // reverse in red. Any other state, normally -1, shows both boxes in full colour with white
        // content.
        if (problemState == 0) {
            // colour fine-for-me
            DrawableCompat.setTint(srcBox, getResources().getColor(R.color.resultLow));
            // grey problem-food
            DrawableCompat.setTint(probBox, getResources().getColor(R.color.iconGrey));
            // make fine-for-me white
            DrawableCompat.setTint(fineIcon, getResources().getColor(R.color.white));
            // make problem-food dark
            DrawableCompat.setTint(problemIcon, getResources().getColor(R.color.colorPrimaryNight));
            // make fine-for-me text white
            ((TextView) root.findViewById(R.id.tv_fine_for_me)).setTextColor(getResources().getColor(R.color.white));
            // make problem-food text dark
            ((TextView) root.findViewById(R.id.tv_problem_food)).setTextColor(getResources().getColor(R.color.colorPrimaryNight));
        } else if (problemState == 1) {
            // colour problem-food
            DrawableCompat.setTint(probBox, getResources().getColor(R.color.resultHigh));
            // grey fine-for-me
            DrawableCompat.setTint(srcBox, getResources().getColor(R.color.iconGrey));
            // make fine-for-me dark
            DrawableCompat.setTint(fineIcon, getResources().getColor(R.color.colorPrimaryNight));
            // make problem-food white
            DrawableCompat.setTint(problemIcon, getResources().getColor(R.color.white));
            // make problem-food text white
            ((TextView) root.findViewById(R.id.tv_problem_food)).setTextColor(getResources().getColor(R.color.white));
            // make fine-for-me text dark
            ((TextView) root.findViewById(R.id.tv_fine_for_me)).setTextColor(getResources().getColor(R.color.colorPrimaryNight));
        } else {
            // colour both
            DrawableCompat.setTint(srcBox, getResources().getColor(R.color.resultLow));
            DrawableCompat.setTint(probBox, getResources().getColor(R.color.resultHigh));
            // make both icons white
            DrawableCompat.setTint(fineIcon, getResources().getColor(R.color.white));
            DrawableCompat.setTint(problemIcon, getResources().getColor(R.color.white));
            // make both text white
            ((TextView) root.findViewById(R.id.tv_fine_for_me)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) root.findViewById(R.id.tv_problem_food)).setTextColor(getResources().getColor(R.color.white));
        }
        ((ImageView) root.findViewById(R.id.iv_fine_for_me)).setImageDrawable(fineIcon);
        ((ImageView) root.findViewById(R.id.iv_problem_food)).setImageDrawable(problemIcon);
        // The tinted wrappers become the box backgrounds. Each call builds fresh drawables, so
        // earlier tints never remain.
        fineForMeBox.setBackground(srcBox);
        problemFoodBox.setBackground(probBox);

        // Update text
        updateCompatibilityText();
    }

    // Rebuilds the general and challenge fodmap lists and ring arcs from the current result
    private void rebuildArcs() {
        // Clears both item lists and both arc lists first; the amount slots are reset inside each
        // branch. A combo is broken down by ingredient; a food is read straight from result.
        generalItems.clear();
        generalArcs.clear();
        challengeItems.clear();
        challengeArcs.clear();

        // Combo path. For each FODMAP type, the combo's own rounded points pick the branch. Each
        // ingredient's share is then recomputed, and the item and arc points are the sums of the
        // ingredients' rounded points. These sums can differ from the combo's rounded total.
        if (combo != null) {
            // Raw contents of this combo, keyed by its creation time. Each content is a food by
            // fid or a sub-combo by ingredient_combo_id.
            List<ComboContent> existing = repository.getComboContents(combo.combo_created_on);

            // The loop runs over the seven slots of fodmapIds, so x indexes the amount arrays and
            // fodmapType indexes fodmapColors.
            for (int x = 0; x < 7; x++) {
                final int fodmapType = fodmapIds[x];

                challengeAmounts[x] = 0;
                generalAmounts[x] = 0;

                // calculatedValue is the general weight and passedValue the challenge-adjusted
                // weight of the whole combo for this type, both rounded to whole points.
                int calculatedValue = Math.round(calculator.weightByType(result, fodmapType));
                int passedValue = Math.round(calculator.penalizedByType(result, repository, fodmapType));

                // When the challenge set has points, two items are built at once. Each ingredient
                // can add to both the challenge item and the general item.
                if (passedValue > 0) {
                    FodmapAdapter.FodmapItem failedItem = new FodmapAdapter.FodmapItem(fodmapType, nutrientValue(fodmapType));
                    FodmapAdapter.FodmapItem passedItem = new FodmapAdapter.FodmapItem(fodmapType, nutrientValue(fodmapType));
                    for (ComboContent cc : existing) {
                        // The local food and, further down, the local result shadow the fields.
                        // That is why the combo totals below are reached through this.result.
                        Food food = repository.getFoodById(cc.fid);

                        if (food != null) {
                            // An ingredient's grams follow the chosen combo amount and are split
                            // across recipe servings. For example, cc.amount 100, combo.amount
                            // 150, comboGrams 300 and 1 serving give 50 g.
                            float amount = cc.amount * (combo.amount / comboGrams) / combo.recipe_servings_nu;
                            food.serving = Math.round(amount);

                            FodmapCalculator.MealResult result = calculator.fromFood(food, repository);
                            result.setLabel(food.label);
                            result.setSubLabel(food.sub_label);

                            int fPassed = Math.round(calculator.weightByType(result, fodmapType));
                            int mPassed = Math.round(calculator.penalizedByType(result, repository, fodmapType));

                            // An ingredient with challenge points goes into both lists. One with
                            // only general points goes into the general list only, so the
                            // challenge list can hold fewer ingredients.
                            if (mPassed > 0) {
                                passedItem.getIngredients().add(new FodmapAdapter.ComboContentDetail(
                                        result.getLabel(), result.getSubLabel(),
                                        mPassed, this.result.getFructose()
                                ));

                                failedItem.getIngredients().add(new FodmapAdapter.ComboContentDetail(
                                        result.getLabel(), result.getSubLabel(),
                                        fPassed, this.result.getFructose()
                                ));
                                challengeAmounts[x] += mPassed;
                                generalAmounts[x] += fPassed;
                            } else if (fPassed > 0) {
                                failedItem.getIngredients().add(new FodmapAdapter.ComboContentDetail(
                                        result.getLabel(), result.getSubLabel(),
                                        fPassed, this.result.getFructose()
                                ));
                                generalAmounts[x] += fPassed;
                            }
                        }
                        else {
                            // if the food isn't found in the database, it's a meal, so get the meal contents
                            Combo subCombo = repository.getComboById(cc.ingredient_combo_id);
                            // A content with no matching food is treated as a sub-combo. Its meal
                            // contents are expanded at the scaled amount and combined by
                            // fromContents.
                            float amount = cc.amount * (combo.amount / comboGrams) / combo.recipe_servings_nu;
                            ComboMealContents contentMeal = new ComboMealContents(subCombo, repository, amount);
                            List<MealContent> meals = contentMeal.getAllMeals();

                            FodmapCalculator.MealResult subResult = calculator.fromContents(meals);
                            subResult.setLabel(subCombo.label);
                            subResult.setSubLabel(subCombo.sub_label);

                            int fPassed = Math.round(calculator.weightByType(subResult, fodmapType));
                            int mPassed = Math.round(calculator.penalizedByType(subResult, repository, fodmapType));

                            if (mPassed > 0) {
                                passedItem.getIngredients().add(new FodmapAdapter.ComboContentDetail(
                                        subResult.getLabel(), subResult.getSubLabel(),
                                        mPassed, this.result.getFructose()
                                ));

                                failedItem.getIngredients().add(new FodmapAdapter.ComboContentDetail(
                                        subResult.getLabel(), subResult.getSubLabel(),
                                        fPassed, this.result.getFructose()
                                ));
                                challengeAmounts[x] += mPassed;
                                generalAmounts[x] += fPassed;
                            }
                            else if (fPassed > 0) {
                                failedItem.getIngredients().add(new FodmapAdapter.ComboContentDetail(
                                        subResult.getLabel(), subResult.getSubLabel(),
                                        fPassed, this.result.getFructose()
                                ));
                                generalAmounts[x] += fPassed;
                            }
                        }
                    }

                    // An item and its arc are added only when the ingredient sums are above zero.
                    // This holds even if the combo-level value was positive.
                    if (challengeAmounts[x] > 0) {
                        passedItem.setPoints(challengeAmounts[x]);
                        challengeItems.add(passedItem);
                        challengeArcs.add(new ArcSegment(challengeAmounts[x], fodmapColors[fodmapType]));
                    }
                    if (generalAmounts[x] > 0) {
                        failedItem.setPoints(generalAmounts[x]);
                        generalItems.add(failedItem);
                        generalArcs.add(new ArcSegment(
                                generalAmounts[x],
                                fodmapColors[fodmapType]
                        ));
                    }
                }
                else {
                    // Here only general points exist, so only the general item is built. The
                    // scaled amount is worked out first, because the food and sub-combo cases
                    // share it.
                    if (calculatedValue > 0) {
                        FodmapAdapter.FodmapItem failedItem = new FodmapAdapter.FodmapItem(fodmapType, nutrientValue(fodmapType));
                        for (ComboContent cc : existing) {
                            float amount = cc.amount * (combo.amount / comboGrams) / combo.recipe_servings_nu;

                            Food food = repository.getFoodById(cc.fid);
                            FodmapCalculator.MealResult result;
                            if (food != null) {
                                food.serving = Math.round(amount);

                                result = calculator.fromFood(food, repository);
                                result.setLabel(food.label);
                                result.setSubLabel(food.sub_label);
                            }
                            else {
                                // if the food isn't found in the database, it's a meal, so get the meal contents
                                Combo subCombo = repository.getComboById(cc.ingredient_combo_id);

                                ComboMealContents contentMeal = new ComboMealContents(subCombo, repository, amount);
                                List<MealContent> meals = contentMeal.getAllMeals();

                                result = calculator.fromContents(meals);
                                result.setLabel(subCombo.label);
                                result.setSubLabel(subCombo.sub_label);
                            }

                            // In this branch only weightByType is used per ingredient. No
                            // challenge points are collected for this type.
                            int mPassed = Math.round(calculator.weightByType(result, fodmapType));
                            if (mPassed > 0) {
                                failedItem.getIngredients().add(new FodmapAdapter.ComboContentDetail(
                                        result.getLabel(), result.getSubLabel(),
                                        mPassed, this.result.getFructose()
                                ));
                                generalAmounts[x] += mPassed;
                            }
                        }

                        if (generalAmounts[x] > 0) {
                            failedItem.setPoints(generalAmounts[x]);
                            generalItems.add(failedItem);
                            generalArcs.add(new ArcSegment(
                                    generalAmounts[x],
                                    fodmapColors[fodmapType]
                            ));
                        }
                    }
                }
            }
        }
        else if (result != null) {
            // Food path: values come straight from the single result. No ingredient breakdown is
            // built.
            for (int x = 0; x < 7; x++) {
                final int fodmapType = fodmapIds[x];
                int calculatedValue = Math.round(calculator.weightByType(result, fodmapType));
                int passedValue = Math.round(calculator.penalizedByType(result, repository, fodmapType));

                // Both slots are filled for every type, including zero ones, so the totals below
                // always reflect the current result.
                generalAmounts[x] = calculatedValue;
                challengeAmounts[x] = passedValue;

                if (passedValue > 0) {
                    // When challenge points exist, both lists get an item and an arc of their own
                    // size. With only general points, just the general list does.
                    FodmapAdapter.FodmapItem failedItem = new FodmapAdapter.FodmapItem(fodmapType, calculatedValue, nutrientValueFor(fodmapType, food));
                    FodmapAdapter.FodmapItem passedItem = new FodmapAdapter.FodmapItem(fodmapType, passedValue, nutrientValueFor(fodmapType, food));
                    generalItems.add(failedItem);
                    generalArcs.add(new ArcSegment(
                            generalAmounts[x],
                            fodmapColors[fodmapType]
                    ));
                    challengeItems.add(passedItem);
                    challengeArcs.add(new ArcSegment(
                            challengeAmounts[x],
                            fodmapColors[fodmapType]
                    ));
                }
                else if (calculatedValue > 0) {
                    FodmapAdapter.FodmapItem failedItem = new FodmapAdapter.FodmapItem(fodmapType, calculatedValue, nutrientValueFor(fodmapType, food));
                    generalItems.add(failedItem);
                    generalArcs.add(new ArcSegment(
                            generalAmounts[x],
                            fodmapColors[fodmapType]
                    ));
                }
            }
        }

        // The totals cover all seven slots. Slots that added no item are still counted, and they
        // are zero.
        fodmapTotal = Arrays.stream(generalAmounts).sum();
        challengeTotal = Arrays.stream(challengeAmounts).sum();

        // The ring's passed-points figure starts from the challenge total here.
        // onPersonaliseToggled switches it to the general total when the switch is off.
        ringView.updatePassedPoints(challengeTotal);

        // Descending sorts put the largest FODMAP first in both lists and on both rings.
        Collections.sort(generalItems, FoodDetailDialog::compareComboItems);
        Collections.sort(challengeItems, FoodDetailDialog::compareChallengeItems);
        Collections.sort(generalArcs, FoodDetailDialog::compareGeneralArcs);
        Collections.sort(challengeArcs, FoodDetailDialog::compareChallengeArcs);

        // Adapters are built only on the first run, with this dialog as their completion listener.
        // Later runs only notify them after the lists are refilled.
        if (generalAdapter == null && generalItems != null) {
            generalAdapter = new FodmapAdapter(generalItems, requireContext(), this);
        }
        else if (generalAdapter != null) {
            generalAdapter.notifyDataSetChanged();
        }
        if (challengeAdapter == null && challengeItems != null) {
            challengeAdapter = new FodmapAdapter(challengeItems, requireContext(), this);
        }
        else if (challengeAdapter != null) {
            challengeAdapter.notifyDataSetChanged();
        }
    }

    // Updates the text saying how much fodmap is in this food
    private void updateCompatibilityText() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // For a food, the level text comes from the calculator's total_percentage at the current
        // serving. Above 0.8 is high, above 0.53333336 is medium, and anything else is low. The
        // high text changes when the challenge total differs from the general one.
        if (food != null) {
            FodmapCalculator fodmapCalculator = new FodmapCalculator();
            float total_percentage = fodmapCalculator.contentResultFor(food, food.serving).total_percentage;

            if (total_percentage > 0.8F) {
                if (challengeTotal != fodmapTotal) fodmapLevelText.setText(getString(R.string.compatibility_food_high_fodmap_with_challenge));
                else fodmapLevelText.setText(getString(R.string.compatibility_food_high_fodmap_no_challenge));
            }
            else if (total_percentage > 0.53333336F) {
                fodmapLevelText.setText(getString(R.string.compatibility_food_med_fodmap));
            }
            else {
                fodmapLevelText.setText(getString(R.string.compatibility_food_low_fodmap));
            }
        }
        else if (combo != null) {
            // For a combo, the text uses the total that the switch shows. A total of 50 or more is
            // high, 30 or more is medium, and below that is low. For example, a total of 35 gives
            // the medium text with its bold suffix.
            if ((personaliseSwitch.isChecked() ? challengeTotal : fodmapTotal) >= 50) {
                if (challengeTotal != fodmapTotal) fodmapLevelText.setText(getString(R.string.compatibility_combo_high_fodmap_with_challenge));
                else fodmapLevelText.setText(getString(R.string.compatibility_combo_high_fodmap_no_challenge));
            }
            else if ((personaliseSwitch.isChecked() ? challengeTotal : fodmapTotal) >= 30) {
                spannableStringBuilder.append(getString(R.string.compatibility_combo_med_fodmap));
                // The second string is appended with a bold span. SPAN_EXCLUSIVE_EXCLUSIVE keeps
                // text added later from taking on the bold style.
                spannableStringBuilder.append(getString(R.string.compatibility_med_fodmap), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fodmapLevelText.setText(spannableStringBuilder);
            }
            else {
                spannableStringBuilder.append(getString(R.string.compatibility_combo_low_fodmap));
                spannableStringBuilder.append(getString(R.string.compatibility_low_fodmap), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fodmapLevelText.setText(spannableStringBuilder);
            }
        }
    }

    // Displays the "no FODMAPS" message in place of the point list if there are no fodmaps
    private void updateEmptyState() {
        // With no adapter attached nothing changes. An empty list swaps the list and its headers
        // for the "no FODMAPs" text, and a non-empty list shows them again.
        if (fodmapList.getAdapter() != null && fodmapList.getAdapter().getItemCount() == 0) {
            fodmapList.setVisibility(View.GONE);
            noFodmapsText.setVisibility(View.VISIBLE);
            fodmapHeaders.setVisibility(View.GONE);
        }
        else if (fodmapList.getAdapter() != null) {
            fodmapList.setVisibility(View.VISIBLE);
            noFodmapsText.setVisibility(View.GONE);
            fodmapHeaders.setVisibility(View.VISIBLE);
        }
    }

    // Animates the ring graph to the current values, depending on what is shown and selected.
    private void animateRing() {
        // Three cases, tried in order: frame hidden, no FODMAP selected, one FODMAP selected. Each
        // chooses a different animation. The total shown follows the personalise switch.
        ringView.clearAnimation();

        // if the fodmap list is hidden, show the total as a solid ring
        if (fodmapFrame.getVisibility() == View.GONE) {
            ringView.setOverrideColors(true);

            // if the personalisation is toggled, show as challenge
            if (personaliseSwitch.isChecked()) {
                animateTotal(challengeTotal);
            }
            else animateTotal(fodmapTotal);

            showArcs = true;
        }
        // if no single fodmap is selected, show all arcs, or only the total when above 100
        else if (fodmapList.getAdapter() != null && ((FodmapAdapter) fodmapList.getAdapter()).getSelectedFodmapId() == -1) {
            // Above 100 points the arcs are dropped for one solid total arc. For example, a
            // general total of 120 animates a single total arc.
            ringView.setOverrideColors(true);

            if (personaliseSwitch.isChecked()) {
                if (challengeTotal > 100) {
                    animateTotal(challengeTotal);
                }
                else {
                    animateArcs(challengeArcs, challengeTotal);
                }
            } else {
                if (fodmapTotal > 100) animateTotal(fodmapTotal);
                else animateArcs(generalArcs, fodmapTotal);
            }
        }
        // otherwise only show the arc of the selected fodmap
        else if (fodmapList.getAdapter() != null) {
            ringView.setOverrideColors(false);

            int selectedFodmapId = ((FodmapAdapter) fodmapList.getAdapter()).getSelectedFodmapId();
            int index;
            // id 5 is not used, so ids above it are two places from their index
            if (selectedFodmapId > 5) {
                // Turns the selected id back into its slot in the amount arrays. For example, id 7
                // gives slot 5 and id 3 gives slot 2.
                index = selectedFodmapId - 2;
            }
            else {
                index = selectedFodmapId - 1;
            }

            int value;
            // Flip between general and challenge point systems
            if (personaliseSwitch.isChecked()) {
                value = challengeAmounts[index];
            }
            else value = generalAmounts[index];

            // Only the selected type keeps a value; animateArcsForItem shrinks the other arcs to
            // zero.
            animateArcsForItem(selectedFodmapId, value);
        }
    }

    // Animates the ring from its current arcs to the given arcs.
    private void animateArcs(ArrayList<ArcSegment> next, int total) {
        // pad the current arcs with empty ones so there is a start value for each new arc
        ArrayList<ArcSegment> current = (ArrayList<ArcSegment>) ringView.getArcs().clone();
        // The current arcs are cloned, so padding them does not change the ring's own list.
        ringView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textPrimary));

        // The evaluator needs start and end lists of the same size. Each extra target arc gets a
        // zero-size start arc in its own colour. When the target is shorter, nothing is padded.
        int difference = next.size() - current.size();
        for (int x = 0; x < difference; x++) {
            current.add(new ArcSegment(0, next.get(ringView.getArcs().size() + x).getColor()));
        }

        ValueAnimator animator = ValueAnimator.ofObject(new PointRingView.ArcsEvaluator(), current, next);
        // The duration is 10 ms per point, clamped to between 300 and 1500 ms. For example, 45
        // points take 450 ms and 200 points take 1500 ms.
        animator.setDuration(Math.max(300L, Math.min(1500L, total * 10L)));
        animator.addUpdateListener(this::onArcUpdate);

        animator.start();
        showTotal = true;
        showArcs = false;
    }

    private void onArcUpdate(ValueAnimator animation) {
        // Each frame rebuilds the ring from the interpolated arc list, then redraws the empty
        // track and invalidates the view.
        ringView.clearArcs();

        ArrayList<ArcSegment> arcs = (ArrayList<ArcSegment>) animation.getAnimatedValue();
        for (ArcSegment arc : arcs) {
            ringView.addArc(arc);
        }

        ringView.showEmptyRing();
        ringView.invalidate();
    }

    // Animates the ring so only the arc of the selected fodmap keeps a value.
    private void animateArcsForItem(int selectedType, int amount) {
        // Reloads the palette for the current theme, because arcs are matched to the selected type
        // only by colour.
        boolean isNightMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight) == R.color.colorPrimaryNight;
        if (isNightMode) fodmapColors = requireContext().getResources().getIntArray(R.array.compatibility_fodmaps);
        else fodmapColors = requireContext().getResources().getIntArray(R.array.compatibility_fodmaps_light);

        ringView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textPrimary));

        // Keeps the ring's arc order and colours. An arc whose colour matches the selected type
        // animates to the amount, and every other arc animates to 0. Two types sharing one colour
        // would both get the amount.
        ArrayList<ArcSegment> next = new ArrayList<>(ringView.getArcs().size());
        for (ArcSegment arc : ringView.getArcs()) {
            if (arc.getColor() == fodmapColors[selectedType]) {
                next.add(new ArcSegment(amount, arc.getColor()));
            }
            else {
                next.add(new ArcSegment(0, arc.getColor()));
            }
        }

        ValueAnimator animator = ValueAnimator.ofObject(new PointRingView.ArcsEvaluator(), ringView.getArcs(), next);
        // Same clamp as animateArcs, based on the single type's amount.
        animator.setDuration(Math.max(300L, Math.min(1500L, amount * 10L)));
        animator.addUpdateListener(this::onComboArcUpdate);

        animator.start();
        showTotal = false;
        showArcs = true;
    }

    /**
     * Per-frame redraw for the single-type animation, in the same way as onArcUpdate.
     */
    private void onComboArcUpdate(ValueAnimator animation) {
        ringView.clearArcs();

        ArrayList<ArcSegment> arcs = (ArrayList<ArcSegment>) animation.getAnimatedValue();
        for (ArcSegment arc : arcs) {
            ringView.addArc(arc);
        }

        ringView.showEmptyRing();
        ringView.invalidate();
    }

    // animate the total point count from the current total to the next total.
    // color is the colour to make the number (red/yellow/green)
    private void animateTotal(int total) {
        int color;
        // The colour limits for foods (5 and 20) and combos (40 and 70) match the dot colours in
        // onCreateView. For example, a food total of 12 is drawn in resultMed.
        if (food != null) {
            if (total > 20) color = ContextCompat.getColor(requireContext(), R.color.resultHigh);
            else if (total > 5) color = ContextCompat.getColor(requireContext(), R.color.resultMed);
            else color = ContextCompat.getColor(requireContext(), R.color.mealPrimary);
        }
        else {
            if (total > 70) color = ContextCompat.getColor(requireContext(), R.color.resultHigh);
            else if (total > 40) color = ContextCompat.getColor(requireContext(), R.color.resultMed);
            else color = ContextCompat.getColor(requireContext(), R.color.mealPrimary);
        }

        ringView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textPrimary));

        // The animation counts from the ring's current total to the new total. Its duration is
        // clamped to 300 to 1500 ms in the same way as the arc animations.
        ValueAnimator animator = ValueAnimator.ofInt(ringView.getTotalPercent(), total);
        animator.setDuration(Math.max(300L, Math.min(1500L, total * 10L)));
        animator.addUpdateListener((animation) -> onTotalUpdate(color, animation));

        animator.start();
        showTotal = true;
    }

    /**
     * Each frame replaces all arcs with a single arc of the animated value in the chosen colour.
     */
    private void onTotalUpdate(int color, ValueAnimator animation) {
        ringView.clearArcs();
        ringView.addArc((Integer) animation.getAnimatedValue(), color);
        ringView.showEmptyRing();
        ringView.invalidate();
    }

    // Shows the point ring help dialog for the current variant.
    private void onPointRingInfoClicked(View v) {
        // The baseline variant gets its own help content for the point ring.
        if (AppSettings.isBaselineVariant()) { // baseline variation
            FeatureDialogFragment dialog = FeatureDialogFragment.Companion.newInstance(
                FeatureDialogFragment.FeatureVariation.BASELINE_POINTRING
            );

            AppUtils.showDialog(activity, dialog);
        }
        else {
            FeatureDialogFragment dialog = FeatureDialogFragment.Companion.newInstance(
                    FeatureDialogFragment.FeatureVariation.POINTRING
            );

            AppUtils.showDialog(activity, dialog);
        }
    }

    /**
     * First walkthrough step. The prompt is three stacked frames: a header above the highlighted
     * area, the focus over it and a footer below. Each step resizes them and hands every needed
     * view and value to the next step through the tap listener. Values that several steps change
     * live in AtomicInteger holders, because lambdas can only capture effectively final locals.
     */
    private void positionStep4(TextView walkthroughText, TextView subLabel, FrameLayout promptFocus, int labelHeight,
                               FrameLayout promptHeader, FrameLayout promptFooter, AtomicInteger scrolledPos,
                               LinearLayout screen, View root, TextView walkthroughHeading, TextView fodmapsHeading,
                               TextView fodmapsHeadingCopy, FrameLayout fodmapsFrame, int screenHeight,
                               ScrollView scrollView, AtomicInteger scrollAdjust, ImageView headerNextButton,
                               ImageView nextButton, TextView nutritionHeading, TextView reactionHeading,
                               LinearLayout fineForMeHitbox, AppCompatButton okButton, SharedPreferences prefs,
                               View view) {
        walkthroughText.setText(AppUtils.highlightWords(getResources().getString(R.string.reset_week_screen3_txt4), Arrays.asList("serving size")));
        subLabel.measure(0, 0); // need to measure the view to find out its height
        // The padding in pixels is passed on, so later steps size their focus areas with it.
        int focusPadding = dpToPx(getContext(), 50);
        int focusHeight = subLabel.getMeasuredHeight() + dpToPx(getContext(), 80);
        promptFocus.getLayoutParams().height = focusHeight;
        int headerHeight = labelHeight + dpToPx(getContext(), 30);
        promptHeader.getLayoutParams().height = headerHeight;
        // The footer is stretched past the dialog's measured height, so it covers the rest of the
        // content.
        promptFooter.getLayoutParams().height = dialogHeight + dpToPx(getContext(), 80);
        // Records how far down the focus sits. Later steps compare this value with the screen
        // height to decide whether to scroll.
        scrolledPos.set(promptFocus.getHeight() + headerHeight);

        // on click to actually progress the walkthrough
        screen.setOnClickListener(v -> positionStep5(walkthroughText, root, promptFocus, focusPadding, headerHeight,
                focusHeight, promptHeader, promptFooter, scrolledPos, screen, walkthroughHeading, fodmapsHeading,
                fodmapsHeadingCopy, fodmapsFrame, screenHeight, scrollView, scrollAdjust, headerNextButton,
                nextButton, nutritionHeading, reactionHeading, fineForMeHitbox, okButton, prefs, v));
    }

    /**
     * The highlight moves to the FODMAP level text. The header grows by the previous header plus
     * the previous focus, so the focus starts just below the sub label.
     */
    private void positionStep5(TextView walkthroughText, View root, FrameLayout promptFocus, int focusPadding,
                               int headerOffset, int focusHeight, FrameLayout promptHeader, FrameLayout promptFooter,
                               AtomicInteger scrolledPos, LinearLayout screen, TextView walkthroughHeading,
                               TextView fodmapsHeading, TextView fodmapsHeadingCopy, FrameLayout fodmapsFrame,
                               int screenHeight, ScrollView scrollView, AtomicInteger scrollAdjust,
                               ImageView headerNextButton, ImageView nextButton, TextView nutritionHeading,
                               TextView reactionHeading, LinearLayout fineForMeHitbox, AppCompatButton okButton,
                               SharedPreferences prefs, View view) {
        walkthroughText.setText(AppUtils.highlightWords(getResources().getString(R.string.reset_week_screen3_txt5), Arrays.asList("yet")));
        TextView fodmapLevelLabel = (TextView) root.findViewById(R.id.tv_fodmap_level);
        fodmapLevelLabel.measure(0, 0); // need to measure the view to find out its height
        promptFocus.getLayoutParams().height = fodmapLevelLabel.getMeasuredHeight() + focusPadding;
        int headerHeight = headerOffset + focusHeight;
        // Adds 60 dp above the running offset before the header height is set.
        promptHeader.getLayoutParams().height = dpToPx(getContext(), 60) + headerHeight;
        promptFooter.getLayoutParams().height = dialogHeight;
        scrolledPos.set(headerHeight);

        // on click to actually progress the walkthrough
        screen.setOnClickListener(v -> positionStep6(walkthroughText, walkthroughHeading, fodmapsHeading,
                fodmapsHeadingCopy, fodmapsFrame, promptFocus, headerHeight, fodmapLevelLabel, promptHeader,
                promptFooter, scrolledPos, screenHeight, scrollView, scrollAdjust, screen, headerNextButton,
                nextButton, nutritionHeading, focusPadding, reactionHeading, fineForMeHitbox, okButton, prefs, v));
    }

    /**
     * The walkthrough switches from the small text to the heading, and the focus covers the FODMAP
     * heading and the whole FODMAP frame.
     */
    private void positionStep6(TextView walkthroughText, TextView walkthroughHeading, TextView fodmapsHeading,
                               TextView fodmapsHeadingCopy, FrameLayout fodmapsFrame, FrameLayout promptFocus,
                               int headerOffset, TextView fodmapLevelLabel, FrameLayout promptHeader,
                               FrameLayout promptFooter, AtomicInteger scrolledPos, int screenHeight,
                               ScrollView scrollView, AtomicInteger scrollAdjust, LinearLayout screen,
                               ImageView headerNextButton, ImageView nextButton, TextView nutritionHeading,
                               int focusPadding, TextView reactionHeading, LinearLayout fineForMeHitbox,
                               AppCompatButton okButton, SharedPreferences prefs, View view) {
        walkthroughText.setVisibility(View.GONE);
        walkthroughHeading.setVisibility(View.VISIBLE);

        walkthroughHeading.setText(AppUtils.highlightWords(getResources().getString(R.string.reset_week_screen3_txt6), Arrays.asList("180g", "1 pear")));

        // Uses measured heights. This step relies on the views having been measured by an earlier
        // layout or measure pass.
        int focusHeight = fodmapsHeading.getMeasuredHeight() + fodmapsHeadingCopy.getMeasuredHeight() + fodmapsFrame.getMeasuredHeight();
        promptFocus.getLayoutParams().height = focusHeight;
        int headerHeight = headerOffset + fodmapLevelLabel.getMeasuredHeight() + dpToPx(getContext(), 130);
        promptHeader.getLayoutParams().height = headerHeight;
        promptFooter.getLayoutParams().height = dialogHeight;
        scrolledPos.set(headerHeight + focusHeight);

        // If the focus would end within 200 px of the screen bottom, the view scrolls 200 px. The
        // header then shrinks and the footer grows by the same 200, and scrollAdjust records the
        // shift. For example, screenHeight 1800 and scrolledPos 1700 trigger it.
        if (scrolledPos.get() > screenHeight - 200) {
            scrollView.smoothScrollBy(0, 200); // and scroll a bit more too
            promptFocus.getLayoutParams().height = focusHeight;
            promptHeader.getLayoutParams().height = headerHeight - 200;
            promptFooter.getLayoutParams().height = dialogHeight + 200;
            scrollAdjust.addAndGet(200);
        }

        // on click to actually progress the walkthrough
        screen.setOnClickListener(v -> positionStep7(headerNextButton, nextButton, walkthroughHeading, headerHeight,
                focusHeight, scrollAdjust, promptFocus, nutritionHeading, focusPadding, promptHeader, promptFooter,
                scrolledPos, screenHeight, scrollView, screen, reactionHeading, fineForMeHitbox, okButton, prefs, v));
    }

    /**
     * The highlight moves to the basic nutrition heading, and the Next arrow moves into the
     * header.
     */
    private void positionStep7(ImageView headerNextButton, ImageView nextButton, TextView walkthroughHeading,
                               int headerOffset, int focusHeight, AtomicInteger scrollAdjust, FrameLayout promptFocus,
                               TextView nutritionHeading, int focusPadding, FrameLayout promptHeader,
                               FrameLayout promptFooter, AtomicInteger scrolledPos, int screenHeight,
                               ScrollView scrollView, LinearLayout screen, TextView reactionHeading,
                               LinearLayout fineForMeHitbox, AppCompatButton okButton, SharedPreferences prefs,
                               View view) {
        headerNextButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);

        walkthroughHeading.setText(getResources().getString(R.string.reset_week_screen3_txt7));
        // Half of the scroll made so far is taken back off the header. For example, a scrollAdjust
        // of 200 raises the header by 100.
        int headerHeight = headerOffset + focusHeight - scrollAdjust.get() / 2;
        promptFocus.getLayoutParams().height = nutritionHeading.getMeasuredHeight() + focusPadding;
        promptHeader.getLayoutParams().height = headerHeight;
        promptFooter.getLayoutParams().height = dialogHeight;

        scrolledPos.set(headerHeight);

        if (scrolledPos.get() > screenHeight - 200) {
            scrollView.smoothScrollBy(0, 200); // and scroll a bit more too
            // On overflow the header is cut to 90% and then by a further 200, to follow the extra
            // scroll.
            headerHeight = (int) (headerHeight * 0.9) - 200;
            promptHeader.getLayoutParams().height = headerHeight;
            promptFooter.getLayoutParams().height = dialogHeight + 200;
            scrollAdjust.addAndGet(200);
        }

        // on click to actually progress the walkthrough
        int nextHeaderOffset = headerHeight;
        // nextHeaderOffset is a final copy of headerHeight, which may have been changed above, so
        // the lambda can capture it.
        screen.setOnClickListener(v -> positionStep8(walkthroughHeading, reactionHeading, focusPadding,
                fineForMeHitbox, promptFocus, nextHeaderOffset, nutritionHeading, promptHeader, promptFooter,
                scrolledPos, screenHeight, scrollView, scrollAdjust, screen, headerNextButton, okButton, prefs, v));
    }

    /**
     * The highlight moves to the personal reaction heading and the fine-for-me box. The footer
     * takes what is left of the dialog's height after 85% of the header.
     */
    private void positionStep8(TextView walkthroughHeading, TextView reactionHeading, int focusPadding,
                               LinearLayout fineForMeHitbox, FrameLayout promptFocus, int headerOffset,
                               TextView nutritionHeading, FrameLayout promptHeader, FrameLayout promptFooter,
                               AtomicInteger scrolledPos, int screenHeight, ScrollView scrollView,
                               AtomicInteger scrollAdjust, LinearLayout screen, ImageView headerNextButton,
                               AppCompatButton okButton, SharedPreferences prefs, View view) {
        walkthroughHeading.setText(getResources().getString(R.string.reset_week_screen3_txt8));
        int focusHeight = reactionHeading.getMeasuredHeight() + focusPadding + fineForMeHitbox.getMeasuredHeight();
        promptFocus.getLayoutParams().height = focusHeight;
        int headerHeight = headerOffset + nutritionHeading.getMeasuredHeight() + dpToPx(getContext(), 20);
        promptHeader.getLayoutParams().height = headerHeight;
        promptFooter.getLayoutParams().height = (int) (dialogHeight - headerHeight * 0.85);

        // Overflow here scrolls 200 px but moves the header only 100, and scrollAdjust grows by
        // the same 100.
        if (scrolledPos.get() > screenHeight - 200) {
            scrollView.smoothScrollBy(0, 200); // and scroll a bit more too
            headerHeight -= 100;
            promptHeader.getLayoutParams().height = headerHeight;
            promptFooter.getLayoutParams().height = (int) (dialogHeight - headerHeight * 0.85);
            scrollAdjust.addAndGet(100);
        }

        // on click to actually progress the walkthrough
        int nextHeaderOffset = headerHeight;
        screen.setOnClickListener(v -> positionStep9(headerNextButton, walkthroughHeading, promptFocus, okButton,
                focusPadding, nextHeaderOffset, focusHeight, promptHeader, promptFooter, scrolledPos, screenHeight,
                scrollView, screen, prefs, v));
    }

    /**
     * Last step: the highlight moves to the OK button, with three paddings of room.
     */
    private void positionStep9(ImageView headerNextButton, TextView walkthroughHeading, FrameLayout promptFocus,
                               AppCompatButton okButton, int focusPadding, int headerOffset, int focusHeight,
                               FrameLayout promptHeader, FrameLayout promptFooter, AtomicInteger scrolledPos,
                               int screenHeight, ScrollView scrollView, LinearLayout screen, SharedPreferences prefs,
                               View view) {
        headerNextButton.setVisibility(View.GONE);
        walkthroughHeading.setText(getResources().getString(R.string.reset_week_screen3_txt9));
        promptFocus.getLayoutParams().height = okButton.getMeasuredHeight() + focusPadding * 3;
        int headerHeight = headerOffset + focusHeight;
        promptHeader.getLayoutParams().height = headerHeight;
        promptFooter.getLayoutParams().height = dialogHeight;

        // This step uses a wider 600 px margin, and the header is only trimmed to 95% after the
        // scroll.
        if (scrolledPos.get() > screenHeight - 600) {
            scrollView.smoothScrollBy(0, 200); // and scroll a bit more too
            promptHeader.getLayoutParams().height = (int) (headerHeight * 0.95);
        }

        // on click to actually progress the walkthrough
        screen.setOnClickListener(v -> dismiss());
        // The final tap stores walkthrough step 5 and closes the dialog.
        screen.setOnClickListener(v -> onTutorialFinished(prefs, v));
    }

    /**
     * Starts the food-detail part of the walkthrough (only when its step is 4). Every tap on
     * the screen moves the prompt to the next step.
     */
    private void setupWalkthrough(View rootView) {
        // Reads the step again here, so it is safe to call from anywhere: only step 4 starts this
        // walkthrough.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        int walkthroughPhase = prefs.getInt("6wp walkthrough steps", -1);

        if (walkthroughPhase == 4) {
            TextView dialog_walkthrough_text = rootView.findViewById(R.id.walkthrough_text);
            TextView dialog_walkthrough_heading = rootView.findViewById(R.id.walkthrough_text_header);
            TextView skip_dialog = rootView.findViewById(R.id.skip_tutorial_dialog);
            ImageView next_btn = rootView.findViewById(R.id.next_btn);
            FrameLayout promptFooter = rootView.findViewById(R.id.prompt_footer);
            LinearLayout reset_diary_prompt = rootView.findViewById(R.id.reset_food_detail_prompt);
            LinearLayout screen = rootView.findViewById(R.id.reset_food_detail_screen1);
            FrameLayout promptFocus = rootView.findViewById(R.id.prompt_focus);

            TextView dialog_label = rootView.findViewById(R.id.tv_food_detail_label);
            FrameLayout promptHeader = rootView.findViewById(R.id.prompt_header);
            TextView subLabel = rootView.findViewById(R.id.tv_food_detail_sub_label);
            TextView fodmapsHeading = rootView.findViewById(R.id.tv_heading_fodmaps);
            FrameLayout scrollLayout = rootView.findViewById(R.id.frame_layout_fodmaps);
            TextView fodmapsHeadingCopy = rootView.findViewById(R.id.tv_heading_fodmaps);
            AppCompatButton okButton = rootView.findViewById(R.id.btn_food_detail_ok);

            ScrollView scrollView = rootView.findViewById(R.id.scroll_view);

            ImageView headerNextButton = rootView.findViewById(R.id.next_btn_header);
            TextView basic_nutrition_title = rootView.findViewById(R.id.tv_heading_basic_nutrition);
            TextView reactionHeading = rootView.findViewById(R.id.tv_heading_personal_reaction);
            LinearLayout fineForMeHitbox = rootView.findViewById(R.id.hitbox_fine_for_me);

            next_btn.setVisibility(View.VISIBLE);
            dialog_walkthrough_text.setVisibility(View.VISIBLE);
            dialog_walkthrough_heading.setVisibility(View.GONE);
            skip_dialog.setVisibility(View.VISIBLE);
            reset_diary_prompt.setVisibility(View.VISIBLE);

            // Skipping stores the end marker and opens the skip dialog. It does not move the
            // stored walkthrough step on.
            skip_dialog.setOnClickListener(v -> onTutorialSkipped(prefs, v));

            // Measures the whole dialog once. dialogHeight is the base height for every step's
            // footer.
            rootView.measure(0,0);
            dialogHeight = rootView.getMeasuredHeight();
            dialog_label.measure(0,0);
            int labelHeight = dialog_label.getMeasuredHeight();
            int screenHeight = AppUtils.getScreenHeight();
            // The first focus is the title label plus 10 px.
            int focusHeight = labelHeight + 10;

            promptFocus.getLayoutParams().height = focusHeight;
            promptFooter.getLayoutParams().height = dialogHeight + dpToPx(getContext(), 90);

            // One shared pair of counters for the whole chain: how far the view has scrolled, and
            // where the current focus sits.
            AtomicInteger scrollAdjust = new AtomicInteger();
            AtomicInteger scrolledPos = new AtomicInteger();

            // The first tap starts positionStep4. Each step then sets the listener for the next.
            screen.setOnClickListener(v -> positionStep4(dialog_walkthrough_text, subLabel, promptFocus,
                    focusHeight, promptHeader, promptFooter, scrolledPos, screen, rootView,
                    dialog_walkthrough_heading, fodmapsHeading, fodmapsHeadingCopy, scrollLayout, screenHeight, scrollView,
                    scrollAdjust, headerNextButton, next_btn, basic_nutrition_title, reactionHeading, fineForMeHitbox, okButton,
                    prefs, v));
        }
    }

    /**
     * Closes without saving anything. Amount and unit changes only affect this dialog's copies of
     * food and combo.
     */
    private void onOkClicked(View view) {
        dismiss();
    }

    private void onPersonaliseInfoClicked(View view) {
        setPersonalisePanelVisible(true);
    }

    private void onPersonaliseCancelClicked(View view) {
        setPersonalisePanelVisible(false);
    }

    /**
     * Closes through the dialog itself. The fragment's onDismiss still runs and hides the
     * keyboard.
     */
    private void onCloseClicked(View view) {
        getDialog().dismiss();
    }

    // Toggles the fine-for-me state; tapping it again clears it.
    private void onFineForMeClicked(View view) {
        // click again to remove
        int value = (problemState == 0) ? -1 : 0;
        // Tapping fine-for-me when it is already set clears the mark to -1. Otherwise it sets 0.
        problemState = value;

        // A new record with the current time as its id is stored. A food fills the food id slot
        // and a combo fills the combo slot with its creation time; the other slots are -1.
        if (food != null) repository.insertProblemFood(new ProblemFood(System.currentTimeMillis(), (int) food.fid, -1L, -1L, -1L, value));
        else if (combo != null) repository.insertProblemFood(new ProblemFood(System.currentTimeMillis(), -1, -1L, combo.combo_created_on, -1L, value));

        // Uploads the stored marks with no callback, then recolours the boxes from the new state.
        repository.uploadProblemFoods(null);

        applyProblemColors(rootView, repository);

        // The listener's row is keyed by fid for a food, or by combo_created_on for a combo.
        if (listener != null) {
            listener.removeRowModel(food != null ? food.fid : combo.combo_created_on);
        }
    }

    // Toggles the problem-food state; tapping it again clears it.
    private void onProblemFoodClicked(View view) {
        // click again to remove
        int value = (problemState == 1) ? -1 : 1;
        // Tapping problem-food when it is already set clears the mark to -1. Otherwise it sets 1.
        // The rest follows the fine-for-me handler.
        problemState = value;

        if (food != null) repository.insertProblemFood(new ProblemFood(System.currentTimeMillis(), (int) food.fid, -1L, -1L, -1L, value));
        else if (combo != null) repository.insertProblemFood(new ProblemFood(System.currentTimeMillis(), -1, -1L, combo.combo_created_on, -1L, value));

        repository.uploadProblemFoods(null);

        applyProblemColors(rootView, repository);

        if (listener != null) {
            listener.removeRowModel(food != null ? food.fid : combo.combo_created_on);
        }
    }

    /**
     * Switches between the general and the challenge point sets, keeping the selected fodmap.
     */
    private void onPersonaliseToggled(CompoundButton compoundButton, boolean isChecked) {
        // The selected FODMAP is read before the adapter swap and applied to the new adapter, so
        // the highlight and the ring stay on the same type.
        int selectedFodmap = -1;
        if (fodmapList.getAdapter() != null) selectedFodmap = ((FodmapAdapter) fodmapList.getAdapter()).getSelectedFodmapId();

        // Checked shows the challenge set and unchecked shows the general set. The ring's
        // passed-points figure follows the set shown.
        if (isChecked) {
            fodmapList.setAdapter(challengeAdapter);
            ringView.updatePassedPoints(challengeTotal);
        }
        else {
            fodmapList.setAdapter(generalAdapter);
            ringView.updatePassedPoints(fodmapTotal);
        }
        ((FodmapAdapter) fodmapList.getAdapter()).setSelectedFodmapId(selectedFodmap);

        // The ring and the level text both depend on the switch, so they are refreshed after the
        // swap.
        animateRing();
        updateCompatibilityText();
    }

    /**
     * Empties the ring, shows the challenge list with nothing selected and updates the empty-state
     * views. It does not start a ring animation itself.
     */
    private void switchToChallengeList() {
        ringView.clearArcs();

        fodmapList.setAdapter(challengeAdapter);
        ((FodmapAdapter) fodmapList.getAdapter()).setSelectedFodmapId(-1);
        fodmapList.getAdapter().notifyDataSetChanged();

        updateEmptyState();
    }

    private void onTutorialSkipped(SharedPreferences prefs, View view) {
        // Writes the value 11 under "Tutorial ended" before the skip dialog opens.
        prefs.edit().putInt("Tutorial ended", 11).apply();

        SkipTutorialDialog dialog = new SkipTutorialDialog();
        AppUtils.showDialog(activity, dialog);
    }

    /**
     * Moving the stored walkthrough step to 5 stops onCreateView from starting this walkthrough
     * again.
     */
    private void onTutorialFinished(SharedPreferences sp, View view) {
        sp.edit().putInt("6wp walkthrough steps", 5).apply();
        dismiss();
    }

    /**
     * Turns a per-100 g value into the amount for the given grams. For example, 4 g per 100 g at
     * 250 g gives 10 g.
     */
    private float scaleNutrient(float value, float serving) {
        return value / 100.0F * serving;
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 50 dp at
        // density 2.625 is 131.25 and becomes 131.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Grams per unit for combos. Units 1 and 9 use servingScale, unit 7 uses 28.3495, and every
     * other code counts as 1 gram. For example, 3 of unit 7 gives 85.0485, which recalculateAmount
     * rounds to 85.
     */
    public static float unitScale(int unit) {
        return switch(unit) {
            case 1, 9 -> servingScale;
            case 7 -> 28.3495F;
            default -> 1f;
        };
    }

    /**
     * Width in pixels of the activity's default display, read through the window manager.
     */
    public static int getScreenWidth(AppCompatActivity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Hides the soft keyboard from whatever view has focus, so it does not stay open after the
        // amount field goes away.
        View currentFocus = requireActivity().getCurrentFocus();
        if (currentFocus != null) {
            AppUtils.hideKeyboard(currentFocus);
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window takes 95% of the screen width and wraps its height. For example, a 1080
            // px screen gives 1026 px. The transparent background lets the layout's own rounded
            // shape show.
            int width = (int)(getScreenWidth(activity) * .95);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Called by the FODMAP adapters, which were given this dialog as their listener. It animates
     * the ring to the current selection and updates the label under it.
     */
    @Override
    public void onComplete() {
        animateRing();
        // show the selected fodmap's name, or the RDA label when none is selected
        if (fodmapList.getAdapter() != null && ((FodmapAdapter) fodmapList.getAdapter()).getSelectedFodmapId() != -1) {
            // Indexed by FODMAP id, so slots 0 and 5 are blank and the other names sit at ids 1 to
            // 4 and 6 to 8.
            String[] names = new String[] {
                    "", getString(R.string.fructose), getString(R.string.lactose), getString(R.string.sorbitol),
                    getString(R.string.inulin), "", getString(R.string.mannitol), getString(R.string.fos), getString(R.string.gos)
            };

            // The adapter's selected id is used directly as the array index.
            rdaLabel.setText(names[((FodmapAdapter) fodmapList.getAdapter()).getSelectedFodmapId()]);
            showArcs = true;
        }
        else {
            showTotal = true;
            rdaLabel.setText(getString(R.string.compatibility_of_rda));
        }
    }
}
