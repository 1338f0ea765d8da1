/*
 * Hosts a three-page pager of day, week and month trend charts, together with a tab strip and a
 * date bar whose arrows shift a period offset. Selecting a page resizes the pager, switches which
 * date-bar views are visible and calls updateChartData. updateChartData rebuilds the range label
 * and pushes the offset, start time and interval to the week or month child fragment. The start
 * and end time pickers rewrite their calendars and the derived millisecond values, then refresh
 * the same way. onCreateView assigns the lateinit views and calendars that every handler reads, so
 * no handler can run before it.
 */
package app.fragments

import android.app.TimePickerDialog
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.google.android.material.tabs.TabLayout
import app.charts.AnalyticsLogger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar

class TrendsFragment : Fragment() {

    lateinit var tvFilterDate: TextView
    lateinit var tvFilterType: TextView
    private lateinit var homeFilter: TextView
    private lateinit var tabLayout: TabLayout
    lateinit var dailyFragment: DailyFragment
    lateinit var weeklyFragment: TrendsWeekFragment
    lateinit var monthlyFragment: MonthTrendsFragment

    lateinit var previousWeekBtn: ImageView
    lateinit var nextWeekBtn: ImageView
    private lateinit var activity: MainActivity
    /**
     * Counts periods back from today, with 0 meaning the current period. shiftWeek keeps it from
     * going below 0. It counts 7-day steps on the week page and 30-day steps on the month page.
     */
    private var weekOffset: Int = 0
    private lateinit var startTimeCalendar: Calendar
    private lateinit var endTimeCalendar: Calendar
    /**
     * Set to the start time's minutes-of-day value times 60,000, and stays 0 until a start time is
     * picked.
     */
    private var startTime: Long = 0
    /**
     * Defaults to 86,400,000, one day in milliseconds. Once an end time is picked it holds that
     * time's minutes-of-day value in milliseconds, not the span from start to end.
     */
    private var intervalMillis: Long = 86400000L
    private lateinit var viewPager: ViewPager

    /**
     * The position values match the pager page indices used by getItem, getPageTitle, resizePager
     * and updateChartData.
     */
    enum class TimeRange private constructor(private val value: Int) {
        DAY(0),
        WEEK(1),
        MONTH(2);

        val position: Int
            get() = value
    }

    enum class TrackedItem {
        BREATH,
        MEALS,
        MEDS,
        SYMPTOMS,
        POOP,
        STRESS,
        SLEEP,
        NOTES
    }

    enum class Aggregate private constructor(private val label: String) {
        LOWEST("Lowest"),
        AVERAGE("Average"),
        HIGHEST("Highest")
    }

    /**
     * Shift week.
     */
    private fun shiftWeek(direction: Int) {
        // Direction +1 steps back one period and -1 steps forward. A forward step at offset 0 is
        // ignored, so the range never reaches past today. From offset 1, a -1 step gives 0 and
        // hides the next arrow.
        if (!(direction < 0 && weekOffset == 0)) {
            weekOffset += direction
            nextWeekBtn.visibility = if (weekOffset == 0) View.INVISIBLE else View.VISIBLE
            updateChartData()
        }
    }

