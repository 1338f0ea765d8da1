package app.fragments

import com.prirovo.pressdemo.AppSettings
import s5.e_2

class ValueLabelFormatter: e_2() {
    override fun d(value: Float): String {
        // Only 0 and 200 are labelled, as Low/High when that setting is on.
        return when (value.toInt()) {
            200 -> {if (AppSettings.useLowHighLabels()) "High" else "200" }
            0 -> {if (AppSettings.useLowHighLabels()) "Low" else "0"}
            else -> ""
        }
    }
}
