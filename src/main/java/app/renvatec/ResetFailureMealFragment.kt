/*
 * Shows the reset-stage meal widget, comparing the reset stage's average meals per day from
 * PlanManager with the baseline stage's. All the work happens in onCreateView: it animates two
 * rings with the two averages, shows their difference as a percentage label, and picks a message
 * and pill colour. When both message rules match, the later one wins because it overwrites the
 * text.
 */
package app.renvatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.charts.PlanManager
import com.prirovo.pressdemo.CustomView.PointRingView
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import java.util.Locale
import kotlin.math.abs

class ResetFailureMealFragment: Fragment() {

    lateinit var mainActivity: MainActivity
    private lateinit var rootView: View

    private lateinit var bodyText: TextView

    private lateinit var progressPill: TextView

    private lateinit var firstProgressRing: PointRingView

    private lateinit var secondProgressRing: PointRingView

    private lateinit var resultMealText: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity

        rootView = inflater.inflate(R.layout.item_reset_failure_meal_widget, container, false)

        bodyText = rootView.findViewById(R.id.widget_body_text)
        progressPill = rootView.findViewById(R.id.widget_progress)

        // firstProgressRing is bound to the layout's second ring and receives the reset average;
        // secondProgressRing is bound to the first ring and receives the baseline average.
        firstProgressRing = rootView.findViewById(R.id.ring_comparison_second_progress_bar)
        secondProgressRing = rootView.findViewById(R.id.ring_comparison_first_progress_bar)

        resultMealText = rootView.findViewById(R.id.comparison_result_meal)

        val planManager = PlanManager.instance

        val baselineAvg = planManager.averageMealsPerDay(PlanManager.Stage.BASELINE)
        val resetAvg = planManager.averageMealsPerDay(PlanManager.Stage.RESET)

        // The averages are truncated to Int for the arcs, so 120.9 draws as 120.
        firstProgressRing.animateMealArc(resetAvg.toInt())
        secondProgressRing.animateMealArc(baselineAvg.toInt())

        // Each average is rounded to one decimal before subtracting. For example, reset 120.46
        // becomes 120.5 and baseline 100.12 becomes 100.1, giving a difference of about 20.4.
        val difference = String.format(Locale.US, "%.1f", resetAvg).toFloat() - String.format(Locale.US, "%.1f", baselineAvg).toFloat()

        // Only an increase gets the up arrow and red text; a decrease or no change keeps the
        // layout's default look.
        if (difference > 0) {
            resultMealText.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.drawable.polygon_up, null),
                null, null, null)
            resultMealText.setTextColor(resources.getColor(R.color.redEditing))
        }

        // Shows the magnitude with no decimals and a percent sign, so 20.4 becomes "20%"; an
        // increase is marked only by the arrow and colour.
        resultMealText.text = "${String.format(Locale.US, "%.0f", abs(difference))}%"

        // An average over 150 selects the high-intake message and tints the pill.
        if (resetAvg > 150) {
            bodyText.text = resources.getString(R.string.reset_failure_meal_high_rda)
            progressPill.text = resources.getString(R.string.reset_failure_meal_high_rda_title)
            
            progressPill.backgroundTintList = resources.getColorStateList(R.color.resultHigh, null)
        }

        // This rule is checked after the 150 rule, so reset 160 against baseline 120 ends with the
        // no-reduction message and medium tint.
        if (resetAvg > 100 && resetAvg > baselineAvg) {
            bodyText.text = resources.getString(R.string.reset_failure_meal_no_reduction)
            progressPill.text = resources.getString(R.string.reset_failure_meal_no_reduction_title)

            progressPill.backgroundTintList = resources.getColorStateList(R.color.resultMed, null)
        }

        return rootView
    }

}
