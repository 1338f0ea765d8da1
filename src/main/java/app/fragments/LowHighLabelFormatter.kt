package app.fragments

import com.prirovo.pressdemo.AppSettings
import s5.e_2

class LowHighLabelFormatter: e_2() {
    override fun d(value: Float): String {
        // Labels only 0 and 200, as numbers or, by setting, Low/High.
        return when (value.toInt()) {
            200 -> {if (AppSettings.useLowHighLabels()) "High" else "200" }
            0 -> {if (AppSettings.useLowHighLabels()) "Low" else "0"}
            else -> ""
        }
    }
}
