/*
 * Lets the user log medication doses, either from a list of recently used medications or after a
 * search. onCreate reads the day offset and return behaviour from the arguments. bindLogView then
 * fills the list, sets the log time to now shifted by the offset, and wires up the date button,
 * search box and log button. When the search box gains focus, showSearchMode points the same
 * RecyclerView at a search adapter. Picking a result or saving a custom medication calls
 * bindLogView again with that medication preselected. The date picker leads into the time picker,
 * and both write the shared selectedTime field that logMedications stamps on every entry.
 */
package app.fragments

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.charts.AnalyticsLogger
import app.database.MedicationRepository
import app.dialogs.CustomMedDialog
import app.ui.adapters.MedicationAdapter
import app.ui.adapters.MedicationSearchAdapter
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.MedRegimen
import com.prirovo.pressdemo.DataTypes.Medication
import com.prirovo.pressdemo.DataTypes.MedsLog
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.prirovo.pressdemo.Utils.MyEditText
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class MedicationLogFragment : Fragment() {
    /**
     * Days added to the current time when the log time is first set; for example, -1 at 10:30
     * gives yesterday at 10:30.
     */
    private var daysOffset: Int = 0
    /**
     * When true, logging also dismisses the parent sheet before its log panel is reset.
     */
    private var returnToDailyCard: Boolean = false
    /**
     * Log time shared by both pickers and logMedications; every bindLogView call sets it, so the
     * !! reads elsewhere rely on the view having been bound first.
     */
    private var selectedTime: Calendar? = null

    private var timeChanged = false
    private var prevDestination: String? = ""

    companion object Factory{
        @JvmStatic
        fun newInstance(daysOffset: Int, prevDestination: String?, returnToDailyCard: Boolean): MedicationLogFragment {
            val fragment = MedicationLogFragment()
            val bundle = Bundle()

            bundle.putInt("days offset", daysOffset)
            bundle.putString("prev destination", prevDestination)
            bundle.putBoolean("return to daily card", returnToDailyCard)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent("viewed_log_symptom_screen")
        // Without arguments the fields keep their defaults: offset 0 and no return to the daily
        // card.
        arguments?.let {
            prevDestination = it.getString("prev destination")
            daysOffset = it.getInt("days offset")
            returnToDailyCard = it.getBoolean("return to daily card")
        }
        // getString gives null for a missing key, so this replacement keeps prevDestination
        // non-null from here on.
        if (prevDestination == null) {
            prevDestination = ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_medication_logging, container, false)

        // The first binding has no medication to preselect.
        bindLogView(view as ViewGroup,null, false)

        return view
    }

    /**
     * Builds the default logging layout. The search and custom-medication callbacks also call it
     * with the chosen medication, which rebuilds the list, creates a new adapter and resets
     * selectedTime to now plus the offset, so a time picked before searching is replaced.
     */
    fun bindLogView(view: View, medToPreselectNewlyAddedOne: Medication?, select: Boolean) {
        val etMedSearch : MyEditText = view.findViewById(R.id.et_med_search)
        val rvPreviouslyUsedMeds : RecyclerView = view.findViewById(R.id.rv_previously_logged_meds)

        val medicationTime : Button = view.findViewById(R.id.medication_log_datetime)
        medicationTime.visibility = View.VISIBLE

        val logMedicationButton : Button = view.findViewById(R.id.log_medication_button)
        logMedicationButton.visibility = View.VISIBLE

        val addCustomMedicationButton : TextView = view.findViewById(R.id.add_custom_medication)
        // Shown only in search mode, where showSearchMode makes it visible.
        addCustomMedicationButton.visibility = View.GONE

        val medicationTitle : TextView = view.findViewById(R.id.medication_title)
        medicationTitle.visibility = View.VISIBLE
        val medicationImage : ImageView = view .findViewById(R.id.medication_image)
        medicationImage.visibility = View.VISIBLE

        val medicationRepository = MedicationRepository()

        val medications = mutableListOf<Medication>()
        val medicationRegimens = mutableListOf<MedRegimen>()
        val listLayoutParams = rvPreviouslyUsedMeds.layoutParams
        // The list is fixed at 200dp here; showSearchMode raises the same RecyclerView to 800dp.
        listLayoutParams.height = AppUtils.dpToPx(
            context,
            200f
        ).toInt()
        rvPreviouslyUsedMeds.layoutParams = listLayoutParams

        // The preselected medication goes first, followed by whatever getRecentMedications(10)
        // returns.
        if(medToPreselectNewlyAddedOne != null){
            medications.add(medToPreselectNewlyAddedOne)
            medications.addAll(medicationRepository.getRecentMedications(10))
        }
        else {
            medications.addAll(medicationRepository.getRecentMedications(10))
        }

        // For one organization, a fixed medication looked up by its creation id is appended, but
        // only if the list lacks it and the repository finds it.
        if (AppSettings.getOrganizationName() == "Atrantil - real world study") {
            if (!medications.any { it.med_created_on == 1669158088907L }) {
                val atrantil = medicationRepository.getMedication(1669158088907L)
                if (atrantil != null) {
                    medications.add(atrantil)
                }
            }
        }
        // Regimens are fetched after every addition, so the adapter gets regimens for the full
        // list.
        medicationRegimens.addAll(medicationRepository.getRegimensForMedications(medications))

        // The fragment must be attached to a MainActivity; otherwise the !! throws.
        val previouslyLoggedMedsAdapter = MedicationAdapter((activity as MainActivity?)!!)
        // The select flag passes straight through from the search or dialog callback that
        // triggered this binding.
        if(medToPreselectNewlyAddedOne != null){
            previouslyLoggedMedsAdapter.setSelectedMedication(medToPreselectNewlyAddedOne, select)
        }
        previouslyLoggedMedsAdapter.setData(medications, medicationRegimens)
        rvPreviouslyUsedMeds.adapter = previouslyLoggedMedsAdapter
        rvPreviouslyUsedMeds.layoutManager = LinearLayoutManager(activity)
        rvPreviouslyUsedMeds.setMinimumHeight(0)

        // Start the medication time at now, shifted by the days offset
        selectedTime = Calendar.getInstance()
        selectedTime?.let {
            if (daysOffset != 0) {
                it.add(Calendar.DAY_OF_MONTH, daysOffset)
            }
        }
        medicationTime.text = AppUtils.formatDateTime(selectedTime!!.timeInMillis)

        // Switch to search mode once the search box gets focus
        etMedSearch.setOnFocusChangeListener { v, hasFocus -> onSearchFocusChanged(view, v, hasFocus) }

        // Opens the date picker first; the time picker follows from onDateSet.
        medicationTime.setOnClickListener { v -> showDatePicker(medicationTime, v)  }

        // logMedications reads selections from the adapter captured here and writes through this
        // repository.
        logMedicationButton.setOnClickListener { v -> logMedications(previouslyLoggedMedsAdapter, medicationRepository, v) }
    }

    /**
     * Losing focus does nothing, so the search layout stays until bindLogView restores the logging
     * layout.
     */
    private fun onSearchFocusChanged(view: View, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            showSearchMode(view)
        }
    }

    /**
     * Hides the time button, log button and headings, then reuses the previously-logged list to
     * show search results.
     */
    fun showSearchMode(view: View){
        val logMedicationButton : Button = view.findViewById(R.id.log_medication_button)
        val medicationTime : Button = view.findViewById(R.id.medication_log_datetime)
        val addCustomMedicationButton : TextView = view.findViewById(R.id.add_custom_medication)
        val whatRUFeelingTitle : TextView = view.findViewById(R.id.textView3)
        val searchBox : MyEditText = view.findViewById(R.id.et_med_search)
        val rvSearchMeds : RecyclerView = view.findViewById(R.id.rv_previously_logged_meds)

        medicationTime.visibility = View.GONE
        logMedicationButton.visibility = View.GONE
        whatRUFeelingTitle.visibility = View.GONE
        addCustomMedicationButton.visibility = View.VISIBLE

        val medicationTitle : TextView = view.findViewById(R.id.medication_title)
        medicationTitle.visibility = View.GONE
        val medicationImage : ImageView = view .findViewById(R.id.medication_image)
        medicationImage.visibility = View.GONE

        val searchLayoutParams = rvSearchMeds.layoutParams
        searchLayoutParams.height = AppUtils.dpToPx(
            context,
            800f
        ).toInt()
        rvSearchMeds.layoutParams = searchLayoutParams

        val medicationSearchAdapter = MedicationSearchAdapter((activity as MainActivity?)!!, true)


        // Choosing a result returns to the logging layout with that medication preselected.
        medicationSearchAdapter.setListener(object : MedicationSearchAdapter.MedicationListener {
            override fun onSelected(medication: Medication, select: Boolean) {
               bindLogView(view, medication, select)
            }
        })
        rvSearchMeds.adapter = medicationSearchAdapter
        rvSearchMeds.layoutManager = LinearLayoutManager(activity)
        searchBox.addTextChangedListener(MedicationLogFragment.SearchTextWatcher(medicationSearchAdapter))
        addCustomMedicationButton.setOnClickListener {  openMedicationSearch(searchBox, view, it) }
    }

    /**
     * Shows the custom medication dialog; saving in it rebinds the log view with the new
     * medication preselected.
     */
    private fun openMedicationSearch(
        searchBox: MyEditText,
        view: View,
        v: View?
    ) {
        val customMedDialog = CustomMedDialog.create()
        customMedDialog.setSaveListener(object : CustomMedDialog.SaveListener {
            override fun onSaved(medication: Medication, select: Boolean) {
                bindLogView(view, medication, select)
            }
        })
        searchBox.text.toString()
        // Only terms longer than one character are handed over: "a" is dropped, while "ab"
        // prefills the dialog.
        if (searchBox.text.toString().length > 1){
            customMedDialog.setSearchTerm(searchBox.text.toString())
        }
        AppUtils.showDialog(activity as AppCompatActivity?, customMedDialog)
    }

    /**
     * Opens on selectedTime's date; DatePickerDialog uses zero-based months, matching
     * Calendar.MONTH.
     */
    private fun showDatePicker(medicationTime: Button, v: View) {
        val dialog = DatePickerDialog(
            requireContext(),
            { datePicker: DatePicker, year: Int, month: Int, day: Int ->
                onDateSet(
                    medicationTime,
                    datePicker,
                    year,
                    month,
                    day
                )
            },
            selectedTime!!.get(Calendar.YEAR),
            selectedTime!!.get(Calendar.MONTH),
            selectedTime!!.get(Calendar.DATE)
        )
        dialog.setTitle(R.string.dialog_select_date)
        dialog.show()
    }

    private fun onDateSet(
        medicationTime: Button,
        datePicker: DatePicker,
        year: Int,
        month: Int,
        day: Int,
    ) {
        // The picked date is combined with the previously chosen hour and minute; seconds and
        // milliseconds drop to zero in the rebuilt calendar. Cancelling the time picker keeps the
        // time shown on the button.
        val shownTime = selectedTime
        // The month comes straight from the picker, which is zero-based like GregorianCalendar, so
        // no adjustment is needed.
        selectedTime = GregorianCalendar(
            year,
            month,
            day,
            selectedTime!!.get(Calendar.HOUR_OF_DAY),
            selectedTime!!.get(Calendar.MINUTE)
        )
        createTimePicker(medicationTime).apply { setOnCancelListener { selectedTime = shownTime } }.show()
    }

    /**
     * The confirm callback keeps selectedTime's date, replaces the hour and minute, and writes the
     * weekday name plus the formatted time to the button. For example, confirming 14:05 on a
     * Tuesday in 24-hour mode shows "Tuesday at " followed by formatTime24Hour's output.
     */
    @Suppress("DEPRECATION")
    private fun createTimePicker(btn_time: Button): TimePickerDialog {
        // Read once when the dialog is built, so the dialog's clock mode and the button's text
        // format agree.
        val is24HrFormat = DateFormat.is24HourFormat(context)
        val timePickerDialog = TimePickerDialog(
            context,
            { timePicker: TimePicker, hour: Int, min: Int ->
                val year = selectedTime!!.get(Calendar.YEAR)
                val month = selectedTime!!.get(Calendar.MONTH)
                val day = selectedTime!!.get(Calendar.DATE)
                // The rebuilt calendar drops seconds and milliseconds, so every log from this
                // picker lands on a whole minute.
                selectedTime = GregorianCalendar(year, month, day, hour, min)

                if (is24HrFormat) {
                    btn_time.setText(
                        "${
                            selectedTime!!.getDisplayName(
                                Calendar.DAY_OF_WEEK,
                                Calendar.LONG,
                                Locale.getDefault()
                            )
                        } at ${AppUtils.formatTime24Hour(selectedTime!!.timeInMillis)}"
                    )

                } else {
                    btn_time.setText(
                        "${
                            selectedTime!!.getDisplayName(
                                Calendar.DAY_OF_WEEK,
                                Calendar.LONG,
                                Locale.getDefault()
                            )
                        } at ${AppUtils.formatTime12Hour(selectedTime!!.timeInMillis)}"
                    )
                }
                // Set only when a time is confirmed; cancelling either dialog leaves it unchanged.
                timeChanged = true
            },
            selectedTime!!.get(Calendar.HOUR_OF_DAY),
            selectedTime!!.get(Calendar.MINUTE),
            is24HrFormat
        )
        timePickerDialog.setTitle(R.string.dialog_select_time)

        return timePickerDialog
    }

    /**
     * Writes one MedsLog for each item the adapter reports as logged, then notifies MainActivity
     * and updates the parent sheet. Each entry uses selectedTime as the dose time and the current
     * clock as the record time.
     */
    private fun logMedications(adapter: MedicationAdapter,  medicationRepository: MedicationRepository,  v: View) {
        val previouslyLoggedMedications = adapter.getLoggedItems()
        val userId = AppSettings.getUserId()
        for (logItem in previouslyLoggedMedications) {
            // Only the second, sixth and seventh components of each item are used: the
            // medication's creation id, the dose and the dose unit.
            val  (_ , med_created_on , _ , _ , _ , dose , doseUnit )= logItem

            val medsLog = MedsLog(
                userId,
                med_created_on,
                System.currentTimeMillis(),
                selectedTime!!.getTimeInMillis(),
                dose.toInt(),
                doseUnit
            )
            medicationRepository.insertMedsLog(medsLog)
            // An upload is requested after each insert, so logging three items triggers three
            // upload calls.
            medicationRepository.uploadUnsyncedData(null)
        }

        (activity as MainActivity).onMedicationsLogged()

        // When there is no parent fragment, both the dismiss and the reset steps are skipped.
        val parent = parentFragment as LogMenuSheet?

        if (returnToDailyCard) {
            // Dismissal happens first; resetLogPanel below runs whether or not the sheet was
            // dismissed.
            parent?.dismissSheet()
        }

        parent?.resetLogPanel()

    }

    /**
     * Runs the search adapter's filter on the full text after each edit; the before-change and
     * on-change hooks are left empty.
     */
    class SearchTextWatcher(private val medicationSearchAdapter: MedicationSearchAdapter) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            // The whole current text is passed each time, so deleting characters widens the
            // results again.
            medicationSearchAdapter.filter!!.filter(s.toString())
        }
    }
}
