/*
 * Builds one screen of an onboarding questionnaire. The fragment is created with a 1-based
 * question number, and onCreateView turns it into an index that picks one of sixteen layouts,
 * hides the rest and wires listeners for that question only. Listener methods store the answer in
 * fields of this fragment, change companion widgets, pass a flag to the hosting
 * QuestionnaireActivity's next button and notify the Callback. The host reads each answer later as
 * a string through describeAnswer, using the same index. Meals, removed foods and the device
 * choice are also written to default SharedPreferences.
 */
package app.fragments

import android.app.TimePickerDialog
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import app.database.AnswerTable
import app.dialogs.CountryListDialog

import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.QuestionnaireActivity
import com.prirovo.pressdemo.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import kotlin.math.roundToInt

class QuestionFragment : Fragment() {

    /**
     * Zero-based index of the question this instance shows, set in onCreateView as the argument
     * number minus one. It selects the layout, the question and explanation texts and the
     * describeAnswer key, and it is the value reported through Callback.onAnswered.
     */
    private var questionIndex = 0
    /**
     * Question texts filled in onCreate. Position i is the text for questionIndex i, so the
     * sixteen entries must stay in the same order as the when branches in onCreateView.
     */
    private lateinit var questions: Array<String>

    /**
     * Explanation texts in the same order as questions. Questions without an explanation have an
     * empty entry, and the explanation TextView is still given that text.
     */
    private lateinit var questionExplanations: Array<String>
    /**
     * Stays null unless the host activity implements Callback, which onCreateView checks with an
     * is test.
     */
    private var callback: Callback? = null

    /**
     * Display name picked in the country dialog, not a code. describeAnswer converts it back to a
     * two-letter ISO code with getCountryCode.
     */
    private var selectedCountry = ""
    /**
     * Starts at 0 but is set to the picker's preselected 1980 when the year question's view is
     * built, so an untouched picker still answers 1980.
     */
    private var birthYear = 0
    /**
     * Label of the last selected sex option, returned unchanged by describeAnswer.
     */
    private var gender = ""
    /**
     * Centimetres while heightUnit is 0. While heightUnit is 1 the same field holds the feet value
     * from the 3 to 7 range, and describeAnswer combines it with heightInches.
     */
    private var heightCm = 0
    /**
     * Inches added to the feet value, 0 to 12, preset to the inch picker's default of 6.
     */
    private var heightInches = 0
    /**
     * Unit picker position: 0 for cm and 1 for in, matching the order of its displayedValues.
     */
    private var heightUnit = 0
    /**
     * Kilograms while weightUnit is 0 and pounds while it is 1. describeAnswer reports a kilogram
     * figure in both cases.
     */
    private var weightValue = 0
    /**
     * 0 for kg and 1 for lbs, the order of the weight unit picker's displayedValues.
     */
    private var weightUnit = 0
    /**
     * Seek bar progress for abdominal pain. Both seek bars also start at 3, so an untouched screen
     * reports 3 for each.
     */
    private var abdominalPain = 3
    private var bloatingLevel = 3
    /**
     * Code of the chosen stool frequency option, 1 to 6. The frequency question's view resets it
     * to 0 before any option is tapped.
     */
    private var bowelFrequency = 3
    //Meal Checks
    private val mealBreakfast = "Breakfast"
    private val mealLunch = "Lunch"
    private val mealDinner = "Dinner"
    private val mealSnacks = "Snacks"
    /**
     * Meal names the user keeps. The meals question seeds it with all four names, and each
     * checkbox toggle adds or removes one name.
     */
    private val mealsChosen = ArrayList<String>()
    /**
     * Holds the numeric motivation codes as strings and, as a separate entry, the free text typed
     * for Other; describeAnswer joins them with commas.
     */
    private val motivations: MutableList<String> = ArrayList()
    /**
     * Accumulated removed-food chip texts, each followed by a comma and a space, mirrored into
     * SharedPreferences under the key "10" and read back from there by describeAnswer.
     */
    private var otherText: String = ""
    /**
     * Last free text stored from the Other field, kept so the text watcher can remove the previous
     * version from motivations before it adds the new one.
     */
    private var otherMotivationText: String = ""
    /**
     * Answer to the medication question; false until Yes is tapped.
     */
    private var medicationYes = false
    /**
     * Answer to the 6WP question, set in the same handler that hands the host its onboarding
     * fragment.
     */
    private var sixWpYes = false

    /**
     * String resource ids for the five pain level labels. painLevels[progress - 1] turns seek bar
     * progress 1 to 5 into a label.
     */
    private lateinit var painLevels: IntArray

    //Motivation
    private var motivationCode = 0
    //Common Symptoms that can be prefilled from previous answers
    private var abdominalPainOption: CheckedTextView? = null
    /**
     * Kept as a field, like abdominalPainOption, so onBloatingClicked and applyPreviousAnswers can
     * reach it after onCreateView has returned.
     */
    private var bloatingOption: CheckedTextView? = null
    //Removed Foods
    private var removedFoodOptions: Array<CheckedTextView>? = null
    /**
     * Receives removed-food chips; non-null only on the removed-foods question.
     */
    private var removedFoodsChipGroup: ChipGroup? = null
    /**
     * Free-text input for removed foods that are not among the listed options; read when the
     * editor action is Done.
     */
    private var removedFoodsInput: AutoCompleteTextView? = null
    /**
     * Texts typed into the removed-food input; clicking a chip removes its text from this list.
     */
    private val otherRemovedFoods = ArrayList<String>()
    //Problem Foods
    private var problemFoodsInput: AutoCompleteTextView? = null
    /**
     * Texts typed for problem foods; describeAnswer appends them after the checked options.
     */
    private val otherProblemFoods = ArrayList<String>()
    /**
     * The fifteen problem food options. Non-null only on the problem-foods question, and addChip
     * and onChipClicked rely on that to choose the food chip group.
     */
    private var foodOptions: Array<CheckedTextView>? = null
    /**
     * Holds one chip per selected or typed problem food.
     */
    private var foodChipGroup: ChipGroup? = null
    /**
     * Used in two ways: on the removed-foods question it holds the foods parsed from the TEST
     * argument, and describeAnswer key 9 rebuilds it from checked options and typed foods.
     */
    private var selectedFoods: MutableList<String> = ArrayList()
    //Common Symptoms
    private var symptomsInput: AutoCompleteTextView? = null
    /**
     * Rebuilt on each describeAnswer key 12 call from checked symptom options followed by
     * otherSymptoms.
     */
    private val symptoms: MutableList<String> = ArrayList()
    /**
     * Typed symptom texts, added on Done and removed when their chip is clicked.
     */
    private val otherSymptoms: MutableList<String> = ArrayList()
    /**
     * The nine symptom options. Elements are nullable because two of them come from the nullable
     * bloatingOption and abdominalPainOption fields.
     */
    private var symptomOptions: Array<CheckedTextView?>? = null
    /**
     * Holds symptom chips; non-null only on the common-symptoms question.
     */
    private var symptomChipGroup: ChipGroup? = null

    /**
     * The host cast made in onCreateView. Most handlers call setNextButtonActive on it with !!, so
     * the fragment must be hosted by a QuestionnaireActivity.
     */
    private var questionnaireActivity: QuestionnaireActivity? = null
    /**
     * Kept as a field so onCountrySelected can put the chosen name on the button after the dialog
     * has closed.
     */
    private var countryButton: AppCompatButton? = null

    //Wake Time
    private var bedTimeMinutes = 23 * 60
    /**
     * Minutes since midnight: 7 * 60 + 30 = 450, while the bed time field above starts at 23 * 60
     * = 1380. The Sleep/Wake answer reports both.
     */
    private var wakeTimeMinutes = 7 * 60 + 30
    /**
     * Shared by both time handlers. Each pick replaces it with a new calendar on the same date, so
     * a later pick keeps the date of the earlier one.
     */
    private var calendar: Calendar? = null
    /**
     * Device answer for describeAnswer key 0. Both device tiles set it to true and the No answer
     * sets it to false.
     */
    private var deviceSkipped = false

