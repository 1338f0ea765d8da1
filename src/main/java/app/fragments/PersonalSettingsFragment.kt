/*
 * Builds the personal settings screen for the current user. onCreateView reads the stored answers,
 * the user prefs and the latest period log once, fills the rows and switches, and wires each
 * control to a private handler. The demographic rows open an edit screen with the Answer captured
 * at build time. The food and symptom lists are comma-separated answers shown as removable chips,
 * and closing a chip rewrites and uploads that answer through saveAnswer. The switches write
 * straight to SharedPreferences or AppSettings, and two organization names change which controls
 * are shown or enabled.
 */
package app.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import app.charts.AnalyticsLogger
import app.database.AccountDeleteAdapter
import app.database.AnswerTable
import app.database.PeriodLogDao
import app.database.SymptomAdapter
import app.database.UserPrefRepository

import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.Answer
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.util.Calendar
import java.util.Locale

class PersonalSettingsFragment : Fragment() {

    /**
     * Host activity, captured in onCreateView. Every navigation handler checks it for null before
     * calling into it, so clicks do nothing if no MainActivity was captured.
     */
    private var activity: MainActivity? = null
    /**
     * True when the organization name matches one particular partner. onCreateView then hides the
     * personal detail rows and the cycle tracking controls.
     */
    private var isClinicPartner: Boolean = false

    /**
     * Assigned in onCreateView before addSymptomChips runs. The chip helper and the close handler
     * dereference it with !!, so they must not run before the view is built.
     */
    private var symptomChipGroup: ChipGroup? = null
    /**
     * Food counterpart of symptomChipGroup, with the same need to be assigned in onCreateView
     * first.
     */
    private var foodChipGroup: ChipGroup? = null
    private var calendar: Calendar? = null

