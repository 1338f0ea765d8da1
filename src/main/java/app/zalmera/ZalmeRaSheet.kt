/*
 * Shows a bottom sheet that sums up one day of logging: the date, the meals logged out of two and,
 * in the RESET stage, breath logs out of three split into morning, afternoon and evening. The
 * caller creates the sheet with a stage. It must call setMealLogs, setSelectedDate and, for RESET,
 * setBreathLogs before the view is created, because onViewCreated reads those values.
 * setBreathLogs sorts timestamps by hour into breathCountsByPeriod, and onViewCreated turns those
 * counts into lit period indicators. Both log buttons lead to startMealLog, which opens the meal
 * logging screen for the selected date.
 */
package app.zalmera

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.charts.AnalyticsLogger
import app.charts.PlanManager

import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.DataTypes.MealLog
import com.prirovo.pressdemo.MealLogActivity
import com.prirovo.pressdemo.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Holds the day's data only in memory, and the stage passed in decides which parts of the layout
 * onViewCreated fills.
 */
class ZalmeRaSheet(private val stage: PlanManager.Stage) : BottomSheetDialogFragment() {

    /**
     * Epoch milliseconds of the day shown; it stays 0 unless setSelectedDate is called, and it is
     * both formatted for the header and sent to the meal log screen.
     */
    private var selectedDate: Long = 0L
    /**
     * Read by onViewCreated in both the BASELINE and RESET branches, so setMealLogs must run first
     * or the lateinit access throws.
     */
    private lateinit var mealLogs: List<MealLog>
    /**
     * Read only in the RESET branch, where its size is shown against a target of three.
     */
    private lateinit var breathLogs: List<Long>

    enum class DayPeriod {
        MORNING, AFTERNOON, EVENING
    }

    /**
     * Each period starts at zero and is raised only by setBreathLogs; onViewCreated treats a count
     * of one or more as that period done.
     */
    private val breathCountsByPeriod = mutableMapOf(
        DayPeriod.MORNING to 0,
        DayPeriod.AFTERNOON to 0,
        DayPeriod.EVENING to 0
    )

    /**
     * Created with the fragment, then given the meal list in onViewCreated before it is attached
     * to the RecyclerView.
     */
    private val adapter: MealLogAdapter = MealLogAdapter()

    /**
     * Exclusive upper hour bounds: a reading at 11:59 is morning, 12:00 is afternoon, 16:00 is
     * evening, and 20:00 or later falls in no period.
     */
    private val morningEndHour = 12
    private val afternoonEndHour = 16
    private val eveningEndHour = 20

