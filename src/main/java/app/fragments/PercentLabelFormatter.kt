package app.fragments

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * After truncating to int, labels 0 as "0" and 100 as "10"; every other value, including 50, is
 * blank.
 */
class PercentLabelFormatter: ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return when(value.toInt()) {
            100 -> "10"
            50 -> ""
            0 -> "0"
            else -> ""
        }
    }
}