    companion object {

        // Converts a height in centimetres to a feet and inches label
        fun formatHeight(heightInCm: String?): String {
            var feet = 0
            var inches = 0
            if (!TextUtils.isEmpty(heightInCm)) {
                val cm = heightInCm!!.toDouble()
                feet = Math.floor(cm / 2.54 / 12).toInt()
                val inchesDec = cm / 2.54 - feet * 12
                System.out.println(inchesDec)
                inches = Math.ceil(cm / 2.54 - feet * 12).toInt()
            }
            return String.format("%d' %d''", feet, inches)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        AnalyticsLogger.logEvent("viewed_personal_settings")
        // The nullable cast yields null when there is no host activity and throws
        // ClassCastException when the host is another activity type.
        activity = getActivity() as MainActivity?
        isClinicPartner = AppSettings.getOrganizationName() == "Northwind Health"
        calendar = Calendar.getInstance()
        DateFormat.is24HourFormat(context)
        val view = inflater.inflate(R.layout.fragment_my_account, container, false)
        // The default SharedPreferences holds the "track period" flag. The same instance is passed
        // to the cycle switch listener, so the read here and later writes use one store.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val headingName = view.findViewById<TextView>(R.id.heading_name)
        val backArrow = view.findViewById<ImageView>(R.id.back_arrow)
        foodChipGroup = view.findViewById(R.id.food_chip_group)
        val addFoodsText: ImageView = view.findViewById(R.id.tvAddFoods)
        symptomChipGroup = view.findViewById(R.id.symptom_chip_group)
        val addSymptomsText: ImageView = view.findViewById(R.id.tvAddSymptoms)
        val switchSymptomAfterBreath: SwitchCompat =
            view.findViewById(R.id.switchSymptomAfterBreath)
        val switchCycleTracking: SwitchCompat = view.findViewById(R.id.switchCycleTracking)
        val switchMedTracking: SwitchCompat = view.findViewById(R.id.switchMedTracking)
        val switchBreathBreakdown: SwitchCompat =
            view.findViewById(R.id.switchBreathBreakdown)
        val rlCycleDate: RelativeLayout = view.findViewById(R.id.rlLastCycle)
        val userLastCycle: TextView = view.findViewById(R.id.userLastCycle)
        val userCountry: TextView = view.findViewById(R.id.userCountry)
        val userYearOfBirth: TextView = view.findViewById(R.id.userYearOfBirth)
        val userSex: TextView = view.findViewById(R.id.userSex)
        val userHeight: TextView = view.findViewById(R.id.userHeight)
        val userWeight: TextView = view.findViewById(R.id.userWeight)
        val rlCountry: RelativeLayout = view.findViewById(R.id.rlCountry)
        val rlSex: RelativeLayout = view.findViewById(R.id.rlSex)
        val rlYearOfBirth: RelativeLayout = view.findViewById(R.id.rlYearOfBirth)
        val rlWeight: RelativeLayout = view.findViewById(R.id.rlWeight)
        val rlHeight: RelativeLayout = view.findViewById(R.id.rlHeight)
        val rlDeleteAccount: RelativeLayout = view.findViewById(R.id.rlDeleteAccount)
        headingName.setText(R.string.about_me)
        backArrow.setOnClickListener { v: View -> onBackClicked(this, v) }
        val userId: Int = AppSettings.getUserId()
        // Answers, prefs and the period log are read once here. The row labels and the Answers
        // handed to the edit screens reflect this snapshot until the view is rebuilt.
        val answerTable = AnswerTable()
        val userPrefs = UserPrefRepository()
        val answers = answerTable.getAnswersByUser(userId)
        val userPrefsMap = userPrefs.getPrefsByUser(userId)
        val periodLog = PeriodLogDao().getLatestPeriod(userId)
        // Pref 1 counts as on only when it is "t", and any other stored value reads as off. When
        // the user has no pref 1 at all, default prefs are seeded and the switch starts on.
        val breathToggle = if (userPrefsMap.containsKey(1)) {
            userPrefsMap[1]!!.`val` == "t"
        } else {
            userPrefs.seedDefaultPrefs()
            true
        }
        // A saved "track period" flag takes precedence, and AppSettings supplies the default only
        // when none has been written.
        val tracking = prefs.getBoolean("track period", AppSettings.isPeriodTrackedByDefault())
        val medTracking: Boolean = AppSettings.isMedicationTrackingEnabled()
        val breathBreakdown: Boolean = AppSettings.isBreathBreakdownEnabled()
        // For this organization the switch is forced off and disabled, and no listener is
        // attached, so pref 1 is never changed from this screen.
        if (AppSettings.getOrganizationName() == "SAMPLEPARTNER") {
            switchSymptomAfterBreath.isChecked = false
            switchSymptomAfterBreath.isEnabled = false
        } else {
            switchSymptomAfterBreath.isChecked = breathToggle
            switchSymptomAfterBreath.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                onSymptomAfterBreathToggled(button, isChecked)
            }
        }
        addFoodsText.setOnClickListener { v: View -> onAddFoodClicked(this, answerTable, v) }
        addSymptomsText.setOnClickListener { v: View -> onAddSymptomClicked(this, answerTable, v) }
        // Each demographic row starts with a blank Answer for its id and the not-set label, and
        // replaces them only when a stored answer exists. The edit screen therefore always
        // receives a non-null Answer.
        val countryAnswerId = 3
        var countryAnswer: Answer? = Answer(countryAnswerId, userId)
        var country = resources.getString(R.string.user_settings_not_set)
        if (answers.containsKey(countryAnswerId)) {
            val countryCode: String = answers[countryAnswerId]!!.answer
            countryAnswer = answers[countryAnswerId]
            // The stored code is used as the region of a Locale, and displayCountry gives its name
            // in the default locale. An empty code is caught just below and shown as not set.
            country = Locale("", countryCode).displayCountry
            if (countryCode == "") {
                country = resources.getString(R.string.user_settings_not_set)
            }
        }
        userCountry.text = country
        userCountry.setOnClickListener { v: View -> onCountryClicked(this, countryAnswer, v) }
        val yearAnswerId = 2
        var yearAnswer: Answer? = Answer(yearAnswerId, userId)
        var yearOfBirth = resources.getString(R.string.user_settings_not_set)
        if (answers.containsKey(yearAnswerId)) {
            yearOfBirth = answers[yearAnswerId]!!.answer
            yearAnswer = answers[yearAnswerId]
        }
        // A stored "-1" is shown as the prefer-not-to-say string instead of the number.
        if (yearOfBirth == "-1") {
            userYearOfBirth.setText(R.string.question_prefer_not_to_say)
        } else {
            userYearOfBirth.text = yearOfBirth
        }
        userYearOfBirth.setOnClickListener { v: View ->
            onYearOfBirthClicked(
                this,
                yearAnswer,
                v
            )
        }
        val sexAnswerId = 1
        var sexAnswer: Answer? = Answer(sexAnswerId, userId)
        var sex = resources.getString(R.string.user_settings_not_set)
        if (answers.containsKey(sexAnswerId)) {
            sex = answers[sexAnswerId]!!.answer
            sexAnswer = answers[sexAnswerId]
        }

        // A stored but empty answer also falls back to the not-set label, while sexAnswer keeps
        // the stored record for the editor.
        if (sex.isEmpty()) {
            sex = resources.getString(R.string.user_settings_not_set)
        }
        userSex.text = sex
        userSex.setOnClickListener { v: View -> onSexClicked(this, sexAnswer, v) }
        val heightAnswerId = 5
        var heightAnswer: Answer? = Answer(heightAnswerId, userId)
        var height = resources.getString(R.string.user_settings_not_set)
        if (answers.containsKey(heightAnswerId)) {
            val heightStr: String = answers[heightAnswerId]!!.answer
            // A stored height that does not parse as a float, or a value of -1 or below, leaves
            // the "not set" label, and the editor receives the blank Answer.
            val heightVal = heightStr.toFloatOrNull() ?: -1f
            if (heightVal > -1) {
                height =
                    if (AppSettings.useImperialUnits()) {
                        formatHeight(answers[heightAnswerId]!!.answer)
                    } else {
                        String.format("%.0f", heightVal) + " cm"
                    }
                heightAnswer = answers[heightAnswerId]
            }
        }
        userHeight.text = height
        userHeight.setOnClickListener { v: View -> onHeightClicked(this, heightAnswer, v) }
        val weightAnswerId = 4
        var weightAnswer: Answer? = Answer(weightAnswerId, userId)
        var weight = resources.getString(R.string.user_settings_not_set)
        if (answers.containsKey(weightAnswerId)) {
            val weightStr: String = answers[weightAnswerId]!!.answer
            // Weight is stored in kilograms. A value that does not parse, or of -1 or below, is
            // shown as not set, the same as height.
            val weightVal = weightStr.toFloatOrNull() ?: -1f
            if (weightVal > -1) {
                weight = if (AppSettings.useImperialUnits()) {
                    // Kilograms are converted to pounds by multiplying by 2.20462 and rounding.
                    // For example, 70 kg gives 154.32, shown as "154 lbs".
                    String.format("%.0f", weightVal * 2.20462f) + " lbs"
                } else {
                    String.format("%.0f", weightVal) + " kg"
                }
                weightAnswer = answers[weightAnswerId]
            }
        }
        userWeight.text = weight
        userWeight.setOnClickListener { v: View -> onWeightClicked(this, weightAnswer, v) }
        // The saved state is applied before the listener is attached, so restoring it does not
        // write the pref back or log an event. The med tracking and breath breakdown switches
        // below follow the same order.
        switchCycleTracking.isChecked = tracking
        switchCycleTracking.setOnCheckedChangeListener { view: CompoundButton, isChecked: Boolean ->
            onPeriodTrackToggled(prefs, rlCycleDate, view, isChecked)
        }
        // The cycle date row is shown only while tracking is on. A period log with uid 0 is
        // treated as no stored period and shows the not-set label.
        if (tracking) {
            userLastCycle.text = if (periodLog.uid != 0) {
                AppUtils.formatDate(periodLog.pertains_to)
            } else {
                getString(R.string.user_settings_not_set)
            }
            rlCycleDate.visibility = View.VISIBLE
        } else {
            rlCycleDate.visibility = View.GONE
        }
        switchMedTracking.isChecked = medTracking
        switchMedTracking.setOnCheckedChangeListener { view: CompoundButton, isChecked: Boolean ->
            onMedTrackingToggled(view, isChecked)
        }
        switchBreathBreakdown.isChecked = breathBreakdown
        switchBreathBreakdown.setOnCheckedChangeListener { view: CompoundButton, isChecked: Boolean ->
            onBreathBreakdownToggled(view, isChecked)
        }
        switchCycleTracking.postInvalidate()
        rlCycleDate.postInvalidate()
        userLastCycle.setOnClickListener { v: View -> onLastCycleClicked(this, v) }
        rlDeleteAccount.setOnClickListener { v: View -> onDeleteAccountClicked(this, v) }
        // Answer 12 holds the food list and answer 10 the symptom list, each as comma-separated
        // text. getAnswer returns a blank Answer when none is stored. Each answer's answered_on is
        // reused when a chip close rewrites the list.
        val chipGroupAnswer = getAnswer(12, answerTable)!!
        val chipGroupText = chipGroupAnswer.answer
        val chipGroupAnsweredOn: Long = chipGroupAnswer.answered_on
        val symptomGroupAnswer: Answer = getAnswer(10, answerTable)!!
        val symptomGroupText = symptomGroupAnswer.answer
        val symptomGroupAnsweredOn: Long = symptomGroupAnswer.answered_on
        val foods: List<String> =
            if (chipGroupText.isEmpty()) {
                ArrayList()
            } else {
                // Splits on commas with any surrounding whitespace, so "rice , milk,eggs" gives
                // [rice, milk, eggs]. Limit 0 puts no cap on the number of pieces.
                listOf(*Regex("\\s*,\\s*").split(chipGroupText, 0).toTypedArray())
            }
        val symptoms: List<String> =
            if (symptomGroupText.isEmpty()) {
                ArrayList()
            } else {
                listOf(*Regex("\\s*,\\s*").split(symptomGroupText, 0).toTypedArray())
            }
        // Chips are built only when the text is non-empty, so a list that was never stored leaves
        // the chip group at its layout visibility.
        if (!foods.isEmpty()) {
            addFoodChips(foods, chipGroupAnsweredOn)
        }
        if (!symptoms.isEmpty()) {
            addSymptomChips(symptoms, symptomGroupAnsweredOn)
        }
        // This runs after every row and the cycle switch are set up, so it overrides the cycle
        // date visibility chosen above. The hidden controls keep their listeners.
        if (isClinicPartner) {
            val llSpace3 = view.findViewById<LinearLayout>(R.id.llSpace3)
            val tvAboutMe = view.findViewById<TextView>(R.id.tvAboutMe)
            val tvCycleTracking = view.findViewById<TextView>(R.id.tvCycleTracking)
            llSpace3.visibility = View.GONE
            tvAboutMe.visibility = View.GONE
            rlYearOfBirth.visibility = View.GONE
            rlCountry.visibility = View.GONE
            rlSex.visibility = View.GONE
            rlWeight.visibility = View.GONE
            rlHeight.visibility = View.GONE
            tvCycleTracking.visibility = View.GONE
            switchCycleTracking.visibility = View.GONE
            rlCycleDate.visibility = View.GONE
        }
        view.invalidate()
        return view
    }

