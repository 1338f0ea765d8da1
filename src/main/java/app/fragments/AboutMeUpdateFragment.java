package app.fragments;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.dialogs.CountryListDialog;
import app.util.KeyboardUtil;
import app.database.AnswerTable;
import app.database.SymptomAdapter;

/**
 * <h1>A class for the profile menu options</h1>
 * Simple fragments that work as boxes for each of the selected
 * profile data: age, weight, height, etc. This component is responsible
 * for the collection of those data and formatting for later display
 * and persisting.
 */
public class AboutMeUpdateFragment extends Fragment{

    /***********  FIELDS  ************/
    // extra data bundle keys
    private static final String EXTRA_DATA = "extra";
    private static final String ADD_HEADER = "add_header";

    // answer variables
    private String country = "";
    private int question_id;
    private long answered_on;
    private boolean answered;

    private boolean addHeader = true;

    // root view and listener used to follow the soft keyboard
    private View keyboardRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    // answer variables for height and weight
    private int heightValue;
    private int heightInches;
    private int heightUnit;

    private int weightUnit;
    private int weightValue;

    private int birthYear;
    private String sex = "";

    // tags for different property chip options
    private final String problemFoodChipTag="problem food chip";
    private final String commonSymptomChipTag = "common symptom chip";

    // respective UI elements
    private NestedScrollView scrollView;

    private CheckedTextView[] foodOptions, symptomOptions;

    private ChipGroup foodChipGroup, symptomChipGroup;
    private LinearLayout chipContainer;
    private AutoCompleteTextView foodInput, symptomInput;

    private TextView titleView;

    private LinearLayout foodProblemsLayout, symptomsLayout, weightLayout,
            heightLayout, yearLayout, countryLayout, sexLayout;

    private AppCompatButton updateButton;

    /***********  selected items  ************/
    private String problemFoods = "";
    private String commonSymptoms = "";

    private final ArrayList<String> symptomList = new ArrayList<>();

    // layout setting
    private boolean settingsMode = false;

    /***********  METHODS  ************/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // let the window resize when the soft keyboard is shown
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        // work on the bundle
        if (getArguments() != null) {
            // set the extra data
            final Answer data = getArguments().getParcelable(EXTRA_DATA);
            // Assumes any arguments bundle carries an Answer under EXTRA_DATA; if it does not,
            // this line throws.
            question_id = data.qid;

            answered_on = data.answered_on;
            // A positive answered_on marks an existing answer. Submit handlers then update that
            // record through submitAnswer instead of inserting a new one with saveAnswerLocally.
            this.answered = data.answered_on > 0;

            restoreAnswer(question_id, data.getAnswer(), answered);

            // check if we need to add header or not
            addHeader =  getArguments().getBoolean(ADD_HEADER);
        }

        // adjust layout for the soft keyboard dynamically
        final View view = KeyboardUtil.getRootView(requireActivity());
        // The listener is attached to the activity's root view and fires on every layout pass, so
        // it keeps the button in step with the keyboard while this fragment is shown.
        keyboardRootView = view;
        keyboardLayoutListener = () -> toggleButtonForKeyboard(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

    }

    @Override
    public void onDestroy() {
        if (keyboardRootView != null && keyboardLayoutListener != null) {
            keyboardRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardRootView = null;
        keyboardLayoutListener = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate main layout and additional views for each question
        final ViewGroup updateMain = (ViewGroup) inflater.inflate(R.layout.fragment_about_me_update, container, false);

        // hide or show toolbar
        if (addHeader) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            TextView title = updateMain.findViewById(R.id.heading_name);
            ImageView backArrow = updateMain.findViewById(R.id.back_arrow);

            title.setText(R.string.about_me);
            backArrow.setOnClickListener(v -> onBackClicked(updateMain, v));
        } else {
            updateMain.findViewById(R.id.simple_toolbar).setVisibility(View.GONE);
        }

        // Handles the hide/show stuff
        scrollView = updateMain.findViewById(R.id.sv_nested);

        titleView = updateMain.findViewById(R.id.tv_update_title);
        foodProblemsLayout = updateMain.findViewById(R.id.ll_food_problems);
        symptomsLayout = updateMain.findViewById(R.id.ll_common_symptoms);
        weightLayout = updateMain.findViewById(R.id.ll_weight);
        heightLayout = updateMain.findViewById(R.id.ll_height);
        yearLayout = updateMain.findViewById(R.id.ll_year_of_birth);
        countryLayout = updateMain.findViewById(R.id.ll_country_of_residence);
        sexLayout = updateMain.findViewById(R.id.ll_sex);
        // Button
        updateButton = updateMain.findViewById(R.id.btn_update_answer);

        //sets the fragment for settings layout
        if (settingsMode) {
            // set scroll view height
            scrollView.getLayoutParams().height = (int) AppUtils.dpToPx(getActivity(), 330);

            // remove padding around ll_common_symptoms, we have no header in settings
            symptomsLayout.setPadding(0, 0, 0, 0);

            // remove any padding for symptoms view chip-group
            updateMain.findViewById(R.id.symptom_chip_group).setPadding(0, 0, 0, 0);

            // set margin on the update button
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) updateButton.getLayoutParams();
            params.topMargin = (int) AppUtils.dpToPx(getActivity(), 30);
            params.bottomMargin = (int) AppUtils.dpToPx(getActivity(), 40);
        }

