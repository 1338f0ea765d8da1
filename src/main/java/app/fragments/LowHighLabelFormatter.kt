/*
 * Labels only the values 0 and 200: Low and High when AppSettings.useQualitativeLabels() is true,
 * otherwise the numbers. Every other value gets an empty label.
 */
package app.fragments

import com.prirovo.pressdemo.AppSettings
import com.github.mikephil.charting.formatter.ValueFormatter

class LowHighLabelFormatter: ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return when (value.toInt()) {
            200 -> {if (AppSettings.useQualitativeLabels()) "High" else "200" }
            0 -> {if (AppSettings.useQualitativeLabels()) "Low" else "0"}
            else -> ""
        }
    }
}