    //View.OnClickListeners
    //For foods and symptoms
    private fun onDairyClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        // Like each food and symptom handler that receives its option as a parameter, it ignores
        // the click argument and passes the tapped option to selectOption, which checks it and
        // adds a chip.
        fragment.selectOption(view)
    }

    private fun onMeatClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onEggsClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onHighFatClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onBreadClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onPastaClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onBeansClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onCoffeeClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onSweetenersClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onSodasClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onAlcoholClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onGarlicOnionsClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onFruitClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onDriedFruitClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onSpicyFoodClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onBloatingClicked(fragment: QuestionFragment, v: View?) {
        // Uses the bloatingOption field rather than a parameter, so a callOnClick from
        // applyPreviousAnswers ends up in the same selectOption path as a real tap.
        fragment.selectOption(fragment.bloatingOption)
    }

    private fun onConstipationClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onFlatulenceClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onAbdominalPainClicked(fragment: QuestionFragment, view: View?) {
        // Reads the abdominalPainOption field for the same reason as onBloatingClicked, letting
        // applyPreviousAnswers trigger this path with callOnClick.
        fragment.selectOption(fragment.abdominalPainOption)
    }

    private fun onDiarrheaClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onHeartburnClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onFatigueClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onNauseaClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onCrampsClicked(fragment: QuestionFragment, view: CheckedTextView, v: View?) {
        fragment.selectOption(view)
    }

    private fun onRemovedFoodClicked(fragment: QuestionFragment, index: Int, v: View?) {
        // The index captured when the listener was set picks the option; it equals the position of
        // the previous problem food shown in that slot.
        fragment.selectOption(fragment.removedFoodOptions!![index])
    }

    private fun onFemaleSelected(optionFemale: CheckedTextView, thisFragment: QuestionFragment,
                                 trackPeriod: LinearLayout, optionMale: CheckedTextView,
                                 optionOther: CheckedTextView, optionPreferNotToSay: CheckedTextView,
                                 v: View?) {
        // A second tap on the checked option unchecks it, restores the medium font, hides the
        // period info and passes true to the host's next button.
        if (optionFemale.isChecked) {
            optionFemale.isChecked = false
            optionFemale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            trackPeriod.visibility = View.GONE
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            // Selecting makes the four sex options exclusive: the other three are unchecked and
            // set back to the medium font, and Callback.onAnswered reports this question.
            questionnaireActivity!!.setNextButtonActive(false)
            optionFemale.isChecked = true
            optionMale.isChecked = false
            optionOther.isChecked = false
            optionPreferNotToSay.isChecked = false
            gender = "Female"
            callback!!.onAnswered(questionIndex)
            // The bold face is derived from the male option's typeface as it was before this tap,
            // because the male option is only reset to the medium font two lines later.
            optionFemale.setTypeface(optionMale.typeface, Typeface.BOLD)
            optionPreferNotToSay.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionMale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionOther.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            // Only the female option shows the period tracking info; the male, other and
            // prefer-not-to-say handlers all hide it.
            trackPeriod.visibility = View.VISIBLE
        }
    }

    /**
     * Called when the cm/in picker turns. The same height picker is reconfigured in place and its
     * value reset to the new unit's default, so a value picked in the old unit is discarded rather
     * than converted.
     */
    private fun onHeightUnitChanged(thisFragment: QuestionFragment, heightUnitPicker: NumberPicker,
                                    heightPicker: NumberPicker, inchPicker: NumberPicker,
                                    changedPicker: NumberPicker, oldVal: Int, newVal: Int) {
        heightUnit = heightUnitPicker.value
        questionnaireActivity!!.setNextButtonActive(false)
        // Switching back to cm resets the picker range and sets heightCm to the picker's value.
        if (heightUnit == 1) { //"in"
            // In inches mode the height picker shows feet, 3 to 7 with 5 preselected, and the
            // separate inch picker appears; the new listener keeps heightCm in step with the feet
            // value.
            heightPicker.maxValue = 7
            heightPicker.minValue = 3
            heightPicker.value = 5
            inchPicker.visibility = View.VISIBLE
            heightCm = heightPicker.value
            heightPicker.setOnValueChangedListener {
                picker, oldValue, newValue -> onHeightCmChanged(thisFragment, heightPicker, picker, oldValue, newValue)
            }
        } else { //"cm"
            heightPicker.maxValue = 230
            heightPicker.minValue = 120
            heightPicker.value = 170
            inchPicker.visibility = View.GONE
            heightCm = heightPicker.value
        }
    }

    /**
     * Stores the picker's value without passing anything to the host's next button, unlike
     * onCmHeightPicked.
     */
    private fun onHeightCmChanged(thisFragment: QuestionFragment, heightPicker: NumberPicker,
                                  picker: NumberPicker, oldVal: Int, newVal: Int) {
        heightCm = heightPicker.value
    }

    private fun onPreferNotToSayClicked(optionPrefer: CheckedTextView, thisFragment: QuestionFragment, optionFemale: CheckedTextView,
                   optionMale: CheckedTextView, optionOther: CheckedTextView, trackPeriod: LinearLayout,
                        v: View?) {
        // Same toggle pattern as the other sex options. Choosing this option stores its fixed
        // label and hides the period info.
        if (optionPrefer.isChecked) {
            optionPrefer.isChecked = false
            optionPrefer.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            optionFemale.isChecked = false
            optionMale.isChecked = false
            optionOther.isChecked = false
            optionPrefer.isChecked = true
            questionnaireActivity!!.setNextButtonActive(false)
            gender = "Prefer not to say"
            callback!!.onAnswered(questionIndex)
            optionPrefer.setTypeface(optionMale.typeface, Typeface.BOLD)
            optionMale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionFemale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionOther.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            trackPeriod.visibility = View.GONE
        }
    }

    private fun onMaleSelected(optionMale: CheckedTextView, thisFragment: QuestionFragment, optionFemale: CheckedTextView,
                               optionOther: CheckedTextView, optionPreferNotToSay: CheckedTextView,
                               trackPeriod: LinearLayout, v: View?) {
        if (optionMale.isChecked) {
            optionMale.isChecked = false
            optionMale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            optionMale.isChecked = true
            optionFemale.isChecked = false
            optionOther.isChecked = false
            optionPreferNotToSay.isChecked = false
            gender = "Male"
            callback!!.onAnswered(questionIndex)
            // Here the bold face is derived from this option's own current typeface.
            optionMale.setTypeface(optionMale.typeface, Typeface.BOLD)
            optionPreferNotToSay.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionFemale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionOther.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            trackPeriod.visibility = View.GONE
        }
    }

    /**
     * Same exclusive toggle as the male and female handlers, with "Other" as the stored label.
     */
    private fun onOtherGenderSelected(optionOther: CheckedTextView, thisFragment: QuestionFragment,
                                      optionFemale: CheckedTextView, optionMale: CheckedTextView,
                                      optionPreferNotToSay: CheckedTextView, trackPeriod: LinearLayout,
                                      v: View?) {
        if (optionOther.isChecked) {
            optionOther.isChecked = false
            optionOther.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            optionFemale.isChecked = false
            optionMale.isChecked = false
            optionOther.isChecked = true
            optionPreferNotToSay.isChecked = false
            gender = "Other"
            callback!!.onAnswered(questionIndex)
            optionOther.setTypeface(optionMale.typeface, Typeface.BOLD)
            optionPreferNotToSay.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionFemale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            optionMale.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto_medium)
            trackPeriod.visibility = View.GONE
        }
    }

    private fun onYearPicked(thisFragment: QuestionFragment, spinnerYear: NumberPicker, picker: NumberPicker, oldVal: Int, newVal: Int) {
        // Reads the picker's value rather than newVal; both refer to the same picker here.
        thisFragment.birthYear = spinnerYear.value
        questionnaireActivity!!.setNextButtonActive(false)
    }

    private fun onCountryClicked(countries: ArrayList<String>, thisFragment: QuestionFragment,
                                 v: View?) {
        // The dialog gets the sorted display names built in the country branch, and the chosen
        // name comes back through onCountrySelected.
        val countryDialog = CountryListDialog.newInstance(countries)
        countryDialog.setListener { countryName -> onCountrySelected(thisFragment, countryName) }
        // The fragment's context is cast to AppCompatActivity, so the fragment must be attached to
        // one when the button is tapped.
        AppUtils.showDialog(thisFragment.context as AppCompatActivity?, countryDialog)
    }

    private fun onCountrySelected(thisFragment: QuestionFragment, countryName: String) {
        // Stores the display name; the conversion to an ISO code happens only when describeAnswer
        // is called.
        selectedCountry = countryName
        countryButton?.text = countryName
        questionnaireActivity!!.setNextButtonActive(false)
    }

    /**
     * Listener for the cm picker, set in the height branch; it stays in place until a switch to
     * inches installs onHeightCmChanged.
     */
    private fun onCmHeightPicked(thisFragment: QuestionFragment, spinnerCm: NumberPicker, picker: NumberPicker, oldVal: Int, newVal: Int) {
        heightCm = spinnerCm.value
        questionnaireActivity!!.setNextButtonActive(false)
    }

    /**
     * Switching units resets the weight picker to a default in the new unit instead of converting
     * the current value.
     */
    private fun onWeightUnitChanged(thisFragment: QuestionFragment, weightUnitPicker: NumberPicker,
                                    weightPicker: NumberPicker, changedPicker: NumberPicker,
                                    oldVal: Int, newVal: Int) {
        weightUnit = weightUnitPicker.value
        questionnaireActivity!!.setNextButtonActive(false)
        if (weightUnit == 1) { //"lbs"
            // Pound limits are the kilogram limits times 2.20462, rounded: 999 kg gives 2202 lb,
            // 10 kg gives 22 lb, and the 80 kg default gives 176 lb.
            weightPicker.maxValue = (999 * 2.20462).roundToInt()
            weightPicker.minValue = (10f * 2.20462f).roundToInt()
            weightPicker.value = (80f * 2.20462f).roundToInt()
            weightValue = weightPicker.value
            weightPicker.setOnValueChangedListener {
                picker, oldValue, newValue -> onWeightKgChanged(thisFragment, weightPicker, picker, oldValue, newValue)
            }
        } else { //"kg"
            // Back in kg the original 10 to 999 range and the default of 80 are restored.
            weightPicker.maxValue = 999
            weightPicker.minValue = 10
            weightPicker.value = 80
            weightValue = weightPicker.value
        }
    }

    private fun onWeightKgChanged(thisFragment: QuestionFragment, spinnerKg: NumberPicker, weightPicker: NumberPicker,
                                  weightPrev: Int, weightNew: Int) {
        // Stores the picker's value without passing anything to the host's next button.
        weightValue = spinnerKg.value
    }

    private fun onWeightPicked(thisFragment: QuestionFragment, spinnerKg: NumberPicker,
                               weightUnitPicker: NumberPicker, oldVal: Int, newVal: Int) {
        // Listener installed in the weight branch; weightValue is read as kg or lb depending on
        // weightUnit.
        weightValue = spinnerKg.value
        questionnaireActivity!!.setNextButtonActive(false)
    }

    /**
     * Yes and No act as a two-way choice: selecting one unchecks the other, sets medicationYes and
     * reports the answer, while tapping the checked one only unchecks it.
     */
    private fun onMedicationYes(
        yesMedication: CheckedTextView,
        thisFragment: QuestionFragment,
        noMedication: CheckedTextView,
        v: View?,
    ) {
        if (yesMedication.isChecked) {
            yesMedication.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            yesMedication.isChecked = true
            noMedication.isChecked = false
            medicationYes = true
            callback!!.onAnswered(questionIndex)
        }
    }

    /**
     * Mirror of onMedicationYes that stores false.
     */
    private fun onMedicationNo(noMedication: CheckedTextView, thisFragment: QuestionFragment,
                               yesMedication: CheckedTextView, v: View?) {
        if (noMedication.isChecked) {
            noMedication.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            noMedication.isChecked = true
            yesMedication.isChecked = false
            medicationYes = false
            callback!!.onAnswered(questionIndex)
        }
    }

    /**
     * Hides every layout first and then shows the chosen one, so the target ends up visible even
     * though it is also in the array.
     */
    private fun showOnly(questionView: View, views: Array<View>) {
        for (v in views) {
            v.visibility = View.GONE
        }
        questionView.visibility = View.VISIBLE
    }

    /**
     * Runs before onCreateView, so the arrays read at the end of view creation are already filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sixteen texts, one per questionIndex 0 to 15. A question number outside 1 to 16 makes
        // the lookup at the end of onCreateView throw.
        questions = arrayOf(
            getString(R.string.question_device),
            getString(R.string.question_motivation),
            getString(R.string.question_location),
            getString(R.string.question_age),
            getString(R.string.question_sex),
            getString(R.string.question_height),
            getString(R.string.question_weight),
            getString(R.string.question_time),
            getString(R.string.question_regular_meals),
            getString(R.string.question_food_intolerance),
            getString(R.string.question_removed_foods),
            getString(R.string.question_symptom_impact),
            getString(R.string.question_common_symptoms),
            getString(R.string.question_average_poop),
            getString(R.string.question_medication_supplement_tracking),
            getString(R.string.question_6WP)
        )
        // Must keep the same length and order as questions, because both are indexed by
        // questionIndex.
        questionExplanations = arrayOf(
            "",
            "",
            getString(R.string.question_location_explanation),
            getString(R.string.question_age_explanation),
            getString(R.string.question_sex_explanation),
            getString(R.string.question_height_explanation),
            getString(R.string.question_weight_explanation),
            getString(R.string.question_time_explanation),
            getString(R.string.question_regular_meals_explanation),
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
        // Five ids, so seek bar progress has to stay within 1 to 5 for painLevels[progress - 1] to
        // be in range; progress 3 reads index 2.
        painLevels = intArrayOf(
            R.string.question_common_symptoms_lvl_1,
            R.string.question_common_symptoms_lvl_2,
            R.string.question_common_symptoms_lvl_3,
            R.string.question_common_symptoms_lvl_4,
            R.string.question_common_symptoms_lvl_5
        )
    }

    /**
     * Inflates one layout that contains every question, keeps only this question's part visible
     * and wires its listeners. The question and explanation texts are set last.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_question, container, false)
        // SOFT_INPUT_ADJUST_PAN makes the window pan to keep the focused field visible when the
        // keyboard opens, instead of resizing the layout.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val device = view.findViewById<View>(R.id.question_device)
        val motivation = view.findViewById<LinearLayout>(R.id.question_motivation)
        val question1 = view.findViewById<LinearLayout>(R.id.question_1)
        val question2 = view.findViewById<LinearLayout>(R.id.question_2)
        val question3 = view.findViewById<LinearLayout>(R.id.question_3)
        val question4 = view.findViewById<LinearLayout>(R.id.question_4)
        val question5 = view.findViewById<LinearLayout>(R.id.question_5)
        val question8 = view.findViewById<LinearLayout>(R.id.question_regular_meals)
        val removedFoods = view.findViewById<LinearLayout>(R.id.question_removed_foods)
        val sleepWake = view.findViewById<LinearLayout>(R.id.question_sleep_wake)
        val symptomImpact = view.findViewById<LinearLayout>(R.id.question_symptom_impact)

        val averagePoopScore = view.findViewById<LinearLayout>(R.id.question_average_poop_score)
        val question6 = view.findViewById<LinearLayout>(R.id.question_6)
        val question7 = view.findViewById<LinearLayout>(R.id.question_7)
        val medicationTracking = view.findViewById<LinearLayout>(R.id.question_medication)
        val fodmapScreening = view.findViewById<LinearLayout>(R.id.question_FODMAP)

        // Every question layout is in this array so showOnly can hide all of them except the one
        // shown.
        val layouts = arrayOf<View>(
            device, motivation,
            question1,
            question2, question3, question4, question5,
            sleepWake,
            question8, //Regular Meals
            question6, removedFoods,
            symptomImpact,
            averagePoopScore,
            question7,
            medicationTracking,
            fodmapScreening
        )
        // The activity has to be a QuestionnaireActivity, because later !! calls depend on it.
        // Callback is optional here, but the answer handlers dereference callback with !!.
        questionnaireActivity = activity as QuestionnaireActivity?
        if (activity is Callback) {
            callback = activity as Callback
        }
        // Current time; the bed and wake handlers take their date from it.
        calendar = Calendar.getInstance()
        // Read once from the device setting and passed to both time pickers.
        val is24HourFormat = DateFormat.is24HourFormat(context)
        // arguments!! requires the fragment to be created through newInstance or
        // newInstanceWithTest; the bare constructor leaves the arguments null.
        val args = arguments!!
        val questionNumber = args.getInt(QUESTION_NUMBER_KEY)
        // Question numbers are 1-based: newInstance(1) shows the device question at index 0, and
        // newInstance(16) shows the 6WP question at index 15.
        questionIndex = questionNumber - 1
        val questionExplanationText = view.findViewById<TextView>(R.id.tv_question_explanation)
        val questionText = view.findViewById<TextView>(R.id.tv_question)

        // Each branch shows its own layout and wires only that question's listeners, so fields set
        // inside one branch stay null on the other questions.
        when (questionIndex) {
            0 -> { //Device selection
                showOnly(device, layouts)
                // Device step: the first tile skips straight on, the second moves to the charging
                // step, and No shows a message plus the next button.
                val rlAire1 = view.findViewById<RelativeLayout>(R.id.rl_select_device_aire_1)
                val rlAire2 = view.findViewById<RelativeLayout>(R.id.rl_select_device_aire_2)
                val answerNo = view.findViewById<TextView>(R.id.question_device_no)
                val no_device_text = view.findViewById<TextView>(R.id.no_device_text)
                val battery_device_text = view.findViewById<TextView>(R.id.battery_device_text)
                val device_next_button = view.findViewById<AppCompatButton>(R.id.device_next_button)
                val fl_plug_in_device_onboarding =
                    view.findViewById<FrameLayout>(R.id.fl_plug_in_device_onboarding)
                val vv_plug_in_device_onboarding =
                    view.findViewById<VideoView>(R.id.vv_plug_in_device_onboarding)
                // Tapping the first tile records the answer and asks the host to move on at once.
                rlAire1.setOnClickListener { v: View? ->
                    onDeviceSkip(
                        this,
                        no_device_text,
                        device_next_button,
                        v
                    )
                }
                // The second tile keeps the user on this screen to show the charging instructions
                // and video.
                rlAire2.setOnClickListener { v: View? ->
                    showChargeStepFor(
                        questionText,
                        this,
                        rlAire1,
                        answerNo,
                        no_device_text,
                        rlAire2,
                        battery_device_text,
                        fl_plug_in_device_onboarding,
                        vv_plug_in_device_onboarding,
                        device_next_button,
                        v
                    )
                }
                answerNo.setOnClickListener { v: View? ->
                    onDeviceNoClicked(
                        this,
                        no_device_text,
                        device_next_button,
                        v
                    )
                }
                // Made visible only after No or the charging step; it asks the host for the next
                // question.
                device_next_button.setOnClickListener { v: View? ->
                    onDeviceNext(this, v)
                }
            }

            1 -> { //Select goals/motivation
                showOnly(motivation, layouts)
                // Each checkbox adds its motivation code while checked and removes it when
                // unchecked.
                val siboCheckbox = view.findViewById<CheckBox>(R.id.cb_sibo)
                val swdpCheckbox = view.findViewById<CheckBox>(R.id.cb_swdp)
                val suspectedFiCheckbox = view.findViewById<CheckBox>(R.id.cb_suspected_fi)
                val manageIbsCheckbox = view.findViewById<CheckBox>(R.id.cb_manage_ibs)
                val generalInterestCheckbox = view.findViewById<CheckBox>(R.id.cb_general_interest)
                val methaneLevelCheckbox = view.findViewById<CheckBox>(R.id.cb_methane_levels)
                val optimizeDigestionCheckbox = view.findViewById<CheckBox>(R.id.cb_optimising_digestion)
                val otherMotivationCheckbox = view.findViewById<CheckBox>(R.id.cb_other)

                suspectedFiCheckbox.setOnClickListener { v: View? ->
                    onSuspectedFiClicked(this, suspectedFiCheckbox, v)
                }
                manageIbsCheckbox.setOnClickListener { v: View? ->
                    onManageIbsClicked(this, manageIbsCheckbox, v)
                }
                siboCheckbox.setOnClickListener { v: View? ->
                    onSiboClicked(this, siboCheckbox, v)
                }
                swdpCheckbox.setOnClickListener { v: View? ->
                    onSwdpClicked(this, swdpCheckbox, v)
                }
                generalInterestCheckbox.setOnClickListener { v: View? ->
                    onGeneralInterestClicked(this, generalInterestCheckbox, v)
                }
                optimizeDigestionCheckbox.setOnClickListener { v: View? ->
                    onOptimisingClicked(this, optimizeDigestionCheckbox, v)
                }
                val otherMotivationEditText = view.findViewById<EditText>(R.id.et_other_reason)
                // The Other text is tracked on every edit, whatever the state of the Other
                // checkbox.
                otherMotivationEditText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        charSequence: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(editable: Editable) {
                        // Each edit replaces the previously stored free text with the current text.
                        motivations.remove(otherMotivationText)
                        otherMotivationText = otherMotivationEditText.text.toString()
                        if (otherMotivationText.isNotEmpty()) {
                            motivations.add(otherMotivationText)
                        }
                    }
                })

                // The first tap reveals the free-text field. The code for Other is stored
                // separately from the typed text.
                otherMotivationCheckbox.setOnClickListener { v: View? ->
                    onOtherMotivationClicked(otherMotivationEditText, this,
                        otherMotivationCheckbox, v)
                }
                methaneLevelCheckbox.setOnClickListener { v: View? ->
                    onMethaneClicked(this, methaneLevelCheckbox, v)
                }
            }

            2 -> { //Country
                showOnly(question1, layouts)
                // Two-letter codes from Locale; each becomes a country name in the device's
                // default language.
                val isoCountries: Array<String> = Locale.getISOCountries()
                val isoCountryNames = ArrayList<String>()
                for (countryCode in isoCountries) {
                    val locale = Locale("", countryCode)
                    isoCountryNames.add(locale.displayCountry)
                }
                // Sorted in String order so the dialog lists names alphabetically; getCountryCode
                // maps the chosen name back to its code.
                isoCountryNames.sort()
                countryButton = view.findViewById(R.id.question_country)
                countryButton?.setOnClickListener { v: View? ->
                    onCountryClicked(
                        isoCountryNames, this, v
                    )
                }
            }

            3 -> { //Year of birth
                showOnly(question2, layouts)
                val spinnerYear = view.findViewById<NumberPicker>(R.id.year_picker)
                // Range 1900 to 2021 with 1980 preselected.
                spinnerYear.maxValue = 2021
                spinnerYear.minValue = 1900
                spinnerYear.value = 1980
                spinnerYear.setTextColor(resources.getColor(R.color.textPrimary))
                tintDivider(spinnerYear, resources.getColor(R.color.colorSecondary))
                // Stores the preselected value so an untouched picker still answers 1980.
                birthYear = spinnerYear.value
                spinnerYear.setOnValueChangedListener { picker, prev, current ->
                    onYearPicked(this, spinnerYear, picker, prev, current)
                }
            }

            4 -> { //Sex
                showOnly(question3, layouts)
                val optionMale = view.findViewById<CheckedTextView>(R.id.question_male)
                val optionFemale = view.findViewById<CheckedTextView>(R.id.question_female)
                val optionOther = view.findViewById<CheckedTextView>(R.id.question_other)
                val optionPreferNotToSay =
                    view.findViewById<CheckedTextView>(R.id.question_prefer_not_to_say)
                // Period tracking info, made visible only by the female option.
                val trackPeriod = view.findViewById<LinearLayout>(R.id.track_period_info)
                optionMale.setOnClickListener { v: View? ->
                    onMaleSelected(optionMale,
                        this,
                        optionFemale,
                        optionOther,
                        optionPreferNotToSay,
                        trackPeriod,
                        v)
                }
                optionFemale.setOnClickListener { v: View? ->
                    onFemaleSelected(optionFemale,
                        this,
                        trackPeriod,
                        optionMale,
                        optionOther,
                        optionPreferNotToSay,
                        v)
                }
                optionOther.setOnClickListener { v: View? ->
                    onOtherGenderSelected(optionOther,
                        this,
                        optionFemale,
                        optionMale,
                        optionPreferNotToSay,
                        trackPeriod,
                        v)
                }
                optionPreferNotToSay.setOnClickListener { v: View? ->
                    onPreferNotToSayClicked(optionPreferNotToSay,
                        this,
                        optionFemale,
                        optionMale,
                        optionOther,
                        trackPeriod,
                        v)
                }
            }

            5 -> { //Height
                showOnly(question4, layouts)
                // Starts as a cm picker, 120 to 230 with 170 preselected; onHeightUnitChanged
                // reuses it for feet.
                val spinnerCm = view.findViewById<NumberPicker>(R.id.height_picker)
                spinnerCm.maxValue = 230
                spinnerCm.minValue = 120
                spinnerCm.value = 170
                spinnerCm.setTextColor(resources.getColor(R.color.textPrimary))
                tintDivider(spinnerCm, resources.getColor(R.color.colorSecondary))
                heightCm = spinnerCm.value
                spinnerCm.setOnValueChangedListener { picker, oldVal, newVal ->
                    onCmHeightPicked(this, spinnerCm, picker, oldVal, newVal)
                }
                // The inch picker stays hidden until inches are chosen, but heightInches takes its
                // default of 6 right away.
                val inchPicker = view.findViewById<NumberPicker>(R.id.height_inch_picker)
                inchPicker.maxValue = 12
                inchPicker.minValue = 0
                inchPicker.value = 6
                inchPicker.visibility = View.GONE
                // Thirteen labels for values 0 to 12, shown in place of the raw numbers.
                inchPicker.displayedValues =
                    arrayOf("0\"", "1\"", "2\"", "3\"", "4\"", "5\"", "6\"", "7\"", "8\"", "9\"", "10\"", "11\"", "12\"")
                inchPicker.setTextColor(resources.getColor(R.color.textPrimary))
                tintDivider(inchPicker, resources.getColor(R.color.colorSecondary))
                heightInches = inchPicker.value
                inchPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                    onInchesPicked(this, inchPicker, picker, oldVal, newVal)
                }
                // Value 0 is cm and 1 is in. heightUnit copies the starting value so
                // describeAnswer knows how to read heightCm.
                val heightUnitPicker = view.findViewById<NumberPicker>(R.id.height_unit_picker)
                heightUnitPicker.minValue = 0
                heightUnitPicker.maxValue = 1
                heightUnit = heightUnitPicker.value
                heightUnitPicker.setTextColor(resources.getColor(R.color.textPrimary))
                heightUnitPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                    onHeightUnitChanged(this, heightUnitPicker, spinnerCm, inchPicker, picker, oldVal, newVal)
                }
                // Labels are set after the listener; the listener reads the picker's value, not
                // its label.
                heightUnitPicker.displayedValues = arrayOf("cm", "in")
                tintDivider(heightUnitPicker, resources.getColor(R.color.colorSecondary))
            }

            6 -> { //Weight
                showOnly(question5, layouts)
                // Starts in kg, 10 to 999 with 80 preselected, and the value is stored so an
                // untouched picker answers 80.
                val spinnerKg = view.findViewById<NumberPicker>(R.id.weight_picker)
                spinnerKg.maxValue = 999
                spinnerKg.minValue = 10
                spinnerKg.value = 80
                weightValue = spinnerKg.value
                spinnerKg.setOnValueChangedListener { picker, oldVal, newVal ->
                    onWeightPicked(this, spinnerKg, picker, oldVal, newVal)
                }
                tintDivider(spinnerKg, resources.getColor(R.color.colorSecondary))
                spinnerKg.setTextColor(resources.getColor(R.color.textPrimary))
                val weightUnitPicker = view.findViewById<NumberPicker>(R.id.weight_unit_picker)
                weightUnitPicker.minValue = 0
                weightUnitPicker.maxValue = 1
                weightUnitPicker.displayedValues = arrayOf("kg", "lbs")
                tintDivider(weightUnitPicker, resources.getColor(R.color.colorSecondary))
                weightUnitPicker.setTextColor(resources.getColor(R.color.textPrimary))
                // Turning the unit picker reconfigures spinnerKg through onWeightUnitChanged.
                weightUnitPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                    onWeightUnitChanged(this, weightUnitPicker, spinnerKg, picker, oldVal, newVal) }
            }

            7 -> { //Sleep/Wake
                showOnly(sleepWake, layouts)
                // Passes false to the host's next button as soon as this question opens.
                questionnaireActivity!!.setNextButtonActive(false)
                val et_bedTime = view.findViewById<EditText>(R.id.et_bed_time)
                // 1380 minutes equals 23 * 60, the value bedTimeMinutes starts with, so the field
                // shows the default until a time is picked.
                et_bedTime.setText(AppUtils.formatMinutesOfDay("1380".toInt()))
                et_bedTime.setOnClickListener { v: View? ->
                    showBedTimePicker(this,
                        is24HourFormat,
                        et_bedTime,
                        v)
                }
                val et_wakeupTime =
                    view.findViewById<EditText>(R.id.et_wakeup_time)
                // The string parses to 450, equal to 7 * 60 + 30, the initial wakeTimeMinutes.
                et_wakeupTime.setText(AppUtils.formatMinutesOfDay("0450".toInt()))
                et_wakeupTime.setOnClickListener { v: View? ->
                    showWakeTimePicker(this, is24HourFormat,
                        et_wakeupTime, v, )
                }
            }

            8 -> { //Regular meals
                showOnly(question8, layouts)
                (activity as QuestionnaireActivity?)!!.setNextButtonActive(false)
                val breakFastBtn = view.findViewById<CheckBox>(R.id.cb_breakfast)
                val lunchBtn = view.findViewById<CheckBox>(R.id.cb_lunch)
                val dinnerBtn = view.findViewById<CheckBox>(R.id.cb_dinner)
                val snackBtn = view.findViewById<CheckBox>(R.id.cb_snack)
                // All four meals start as chosen, and each toggle then removes or adds one name.
                mealsChosen.add(mealBreakfast)
                mealsChosen.add(mealLunch)
                mealsChosen.add(mealDinner)
                mealsChosen.add(mealSnacks)
                // Passed into each toggle so it can write the current list after every change.
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity!!.applicationContext)
                breakFastBtn.setOnClickListener { v: View? ->
                    onBreakfastToggled(breakFastBtn,
                        this, sharedPref,
                        v)
                }
                lunchBtn.setOnClickListener { v: View? ->
                    onLunchToggled(lunchBtn, this,
                        sharedPref, v)
                }
                dinnerBtn.setOnClickListener { v: View? ->
                    onDinnerToggled(
                        dinnerBtn, this,
                        sharedPref, v)
                }
                snackBtn.setOnClickListener { v: View? ->
                    onSnacksToggled(snackBtn, this,
                        sharedPref, v)
                }
            }

            9 -> { //Top 15 Problem Foods
                showOnly(question6, layouts)
                // Problem foods: tapping an option checks it and adds a chip, and clicking that
                // chip unchecks the option again.
                questionnaireActivity!!.setNextButtonActive(false)
                val answerDairy =
                    view.findViewById<CheckedTextView>(R.id.answer_dairy)
                val answerMeat =
                    view.findViewById<CheckedTextView>(R.id.answer_meat)
                val answerEggs =
                    view.findViewById<CheckedTextView>(R.id.answer_eggs)
                val answerHighFatFoods =
                    view.findViewById<CheckedTextView>(R.id.answer_high_fat)
                val answerLeavenedBread =
                    view.findViewById<CheckedTextView>(R.id.answer_bread)
                val answerHighInAmylopectin =
                    view.findViewById<CheckedTextView>(R.id.answer_pasta)
                val answerBeansAndPulses =
                    view.findViewById<CheckedTextView>(R.id.answer_beans)
                val answerCoffee =
                    view.findViewById<CheckedTextView>(R.id.answer_coffee)
                val answerArtificialSweeteners =
                    view.findViewById<CheckedTextView>(R.id.answer_sweeteners)
                val answerSoda = view.findViewById<CheckedTextView>(R.id.answer_sodas)
                val answerAlcohol = view.findViewById<CheckedTextView>(R.id.answer_alcohol)
                val answerGarlicAndOnions =
                    view.findViewById<CheckedTextView>(R.id.answer_garlic_onions)
                val answerRawFruits = view.findViewById<CheckedTextView>(R.id.answer_fruit)
                val answerDriedFruits =
                    view.findViewById<CheckedTextView>(R.id.answer_dried_fruit)
                val answerSpicyFood =
                    view.findViewById<CheckedTextView>(R.id.answer_spicy_food)
                // Chip group for selected and typed problem foods; addChip uses it whenever
                // foodOptions is set.
                foodChipGroup = view.findViewById(R.id.food_chip_group)

                //Get array of options (for simplifying de/selection logic)
                foodOptions = arrayOf(
                    answerDairy, answerMeat, answerEggs, answerHighFatFoods,
                    answerLeavenedBread, answerHighInAmylopectin,
                    answerBeansAndPulses, answerCoffee, answerArtificialSweeteners,
                    answerSoda, answerAlcohol, answerGarlicAndOnions,
                    answerRawFruits, answerDriedFruits, answerSpicyFood
                )
                // The fifteen listeners follow one pattern: each passes its own option to a
                // handler that calls selectOption.
                answerDairy.setOnClickListener { v: View? ->
                    onDairyClicked(this,
                        answerDairy, v)
                }
                answerMeat.setOnClickListener { v: View? ->
                    onMeatClicked(this,
                        answerMeat, v)
                }
                answerEggs.setOnClickListener { v: View? ->
                    onEggsClicked(this,
                        answerEggs, v)
                }
                answerHighFatFoods.setOnClickListener { v: View? ->
                    onHighFatClicked(this,
                        answerHighFatFoods, v)
                }
                answerLeavenedBread.setOnClickListener { v: View? ->
                    onBreadClicked(this,
                        answerLeavenedBread, v)
                }
                answerHighInAmylopectin.setOnClickListener { v: View? ->
                    onPastaClicked(this,
                        answerHighInAmylopectin, v)
                }
                answerBeansAndPulses.setOnClickListener { v: View? ->
                    onBeansClicked(this,
                        answerBeansAndPulses, v)
                }
                answerCoffee.setOnClickListener { v: View? ->
                    onCoffeeClicked(this,
                        answerCoffee, v)
                }
                answerArtificialSweeteners.setOnClickListener { v: View? ->
                    onSweetenersClicked(this,
                        answerArtificialSweeteners, v)
                }
                answerSoda.setOnClickListener { v: View? ->
                    onSodasClicked(this,
                        answerSoda, v)
                }
                answerAlcohol.setOnClickListener { v: View? ->
                    onAlcoholClicked(this,
                        answerAlcohol, v)
                }
                answerGarlicAndOnions.setOnClickListener { v: View? ->
                    onGarlicOnionsClicked(this,
                        answerGarlicAndOnions, v)
                }
                answerRawFruits.setOnClickListener { v: View? ->
                    onFruitClicked(this,
                        answerRawFruits, v)
                }
                answerDriedFruits.setOnClickListener { v: View? ->
                    onDriedFruitClicked(this,
                        answerDriedFruits, v)
                }
                answerSpicyFood.setOnClickListener { v: View? ->
                    onSpicyFoodClicked(this,
                        answerSpicyFood, v)
                }
                problemFoodsInput =
                    view.findViewById(R.id.question_problem_foods)
                // Typed foods are added on the keyboard's Done action through
                // onProblemFoodsSubmit.
                problemFoodsInput?.setOnEditorActionListener { v, actionId, event ->
                    onProblemFoodsSubmit(this, v, actionId, event)
                }
            }

            10 -> { //Removed foods
                showOnly(removedFoods, layouts)

                //Grab previously chosen problem foods from a bundle
                // The problem foods from question 9 come in as comma-separated text under "TEST".
                // The split trims the spaces around each comma, and trailing empty pieces are
                // dropped.
                val problemFoodsListString = args.getString("TEST")
                if (problemFoodsListString != null) {
                    // For example, a TEST value of "Dairy , Eggs, " yields Dairy and Eggs, because
                    // the trailing empty piece is dropped.
                    val problemFoodsList = problemFoodsListString.split("\\s*,\\s*".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    // The parsed list replaces selectedFoods, and the loop below shows it in the
                    // removed-food options.
                    selectedFoods = listOf(*problemFoodsList).toMutableList()
                }
                val answerRemoved1 = view.findViewById<CheckedTextView>(R.id.answer_1)
                val answerRemoved2 = view.findViewById<CheckedTextView>(R.id.answer_2)
                val answerRemoved3 = view.findViewById<CheckedTextView>(R.id.answer_3)
                val answerRemoved4 = view.findViewById<CheckedTextView>(R.id.answer_4)
                val answerRemoved5 = view.findViewById<CheckedTextView>(R.id.answer_5)
                val answerRemoved6 = view.findViewById<CheckedTextView>(R.id.answer_6)
                val answerRemoved7 = view.findViewById<CheckedTextView>(R.id.answer_7)
                val answerRemoved8 = view.findViewById<CheckedTextView>(R.id.answer_8)
                val answerRemoved9 = view.findViewById<CheckedTextView>(R.id.answer_9)
                val answerRemoved10 =
                    view.findViewById<CheckedTextView>(R.id.answer_10)
                val answerRemoved11 =
                    view.findViewById<CheckedTextView>(R.id.answer_11)
                val answerRemoved12 =
                    view.findViewById<CheckedTextView>(R.id.answer_12)
                val answerRemoved13 =
                    view.findViewById<CheckedTextView>(R.id.answer_13)
                val answerRemoved14 =
                    view.findViewById<CheckedTextView>(R.id.answer_14)
                val answerRemoved15 =
                    view.findViewById<CheckedTextView>(R.id.answer_15)
                // Chips for removed foods; addChip also appends their text to the saved
                // removed-food string.
                removedFoodsChipGroup =
                    view.findViewById(R.id.removed_foods_chip_group)
                removedFoodOptions = arrayOf(
                    answerRemoved1,
                    answerRemoved2,
                    answerRemoved3,
                    answerRemoved4,
                    answerRemoved5,
                    answerRemoved6,
                    answerRemoved7,
                    answerRemoved8,
                    answerRemoved9,
                    answerRemoved10,
                    answerRemoved11,
                    answerRemoved12,
                    answerRemoved13,
                    answerRemoved14,
                    answerRemoved15
                )
                //Apply prev chosen foods to UI
                for ((i, food) in selectedFoods.take(removedFoodOptions!!.size).withIndex()) {
                    // Only as many options as there are previous foods, at most fifteen, are made
                    // visible and relabelled; the rest keep their layout state.
                    removedFoodOptions!![i].visibility = View.VISIBLE
                    removedFoodOptions!![i].text = food
                    // i is captured per iteration, so each option's click resolves to its own
                    // slot.
                    removedFoodOptions!![i].setOnClickListener { v: View? ->
                        onRemovedFoodClicked(this, i, v)
                    }
                }
                //Setup Other
                removedFoodsInput =
                    view.findViewById(R.id.question_other_removed_food)
                // Typed removed foods become chips on Done through onOtherRemovedSubmit.
                removedFoodsInput?.setOnEditorActionListener { v, actionId, event ->
                    onOtherRemovedSubmit(
                        this, v, actionId,
                        event)
                }
            }

            11 -> { //Symptoms and Impacts
                showOnly(symptomImpact, layouts)
                val abdominalPainSeekBar = view.findViewById<SeekBar>(R.id.abdominal_pain_seekbar)
                val bloatingSeekBar = view.findViewById<SeekBar>(R.id.bloating_seekbar)
                // Progress is set before the listeners are attached, so these two calls don't
                // reach them; the label TextViews keep their layout text until a bar is moved.
                abdominalPainSeekBar.progress = 3
                bloatingSeekBar.progress = 3
                abdominalPainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Stores the bar's progress; moving it to 4, for example, shows
                        // painLevels[3], the fourth label.
                        abdominalPain = abdominalPainSeekBar.progress
                        val abdominalPainText = view.findViewById<TextView>(R.id.abdominal_pain_text)
                        abdominalPainText.setText(painLevels[progress - 1])
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
                bloatingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Same handling for bloating, writing bloatingLevel and its own label.
                        bloatingLevel = bloatingSeekBar.progress
                        val bloatingText = view.findViewById<TextView>(R.id.bloating_text)
                        bloatingText.setText(painLevels[progress - 1])
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            }

            12 -> { //Common symptoms
                showOnly(question7, layouts)
                // Bloating and abdominal pain go into fields so applyPreviousAnswers can preselect
                // them.
                bloatingOption = view.findViewById(R.id.answer_bloating)
                val constipationOption = view.findViewById<CheckedTextView>(R.id.answer_constipation)
                val flatulenceOption = view.findViewById<CheckedTextView>(R.id.answer_flatulence)
                abdominalPainOption = view.findViewById(R.id.answer_abdominal_pain)
                val diarrheaOption = view.findViewById<CheckedTextView>(R.id.answer_diarrhea)
                val heartburnOption = view.findViewById<CheckedTextView>(R.id.answer_heartburn)
                val crampOption = view.findViewById<CheckedTextView>(R.id.answer_cramps)
                val fatigueOption = view.findViewById<CheckedTextView>(R.id.answer_fatigue)
                val nauseaOption = view.findViewById<CheckedTextView>(R.id.answer_nausea)
                symptomChipGroup = view.findViewById(R.id.symptom_chip_group)
                // The order of this array does not matter: onChipClicked and describeAnswer scan
                // it by text and checked state.
                symptomOptions = arrayOf(
                    bloatingOption, constipationOption, flatulenceOption,
                    abdominalPainOption, diarrheaOption, heartburnOption, crampOption,
                    fatigueOption, nauseaOption
                )
                bloatingOption?.setOnClickListener { v: View? ->
                    onBloatingClicked(this,
                        v)
                }
                constipationOption.setOnClickListener { v: View? ->
                    onConstipationClicked(this,
                        constipationOption, v)
                }
                flatulenceOption.setOnClickListener { v: View? ->
                    onFlatulenceClicked(this,
                        flatulenceOption, v)
                }
                abdominalPainOption?.setOnClickListener { v: View? ->
                    onAbdominalPainClicked(this,
                        v)
                }
                diarrheaOption.setOnClickListener { v: View? ->
                    onDiarrheaClicked(this,
                        diarrheaOption, v)
                }
                heartburnOption.setOnClickListener { v: View? ->
                    onHeartburnClicked(this,
                        heartburnOption, v)
                }
                crampOption.setOnClickListener { v: View? ->
                    onCrampsClicked(this,
                        crampOption, v)
                }
                fatigueOption.setOnClickListener { v: View? ->
                    onFatigueClicked(this,
                        fatigueOption, v)
                }
                nauseaOption.setOnClickListener { v: View? ->
                    onNauseaClicked(this,
                        nauseaOption, v)
                }
                symptomsInput =
                    view.findViewById(R.id.question_common_symptoms)
                // Typed symptoms are added on Done through onCommonSymptomsSubmit.
                symptomsInput?.setOnEditorActionListener { v, actionId, event ->
                    onCommonSymptomsSubmit(this, v, actionId,
                        event)
                }
            }

            13 -> { //Average stool frequency
                showOnly(averagePoopScore, layouts)
                val onceAWeek = view.findViewById<CheckedTextView>(R.id.question_once_per_week)
                val everyOtherDay = view.findViewById<CheckedTextView>(R.id.question_every_other_day)
                val daily = view.findViewById<CheckedTextView>(R.id.question_daily)
                val multipleADay = view.findViewById<CheckedTextView>(R.id.question_multiple_a_day)
                val oneToFour = view.findViewById<CheckedTextView>(R.id.question_1_to_4_times)
                val itVaries = view.findViewById<CheckedTextView>(R.id.question_it_varies)
                // 0 means no frequency chosen yet, replacing the field's initial 3.
                bowelFrequency = 0
                // The six options form one exclusive choice: each handler unchecks the other five
                // and stores its code, from 1 for once a week up to 6 for one to four times.
                onceAWeek.setOnClickListener { v: View? ->
                    onOnceAWeekClicked(
                        onceAWeek,
                        this,
                        everyOtherDay,
                        daily,
                        multipleADay,
                        oneToFour,
                        itVaries,
                        v)
                }
                everyOtherDay.setOnClickListener { v: View? ->
                    onEveryOtherDayClicked(
                        everyOtherDay,
                        this,
                        onceAWeek,
                        daily,
                        multipleADay,
                        oneToFour,
                        itVaries,
                        v)
                }
                daily.setOnClickListener { v: View? ->
                    onDailyClicked(
                        daily,
                        this,
                        everyOtherDay,
                        onceAWeek,
                        multipleADay,
                        oneToFour,
                        itVaries,
                        v)
                }
                multipleADay.setOnClickListener { v: View? ->
                    onMultipleDailyClicked(
                        multipleADay,
                        this,
                        everyOtherDay,
                        daily,
                        onceAWeek,
                        oneToFour,
                        itVaries,
                        v)
                }
                itVaries.setOnClickListener { v: View? ->
                    onItVariesClicked(
                        itVaries,
                        this,
                        everyOtherDay,
                        daily,
                        multipleADay,
                        oneToFour,
                        onceAWeek,
                        v)
                }
                oneToFour.setOnClickListener { v: View? ->
                    onOneToFourClicked(
                        oneToFour,
                        this,
                        everyOtherDay,
                        daily,
                        multipleADay,
                        itVaries,
                        onceAWeek,
                        v)
                }
            }

            14 -> { //Medication/Supplement tracking
                showOnly(medicationTracking, layouts)
                // These local names shadow the medicationYes field inside this branch; the
                // handlers still write the field.
                val medicationYes = view.findViewById<CheckedTextView>(R.id.answer_yes)
                val medicationNo = view.findViewById<CheckedTextView>(R.id.answer_no)
                medicationYes.setOnClickListener { v: View? ->
                    onMedicationYes(
                        medicationYes,
                        this,
                        medicationNo,
                        v)
                }
                medicationNo.setOnClickListener { v: View? ->
                    onMedicationNo(
                        medicationNo,
                        this,
                        medicationYes,
                        v)
                }
            }

            15 -> { //FODMAP information (6WP)
                showOnly(fodmapScreening, layouts)
                // This question hides the shared question and explanation texts, even though they
                // are still assigned at the end of onCreateView.
                questionText.visibility = View.GONE
                questionExplanationText.visibility = View.GONE
                val _6WP_Yes = view.findViewById<CheckedTextView>(R.id.question_6WP_yes)
                val _6WP_No = view.findViewById<CheckedTextView>(R.id.question_6WP_no)
                _6WP_Yes.setOnClickListener { v: View? ->
                    onSixWpYes(
                        _6WP_Yes,
                        _6WP_No, this,
                        v)
                }
                _6WP_No.setOnClickListener { v: View? ->
                    onSixWpNo(
                        _6WP_No,
                        _6WP_Yes, this,
                        v)
                }
            }

            else -> {}
        }

        // Runs for every index; questions[questionIndex] throws for indexes outside 0 to 15.
        questionText.text = questions[questionIndex]
        questionExplanationText.text = questionExplanations[questionIndex]
        return view
    }
    /**
     * Selecting No reports the answer and hands the host a SixWpOnboardingFragment built with
     * false; tapping No again only unchecks it.
     */
    private fun onSixWpNo(_6WP_no: CheckedTextView, _6WP_yes: CheckedTextView,
                          thisFragment: QuestionFragment, v: View?) {
        if (_6WP_no.isChecked) {
            _6WP_no.isChecked = false
        } else {
            _6WP_no.isChecked = true
            _6WP_yes.isChecked = false
            sixWpYes = false
            callback!!.onAnswered(questionIndex)
            questionnaireActivity!!.onFragmentResult(SixWpOnboardingFragment.newInstance(false), "6wpIntro", false)
        }
    }

    /**
     * Returns false so the editor action is not consumed and default handling still runs. Empty
     * input is ignored.
     */
    private fun onProblemFoodsSubmit(thisFragment: QuestionFragment, v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (thisFragment.problemFoodsInput!!.text.toString() != "") {
                thisFragment.addChip(thisFragment.problemFoodsInput!!.text.toString())
                thisFragment.problemFoodsInput!!.clearListSelection()
                // The text is read again after clearListSelection and before setText clears the
                // field, so the chip and the list get the same text.
                thisFragment.otherProblemFoods.add(thisFragment.problemFoodsInput!!.text.toString())
                thisFragment.problemFoodsInput!!.setText("")
            }
        }
        return false
    }

    /**
     * Same pattern as onProblemFoodsSubmit; here addChip also appends the text to the saved
     * removed-food string.
     */
    private fun onOtherRemovedSubmit(currentFragment: QuestionFragment, v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (currentFragment.removedFoodsInput!!.text.toString() != "") {
                currentFragment.addChip(currentFragment.removedFoodsInput!!.text.toString())
                currentFragment.removedFoodsInput!!.clearListSelection()
                currentFragment.otherRemovedFoods.add(currentFragment.removedFoodsInput!!.text.toString())
                currentFragment.removedFoodsInput!!.setText("")
            }
        }
        return false
    }

    /**
     * Same pattern for typed symptoms, which are stored in otherSymptoms and shown as chips.
     */
    private fun onCommonSymptomsSubmit(thisFragment: QuestionFragment, v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (thisFragment.symptomsInput?.text.toString() != "") {
                thisFragment.addChip(thisFragment.symptomsInput!!.text.toString())
                thisFragment.symptomsInput!!.clearListSelection()
                thisFragment.otherSymptoms.add(thisFragment.symptomsInput!!.text.toString())
                thisFragment.symptomsInput!!.setText("")
            }
        }
        return false
    }

    /**
     * Called from the prepared listener; looping is set on the MediaPlayer so the onboarding clip
     * repeats.
     */
    private fun loopVideo(videoView: VideoView, mp: MediaPlayer) {
        videoView.start()
        mp.isLooping = true
    }

    /**
     * Mirror of onSixWpNo: it stores true and passes true to SixWpOnboardingFragment.newInstance.
     */
    private fun onSixWpYes(_6WP_yes: CheckedTextView, _6WP_no: CheckedTextView,
                           thisFragment: QuestionFragment, v: View?) {
        if (_6WP_yes.isChecked) {
            _6WP_yes.isChecked = false
        } else {
            _6WP_yes.isChecked = true
            _6WP_no.isChecked = false
            sixWpYes = true
            callback!!.onAnswered(questionIndex)
            questionnaireActivity!!.onFragmentResult(SixWpOnboardingFragment.newInstance(true),
                "6wpIntro",false)
        }
    }

    /**
     * No device: shows the explanatory text and the next button and reports the answer, leaving
     * the host to advance when the button is tapped.
     */
    private fun onDeviceNoClicked(currentFragment: QuestionFragment, no_device_text: TextView,
                                  device_next_button: AppCompatButton, v: View?) {
        currentFragment.deviceSkipped = false
        no_device_text.visibility = View.VISIBLE
        callback!!.onAnswered(currentFragment.questionIndex)
        device_next_button.visibility = View.VISIBLE
    }

    /**
     * Charging step: replaces the device choices with the battery text and a looping video,
     * records the flag in preferences and reports the answer. The next button is shown, so the
     * host advances only when it is tapped.
     */
    private fun showChargeStepFor(questionText: TextView?, currentFragment: QuestionFragment,
                                  rlAire1: RelativeLayout, answerNo: TextView?,
                                  no_device_text: TextView?, rlAire2: RelativeLayout,
                                  battery_device_text: TextView, fl_plug_in_device_onboarding: FrameLayout,
                                  vv_plug_in_device_onboarding: VideoView, device_next_button: AppCompatButton,
                                  v: View?) {
        // Replaces the shared question title directly, so the title changes without a new
        // fragment.
        questionText!!.text = "Charge your device"
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = sharedPref.edit()
        // True here and false in onDeviceSkip. apply() writes the change to disk asynchronously.
        editor.putBoolean("BLE device is gen 2", true)
        editor.apply()
        currentFragment.deviceSkipped = true
        rlAire1.visibility = View.GONE
        answerNo!!.visibility = View.GONE
        no_device_text!!.visibility = View.GONE
        rlAire2.visibility = View.GONE
        battery_device_text.visibility = View.VISIBLE
        callback!!.onAnswered(currentFragment.questionIndex)
        fl_plug_in_device_onboarding.visibility = View.VISIBLE
        // The video is loaded from a resource of this package by numeric id.
        vv_plug_in_device_onboarding.setVideoURI(
            Uri.parse("android.resource://" + activity!!.packageName + "/2131755008")
        )
        vv_plug_in_device_onboarding.start()
        // start() is called before preparation finishes; the prepared listener starts it again and
        // turns on looping.
        vv_plug_in_device_onboarding.setOnPreparedListener {
            loopVideo(
                vv_plug_in_device_onboarding,
                mp = it
            )
        }
        device_next_button.visibility = View.VISIBLE
    }

    /**
     * First tile: writes the flag as false, hides the no-device text and next button, then reports
     * the answer and asks the host to advance, in that order.
     */
    private fun onDeviceSkip(currentFragment: QuestionFragment, no_device_text: TextView, device_next_button: AppCompatButton, v: View?) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = sharedPref.edit()
        editor.putBoolean("BLE device is gen 2", false)
        editor.apply()
        no_device_text.visibility = View.GONE
        device_next_button.visibility = View.GONE
        currentFragment.deviceSkipped = true
        callback!!.onAnswered(currentFragment.questionIndex)
        callback!!.onNextRequested()
    }

    private fun onDeviceNext(currentFragment: QuestionFragment, v: View?) {
        // Next button for the device question; it only forwards to the host.
        callback!!.onNextRequested()
    }

    /**
     * The motivation handlers share one pattern: set motivationCode to a fixed value, then add its
     * string to motivations when checked or remove it when unchecked. Checking methane adds "9",
     * and remove drops only the first matching entry.
     */
    private fun onMethaneClicked(
        currentFragment: QuestionFragment,
        methaneLevelCheckbox: CheckBox,
        v: View?,
    ) {
        currentFragment.motivationCode = 9
        if (methaneLevelCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(true)
        }
    }

    /**
     * Code 5 for optimising digestion, with the same add and remove steps.
     */
    private fun onOptimisingClicked(
        currentFragment: QuestionFragment, optimizeDigestionCheckbox: CheckBox,
        v: View?,
    ) {
        currentFragment.motivationCode = 5

        if (optimizeDigestionCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(true)
        }
    }

    /**
     * Code 4; in both branches it passes false to the host's next button.
     */
    private fun onGeneralInterestClicked(currentFragment: QuestionFragment,
                                         generalInterestCheckbox: CheckBox, v: View?) {
        currentFragment.motivationCode = 4
        if (generalInterestCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        }
    }

    /**
     * Code 7. Ticking SIBO and then IBS leaves motivations as "7" and "3", which describeAnswer
     * reports as "7, 3".
     */
    private fun onSiboClicked(currentFragment: QuestionFragment, siboCheckbox: CheckBox, v: View?) {
        currentFragment.motivationCode = 7
        if (siboCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(true)
        }
    }

    /**
     * Code 8, with the same add and remove steps.
     */
    private fun onSwdpClicked(currentFragment: QuestionFragment, swdpCheckbox: CheckBox, v: View?) {
        currentFragment.motivationCode = 8
        if (swdpCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(true)
        }
    }

    /**
     * Code 2, with the same add and remove steps.
     */
    private fun onSuspectedFiClicked(currentFragment: QuestionFragment,
                                     suspectedFiCheckbox: CheckBox, v: View?) {
        currentFragment.motivationCode = 2
        if (suspectedFiCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(true)
        }
    }

    /**
     * Code 3, with the same add and remove steps.
     */
    private fun onManageIbsClicked(currentFragment: QuestionFragment,
                                   manageIbsCheckbox: CheckBox, v: View?) {
        currentFragment.motivationCode = 3
        if (manageIbsCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(true)
        }
    }

    /**
     * The free-text field appears on the first tap and stays visible after that. Its text is kept
     * in motivations by the field's text watcher.
     */
    private fun onOtherMotivationClicked(
        otherMotivationEditText: EditText,
        currentFragment: QuestionFragment,
        otherMotivationCheckbox: CheckBox, v: View?,
    ) {
        otherMotivationEditText.visibility = View.VISIBLE
        // Code 6 marks that Other was ticked; the typed text is stored as its own entry by the
        // text watcher.
        currentFragment.motivationCode = 6
        if (otherMotivationCheckbox.isChecked) {
            currentFragment.motivations.add(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(false)
        } else {
            currentFragment.motivations.remove(currentFragment.motivationCode.toString())
            currentFragment.questionnaireActivity!!.setNextButtonActive(true)
        }
    }

    /**
     * After each toggle the whole list is saved in its toString form; unchecking Lunch from the
     * seeded list stores "[Breakfast, Dinner, Snacks]".
     */
    private fun onBreakfastToggled(breakfastBtn: CheckBox, currentFragment: QuestionFragment,
                                   sharedPref: SharedPreferences, v: View?) {
        if (breakfastBtn.isChecked) {
            currentFragment.mealsChosen.add(currentFragment.mealBreakfast)
        } else {
            currentFragment.mealsChosen.remove(currentFragment.mealBreakfast)
        }
        // Reads mealsChosen through this; the listeners in onCreateView pass this as
        // currentFragment, so both name the same list.
        sharedPref.edit().putString("Meals user has chosen", mealsChosen.toString()).apply()
    }

    /**
     * Same steps as the breakfast toggle, for lunch.
     */
    private fun onLunchToggled(lunchBtn: CheckBox, currentFragment: QuestionFragment,
                               sharedPref: SharedPreferences, v: View?) {
        if (lunchBtn.isChecked) {
            currentFragment.mealsChosen.add(currentFragment.mealLunch)
        } else {
            currentFragment.mealsChosen.remove(currentFragment.mealLunch)
        }
        sharedPref.edit().putString("Meals user has chosen", mealsChosen.toString()).apply()
    }

    /**
     * Same steps as the breakfast toggle, for dinner.
     */
    private fun onDinnerToggled(dinnerBtn: CheckBox, currentFragment: QuestionFragment,
                                sharedPref: SharedPreferences, v: View?) {
        if (dinnerBtn.isChecked) {
            currentFragment.mealsChosen.add(currentFragment.mealDinner)
        } else {
            currentFragment.mealsChosen.remove(currentFragment.mealDinner)
        }
        sharedPref.edit().putString("Meals user has chosen", mealsChosen.toString()).apply()
    }

    /**
     * Same steps as the breakfast toggle, for snacks.
     */
    private fun onSnacksToggled(snackBtn: CheckBox, currentFragment: QuestionFragment,
                                sharedPref: SharedPreferences, v: View?) {
        if (snackBtn.isChecked) {
            currentFragment.mealsChosen.add(currentFragment.mealSnacks)
        } else {
            currentFragment.mealsChosen.remove(currentFragment.mealSnacks)
        }
        sharedPref.edit().putString("Meals user has chosen", mealsChosen.toString()).apply()
    }

    /**
     * Exclusive choice with code 1. Tapping the checked option only unchecks it and passes true to
     * the host; bowelFrequency keeps its value.
     */
    private fun onOnceAWeekClicked(onceAWeek: CheckedTextView, thisFragment: QuestionFragment,
                                   everyOtherDay: CheckedTextView, daily: CheckedTextView,
                                   multipleADay: CheckedTextView, oneToFour: CheckedTextView,
                                   itVaries: CheckedTextView, v: View?) {
        if (onceAWeek.isChecked) {
            onceAWeek.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            onceAWeek.isChecked = true
            everyOtherDay.isChecked = false
            daily.isChecked = false
            multipleADay.isChecked = false
            oneToFour.isChecked = false
            itVaries.isChecked = false
            bowelFrequency = 1
        }
    }

    /**
     * Code 2, with the same exclusive toggle.
     */
    private fun onEveryOtherDayClicked(everyOtherDay: CheckedTextView, thisFragment: QuestionFragment,
                                       onceAWeek: CheckedTextView, daily: CheckedTextView,
                                       multipleADay: CheckedTextView, oneToFour: CheckedTextView,
                                       itVaries: CheckedTextView, v: View?) {
        if (everyOtherDay.isChecked) {
            everyOtherDay.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            everyOtherDay.isChecked = true
            onceAWeek.isChecked = false
            daily.isChecked = false
            multipleADay.isChecked = false
            oneToFour.isChecked = false
            itVaries.isChecked = false
            bowelFrequency = 2
        }
    }

    /**
     * Code 3, with the same exclusive toggle.
     */
    private fun onDailyClicked(daily: CheckedTextView, thisFragment: QuestionFragment,
                               everyOtherDay: CheckedTextView, onceAWeek: CheckedTextView,
                               multipleADay: CheckedTextView, oneToFour: CheckedTextView,
                               itVaries: CheckedTextView, v: View?) {
        if (daily.isChecked) {
            daily.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            daily.isChecked = true
            everyOtherDay.isChecked = false
            onceAWeek.isChecked = false
            multipleADay.isChecked = false
            oneToFour.isChecked = false
            itVaries.isChecked = false
            bowelFrequency = 3
        }
    }

    /**
     * Code 4, with the same exclusive toggle.
     */
    private fun onMultipleDailyClicked(multipleADay: CheckedTextView, thisFragment: QuestionFragment,
                                       everyOtherDay: CheckedTextView, daily: CheckedTextView,
                                       onceAWeek: CheckedTextView, oneToFour: CheckedTextView,
                                       itVaries: CheckedTextView, v: View?) {
        if (multipleADay.isChecked) {
            multipleADay.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            multipleADay.isChecked = true
            everyOtherDay.isChecked = false
            daily.isChecked = false
            onceAWeek.isChecked = false
            oneToFour.isChecked = false
            itVaries.isChecked = false
            bowelFrequency = 4
        }
    }

    /**
     * Code 5, with the same exclusive toggle.
     */
    private fun onItVariesClicked(itVaries: CheckedTextView, thisFragment: QuestionFragment,
                                  everyOtherDay: CheckedTextView, daily: CheckedTextView,
                                  multipleADay: CheckedTextView, oneToFour: CheckedTextView,
                                  onceAWeek: CheckedTextView, v: View?) {
        if (itVaries.isChecked) {
            itVaries.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            itVaries.isChecked = true
            everyOtherDay.isChecked = false
            daily.isChecked = false
            multipleADay.isChecked = false
            oneToFour.isChecked = false
            onceAWeek.isChecked = false
            bowelFrequency = 5
        }
    }

    /**
     * Code 6, with the same exclusive toggle.
     */
    private fun onOneToFourClicked(oneToFour: CheckedTextView, thisFragment: QuestionFragment,
                                   everyOtherDay: CheckedTextView, daily: CheckedTextView,
                                   multipleADay: CheckedTextView, itVaries: CheckedTextView,
                                   onceAWeek: CheckedTextView, v: View?) {
        if (oneToFour.isChecked) {
            oneToFour.isChecked = false
            questionnaireActivity!!.setNextButtonActive(true)
        } else {
            questionnaireActivity!!.setNextButtonActive(false)
            oneToFour.isChecked = true
            everyOtherDay.isChecked = false
            daily.isChecked = false
            multipleADay.isChecked = false
            itVaries.isChecked = false
            onceAWeek.isChecked = false
            bowelFrequency = 6
        }
    }

    /**
     * Updates the inches part that describeAnswer combines with the feet value.
     */
    private fun onInchesPicked(thisFragment: QuestionFragment, inchPicker: NumberPicker,
                               picker: NumberPicker, oldVal: Int, newVal: Int,) {
        thisFragment.heightInches = inchPicker.value
        thisFragment.questionnaireActivity!!.setNextButtonActive(false)
    }

    /**
     * Builds a calendar on the stored date with the picked hour and minute, stores its minutes of
     * day through AppUtils and shows the formatted time in the field.
     */
    private fun onBedTimeSet(thisFragment: QuestionFragment, et_bedTime: EditText,
                             timePicker: TimePicker?, hour: Int, minute: Int) {
        val year = thisFragment.calendar!![Calendar.YEAR]
        val month = thisFragment.calendar!![Calendar.MONTH]
        val day = thisFragment.calendar!![Calendar.DATE]

        // The new calendar keeps year, month and day from the previous one; its seconds and
        // milliseconds are zero.
        thisFragment.calendar = GregorianCalendar(year, month, day, hour, minute)

        thisFragment.bedTimeMinutes = AppUtils.getMinutesOfDay(thisFragment.calendar!!.timeInMillis).toInt()
        et_bedTime.setText(AppUtils.formatTime(thisFragment.calendar!!.timeInMillis))
    }

    /**
     * Same steps as onBedTimeSet, writing wakeTimeMinutes.
     */
    private fun onWakeTimeSet(thisFragment: QuestionFragment, et_wakeTime: EditText,
                              timePicker: TimePicker?, hour: Int, minute: Int,) {
        val year = thisFragment.calendar!![Calendar.YEAR]
        val month = thisFragment.calendar!![Calendar.MONTH]
        val day = thisFragment.calendar!![Calendar.DATE]

        thisFragment.calendar = GregorianCalendar(year, month, day, hour, minute)

        thisFragment.wakeTimeMinutes = AppUtils.getMinutesOfDay(thisFragment.calendar!!.timeInMillis).toInt()
        et_wakeTime.setText(AppUtils.formatTime(thisFragment.calendar!!.timeInMillis))
    }

    /**
     * The dialog opens at 23:00 every time, not at the time already chosen.
     */
    private fun showBedTimePicker(thisFragment: QuestionFragment, is24HourFormat: Boolean, et_bedTime: EditText, v: View?,) {
        val timePickerDialog: TimePickerDialog
        timePickerDialog = TimePickerDialog(activity, { timePicker: TimePicker?, hour: Int, minute: Int ->
            onBedTimeSet(thisFragment, et_bedTime, timePicker, hour, minute) },
            23, 0, is24HourFormat)
        timePickerDialog.setTitle("Select Time")
        timePickerDialog.show()
    }

    /**
     * Opens at 7:30 every time.
     */
    private fun showWakeTimePicker(thisFragment: QuestionFragment, is24HourFormat: Boolean, et_wakeTime: EditText, v: View?, ) {
        val timePickerDialog: TimePickerDialog
        timePickerDialog = TimePickerDialog(activity, { timePicker: TimePicker?, hour: Int, minute: Int -> onWakeTimeSet(thisFragment, et_wakeTime, timePicker, hour, minute) }, 7, 30, is24HourFormat)
        timePickerDialog.setTitle("Select Time")
        timePickerDialog.show()
    }

    /**
     * Only ever checks an option: a checked option is left as it is, and unchecking happens
     * through its chip in onChipClicked. A null argument throws at meal!!.
     */
    private fun selectOption(meal: CheckedTextView?) {
        if (!meal!!.isChecked) {
            meal.isChecked = true
            addChip(meal.text.toString())
        }
    }

    /**
     * Builds one removable chip and adds it to the group this question set up. onCreateView sets
     * at most one of foodOptions, symptomOptions and removedFoodOptions, so only one group
     * receives it.
     */
    private fun addChip(text: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // 35 dp in pixels; on a screen with density 2 this is 70 px.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, resources.displayMetrics)
        val chip = Chip(context)
        chip.text = text
        chip.setTextAppearanceResource(R.style.ChipTextStyle)
        chip.chipBackgroundColor =
            ColorStateList.valueOf(resources.getColor(R.color.primaryColor))
        chip.setCloseIconResource(R.drawable.ic_close_chip)
        chip.isCloseIconVisible = true
        chip.closeIconTint = null
        chip.chipMinHeight = size
        chip.chipCornerRadius = 10f
        // A click anywhere on the chip removes it through onChipClicked; no separate close-icon
        // listener is set.
        chip.setOnClickListener { v: View? -> onChipClicked(chip, this, sharedPref, v) }
        if (foodOptions != null) {
            // For problem foods, adding a chip also enables continue through the Callback.
            callback!!.setContinueEnabled(true)
            foodChipGroup!!.addView(chip)
        }
        if (symptomOptions != null) {
            symptomChipGroup!!.addView(chip)
        }
        if (removedFoodOptions != null) {
            removedFoodsChipGroup!!.addView(chip)
            // Adding Milk and then Rice makes otherText "Milk, Rice, ", saved under the key "10".
            otherText += "$text, "
            sharedPref.edit().putString("10", otherText).apply()
        }

    }

    /**
     * Undoes addChip for whichever group exists: removes the chip, unchecks options whose text
     * equals the chip's and drops the text from the typed list.
     */
    private fun onChipClicked(chip: Chip, thisFragment: QuestionFragment, sharedPref: SharedPreferences, v: View?) {
        val chipText = chip.text.toString()
        if (foodOptions != null) {
            foodChipGroup!!.removeView(chip)
            for (cb in foodOptions!!) {
                if (chipText == cb.text.toString()) {
                    cb.isChecked = false
                }
            }
            otherProblemFoods.remove(chipText)
        }
        if (symptomOptions != null) {
            symptomChipGroup!!.removeView(chip)
            for (cb in symptomOptions!!) {
                if (chipText == cb!!.text.toString()) {
                    cb.isChecked = false
                }
            }
            otherSymptoms.remove(chipText)
        }
        if (removedFoodOptions != null) {
            removedFoodsChipGroup!!.removeView(chip)
            for (co in removedFoodOptions!!) {
                if (chipText == co.text.toString()) {
                    co.isChecked = false
                    // replace removes every occurrence of "name, ": with "Milk, Rice, ", removing
                    // Milk leaves "Rice, ".
                    otherText = otherText.replace(co.text.toString() + ", ", "")
                    sharedPref.edit().putString("10", otherText).apply()
                }
            }
            otherRemovedFoods.remove(chipText)
            // Typed foods have no option to match, so their text is removed here as well.
            otherText = otherText.replace("$chipText, ", "")
            sharedPref.edit().putString("10", otherText).apply()
        }
    }

    /**
     * Reverse of the country list: scans ISO codes for one whose default-locale display name
     * equals the stored name and returns that code, or the input unchanged when none matches.
     */
    private fun getCountryCode(country: String): String {
        var country = country
        val isoCountryCodes: Array<String> = Locale.getISOCountries()
        for (countryCode in isoCountryCodes) {
            val locale = Locale("", countryCode)
            if (locale.displayCountry == country) {
                country = countryCode
                break
            }
        }
        return country
    }

    //Callback
    interface Callback {
        /**
         * Called with questionIndex whenever an answer is chosen.
         */
        fun onAnswered(questionIndex: Int)
        /**
         * Called with true when a problem-food chip is added.
         */
        fun setContinueEnabled(b: Boolean)
        /**
         * Asks the host to move to the next question.
         */
        fun onNextRequested()
    }

    /**
     * Uses reflection on NumberPicker's private selection divider field. When no field has that
     * name the loop ends without changes; exceptions from the assignment are printed and ignored.
     */
    private fun tintDivider(picker: NumberPicker, color: Int) {
        val pickerFields = NumberPicker::class.java.declaredFields
        for (pf in pickerFields) {
            if (pf.name == "mSelectionDivider") {
                pf.isAccessible = true
                try {
                    pf[picker] = ColorDrawable(color)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                }
                // Stops after the first field with that name.
                break
            }
        }
    }

    /**
     * Returns the answer for one question as text. key should equal the questionIndex of a
     * fragment whose view exists, since keys 9 and 12 read option arrays set only in that
     * question's branch.
     */
    fun describeAnswer(key: Int): String? {
        return when (key) {
            0 -> deviceSkipped.toString()
            1 -> joinNames(motivations)
            // The display name is converted to a code at read time.
            2 -> getCountryCode(selectedCountry)
            3 -> birthYear.toString()
            4 -> gender
            // With 5 feet and 6 inches: 5 * 30.48 + 6 * 2.54 = 167.64, rounded to 168.
            5 -> {
                if (heightUnit == 0) {
                    heightCm.toString()
                } else {
                    //heightCm holds feet when the unit is inches
                    Math.round(heightCm * 30.48 + heightInches * 2.54).toString()
                }
            }

            // 176 lb gives 176 / 2.20462 = 79.83, rounded to 80.
            6 -> {
                if (weightUnit == 0) {
                    weightValue.toString()
                } else {
                    //weightValue holds lbs here
                    Math.round((weightValue / 2.20462f).toDouble()).toString()
                }
            }
            // Wake time first, then bed time; with the defaults this is "450, 1380".
            7 -> "$wakeTimeMinutes, $bedTimeMinutes"
            8 -> joinNames(mealsChosen)
            // Checked options first, then typed foods. selectedFoods is cleared first, so repeated
            // calls don't accumulate entries.
            9 -> {
                selectedFoods.clear()
                for (cb in foodOptions!!) {
                    if (cb.isChecked) {
                        selectedFoods.add(cb.text.toString())
                    }
                }
                if (otherProblemFoods.isNotEmpty()) {
                    selectedFoods.addAll(otherProblemFoods)
                }
                joinNames(selectedFoods)
            }

            // Read from preferences rather than from fields; "None" when nothing was saved under
            // the key "10".
            10 -> PreferenceManager.getDefaultSharedPreferences(activity).getString("10", "None")
            // Untouched seek bars give "3, 3".
            11 -> "$abdominalPain, $bloatingLevel"
            // Same rebuild as key 9, for symptoms.
            12 -> {
                symptoms.clear()
                for (v in symptomOptions!!) {
                    if (v!!.isChecked) {
                        symptoms.add(v.text.toString())
                    }
                }
                if (otherSymptoms.isNotEmpty()) {
                    symptoms.addAll(otherSymptoms)
                }
                joinNames(symptoms)
            }
            // 0 when no option was picked on this screen.
            13 -> bowelFrequency.toString()
            14 -> medicationYes.toString()
            15 -> sixWpYes.toString()
            else -> "empty"
        }
    }

    /**
     * Joins with ", " and no trailing separator: A and B give "A, B", and an empty list gives an
     * empty result.
     */
    private fun joinNames(list: List<String>): String {
        val res = StringBuilder()
        for (name in list) {
            if (res.isNotEmpty()) {
                res.append(", ").append(name)
            } else {
                res.append(name)
            }
        }
        return res.toString()
    }

    //Preselects abdominal pain and bloating when earlier answers rated them above 1
    fun applyPreviousAnswers() {
        // Any failure, including a null option field on the other questions or a non-numeric
        // answer, is caught and ignored, and then nothing is preselected.
        try {
            val answerTable = AnswerTable()
            // Latest stored answers for the current user under two fixed question ids.
            val abdominalAnswer = answerTable.getLatestAnswer(AppSettings.getUserId(), 25)
            val bloatAnswer = answerTable.getLatestAnswer(AppSettings.getUserId(), 26)
            if (abdominalAnswer != null) {
                val abdominalLevel = abdominalAnswer.answer.toInt()
                if (abdominalLevel > 1) {
                    // callOnClick runs the registered listener, which checks the option and adds
                    // its chip through selectOption; an option that is already checked gets no
                    // second chip.
                    abdominalPainOption!!.callOnClick()
                    abdominalPainOption!!.isChecked = true
                }
            }
            if (bloatAnswer != null) {
                // The bloating answer is trimmed of leading and trailing spaces and control
                // characters before parsing; the abdominal answer is not trimmed.
                val bloatingLevel = bloatAnswer.answer.trim { it <= ' ' }.toInt()
                if (bloatingLevel > 1) {
                    bloatingOption!!.callOnClick()
                    bloatingOption!!.isChecked = true
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The factory methods attach the 1-based question number as an argument, which onCreateView
     * requires.
     */
    companion object Factory {
        private const val QUESTION_NUMBER_KEY = "question_number"

        fun newInstance(questionNumber: Int): QuestionFragment {
            val fragment = QuestionFragment()
            val args = Bundle()
            args.putInt(QUESTION_NUMBER_KEY, questionNumber)
            fragment.arguments = args
            return fragment
        }

        /**
         * Also passes the comma-separated problem food text read by the removed-foods question; if
         * test is null, that branch skips the parsing.
         */
        fun newInstanceWithTest(questionNumber: Int, test: String?): QuestionFragment {
            val fragment = QuestionFragment()
            val args = Bundle()
            args.putInt(QUESTION_NUMBER_KEY, questionNumber)
            args.putString("TEST", test)

            fragment.arguments = args
            return fragment
        }
    }
}