        // The numeric ids must match the ids passed to submitAnswer and saveAnswerLocally in each
        // section's submit handler, and the cases in restoreAnswer.
        switch (question_id) {
            case 1: // sex
                showSexSection(updateMain, sex);
                break;
            case 2: // year of birth
                showBirthYearSection(updateMain, birthYear);
                break;
            case 3: // country of residence
                showCountrySection(updateMain, country);
                break;
            case 4: // weight
                showWeightSection(updateMain);
                break;
            case 5: // height
                showHeightSection(updateMain);
                break;
            case 10: // symptoms
                bindSymptomSection(updateMain);
                break;
            case 12: // problems foods stuff
                showFoodSection(updateMain);
                break;
            default:
                break;
        }

        return updateMain;
    }

    /** Hides the keyboard and goes back
     */
    private void onBackClicked(ViewGroup updateMain, View backArrow) {

        // hides keyboard and goes back
        if (updateMain.findViewById(R.id.problem_food_input_container) != null) {
            KeyboardUtil.hideKeyboard(requireContext(), updateMain.findViewById(R.id.problem_food_input_container));
        } else if (updateMain.findViewById(R.id.symptom_input_container) != null) {
            KeyboardUtil.hideKeyboard(requireContext(), updateMain.findViewById(R.id.symptom_input_container));
        }

        requireActivity().onBackPressed();

    }

    /** Creates a new instance of AboutMeUpdateFragment with a header.
     *  Saving data that need to be transferred to the fragment is done via extra data parcelable
     *  using setArguments() of the super fragment class
     *
     * @param answer the question instance and it's answer
     * @return a new instance of type AboutMeUpdateFragment
     */
    public static AboutMeUpdateFragment newInstance(Answer answer) {
        final AboutMeUpdateFragment fragment = new AboutMeUpdateFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DATA, answer);
        args.putBoolean(ADD_HEADER, true);
        fragment.setArguments(args);

        return fragment;
    }

    /** Creates a new instance of AboutMeUpdateFragment with or without a header.
     *  Saving data that need to be transferred to the fragment is done via extra data parcelable
     *  using setArguments() of the super fragment class
     *
     * @param answer the question instance and it's answer
     * @param includeHeader boolean: whether to include a header
     * @return a new instance of type AboutMeUpdateFragment with or
     * without a header -- depending on the boolean flag.
     */
    public static AboutMeUpdateFragment newInstanceWithHeader(Answer answer, boolean includeHeader) {
        final AboutMeUpdateFragment fragment = new AboutMeUpdateFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DATA, answer);
        args.putBoolean(ADD_HEADER, includeHeader);
        fragment.setArguments(args);

        return fragment;
    }

    private void toggleButtonForKeyboard(View view) {
        Rect r = new Rect();

        // r will be populated with the coordinates of your view that area still visible.
        view.getWindowVisibleDisplayFrame(r);

        // The visible frame ends above the soft keyboard, so the gap between the root view's
        // height and r.bottom approximates the keyboard's height. On a 2000 px root, a gap above
        // 300 px hides the update button.
        int heightDiff = view.getRootView().getHeight() - r.bottom;
        if (heightDiff > view.getRootView().getHeight() * 0.15) {
            // if more than 15% of the screen, its probably a keyboard...
            if (updateButton != null)
                updateButton.setVisibility(View.GONE);
        } else {
            if (updateButton != null)
                updateButton.setVisibility(View.VISIBLE);
        }
    }

    private void showSexSection(View updateMain, String sex) {
        titleView.setText(R.string.user_settings_sex);

        updateButton.setText(R.string.update_sex);
        sexLayout.setVisibility(View.VISIBLE);
        CheckedTextView male = updateMain.findViewById(R.id.question_male);
        CheckedTextView female = updateMain.findViewById(R.id.question_female);
        CheckedTextView other = updateMain.findViewById(R.id.question_other);
        CheckedTextView declined = updateMain.findViewById(R.id.question_prefer_not_to_say);

        switch (sex) {
            case "Male":
                male.setChecked(true);
                break;
            case "Female":
                female.setChecked(true);
                break;
            case "Other":
                other.setChecked(true);
                break;
            case "Prefer not to say":
                declined.setChecked(true);
                break;
            default:
                break;
        }

        // Each handler makes its option exclusive: it clears the other three and un-bolds them.
        // Tapping the checked option again clears it, but the sex field keeps its last value.
        male.setOnClickListener(v -> onMaleClicked(male, female, other, declined, v));
        female.setOnClickListener(v -> onFemaleClicked(female, male, other, declined, v));
        other.setOnClickListener(v -> onOtherClicked(other, female, male, declined, v));
        declined.setOnClickListener(v -> onPreferNotToSayClicked(declined, female, male, other, v));

        updateButton.setOnClickListener(v -> onSexSubmit(v));
    }

    private void onSexSubmit(View v) {
        if (answered) {
            submitAnswer(1, sex);
        } else {
            saveAnswerLocally(1, sex);
        }
        getFragmentManager().popBackStack();
    }

    private void onPreferNotToSayClicked(CheckedTextView declined, CheckedTextView female, CheckedTextView male, CheckedTextView other, View v) {
        if (declined.isChecked()) {
            // uncheck
            declined.setChecked(false);
            // reset font
            declined.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
        } else {
            female.setChecked(false);
            male.setChecked(false);
            other.setChecked(false);
            declined.setChecked(true);

            female.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            male.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            other.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));

            declined.setTypeface(declined.getTypeface(), Typeface.BOLD);

            sex = "Prefer not to say";
        }
    }

    private void onOtherClicked(CheckedTextView other, CheckedTextView female, CheckedTextView male, CheckedTextView declined, View v) {
        if (other.isChecked()) {
            // uncheck
            other.setChecked(false);
            // reset font
            other.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
        } else {
            female.setChecked(false);
            male.setChecked(false);
            other.setChecked(true);
            declined.setChecked(false);

            declined.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            female.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            male.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));

            other.setTypeface(other.getTypeface(), Typeface.BOLD);

            sex = "Other";
        }

    }

    private void onFemaleClicked(CheckedTextView female, CheckedTextView male, CheckedTextView other, CheckedTextView declined, View v) {
        if (female.isChecked()) {
            // uncheck
            female.setChecked(false);
            // reset font
            female.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
        } else {
            female.setChecked(true);
            male.setChecked(false);
            other.setChecked(false);
            declined.setChecked(false);

            declined.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            male.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            other.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));

            female.setTypeface(female.getTypeface(), Typeface.BOLD);

            sex = "Female";
        }
    }

    private void onMaleClicked(CheckedTextView male, CheckedTextView female, CheckedTextView other, CheckedTextView declined, View v) {
        if (male.isChecked()) {
            // uncheck
            male.setChecked(false);
            // reset font
            male.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
        } else {
            male.setChecked(true);
            female.setChecked(false);
            other.setChecked(false);
            declined.setChecked(false);

            declined.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            female.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
            other.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));

            male.setTypeface(male.getTypeface(), Typeface.BOLD);

            sex = "Male";
        }
    }

    /** set flag for settings layout
     *
     */
    public void enableSettingsLayout() {
        settingsMode = true;
    }

    private void showHeightSection(View updateMain) {
        titleView.setText(R.string.user_settings_height);

        updateButton.setText(R.string.update_height);
        heightLayout.setVisibility(View.VISIBLE);

        NumberPicker heightPicker = updateMain.findViewById(R.id.height_picker);
        heightPicker.setMaxValue(230);
        heightPicker.setMinValue(30);
        // setValue clamps to the picker range, so the value read back below is always within
        // 30..230 even if a stored height lies outside it.
        heightPicker.setValue(heightValue);
        // div color
        setDividerColor(heightPicker, getResources().getColor(R.color.colorSecondary));
        //  set text color
        heightPicker.setTextColor(getResources().getColor(R.color.textPrimary));

        heightValue = heightPicker.getValue();
        heightPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHeightChanged(heightPicker, picker, oldVal, newVal));

        NumberPicker inchPicker = updateMain.findViewById(R.id.height_inch_picker);
        inchPicker.setMaxValue(12);
        inchPicker.setMinValue(0);
        inchPicker.setValue(6);
        inchPicker.setVisibility(View.GONE);
        inchPicker.setDisplayedValues(new String[] {"0\"", "1\"", "2\"", "3\"",
                "4\"", "5\"", "6\"", "7\"",
                "8\"", "9\"", "10\"", "11\"",
                "12\""});
        // set div color
        setDividerColor(inchPicker, getResources().getColor(R.color.colorSecondary));

        heightInches = inchPicker.getValue();
        inchPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onInchesChanged(inchPicker, picker, oldVal, newVal));

        NumberPicker unitPicker = updateMain.findViewById(R.id.height_unit_picker);
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(1);
        heightUnit = unitPicker.getValue();
        unitPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onHeightUnitChanged(unitPicker, heightPicker, inchPicker, updateMain, picker, oldVal, newVal));
        unitPicker.setDisplayedValues(new String[] {"cm", "in"});
        // set div color
        setDividerColor(unitPicker, getResources().getColor(R.color.colorSecondary));
        //  set text color
        unitPicker.setTextColor(getResources().getColor(R.color.textPrimary));

        updateButton.setOnClickListener(v -> onHeightSubmit(v));
    }

    private void onInchesChanged(NumberPicker inchPicker, NumberPicker picker, int oldVal, int newVal) {
        heightInches = inchPicker.getValue();
    }

    private void onHeightSubmit(View v) {
        // height unit picker: cm --> in, 0 to 1
        String heightAnswer;
        if (heightUnit == 0) { // cm
            heightAnswer = String.valueOf(heightValue);
        } else { //  ft/inch
            // In the imperial unit the main picker holds feet and the second picker holds inches;
            // both are converted to centimetres before saving. For example, 5 ft 6 in gives 5 ×
            // 30.48 + 6 × 2.54 = 167.64, which rounds to "168".
            heightAnswer = String.valueOf(Math.round(heightValue * 30.48 + heightInches * 2.54));
        }

        if (answered) {
            submitAnswer(5, heightAnswer);
        } else {
            saveAnswerLocally(5, heightAnswer);
        }
        getFragmentManager().popBackStack();
    }

    private void showWeightSection(View updateMain) {
        titleView.setText(R.string.user_settings_weight);
        // button text
        updateButton.setText(R.string.update_weight);
        weightLayout.setVisibility(View.VISIBLE);
        // number picker 1 for weight values - different behavior depending on the unit of measure
        NumberPicker weightPicker = updateMain.findViewById(R.id.weight_picker);
        weightPicker.setMaxValue(999);
        weightPicker.setMinValue(10);
        // A stored weight outside 10..999 is clamped by setValue, and the clamped value is read
        // back into weightValue.
        weightPicker.setValue(weightValue);
        weightValue = weightPicker.getValue();
        weightPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onWeightChanged(weightPicker, picker, oldVal, newVal));
        //  set text color
        weightPicker.setTextColor(getResources().getColor(R.color.textPrimary));
        setDividerColor(weightPicker, getResources().getColor(R.color.colorSecondary));

        // number picker 2 - measurement unit to localize the data
        NumberPicker unitPicker = updateMain.findViewById(R.id.weight_unit_picker);
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(1);
        // set default value
        unitPicker.setValue(weightUnit);
        unitPicker.setDisplayedValues(new String[] {"kg", "lbs"});
        // set div color
        setDividerColor(unitPicker, getResources().getColor(R.color.colorSecondary));

        unitPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onWeightUnitPicked(unitPicker, weightPicker, picker, oldVal, newVal));

        //  set text color
        unitPicker.setTextColor(getResources().getColor(R.color.textPrimary));

        // This second registration replaces the listener set a few lines above; a unit change
        // records weightUnit and switches the picker range and value through
        // onWeightUnitPicked.
        unitPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onWeightUnitPicked(unitPicker, weightPicker, picker, oldVal, newVal));

        updateButton.setOnClickListener(v -> onWeightSubmit(v));
    }

    private void onWeightSubmit(View v) {
        String weightAnswer;
        if (weightUnit == 0) { // kg
            weightAnswer = String.valueOf(weightValue);
        } else { //  lbs
            // Pounds are converted to kilograms and rounded before saving, so the stored weight is
            // always in kg. For example, 176 lbs / 2.20462 ≈ 79.83, which becomes "80".
            weightAnswer = String.valueOf((Math.round((double) (weightValue/2.20462f))));
        }

        if (answered) {
            submitAnswer(4, weightAnswer);
        } else {
            saveAnswerLocally(4, weightAnswer);
        }
        getFragmentManager().popBackStack();

    }

    /** shows the year of birth picker
     *
     * @param updateMain the main view for the updating fragment which is the layout containing
     *                   all other layouts for the different types of question categories.
     * @param birthYear the year initially selected in the picker
     */
    private void showBirthYearSection(View updateMain, int birthYear) {
        titleView.setText(R.string.user_settings_year_of_birth);
        updateButton.setText(R.string.update_year_of_birth);

        yearLayout.setVisibility(View.VISIBLE);

        NumberPicker yearPicker = updateMain.findViewById(R.id.year_picker);
        yearPicker.setMaxValue(2020);
        yearPicker.setMinValue(1900);
        // A stored year outside 1900..2020 is clamped by setValue; the clamped value becomes
        // this.birthYear.
        yearPicker.setValue(birthYear);
        setDividerColor(yearPicker, getResources().getColor(R.color.colorSecondary));
        // set text color
        yearPicker.setTextColor(getResources().getColor(R.color.textPrimary));

        this.birthYear = yearPicker.getValue();
        yearPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onBirthYearChanged(yearPicker, picker, oldVal, newVal));

        updateButton.setOnClickListener(v -> onBirthYearSubmit(yearPicker, v));
    }

    private void onBirthYearSubmit(NumberPicker yearPicker, View v) {
        String birthYearAnswer = String.valueOf(yearPicker.getValue());
        if (answered) {
            submitAnswer(2, birthYearAnswer);
        } else {
            saveAnswerLocally(2, birthYearAnswer);
        }
        getFragmentManager().popBackStack();
    }

    /** shows the country selector; the list holds the display names of all ISO countries
     *
     * @param updateMain the main view containing the country layout
     * @param country the current answer for the country
     */
    private void showCountrySection(View updateMain, String country) {
        titleView.setText(R.string.user_settings_country);
        countryLayout.setVisibility(View.VISIBLE);
        updateButton.setText(R.string.update_country);

        String[] isoCountries = Locale.getISOCountries();
        ArrayList<String> countries = new ArrayList<>();
        for (String code : isoCountries) {
            // The list holds each ISO code's display name in the default locale, sorted
            // alphabetically for the picker.
            countries.add(new Locale("", code).getDisplayCountry());
        }
        Collections.sort(countries);
        for (String name : countries) {
            System.out.println(name);
        }

        AppCompatButton countryButton = updateMain.findViewById(R.id.question_country);
        countryButton.setOnClickListener(v -> showCountryPicker(countries, countryButton, v));
    }

    //   FOR FOOD PROBLEMS ===================
    private void showFoodSection(View updateMain) {
        // title and subtitle
        titleView.setText(R.string.user_settings_problem_foods_text);

        // show the layout
        foodProblemsLayout.setVisibility(View.VISIBLE);

        // question scribble
        updateMain.findViewById(R.id.problem_food_input_container).setVisibility(View.VISIBLE);
        chipContainer = updateMain.findViewById(R.id.chip_container);
        chipContainer.setVisibility(View.GONE);
        foodChipGroup = updateMain.findViewById(R.id.food_chip_group);

        // selectable options
        foodOptions = new CheckedTextView[] {updateMain.findViewById(R.id.answer_dairy),
                updateMain.findViewById(R.id.answer_meat),
                updateMain.findViewById(R.id.answer_eggs),
                updateMain.findViewById(R.id.answer_high_fat),
                updateMain.findViewById(R.id.answer_bread),
                updateMain.findViewById(R.id.answer_pasta),
                updateMain.findViewById(R.id.answer_beans),
                updateMain.findViewById(R.id.answer_coffee),
                updateMain.findViewById(R.id.answer_sweeteners),
                updateMain.findViewById(R.id.answer_sodas),
                updateMain.findViewById(R.id.answer_alcohol),
                updateMain.findViewById(R.id.answer_garlic_onions),
                updateMain.findViewById(R.id.answer_fruit),
                updateMain.findViewById(R.id.answer_dried_fruit),
                updateMain.findViewById(R.id.answer_spicy_food),
        };

        for (CheckedTextView option : foodOptions) option.setOnClickListener(v -> onFoodOptionClick(option, v));

        // Stored foods that equal an option's label tick that option; any other text becomes a
        // removable chip. The comparison is exact and case-sensitive, unlike appendItem.
        for (String item : problemFoods.split("\\s*,\\s*")) {
            boolean matched = false;

            for (CheckedTextView option : foodOptions) {
                String foodOption = option.getText().toString();
                if (item.equals(foodOption)) {
                    matched = true;

                    option.setChecked(true);
                    option.setTypeface(option.getTypeface(), Typeface.BOLD);
                    break;
                }
            }

            if (!matched) { // case if the list of items were not found
                addChip(problemFoodChipTag, item);
                chipContainer.setVisibility(View.VISIBLE);
            }

            problemFoods = appendItem(problemFoods, item);
        }

        // question scribble
        foodInput = updateMain.findViewById(R.id.question_problem_foods);
        foodInput.setOnEditorActionListener((v, actionId, event) -> onFoodEditorAction(v, actionId, event));

        updateButton.setText(R.string.update_problem_foods);
        updateButton.setOnClickListener(this::onFoodSubmit);
    }

    /** from the onclicklistenr of the exiting food options
     *
     * @param option the checkbox view item
     * @param v the view where the respective checkbox is located
     */
    private void onFoodOptionClick(CheckedTextView option, View v) {
        toggleOption(option, problemFoodChipTag);
    }

    /** adds or removes a choice-chip from the UI collectively along with a highlight
     *
     * @param option checkbox item view
     * @param chipType the name or key of the chip type (e.g., problemFoodChipTag, commonSymptomChipTag)
     */
    private void toggleOption(CheckedTextView option, String chipType) {
        String item = option.getText().toString();

        // toggle the final data point
        option.setChecked(!option.isChecked());

        // toggle the chip and the layout; the button names the list being edited
        updateButton.setText(problemFoodChipTag.equals(chipType) ? R.string.update_problem_foods : R.string.update_common_symptoms);
        if (option.isChecked()) {
            // The literal must stay equal to problemFoodChipTag; every other tag is treated as a
            // symptom.
            if ("problem food chip".equals(chipType)) {
                problemFoods = appendItem(problemFoods, item);
            } else {
                commonSymptoms = appendItem(commonSymptoms, item);
            }

            // highlight the selected option
            option.setTypeface(option.getTypeface(), Typeface.BOLD);
        } else {
            // A deselected option is removed through removeChip, which also drops the item from
            // the saved list.
            removeChip(chipType, item);
            // reset the font of the deselected option
            option.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_medium));
        }

    }

    /** from the onclicklistenr of the exiting choice chip
     *
     * @param chip the chip-view
     * @param v the view where the respective checkbox is located
     */
    private void onChipClose(String chipType, Chip chip, View v) {
        String item = chip.getText().toString();
        removeChip(chipType, item);
    }

    /** removes an existing chip from the view and updates the important data fields
     *
     * @param chipType the name or key of the chip type (e.g., problemFoodChipTag, commonSymptomChipTag)
     * @param item the string name of the item that will be removed
     */
    private void removeChip(String chipType, String item) {
        // remove problem food item chip
        if (chipType.equals(problemFoodChipTag)) {
            // The lookup relies on addChip tagging each chip with its exact text. If the item has
            // no chip, removeView receives null.
            Chip chip = foodChipGroup.findViewWithTag(item);

            if (foodOptions != null) {
                // remove chip if already present in the views
                foodChipGroup.removeView(chip);

                // uncheck the checked box
                for (CheckedTextView option : foodOptions) { // toggle foods problems
                    String compItem = option.getText().toString();
                    if (item.equals(compItem)) option.setChecked(false);
                }

                if (foodChipGroup.getChildCount() == 0) {
                    chipContainer.setVisibility(View.GONE);
                }
            }

            // The item is dropped from the saved list even when the view arrays are not built, so
            // the data stays in step with the UI.
            problemFoods = removeFromList(problemFoods, item);
        }
        // remove symptom item chip
        if (chipType.equals(commonSymptomChipTag)) {
            Chip chip = symptomChipGroup.findViewWithTag(item);

            if (symptomOptions != null) {
                // remove chip if already present in the views
                symptomChipGroup.removeView(chip);

                // uncheck the checked box
                for (CheckedTextView option : symptomOptions) { // toggle symptoms
                    String compItem = option.getText().toString();
                    if (item.equals(compItem)) option.setChecked(false);
                }

                if (symptomChipGroup.getChildCount() == 0) {
                    chipContainer.setVisibility(View.GONE);
                }
            }

            commonSymptoms = removeFromList(commonSymptoms, item);
        }
    }

    private  String removeFromList(String list, String item) {
        // remember old items
        String[] oldItems = list.split("\\s*,\\s*");

        // remove unchecked item
        String updatedItems = "";
        for (String oldItem : oldItems) {
            if (!oldItem.equals(item)) {
                updatedItems = appendItem(updatedItems, oldItem);
            }
        }

        // The comparison is exact, whereas appendItem ignores case and spaces when it rebuilds the
        // list, which also removes any duplicates.
        list = updatedItems;
        return list;
    }


    /** from the onclicklistenr of the exiting save and continue button for
     * the existing food options
     *
     * @param v the view where the respective checkbox is located
     */
    private void onFoodSubmit(View v) {
        // save the food item data
        if (answered) {
            submitAnswer(12, collectProblemFoods());
        } else {
            saveAnswerLocally(12, collectProblemFoods());
        }

        getFragmentManager().popBackStack();
    }

    /** reads the UI for the checked elements and adds the items to the problemFoods list
     *
     * @return string separated by comma for the problem food items
     */
    private String collectProblemFoods() {
        // Ticked options are appended again before returning; appendItem ignores duplicates, so
        // the list gains only options not already in it.
        for (CheckedTextView option : foodOptions) {
            if (option.isChecked()) {
                String item = option.getText().toString();
                problemFoods = appendItem(problemFoods, item);
            }
        }

        return problemFoods;
    }


    /**
     * @param country the button showing the selected country
     * @param countryNameStr the name of the selected country
     */
    private void bindCountryOption(AppCompatButton country, final String countryNameStr) {
        country.setText(countryNameStr);

        updateButton.setOnClickListener(v -> onCountrySelected(countryNameStr, v));

    }

    /** action listener of updateButton for a newly selected country
     *
     * @param countryNameStr the display name of the country that may contain spaces
     * @param v the view that represents the button that has been clicked
     */
    private void onCountrySelected(String countryNameStr, View v) {
        if (answered) {
            submitAnswer(3, countryNameToCode(countryNameStr));
        } else {
            saveAnswerLocally(3, countryNameToCode(countryNameStr));
        }
        getFragmentManager().popBackStack();
    }

    /** converts the display name of a country to its iso-code
     *
     * @param country display name of the country
     * @return a 2 alphabet long iso code of the country, or the given name if none matches
     */
    private String countryNameToCode(String country) {
        // ISO 3166-1 alpha-2 code:
        // 1. a list of iso countries
        final String[] countriesList = Locale.getISOCountries();

        // 2. a string for the country code
        String countryCode = "";

        // 3. a counter for iterating over the list
        int i=0;
        for (; i<countriesList.length; i++) {
            // Names are compared in the default locale's display language, the same language
            // showCountrySection uses to build the list, so a picked name maps back to its
            // two-letter code. If no name matches, the name itself is stored.
            Locale locale = new Locale("", countriesList[i]);

            // 4. compare the NAME of the countries
            if (locale.getDisplayCountry().equals(country)) {
                countryCode = countriesList[i]; // 2 alphabet long ISO CODE of the country
                break;
            }
        }
        // 5. case where ISO COUNTRY CODE is empty
        if (countryCode.equals("")) {
            countryCode = country;
        }

        return countryCode;
    }

    private void showCountryPicker(ArrayList<String> countries, AppCompatButton country, View update) {
        CountryListDialog fragment = CountryListDialog.newInstance(countries);
        fragment.setListener(countryName -> bindCountryOption(country, countryName));
        AppUtils.showDialog((AppCompatActivity)getContext(), fragment);
    }

    /** convenience method for setting the color of the divider of number pickers
     *
     * @param picker the number picker view for which the divider color will change
     * @param color the color
     */
    private void setDividerColor(NumberPicker picker, int color) {
        // The divider drawable is replaced by reflection on the private field "mSelectionDivider".
        // If no field with that name exists, the loop ends without changing anything.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();

        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }



    /** action listener for height units picker
     *
     */
    private void onHeightUnitChanged(NumberPicker unitPicker, NumberPicker heightPicker,
                                         NumberPicker inchPicker, View updateMain, NumberPicker picker, int oldVal, int newVal) {
        heightUnit = unitPicker.getValue();

        // The imperial range is 3..7 ft, starting at 5 ft. The cm branch below narrows the range
        // to 120..230, which is tighter than the initial 30..230.
        if (heightUnit == 1) { // inch or feet
            heightPicker.setMaxValue(7);
            heightPicker.setMinValue(3);
            heightPicker.setValue(5);
            // show inch selector
            inchPicker.setVisibility(View.VISIBLE);
            heightValue = heightPicker.getValue();

            // This replaces the original listener; both store the picker value in heightValue,
            // whatever the unit.
            heightPicker.setOnValueChangedListener((picker1, oldVal1, newVal1) ->
                    onCmHeightChanged(heightPicker, picker1, oldVal1, newVal1));
        } else { // cm
            heightPicker.setMaxValue(230);
            heightPicker.setMinValue(120);
            heightPicker.setValue(170);
            heightValue = heightPicker.getValue();
            // hide inch selector
            inchPicker.setVisibility(View.GONE);
        }
    }


    /** switches the range of the weight picker for the selected unit
     */
    private void onWeightUnitPicked(NumberPicker unitPicker, NumberPicker weightPicker, NumberPicker picker, int oldVal, int newVal) {
        weightUnit = unitPicker.getValue();

        // 2202 lbs is about 999 kg and 22 lbs is about 10 kg, so this range mirrors the kg
        // picker's 10..999. The picker resets to 176 lbs, which is about 80 kg.
        if (weightUnit == 1) { //  lbs
            // set a max of around 999 kg
            weightPicker.setMaxValue(2202);
            // set a min of around 10 kg
            weightPicker.setMinValue(22);
            weightPicker.setValue(176);
            weightValue = weightPicker.getValue();

            weightPicker.setOnValueChangedListener((picker1, oldVal1, newVal1) ->
                    onWeightLbsChanged(weightPicker, picker1, oldVal1, newVal1));
        } else { // kg // default value is 80 kg
            // Switching back to kg resets the picker to 80, and weightValue follows the picker.
            weightPicker.setMaxValue(999);
            weightPicker.setMinValue(10);
            weightPicker.setValue(80);
            weightValue = weightPicker.getValue();
        }
    }

    /** stores the selected weight value while the unit is pounds
     */
    private void onWeightLbsChanged(NumberPicker weightPicker, NumberPicker picker, int oldVal, int newVal) {
        weightValue = weightPicker.getValue();
    }

    private void onWeightUnitChanged(NumberPicker unitPicker, NumberPicker weightPicker, int oldVal, int newVal) {
        weightUnit = unitPicker.getValue();

    }

    private void onHeightChanged(NumberPicker heightPicker, NumberPicker picker, int oldVal, int newVal) {
        heightValue = heightPicker.getValue();
    }

    private void onCmHeightChanged(NumberPicker heightPicker, NumberPicker picker, int oldVal, int newVal) {
        heightValue = heightPicker.getValue();
    }

    private void onBirthYearChanged(NumberPicker yearPicker, NumberPicker picker, int oldVal, int newVal) {
        // set current selected value
        birthYear = yearPicker.getValue();
    }

    private void onWeightChanged(NumberPicker weightPicker, NumberPicker picker, int oldVal, int newVal) {
        weightValue = weightPicker.getValue();
    }

    private boolean onFoodEditorAction(TextView v, int actionId, KeyEvent event) {
        String item = foodInput.getText().toString();
        if (actionId == EditorInfo.IME_ACTION_DONE && !item.equals("")) {
            foodInput.setText(""); // clear input text
            addChip( problemFoodChipTag, item);
            chipContainer.setVisibility(View.VISIBLE);
        }
        // Returning false leaves the editor action unconsumed, so the default IME handling still
        // runs after the chip is added.
        return false;
    }

    private void onSymptomOptionClick(CheckedTextView option, View v) {
        toggleOption(option, commonSymptomChipTag);
    }

    private boolean onSymptomEditorAction(TextView v, int actionId, KeyEvent event) {
        String item = symptomInput.getText().toString();
        if (actionId == EditorInfo.IME_ACTION_DONE && !item.equals("")) {
            symptomInput.setText(""); // clear input text
            addChip(commonSymptomChipTag, item);
            chipContainer.setVisibility(View.VISIBLE);

            // scrolls down to long text
            new Handler().postDelayed(() -> scrollToSymptoms(), 100);
        }
        return false;
    }

    /** save and continue button for update symptoms
     *
     * @param v the view where the respective checkbox is located
     */
    private void onSymptomsSubmit(View v) {
        // save the symptoms data
        if (answered) {
            submitAnswer(10, collectSymptoms());
        } else {
            saveAnswerLocally(10, collectSymptoms());
        }
        // remember old symptom items
        String[] oldItems = commonSymptoms.split("\\s*,\\s*");

        ArrayList<String> symptoms = new ArrayList<>(Arrays.asList(oldItems));

        // update for symptoms
        new SymptomAdapter(-1).syncSymptomLabels(symptoms);

        // finish
        getFragmentManager().popBackStack();

        if (settingsMode) {
            // hide keyboard
            AppUtils.hideKeyboard(getActivity().getWindow().getDecorView());
            // go back to user settings screen
            ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStack("AboutMeUpdateFragment", 0);
        }

    }

    /** reads the UI for the checked elements and adds the items to the fields of the list
     *
     * @return string separated by comma for the symptoms data items
     */
    private String collectSymptoms() {
        for (CheckedTextView option : symptomOptions) {
            if (option.isChecked()) {
                String item = option.getText().toString();
                commonSymptoms = appendItem(commonSymptoms, item);
            }
        }

        return commonSymptoms;
    }


    /** prepare items and UI for showing the symptoms option selector
     *
     * @param updateMain the main view that contain
     */
    private void bindSymptomSection(View updateMain) {
        // title and subtitle
        titleView.setText(R.string.user_settings_common_symptoms_text);
        // show the layout
        symptomsLayout.setVisibility(View.VISIBLE);
        // symptom chip layouts
        symptomChipGroup = updateMain.findViewById(R.id.symptom_chip_group);
        chipContainer = updateMain.findViewById(R.id.symptom_chip_container);
        chipContainer.setVisibility(View.GONE);
        updateMain.findViewById(R.id.symptom_input_container).setVisibility(View.VISIBLE);

        // available symptom options
        symptomOptions = new CheckedTextView[] {updateMain.findViewById(R.id.answer_bloating),
                updateMain.findViewById(R.id.answer_constipation),
                updateMain.findViewById(R.id.answer_flatulence),
                updateMain.findViewById(R.id.answer_abdominal_pain),
                updateMain.findViewById(R.id.answer_diarrhea),
                updateMain.findViewById(R.id.answer_heartburn),
                updateMain.findViewById(R.id.answer_cramps),
                updateMain.findViewById(R.id.answer_fatigue),
                updateMain.findViewById(R.id.answer_nausea)};

        // option actions
        for (CheckedTextView option : symptomOptions) option.setOnClickListener(v -> onSymptomOptionClick(option, v));

        // Splitting an empty answer yields one empty string; it matches no option and addChip
        // returns early on empty text, so no blank chip appears.
        for (String item : commonSymptoms.split("\\s*,\\s*")) { // previously added symptoms
            boolean matched = false;

            for (CheckedTextView option : symptomOptions) {
                String symptomName = option.getText().toString();

                if (item.equals(symptomName)) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    int steps = pref.getInt("6wp walkthrough steps", -1);

                    // in walkthrough we wouldn't select bloating so make sure we do not auto-check bloating
                    if(!item.equals("Bloating") || steps != 3) {
                        matched = true;

                        option.setChecked(true);
                        option.setTypeface(option.getTypeface(), Typeface.BOLD);
                        break;
                    }
                    else {
                        option.setChecked(false);
                    }
                }
            }
            if (!matched) { // case if the list of items were not found
                addChip(commonSymptomChipTag, item);
                chipContainer.setVisibility(View.VISIBLE);
            }

            // Re-appending each stored item keeps the field unchanged, because appendItem skips
            // entries already present; addChip above has already appended unmatched items the same
            // way.
            commonSymptoms = appendItem(commonSymptoms, item);
        }

        // question scribble
        symptomInput = updateMain.findViewById(R.id.question_common_symptoms);
        symptomInput.setOnEditorActionListener((v, actionId, event) -> onSymptomEditorAction(v, actionId, event));

        updateButton.setText(R.string.button_done);
        updateButton.setOnClickListener(v -> onSymptomsSubmit(v));
    }

    /** scrolls down the previously added list of symptoms
     * probably only called when ones adds symptoms after the initial stage
     * of selecting symptom items from the options view.
     */
    private void scrollToSymptoms() {
        // Called from a postDelayed runnable, by which time scrollView must already be set by
        // onCreateView.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /** adds new chip to the view and also update the necessary data fields
     *
     * @param chipType type of chip
     * @param item them contents of the new chip
     */
    private void addChip(String chipType, String item) {
        // Empty text is ignored, so split artefacts and blank input never produce a chip or a list
        // entry.
        if (item.length() == 0) return;

        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

        Chip chip = new Chip(requireContext());
        chip.setText(item);
        chip.setTag(item);
        chip.setTextAppearanceResource(R.style.ChipTextStyle);
        chip.setCloseIconResource(R.drawable.ic_close_chip);
        chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
        chip.setCloseIconVisible(true);
        chip.setCloseIconTint(null);
        chip.setChipMinHeight(height);

        if (chipType.equals(problemFoodChipTag)) {
            if (foodOptions != null) {
                foodChipGroup.addView(chip);

                // Scrolling by one pixel and straight back forces the scroll view to re-lay out
                // around the newly added chip without moving the visible position.
                scrollView.scrollBy(0, 1);
                scrollView.scrollBy(0, -1);
            }
            // The item is appended to the list even when the chip group is not built, so the
            // stored answer still gains it.
            problemFoods = appendItem(problemFoods, item);
        }

        if (chipType.equals(commonSymptomChipTag)) {
            if (symptomOptions != null) {
                symptomChipGroup.addView(chip);

                scrollView.scrollBy(0, 1);
                scrollView.scrollBy(0, -1);
            }
            commonSymptoms = appendItem(commonSymptoms, item);
        }

        chip.setOnCloseIconClickListener(v -> onChipClose(chipType, chip, v));
    }

    /** appends a new comma separated value to an existing list of items if it has not been added yet.
     * It does a case-insensitive search over existing list/string by replacing any spaces and converting
     * all to lower case equivalent.
     *
     * @param list string array containing CSV items
     * @param item the current data point
     * @return the updated CSV containing new item
     */
    private String appendItem(String list, String item) {
        // Normalises both sides by lower-casing and stripping all whitespace before comparing, so
        // "Dried Fruit" and "driedfruit" count as the same item and the second is not appended. An
        // empty list splits to a single empty entry, so an empty or all-whitespace item is treated
        // as already present.
        final List<String> checks = Arrays.asList(list
                .toLowerCase()
                .replaceAll("\\s", "")
                .split("\\s*,\\s*"));

        if (!checks.contains (item.toLowerCase().replaceAll("\\s", ""))) {
            // The comma is added only when the list already holds something, so appending "Eggs"
            // to "" gives "Eggs" and appending "Meat" to "Eggs" gives "Eggs,Meat".
            if (!list.isEmpty()) list += ",";
            list += item;
        }

        return list;
    }

    private void restoreAnswer(int question_id, String answer, boolean answered) {
        switch (question_id) {
            case 1: // sex
                if (answered) {
                    sex = answer;
                } else {
                    sex = "";
                }
                break;
            case 2: // year of birth
                if (answered) {
                    // Assumes stored answers for year, weight and height are integer strings; any
                    // other text makes parseInt throw while the fragment is being created.
                    birthYear = Integer.parseInt(answer);
                } else {
                    // These defaults are used for unanswered questions: 1970 for year, 80 kg and
                    // 170 cm. They seed the pickers in onCreateView.
                    birthYear = 1970;
                }
                break;
            case 3: // country of residence selector option
                if (answered) {
                    country = answer;
                } else {
                    country = "";
                }
                break;
            case 4: // weight in kg
                if (answered) {
                    weightValue = Integer.parseInt(answer);
                } else {
                    weightValue = 80;
                }
                break;
            case 5: // height in cm
                if (answered) {
                    heightValue = Integer.parseInt(answer);
                } else {
                    heightValue = 170;
                }
                break;
            case 10: // common symptoms
                if (answered) {
                    commonSymptoms = answer;
                } else {
                    commonSymptoms = "";
                }
                break;
            case 12: // problem foods
                if (answered) {
                    problemFoods = answer;
                } else {
                    problemFoods = "";
                }
                break;
            default:
                break;
        }
    }

    private void submitAnswer(int question_id, String answer) {
        // The original answered_on timestamp is reused, so the update targets the existing record
        // rather than creating a new one.
        Answer result = new Answer(question_id, AppSettings.getUserId(), answered_on, answer);
        // update the exiting answer or insert a new one
        AnswerTable answerTable = new AnswerTable();
        answerTable.updateAnswer(AppSettings.getUserId(), answered_on, result);
        answerTable.uploadUpdatedAnswers();
    }

    /** save answer locally
     * if the updated fragment is not called from a question item
     *
     * @param question_id an integer to identify the question
     * @param answer the string representation of the answer
     */
    private void saveAnswerLocally(int question_id, String answer) {
        // A fresh timestamp identifies the new local answer.
        long timestamp = System.currentTimeMillis();
        Answer result = new Answer(question_id, AppSettings.getUserId(), timestamp, answer);

        final AnswerTable answerTable = new AnswerTable();
        answerTable.insertAnswer(result, false);
        answerTable.uploadAnswersQuietly();
    }
}