    // Used by the framework when it restores the sheet; its logs are gone then, so it closes.
    constructor() : this(PlanManager.Stage.BASELINE)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_program_overview_bottom_sheet,
            container,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
        super.onCreate(savedInstanceState)
        // A non-null state means the framework recreated the sheet rather than the caller, so none
        // of the setters ran and the sheet closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(R.id.finish_logging_btn).setOnClickListener {
            dismiss() // Close the bottom sheet
        }
        val calendarDate = view.findViewById<TextView>(R.id.calendar_date)
        val dayNumberTV = view.findViewById<TextView>(R.id.tv_day_number)
        val dayNameTV = view.findViewById<TextView>(R.id.tv_day_name)
        val dayStatusTV = view.findViewById<TextView>(R.id.day_status)
        val cv = view.findViewById<ConstraintLayout>(R.id.calendar_view)

        val mealCount = view.findViewById<TextView>(R.id.day_progress)
        val breathCount = view.findViewById<TextView>(R.id.breathDayProgress)

        val ivProgressCompleteBG = view.findViewById<ImageView>(R.id.iv_progress_complete_bg)
        val ivProgressComplete = view.findViewById<ImageView>(R.id.iv_progress_complete)

        val rvMealLogs: RecyclerView = view.findViewById(R.id.rv_meal_logs)
        val addtnLogBtn = view.findViewById<AppCompatButton>(R.id.additional_log_btn)
        val addtnLogLbl = view.findViewById<TextView>(R.id.additional_log_title)
        val missedLogLbl = view.findViewById<TextView>(R.id.missed_log_title)

        val breathOverview = view.findViewById<ConstraintLayout>(R.id.breathOverview)
        val missedBtn = view.findViewById<ConstraintLayout>(R.id.missed_meal_btn)
        val missedLogOverviewBtn = view.findViewById<AppCompatButton>(R.id.missed_log_btn)

        val morningBreathBackground = view.findViewById<ConstraintLayout>(R.id.morningBreath)
        val cv1Status = view.findViewById<View>(R.id.viewMorningBreath)

        val afternoonBreathBackground = view.findViewById<ConstraintLayout>(R.id.afternoonBreath)
        val cv2Status = view.findViewById<View>(R.id.viewAfternoonBreath)

        val eveningBreathBackground = view.findViewById<ConstraintLayout>(R.id.eveningBreath)
        val cv3Status = view.findViewById<View>(R.id.viewEveningBreath)

        // For example, a date formatted as "Tue, 5 Mar" splits on ", " and " " into Tue, 5 and
        // Mar, so day gets "Tue" and date gets "5".
        val dateStr = SimpleDateFormat("EEE, d MMM", Locale.US).format(selectedDate)
        val day = dateStr.split(", ", " ")[0]
        val date = dateStr.split(", ", " ")[1]

        calendarDate.text = dateStr
        dayNumberTV.text = date
        dayNameTV.text = day

        adapter.setMealLogs(mealLogs)
        rvMealLogs.adapter = adapter
        rvMealLogs.layoutManager = LinearLayoutManager(activity)

        // BASELINE and RESET share the meal logic; only RESET shows the breath section.
        if (stage == PlanManager.Stage.BASELINE) {
            breathOverview.visibility = View.GONE
            mealCount.text = "${mealLogs.size} of 2"
            // Two or more meals count as complete: the header turns white with secondary-colored
            // text, and the meal counter gets the resultLow tint.
            if (mealLogs.size > 1) {
                dayStatusTV.text = "Logging complete"
                ivProgressComplete.visibility = View.VISIBLE
                ivProgressCompleteBG.visibility = View.VISIBLE
                dayNumberTV.setTextColor(
                    CustomApplication.getAppContext().resources
                        .getColor(R.color.backgroundSecondary)
                )
                dayNameTV.setTextColor(
                    CustomApplication.getAppContext().resources
                        .getColor(R.color.backgroundSecondary)
                )
                cv.backgroundTintList =
                    CustomApplication.getAppContext().resources
                        .getColorStateList(R.color.white, null)
                mealCount.backgroundTintList =
                    CustomApplication.getAppContext().resources
                        .getColorStateList(R.color.resultLow, null)
            }
            // With fewer than two meals, the next slot is labelled by its number, so one logged
            // meal gives "Meal 2".
            if (mealLogs.size < 2) {
                addtnLogLbl.text = "Meal ${mealLogs.size + 1}"
                missedLogLbl.visibility = View.VISIBLE
            }
        } else if (stage == PlanManager.Stage.RESET) {
            breathOverview.visibility = View.VISIBLE
            mealCount.text = "${mealLogs.size} of 2"
            breathCount.text = "${breathLogs.size} of 3"
            if (mealLogs.size > 1) {
                dayStatusTV.text = "Logging complete"
                ivProgressComplete.visibility = View.VISIBLE
                ivProgressCompleteBG.visibility = View.VISIBLE
                dayNumberTV.setTextColor(
                    CustomApplication.getAppContext().resources
                        .getColor(R.color.backgroundSecondary)
                )
                dayNameTV.setTextColor(
                    CustomApplication.getAppContext().resources
                        .getColor(R.color.backgroundSecondary)
                )
                cv.backgroundTintList =
                    CustomApplication.getAppContext().resources
                        .getColorStateList(R.color.white, null)
                mealCount.backgroundTintList =
                    CustomApplication.getAppContext().resources
                        .getColorStateList(R.color.resultLow, null)
            }
            if (mealLogs.size < 2) {
                addtnLogLbl.text = "Meal ${mealLogs.size + 1}"
                missedLogLbl.visibility = View.VISIBLE
                // The missed-meal button appears only when no meal has been logged at all.
                missedBtn.visibility = if (mealLogs.isEmpty()) View.VISIBLE else View.GONE
            }
            // Indicators keep the alpha set in the layout and are raised to full only here, so a
            // period with no breath log keeps its layout look.
            if (breathCountsByPeriod.getOrDefault(DayPeriod.MORNING, 0) >= 1)
                cv1Status.alpha = 1.0f
            if (breathCountsByPeriod.getOrDefault(DayPeriod.AFTERNOON, 0) >= 1)
                cv2Status.alpha = 1.0f
            if (breathCountsByPeriod.getOrDefault(DayPeriod.EVENING, 0) >= 1)
                cv3Status.alpha = 1.0f

            // These highlight windows follow the bounds in setBreathLogs. Morning is hours 0 to
            // 11, afternoon is 12 to 15 and evening 16 to 19; the evening border also stays on after 20:00.
            val timeNow = Calendar.getInstance()
            updateBreathBorder(
                morningBreathBackground,
                timeNow.get(Calendar.HOUR_OF_DAY) < morningEndHour
            )
            updateBreathBorder(
                afternoonBreathBackground, timeNow.get(Calendar.HOUR_OF_DAY) in morningEndHour..<afternoonEndHour
            )
            updateBreathBorder(eveningBreathBackground, timeNow.get(Calendar.HOUR_OF_DAY) >= afternoonEndHour)
        } else if (stage == PlanManager.Stage.DISCOVERY) TODO()

        // Both buttons start the same meal logging flow for the selected date.
        addtnLogBtn.setOnClickListener { startMealLog() }
        missedLogOverviewBtn.setOnClickListener { startMealLog() }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Expects the background to be a LayerDrawable holding a GradientDrawable layer with id
     * rect_border, or the casts throw. The current period gets a 4-pixel iconGrey stroke and any
     * other period a backgroundSecondary one, and onViewCreated calls this once for each of the
     * three periods.
     */
    fun updateBreathBorder(background: ConstraintLayout, isCurrentPeriod: Boolean) {
        val resId = if (isCurrentPeriod) R.color.iconGrey else R.color.backgroundSecondary
        // Get the existing layer drawable
        val layerDrawable = background.background as LayerDrawable
        // Get the specific shape you want to modify stroke for
        val borderDrawable = layerDrawable.findDrawableByLayerId(R.id.rect_border) as GradientDrawable
        // Apply the stroke color and width to that specific border shape
        borderDrawable.setStroke(4, resources.getColorStateList(resId, null))
    }

    /**
     * Stores the list as given; it only shows on screen if called before onViewCreated.
     */
    fun setMealLogs(mealLogs: List<MealLog>) {
        this.mealLogs = mealLogs
    }

    /**
     * Must be set before onViewCreated, since the header text and the meal log intent both read
     * it.
     */
    fun setSelectedDate(selectedDate: Long) {
        this.selectedDate  = selectedDate
    }

    /**
     * Walks each timestamp in local time and adds one to the period its hour falls in. A 14:30 log
     * has hour 14, which is not below 12 but is below 16, so AFTERNOON goes up by one. Logs at
     * 20:00 or later match no branch and count only toward the list size.
     */
    fun setBreathLogs(breathLogs: List<Long>) {
        this.breathLogs = breathLogs

        val calendar = Calendar.getInstance()
        for (timestamp in breathLogs) {
            calendar.timeInMillis = timestamp
            val hour = calendar[Calendar.HOUR_OF_DAY] // 0–23

            when {
                hour < morningEndHour -> breathCountsByPeriod[DayPeriod.MORNING] = breathCountsByPeriod.getOrDefault(DayPeriod.MORNING, 0) + 1
                hour < afternoonEndHour -> breathCountsByPeriod[DayPeriod.AFTERNOON] = breathCountsByPeriod.getOrDefault(DayPeriod.AFTERNOON, 0) + 1
                hour < eveningEndHour -> breathCountsByPeriod[DayPeriod.EVENING] = breathCountsByPeriod.getOrDefault(DayPeriod.EVENING, 0) + 1
            }
        }
    }

    /**
     * Clears the saved meal log state before launching MealLogActivity, passes the selected day
     * under the consumed_on extra and waits for a result with request code 1. The no-animation
     * flag suppresses the opening transition.
     */
    private fun startMealLog() {
        AnalyticsLogger.logEvent("pressed_log_meal_from_breath_feedback")
        Log.d("FM", "Start MealLogActivity from Breath Feedback.")
        AppSettings.resetMealLogState()
        val intent = Intent(context, MealLogActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("consumed_on", selectedDate)
        startActivityForResult(intent, 1)
    }
}
