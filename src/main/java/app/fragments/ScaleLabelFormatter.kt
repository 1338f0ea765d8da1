package app.fragments

import s5.e_2

class ScaleLabelFormatter: e_2() {
    override fun d(value: Float): String {
        // Value 100 shows as "10", reading on a 0–10 scale. Other values stay blank.
        return when (value.toInt()) {
            100 -> "10"
            50 -> ""
            0 -> "0"
            else -> ""
        }
    }
}
