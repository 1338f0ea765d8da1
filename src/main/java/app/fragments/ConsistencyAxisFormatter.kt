/*
 * Labels axis positions 1, 4 and 7 as Hard, Average and Soft; other positions get an empty label.
 */
package app.fragments

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class ConsistencyAxisFormatter: ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase): String {
        val labels = arrayOf("", "Hard", "", "", "Average", "","", "Soft"); //8 values

        // The value is truncated before indexing, so 4.6 reads "Average".
        return labels[value.toInt()]


    }
}
