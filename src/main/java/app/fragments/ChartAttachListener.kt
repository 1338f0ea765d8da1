/*
 * Applies a pending date range to MonthTrendsFragment once, when the anchor view is first attached
 * to a window. On attach it unregisters itself. Then, only if the fragment's range index differs
 * from the stored one, it copies the index and the start and end times into the fragment and calls
 * each of its refresh methods. The period chart is refreshed when the "track period" preference is
 * on, defaulting to AppSettings; otherwise it is hidden.
 */
package app.fragments

import android.content.SharedPreferences
import android.view.View
import com.prirovo.pressdemo.AppSettings

class ChartAttachListener(
    private val anchor: View,
    private val fragment: MonthTrendsFragment,
    private val rangeIndex: Int,
    private val startTime: Long,
    private val endTime: Long,
    private val preferences: SharedPreferences,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        // Removing itself first makes this one-shot: later attach events on the anchor do nothing.
        anchor.removeOnAttachStateChangeListener(this)
        if (fragment.getRangeIndex() != rangeIndex) {
            fragment.setRangeIndex(rangeIndex)
            fragment.setStartTime(startTime)
            fragment.setEndTime(endTime)
            fragment.refreshBreathChart()
            fragment.refreshMealChart()
            fragment.refreshSymptomOptions()
            fragment.refreshSymptomChart()
            fragment.refreshSleepChart()
            fragment.refreshMedication()
            fragment.refreshStressChart()
            fragment.refreshPoop()
            fragment.refreshNotes()
            fragment.refreshNoOp()
            if (preferences.getBoolean("track period", AppSettings.isPeriodTrackedByDefault())) {
                fragment.refreshPeriod()
            } else {
                fragment.getPeriodChart().visibility = View.GONE
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {}
}
