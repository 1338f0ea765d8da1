/*
 * Collects a medication's label, dose, dose unit, frequency and reminder end, then saves a
 * Medication, and optionally a MedRegimen with reminders, through MedicationRepository.
 * onCreateView binds the views and fills the three dropdowns. It pre-fills fields from the
 * argument Bundle, from a medication given to setMedication, or from a search term, then attaches
 * ActionClickListener to the add button. Without the reminders checkbox, one valid press saves
 * only the medication. With it, the first press opens a reminder-times page and rebinds the
 * button, and the second press stores medication and regimen, uploads, and schedules reminders.
 * Setters must run before the view is created, because onCreateView reads their state only once.
 */
package app.dialogs

import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.database.MedicationRepository
import app.database.ReminderAdapter
import app.ui.adapters.MedicationDoseAdapter
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.MedRegimen
import com.prirovo.pressdemo.DataTypes.Medication
import com.prirovo.pressdemo.DataTypes.NotificationType
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.prirovo.pressdemo.Utils.DropDown

class CustomMedDialog : DialogFragment() {

    /**
     * Starts empty, so the length check in onCreateView skips pre-filling unless setSearchTerm
     * stored a non-empty term.
     */
    private var searchTerm: String? = ""
    /**
     * Read only in the edit branch of onCreateView, where true relabels the cancel button
     * "Delete".
     */
    private var isExisting: Boolean = false

    private lateinit var customLabel: AutoCompleteTextView
    private lateinit var customFrequency: DropDown
    private lateinit var customDosage: EditText
    private lateinit var medStopEdittext: EditText
    /**
     * Its selection decides two things: whether medStopEdittext is shown, and whether the number
     * typed there is stored as reminder days or as a reminder date.
     */
    private lateinit var reminderEnd: DropDown
    private lateinit var medsLabelTitle: TextView
    private lateinit var medHeading: TextView

    private var saveListener: SaveListener? = null
    private var deleteListener: DeleteListener? = null

    /**
     * Together with regimen, this is filled by setMedication; a non-null medication puts the view
     * into edit mode unless arguments are also present.
     */
    private var medication: Medication? = null
    /**
     * Supplies the interval shown in the frequency dropdown and the saved reminder times reused on
     * the reminder page. Its reg_created_on is what the cancel button ends.
     */
    private var regimen: MedRegimen? = null

    /**
     * Both values are filled from the argument Bundle in onCreate. originalMedId becomes the last
     * Medication constructor argument on the reminder save path.
     */
    private var initialLabel: String? = ""
    private var originalMedId: Long? = 0L

    private var activity: MainActivity? = null
    /**
     * These keys must equal the literal keys written in newInstanceWithLabel, or onCreate reads
     * nothing.
     */
    private val LABEL_ARG_KEY = "med_label"
    private val ORIGINAL_MED_ARG_KEY = "original_med"

    /**
     * hasReminders is true when the reminder page saved a regimen and false when only the
     * medication was stored.
     */
    interface SaveListener {
        fun onSaved(medication: Medication, hasReminders: Boolean)
    }

    /**
     * Called by the cancel button after any regimen is ended, and also when no regimen was set.
     */
    interface DeleteListener {
        fun onDeleted()
    }

    fun setSaveListener(listener: SaveListener) {
        saveListener = listener
    }

    fun setMedication(med: Medication, regimen: MedRegimen?) {
        medication = med
        this.regimen = regimen
    }

