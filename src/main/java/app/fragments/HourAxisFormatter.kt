/*
 * Formats chart axis values as hour-of-day labels, treating each axis unit as half an hour and
 * labelling only 06:00, 12:00, 18:00 and 24:00.
 */
package app.fragments

import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.roundToInt

class HourAxisFormatter internal constructor() : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        // Worked example: 23.2 halves to 11.6 and rounds to 12, giving "12:00", while 13.0 rounds
        // to 7 and gets an empty label.
        return when ((value / 2).roundToInt()) {
            6 -> String.format("%02d:00", (value / 2).roundToInt())
            12 -> String.format("%02d:00", (value / 2).roundToInt())
            18 -> String.format("%02d:00", (value / 2).roundToInt())
            24 -> String.format("%02d:00", (value / 2).roundToInt())
            else -> ""
        }
    }
}
