/*
 * Labels the y axis: 0 shows "0", 100 shows "10" and every other value is blank. Values are
 * truncated, so 100.9 still reads "10".
 */
package app.renvatec

import com.github.mikephil.charting.formatter.ValueFormatter

class BreathLabelFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return when (value.toInt()) {
            0 -> {
                "0"
            }
            50 -> {
                ""
            }
            100 -> {
                "10"
            }
            else -> {
                ""
            }
        }
    }
}