    /**
     * Arguments exist only when the dialog came from newInstanceWithLabel; create() leaves them
     * null, so initialLabel and originalMedId keep their defaults. getLong yields 0 when the key
     * is absent.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            initialLabel = requireArguments().getString(LABEL_ARG_KEY)
            originalMedId = requireArguments().getLong(ORIGINAL_MED_ARG_KEY)
        }
    }

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View? {

        // Toasts, the dose adapter and the reminder calls use this host. A host that is not a
        // MainActivity makes the cast throw, and the result is null only when the fragment is
        // detached.
        activity = getActivity() as MainActivity?
        dialog!!.window!!.requestFeature(android.view.Window.FEATURE_NO_TITLE)

        // Replaces the default window background with the rounded drawable, so the dialog's
        // corners show through.
        dialog!!.window!!.setBackgroundDrawable(
            androidx.core.content.res.ResourcesCompat.getDrawable(
                resources,
                R.drawable.rounded_transparent_background,
                null
            )
        )

        // The view is not attached here because DialogFragment places the returned view into the
        // dialog itself.
        val view = inflater.inflate(
            R.layout.dialog_custom_med,
            container,
            false
        )

        // This dropdown is kept local and passed to ActionClickListener; its text is the dose unit
        // that mapDosage turns into a number.
        val customDosageDropdown: DropDown = view.findViewById(R.id.dropdown_dosage)
        customLabel = view.findViewById(R.id.med_label_edittext)
        medHeading = view.findViewById(R.id.meds_title)
        medsLabelTitle = view.findViewById(R.id.meds_label_title)
        customDosage = view.findViewById(R.id.med_dosage_edittext)
        customFrequency = view.findViewById(R.id.dropdown_frequency)
        reminderEnd = view.findViewById(R.id.dropdown_reminder_end)
        medStopEdittext = view.findViewById(R.id.med_stop_edittext)
        val addCustomMedButton: AppCompatButton =
            view.findViewById(R.id.add_custom_medication_button)
        val cancelCustomMedButton: AppCompatButton =
            view.findViewById(R.id.cancel_custom_medication_button)
        val customInfoConstraint: ConstraintLayout =
            view.findViewById(R.id.constraint_custom_info)
        val customDoseTimeRecyclerView: RecyclerView =
            view.findViewById(R.id.rv_dose_time)
        val reminderTimesConstraint: ConstraintLayout =
            view.findViewById(R.id.constraint_reminder_times)
        val setremindersCheckBox: CheckBox =
            view.findViewById(R.id.checkbox_set_reminders)
        val backtoFrequncy: TextView =
            view.findViewById(R.id.meds_reminders_back)

        // Options are later matched by text, not by position. mapDosage compares the selected text
        // against these same string resources.
        val customDosageOptions = ArrayList<String>().apply {
            add(resources.getString(R.string.med_custom_dosage_1))
            add(resources.getString(R.string.med_custom_dosage_1))
            add(resources.getString(R.string.med_custom_dosage_2))
            add(resources.getString(R.string.med_custom_dosage_3))
            add(resources.getString(R.string.med_custom_dosage_4))
            add(resources.getString(R.string.med_custom_dosage_5))
            add(resources.getString(R.string.med_custom_dosage_6))
            add(resources.getString(R.string.med_custom_dosage_7))
            add(resources.getString(R.string.med_custom_dosage_8))
            add(resources.getString(R.string.med_custom_dosage_9))
        }
        customDosageDropdown.setOptions(customDosageOptions)

        // The same eleven resource texts are matched by mapFrequency, mapFrequencyRegimen and
        // buildReminderTimes, so any text change must stay consistent across all four.
        val customFrequencyOptions = ArrayList<String>().apply {
            add(resources.getString(R.string.med_custom_frequency_1))
            add(resources.getString(R.string.med_custom_frequency_2))
            add(resources.getString(R.string.med_custom_frequency_3))
            add(resources.getString(R.string.med_custom_frequency_4))
            add(resources.getString(R.string.med_custom_frequency_5))
            add(resources.getString(R.string.med_custom_frequency_6))
            add(resources.getString(R.string.med_custom_frequency_7))
            add(resources.getString(R.string.med_custom_frequency_8))
            add(resources.getString(R.string.med_custom_frequency_9))
            add(resources.getString(R.string.med_custom_frequency_10))
            add(resources.getString(R.string.med_custom_frequency_11))
        }
        customFrequency.setOptions(customFrequencyOptions)

        // mapReminderEnd turns the first option into 1 (days), the second into 2 (date) and
        // anything else into 0.
        val reminderEndOptions = ArrayList<String>().apply {
            add(resources.getString(R.string.med_custom_reminder_end_1))
            add(resources.getString(R.string.med_custom_reminder_end_2))
            add(resources.getString(R.string.med_custom_reminder_end_3))
        }
        reminderEnd.setOptions(reminderEndOptions)

        // One repository serves both the add listener and the cancel handler for this view's
        // lifetime.
        val repo = MedicationRepository()

        // The stop field is hidden only when the shown text equals "Never"; any other selection
        // reveals it for a day count or date.
        reminderEnd.setCallback { selectedIndex, selectedText ->
            if (reminderEnd.text == "Never") {
                medStopEdittext.visibility = ConstraintLayout.GONE
            } else {
                medStopEdittext.visibility = ConstraintLayout.VISIBLE
            }
        }

        // Pre-fills the label with the term from setSearchTerm. A later branch below may overwrite
        // the label.
        if (searchTerm?.length!! > 0) {
            customLabel.setText(
                Editable.Factory.getInstance().newEditable(searchTerm)
            )
        }

        when {
            // The order matters: arguments win over a set medication. Log mode fills the label
            // with the passed name; the false flag stops AutoCompleteTextView from filtering and
            // popping its suggestion list.
            arguments != null -> {
                medHeading.text = "Log Medication / Supplement"
                customLabel.setText(initialLabel, false)
            }
            // Edit mode shows the stored trade name as heading and label, and the stored default
            // dose as text.
            medication != null -> {
                medication!!.run {
                    medHeading.text = trade_name
                    customLabel.setText(
                        Editable.Factory.getInstance().newEditable(trade_name)
                    )
                    customDosage.setText(
                        Editable.Factory.getInstance().newEditable(default_dose.toString())
                    )
                }

                // The regimen's interval in hours becomes frequency text; on save, mapFrequency
                // reads this text back into doses per day.
                regimen?.let {
                    customFrequency.setText(describeInterval(it.interval_hrs))
                }

                // In edit mode the add button reads "Next", and for an existing entry the cancel
                // button becomes "Delete".
                addCustomMedButton.text = "Next"
                if (isExisting) cancelCustomMedButton.text = "Delete"

                // The label stays filled but hidden, so validation still passes and the save uses
                // the trade name.
                customLabel.visibility = ConstraintLayout.GONE
                medsLabelTitle.visibility = ConstraintLayout.GONE
                setremindersCheckBox.visibility = CheckBox.GONE
            }
            else -> {
                medHeading.text = "Custom Med / Supplement"
            }
        }

        // The views are passed in as constructor arguments because the companion handler cannot
        // reach these locals; fields such as customLabel are read through the dialog reference.
        addCustomMedButton.setOnClickListener(
            ActionClickListener(
                this,
                addCustomMedButton,
                customDosageDropdown,
                setremindersCheckBox,
                customInfoConstraint,
                reminderTimesConstraint,
                customDoseTimeRecyclerView,
                backtoFrequncy,
                repo
            )
        )

        // When a regimen is set, its end is stamped with the current time and its reminders are
        // cancelled. The delete listener then fires whether or not a regimen existed.
        cancelCustomMedButton.setOnClickListener {
            regimen?.let {
                repo.updateRegimenEnd(it.reg_created_on, System.currentTimeMillis())
                cancelReminders(it, activity)
            }
            deleteListener?.onDeleted()
            dismiss()
        }

        return view
    }

    /**
     * Creates one reminder per entry of regimen.reminder_times. Each entry has brackets and quotes
     * stripped and spaces removed, then is parsed as an Int. For example, "[480, 1200]" splits
     * into "[480" and " 1200]", which become 480 and 1200. An entry such as "08:00" makes toInt
     * throw here.
     */
    fun scheduleReminders(
        regimen: MedRegimen,
        medication: Medication?,
        activity: MainActivity?
    ) {

        // A null reminder_times throws at this point; unlike cancelReminders, nothing here catches
        // it.
        val times = regimen.reminder_times!!
            .split(",".toRegex())
            .toTypedArray()

        val builder = ReminderAdapter(activity, AppSettings.getUserId())

        // The code comes from the current dropdown text, not from the regimen: 11, 12 or 13 for
        // three specific options, otherwise 1.
        val frequency = mapFrequencyRegimen(customFrequency.text)

        for (string in times) {
            val timeText = string.replace("[\\[\\]']".toRegex(), "")

            builder.createReminder(
                NotificationType.MEDICATION,
                frequency,
                timeText.replace(" ", "").toInt()
            )

            Log.d("FM", "Medication reminder should appear  $timeText!")
         }
    }

