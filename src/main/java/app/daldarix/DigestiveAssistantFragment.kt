/*
 * Builds one card of a home-screen assistant whose kind is the integer given to newInstance and
 * read back in onCreate. onCreateView binds the shared card frame, and onViewCreated passes the
 * kind to one setup method. That method inflates a body layout into the container, fills only the
 * cardViews fields that layout holds, and sets the title and button labels. onViewCreated also
 * wires the primary, secondary, dismiss and card clicks, and each branches on the kind again to
 * log a score, open a screen or link, or step a multi-step flow. dismissCard then records per-kind
 * flags and counters in shared preferences and tells the hosting MainActivity.
 */
package app.daldarix

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.DataTypes.MealLog
import com.prirovo.pressdemo.DataTypes.PlanProgress
import com.prirovo.pressdemo.DataTypes.Symptom
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry
import com.prirovo.pressdemo.DataTypes.UserReview
import com.prirovo.pressdemo.DiscoveryStage6WPActivity
import com.prirovo.pressdemo.LogTutorials.TutorialIntroActivity
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.MealLogActivity
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity
import com.prirovo.pressdemo.R
import com.prirovo.pressdemo.Reset6WPScheduleChallengeActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.snackbar.Snackbar
import androidx.browser.customtabs.CustomTabsIntent
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.squareup.picasso.Picasso
import app.notification.NotificationRefresher
import app.notification.ScheduledNotification
import app.fragments.DailyRefresher
import app.fragments.CircleTransform
import app.fragments.CropSquareTransformation
import app.fragments.RoundedTransformation
import app.fragments.WeeklyReportFragment
import app.charts.AnalyticsLogger
import app.charts.ChartStyler
import app.charts.PlanManager
import app.charts.ChartDataProvider
import app.database.BreathLogRepo
import app.database.MealDao
import app.database.NotificationAdapter
import app.database.PlanRepository
import app.database.SleepScoreTable
import app.database.PoopRepository
import app.database.SymptomLogDao
import app.dialogs.FeedbackDialog
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The host must be a MainActivity, because onCreateView casts getActivity() to it and every setup
 * and click path reads members of that class.
 */
class DigestiveAssistantFragment : Fragment() {

    /**
     * Card kind taken from the arguments. It stays 0 when no arguments were set, and 0 matches no
     * branch in onViewCreated, so the frame keeps its layout defaults.
     */
    private var daType: Int = 0
    /**
     * sliderMin, sliderMax, scoreMin and scoreMax together map seekbar positions 0..20 onto scores
     * 0..10, so each seekbar step is half a score point.
     */
    private var sliderMin: Int = 0
    private val sliderMax: Int = 20
    private var scoreMin: Int = 0
    private val scoreMax: Int = 10
    /**
     * Starts at 5.0, so the sleep and stress indicator colours are set from 5 before the slider
     * first moves. The seekbar listeners and the log methods overwrite it.
     */
    private var sliderValue: Float = 5.0f
    /**
     * -1 means no star has been pressed yet. updateRatingTexts keeps the submit button disabled
     * while it holds that value.
     */
    private var selectedRating = -1
    /**
     * Read once when the fragment is constructed. A missing current program makes the stage
     * BASELINE, which the congratulations card and its primary click then use.
     */
    private val planStageInfo = PlanManager.instance.currentProgram
    private val planStageType = planStageInfo?.programStage ?: PlanManager.Stage.BASELINE
    /**
     * Changed only by a primary click on the rating card, which moves it from STAR_RATING to one
     * of the two follow-up steps.
     */
    private var feedbackStep = FeedbackStep.STAR_RATING
    /**
     * Index i holds star i+1. setupRatingCard tags each checkbox with i+1, and updateRatingTexts
     * reads starDescriptionIds at selectedRating-1, so the two arrays must stay the same length
     * and order.
     */
    private val starCheckboxIds =
        intArrayOf(R.id.cb_da_rating_1, R.id.cb_da_rating_2, R.id.cb_da_rating_3, R.id.cb_da_rating_4, R.id.cb_da_rating_5)
    private val starDescriptionIds =
        intArrayOf(R.string.feedback_1_star_description, R.string.feedback_2_star_description, R.string.feedback_3_star_description,
            R.string.feedback_4_star_description, R.string.feedback_5_star_description)
    private lateinit var cardTitle: TextView
    private lateinit var submitButton: Button
    private lateinit var calendarIcon: ImageView
    private lateinit var dismissButton: ImageView
    private lateinit var secondaryButton: TextView
    private lateinit var paragraph: TextView
    private lateinit var daContainer: LinearLayout
    private lateinit var daCardLayout: LinearLayout
    /**
     * Set only by fetchYesterdayBreakfast. Null means no meal was found in yesterday's morning
     * window, and the breakfast card's layout and primary click both branch on it.
     */
    private var yesterdayBreakfast: MealLog? = null
    /**
     * weekStartDate, weekStartDateTime and this field are filled only by setupWeeklyReportCard.
     * This one holds the epoch milliseconds of the week's starting Sunday at local midnight.
     */
    private var weeklyReportStart: Long = 0
    private var weekStartDate: LocalDate? = null
    private var weekStartDateTime: Date? = null
    /**
     * Set by setupSymptomCard and read again by the symptom branch of onPrimaryClick, so that
     * branch depends on the setup having run first.
     */
    private lateinit var lastSymptom: Symptom
    /**
     * Applied only to the left axis of the poop trend chart.
     */
    private var axisFormatter: ValueFormatter = DaAxisFormatter()
    /**
     * Inside this class the name activity refers to this field, not to the fragment's host
     * accessor; openProgramScreen calls getActivity() directly instead.
     */
    private lateinit var activity: MainActivity

    /**
     * Both flags are set in setupFactCard and decide what the fact card's primary click does:
     * close with a toast, or step to the next fact.
     */
    private var finalFactShown = false
    private var extraFactPending = false

    /**
     * Holds the views of whichever body layout was inflated. Each setup assigns only its own
     * fields, so reading a lateinit field that another kind's setup fills throws
     * UninitializedPropertyAccessException.
     */
    private var cardViews = object{
        lateinit var seekbar: SeekBar
        lateinit var tvSeekbarMin: TextView
        lateinit var tvSeekbarMax: TextView
        lateinit var scoreIndicatorMajor: TextView
        lateinit var scoreIndicatorMinor: TextView
        lateinit var scoreIndicatorSeperator: TextView
        lateinit var tvDaBreakfastLabel: TextView
        lateinit var tvDaBreakfastTime: TextView
        lateinit var tvDaRecipe1: TextView
        private var checkboxesStarCache = arrayOfNulls<CheckBox>(0)
        lateinit var lineChart: LineChart
        lateinit var barChart: BarChart
        lateinit var tvDaRating: TextView
        lateinit var daRatingStarContainer: LinearLayout
        // Replaced by a five-element array in setupRatingCard before any star listener can read
        // it.
        var starCheckboxes = arrayOfNulls<CheckBox>(0)
        lateinit var tvDaBlogPrompt: TextView
        lateinit var tvDaBlogTitle: TextView
        lateinit var tvDaBlogDescription: TextView
        lateinit var ivDaBlog: ImageView
        lateinit var tvDaQuickLogTitle: TextView
        lateinit var ivDaQuickLog: ImageView
        lateinit var ivDaWeeklyReport: ImageView
        lateinit var btnDaQuickLog: ImageView
        lateinit var rlQuickLogContainer: RelativeLayout
        lateinit var tvDaFact: TextView
        lateinit var seeMoreContainer: LinearLayout
        lateinit var seeMoreText: TextView
        lateinit var seeMoreArrow: ImageButton
        lateinit var daExtraFactContainer: LinearLayout
        lateinit var tvDaFactExtra: TextView
    }