    private fun addSymptomChips(symptoms: List<String>, answeredOn: Long) {
        // This copy is shared by every chip close handler in this group. Each close removes from
        // it, so the saved text reflects all closes made so far in this view.
        val originalAnswer: MutableList<String> = ArrayList(symptoms)
        // Minimum chip height of 35dp converted to pixels for the screen density. For example, at
        // density 2.0 this gives 70px.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            35f,
            this.getResources().getDisplayMetrics()
        )
        // The loop stops at the first empty entry. Entries after it get no chip, but they stay in
        // originalAnswer and are written back on the next close.
        for (symptom in symptoms) {
            if (symptom.isEmpty()) {
                break
            }
            val chip = Chip(context)
            chip.text = symptom
            chip.setTextAppearanceResource(R.style.ChipTextSecondaryStyle)
            chip.setCloseIconResource(R.drawable.ic_close_chip)
            chip.setChipBackgroundColor(ColorStateList.valueOf(resources.getColor(R.color.primaryGrey)))
            chip.setCloseIconVisible(true)
            chip.setCloseIconTint(null)
            chip.setChipMinHeight(px)
            chip.setOnCloseIconClickListener { v: View? ->
                onSymptomChipClosed(
                    originalAnswer,
                    symptom,
                    this,
                    chip,
                    answeredOn,
                    v
                )
            }
            symptomChipGroup!!.addView(chip)
        }
        // Visibility follows the size of the copied list, not the number of chips actually added.
        symptomChipGroup!!.setVisibility(if (originalAnswer.size == 0) View.GONE else View.VISIBLE)
    }

    private fun onSymptomChipClosed(
        originalAnswer: MutableList<String>,
        symptom: String,
        fragment: PersonalSettingsFragment,
        chip: Chip,
        answeredOn: Long,
        v: View?
    ) {
        // remove drops only the first matching entry, so with duplicate labels one close removes
        // one copy.
        originalAnswer.remove(symptom)
        fragment.symptomChipGroup!!.removeView(chip)
        if (originalAnswer.size == 0) {
            fragment.symptomChipGroup!!.visibility = View.GONE
        }
        // The remaining entries are rejoined with ", " and saved as answer 10 under the original
        // answered_on. Closing the last chip saves an empty string.
        val remaining = originalAnswer.joinToString(", ")
        fragment.saveAnswer(10, remaining, answeredOn)
        // After the answer is saved, the same remaining list is passed to syncSymptomLabels.
        val adapter = SymptomAdapter(-1)
        adapter.syncSymptomLabels(originalAnswer)
    }

    private fun addFoodChips(foods: List<String>, answeredOn: Long) {
        // Uses the same shared-copy scheme as addSymptomChips, applied to the food list in answer
        // 12.
        val originalAnswer: MutableList<String> = ArrayList(foods)
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            35f,
            this.getResources().getDisplayMetrics()
        )
        for (food in foods) {
            if (food.isEmpty()) {
                break
            }
            val chip = Chip(context)
            chip.text = food
            chip.setTextAppearanceResource(R.style.ChipTextSecondaryStyle)
            chip.setCloseIconResource(R.drawable.ic_close_chip)
            chip.setChipBackgroundColor(ColorStateList.valueOf(resources.getColor(R.color.primaryGrey)))
            chip.setCloseIconVisible(true)
            chip.setCloseIconTint(null)
            chip.setChipMinHeight(px)
            chip.setOnCloseIconClickListener { v: View? ->
                onFoodChipClosed(
                    originalAnswer,
                    food,
                    this,
                    chip,
                    answeredOn,
                    v
                )
            }
            foodChipGroup!!.addView(chip)
        }
        foodChipGroup!!.visibility = if (originalAnswer.size == 0) View.GONE else View.VISIBLE
    }

    private fun onFoodChipClosed(
        originalAnswer: MutableList<String>,
        food: String,
        fragment: PersonalSettingsFragment,
        chip: Chip,
        answeredOn: Long,
        v: View?
    ) {
        originalAnswer.remove(food)
        fragment.foodChipGroup!!.removeView(chip)
        if (originalAnswer.size == 0) {
            fragment.foodChipGroup!!.visibility = View.GONE
        }
        val remaining = originalAnswer.joinToString(", ")
        // Unlike the symptom path, no adapter sync follows. Only answer 12 is rewritten and
        // uploaded.
        fragment.saveAnswer(12, remaining, answeredOn)
    }

    /**
     * Reads every answer for the current user on each call. It returns the stored entry for key,
     * or a new blank Answer for that key and user when none exists or the map is null.
     */
    private fun getAnswer(key: Int, answerTable: AnswerTable): Answer? {
        val answers = answerTable.getAnswersByUser(AppSettings.getUserId())
        return if (answers?.containsKey(key) == true) {
            answers[key]
        } else {
            Answer(key, AppSettings.getUserId())
        }
    }

    private fun onSymptomAfterBreathToggled(button: CompoundButton, isChecked: Boolean) {
        // Writes pref 1 as "t" or "f", the same encoding that onCreateView reads back.
        if (isChecked) {
            AppSettings.setUserPref(1, "t")
        } else {
            AppSettings.setUserPref(1, "f")
        }
        AnalyticsLogger.logEvent("pressed_personal_settings_toggle_symptom_after_breath")
    }

    private fun onBackClicked(fragment: PersonalSettingsFragment, view: View) {
        if (fragment.activity != null) {
            fragment.activity!!.onBackPressed()
        }
    }

    private fun onPeriodTrackToggled(
        prefs: SharedPreferences,
        rlCycleDate: RelativeLayout,
        view: CompoundButton,
        isChecked: Boolean
    ) {
        // The flag is written with apply, which stores it asynchronously, and the cycle date row
        // is shown or hidden at once to match.
        if (isChecked) {
            prefs.edit().putBoolean("track period", true).apply()
            rlCycleDate.visibility = View.VISIBLE
        } else {
            prefs.edit().putBoolean("track period", false).apply()
            rlCycleDate.visibility = View.GONE
        }
        AnalyticsLogger.logEvent("pressed_personal_settings_toggle_period")
    }

    private fun onMedTrackingToggled(view: CompoundButton, isChecked: Boolean) {
        // Only the AppSettings flag changes, and no analytics event is logged for this switch.
        AppSettings.setMedicationTrackingEnabled(isChecked)
    }

    private fun onBreathBreakdownToggled(view: CompoundButton, isChecked: Boolean) {
        AppSettings.setBreathBreakdownEnabled(isChecked)
        // Breath breakdown is stored in two places: the AppSettings flag and setting 31 as "t" or
        // "f". Both are updated on each toggle.
        if (isChecked) {
            AppSettings.setUserPref(31, "t")
        } else {
            AppSettings.setUserPref(31, "f")
        }
    }

    private fun onLastCycleClicked(fragment: PersonalSettingsFragment, v: View) {
        // Opens PeriodTrackerFragment.newInstance(0), pushed with the same tag string the edit
        // screens use.
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment(PeriodTrackerFragment.newInstance(0), "AboutMeUpdateFragment", true)
        }
    }

    private fun onDeleteAccountClicked(fragment: PersonalSettingsFragment, view: View) {
        // A new dialog is built on each click. The AccountDeleteAdapter is created up front but is
        // used only if Proceed is pressed.
        val mainActivity = fragment.activity
        val deleteAdapter = AccountDeleteAdapter(mainActivity)
        val builder: AlertDialog.Builder = AlertDialog.Builder(mainActivity)
        builder
            .setMessage(
                "Deleting your account will remove all of your Acme data. This action cannot be undone. Are you sure you want to proceed?"
            )
            .setTitle("Delete Account")
            .setPositiveButton("Proceed") { dialog: DialogInterface, which: Int ->
                onDeleteAccountConfirmed(deleteAdapter, fragment, dialog, which)
            }
            .setNegativeButton(
                R.string.dialog_cancel
            ) { dialog: DialogInterface, id: Int ->
                onDeleteAccountCancelled(
                    dialog,
                    id
                )
            }
        builder.show()
    }

    private fun onDeleteAccountConfirmed(
        deleteAdapter: AccountDeleteAdapter,
        fragment: PersonalSettingsFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // The delete request is made before navigating. It runs even when no activity is captured
        // and no screen change follows.
        deleteAdapter.requestAccountDelete()
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment((DeleteAccountFragment.Companion).newInstance(), "DeleteAccountFragment", true)
        }
    }

    /**
     * No work is needed here, since an AlertDialog button closes the dialog on its own.
     */
    private fun onDeleteAccountCancelled(dialog: DialogInterface, id: Int) {}

    private fun onCountryClicked(fragment: PersonalSettingsFragment, answer: Answer?, v: View) {
        // Each demographic row handler logs its event, then opens AboutMeUpdateFragment with the
        // Answer captured in onCreateView. That Answer may be a blank one for an unset field.
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_country")
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true)
        }
    }

    private fun onSexClicked(fragment: PersonalSettingsFragment, answer: Answer?, v: View) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_sex")
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true)
        }
    }

    private fun onYearOfBirthClicked(fragment: PersonalSettingsFragment, answer: Answer?, v: View) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_yob")
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true)
        }
    }

    private fun onHeightClicked(fragment: PersonalSettingsFragment, answer: Answer?, v: View) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_height")
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true)
        }
    }

    private fun onWeightClicked(fragment: PersonalSettingsFragment, answer: Answer?, v: View) {
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true)
        }
        // Unlike the other row handlers, this one logs its event after navigating.
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_weight")
    }

    private fun onAddSymptomClicked(
        fragment: PersonalSettingsFragment,
        answerTable: AnswerTable,
        v: View
    ) {
        // The answer is fetched at click time, so the editor gets the latest stored symptom list,
        // including changes made by chip closes.
        val answer = fragment.getAnswer(10, answerTable)
        if (fragment.activity != null) {
            fragment
                .activity!!
                .showFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true)
        }
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_add_symptom")
    }

    private fun onAddFoodClicked(
        fragment: PersonalSettingsFragment,
        answerTable: AnswerTable,
        v: View
    ) {
        // Fetched at click time like the symptom list, so closed food chips are already reflected.
        val answer = fragment.getAnswer(12, answerTable)
        if (fragment.activity != null) {
            fragment.activity!!.showFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true)
        }
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_add_food")
    }

    private fun saveAnswer(key: Int, result: String, answeredOn: Long) {
        // Creates a fresh AnswerTable on each call. It stores the answer under the current user
        // with the given answered_on, then calls uploadUpdatedAnswers once the update has been
        // made.
        val answerTable = AnswerTable()
        answerTable.updateAnswer(AppSettings.getUserId(), answeredOn, Answer(key, AppSettings.getUserId(), answeredOn, result))
        answerTable.uploadUpdatedAnswers()
    }
}
