/*
 * Chart selection listener whose two callbacks do nothing, so selecting or clearing a chart value
 * has no effect.
 */
package app.fragments

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

class NoOpListener internal constructor() : OnChartValueSelectedListener {
    override fun onNothingSelected() {
        // no op
    }

    override fun onValueSelected(chartEntry: Entry, highlight: Highlight) {
        // no op
    }
}