    private fun showEndTimePicker(is24Hour: Boolean, end: EditText?, view: View) {
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
            onEndTimeSet(end!!, selectedHour, selectedMinute)
        }
        // The dialog opens at the calendar's current hour and minute. The analytics event is
        // logged when the dialog is shown, whether or not a time is chosen.
        val hour = endTimeCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = endTimeCalendar.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(activity, timeSetListener, hour, minute, is24Hour)
        timePickerDialog.setTitle("Select Time")
        timePickerDialog.show()
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_trend_end_time")
    }

    private fun onEndTimeSet(end: EditText, hour: Int, minute: Int) {
        val year = endTimeCalendar.get(Calendar.YEAR)
        val month = endTimeCalendar.get(Calendar.MONTH)
        val date = endTimeCalendar.get(Calendar.DAY_OF_MONTH)
        // Keeps the calendar's date but replaces the time. This GregorianCalendar constructor sets
        // the seconds and milliseconds to zero.
        endTimeCalendar = GregorianCalendar(year, month, date, hour, minute)
        // If getMinutesOfDay returns 1110, intervalMillis becomes 1110 × 60 × 1000 = 66,600,000.
        intervalMillis = AppUtils.getMinutesOfDay(endTimeCalendar.timeInMillis).toInt().toLong() * 60 * 1000
        end.setText(AppUtils.formatTime(endTimeCalendar.timeInMillis))
        updateChartData()
    }

    private fun showStartTimePicker(is24Hour: Boolean, start: EditText?, view: View) {
        // requireContext throws if the fragment is detached, whereas the end picker uses the
        // stored MainActivity.
        val context = requireContext()
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
            onStartTimeSet(start!!, selectedHour, selectedMinute)
        }
        val hour = startTimeCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = startTimeCalendar.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(context, timeSetListener, hour, minute, is24Hour)
        timePickerDialog.setTitle("Select Time")
        timePickerDialog.show()
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_trend_start_time")
    }

    private fun onStartTimeSet(start: EditText, hour: Int, minute: Int) {
        val year = startTimeCalendar.get(Calendar.YEAR)
        val month = startTimeCalendar.get(Calendar.MONTH)
        val date = startTimeCalendar.get(Calendar.DAY_OF_MONTH)
        startTimeCalendar = GregorianCalendar(year, month, date, hour, minute)
        startTime = AppUtils.getMinutesOfDay(startTimeCalendar.timeInMillis).toInt().toLong() * 60 * 1000
        start.setText(AppUtils.formatTime(startTimeCalendar.timeInMillis))
        updateChartData()
    }

    /**
     * Update chart data.
     */
    private fun updateChartData() {
        val sdfDay = SimpleDateFormat("d MMMM")
        val sdfWeek = SimpleDateFormat("d MMMM ''yy")
        // first is the newest day and last is the oldest day. At offset 0, first is today and last
        // is 6 days ago, a 7-day span counted inclusively. At offset 1 they are 7 and 13 days ago.
        var first = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -weekOffset * 7)
        var last = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -(weekOffset + 1) * 7 + 1)

        // The month page uses 30-day steps instead, so offset 0 covers today back to 29 days ago.
        if (viewPager.currentItem == TimeRange.MONTH.position) {
            first = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -weekOffset * 30)
            last = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -(weekOffset + 1) * 30 + 1)
        }

        // The label reads oldest to newest, and only the newest date carries a year. The doubled
        // quote in the pattern prints a literal apostrophe before the two-digit year.
        val rangeString = sdfDay.format(last) + " - " + sdfWeek.format(first)
        tvFilterDate.text = rangeString

        // On the day page only the label text changes, and no child fragment is refreshed.
        if (viewPager.currentItem == TimeRange.MONTH.position) {
            monthlyFragment.applyRange(
                weekOffset,
                startTime,
                intervalMillis,
                PreferenceManager.getDefaultSharedPreferences(context)
            )
        } else if (viewPager.currentItem == TimeRange.WEEK.position) {
            weeklyFragment.updateRange(weekOffset, startTime, intervalMillis)
        }
    }

    /**
     * Handed to OneShotPreDrawListener, so resizePager runs once, just before the pager's first
     * draw.
     */
    class PreDrawRunnable(private val view: View, private val fragment: TrendsFragment) :
        Runnable {
        override fun run() {
            fragment.resizePager()
        }
    }

    /**
     * Resize pager.
     */
    private fun resizePager() {
        // Sets the pager height in dp, converted to pixels, from the current page's child. The day
        // page uses the chart height and the week page 2.4 × the child's screen height. The month
        // page uses 3.0 × when "track period" is on, with the default from AppSettings, and 2.5 ×
        // otherwise. For example, a month child reporting 600 dp with tracking on gives 1800 dp.
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val params = viewPager.layoutParams
        when (viewPager.currentItem) {
            TimeRange.DAY.position -> params.height = AppUtils.dpToPx(
                context,
                dailyFragment.getChartHeightDp()
            ).toInt()
            TimeRange.WEEK.position -> params.height =
                AppUtils.dpToPx(context, (weeklyFragment.getScreenHeightDp() * 2.4).toFloat()).toInt()
            else -> if (sp.getBoolean("track period", AppSettings.isPeriodTrackedByDefault())) {
                params.height =
                    AppUtils.dpToPx(context, (monthlyFragment.getScreenHeightDp() * 3.0).toFloat()).toInt()
            } else {
                params.height =
                    AppUtils.dpToPx(context, (monthlyFragment.getScreenHeightDp() * 2.5).toFloat())
                        .toInt()
            }
        }
        // Reassigning layoutParams requests a new layout, so the height change takes effect.
        viewPager.layoutParams = params
    }

    /**
     * Style tabs.
     */
    fun styleTabs() {
        // Treats the TabLayout's first child as the strip holding one view per tab with
        // LinearLayout params. Weight 0 stops the tabs from stretching, so each tab is a fixed 80
        // dp wide with a 12 dp gap after it.
        val tabsContainer = tabLayout.getChildAt(0) as ViewGroup
        for (i in 0 until tabsContainer.childCount) {
            val v = tabsContainer.getChildAt(i)
            val params = v.layoutParams as LinearLayout.LayoutParams
            params.weight = 0f

            params.marginEnd = AppUtils.dpToPx(context, 12f).toInt()
            params.marginStart = AppUtils.dpToPx(context, 0f).toInt()

            params.width = AppUtils.dpToPx(context, 80f).toInt()
            v.layoutParams = params
        }
        tabLayout.requestLayout()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails unless the host activity is MainActivity.
        activity = getActivity() as MainActivity

        // After the fragment is recreated, the pager's restored children are already in
        // childFragmentManager. Reusing them keeps these fields and the pages pointing at the same
        // instances, and new children are created only when none exist.
        dailyFragment = childFragmentManager.fragments.filterIsInstance<DailyFragment>().firstOrNull() ?: DailyFragment()
        weeklyFragment = childFragmentManager.fragments.filterIsInstance<TrendsWeekFragment>().firstOrNull() ?: TrendsWeekFragment()
        monthlyFragment = childFragmentManager.fragments.filterIsInstance<MonthTrendsFragment>().firstOrNull() ?: MonthTrendsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_trends, container, false)

        tvFilterDate = rootView.findViewById(R.id.tv_breath_date)
        tvFilterType = rootView.findViewById(R.id.tv_filter_type)
        homeFilter = rootView.findViewById(R.id.home_filter)
        tabLayout = rootView.findViewById(R.id.trends_tab_layout)
        viewPager = rootView.findViewById(R.id.trends_view_pager)
        previousWeekBtn = rootView.findViewById(R.id.previous_week_btn)
        nextWeekBtn = rootView.findViewById(R.id.next_week_btn)
        val etStartTrendTime = rootView.findViewById<EditText>(R.id.et_start_trend_time)
        val etEndTrendTime = rootView.findViewById<EditText>(R.id.et_end_trend_time)
        val timeLimitLayout = rootView.findViewById<RelativeLayout>(R.id.rl_trends_time_limits)
        val dateLayout = rootView.findViewById<ConstraintLayout>(R.id.dateConstraintLayout)

        // Behavior 0 is FragmentStatePagerAdapter's user-visible-hint mode. getItem returns the
        // held instances rather than new fragments.
        viewPager.adapter = object : FragmentStatePagerAdapter(
            childFragmentManager,
            0
        ) {
            override fun getCount(): Int {
                return 3
            }

            override fun getItem(position: Int): Fragment {
                return when (position) {
                    TimeRange.MONTH.position -> monthlyFragment
                    TimeRange.WEEK.position -> weeklyFragment
                    else -> dailyFragment
                }
            }

            override fun getPageTitle(position: Int): CharSequence? {
                if (position == TimeRange.MONTH.position) {
                    return getString(R.string.trend_tab_month)
                } else if (position == TimeRange.WEEK.position) {
                    return getString(R.string.trend_tab_week)
                }
                return getString(R.string.trend_tab_day)
            }
        }
        // With three pages, a limit of 2 keeps every child fragment alive while switching tabs.
        viewPager.offscreenPageLimit = 2
        tabLayout.setupWithViewPager(viewPager)
        styleTabs()

        homeFilter.setOnClickListener { onHomeFilterClick(it) }

        // The label shows the active filter count in brackets, but only when the count is above
        // zero.
        if (activity.dailyCardFilter != null) {
            if (activity.dailyCardFilter.numberActiveFilters() > 0) {
                val str = getString(R.string.daily_cards_filter) + " (" + activity.dailyCardFilter.numberActiveFilters() + ")"
                homeFilter.text = str
            } else {
                homeFilter.setText(R.string.daily_cards_filter)
            }
        }

        OneShotPreDrawListener.add(viewPager, PreDrawRunnable(viewPager, this))

        previousWeekBtn = rootView.findViewById(R.id.previous_week_btn)
        nextWeekBtn = rootView.findViewById(R.id.next_week_btn)

        // The initial state matches the day page, position 0, with the whole date bar hidden. The
        // next line's GONE overrides INVISIBLE.
        nextWeekBtn.visibility = View.INVISIBLE
        tvFilterDate.visibility = View.GONE
        timeLimitLayout.visibility = View.GONE
        dateLayout.visibility = View.GONE
        previousWeekBtn.visibility = View.GONE
        nextWeekBtn.visibility = View.GONE

        rootView.findViewById<View>(R.id.previous_week_btn)
            .setOnClickListener { onPreviousWeekClick(it) }
        nextWeekBtn.setOnClickListener { onNextWeekClick(it) }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The pager is resized first, then the visibility changes are applied, then
            // updateChartData reads currentItem. weekOffset is not reset here, so switching from
            // week to month at offset 2 shows the range 60 days back. The next arrow starts
            // INVISIBLE whatever the offset is.
            override fun onPageSelected(position: Int) {
                resizePager()
                when (position) {

                    0 -> {
                        timeLimitLayout.visibility = View.GONE
                        dateLayout.visibility = View.GONE
                        tvFilterDate.visibility = View.GONE
                        previousWeekBtn.visibility = View.GONE
                        nextWeekBtn.visibility = View.GONE
                    }
                    1 -> {
                        dateLayout.visibility = View.VISIBLE
                        tvFilterDate.visibility = View.VISIBLE
                        tvFilterType.text = "Week"
                        nextWeekBtn.visibility = View.INVISIBLE
                        previousWeekBtn.visibility = View.VISIBLE
                    }
                    else -> {
                        dateLayout.visibility = View.VISIBLE
                        tvFilterDate.visibility = View.VISIBLE
                        tvFilterType.text = "Month"
                        nextWeekBtn.visibility = View.INVISIBLE
                        previousWeekBtn.visibility = View.VISIBLE
                    }
                }
                updateChartData()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        rootView.findViewById<CardView>(R.id.weekly_report_cardview).visibility =
            View.GONE
        // Both calendars start at the current time, and the pickers open at that hour and minute
        // until a time is set.
        startTimeCalendar = Calendar.getInstance()
        endTimeCalendar = Calendar.getInstance()
        // The 24-hour setting is read once, when the view is created.
        val is24Hour = DateFormat.is24HourFormat(context)

        etEndTrendTime.setOnClickListener { showEndTimePicker(is24Hour, etEndTrendTime, it) }

        etStartTrendTime.setOnClickListener {
            showStartTimePicker(is24Hour, etStartTrendTime, it)
        }

        return rootView;
    }

    private fun onHomeFilterClick(view: View?) {
        activity.openFilters()
    }

    private fun onPreviousWeekClick(view: View) {
        // The previous arrow moves back in time by raising the offset.
        shiftWeek(1)
    }

    private fun onNextWeekClick(view: View) {
        shiftWeek(-1)
    }
}