    /**
     * Accepts both "HH:mm" entries, converted through parseTimeToMinutes, and plain numbers. Only
     * a NullPointerException, such as from a null reminder_times, is caught and logged; parse
     * errors propagate to the caller.
     */
    fun cancelReminders(
        regimen: MedRegimen,
        activity: MainActivity?
    ) {
        try {
            val times = regimen.reminder_times!!
                .split(",".toRegex())
                .toTypedArray()

            val builder = ReminderAdapter(activity, AppSettings.getUserId())

            for (string in times) {
                val timeText = string.replace("[\\[\\]']".toRegex(), "")
                if (timeText.contains(":")) {
                    val time = ReminderAdapter.parseTimeToMinutes(
                        timeText.replace(" ", "")
                    )
                    builder.cancelMedicationReminder(time)
                } else {
                    val time = timeText.replace(" ", "").toInt()
                    builder.cancelMedicationReminder(time)
                }
            }
        } catch (e: NullPointerException) {
            Log.e("CustomMedDialog", "deleteReminders: $e")
        }
    }

    /**
     * Turns a stored interval into a frequency label shown in the dropdown. Values other than 4,
     * 6, 8 and 12 (24, for example) give "Daily".
     */
    private fun describeInterval(intervalHours: Int): String =
        when (intervalHours) {
            4 -> "Every 6 hours"
            6 -> "4 times daily"
            8 -> "3 times daily"
            12 -> "2 times daily"
            else -> "Daily"
        }