    companion object {
        /**
         * The kind travels in the arguments bundle under the "da type" key, which onCreate reads
         * back.
         */
        fun newInstance(daType:Int) : DigestiveAssistantFragment {
            val fragment = DigestiveAssistantFragment()
            val args = Bundle()
            args.putInt("da type", daType)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the kind keeps its default of 0.
        if (arguments != null) {
            daType = requireArguments().getInt("da type")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws ClassCastException if the fragment is attached to any other activity type.
        activity = getActivity() as MainActivity
        val v = inflater.inflate(R.layout.item_digestive_assistant_card, container, false)
        cardTitle = v.findViewById(R.id.digestive_assistant_title)
        submitButton = v.findViewById(R.id.digestive_assistant_submit_button)
        // Visible by default; the start-day, quick-log and weekly-report setups hide it again.
        submitButton.visibility = View.VISIBLE
        dismissButton = v.findViewById(R.id.digestive_assistant_dismiss_button)
        secondaryButton = v.findViewById(R.id.tv_button_bottom)
        calendarIcon = v.findViewById(R.id.calendar_icon)
        daContainer = v.findViewById<LinearLayout>(R.id.digestive_assistant_placeholder_container)
        daCardLayout = v.findViewById<LinearLayout>(R.id.digestive_assistant_card_layout)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(activity)
        // Picks the setup for the kind. For example, 6, 7 and 12 share the trend chart, and 13, 14
        // and 15 share the blog card. Kind 20 styles the whole card layout rather than the body
        // container, and kinds with no branch keep the bare frame.
        when (daType) {
            19 -> setupWeeklyReportCard(daContainer)
            21 -> setupCongratsCard(daContainer)
            16 -> setupFactCard(daContainer)
            10 -> setupRatingCard(daContainer)
            11 -> setupSymptomCard(daContainer)
            3, 4 -> setupSleepStressSeekbarCard(daContainer)
            9 -> setupChallengePrepCard(daContainer)
            8 -> setupBarChartCard(daContainer)
            12, 6, 7 -> setupTrendChart(daContainer)
            5 -> setupBreakfastCard(daContainer)
            1 -> setupMealCard(daContainer)
            13, 14, 15 -> setupSleepBlogCard(daContainer)
            20 -> setupStartDayCard(daCardLayout)
            17 -> setupQuestionnaireCard(daContainer)
            18 -> setupQuickLogCard(daContainer)
        }

        // save the DA type for analytics if we click on it
        val daTypeName = getDaTypeName(daType)
        // The two click lambdas capture this same map, so the rating flow's rewrites of its type
        // entry carry over between clicks. The Bundle below is the copy sent to analytics.
        val logPrimaryParams = HashMap<String, String>().apply {
            put("Digestive Assistant Type", daTypeName)
        }
        val logParams = Bundle().apply {
            putString("digestive_assistant_type", daTypeName)
        }

        // set click listeners
        submitButton.setOnClickListener {
            onPrimaryClick(sharedPreference, logPrimaryParams, daTypeName, logParams)
        }
        secondaryButton.setOnClickListener {
            onSecondaryClick(logParams, sharedPreference)
        }
        dismissButton.setOnClickListener {
            onDismissClick(logPrimaryParams, daTypeName)
        }
        // Tapping anywhere on the card only does something for the start-day kind 20; every other
        // kind ignores it.
        daCardLayout.setOnClickListener {
            onCardClick()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Has no body. The dismiss button turns into a forward arrow, and onDismissClick sends kind 20
     * to openNextStep instead of only dismissing.
     */
    private fun setupStartDayCard(daCardLayout: LinearLayout) {
        daCardLayout.setBackgroundColor(activity.resources.getColor(R.color.startYourDay))
        cardTitle.setText(R.string.digestive_assistant_title_program_start_day)
        submitButton.visibility = View.GONE
        calendarIcon.visibility = View.VISIBLE
        dismissButton.setImageDrawable(activity.resources.getDrawable(R.drawable.ic_forward_arrow, null))
    }

    /**
     * Shows no body at all; the primary click opens the questionnaire in a custom tab.
     */
    private fun setupQuestionnaireCard(daContainer: LinearLayout) {
        cardTitle.setText(R.string.digestive_assistant_JH_questionnaire_title)
        submitButton.setText(R.string.digestive_assistant_JH_questionnaire_button)
        daContainer.visibility = View.GONE
    }

    /**
     * Shows the sleep, stress or poop trend line chart.
     */
    private fun setupTrendChart(daContainer: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_line_chart_container, daContainer)
        daContainer.visibility = View.VISIBLE
        cardViews.lineChart = daContainer.findViewById(R.id.line_chart)

        // line formatting
        val chartStyler = ChartStyler()
        chartStyler.styleLineChart(cardViews.lineChart, activity)
        LineData()
        // Only kinds 6, 7 and 12 reach this method from onViewCreated. The sleep and stress
        // branches differ only in the boolean passed to sleepOrStressChart.
        val chartData = when (daType) {
            6 -> {
                cardViews.lineChart.legend.setEnabled(false)
                cardViews.lineChart.xAxis.setDrawGridLines(false)
                cardTitle.setText(R.string.digestive_assistant_title_sleep_trend)
                ChartDataProvider(activity).sleepOrStressChart(0, true, false)
            }
            7 -> {
                cardViews.lineChart.legend.setEnabled(false)
                cardViews.lineChart.xAxis.setDrawGridLines(false)
                cardTitle.setText(R.string.digestive_assistant_title_stress_trend)
                ChartDataProvider(activity).sleepOrStressChart(0, false, false)
            }
            12 -> {
                cardTitle.setText(R.string.digestive_assistant_title_poop_average)
                // The poop chart's left axis is set up with a top value of 7 and a bottom value of 1,
                // unlike the sleep and stress charts.
                cardViews.lineChart.axisLeft.setAxisMaximum(7f)
                cardViews.lineChart.axisLeft.setAxisMinimum(1f)
                // With the 1..7 axis range, DaAxisFormatter labels value 1 "Hard", value 7
                // "Liquid" and leaves the values between unlabelled.
                cardViews.lineChart.axisLeft.setValueFormatter(axisFormatter)
                cardViews.lineChart.xAxis.setDrawGridLines(false)
                cardViews.lineChart.legend.setEnabled(false)
                // The poop series comes back as a single data set, so it is wrapped in a LineData
                // here, while the other branches receive chart data directly.
                LineData().apply {
                    addDataSet(ChartDataProvider(activity).poopSeriesForPeriod(0, false))
                }
            }
            else -> {
                ChartDataProvider(activity).sleepOrStressChart(0, false, false)
            }
        }
        cardViews.lineChart.setData(chartData)
        cardViews.lineChart.notifyDataSetChanged()
        // The animation lasts 100 ms per entry; for example, a chart with 7 entries animates over
        // 700 ms.
        cardViews.lineChart.animateX(chartData.getEntryCount()*100)

        // set text on button
        submitButton.setText(R.string.digestive_assistant_button_see_more)
    }

    /**
     * Fills a photo shortcut card: a tap opens the meal log in quick-log mode with the first photo
     * from the activity, and a long press offers to delete that photo.
     */
    private fun setupQuickLogCard(container: LinearLayout){
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_quick_log_container, container)
        container.visibility = View.VISIBLE
        submitButton.visibility  = View.GONE
        dismissButton.visibility = View.GONE
        cardTitle.visibility = View.GONE

        // Stay empty and 0 when the activity has no photos; no image is then loaded, and the click
        // still opens the quick log with an empty photo extra.
        var imageURL = ""
        var imageTakenOn: Long = 0
        val photos = activity.photos
        if (!photos.isEmpty()){
            imageURL = photos[0].uri
            imageTakenOn = photos[0].timestamp
        }

        cardViews.ivDaQuickLog = container.findViewById(R.id.iv_da_quick_log)
        cardViews.ivDaWeeklyReport = container.findViewById(R.id.iv_da_weekly_report)
        cardViews.rlQuickLogContainer = container.findViewById(R.id.rl_quick_log_container)
        cardViews.tvDaQuickLogTitle = container.findViewById(R.id.tv_quick_log_title)
        cardViews.btnDaQuickLog = container.findViewById(R.id.btn_da_quick_log)

        daCardLayout.setPadding(0,0,0,0)
        cardViews.ivDaWeeklyReport.visibility = View.GONE
        // Picasso crops the file to 1080x720 around its centre and then applies the circle
        // transformation before showing it.
        if (imageURL != "") {
            Picasso.get().load(File(imageURL)).resize(1080, 720).centerCrop().transform(CircleTransform()).into(cardViews.ivDaQuickLog)
        }
        // The result for request code 1 goes to the activity, not to this fragment, since the
        // activity starts the intent; openMealLog uses the same code.
        container.setOnClickListener() {
            val intent = Intent(activity, MealLogActivity::class.java)
            intent.putExtra("is_quick_log", true)
            intent.putExtra("photo", imageURL)
            activity.startActivityForResult(intent, 1)
        }
        // The delete removes the photo by its timestamp, and both dialog answers refresh the today
        // cards. Returning true consumes the long press, so the ordinary click listener does not
        // also fire.
        container.setOnLongClickListener(View.OnLongClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.delete_photo)
                .setPositiveButton(R.string.action_yes, DialogInterface.OnClickListener { dialog, which ->
                    MealDao().deletePhoto(imageTakenOn)
                    activity.refreshTodayCards()
                })
                .setNegativeButton(R.string.action_no, DialogInterface.OnClickListener {dialog, which ->
                    activity.refreshTodayCards()
                }).show()

            return@OnLongClickListener true
        })
    }

    /**
     * Reuses the quick-log layout, but hides the title, buttons and photo frame chrome and shows
     * the weekly report image instead.
     */
    private fun setupWeeklyReportCard(daContainer: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_quick_log_container, daContainer)
        daContainer.visibility = View.VISIBLE
        submitButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        dismissButton.visibility = View.GONE
        cardTitle.visibility = View.GONE

