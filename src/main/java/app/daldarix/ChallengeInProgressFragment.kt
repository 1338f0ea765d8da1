/*
 * Shows the card for a food challenge that is underway: its start time, a count from the challenge
 * helper, a live countdown to the next breath test, and buttons for the breath chart, the next
 * test or stopping. onCreateView binds the views. onViewCreated then reads ChallengeHelper state
 * to choose which controls show, starts a NextTestTimer and, once the challenge end time has
 * passed, asks the helper whether it finished so the exit dialog can open. The timer writes into
 * this fragment's views until it finishes or onDestroyView cancels it. Tapping the card collapses
 * or expands the details, and a long press or the stop row opens the exit dialog.
 */
package app.daldarix

import android.app.ActionBar
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Vibrator
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import app.charts.AnalyticsLogger
import app.challenge.ChallengeHelper
import app.database.NotificationAdapter
import app.dialogs.FoodChallengeExitDialog
import app.fragments.SugarChartFragment

import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R

import java.util.Locale

import kotlin.math.roundToInt

class ChallengeInProgressFragment : Fragment() {

    private lateinit var activity: MainActivity
    private lateinit var containerLayout: RelativeLayout
    private lateinit var challengeStartTime: TextView
    private lateinit var challengeStartText: TextView
    private lateinit var testsRemaining: TextView
    private lateinit var testsRemainingText: TextView
    private lateinit var nextTestTimeTv: TextView
    private lateinit var btnStartNextTestLink: AppCompatButton
    private lateinit var rlTimerAndTestLayout: LinearLayout

    private lateinit var ibArrow: ImageButton
    /**
     * Tracks the collapsed/expanded state as well as the icon: ic_arrow_up means the details are
     * showing. It stays 0 until onCreateView sets it to up.
     */
    private var arrowIconRes: Int = 0
    /**
     * Null whenever no countdown is running; onViewCreated and onDestroyView cancel any earlier
     * instance before replacing or dropping it.
     */
    private var nextTestTimer: NextTestTimer? = null