    /**
     * Returns doses per day, which the reminder save divides into 24 for interval_hrs: frequency_3
     * gives 4, so 24 / 4 = 6 hours. Every result is at least 1, so that division never sees zero.
     * Unmatched text gives 1.
     */
    private fun mapFrequency(sequence: CharSequence): Int =
        when (sequence) {
            getResources().getString(R.string.med_custom_frequency_1) -> 2 // 2 times daily
            getResources().getString(R.string.med_custom_frequency_2) -> 3 // 3 times daily
            getResources().getString(R.string.med_custom_frequency_3) -> 4 // 4 times daily
            getResources().getString(R.string.med_custom_frequency_4) -> 1 // daily
            getResources().getString(R.string.med_custom_frequency_5) -> 4
            getResources().getString(R.string.med_custom_frequency_6) -> 3
            getResources().getString(R.string.med_custom_frequency_7) -> 2
            getResources().getString(R.string.med_custom_frequency_8) -> 1
            getResources().getString(R.string.med_custom_frequency_9) -> 1
            getResources().getString(R.string.med_custom_frequency_10) -> 1
            getResources().getString(R.string.med_custom_frequency_11) -> 1
            else -> 1
        }

    /**
     * Maps the chosen unit text to a unit code stored on Medication and MedRegimen; unmatched or
     * empty text gives 1.
     */
    private fun mapDosage(sequence: CharSequence): Int =
        when (sequence) {
            getResources().getString(R.string.med_custom_dosage_1) -> 16
            getResources().getString(R.string.med_custom_dosage_2) -> 16
            getResources().getString(R.string.med_custom_dosage_3) -> 14
            getResources().getString(R.string.med_custom_dosage_4) -> 15
            getResources().getString(R.string.med_custom_dosage_5) -> 2
            getResources().getString(R.string.med_custom_dosage_6) -> 12
            getResources().getString(R.string.med_custom_dosage_7) -> 10
            getResources().getString(R.string.med_custom_dosage_8) -> 17
            getResources().getString(R.string.med_custom_dosage_9) -> 1
            else -> 1
        }

    /**
     * Decides how medStopEdittext is read on save: 1 stores it as reminder_end_days, 2 as
     * reminder_end_date, and 0 stores neither.
     */
    private fun mapReminderEnd(sequence: CharSequence): Int =
        when (sequence) {
            getResources().getString(R.string.med_custom_reminder_end_1) -> 1
            getResources().getString(R.string.med_custom_reminder_end_2) -> 2
            else -> 0
        }