        cardViews.ivDaQuickLog = daContainer.findViewById(R.id.iv_da_quick_log)
        cardViews.ivDaWeeklyReport = daContainer.findViewById(R.id.iv_da_weekly_report)
        cardViews.rlQuickLogContainer = daContainer.findViewById(R.id.rl_quick_log_container)
        cardViews.tvDaQuickLogTitle = daContainer.findViewById(R.id.tv_quick_log_title)
        cardViews.btnDaQuickLog = daContainer.findViewById(R.id.btn_da_quick_log)

        daCardLayout.setPadding(0, 0, 0, 0)
        cardViews.tvDaQuickLogTitle.setText(R.string.weekly_da_title)
        cardViews.ivDaWeeklyReport.visibility = View.VISIBLE

        // the weekly report starts on the last Sunday
        weekStartDate = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        // previousOrSame keeps today when today is Sunday; on a Wednesday it moves back three
        // days. The date is turned into local midnight in the system zone.
        val weekStart = weekStartDate?.atStartOfDay(ZoneId.systemDefault())
        weekStartDateTime = Date.from(weekStart!!.toInstant())
        weeklyReportStart = weekStartDateTime!!.time

        // the report needs at least 3 logs within the last 6 days
        val today = AppUtils.startOfDay(System.currentTimeMillis())
        // 518400000 ms is six days, so the count covers the span from six days before today's
        // midnight up to today's midnight. For example, 2 entries leave the report without enough
        // logs.
        val hasEnoughLogs =
            ChartDataProvider(activity).totalEntryCount(AppSettings.getUserId(), today - 518400000, today) >= 3
        // Without enough logs the whole body, including the tap target that opens the report, is
        // hidden.
        if (!hasEnoughLogs) {
            daContainer.visibility = View.GONE
        }
        cardViews.rlQuickLogContainer.setOnClickListener { openWeeklyReport(hasEnoughLogs) }
    }

    /**
     * Chooses the report start. With plan progress and enough logs, it uses this week's Sunday;
     * with too few logs, it uses the active_on of the latest progress record. With no progress and
     * too few logs, nothing opens.
     */
    private fun openWeeklyReport(hasEnoughLogs: Boolean) {
        val planRepository = PlanRepository()
        val progressList = planRepository.getAllPlanProgress()
        // started_on is read from the first record before the sort, so it comes from the
        // repository's own order.
        if (progressList.size > 0) {
            val startedOn = progressList[0].started_on
            // Sorts ascending by last active time, so after this line index 0 holds the least
            // recently active record, and updateProgress is passed that record's start time.
            Collections.sort(progressList, Comparator.comparing<PlanProgress, Long> { progress -> progress.getLast_active_on() })
            val stageProgress = planRepository.getLatestPlanProgress(7, startedOn)
            planRepository.updateProgress(progressList[0].started_on)
            if (!hasEnoughLogs) {
                val fragment = WeeklyReportFragment.newInstance(1, stageProgress!!.active_on)
                activity.showFragment(fragment, "WeeklyReportFragment", true)
            } else if (hasEnoughLogs) {
                val fragment = WeeklyReportFragment.newInstance(1, weeklyReportStart)
                activity.showFragment(fragment, "WeeklyReportFragment", true)
            }
        } else if (hasEnoughLogs) {
            val fragment = WeeklyReportFragment.newInstance(1, weeklyReportStart)
            activity.showFragment(fragment, "WeeklyReportFragment", true)
        }
    }

    /**
     * Shows this week's breath AMM bar chart.
     */
    private fun setupBarChartCard(daContainer: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_bar_chart_container, daContainer)
        daContainer.visibility = View.VISIBLE
        cardViews.barChart = daContainer.findViewById(R.id.bar_chart)

        // bar chart formatting
        val chartStyler = ChartStyler()
        chartStyler.styleBarChart(cardViews.barChart, activity)
        cardTitle.setText(R.string.digestive_assistant_title_breath_amm)
        submitButton.setText(R.string.digestive_assistant_button_see_more)

        val barData = ChartDataProvider(activity).currentWeekBreathChart()
        cardViews.barChart.setData(barData)
        cardViews.barChart.notifyDataSetChanged()
        // The X animation lasts 30 ms per entry and the Y animation a fixed 500 ms; 7 entries give
        // 210 ms across.
        cardViews.barChart.animateXY(barData.getEntryCount() * 30, 500)
    }

    /**
     * Kinds 13, 14 and 15 show blog 1, 2 and 3 from the activity. Only kind 13 builds its prompt
     * from recent sleep scores; the other two use fixed prompts.
     */
    private fun setupSleepBlogCard(daContainer: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_sleep_blog_container, daContainer)
        daContainer.visibility = View.VISIBLE

        cardTitle.setText(R.string.digestive_assistant_title_sleep_blog)
        submitButton.setText(R.string.digestive_assistant_btn_blog)
        var title = ""
        var description = ""
        var imageUri: String? = ""
        val currentTime = AppUtils.startOfDay(System.currentTimeMillis())
        when (daType) {
            13 -> {
                title = activity.getBlogTitle(1)
                description = activity.getBlogDescription(1)
                imageUri = activity.getBlogImageUrl(1)

                // The window runs from three days before today's midnight (259200000 ms) to one
                // day before it (86400000 ms), so today's score is left out.
                val sleepScores = SleepScoreTable().getScoresHistory(AppSettings.getUserId(),currentTime-259200000,currentTime-86400000)
                // The trend checks compare neighbours in the order the score map iterates its
                // values.
                val scoreList = ArrayList<Float>(sleepScores.values)
                val allScoreHigh = allScoresHigh(scoreList)
                val allScoreLow = allScoresLow(scoreList)
                val isRising = isRising(scoreList)
                val isDecling = isDeclining(scoreList)
                cardViews.tvDaBlogPrompt = daContainer.findViewById(R.id.tv_da_blog_prompt)
                // The first match wins: all scores at least 7, then all at most 3, then rising,
                // then declining. For example, [4, 6, 7] is neither all high nor all low, rises by
                // 3 with no fall, and gets the increasing prompt. An empty list counts as all
                // high.
                var grammarOutput = if(allScoreHigh){
                    activity.resources.getString(R.string.digestive_assistant_sleep_prompt_positive)
                }else if(allScoreLow){
                    activity.resources.getString(R.string.digestive_assistant_sleep_prompt_negative)
                }else if(isRising){
                    activity.resources.getString(R.string.digestive_assistant_sleep_prompt_increasing)
                }else if(isDecling){
                    activity.resources.getString(R.string.digestive_assistant_sleep_prompt_decreasing)
                }else{
                    activity.resources.getString(R.string.digestive_assistant_sleep_prompt_default)
                }
                cardViews.tvDaBlogPrompt.setText(grammarOutput)
            }
            14 -> {
                title = activity.getBlogTitle(2)
                description = activity.getBlogDescription(2)
                imageUri = activity.getBlogImageUrl(2)

                cardViews.tvDaBlogPrompt = daContainer.findViewById(R.id.tv_da_blog_prompt)
                cardViews.tvDaBlogPrompt.setText(activity.resources.getString(R.string.digestive_assistant_stress_not_logging))
            }
            15 -> {
                title = activity.getBlogTitle(3)
                description = activity.getBlogDescription(3)
                imageUri = activity.getBlogImageUrl(3)

                cardViews.tvDaBlogPrompt = daContainer.findViewById(R.id.tv_da_blog_prompt)
                cardViews.tvDaBlogPrompt.setText(activity.resources.getString(R.string.digestive_assistant_sleep_not_logging))
            }
        }
        cardViews.tvDaBlogTitle = daContainer.findViewById(R.id.tv_blog_title)
        cardViews.tvDaBlogDescription = daContainer.findViewById(R.id.tv_blog_description)
        cardViews.ivDaBlog = daContainer.findViewById(R.id.iv_da_blog)
        cardViews.tvDaBlogTitle.text = title
        cardViews.tvDaBlogDescription.text = description
        // A null image address skips loading and leaves the layout's own image in place.
        imageUri?.let {
            Picasso.get().load(it)
                .transform(CropSquareTransformation())
                .transform(RoundedTransformation(50, 4))
                .into(cardViews.ivDaBlog)
        }
    }

    /**
     * True when no score is below 7, so an empty list is also true.
     */
    private fun allScoresHigh(list:ArrayList<Float>):Boolean {
        val jThreshold = 7F
        for (item in list){
            if(item < jThreshold) return false
        }
        return true
    }

    /**
     * True when no score is above 3; an empty list is true here too, but the caller checks
     * allScoresHigh first.
     */
    private fun allScoresLow(list:ArrayList<Float>):Boolean {
        val jThreshold = 3F
        for (item in list){
            if(item > jThreshold) return false
        }
        return true
    }

    /**
     * Sums every step up and every step down between neighbours. Any series with no step down,
     * including an empty, single or flat one, counts as rising. Otherwise the rise must beat the
     * fall by at least 2: [5, 8, 7] rises 3 and falls 1, so it is rising.
     */
    private fun isRising(list:ArrayList<Float>):Boolean {
        var positiveVelocity = 0F
        var negativeVelocity = 0F
        for(i in 0 until list.size-1){
            if(list[i] < list[i+1]) positiveVelocity += (list[i+1]-list[i])
            else if(list[i] > list[i+1]) negativeVelocity += (list[i]-list[i+1])
        }
        // scores that never went down count as rising
        if (negativeVelocity == 0F) return true
        val vThreshold = 2F
        return !((positiveVelocity - negativeVelocity) < vThreshold)
    }

    /**
     * Mirrors isRising without the no-step shortcut, so a flat or single-value list is not
     * declining. For example, [8, 5, 6] falls 3 and rises 1, a net fall of 2, so it is declining.
     */
    private fun isDeclining(list:ArrayList<Float>):Boolean {
        var positiveVelocity = 0F
        var negativeVelocity = 0F
        for(i in 0 until list.size-1){
            if(list[i] < list[i+1]) positiveVelocity += (list[i+1]-list[i])
            else if(list[i] > list[i+1]) negativeVelocity += (list[i]-list[i+1])
        }
        val vThreshold = 2F
        return !((negativeVelocity - positiveVelocity) < vThreshold)
    }

    private fun setupChallengePrepCard(daContainer: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_challenge_preparation, daContainer)
        daContainer.visibility = View.VISIBLE
        cardViews.tvDaRecipe1 = daContainer.findViewById(R.id.tv_da_recipe_1)
        // The recipe link opens through a plain ACTION_VIEW intent, so whichever app handles web
        // links shows it.
        cardViews.tvDaRecipe1.setOnClickListener { onRecipeClick() }

        cardTitle.setText(R.string.digestive_assistant_title_challenge_preparation)
        submitButton.setText(R.string.ok)
    }

    /**
     * Builds the five-star row. Tapping a star fills it and every star to its left, and the
     * step-dependent texts come from updateRatingTexts.
     */
    private fun setupRatingCard(container: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_rating_container, container)
        cardViews.tvDaRating = container.findViewById(R.id.tv_da_rating)
        cardViews.daRatingStarContainer = container.findViewById(R.id.da_rating_star_container)

        // isPressed is false for the isChecked changes made in the loop below, so only a real
        // touch gets through and the loop does not re-enter this listener.
        val starCheckboxOnClickListener = CompoundButton.OnCheckedChangeListener { checkBox, isChecked ->
            if (!checkBox.isPressed) {
                return@OnCheckedChangeListener
            }
            // Pressing the third star gives a tag of 3, which checks stars 1 to 3 and clears 4 and
            // 5.
            selectedRating = checkBox.tag as Int
            for (i in starCheckboxIds.indices) {
                cardViews.starCheckboxes[i]!!.isChecked = i < selectedRating
            }
            updateRatingTexts()
        }
        cardViews.starCheckboxes = arrayOfNulls<CheckBox>(starCheckboxIds.size)
        for (i in starCheckboxIds.indices) {
            cardViews.starCheckboxes[i] = container.findViewById(starCheckboxIds[i])
            cardViews.starCheckboxes[i]!!.tag = i + 1
            cardViews.starCheckboxes[i]!!.setOnCheckedChangeListener(starCheckboxOnClickListener)
        }

        container.visibility = View.VISIBLE

        // The first call runs with selectedRating still -1, so the submit button starts disabled.
        updateRatingTexts()
    }

    /**
     * The star-count title is set first, but STAR_RATING replaces it with the generic feedback
     * title, so the count shows only in the two later steps. For example, 4 stars format the
     * plural template with 4 and label the button with starDescriptionIds[3].
     */
    private fun updateRatingTexts() {
        if (selectedRating == 1) {
            cardTitle.setText(R.string.digestive_assistant_title_feedback_with_star)
        } else {
            val titleTemplate = activity.resources.getString(R.string.digestive_assistant_title_feedback_with_stars)
            cardTitle.text = String.format(titleTemplate, selectedRating)
        }

        when (feedbackStep) {
            FeedbackStep.STAR_RATING -> {
                cardTitle.setText(R.string.digestive_assistant_title_feedback)
                cardViews.daRatingStarContainer.visibility = View.VISIBLE
                cardViews.tvDaRating.setText(R.string.digestive_assistant_text_feedback_rate_our_app)
                if (selectedRating == -1) {
                    submitButton.isEnabled = false
                    submitButton.setText(R.string.digestive_assistant_button_submit)
                } else {
                    submitButton.isEnabled = true
                    val index = (selectedRating - 1)
                    submitButton.setText(starDescriptionIds[index])
                }
            }
            // Reached only after a rating of 4 or 5; lower ratings go to ASK_FOR_FEEDBACK.
            FeedbackStep.ASK_TO_RATE_ON_PLAYSTORE -> {
                cardViews.daRatingStarContainer.visibility = View.GONE
                cardViews.tvDaRating.setText(R.string.digestive_assistant_text_feedback_playstore)
                submitButton.setText(R.string.digestive_assistant_button_playstore)
            }
            FeedbackStep.ASK_FOR_FEEDBACK -> {
                cardViews.daRatingStarContainer.visibility = View.GONE
                cardViews.tvDaRating.setText(R.string.digestive_assistant_text_improve_our_app)
                submitButton.setText(R.string.digestive_assistant_button_send_us_feedback)
            }
        }
    }

    /**
     * Returns 0 when nothing is stored, and openNextStep has no branch for 0, so it then only
     * dismisses the card.
     */
    private fun getTutorialStep() : Int {
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreference.getInt("tutorial to show", 0)
    }

    /**
     * Shows no body; the primary click opens the meal log.
     */
    private fun setupMealCard(daContainer: LinearLayout) {
        cardTitle.setText(R.string.digestive_assistant_title_meal)
        submitButton.setText(R.string.digestive_assistant_button_meal)
        daContainer.visibility = View.GONE
    }

    /**
     * Looks for a meal from yesterday's midnight to 12 hours later (43200000 ms) and keeps the
     * first one in the map's order. consumed_on is reset to now, so the card offers the current
     * time until the user picks another.
     */
    private fun fetchYesterdayBreakfast() {
        val currentTime = AppUtils.startOfDay(System.currentTimeMillis())
        val time = currentTime-86400000
        val meals:LinkedHashMap<Long, MealLog> = MealDao().getMealLogsInRange(AppSettings.getUserId(),time, time+43200000)
        if(meals.size > 0){
            yesterdayBreakfast = meals.values.first()
            yesterdayBreakfast!!.consumed_on = System.currentTimeMillis()
        }
    }

    private fun setupBreakfastCard(daContainer: LinearLayout) {
        cardTitle.setText(R.string.digestive_assistant_title_breakfast)
        fetchYesterdayBreakfast()
        // Yesterdays Breakfast Can Be Edited - just the time
        if (yesterdayBreakfast != null) {
            val inflater = activity.layoutInflater
            inflater.inflate(R.layout.digestive_assistant_breakfast_container, daContainer)
            cardViews.tvDaBreakfastLabel = daContainer.findViewById(R.id.tv_da_breakfast_label)
            cardViews.tvDaBreakfastTime = daContainer.findViewById(R.id.tv_da_breakfast_time)
            cardViews.tvDaBreakfastTime.setOnClickListener { onBreakfastTimeClick() }

            // Change Button Label
            submitButton.setText(R.string.digestive_assistant_button_breakfast)
            // Add Secondary Button "Log Different Breakfast"
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setText(R.string.digestive_assistant_log_different_breakfast)
            // Set Breakfast Values
            daContainer.visibility = View.VISIBLE
            val mealRep = MealDao()
            // Reloads the meal by its creation time to get its label for display.
            val meal = mealRep.getMealByCreatedOn(yesterdayBreakfast!!.created_on, AppSettings.getUserId())
            var prefixedStr = "Yesterday: " + meal.label
            val boldStr = SpannableString(prefixedStr)
            // The bold span covers characters 0 to 10, exactly the ten characters of "Yesterday:",
            // so the prefix and this range must change together.
            boldStr.setSpan(StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            cardViews.tvDaBreakfastLabel.text = boldStr

            val breakfastTime = AppUtils.formatTime12Hour(yesterdayBreakfast!!.consumed_on)
            setUnderlinedText(cardViews.tvDaBreakfastTime, breakfastTime)
        } else { // Make this the New Breakfast Button
            submitButton.setText(R.string.digestive_assistant_button_breakfast_new)
            daContainer.visibility = View.GONE
        }
    }

    /**
     * Only the hour and minute are replaced, so the date stays that of consumed_on. The picker
     * runs in 12-hour mode because is24HourView is false.
     */
    private fun onBreakfastTimeClick() {
        val mCurrentTime = Calendar.getInstance().apply {
            timeInMillis = yesterdayBreakfast!!.consumed_on
        }

        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            mCurrentTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
            mCurrentTime.set(Calendar.MINUTE, minute)
            yesterdayBreakfast!!.consumed_on = mCurrentTime.timeInMillis
            val breakfastTime = AppUtils.formatTime12Hour(yesterdayBreakfast!!.consumed_on)
            setUnderlinedText(cardViews.tvDaBreakfastTime, breakfastTime)
        }

        val hour = mCurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mCurrentTime.get(Calendar.MINUTE)
        val mTimePicker = TimePickerDialog(activity, timeSetListener, hour, minute, false)
        mTimePicker.setTitle("Select Time")
        mTimePicker.show()
    }

    private fun onRecipeClick() {
        val openURL = Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/articles/pre-challenge-meals/"))
        context?.startActivity(openURL)
    }

    /**
     * Scores the symptom the activity reports as the last one logged. The end labels switch to
     * stool wording when its label is exactly "Poop", and the title template receives the label in
     * lower case.
     */
    private fun setupSymptomCard(daContainer: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_seekbar_container, daContainer)
        lastSymptom = activity.lastNonStoolSymptomLogged
        daContainer.visibility = View.VISIBLE
        cardViews.seekbar = daContainer.findViewById<SeekBar>(R.id.digestive_assistant_seekbar)
        cardViews.tvSeekbarMin = daContainer.findViewById<TextView>(R.id.digestive_assistant_log_min)
        cardViews.tvSeekbarMax = daContainer.findViewById<TextView>(R.id.digestive_assistant_log_max)
        cardViews.scoreIndicatorMajor = daContainer.findViewById<TextView>(R.id.da_score_indicator_major)
        cardViews.scoreIndicatorMinor = daContainer.findViewById<TextView>(R.id.da_score_indicator_minor)

        // The score range is the same as on the sleep and stress slider: 20 steps mapped to 0..10
        // by sliderValueOf.
        cardViews.seekbar.max = sliderMax
        cardViews.tvSeekbarMax.also {
            if (lastSymptom.label == "Poop") {
                it.setText(R.string.symptom_log_stool_liquid)
            }else it.setText(R.string.symptom_log_severe)
        }

        cardViews.tvSeekbarMin.also {
            if (lastSymptom.label == "Poop") {
                it.setText(R.string.symptom_log_stool_hard)
            } else it.setText(R.string.symptom_log_none)
        }
        // set card text
        val titleTemplate = activity.getString(R.string.digestive_assistant_title_symptom_trend)
        val string = titleTemplate.format(lastSymptom.label.lowercase(Locale.getDefault()))
        cardTitle.text = string

        // action on slider move
        cardViews.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                sliderValue = sliderValueOf(progress)
                cardViews.scoreIndicatorMajor.text = formatWholeScore(sliderValue.toDouble())
                cardViews.scoreIndicatorMinor.text = formatTenthScore(sliderValue.toDouble())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.setText(R.string.digestive_assistant_log_different_symptom)
        submitButton.setText(R.string.digestive_assistant_button_symptom_score)
    }

    /**
     * Sends the screen as its enum name, so ProgramFrameActivity must resolve it by name; both
     * flags default to false.
     */
    fun openProgramScreen(
        screen: ProgramFrameActivity.ProgramScreen,
        isStandalone: Boolean = false,
        shouldDisplayStageReport: Boolean = false) {
        val screenName = screen.name
        val intent = Intent(getActivity(), ProgramFrameActivity::class.java)
        intent.putExtra("ARG_PLAN_SCREEN_TYPE", screenName)
        intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", isStandalone)
        intent.putExtra("ARG_PLAN_STAGE_CHANGE", shouldDisplayStageReport)
        getActivity()?.startActivity(intent)
    }

    /**
     * The yes button opens the log screen through AppUtils.openLogScreen; no just closes the
     * dialog. showStressLogDialog below works the same way with its own message.
     */
    private fun showSleepLogDialog(context: Context) {
        AlertDialog.Builder(context)
            .setMessage(R.string.blog_dialog_log_sleep)
            .setPositiveButton(R.string.blog_dialog_yes,
                DialogInterface.OnClickListener{ dialog, which ->
                AppUtils.openLogScreen(activity, 3, 0)
            })
            .setNegativeButton(R.string.blog_dialog_no, null)
            .show()
    }

    private fun showStressLogDialog(context: Context) {
        AlertDialog.Builder(context)
            .setMessage(R.string.blog_dialog_log_stress)
            .setPositiveButton(R.string.blog_dialog_yes,
                DialogInterface.OnClickListener{ dialog, which ->
                AppUtils.openLogScreen(activity, 4, 0)
            })
            .setNegativeButton(R.string.blog_dialog_no, null)
            .show()
    }

    /**
     * Fills the body from the plan stage read when the fragment was built. The paragraph uses the
     * stage's toString in lower case, and the button uses it unchanged.
     */
    private fun setupCongratsCard(container: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.item_digestive_assistant_body, container)
        paragraph = container.findViewById<TextView>(R.id.digestive_assistant_paragraph)
        cardTitle.text = "Congratulations!"

        val stageName = planStageType.toString().lowercase()
        paragraph.text = "You've finished the $stageName stage."
        submitButton.text = "See $planStageType Report"

        paragraph.visibility = View.VISIBLE
        submitButton.visibility = View.VISIBLE
    }


    /**
     * Kind 3 is sleep and kind 4 stress. The labels run opposite ways: stress goes from relaxed to
     * very stressed, and sleep from very bad to really well.
     */
    private fun setupSleepStressSeekbarCard(daContainer: LinearLayout) {
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_seekbar_container, daContainer)
        daContainer.visibility = View.VISIBLE
        // Declare view
        val isSleepLog = daType == 3
        cardViews.seekbar = daContainer.findViewById<SeekBar>(R.id.digestive_assistant_seekbar)
        cardViews.tvSeekbarMin = daContainer.findViewById<TextView>(R.id.digestive_assistant_log_min)
        cardViews.tvSeekbarMax = daContainer.findViewById<TextView>(R.id.digestive_assistant_log_max)
        cardViews.scoreIndicatorMajor = daContainer.findViewById<TextView>(R.id.da_score_indicator_major)
        cardViews.scoreIndicatorMinor = daContainer.findViewById<TextView>(R.id.da_score_indicator_minor)
        cardViews.scoreIndicatorSeperator = daContainer.findViewById<TextView>(R.id.da_score_indicator_seperator)

        // Sleep scores are coloured as 10 minus the value, so a sleep score of 8 gets the colour
        // of 2. The starting value of 5 gives the same colour for both kinds.
        this.cardViews.scoreIndicatorMajor.setTextColor(AppUtils.scoreColor(if (isSleepLog) 10 - sliderValue else sliderValue))
        this.cardViews.scoreIndicatorMinor.setTextColor(AppUtils.scoreColor(if (isSleepLog) 10 - sliderValue else sliderValue))
        this.cardViews.scoreIndicatorSeperator.setTextColor(AppUtils.scoreColor(if (isSleepLog) 10 - sliderValue else sliderValue))

        cardViews.seekbar.max = sliderMax

        if (daType == 4) {
            cardViews.tvSeekbarMax.setText(R.string.stress_log_very_stressed)
            cardViews.tvSeekbarMin.setText(R.string.stress_log_relaxed)
            cardTitle.setText(R.string.digestive_assistant_title_stress)
            submitButton.setText(R.string.digestive_assistant_button_stress)
        } else if (daType == 3) {
            cardViews.tvSeekbarMin.setText(R.string.sleep_log_very_bad)
            cardViews.tvSeekbarMax.setText(R.string.sleep_log_really_well)
            cardTitle.setText(R.string.digestive_assistant_title_sleep)
            submitButton.setText(R.string.digestive_assistant_button_sleep)
        }

        // action on slider move
        cardViews.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                sliderValue = sliderValueOf(progress)
                cardViews.scoreIndicatorMajor.text = formatWholeScore(sliderValue.toDouble())
                cardViews.scoreIndicatorMinor.text = formatTenthScore(sliderValue.toDouble())

                cardViews.scoreIndicatorMajor.setTextColor(AppUtils.scoreColor(if (isSleepLog) 10 - sliderValue else sliderValue))
                cardViews.scoreIndicatorMinor.setTextColor(AppUtils.scoreColor(if (isSleepLog) 10 - sliderValue else sliderValue))
                cardViews.scoreIndicatorSeperator.setTextColor(AppUtils.scoreColor(if (isSleepLog) 10 - sliderValue else sliderValue))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Together with formatTenthScore, splits a score into its whole part and its first decimal;
     * 6.5 gives "6" and "5".
     */
    private fun formatWholeScore(d: Double): String = d.toInt().toString()
    private fun formatTenthScore(d: Double): String = ((d * 10).toInt() % 10).toString()

    // maps a seekbar position onto the score range
    private fun sliderValueOf(progress: Int): Float {
        // With 20 steps over a range of 10, each step adds 0.5; for example, progress 13 gives 0 +
        // 13 × 0.5 = 6.5.
        val steps = sliderMax - sliderMin
        return scoreMin + progress * ((scoreMax - scoreMin).toFloat() / steps)
    }

    /**
     * Setup Fact Card.
     * The main text and the extra text.
     */
    private fun setupFactCard(daContainer: LinearLayout) {
        // Create container
        val inflater = activity.layoutInflater
        inflater.inflate(R.layout.digestive_assistant_fact_container, daContainer)

        // Access Main Text & Extra Text
        val facts = activity.resources.getStringArray(R.array.facts)
        val extra_facts = activity.resources.getStringArray(R.array.facts_extra)
        // User preference 3 holds the current fact index as a string; parseInt throws
        // NumberFormatException if it is not numeric.
        val factNumber = AppSettings.getUserPref(3)

        // -1 means there is no fact to show
        var factPositionAmongAllFacts = Integer.parseInt(factNumber)
        // Returning here leaves the frame's default title and buttons and never makes the body
        // visible.
        if(factPositionAmongAllFacts == -1) return

        val factsText = facts[factPositionAmongAllFacts]
        val extraFactsText = extra_facts[factPositionAmongAllFacts]
        // Index mod 4 picks the button text. Every fourth fact (index 3, 7, 11 and so on) also
        // sets extraFactPending, so its primary click closes the card instead of stepping on. For
        // example, index 7 gives 7 % 4 = 3.
        when (factPositionAmongAllFacts % 4) {
            0 -> {
                submitButton.setText(R.string.digestive_assistant_fact_btn_1)
            }
            1 -> {
                submitButton.setText(R.string.digestive_assistant_fact_btn_2)
            }
            2 -> {
                submitButton.setText(R.string.digestive_assistant_fact_btn_3)
            }
            3 -> {
                submitButton.setText(R.string.digestive_assistant_fact_btn_4)
                extraFactPending = true
            }
        }
        // The last index of the facts array sets finalFactShown, unless extraFactPending already
        // takes priority in onPrimaryClick.
        if ((facts.size-1) == factPositionAmongAllFacts){
            finalFactShown=true
        }

        // Handle Main Fact Text
        cardTitle.setText(R.string.digestive_assistant_did_you_know)
        submitButton.visibility = View.VISIBLE
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.setText(R.string.digestive_assistant_button_never_see_facts_again)

        // Access other Views
        cardViews.tvDaFact = daContainer.findViewById(R.id.da_fact_main_text)
        cardViews.tvDaFact.setText(factsText)
        cardViews.daExtraFactContainer = daContainer.findViewById(R.id.extra_fact_container)
        cardViews.seeMoreContainer = daContainer.findViewById(R.id.see_more_container)
        cardViews.seeMoreText = daContainer.findViewById(R.id.see_more_tv)
        cardViews.seeMoreArrow = daContainer.findViewById(R.id.fact_ib_arrow)
        cardViews.tvDaFactExtra = daContainer.findViewById(R.id.da_fact_extra_text)

        // Handle Fact Extra Text
        if (extraFactsText != ""){
            cardViews.tvDaFactExtra.setText(extraFactsText)
            cardViews.seeMoreArrow.setImageDrawable(activity.resources.getDrawable(R.drawable.ic_arrow_down, null))
            cardViews.seeMoreContainer.visibility = View.VISIBLE
        }
        // On tap, the arrow and the see-more text fade out over 500 ms, and the extra text fades
        // in once the text fade ends. At the same time the extra container grows from 0 to its
        // target height over 1000 ms, easing in and out.
        cardViews.seeMoreContainer.setOnClickListener() {
            cardViews.seeMoreArrow.animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
            })
            cardViews.seeMoreText.animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    cardViews.tvDaFactExtra.animate().alpha(1f).setDuration(500)
                    super.onAnimationEnd(animation)
                }
            })

            // Measures the extra text at no more than 85% of the screen width with unbounded
            // height, giving its wrapped height before it has been shown.
            val maxWidth = (Resources.getSystem().getDisplayMetrics().widthPixels * 0.85).toInt()
            cardViews.tvDaFactExtra.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // Adds 16 dp to the measured height.
            val targetHeight = cardViews.tvDaFactExtra.measuredHeight+ AppUtils.dpToPx(activity,16f).toInt()

            val animator = ValueAnimator.ofInt(0, targetHeight).setDuration(1000)
            animator.addUpdateListener { animation ->
                val params = cardViews.daExtraFactContainer.layoutParams
                params.height = animation.animatedValue as Int
                cardViews.daExtraFactContainer.requestLayout()
            }
            val animatorSet = AnimatorSet()
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(animator)
            animatorSet.start()
        }
        daContainer.visibility = View.VISIBLE
    }

    /**
     * The underline spans the whole string.
     */
    private fun setUnderlinedText(textView: TextView, text: String) {
        val underlinedText = SpannableString(text)
        underlinedText.setSpan(UnderlineSpan(), 0, text.length, 0)
        textView.text = underlinedText
    }

    /**
     * Names used only for analytics; kinds 19 and 20, and any other number without a case, are
     * reported as "unknown".
     */
    private fun getDaTypeName(daType: Int): String {
        return when (daType) {
            -1 -> "Inactive"
            1 -> "High Score Meal"
            21 -> "Baseline Report"
            3 -> "Sleep"
            4 -> "Stress"
            5 -> "Breakfast"
            6 -> "Sleep Trend"
            7 -> "Stress Trend"
            8 -> "Breath AMM"
            9 -> "Challenge Preparation"
            10 -> "Rating"
            11 -> "Symptom Score"
            12 -> "Poop Daily Average"
            13 -> "Sleep Blog"
            14 -> "Stress Blog"
            15 -> "Tracking Sleep Blog"
            16 -> "Fact Card"
            17 -> "John Hopkins Questionnaire"
            18 -> "QuickLog"
            else -> "unknown"
        }
    }

    /**
     * Runs the kind's action, then every click ends by refreshing notifications and logging the
     * analytics event, including clicks whose kind has no branch here.
     */
    private fun onPrimaryClick(
        sharedPreference: SharedPreferences,
        logPrimaryParams: HashMap<String, String>,
        daTypeName: String,
        logParams: Bundle
    ) {
        when (daType) {
            1 -> {
                openMealLog()
            }
            // Only BASELINE and RESET open a report screen; other stages do nothing here, and the
            // card stays.
            21 -> {
                when (planStageType) {
                    PlanManager.Stage.BASELINE -> openProgramScreen(
                        ProgramFrameActivity.ProgramScreen.BaselineComplete,
                        shouldDisplayStageReport = true
                    )
                    PlanManager.Stage.RESET -> openProgramScreen(
                        ProgramFrameActivity.ProgramScreen.ResetReportCompleted,
                        shouldDisplayStageReport = true
                    )
                    else -> {}
                }
            }
            3 -> {
                logSleep(cardViews.seekbar.progress)
                // The tutorial opens only when walkthrough step 1 meets program day 4, and it
                // moves the step to 2 first, so it cannot open twice.
                if (sharedPreference.getInt("6wp walkthrough steps", 0) == 1 && activity.programDay == 4) {
                    sharedPreference.edit().putInt("6wp walkthrough steps", 2).apply()
                    val intent = Intent(context, TutorialIntroActivity::class.java)
                    intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.SleepLogPart2.name)
                    startActivity(intent)
                }
                DailyRefresher.getInstance().onAppOpened()
                sharedPreference.edit().putBoolean("digestive assistant sleep trend", true).apply()
                sharedPreference.edit().putBoolean("digestive assistant sleep blog card", true).apply()
                dismissCard()
            }
            4 -> {
                logStress(cardViews.seekbar.progress)
                DailyRefresher.getInstance().onAppOpened()
                sharedPreference.edit().putBoolean("digestive assistant stress trend", true).apply()
                dismissCard()
            }
            5 -> {
                if (yesterdayBreakfast != null) {
                    updateBreakfastLog()
                } else {
                    openMealLog()
                }
            }
            // The trend kinds dismiss first, then ask the home fragment, if there is one, to
            // scroll to the trends later.
            6, 7, 8, 12 -> {
                dismissCard()
                if (activity.homeFragment != null) {
                    activity.homeFragment.scrollToTrendsLater()
                }
            }
            9 -> {
                // Simulating the dismiss click runs onDismissClick and so dismissCard, which
                // stores the preparation flag. The submit button is then rebound to
                // onChallengePrepDone, which stores the same flag again.
                dismissButton.callOnClick()
                submitButton.setOnClickListener { onChallengePrepDone(sharedPreference) }
            }
            10 -> {
                // Each click rewrites the type entry of the captured map with the current step,
                // for example "Rating STAR_RATING".
                logPrimaryParams["Digestive Assistant Type"] = "$daTypeName $feedbackStep"
                when (feedbackStep) {
                    FeedbackStep.STAR_RATING -> {
                        // For example, 4 stars lead to the store request and 3 stars to the
                        // feedback request.
                        feedbackStep = if (selectedRating >= 4) FeedbackStep.ASK_TO_RATE_ON_PLAYSTORE else FeedbackStep.ASK_FOR_FEEDBACK
                        updateRatingTexts()
                    }
                    FeedbackStep.ASK_TO_RATE_ON_PLAYSTORE -> {
                        val packageName = activity.packageName
                        try {
                            // Tries the store app's market URI first and falls back to the web
                            // listing when no activity handles it.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                        } catch (e: ActivityNotFoundException) {
                            activity.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                        }
                        val userReview = UserReview(System.currentTimeMillis(), selectedRating, "")
                        DailyRefresher.getInstance().sendReview(userReview)
                        // Writing 3 here and then incrementing it in dismissCard leaves the review
                        // counter at 4.
                        sharedPreference.edit().putInt("ask for review count", 3).apply()
                        showThankYouToast()
                        dismissCard()
                    }
                    FeedbackStep.ASK_FOR_FEEDBACK -> {
                        val feedbackDialog = FeedbackDialog()
                        feedbackDialog.rating = selectedRating
                        // The review is sent, and the card dismissed, only when the dialog calls
                        // back with a review.
                        feedbackDialog.setListener { review ->
                            DailyRefresher.getInstance().sendReview(review)
                            sharedPreference.edit().putInt("ask for review count", 3).apply()
                            showThankYouToast()
                            dismissCard()
                        }
                        AppUtils.showDialog(activity, feedbackDialog)
                    }
                }
            }
            11 -> {
                logSymptom(cardViews.seekbar.progress, lastSymptom)
                DailyRefresher.getInstance().onAppOpened()
                dismissCard()
            }
            13 -> {
                sharedPreference.edit().putInt("digestive assistant show sleep blog count", 3).apply()
                val builder = CustomTabsIntent.Builder()
                builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
                builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                builder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimaryNight))
                builder.setShowTitle(true)
                val customTab = builder.build()
                customTab.launchUrl(activity, Uri.parse("https://blog.example/articles/sleep-your-microbiome/"))
                dismissCard()
            }
            14 -> {
                sharedPreference.edit().putInt("digestive assistant show stress blog count", 3).apply()
                val builder = CustomTabsIntent.Builder()
                builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
                builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                builder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimaryNight))
                builder.setShowTitle(true)
                val customTab = builder.build()
                customTab.launchUrl(activity, Uri.parse("https://blog.example/articles/track-your-stress/"))
                showStressLogDialog(activity)
                dismissCard()
            }
            15 -> {
                sharedPreference.edit().putInt("digestive assistant show sleep tracking blog count", 3).apply()
                val builder = CustomTabsIntent.Builder()
                builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
                builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                builder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimaryNight))
                builder.setShowTitle(true)
                val customTab = builder.build()
                customTab.launchUrl(activity, Uri.parse("https://blog.example/why-you-should-track-your-sleep/"))
                showSleepLogDialog(activity)
                dismissCard()
            }
            16 -> {
                if (extraFactPending) {
                    extraFactPending = false
                    dismissCard()
                    Toast.makeText(activity, activity.getString(R.string.toast_fact_card_enough) + "\ud83e\udd13",
                        Toast.LENGTH_LONG).show()
                } else if (finalFactShown) {
                    dismissCard()
                    Toast.makeText(activity, activity.getString(R.string.toast_fact_card_final), Toast.LENGTH_LONG).show()
                } else {
                    // move on to the next fact
                    val factFeedbackCount = AppSettings.getUserPref(3).toInt() + 1
                    // Stores the next fact index; refreshTodayCards then rebuilds the cards, and
                    // setupFactCard reads the new index.
                    AppSettings.setUserPref(3, factFeedbackCount.toString())
                    activity.refreshTodayCards()
                }
            }
            17 -> {
                val builder = CustomTabsIntent.Builder()
                builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
                builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                builder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimaryNight))
                builder.setShowTitle(true)
                val customTab = builder.build()
                customTab.launchUrl(activity, Uri.parse("https://forms.gle/FORM_ID"))
                dismissCard()
            }
        }
        NotificationRefresher.refresh()
        AnalyticsLogger.logEventWithBundle("pressed_primary_digestive_assistant", logParams)
    }

    /**
     * Stores the same flag that dismissCard writes for kind 9.
     */
    private fun onChallengePrepDone(sharedPreference: SharedPreferences) {
        sharedPreference.edit().putBoolean("digestive assistant challenge preparation", true).apply()
    }

    private fun onSecondaryClick(logParams: Bundle, sharedPreference: SharedPreferences) {
        // Logged before the branch, so the event is recorded for every kind, even one with no
        // secondary action.
        AnalyticsLogger.logEventWithBundle("pressed_secondary_digestive_assistant", logParams)
        when (daType) {
            5 -> {
                openMealLog()
            }
            // Dismisses first, then opens the symptom list screen through AppUtils.openLogScreen.
            11 -> {
                dismissCard()
                AnalyticsLogger.logEvent("pressed_log_symptom_card")
                AppUtils.openLogScreen(activity, 8, 0)
            }
            // dismissCard also advances the fact index, and the show-fact-cards flag is then
            // turned off.
            16 -> {
                dismissCard()
                sharedPreference.edit().putBoolean("digestive assistant show fact cards", false).apply()
            }
        }
    }

    /**
     * Records per-kind state in shared preferences, then always calls activity.onCardDismissed.
     * Kinds 18 to 21 write nothing. The rating and blog kinds increase a counter: after a type 13
     * primary click sets its count to 3, this reads 3 and writes 4.
     */
    private fun dismissCard(){
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(activity)

        when (daType) {
            1 -> {
                sharedPreference.edit().putBoolean("digestive assistant high score", false).apply()
            }
            // Sleep stores the dismiss time and the tracking blog flag in two separate edits;
            // stress writes its two values in one.
            3 -> {
                sharedPreference.edit().putLong("digestive assistant dismiss time", System.currentTimeMillis())
                    .apply()
                sharedPreference.edit().putBoolean("digestive assistant sleep tracking blog card", true).apply()
            }
            4 -> {
                sharedPreference.edit().putLong("digestive assistant dismiss time", System.currentTimeMillis()).putBoolean("digestive assistant stress blog card", true).apply()
            }
            5 -> {
                sharedPreference.edit().putLong("digestive assistant breakfast dismiss time", System.currentTimeMillis()).apply()
            }
            6 -> {
                sharedPreference.edit().putBoolean("digestive assistant sleep trend", false).apply()
            }
            7 -> {
                sharedPreference.edit().putBoolean("digestive assistant stress trend", false).apply()
            }
            8 -> {
                sharedPreference.edit().putBoolean("digestive assistant breath amm", false).apply()
            }
            9 -> {
                sharedPreference.edit().putBoolean("digestive assistant challenge preparation", true).apply()
            }
            10 -> {
                val numDismiss = sharedPreference.getInt("ask for review count", 0)
                sharedPreference.edit().putBoolean("ask for review", false)
                    .putInt("ask for review count", numDismiss + 1).apply()
            }
            11 -> {
                sharedPreference.edit().putBoolean("digestive assistant symptom follow up", false).apply()
            }
            12 -> {
                sharedPreference.edit().putBoolean("digestive assistant poop average", false).apply()
            }
            13 -> {
                val numDismiss = sharedPreference.getInt("digestive assistant show sleep blog count", 0)
                sharedPreference.edit().putBoolean("digestive assistant sleep blog card", false)
                    .putInt("digestive assistant show sleep blog count", numDismiss + 1)
                    .putLong("digestive assistant blog dismiss time", System.currentTimeMillis()).apply()
            }
            14 -> {
                val numDismiss = sharedPreference.getInt("digestive assistant show stress blog count", 0)
                sharedPreference.edit().putInt("digestive assistant show stress blog count", numDismiss + 1)
                    .putBoolean("digestive assistant stress blog card", false).apply()
            }
            15 -> {
                val numDismiss = sharedPreference.getInt("digestive assistant show sleep tracking blog count", 0)
                sharedPreference.edit().putInt("digestive assistant show sleep tracking blog count", numDismiss + 1)
                    .putBoolean("digestive assistant sleep tracking blog card", false).apply()
            }
            // Dismissing a fact steps to the next one as well, so the same fact does not come
            // back.
            16 -> {
                val factFeedbackCount = AppSettings.getUserPref(3).toInt() + 1
                AppSettings.setUserPref(3, factFeedbackCount.toString())
                sharedPreference.edit().putLong("digestive assistant fact dismiss time", System.currentTimeMillis()).apply()
            }
            17 ->{
                // commit writes synchronously, while the other branches use apply.
                sharedPreference.edit().putLong("last jh questionnaire", System.currentTimeMillis()).commit()
            }
        }

        activity.onCardDismissed()
    }

    /**
     * Called by openNextStep before it reads the tutorial step.
     */
    fun disableTutorial() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show tutorial boolean", false).apply()
    }

    /**
     * Every path ends with dismissCard. The start-day kind goes to openNextStep, which dismisses
     * too, so dismissCard runs twice for kind 20.
     */
    private fun onDismissClick(logPrimaryParams: HashMap<String, String>, daTypeName: String) {
        if (daType == 20) {
            openNextStep()
        } else if (daType == 10) {
            logPrimaryParams["Digestive Assistant Type"] = "$daTypeName $feedbackStep"
            // At the star step, dismissing only shows a change-of-mind toast. At the later steps,
            // the chosen rating is sent as a review with empty text.
            if (feedbackStep == FeedbackStep.STAR_RATING) {
                Toast.makeText(activity, R.string.feedback_change_of_mind, Toast.LENGTH_LONG).show()
            } else {
                val userReview = UserReview(System.currentTimeMillis(), selectedRating, "")
                DailyRefresher.getInstance().sendReview(userReview)
            }
        } else if (daType == 12 || daType == 6 || daType == 7) {
            // point the user to the trends
            val widthPixels = Resources.getSystem().displayMetrics.widthPixels
            // The balloon is built on the application context. It sits a quarter of the screen
            // width to the right of the trends tab and closes after 2000 ms or on tap.
            val context = CustomApplication.getAppContext()
            val builder = Balloon.Builder(context).setArrowSize(15).setArrowOrientation(ArrowOrientation.TOP).setTextSize(16.0f).setCornerRadius(5.0f).setPadding(7)
            val text = activity.resources.getString(R.string.highlight_trends)
            val balloonBuilder = builder.setText(text).setArrowPosition(0.3f)
                .setTextColor(ContextCompat.getColor(CustomApplication.getAppContext(), R.color.white))
                .setBackgroundColor(ContextCompat.getColor(CustomApplication.getAppContext(), R.color.colorPrimaryNight))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setAutoDismissDuration(2000L)
                .setDismissWhenClicked(true)
            // Without a home fragment the balloon is never shown, but the card is still dismissed.
            if (activity.homeFragment != null) {
                val balloon = balloonBuilder.build()
                balloon.showAlignBottom(activity.homeFragment.trendsTabView, widthPixels / 4, 0)
            }
        }

        dismissCard()
    }

    private fun onCardClick() {
        if(daType == 20){
            openNextStep()
        }
    }

    /**
     * Opens the screen for the stored tutorial step: 2 and 3 open tutorial intros and set the
     * tutorial flow flag; 8, 12 and 15 open program screens without it. Any other step only
     * dismisses the card.
     */
    private fun openNextStep(){
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(activity)
        disableTutorial()
        when (getTutorialStep()) {
            2 -> {
                sharedPreference.edit().putBoolean("tutorial flow boolean", true).apply()
                val intent = Intent(activity, TutorialIntroActivity::class.java).apply {
                    putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.BaselineDay2Intro.name)
                    putExtra("tutorial start",1)
                }
                activity.startActivity(intent)
            }
            3 -> {
                sharedPreference.edit().putBoolean("tutorial flow boolean", true).apply()
                val intent = Intent(activity, TutorialIntroActivity::class.java).apply {
                    putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.BaselineDay3Intro.name)
                    putExtra("tutorial start",1)
                }
                activity.startActivity(intent)
            }
            8 -> {
                val intent = Intent(activity, ProgramFrameActivity::class.java).apply {
                    putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.ResetWhatIs.name)
                    putExtra("ARG_PLAN_SCREEN_STANDALONE", false)
                }
                startActivity(intent)
            }
            12 -> {
                activity.startActivity(Intent(activity, Reset6WPScheduleChallengeActivity::class.java))
            }
            15 -> {
                activity.startActivity(Intent(activity, DiscoveryStage6WPActivity::class.java))
            }
        }
        dismissCard()
    }

    private fun showThankYouToast() {
        Toast.makeText(activity, R.string.feedback_thank_user, Toast.LENGTH_LONG).show()
    }

    private fun logSleep(progress: Int) {
        Log.d("FM", "Log sleep from Digestive Assistant.")
        AnalyticsLogger.logEvent("logged_sleep")
        val currentTime = System.currentTimeMillis()
        // The score is dated to yesterday's midnight while currentTime records when it was
        // entered; progress 16 gives a score of 8.0.
        val sleepDate = AppUtils.addDays(AppUtils.startOfDay(currentTime), -1)
        sliderValue = sliderValueOf(progress)
        // uploadPendingScores is called on the newly built SleepScoreTable instance.
        SleepScoreTable(AppSettings.getUserId(), currentTime, sleepDate, sliderValue).uploadPendingScores()
        AppUtils.logScreenView("SleepLogFragment")
    }

    /**
     * The entry and stress times are both taken from the current clock, and the score comes from
     * the seekbar position through sliderValueOf.
     */
    private fun logStress(progress: Int) {
        Log.d("FM", "Log stress from Digestive Assistant.")
        AnalyticsLogger.logEvent("logged_stress")
        val loggedOn = System.currentTimeMillis()
        val stressTime = System.currentTimeMillis()
        sliderValue = sliderValueOf(progress)
        PoopRepository(AppSettings.getUserId(), loggedOn, stressTime, sliderValue).uploadPending()
        AppUtils.logScreenView("StressLogMenu")
    }

    private fun logSymptom(progress: Int, symptom: Symptom) {
        HashMap<String, String>().put("symptoms_type", "default")
        AnalyticsLogger.logEvent("logged_symptom")
        val currentTime = System.currentTimeMillis()
        val symptomLogDao = SymptomLogDao()
        // The entry links to the symptom through its symptom_created_on and is inserted before
        // upload is called, so the new entry is stored when the upload runs.
        symptomLogDao.insertEntry(
            SymptomLogEntry(AppSettings.getUserId(), currentTime, currentTime, symptom.symptom_created_on, sliderValueOf(progress)),
            false
        )
        symptomLogDao.upload()
    }

    private fun openMealLog(){
        Log.d("FM", "Start MealLogActivity from Digestive Assistant.")
        // The meal log state is reset before the activity starts.
        AppSettings.resetMealLogState()
        val logMealIntent = Intent(activity, MealLogActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        // Starts with request code 1 through the activity, so the result goes there, and then
        // tells the activity that a meal log has begun.
        activity.startActivityForResult(logMealIntent, 1)
        activity.onMealLogStarted()
    }

    /**
     * Saves yesterday's meal again with logged_on set to now and the consumed time chosen on the
     * card. It then uploads unsynced data and schedules breath follow-ups from that consumed time.
     */
    private fun updateBreakfastLog(){
        yesterdayBreakfast!!.logged_on = System.currentTimeMillis()
        val mealRep = MealDao()
        mealRep.insertMealLog(yesterdayBreakfast,false)
        mealRep.uploadAllUnsyncedData()
        AnalyticsLogger.logEvent("logged_meal_existing")
        scheduleReminders(yesterdayBreakfast!!.consumed_on)
        DailyRefresher.getInstance().onAppOpened()
        activity.refreshTodayCards()
    }

    private fun scheduleReminders(consumedOn: Long) {
        val notificationAdapter = NotificationAdapter()
        val fermentationRepository = BreathLogRepo()
        val currentTime = System.currentTimeMillis()
        // The follow-ups are based on the consumed time and on how many breath tests were counted
        // from today's midnight to now. An empty result returns without any snackbar.
        val reminders: HashMap<Int, Long> =
            notificationAdapter.scheduleBreathFollowUps(
                consumedOn,
                fermentationRepository.countTests(
                    AppSettings.getUserId(),
                    AppUtils.startOfDay(currentTime),
                    currentTime,
                    false
                )
            )
        if (reminders.size == 0) {
            return
        }
        var displayDates = "Reminder set for "

        var  i = 0
        // Joins the times in the map's iteration order: one time gives "Reminder set for a", two
        // give "a & b", and three give "a, b & c".
        for ((id, remindTime) in reminders) {
            displayDates += AppUtils.formatTime(remindTime)
            if (i == reminders.size - 2) {
                displayDates += " & "
            } else if (i < reminders.size - 2) {
                displayDates += ", "
            }
            i += 1
        }
        val rootView: View = activity.findViewById(android.R.id.content)
        // The snackbar stays for 3500 ms, and its UNDO action cancels each scheduled reminder by
        // its id.
        val snackbar= Snackbar.make(rootView, displayDates, 3500)
        snackbar.setAction("UNDO",object : View.OnClickListener {
            override fun onClick(v: View) {
                for ((id, remindTime) in reminders) {
                    ScheduledNotification.dismiss(activity, id)
                }

            }
        }
        )

        snackbar.setActionTextColor(activity.resources.getColor(R.color.alt_text_link, null))

        snackbar.show()
    }

    /**
     * Steps of the rating card, in the order onPrimaryClick moves through them.
     */
    enum class FeedbackStep {
        STAR_RATING, ASK_TO_RATE_ON_PLAYSTORE, ASK_FOR_FEEDBACK
    }

    private class DaAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase): String {
            val ibs_c_bars = arrayOf("", "Hard", "", "", "", "", "", "Liquid")
            // value.toInt() indexes the eight labels, so only axis values 0 to 7 are allowed; the
            // poop chart's 1..7 range keeps it inside that.
            return ibs_c_bars[value.toInt()]
        }
    }
}