    private lateinit var nextTestText: TextView
    private lateinit var challengeLabel: TextView
    private lateinit var stopChallengeLayout: LinearLayout
    private lateinit var breathChartButton: AppCompatButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws if the host activity is not a MainActivity; the field is then used for
        // strings, preferences, dialogs and navigation.
        activity = getActivity() as MainActivity
        val view = inflater.inflate(R.layout.item_challenge_in_progress_card, container, false)
        containerLayout = view.findViewById<RelativeLayout>(R.id.food_challenge_in_progress_layout)
        challengeStartTime = view.findViewById<TextView>(R.id.start_time)
        challengeStartText = view.findViewById<TextView>(R.id.start_time_text)
        testsRemaining = view.findViewById<TextView>(R.id.tests_remaining)
        testsRemainingText = view.findViewById<TextView>(R.id.tests_remaining_text)
        nextTestTimeTv = view.findViewById<TextView>(R.id.next_test_time_left)
        nextTestText = view.findViewById<TextView>(R.id.next_test_text)
        ibArrow = view.findViewById<ImageButton>(R.id.ib_arrow)
        rlTimerAndTestLayout = view.findViewById<LinearLayout>(R.id.rl_timer_and_test)
        arrowIconRes = R.drawable.ic_arrow_up
        btnStartNextTestLink = view.findViewById<AppCompatButton>(R.id.btn_start_next_test)
        challengeLabel = view.findViewById<TextView>(R.id.food_challenge_in_progress_label)
        stopChallengeLayout = view.findViewById<LinearLayout>(R.id.ll_stop_test)
        breathChartButton = view.findViewById<AppCompatButton>(R.id.btn_view_breath_chart)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val lpChart = ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            AppUtils.dpToPx(view.context, 40f).roundToInt()
        )
        val lpTimer = ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            AppUtils.dpToPx(view.context, 40f).roundToInt()
        )
        lpChart.setMargins(
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 80f).roundToInt(),
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 10f).roundToInt()
        )
        lpTimer.setMargins(
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 146f).roundToInt(),
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 10f).roundToInt()
        )

        containerLayout.setOnClickListener {
            onCardClick(view, it)
        }

        containerLayout.setOnLongClickListener { onCardLongClick(it) }

        stopChallengeLayout.setOnClickListener { onStopChallengeClick(it) }

        breathChartButton.setOnClickListener { onBreathChartClick(it) }

        // First pass over the warning time: a null value means no next test is scheduled, so the
        // card shows the test button instead of a countdown.
        val warningTime = ChallengeHelper.INSTANCE.getWarningTime()
        if (warningTime != null) {
            // With a warning time but the baseline prompt pending, the button is relabelled as a
            // retry and starts a breath test directly, without the restart-preference check used
            // by the other test buttons.
            if (ChallengeHelper.INSTANCE.shouldShowBaselinePrompt()) {
                nextTestText.visibility = View.GONE
                nextTestText.visibility = View.GONE
                nextTestTimeTv.visibility = View.GONE
                breathChartButton.visibility = View.GONE
                btnStartNextTestLink.visibility = View.VISIBLE
                btnStartNextTestLink.setText(R.string.linking_high_baseline_retry_btn)
                btnStartNextTestLink.setOnClickListener {
                    onStartNextTestClick(it)
                }
            } else {
                // This can be negative when the warning time has already passed; the second pass
                // below hides the countdown views in that case.
                val timeLeft = warningTime - System.currentTimeMillis()
                nextTestTimeTv.visibility = View.VISIBLE
                btnStartNextTestLink.visibility = View.GONE
                breathChartButton.visibility = View.VISIBLE
                nextTestTimer?.cancel()
                nextTestTimer = NextTestTimer(timeLeft, this).also { it.start() }
            }
        } else {
            nextTestText.visibility = View.GONE
            nextTestTimeTv.visibility = View.GONE
            btnStartNextTestLink.visibility = View.VISIBLE
            breathChartButton.visibility = View.GONE
            btnStartNextTestLink.setOnClickListener { onRetryClick(prefs, it) }
        }

        // Second pass, only when a challenge exists: it fills the text fields and may override the
        // visibility chosen above.
        if (ChallengeHelper.INSTANCE.getChallenge() != null) {
            val isTwentyFourHourFormat =
                DateFormat.is24HourFormat(activity.applicationContext)
            // The creation time is formatted to match the device's 12/24-hour setting.
            val timeStr = ChallengeHelper.INSTANCE.getChallenge()!!.challenge_created_on
            if (isTwentyFourHourFormat) {
                challengeStartTime.text = AppUtils.formatTime24Hour(timeStr)
            } else {
                challengeStartTime.text = AppUtils.formatTime12Hour(timeStr)
            }
            val minutesUntil = ChallengeHelper.INSTANCE.getMinutesUntilNextTest()

            // The singular string is used only when the value is exactly 1; for example 3 gives "3
            // " plus the plural string.
            testsRemaining.text =
                "$minutesUntil ${
                    activity.getString(if (minutesUntil == 1) R.string.in_progress_test else R.string.in_progress_tests)
                }"
            val cfWarningTime = ChallengeHelper.INSTANCE.getWarningTime()
            if (cfWarningTime != null) {
                if (ChallengeHelper.INSTANCE.shouldShowBaselinePrompt()) {
                    // A pending baseline prompt shows a dash instead of the count.
                    testsRemaining.text = "-"
                } else if (cfWarningTime - System.currentTimeMillis() < 0) {
                    nextTestText.visibility = View.GONE
                    nextTestTimeTv.visibility = View.GONE
                } else {
                    // Fills the countdown text at once, so it is not blank before the timer's
                    // first tick; formatRemaining only gets a non-negative value here.
                    nextTestTimeTv.text =
                        formatRemaining(cfWarningTime - System.currentTimeMillis())
                    btnStartNextTestLink.visibility = View.GONE
                    breathChartButton.visibility = View.VISIBLE
                }
            } else {
                nextTestText.visibility = View.GONE
                nextTestTimeTv.visibility = View.GONE
            }
            challengeLabel.text = ChallengeHelper.INSTANCE.getChallenge()!!.label

            val endTime = ChallengeHelper.INSTANCE.getChallengeEndTime()
            // The helper is only asked to check completion after the end time has passed; a null
            // end time skips the check.
            if (endTime != null && System.currentTimeMillis() > endTime) {
                ChallengeHelper.INSTANCE.checkEndOfChallenge(activity) { isChallengeFinished, challenge ->
                    if (isChallengeFinished) {
                        // On a finished challenge, pending breath notifications are cancelled and
                        // the Bluetooth result callback is replaced with a no-op before the exit
                        // dialog gets the finished challenge.
                        val dbHelper = NotificationAdapter()
                        dbHelper.cancelAllBreathNotifications(activity)
                        BluetoothConnectionHandler.setResultCallback {}
                        AnalyticsLogger.logEvent("exited_challenge")

                        AppUtils.showDialog(
                            activity,
                            FoodChallengeExitDialog.newInstanceWithChallenge(challenge)
                        )
                    }
                }
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Cancelling here matters because the timer keeps writing into this fragment's views;
        // without it, ticks would keep updating views of a destroyed layout.
        nextTestTimer?.cancel()
        nextTestTimer = null
        super.onDestroyView()
    }

    private fun navigateToStop(activity: AppCompatActivity) {
        AppUtils.showDialog(activity, FoodChallengeExitDialog.newInstance())
    }

    /**
     * Works in whole seconds, truncating milliseconds; for example 125,400 ms becomes 125 s, which
     * is 2 minutes and 5 seconds, giving "2m 5s". Locale.ENGLISH fixes the digits and units
     * whatever the device language.
     */
    private fun formatRemaining(timeMilli: Long): String {
        val timeInSec = timeMilli.toInt() / 1000
        val minutes = timeInSec / 60
        val seconds = timeInSec % 60
        val timeString =
            String.format(Locale.ENGLISH, "%dm %ds", minutes, seconds)
        return timeString
    }

    /**
     * Both layouts are 40 dp high with 12 dp side margins and a 10 dp bottom margin. They differ
     * only in top margin: 80 dp when collapsed, where the timer row moves up into the space of the
     * hidden details, and 146 dp when expanded.
     */
    private fun toggleDetails(view: View) {
        val lpChart = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            AppUtils.dpToPx(view.context, 40f).roundToInt()
        )
        val lpTimer = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            AppUtils.dpToPx(view.context, 40f).roundToInt()
        )
        lpChart.setMargins(
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 80f).roundToInt(),
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 10f).roundToInt()
        )
        lpTimer.setMargins(
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 146f).roundToInt(),
            AppUtils.dpToPx(view.context, 12f).roundToInt(),
            AppUtils.dpToPx(view.context, 10f).roundToInt()
        )

        // Up means currently expanded, so this branch collapses. It hides the start time, the
        // count, their labels and the stop row, and flips the stored state and the icon together.
        if (arrowIconRes == R.drawable.ic_arrow_up) {
            arrowIconRes = R.drawable.ic_arrow_down
            ibArrow.setImageResource(R.drawable.ic_arrow_down)
            challengeStartTime.visibility = View.GONE
            testsRemaining.visibility = View.GONE
            challengeStartText.visibility = View.GONE
            testsRemainingText.visibility = View.GONE
            stopChallengeLayout.visibility = View.GONE
            rlTimerAndTestLayout.layoutParams = lpChart
        } else {
            // Expanding restores every view hidden above and puts the timer row back at the lower
            // position.
            arrowIconRes = R.drawable.ic_arrow_up
            ibArrow.setImageResource(R.drawable.ic_arrow_up)
            challengeStartTime.visibility = View.VISIBLE
            testsRemaining.visibility = View.VISIBLE
            challengeStartText.visibility = View.VISIBLE
            testsRemainingText.visibility = View.VISIBLE
            stopChallengeLayout.visibility = View.VISIBLE
            rlTimerAndTestLayout.layoutParams = lpTimer
        }
    }

    private fun onCardClick(cardView: View, clicked: View): Unit {
        AnalyticsLogger.logEvent("tapped_challenge_in_progress_card")
        // The card view, not the clicked view, supplies the context for the dp conversions.
        toggleDetails(cardView)
    }

    /**
     * Returning true consumes the long press, so the card does not also toggle.
     */
    private fun onCardLongClick(view: View): Boolean {
        // Opens the generic exit dialog, which gets no challenge, unlike the end-of-challenge
        // dialog opened in onViewCreated.
        navigateToStop(activity)
        return true
    }

    private fun onStopChallengeClick(view: View) {

        navigateToStop(activity)
    }

    private fun onBreathChartClick(view: View) {
        // Does nothing when there is no current challenge. The chart gets the label, creation time
        // and duration in minutes from the helper.
        val submittedChallenge = ChallengeHelper.INSTANCE.getChallenge()
        if (submittedChallenge != null) {
            val fragment = SugarChartFragment.newInstance(
                submittedChallenge.label,
                submittedChallenge.challenge_created_on,
                ChallengeHelper.INSTANCE.getDurationMinutes(),
                true
            )
            activity.showFragment(fragment, "SugarChartFragment", true)
        }
    }

    private fun onStartNextTestClick(view: View) {
        AnalyticsLogger.logEvent("pressed_take_breath_test_from_cip")
        AppUtils.startBreathTest(activity, false)
    }

    /**
     * The preferences object is captured in onViewCreated, but the flag is read at click time. A
     * true "restart challenge" flag restarts the challenge instead of starting a test; a missing
     * flag counts as false.
     */
    private fun onRetryClick(prefs: SharedPreferences, view: View) {
        AnalyticsLogger.logEvent("pressed_take_breath_test_from_cip")
        val highBaseline = prefs.getBoolean("restart challenge", false)
        if (highBaseline) {
            AnalyticsLogger.logEvent("high_baseline_retake_waited")
            ChallengeHelper.INSTANCE.restartChallenge(activity)
        } else {
            AppUtils.startBreathTest(activity, false)
        }
    }

    /**
     * Counts down in one-second steps, rewriting the remaining time on each tick and swapping the
     * timer for the start-test button once it runs out. It holds a strong reference to the
     * fragment and is cancelled when the fragment's view is destroyed.
     */
    private class NextTestTimer(millisInFuture: Long, private val fragment: ChallengeInProgressFragment) :
        CountDownTimer(millisInFuture, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Reuses the fragment's formatter, so the countdown text has the same "Xm Ys" form as
            // the initial text set in onViewCreated.
            fragment.nextTestTimeTv.text = fragment.formatRemaining(millisUntilFinished)
        }

        override fun onFinish() {
            // Puts the card in the same state as the no-warning-time branch of onViewCreated:
            // countdown hidden, chart button hidden, test button shown with a fresh listener.
            fragment.nextTestText.visibility = View.GONE
            fragment.nextTestTimeTv.visibility = View.GONE
            fragment.btnStartNextTestLink.visibility = View.VISIBLE
            fragment.breathChartButton.visibility = View.GONE
            fragment.btnStartNextTestLink.setOnClickListener { onStartTestClick(it) }

            // when CountDownTimer finishes, call this
            val vibrator = fragment.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A 500 ms buzz and a short toast alert the user even if they are not looking at the
            // card.
            vibrator.vibrate(500)
            Toast.makeText(
                fragment.activity, R.string.challenge_in_progress_time_for_next_test,
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Same decision as onRetryClick, but the preferences are fetched here at click time
         * through the fragment's activity.
         */
        private fun onStartTestClick(view: View) {
            AnalyticsLogger.logEvent("pressed_take_breath_test_from_cip")
            val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity)
            val highBaseline = prefs.getBoolean("restart challenge", false)
            if (highBaseline) {
                AnalyticsLogger.logEvent("high_baseline_retake_waited")
                ChallengeHelper.INSTANCE.restartChallenge(fragment.activity)
            } else {
                AppUtils.startBreathTest(fragment.activity, false)
            }
        }
    }

    companion object {
        fun newInstance(): ChallengeInProgressFragment {
            // The arguments bundle is empty; nothing in this class reads it.
            val args = Bundle()
            val fragment = ChallengeInProgressFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