    /**
     * Gives the frequency code passed to ReminderAdapter.createReminder; only frequency_9,
     * frequency_11 and frequency_10 get their own codes.
     */
    private fun mapFrequencyRegimen(sequence: CharSequence): Int =
        when (sequence) {
            getResources().getString(R.string.med_custom_frequency_9) -> 11
            getResources().getString(R.string.med_custom_frequency_11) -> 12
            getResources().getString(R.string.med_custom_frequency_10) -> 13
            else -> 1
        }

    /**
     * Default times per frequency. Each group holds as many times as mapFrequency's dose count for
     * those options: for example, frequency_2 and frequency_6 both map to 3 and get three times.
     */
    fun buildReminderTimes(frequencyText: String): List<String> {

        val list = ArrayList<String>()

        // Once daily
        if (frequencyText == resources.getString(R.string.med_custom_frequency_4)
            || frequencyText == resources.getString(R.string.med_custom_frequency_8)
            || frequencyText == resources.getString(R.string.med_custom_frequency_9)
            || frequencyText == resources.getString(R.string.med_custom_frequency_10)
            || frequencyText == resources.getString(R.string.med_custom_frequency_11)
        ) {
            list.add("08:00")
        }

        // Twice daily
        else if (frequencyText == resources.getString(R.string.med_custom_frequency_1)
            || frequencyText == resources.getString(R.string.med_custom_frequency_7)
        ) {
            list.add("08:00")
            list.add("20:00")
        }

        // Three times daily
        else if (frequencyText == resources.getString(R.string.med_custom_frequency_2)
            || frequencyText == resources.getString(R.string.med_custom_frequency_6)
        ) {
            list.add("08:00")
            list.add("15:00")
            list.add("22:00")
        }

        // Four times daily
        else if (frequencyText == resources.getString(R.string.med_custom_frequency_3)
            || frequencyText == resources.getString(R.string.med_custom_frequency_5)
        ) {
            list.add("08:00")
            list.add("13:00")
            list.add("16:00")
            list.add("23:00")
        }

        // Text matching no group returns an empty list, so the reminder page then shows no rows
        // unless saved times also number zero.
        return list
    }

    fun setDeleteListener(listener: DeleteListener) {
        deleteListener = listener
    }

    fun setExisting(isExisting: Boolean) {
        this.isExisting = isExisting
    }

    /**
     * Read only in onCreateView, so a term set after the view exists has no effect.
     */
    fun setSearchTerm(searchedTerm: String) {
        this.searchTerm = searchedTerm
    }

    /* ==================== CLICK HANDLER ==================== */

    internal class ActionClickListener(
        private val dialog: CustomMedDialog,
        private val done: AppCompatButton,
        private val customDosageDropdown: DropDown,
        private val setremindersCheckBox: CheckBox,
        private val customInfoConstraint: ConstraintLayout,
        private val reminderTimesConstraint: ConstraintLayout,
        private val customDoseTimeRecyclerView: RecyclerView,
        private val backtoFrequncy: TextView,
        private val repo: MedicationRepository
    ) : View.OnClickListener {

        /**
         * Forwards to the companion handler together with the clicked view, so the same logic runs
         * for the original and the rebuilt listener.
         */
        override fun onClick(view: View) {
            onAddClicked(
                dialog,
                done,
                customDosageDropdown,
                setremindersCheckBox,
                customInfoConstraint,
                reminderTimesConstraint,
                customDoseTimeRecyclerView,
                backtoFrequncy,
                repo,
                view
            )
        }

        /**
         * Holds the handler as a private function that only this listener calls.
         */
        companion object {

            /**
             * First press: validates the fields, then either saves directly or opens the reminder
             * page. With reminders, the button is rebound so the next press performs the save.
             */
            private fun onAddClicked(
                dialog: CustomMedDialog,
                done: AppCompatButton,
                customDosageDropdown: DropDown,
                setremindersCheckBox: CheckBox,
                customInfoConstraint: ConstraintLayout,
                reminderTimesConstraint: ConstraintLayout,
                customDoseTimeRecyclerView: RecyclerView,
                backtoFrequncy: TextView,
                repo: MedicationRepository,
                view: android.view.View
            ) {
                // Both fields are checked first so the message names both. Only non-empty text
                // passes; a non-numeric dose still fails later at toFloat.
                when {
                    dialog.customDosage.text.isEmpty() && dialog.customLabel.text.isEmpty() ->
                        Toast.makeText(
                            dialog.activity,
                            "Label and dosage required",
                            Toast.LENGTH_LONG
                        ).show()
                    dialog.customDosage.text.isEmpty() ->
                        Toast.makeText(
                            dialog.activity,
                            "Dosage required",
                            Toast.LENGTH_LONG
                        ).show()
                    dialog.customLabel.text.isEmpty() ->
                        Toast.makeText(
                            dialog.activity,
                            "Label required",
                            Toast.LENGTH_LONG
                        ).show()
                    else -> {
                        // The button reads "Done" from here on. In the branch without reminders
                        // the dialog closes at once.
                        done.text = "Done"

                        // The unit and dose count are computed from the dropdowns at this press.
                        // The save lambda below captures them, and a return through the back link
                        // recomputes them on the next first-stage press.
                        val customDose = dialog.mapDosage(customDosageDropdown.text)
                        val customFrequency = dialog.mapFrequency(dialog.customFrequency.text)

                        // The checkbox is hidden in edit mode, so there its checked state comes
                        // only from the layout.
                        if (setremindersCheckBox.isChecked()) {

                            // Switches pages: the info section and checkbox hide, and the
                            // reminder-times list shows.
                            customInfoConstraint.visibility = ConstraintLayout.GONE
                            setremindersCheckBox.visibility = CheckBox.GONE
                            reminderTimesConstraint.visibility = ConstraintLayout.VISIBLE

                            /* -------- REMINDER TIMES SETUP -------- */

                            var times: List<String> = dialog.buildReminderTimes(
                                dialog.customFrequency.text.toString()
                            )

                            // Keep the previously saved times when the dose count is unchanged
                            dialog.regimen?.let { reg ->
                                val savedTimes = reg.reminder_times
                                    ?.split(",".toRegex())
                                    ?.toTypedArray()

                                // Saved times replace the defaults only when the counts match. For
                                // example, three defaults and a saved "[480, 900, 1320]" (three
                                // entries after the split) keep the saved ones. The entries keep
                                // their bracket and space characters from the split.
                                if (savedTimes != null && savedTimes.size == times.size) {
                                    times = listOf(*savedTimes)
                                }
                            }

                            // Throws if the dialog is detached, since the adapter needs a non-null
                            // activity.
                            val adapter = MedicationDoseAdapter(dialog.activity!!)
                            adapter.setDosageTimes(times)

                            customDoseTimeRecyclerView.adapter = adapter
                            customDoseTimeRecyclerView.layoutManager =
                                LinearLayoutManager(dialog.activity)

                            // Back to the frequency page, the button checks the fields and
                            // builds the times again on its next press.
                            backtoFrequncy.setOnClickListener {
                                // Restores the first page. The rebinding below replaces the save
                                // lambda, so saving is possible only from the reminder page.
                                customInfoConstraint.visibility = ConstraintLayout.VISIBLE
                                setremindersCheckBox.visibility = CheckBox.VISIBLE
                                reminderTimesConstraint.visibility = ConstraintLayout.GONE
                                done.setOnClickListener(ActionClickListener(dialog, done, customDosageDropdown, setremindersCheckBox,
                                    customInfoConstraint, reminderTimesConstraint, customDoseTimeRecyclerView, backtoFrequncy, repo))
                            }

                            // Second press: the values edited on the reminder page become the
                            // stored regimen and its scheduled reminders.
                            done.setOnClickListener {

                                // The adapter's current doses are stored through toString, which
                                // is the bracketed, comma-separated form scheduleReminders splits.
                                val allTimes = adapter.getDoses()

                                // When editing, the medication's creation time is reused as the
                                // key tying the regimen to it; a new entry uses the current time.
                                val regCreatedOn =
                                    dialog.medication?.med_created_on
                                        ?: System.currentTimeMillis()

                                val reminderEndType =
                                    dialog.mapReminderEnd(dialog.reminderEnd.text.toString())
                                val reminder_end_days: Int
                                val reminder_end_date: Int

                                // An empty stop field counts as 0; text that is not an integer
                                // makes toInt throw before anything is saved.
                                if (reminderEndType == 1) {
                                    reminder_end_days =
                                        if (dialog.medStopEdittext.length() > 0)
                                            dialog.medStopEdittext.text.toString().toInt()
                                        else 0
                                    reminder_end_date = 0

                                } else if (reminderEndType == 2) {
                                    reminder_end_date =
                                        if (dialog.medStopEdittext.length() > 0)
                                            dialog.medStopEdittext.text.toString().toInt()
                                        else 0
                                    reminder_end_days = 0

                                } else {
                                    reminder_end_days = 0
                                    reminder_end_date = 0
                                }

                                // The label fills both name arguments, and originalMedId links
                                // this entry to the one it came from in log mode.
                                val newMedication = Medication(
                                    AppSettings.getUserId(),
                                    regCreatedOn,
                                    dialog.customLabel.text.toString(),
                                    dialog.customLabel.text.toString(),
                                    "",
                                    dialog.customDosage.text.toString().toFloat(),
                                    customDose,
                                    0,
                                    0,
                                    dialog.originalMedId!!
                                )

                                // The interval uses integer division of 24 by doses per day: 3
                                // gives 8, 4 gives 6, and 1 gives 24.
                                val newRegimen = MedRegimen(
                                    AppSettings.getUserId(),
                                    System.currentTimeMillis(),
                                    regCreatedOn,
                                    dialog.customDosage.text.toString().toFloat(),
                                    customDose,
                                    24 / customFrequency,
                                    dialog.customDosage.text.toString().toFloat(),
                                    reminder_end_days,
                                    reminder_end_date,
                                    System.currentTimeMillis(),
                                    0L,
                                    allTimes.toString()
                                )

                                // Medication and regimen are inserted before the upload, so both
                                // are present in the data it sends.
                                repo.insertMedication(newMedication)
                                repo.insertRegimen(newRegimen)
                                repo.uploadUnsyncedData(null)

                                // Must run before dismiss, because scheduleReminders reads the
                                // frequency dropdown's current text.
                                dialog.scheduleReminders(
                                    newRegimen,
                                    newMedication,
                                    dialog.activity
                                )

                                dialog.saveListener?.onSaved(newMedication, true)
                                dialog.dismiss()
                            }

                        } else {
                            // The plain save stamps the current time, passes 0 as the last
                            // argument, creates no regimen, schedules no reminders and does not
                            // call uploadUnsyncedData.
                            val medication = Medication(
                                AppSettings.getUserId(),
                               System.currentTimeMillis(),
                                dialog.customLabel.text.toString(),
                                dialog.customLabel.text.toString(),
                                "",
                                dialog.customDosage.text.toString().toFloat(),
                                customDose,
                              0,
                                0,
                                0
                            )

                            repo.insertMedication(medication)
                            dialog.saveListener?.onSaved(medication, false)
                            dialog.dismiss()
                        }
                    }
                }
            }
        }
    }
    /**
     * create() leaves arguments null and opens the custom entry mode, unless setMedication is
     * called; newInstanceWithLabel opens log mode with the name filled in.
     */
    companion object Factory {

            fun create(): CustomMedDialog {
                return CustomMedDialog()
            }

            fun newInstanceWithLabel(label: String?, originalMedId: Long): CustomMedDialog {
                val dialog = CustomMedDialog()
                val args = android.os.Bundle()
                // These literal keys must match LABEL_ARG_KEY and ORIGINAL_MED_ARG_KEY, which
                // onCreate uses to read them back.
                args.putString("med_label", label)
                args.putLong("original_med", originalMedId)
                dialog.arguments = args
                return dialog
            }
        }
    }
